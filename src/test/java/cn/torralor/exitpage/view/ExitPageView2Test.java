/*
 * Tests ExitPageView2, an exit page built on a ListView whose first child is an ExitPageView
 * header with a grid and category tabs. showPage starts PeacockController, waits for the start-up
 * update when online, attaches the page and waits until both adapters exist. The tests then drive
 * grid and list clicks, scrolling, tabs, network loss and visibility changes. They check the rows,
 * the footer, started activities, the detail dialog, the host listener's tags, the ugc rows and
 * the stay time.
 */
package cn.torralor.exitpage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.torralor.exitpage.StandIn;
import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.common.AdStore;
import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.common.PeacockController;
import cn.torralor.exitpage.model.AdInfo;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExitPageView2Test {
	static {
		StandIn.server();
	}

	/**
	 * The absolute path of the art folder under the working directory, with a trailing slash,
	 * passed to each ExitPageView2.
	 */
	private static final String ART = new File("art").getAbsolutePath() + "/";

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<Object> hostTags = new ArrayList<Object>();

	/** The host's part: starts the SDK (waits for its start-up update when online), shows the page. */
	private ExitPageView2 showPage(boolean online) {
		new PeacockController().start(activity);
		// Offline the update never completes, so the wait is skipped.
		assertTrue(!online || StandIn.await(() -> AppPrefs.getInstance(activity).isAdDataUpdated()));
		ExitPageView2 page = new ExitPageView2(activity, ART);
		activity.setContentView(page);
		// The list adapter, the header row and the header's adapter all appear asynchronously, so
		// the test waits for all three.
		assertTrue(StandIn.await(() -> page.adapter != null && header(page) != null && header(page).adapter != null));
		return page;
	}

	private static ExitPageView header(ExitPageView2 page) {
		// Returns null while the list has no rows yet, and the wait in showPage relies on that.
		return page.listView.getChildCount() > 0 ? (ExitPageView) page.listView.getChildAt(0) : null;
	}

	private static List<String> texts(View v, List<String> out) {
		// Collects only shown TextViews, depth first in child order, so hidden tabs and views stay
		// out of the expected list.
		if (v instanceof TextView && v.isShown()) {
			out.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	/** The user scrolls to the end of the list and lets go. */
	private static void scrollToEnd(ListView list) {
		// Selects the last row and runs pending work, then calls the scroll listener's idle
		// callback as a finger lifting at the end would.
		list.setSelection(list.getCount() - 1);
		StandIn.await(() -> true);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static String title(ExitPageView2 page, int i) {
		return ((AdInfo) page.adapter.getItem(i)).title;
	}

	/** The library's own database connection (AdDatabase keeps one across tests). */
	private SQLiteDatabase db() {
		AdDatabase.getInstance(activity);
		Cursor c = AdDatabase.queryAllUgc();
		c.close();
		// Closing the cursor does not close its database, so the connection it came from stays
		// usable.
		return ((SQLiteCursor) c).getDatabase();
	}

	@Test
	public void showsNextGridAndListThenLoadsPage2OnScroll() {
		ExitPageView2 page = showPage(true);
		// Page 1 gives five list rows.
		assertTrue(StandIn.await(() -> page.adapter.getCount() == 5));
		List<String> shown = texts(page, new ArrayList<String>());
		// The header's three grid titles and its Recommended label come first. The first list
		// row's title and description follow, then the next row's title.
		assertEquals(List.of("Weather Now", "Photo Studio", "Music Box", "Recommended", "Puzzle Quest",
				"Match tiles, beat 300 levels", "Star Runner"), shown.subList(0, 7));
		// One footer shows that more pages remain.
		assertEquals(1, page.listView.getFooterViewsCount());

		scrollToEnd(page.listView);
		// Page 2 adds three rows, from 5 to 8, and the footer is removed.
		assertTrue(StandIn.await(() -> page.adapter.getCount() == 8));
		assertEquals("Chess Master", title(page, 5));
		assertEquals(0, page.listView.getFooterViewsCount());
	}

	@Test
	public void emptyReplyShowsNoRowsAndNoFooter() {
		// A null active network makes the device look offline.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AdDatabase.getInstance(activity);
		// The cached list ads are marked invalid, so the cache cannot supply rows either.
		AdDatabase.markAdsInvalid("1", "list");
		ExitPageView2 page = showPage(false);
		assertEquals(0, page.adapter.getCount());
		assertEquals(0, page.listView.getFooterViewsCount());
	}

	@Test
	public void networkErrorOnNextPageDropsFooterAndKeepsRows() throws Exception {
		ExitPageView2 page = showPage(true);
		assertTrue(StandIn.await(() -> page.adapter.getCount() == 5 && page.listView.getFooterViewsCount() == 1));
		String url = AdHelper.adsUrl;
		int port;
		// Asks the system for a free port and closes it at once, so the port is very likely unused
		// when the request is made.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		try {
			// Nothing listens there: the request fails to connect.
			AdHelper.adsUrl = "http://localhost:" + port + "/peacock/ads";
			scrollToEnd(page.listView);
			assertTrue(StandIn.await(() -> page.listView.getFooterViewsCount() == 0));
		} finally {
			// adsUrl is a static field shared across tests, so it is restored in finally.
			AdHelper.adsUrl = url;
		}
		// The five page-1 rows survive the failed load.
		assertEquals(5, page.adapter.getCount());
	}

	@Test
	public void apkAdOpensDetailDialogWhoseDownloadRecordsLandingAndTellsHost() {
		AdStore.getInstance(activity).flush();
		// Any row with id 123 is replaced by a fresh one with zero counts, so the check below sees
		// exactly 1 and 1.
		db().execSQL("DELETE FROM suishen_ad_ugc WHERE id=?", new Object[] {123});
		db().execSQL("INSERT INTO suishen_ad_ugc (id, key, page) VALUES (?, ?, ?)", new Object[] {123, "next", 1});
		ExitPageView2 page = showPage(true);
		page.setOnAdClickListener(v -> hostTags.add(v.getTag()));
		// Grid position 2 is the apk ad, and clicking it opens AdDetailDialog instead of calling
		// the host.
		header(page).grid.performItemClick(null, 2, 2);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AdDetailDialog && dialog.isShowing());
		List<String> shown = texts(dialog.getWindow().getDecorView(), new ArrayList<String>());
		assertTrue(shown.toString(), shown.containsAll(List.of("Music Box", "Your songs offline")));
		// Opening the dialog alone does not reach the host listener.
		assertTrue(hostTags.isEmpty());
		((AdDetailDialog) dialog).downloadButton.performClick();
		// Download closes the dialog and hands the apk URL, as the view's tag, to the host
		// listener.
		assertFalse(dialog.isShowing());
		assertEquals(List.of("http://test-pc.alpha-host.example/peacock/apk/music-box.apk"), hostTags);

		// Flushes so the click and landing counts are in the table before the query.
		AdStore.getInstance(activity).flush();
		Cursor c = db().rawQuery("SELECT c, l FROM suishen_ad_ugc WHERE id=?", new String[] {"123"});
		assertTrue(c.moveToFirst());
		assertEquals("click and landing", "1 1", c.getInt(0) + " " + c.getInt(1));
		c.close();
	}

	@Test
	public void clickOpensInstalledAppElseBrowserElseHostListener() {
		ComponentName app = new ComponentName("com.example.weathernow", "com.example.weathernow.Main");
		// Registers a launcher activity for the weather app's package, so the package counts as
		// installed.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, launcher);
		ExitPageView2 page = showPage(true);
		ExitPageView header = header(page);

		// Grid item 0 is that app, so it is launched. Item 1 has no installed app, so its page
		// opens in a browser.
		header.grid.performItemClick(null, 0, 0);
		assertEquals("com.example.weathernow", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
		header.grid.performItemClick(null, 1, 1);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://test-pc.alpha-host.example/peacock/page/photo-studio.html", browser.getDataString());

		// Once a host listener is set, the same grid click goes to the host, as does list row 2,
		// and no activity starts.
		page.setOnAdClickListener(v -> hostTags.add(v.getTag()));
		header.grid.performItemClick(null, 1, 1);
		page.listView.performItemClick(null, 2, 2);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(List.of("http://test-pc.alpha-host.example/peacock/page/photo-studio.html",
				"http://test-pc.alpha-host.example/peacock/page/star-runner.html"), hostTags);
	}

	@Test
	public void tabClickSwitchesCategoryAndBack() {
		ExitPageView2 page = showPage(true);
		assertTrue(StandIn.await(() -> page.adapter.getCount() == 5));
		ExitPageView header = header(page);

		// The stand-in names one category ("list"), so the second tab is there but hidden.
		header.tabEntertainment.performClick();
		StandIn.await(() -> true);
		// The hidden category has no rows, so the list is empty and has no footer.
		assertEquals(0, page.adapter.getCount());
		assertEquals(0, page.listView.getFooterViewsCount());
		assertFalse(header.tabPrimary.isChecked());

		header.tabPrimary.performClick();
		StandIn.await(() -> true);
		// Switching back restores the first category's five rows and its footer.
		assertEquals("Puzzle Quest", title(page, 0));
		assertEquals(5, page.adapter.getCount());
		assertEquals(1, page.listView.getFooterViewsCount());
		assertFalse(header.tabEntertainment.isChecked());
	}

	@Test
	public void stayTimeCountsOnlyVisibleTime() throws Exception {
		ExitPageView2 page = showPage(true);
		AppPrefs prefs = AppPrefs.getInstance(activity);
		// AppPrefs outlives tests, so only changes from this starting value are checked.
		int before = prefs.getStayTime();
		// shown without a visibility change, then hidden: no time was being counted
		page.setVisibility(View.GONE);
		assertEquals(before, prefs.getStayTime());
		page.setVisibility(View.VISIBLE);
		page.setVisibility(View.GONE);
		int shown = prefs.getStayTime();
		// The brief visible span may add anything from 0 up to 9999 to the stored stay time.
		assertTrue(shown >= before && shown < before + 10000);
		// taken away after a while hidden: the hidden time is not added
		Thread.sleep(100);
		((ViewGroup) page.getParent()).removeView(page);
		// Removing the page while hidden adds nothing, even though 100 ms have passed.
		assertEquals(shown, prefs.getStayTime());
	}
}
