/*
 * Runs AppCompatColorStateListInflater under Robolectric against two test color resources. The
 * first is a selector whose pressed item has its alpha scaled. The second has a root other than a
 * selector, and the inflater must reject it with XmlPullParserException.
 */
package android.support.v7.content.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.res.ColorStateList;
import android.content.res.Resources;

import cn.torralor.exitpage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class ColorStateListTest {
	private final Resources res = RuntimeEnvironment.getApplication().getResources();

	@Test
	public void pressedColourHasItsAlphaScaledAndOthersGetTheDefault() throws Exception {
		ColorStateList list = AppCompatColorStateListInflater.createFromXml(res, res.getXml(R.color.test_item_colors), null);
		int pressed = list.getColorForState(new int[] {android.R.attr.state_pressed}, 0);
		assertEquals(0x641E88E5, pressed);
		// An empty state set and the default color must both give the same color, the one that
		// every state other than pressed gets.
		assertEquals(0xFF424242, list.getColorForState(new int[0], 0));
		assertEquals(0xFF424242, list.getDefaultColor());
	}

	@Test
	public void rootOtherThanSelectorIsRefused() {
		assertThrows(XmlPullParserException.class,
				() -> AppCompatColorStateListInflater.createFromXml(res, res.getXml(R.color.test_not_selector), null));
	}
}
