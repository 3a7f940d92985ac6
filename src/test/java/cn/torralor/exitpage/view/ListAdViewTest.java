/*
 * Tests ListAdView, a pager of three grids (games, apps, must-have) selected by tab buttons.
 * startSdk creates an activity and waits for PeacockController's start-up update. showList
 * attaches a new view whose download listener collects tags, then waits until the must-have
 * adapter exists and no load is running. The tests cover tab titles, paging on drag, retry after
 * an offline load, the detail dialog for apk items, and counts saved on detach.
 */
package cn.torralor.exitpage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torralor.exitpage.StandIn;
import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.common.AppConfig;
import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.common.PeacockController;
import cn.torralor.exitpage.imageloader.ImageLoader;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdUgcBean;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListAdViewTest {
	static {
		StandIn.server();
	}

	/**
	 * The absolute art folder path with a trailing slash, as ListAdView takes it.
	 */
	private static final String ART = new java.io.File("art").getAbsolutePath() + "/";
	private static final String BASE = "http://test-pc.alpha-host.example/peacock/";

	private Activity activity;
	private ListAdView view;
	private final List<Object> tags = new ArrayList<>();

	/** The host starts the SDK, lets its start-up update finish, then shows the list. */
	private void startSdk() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		new PeacockController().start(activity);
		assertTrue(StandIn.await(() -> AppPrefs.getInstance(activity).isAdDataUpdated()));
	}

	private void showList() {
		view = new ListAdView(activity, ART);
		view.setDownloadListener(v -> tags.add(v.getTag()));
		activity.setContentView(view);
		// Waits until the must-have adapter is set and isLoading has cleared.
		assertTrue(StandIn.await(() -> view.mustAdapter != null && !view.isLoading));
	}

	/**
	 * Joins every TextView's text, shown or hidden, each followed by ';', depth first. The
	 * assertions match substrings of this string.
	 */
	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append(';');
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	/** A finger drags the grid up and lets go; the grid comes to rest. */
	private static void drag(GridView grid) {
		// Presses at y 200, moves to 150 and then 100, and lifts: an upward drag of 100 pixels
		// over 30 ms that scrolls the grid toward its end.
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 200, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 150, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 100, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 100, 0));
	}

	@Test
	public void showsTheStandInsAppsOnThreeTabs() {
		// categories is static and set before the SDK starts, so the view builds three tabs, whose
		// shown titles are checked below.
		AppConfig.categories = new String[] {"游戏", "应用", "必备"};
		startSdk();
		showList();
		String shown = texts(view);
		assertTrue(shown, shown.startsWith("Games;Apps;Must-have;"));
		// Each grid's first three items appear in order. An empty field between two semicolons is
		// a TextView left blank for that item.
		assertTrue(shown, shown.contains(";Dragon Valley;8.2M;免费下载;Block Blast;;免费下载;Rally Kings;8.2M"));
		assertTrue(shown, shown.contains(";Quick Scanner;8.2M;免费下载;Budget Buddy;;免费下载;Fit Steps;8.2M"));
		assertTrue(shown, shown.contains(";Safe Browser;8.2M;免费下载;File Box;;免费下载;Mail Go;8.2M"));
		// Child 2 of the must-have grid, whose icon loads asynchronously.
		ImageView icon = ((AdViewHolder) view.mustGrid.getChildAt(2).getTag()).icon;
		assertTrue(StandIn.await(() -> icon.getDrawable() != null));
	}

	@Test
	public void tabClickSwitchesTheListAndItsEndLoadsItsNextPage() {
		startSdk();
		showList();
		// The pager starts one page width in, and the games tab brings it back to 0.
		assertEquals(view.pager.getWidth(), view.pager.getScrollX());
		view.tabButtons[0].performClick();
		// A second of looper time lets the scroll finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, view.pager.getScrollX());
		// Games item 1 goes straight to the download listener with its page URL.
		view.gamesGrid.performItemClick(view.gamesGrid.getChildAt(1), 1, 1);
		assertEquals(BASE + "page/block-blast.html", tags.get(0));

		drag(view.gamesGrid);
		// Dragging to the end loads page 2, which grows games to five items, while the apps list
		// stays at three.
		assertTrue(StandIn.await(() -> view.gamesAdapter.getCount() == 5 && !view.isLoading));
		assertTrue(texts(view.gamesGrid).endsWith(";Hidden Castle;;免费下载;Golf Stars;8.2M | V12;免费下载;"));
		assertEquals(3, view.appListAdapter.getCount());
		// The last page is reached: no further load.
		drag(view.gamesGrid);
		// gamesPage stays at 2, so the second drag started no load.
		assertEquals(2, view.gamesPage);
	}

	@Test
	public void failedLoadShowsRetryAndRetryLoadsPageOne() {
		startSdk();
		// Invalidates the cached ads for "2", so with no network the list has nothing to show.
		AdDatabase.markAdsInvalid("2", null);
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored before the retry.
		NetworkInfo online = cm.getActiveNetworkInfo();
		ShadowConnectivityManager network = shadowOf(cm);
		network.setActiveNetworkInfo(null);
		showList();
		assertEquals(View.VISIBLE, view.retryButton.getVisibility());
		// All three grids are empty.
		assertEquals(0, view.gamesAdapter.getCount() + view.appListAdapter.getCount() + view.mustAdapter.getCount());

		network.setActiveNetworkInfo(online);
		view.retryButton.performClick();
		assertTrue(StandIn.await(() -> view.mustAdapter.getCount() > 0 && !view.isLoading));
		assertEquals(View.GONE, view.retryButton.getVisibility());
		String shown = texts(view);
		// Items loaded by the retry show their size with a version suffix.
		assertTrue(shown, shown.contains(";Dragon Valley;8.2M | V12;"));
		assertTrue(shown, shown.contains(";Quick Scanner;8.2M | V12;"));
		assertTrue(shown, shown.contains(";Mail Go;8.2M | V12;"));
	}

	@Test
	public void apkClickOpensDetailDialogOtherGoesToHostAndBothAreRecorded() {
		startSdk();
		showList();
		for (int id : new int[] {221, 222}) {
			AdUgcBean bean = new AdUgcBean();
			bean.remoteId = id;
			bean.dexId = "2";
			// Stores rows for 221 and 222 directly, before their starting counts are read.
			AdDatabase.saveAdUgc(bean);
		}
		int[] apk = AdCardViewTest.ugcCounts(activity, 221), page = AdCardViewTest.ugcCounts(activity, 222);
		// Shown again, the list reads the records stored meanwhile (222's may be there from another test).
		view.setVisibility(View.GONE);
		view.setVisibility(View.VISIBLE);
		// Waits until both ids are present in adItemsById.
		assertTrue(StandIn.await(() -> view.adItemsById.get(221) != null && view.adItemsById.get(222) != null));

		GridView grid = view.appListGrid;
		// Item 0 is an apk, so it opens the detail dialog, and the dialog's download sends the apk
		// URL to the listener.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		AdDetailDialog dialog = (AdDetailDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(texts(dialog.getWindow().getDecorView()).startsWith("名称：Quick Scanner;大小：8.2M;"));
		dialog.downloadButton.performClick();
		assertFalse(dialog.isShowing());
		((AdViewHolder) grid.getChildAt(1).getTag()).button.performClick();
		// Item 1's button sends its page URL without a dialog, and tags hold both URLs in click
		// order.
		assertEquals(List.of(BASE + "apk/quick-scanner.apk", BASE + "page/budget-buddy.html"), tags);

		// Taken off the screen, the list saves what it recorded.
		((ViewGroup) view.getParent()).removeView(view);
		// Indexes 1 and 2 are c and l. Each rises by one for both items, and v is not checked.
		int[] apkAfter = AdCardViewTest.ugcCounts(activity, 221), pageAfter = AdCardViewTest.ugcCounts(activity, 222);
		assertEquals(apk[1] + 1, apkAfter[1]);
		assertEquals(apk[2] + 1, apkAfter[2]);
		assertEquals(page[1] + 1, pageAfter[1]);
		assertEquals(page[2] + 1, pageAfter[2]);
	}

	@Test
	public void detailDialogOpensWithoutItsArt() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdInfo ad = new AdInfo();
		ad.title = "No Art";
		// A folder under files that holds no art, so the dialog has to open without its images.
		AdDetailDialog dialog = new AdDetailDialog(activity, ad, activity.getFilesDir() + "/none/", new ImageLoader(false));
		dialog.show();
		assertTrue(dialog.isShowing());
		assertTrue(texts(dialog.getWindow().getDecorView()).startsWith("No Art;"));
	}
}
