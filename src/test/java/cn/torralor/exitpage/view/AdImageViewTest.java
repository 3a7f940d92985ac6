/*
 * Tests AdImageView as a reminder banner in the sys, ugc and date cases. Each test starts
 * PeacockController, sets the switcher_dex5 preference, removes any cached sys ad and attaches a
 * new view. The view then posts notices to the host Handler, whose arg1 values collect in
 * imageNotices, and passes clicks to the clicked list. On detach it either sets an upload alarm or
 * uploads. The counts in view.ugcRecord and the track requests seen through StandIn show what was
 * recorded.
 */
package cn.torralor.exitpage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.torralor.exitpage.StandIn;
import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.common.AdStore;
import cn.torralor.exitpage.common.AppConfig;
import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.common.PeacockController;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdUgcBean;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AdImageViewTest {
	static {
		StandIn.server();
	}

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final FrameLayout root = new FrameLayout(activity);
	/**
	 * Holds the arg1 of each message the view posts to host: 1 after an image is shown, 0 when the
	 * switcher is off.
	 */
	private final List<Integer> imageNotices = new ArrayList<>();
	private final Handler host = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			imageNotices.add(msg.arg1);
		}
	};
	private final List<View> clicked = new ArrayList<>();

	/** AppPrefs is a singleton that outlives the test's application, so its own editor is used. */
	private void setSwitcher5(boolean on) throws Exception {
		// Reaches the private editor field through reflection and writes with commit, which is
		// synchronous, so the value is stored before the view reads it.
		Field editor = AppPrefs.class.getDeclaredField("editor");
		editor.setAccessible(true);
		((SharedPreferences.Editor) editor.get(AppPrefs.getInstance(activity))).putBoolean("switcher_dex5", on).commit();
	}

	/**
	 * Starts the controller, sets the switcher and clears the cache before the view is built, so
	 * its first load sees both settings.
	 */
	private AdImageView reminder(boolean switcher) throws Exception {
		new PeacockController().start(activity);
		setSwitcher5(switcher);
		// other tests cache a sys ad in the shared database; with none cached the ad is fetched
		// once, and no background refresh races the first load into a second notice
		AdDatabase.getInstance(activity).deleteCacheByKey(AdHelper.appendAlertSuffix("sys"));
		activity.setContentView(root);
		AdImageView view = new AdImageView(activity, clicked::add, activity.getFilesDir() + "/");
		root.addView(view);
		return view;
	}

	/**
	 * True only when a BitmapDrawable with a non-null bitmap is set. Any other drawable type, such
	 * as a placeholder, does not count.
	 */
	static boolean showsBitmap(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
	}

	@Test
	public void sysReminderShowsCountsPassesClickAndSetsAlarmOnClose() throws Exception {
		// Request counts are taken before the view exists, so only new track requests are
		// detected.
		long views = StandIn.requests("/peacock/track/view"), clicks = StandIn.requests("/peacock/track/click");
		AdImageView view = reminder(true);
		view.setup(host, "sys", System.currentTimeMillis(), true);
		// The bitmap and the view track request arrive independently, so the test waits for both.
		assertTrue(StandIn.await(() -> showsBitmap(view) && StandIn.requests("/peacock/track/view") > views));
		// Exactly one notice, with arg1 1; a second notice would mean a second load.
		assertEquals(List.of(1), imageNotices);
		assertEquals(501, view.ugcRecord.remoteId);
		assertEquals(1, view.ugcRecord.viewCount);

		view.performClick();
		assertEquals(1, clicked.size());
		JSONObject json = new JSONObject((String) clicked.get(0).getTag());
		assertEquals(501, json.getLong("id"));
		assertEquals("Daily Bonus Reminder", json.getString("title"));
		// A single click raises both the click and the landing counts by one.
		assertEquals(1, view.ugcRecord.clickCount);
		assertEquals(1, view.ugcRecord.landingCount);
		assertTrue(StandIn.await(() -> StandIn.requests("/peacock/track/click") > clicks));

		// Detaching the view is what schedules the upload alarm.
		root.removeView(view);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
		// The trigger must lie more than 9 and at most 19 minutes ahead. For example, a trigger 12
		// minutes from now passes, and one 5 minutes from now fails.
		assertTrue(delay > 9 * 60000 && delay <= 19 * 60000);
		// The alarm's PendingIntent carries the app's broadcast action with type upload_ugc, the
		// same broadcast UploadBroadcastHandlerTest sends by hand.
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AppConfig.getBroadcastAction(activity), intent.getAction());
		assertEquals("upload_ugc", intent.getStringExtra("type"));
	}

	@Test
	public void ugcReminderUploadsOnClose() throws Exception {
		// a count waits in the ugc table, and the reminder's own counts merge into its row
		AdUgcBean pending = new AdUgcBean();
		pending.remoteId = 503;
		// The flush makes sure row 503 exists in the table before the view starts.
		AdStore.getInstance(activity).recordAction(pending, 0);
		AdStore.getInstance(activity).flush();
		AdImageView view = reminder(true);
		view.setup(host, "ugc", System.currentTimeMillis(), true);
		assertTrue(StandIn.await(() -> showsBitmap(view)));
		// The index of the first upload that can come from the detach.
		int uploads = StandIn.server().uploads().size();
		root.removeView(view);
		assertTrue(StandIn.await(() -> StandIn.server().uploads().size() > uploads));
		String text = StandIn.server().uploads().get(uploads).text;
		// Only the upload made right after the detach is read, and it must include the waiting id
		// 503.
		assertTrue(text, text.contains("\"id\":503"));
	}

	@Test
	public void switcherOffShowsNothing() throws Exception {
		AdImageView view = reminder(false);
		view.setup(host, "sys", System.currentTimeMillis(), true);
		// The finally block restores the switcher even if the wait fails, because AppPrefs
		// outlives this test.
		try {
			assertTrue(StandIn.await(() -> !imageNotices.isEmpty()));
		} finally {
			setSwitcher5(true);
		}
		// With the switcher off there is one notice with arg1 0, no bitmap, and clicks are not
		// passed on.
		assertEquals(List.of(0), imageNotices);
		assertFalse(showsBitmap(view));
		view.performClick();
		assertTrue(clicked.isEmpty());
	}

	@Test
	public void dateReminderShowsAndSameAdIsNotCountedTwice() throws Exception {
		AdImageView view = reminder(true);
		// Month 3 must land on Calendar.MARCH, whose value is 2, so setDate takes the month as
		// 1-based.
		view.setDate("sys", 2026, 3, 15);
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(view.timeMillis);
		assertEquals(Calendar.MARCH, day.get(Calendar.MONTH));
		assertEquals(15, day.get(Calendar.DAY_OF_MONTH));
		assertTrue(StandIn.await(() -> showsBitmap(view)));
		AdInfo shown = view.adInfo;
		// A different AdInfo object with the same id and banner is sent through refreshHandler as
		// message 0.
		AdInfo again = new AdInfo();
		again.adId = shown.adId;
		again.banner = shown.banner;
		view.refreshHandler.obtainMessage(0, again).sendToTarget();
		// Runs the queued message before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		// The shown object stays in place and the view count stays at 1, so a repeat of the same
		// ad neither replaces nor recounts it.
		assertSame(shown, view.adInfo);
		assertEquals(1, view.ugcRecord.viewCount);
		// an ad without a banner, sent twice, is kept once
		AdInfo bare = new AdInfo();
		bare.adId = 9;
		bare.banner = null;
		view.refreshHandler.obtainMessage(0, bare).sendToTarget();
		view.refreshHandler.obtainMessage(0, bare).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		// After both messages the view holds the bare object itself.
		assertSame(bare, view.adInfo);
	}
}
