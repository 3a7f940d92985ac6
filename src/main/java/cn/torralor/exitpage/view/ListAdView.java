/*
 * A vertical ad panel with three tabs, each a two-column grid inside a horizontally paged
 * ScrollLayout. The constructor builds the tab row, an indicator strip, the three grids and a
 * retry button, selects the middle tab, and starts AdLoadRunnable to fetch page 1. Background
 * runnables write paging flags and post results to the shared handler. TabSelectListener,
 * ScrollLoadListener and ItemClickListener read and change the same package-level fields, and the
 * global AppConfig.appListKey names the active tab. onDetachedFromWindow stops the image loader,
 * clears the shared drawable cache and drops queued handler messages.
 */
package cn.torralor.exitpage.view;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.common.AdStore;
import cn.torralor.exitpage.common.AppConfig;
import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.imageloader.ImageLoader;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdPage;
import cn.torralor.exitpage.model.AdUgcBean;
import cn.torralor.exitpage.res.DrawableCache;

public final class ListAdView extends LinearLayout {

	public ListAdView(Activity activity, String key) {
		super(activity);

		System.currentTimeMillis();
		
		mActivity = activity;
		
		displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Converts 300dp to pixels. At densityDpi 480 this gives 300 * 480 / 160 = 900, so the
		// dialog is a 900 by 900 pixel square.
		dialogWidth = (int) (300f * displayMetrics.densityDpi / 160f);
		dialogHeight = dialogWidth;

		AppConfig.screenWidth = displayMetrics.widthPixels;
		adManager = AdStore.getInstance(mActivity);
		listKey = key;
		configManager = AppPrefs.getInstance(activity);
		adLoader = new ImageLoader(true);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.parseColor("#FFFFFF"));

		LinearLayout tabRow = new LinearLayout(activity);
		LayoutParams tabRowParams = new LayoutParams(LayoutParams.MATCH_PARENT, AdHelper.dpToPx(activity, 40));
		tabRow.setLayoutParams(tabRowParams);

		RelativeLayout tabBar = new RelativeLayout(activity);
		tabBar.addView(tabRow);
		loadingBar = new ProgressBar(activity);
		loadingBar.setIndeterminate(false);

		// The 20dp square progress bar sits at the right end of the tab row, centred vertically.
		android.widget.RelativeLayout.LayoutParams loadingParams = new android.widget.RelativeLayout.LayoutParams(new LayoutParams(
				AdHelper.dpToPx(mActivity, 20), AdHelper.dpToPx(mActivity, 20)));
		loadingParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		loadingParams.addRule(RelativeLayout.CENTER_VERTICAL);
		int margin = AdHelper.dpToPx(mActivity, 5);
		loadingParams.setMargins(margin, margin, margin, margin);
		loadingBar.setVisibility(View.GONE);
		tabBar.addView(loadingBar, loadingParams);
		addView(tabBar);

		LayoutParams tabParams = new LayoutParams(LayoutParams.MATCH_PARENT, AdHelper.dpToPx(activity, 40), 1.0F);

		// Each tab takes an equal share of the width through weight 1. Its title comes from
		// AppConfig.categories at the same index, so that array needs at least three entries.
		for (int i = 0; i < 3; i++) {
			tabButtons[i] = new Button(activity);
			tabButtons[i].setLayoutParams(tabParams);
			tabButtons[i].setBackgroundColor(Color.parseColor("#FFFFFF"));
			tabButtons[i].setGravity(Gravity.CENTER);
			tabButtons[i].setText(AppConfig.categories[i]);
			tabButtons[i].setTextSize(18.0F);
			tabButtons[i].setPadding(0, 0, 0, 0);
			tabButtons[i].setTextColor(AdHelper.createStateColorList(Color.rgb(204, 20, 20)));
			tabRow.addView(tabButtons[i]);
			tabButtons[i].setOnClickListener(new TabClickListener(this));
		}

		LinearLayout indicatorRow = new LinearLayout(activity);
		LayoutParams indicatorRowParams = new LayoutParams(LayoutParams.MATCH_PARENT, AdHelper.dpToPx(activity, 3));
		indicatorRow.setLayoutParams(indicatorRowParams);
		addView(indicatorRow);

		LayoutParams indicatorParams = new LayoutParams(LayoutParams.MATCH_PARENT, AdHelper.dpToPx(activity, 3), 1.0F);
		// The indicators use the same weight layout as the buttons, so each one sits under its
		// tab. All start white until a tab is selected.
		for (int l = 0; l < 3; l++) {
			tabIndicators[l] = new TextView(activity);
			tabIndicators[l].setLayoutParams(indicatorParams);
			tabIndicators[l].setBackgroundColor(Color.parseColor("#FFFFFF"));
			indicatorRow.addView(tabIndicators[l]);
		}

		LinearLayout gamesContainer = new LinearLayout(activity);
		gamesGrid = new GridView(mActivity);
		setupGrid(gamesContainer, gamesGrid);
		// Selectors 18, 19 and 20 come from the shared DrawableCache; when a slot is empty, the
		// grid falls back to a transparent selector.
		StateListDrawable gamesSelector = (StateListDrawable) DrawableCache.drawables.get(18);
		if (gamesSelector != null) {
			gamesGrid.setSelector(gamesSelector);
		} else{
			gamesGrid.setSelector(new ColorDrawable(Color.parseColor("#00000000")));
		}

		LinearLayout appListContainer = new LinearLayout(activity);
		appListGrid = new GridView(mActivity);
		setupGrid(appListContainer, appListGrid);
		StateListDrawable appListSelector = (StateListDrawable) DrawableCache.drawables.get(19);
		if (appListSelector != null) {
			appListGrid.setSelector(appListSelector);
		} else{
			appListGrid.setSelector(new ColorDrawable(Color.parseColor("#00000000")));
		}

		LinearLayout mustContainer = new LinearLayout(activity);
		mustGrid = new GridView(mActivity);
		setupGrid(mustContainer, mustGrid);
		StateListDrawable mustSelector = (StateListDrawable) DrawableCache.drawables.get(20);
		if (mustSelector != null) {
			mustGrid.setSelector(mustSelector);
		} else{
			mustGrid.setSelector(new ColorDrawable(Color.parseColor("#00000000")));
		}

		// The order in which pages are added fixes the indexes TabSelectListener maps to keys: 0
		// games, 1 appList, 2 must.
		pager = new ScrollLayout(activity, null);
		pager.addView(gamesContainer);
		pager.addView(appListContainer);
		pager.addView(mustContainer);
		pager.setScrollListener(pageListener);
		// Starting on the second page matches the middle tab highlighted below and the appList key
		// set before loading.
		pager.scrollToSecondPage();
		tabButtons[1].setTextColor(Color.rgb(204, 20, 20));
		tabIndicators[1].setBackgroundColor(Color.rgb(204, 20, 20));

		RelativeLayout pagerFrame = new RelativeLayout(activity);
		android.widget.RelativeLayout.LayoutParams pagerParams = new android.widget.RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		pagerFrame.addView(pager, pagerParams);
		retryButton = new Button(activity);
		retryButton.setText("重试");
		retryButton.setTextSize(AdHelper.dpToPx(mActivity, 10));
		retryButton.setOnClickListener(new RetryClickListener(this));
		retryButton.setVisibility(View.GONE);
		android.widget.RelativeLayout.LayoutParams retryParams = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The retry button floats centred over the grids.
		retryParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		pagerFrame.addView(retryButton, retryParams);
		addView(pagerFrame);

		AppConfig.appListKey = "appList";
		AdLoadRunnable loadRunnable = new AdLoadRunnable(this);
		new Thread(loadRunnable).start();
	}

	// Takes over the paging state of the given tab key and returns its items
	static ArrayList selectPageItems(ListAdView adView, AdPage page, String key) {
		// An unknown key changes no paging field and returns this new empty list.
		ArrayList list = new ArrayList();
		if (key.equals("games")) {
			adView.gamesPage = page.gamesPage;
			adView.hasGamesNext = page.hasGamesNext();
			return page.gameAds;
		}
		if (key.equals("appList")) {
			adView.appListPage = page.appListPage;
			adView.hasAppListNext = page.hasAppListNext();
			return page.appListAds;
		}
		if (key.equals("must")) {
			adView.mustPage = page.mustPage;
			adView.hasMustNext = page.hasMustNext();
			list = page.mustAds;
		}
		return list;
	}

	/**
	 * The container and the grid both fill their parent. One scroll listener and one click
	 * listener serve all three grids, so they rely on AppConfig.appListKey to tell which tab is
	 * active.
	 */
	private void setupGrid(LinearLayout linearLayout, GridView gridView) {
		LayoutParams fillParams = new LayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		gridView.setCacheColorHint(Color.parseColor("#00000000"));
		gridView.setNumColumns(2);
		gridView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0F));
		gridView.setScrollingCacheEnabled(true);
		gridView.setHorizontalScrollBarEnabled(false);
		gridView.setVerticalScrollBarEnabled(false);
		gridView.setVerticalFadingEdgeEnabled(true);
		gridView.setClickable(true);
		gridView.setOnItemClickListener(itemClickListener);
		gridView.setOnScrollListener(scrollListener);
		linearLayout.addView(gridView, fillParams);
	}

	static void setLoadingVisibility(ListAdView adView, int visibility) {
		adView.loadingBar.setVisibility(visibility);
	}

	/**
	 * The dialog must be shown before its window attributes are changed; it is centred.
	 * Size comes from the 300dp square worked out in the constructor.
	 */
	static void showDetailDialog(ListAdView adView, AdUgcBean ugcBean, AdInfo adInfo) {
		AdDetailDialog dialog = new AdDetailDialog(adView.mActivity, adInfo, adView.listKey, adView.adLoader);
		dialog.setListeners(adView.downloadListener, new DetailActionListener(adView, ugcBean));
		dialog.show();
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		params.width = adView.dialogWidth;
		params.height = adView.dialogHeight;
		dialogWindow.setAttributes(params);
	}

	// Reads the stored records of dexid "2" into the lookups by id and by package
	static void loadUgcRecords(ListAdView adView) {
		AdDatabase.getInstance(adView.mActivity);
		Cursor cursor = AdDatabase.queryUgcByDexid("2");
		if (cursor != null) {
			// An empty cursor leaves adCache as it was; a non-empty one replaces it with a fresh
			// map.
			if (cursor.moveToFirst()) {
				adView.adCache = new HashMap();
				do {
					AdUgcBean adItem = new AdUgcBean();
					// Columns are read by position (1, 2 and 7 to 11), so this depends on the
					// column order of the query.
					adItem.remoteId = cursor.getInt(1);
					adItem.pkg = cursor.getString(2);
					adItem.times = cursor.getInt(7);
					adItem.uploadFlag = cursor.getInt(8);
					adItem.page = cursor.getInt(9);
					adItem.key = cursor.getString(10);
					adItem.time = cursor.getLong(11);
					// A remoteId already in adItemsById is skipped in both maps. The first record
					// read for an id is the one kept, and repeated calls do not overwrite entries.
					if (adView.adItemsById.indexOfKey(adItem.remoteId) < 0) {
						adView.adItemsById.put(adItem.remoteId, adItem);
						adView.adCache.put(adItem.pkg, adItem);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	static void refreshTabTitles(ListAdView adView) {
		// Re-reads the three titles from AppConfig.categories so the buttons show its current
		// values.
		for (int i = 0; i < 3; i++) {
			adView.tabButtons[i].setText(AppConfig.categories[i]);
		}
	}

	public final void startLoader() {
		// Only clears the image loader's cache.
		adLoader.clearCache();
	}

	public final void setDownloadListener(android.view.View.OnClickListener listener) {
		downloadListener = listener;
	}

	/**
	 * Each call starts a new thread. ScrollLoadListener checks isLoading before calling, but this
	 * method does not.
	 */
	public final void loadPage( String key,  int page) {
		AdFetchRunnable runnable = new AdFetchRunnable(this, key, page);
		(new Thread(runnable)).start();
	}

	@Override
	protected final void onAttachedToWindow() {
		AdHelper.logInfo(">>>>>>>>>>>>>> ListAdView onAttachedToWindow回调！");
		super.onAttachedToWindow();
	}

	@Override
	protected final void onDetachedFromWindow() {
		AdHelper.logInfo(">>>>>>>>>>>>>> ListAdView onDetachedFromWindow回调！");
		// Teardown runs in this order: the image loader, then the static drawable cache (disabled,
		// then emptied, which affects every user of it), then queued handler messages and
		// callbacks, then flushing the ad store.
		adLoader.shutdown();
		DrawableCache.enabled = false;
		DrawableCache.drawables.clear();
		handler.removeCallbacksAndMessages(null);
		adManager.flush();
		super.onDetachedFromWindow();
	}

	@Override
	protected final void onVisibilityChanged(View view, int visibility) {
		super.onVisibilityChanged(view, visibility);
		AdHelper.logInfo((new StringBuilder(">>>>> ListAdView onVisibilityChanged visibility: ")).append(visibility).append(", changedView: ")
				.append(view).toString());
		// The refresh thread starts only once the games adapter exists, so visibility changes
		// before that do nothing.
		if (visibility == View.VISIBLE && gamesAdapter != null) {
			new VisibilityRefreshThread(this).start();
		}
	}

	/**
	 * Adapters for the three grids. They are null until assigned, and every listener in these
	 * files checks for null first.
	 */
	AdGridAdapter gamesAdapter;
	AdGridAdapter appListAdapter;
	AdGridAdapter mustAdapter;
	/**
	 * Stored records keyed by package, replaced by loadUgcRecords whenever its query returns rows.
	 */
	HashMap adCache;
	String listKey;
	AdPage adData;
	/**
	 * Stored records keyed by remoteId. This class only adds to it and never clears it.
	 */
	SparseArray adItemsById;
	/**
	 * Set by the fetch runnables for the duration of a load, and read by ScrollLoadListener to
	 * avoid overlapping page requests.
	 */
	boolean isLoading;
	boolean hasGamesNext;
	boolean hasAppListNext;
	boolean hasMustNext;
	/**
	 * Current page per tab, starting at 1. ScrollLoadListener increments it before requesting, and
	 * selectPageItems overwrites it from a loaded page.
	 */
	int gamesPage;
	int appListPage;
	int mustPage;
	GridView gamesGrid;
	GridView appListGrid;
	GridView mustGrid;
	ScrollLayout pager;
	Button tabButtons[];
	TextView tabIndicators[];
	private AbsListView.OnScrollListener scrollListener;
	private AdapterView.OnItemClickListener itemClickListener;
	/**
	 * Receives the numbered messages posted by AdFetchRunnable and AdLoadRunnable.
	 */
	Handler handler;
	PageSelectListener pageListener;
	View.OnClickListener downloadListener;
	private DisplayMetrics displayMetrics;
	int dialogWidth;
	int dialogHeight;
	AdStore adManager;
	AppPrefs configManager;
	ImageLoader adLoader;
	Activity mActivity;
	ProgressBar loadingBar;
	Button retryButton;

	{
		// Instance initializers run after super and before the rest of the constructor body. That
		// is why these listeners and the handler already exist when setupGrid and the load thread
		// use them.
		adData = new AdPage();
		adItemsById = new SparseArray();
		gamesPage = 1;
		appListPage = 1;
		mustPage = 1;
		tabButtons = new Button[3];
		tabIndicators = new TextView[3];
		scrollListener = new ScrollLoadListener(this);
		itemClickListener = new ItemClickListener(this);
		handler = new AdListHandler(this);
		pageListener = new TabSelectListener(this);
	}

}
