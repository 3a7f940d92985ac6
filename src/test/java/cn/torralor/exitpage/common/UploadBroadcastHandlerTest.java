/*
 * Checks that the view and click counts an AdCardView records reach the server once the upload
 * broadcast is sent. The test clicks and detaches a card, then notes where the server's upload
 * list ends. It sends a broadcast whose type extra is upload_ugc and polls through StandIn.await
 * until uploaded finds a matching body among the uploads made after that point.
 */
package cn.torralor.exitpage.common;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.torralor.exitpage.StandIn;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.view.AdCardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class UploadBroadcastHandlerTest {
	static {
		// Calls StandIn.server() once when the class is loaded, before any test instance is built.
		StandIn.server();
	}

	private final AdServer server = StandIn.server();

	/**
	 * Scans only the uploads added at or after index since, so uploads from earlier tests or steps
	 * don't count. Returns true when one went to the collect path and its body contains text.
	 */
	private boolean uploaded(int since, String text) {
		for (AdServer.Upload u : server.uploads().subList(since, server.uploads().size())) {
			if (u.path.equals("/peacock/api/v2/collect") && u.text.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void uploadBroadcastUploadsWhatTheViewsRecorded() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		new PeacockController().start(host);
		AdInfo info = new AdInfo();
		info.adId = 4501;
		info.title = "Card of t4";
		info.banner = "http://test-pc.alpha-host.example/peacock/img/banner-4501.png";
		FrameLayout root = new FrameLayout(host);
		host.setContentView(root);
		AdCardView card = new AdCardView(host, "card", info, null);
		root.addView(card);
		((ViewGroup) card.getChildAt(0)).getChildAt(2).performClick();
		// The card is detached before the broadcast is sent, and the expected upload must still
		// carry the counts it recorded for ad 4501 while attached.
		root.removeView(card);
		// Taken after the click and detach, so only uploads that follow the broadcast are
		// searched.
		int since = server.uploads().size();
		// the broadcast the reminder banner's alarm sends
		host.sendBroadcast(new Intent(AppConfig.getBroadcastAction(host)).putExtra("type", "upload_ugc"));
		// The body must hold the id with one view and one click, in exactly this key order and
		// spacing.
		assertTrue(StandIn.await(() -> uploaded(since, "\"id\":4501,\"V\":1,\"C\":1")));
	}
}
