package cn.torralor.exitpage.example;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.torralor.exitpage.StandIn;
import cn.torralor.exitpage.common.AppPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the example host under Robolectric against the stand-in ad server: once the SDK's start-up
 * update is done, presses back, prints the titles the exit page shows and writes a screenshot of
 * the activity's window to target/example-exit-page.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleMain {
	static {
		// Runs once when the class loads, so the server is up before the test builds the activity,
		// whose onCreate starts the SDK.
		StandIn.server();
	}

	@Test
	public void showExitPage() throws Exception {
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		// Back is pressed only after the update is done, so the exit page is built with the ad
		// data in place.
		assertTrue("start-up update not done", StandIn.await(() -> AppPrefs.getInstance(activity).isAdDataUpdated()));
		activity.onBackPressed();
		View window = activity.getWindow().getDecorView();
		// Polls until the list has more than two children and no shown ImageView is still blank,
		// meaning it has neither a background nor a drawable.
		assertTrue("exit page did not fill", StandIn.await(() -> {
			List<View> views = views(window, new ArrayList<View>());
			boolean rows = false;
			for (View v : views) {
				rows |= v instanceof ListView && ((ListView) v).getChildCount() > 2;
				if (v instanceof ImageView && v.isShown() && v.getBackground() == null && ((ImageView) v).getDrawable() == null) {
					return false;
				}
			}
			return rows;
		}));
		for (View v : views(window, new ArrayList<View>())) {
			// Ad titles are the TextViews with id 2 in the header grid's cells and the list's rows.
			if (v instanceof TextView && v.getId() == 2 && v.isShown()) {
				System.out.println(((TextView) v).getText());
			}
		}
		// The decor view must already be laid out, since a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is resolved against the working directory, and the target folder must exist or
		// FileOutputStream throws.
		File file = new File("target/example-exit-page.png").getAbsoluteFile();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}

	/**
	 * Walks depth first, parent before children, starting with v itself. A plain View adds only
	 * itself.
	 */
	private static List<View> views(View v, List<View> out) {
		out.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			views(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}
}
