/*
 * Builds the exit-page ad list. The layout is vertical and holds a ListView with an ExitPageView
 * header and a progress-bar footer. Once these are built, it starts FirstPageLoader on a
 * background thread. The loaders and listeners share this view's package-private fields (adData,
 * adById, currentPage, hasNext, loading) and report back by sending numbered messages to handler.
 * The static helpers pick a category's list and page counters from an AdPage, load a page's stored
 * AdUgcBean records into adById and adByKey, and send an ad click to a dialog, the click listener
 * or a browser. The visibility callbacks time how long the page is shown and add that time to the
 * AppPrefs stay time.
 */
package cn.torralor.exitpage.view;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;

import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.cache.DeviceInfoCollector;
import cn.torralor.exitpage.common.AdStore;
import cn.torralor.exitpage.common.AppConfig;
import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.imageloader.ImageLoader;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdPage;
import cn.torralor.exitpage.model.AdUgcBean;
import cn.torralor.exitpage.res.DrawableCache;

/**
 * View展示
 */
public final class ExitPageView2 extends LinearLayout {

    /**
     * Start of the current visible period, in epoch milliseconds. A value of 0 means no period is
     * running, so detaching or hiding the view adds no stay time.
     */
    private long startTime;
    AdPage adData = new AdPage();
    /**
     * Holds AdUgcBean records keyed by remoteId. loadUgcRecords fills it, and the click listener
     * reads it using the ad's adId. Entries are only added or overwritten here, never removed.
     */
    SparseArray adById = new SparseArray();
    private ExitPageView headerView;
    /**
     * Page number of the active category. It starts at 1, and the scroll listener raises it before
     * it starts NextPageLoader.
     */
    int currentPage = 1;
    /**
     * ScrollListener.onScroll writes both values as ListView positions, so the header counts as
     * position 0.
     */
    int lastVisibleIndex = 0, firstVisibleIndex = 0;
    String category = AppConfig.topKey;
    String categoryName = "";
    LinearLayout footerView;
    AdListAdapter adapter;
    ListView listView;
    boolean hasNext;
    /**
     * True while a loader thread runs. While it is set, the scroll listener starts no further page
     * load.
     */
    boolean loading;
    /**
     * Makes onVisibilityChanged ignore the first call that names this view itself.
     */
    boolean skipFirstVisibility = true;
    Activity activity;
    AdStore statsManager;
    DisplayMetrics metrics;
    int adWidth;
    int adHeight;
    ImageLoader adCache;
    DeviceInfoCollector recorder;
    AppPrefs configManager;
    /**
     * Maps each record's pkg to its AdUgcBean. It is null until a page load finds rows, and it is
     * replaced by a new map only when a load finds rows.
     */
    HashMap adByKey;
    View.OnClickListener clickListener;

    private AbsListView.OnScrollListener scrollListener = new ScrollListener(this);
    private AdapterView.OnItemClickListener itemClickListener = new ItemClickListener2(this);

    /**
     * Receives the loaders' numbered messages (0, 1, 2, 3 and 5). onDetachedFromWindow removes
     * pending messages 0 to 3.
     */
    Handler handler = new PageHandler(this);
    CategoryListener loadCallback = new CategoryChangeListener(this);
    AdActionCallback pageCallback = new AppOpenListener(this);

    public ExitPageView2(Activity activity, String categoryName) {
        super(activity);
        long start = System.currentTimeMillis();
        this.activity = activity;
        metrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Dialog size: 300 dp converted to pixels. For example, densityDpi 480 gives 300 * 480 /
        // 160.0 = 900 px. The height equals the width, so the dialog is square.
        adWidth = (int) (300 * (metrics.densityDpi) / 160.0f);
        adHeight = adWidth;
        AppConfig.screenWidth = metrics.widthPixels;
        statsManager = AdStore.getInstance(this.activity);
        this.categoryName = categoryName;
        configManager = AppPrefs.getInstance(activity);
        recorder = DeviceInfoCollector.getInstance(activity);
        adCache = new ImageLoader(true);
        setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        listView = new ListView(this.activity);
        listView.setCacheColorHint(Color.parseColor("#00000000"));
        listView.setDivider(new ColorDrawable(Color.parseColor("#dddddd")));
        listView.setDividerHeight(1);
        // Uses the cached drawable at key 6 as the row selector when it is present, otherwise a
        // transparent selector. The cast assumes the cached object is a StateListDrawable.
        StateListDrawable selector = (StateListDrawable) DrawableCache.drawables.get(6);
        if (selector != null) {
            listView.setSelector(selector);
        } else {
            listView.setSelector(new ColorDrawable(Color.parseColor("#00000000")));
        }
        listView.setBackgroundColor(Color.parseColor("#00000000"));
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        listView.setScrollingCacheEnabled(true);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(scrollListener);
        // The header shares statsManager and adCache with this view. It reports item clicks
        // through pageCallback and category changes through loadCallback. As the list header it
        // takes position 0, which ItemClickListener2 subtracts.
        headerView = new ExitPageView(activity, categoryName, statsManager, adCache);
        headerView.setItemClickListener(pageCallback);
        headerView.setCategoryListener(loadCallback);
        listView.addHeaderView(headerView);
        addView(listView);

        footerView = new LinearLayout(this.activity);
        // Children of a ListView must carry AbsListView.LayoutParams; plain LinearLayout params
        // fail when the list lays out its footer.
        footerView.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        footerView.setGravity(Gravity.CENTER);
        ProgressBar footerProgressBar = new ProgressBar(this.activity);
        footerProgressBar.setLayoutParams(layoutParams);
        footerProgressBar.setIndeterminate(false);
        footerView.addView(footerProgressBar);
        // The footer is added last, and the first-page loader thread is started only after the
        // list holds both header and footer.
        listView.addFooterView(footerView);
        AdHelper.logInfo("初始化及添加布局总耗时：" + (System.currentTimeMillis() - start));
        // 获取第一页广告数据
        new Thread(new FirstPageLoader(ExitPageView2.this)).start();
    }

    /**
     * 按当前分类取出页码、是否有下一页及广告列表，并通知界面
     */
    static ArrayList applyCategoryPage(ExitPageView2 view, AdPage page) {
        // Returns the category's item list. As side effects, it copies currentPage and hasNext
        // from the page and sends a message. Any key other than bottomKey, middleKey or floatKey,
        // including topKey, selects the top list.
        ArrayList items;
        // Chooses which of the four item lists and page counters in AdPage belong to the active
        // category. The choice depends on which AppConfig key equals currentCategoryKey.
        if (!AppConfig.topKey.equals(AppConfig.currentCategoryKey)) {
            if (AppConfig.bottomKey.equals(AppConfig.currentCategoryKey)) {
                view.currentPage = page.bottomPage;
                view.hasNext = page.hasNextBottom();
                items = page.bottomAds;
            } else if (AppConfig.middleKey.equals(AppConfig.currentCategoryKey)) {
                view.currentPage = page.middlePage;
                view.hasNext = page.hasNextMiddle();
                items = page.middleAds;
            } else if (AppConfig.floatKey.equals(AppConfig.currentCategoryKey)) {
                view.currentPage = page.floatPage;
                view.hasNext = page.hasNextFloat();
                items = page.floatAds;
            } else {
                view.currentPage = page.topPage;
                view.hasNext = page.hasNextTop();
                items = page.topAds;
            }
        } else {
            view.currentPage = page.topPage;
            view.hasNext = page.hasNextTop();
            items = page.topAds;
        }
        // Sends message 3 when the category has a next page, otherwise message 2.
        if (view.hasNext) {
            view.handler.sendEmptyMessage(3);
        } else {
            view.handler.sendEmptyMessage(2);
        }
        return items;
    }

    /**
     * 加载Cursor 中存储的广告ID 到SparseArray、Map 中
     */
    static void loadUgcRecords(ExitPageView2 view, int page) {
        // The instance is obtained before the static query runs, and its return value is not kept.
        AdDatabase.getInstance(view.activity);
        Cursor cursor = AdDatabase.queryUgcByKey("list", page);
        // A null cursor leaves both maps untouched. An empty cursor is only closed, so adByKey
        // keeps its previous map.
        if (cursor != null) {
            // 若Cursor 有广告数据
            if (cursor.moveToFirst()) {
                view.adByKey = new HashMap();
                do {
                    AdUgcBean adUgcBean = new AdUgcBean();
                    // Reads columns by fixed index (1, 2, then 7 to 11), so the query's column
                    // order must match these indexes.
                    adUgcBean.remoteId = cursor.getInt(1);
                    adUgcBean.pkg = cursor.getString(2);
                    adUgcBean.times = cursor.getInt(7);
                    adUgcBean.uploadFlag = cursor.getInt(8);
                    adUgcBean.page = cursor.getInt(9);
                    adUgcBean.key = cursor.getString(10);
                    adUgcBean.time = cursor.getLong(11);
                    // A row with a repeated remoteId or pkg overwrites the earlier entry. adById
                    // also keeps records from earlier pages.
                    view.adById.put(adUgcBean.remoteId, adUgcBean);
                    view.adByKey.put(adUgcBean.pkg, adUgcBean);
                } while (cursor.moveToNext());
            }
            cursor.close();
            AdHelper.logInfo("稀疏数组size:" + view.adById.size());
        }
    }

    /**
     * 记录点击；apk 链接弹出对话框，否则交给点击监听器或用浏览器打开
     */
    static void handleAdClick(ExitPageView2 view, AdUgcBean bean, AdInfo info) {
        // The click is recorded as action 1 before any branch, so it counts even if opening the
        // link fails.
        view.statsManager.recordAction(bean, 1);
        // actionUrl must be non-null, because endsWith is called on it. Links ending in .apk open
        // a detail dialog instead of going to the listener or browser.
        if (info.actionUrl.endsWith(".apk")) {
            AdDetailDialog dialog = new AdDetailDialog(view.activity, info, view.categoryName, view.adCache);
            dialog.setListeners(view.clickListener, new DetailActionListener(view, bean));
            dialog.show();
            // The window is sized after show(): it is centred and set to adWidth by adHeight
            // pixels.
            Window window = dialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            attributes.width = view.adWidth;
            attributes.height = view.adHeight;
            window.setAttributes(attributes);
            return;
        }
        // When a listener is set, the URL is handed over as this view's tag and no browser is
        // opened.
        if (view.clickListener != null) {
            view.setTag(info.actionUrl);
            view.clickListener.onClick(view);
            return;
        }
        // Without a listener, the URL is opened through an ACTION_VIEW intent. A failure, such as
        // no activity able to handle the link, is only printed.
        try {
            Uri uri = Uri.parse(info.actionUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            view.activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener receives a view whose tag holds the clicked ad's actionUrl. Both click paths
     * read this field at click time, so it takes effect for the next click.
     */
    public final void setOnAdClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    protected final void onAttachedToWindow() {
        AdHelper.logInfo("onAttachedToWindow回调！");
        super.onAttachedToWindow();
    }

    @Override
    protected final void onDetachedFromWindow() {
        AdHelper.logInfo("onDetachedFromWindow回调！");
        // Stops the image loader and empties the static DrawableCache, which is shared across
        // instances. It then removes pending messages 0 to 3.
        adCache.shutdown();
        DrawableCache.enabled = false;
        DrawableCache.drawables.clear();
        handler.removeMessages(1);
        handler.removeMessages(0);
        handler.removeMessages(3);
        handler.removeMessages(2);
        // Adds the time since the last visible start; startTime is 0 while no visible time runs.
        if (startTime != 0)
            AppPrefs.getInstance(activity).addStayTime(
                (int) (System.currentTimeMillis() - startTime));
        // Pending stats are flushed only after the final stay time has been added.
        statsManager.flush();
        super.onDetachedFromWindow();
    }

    @Override
    protected final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Handles two cases: calls that name this view itself, and calls that name a
        // non-LinearLayout ancestor such as the window's decor view. Changes on LinearLayout
        // ancestors are ignored.
        boolean isExiteView = changedView instanceof ExitPageView2;
        if (isExiteView) {
            AdHelper.logInfo("curView---->" + getVisibility());
            AdHelper.logInfo("onVisibilityChanged------->" + changedView
                    + ",this visible:" + changedView.getVisibility());
            // The first visibility call for this view only clears the flag and starts no timing.
            if (skipFirstVisibility) {
                skipFirstVisibility = false;
                return;
            }
            if (isExiteView) {
                // ExitPageView页面可见
                if (getVisibility() == View.VISIBLE) {
                    AdHelper.logInfo("ExitPageView开始计时");
                    startTime = System.currentTimeMillis();
                } else {
                    AdHelper.logInfo("ExitPageView停止计时");
                    if (startTime != 0)
                        AppPrefs.getInstance(activity).addStayTime(
                            (int) (System.currentTimeMillis() - startTime));
                    startTime = 0;
                    statsManager.flush();
                }
            }
        } else if (!(changedView instanceof LinearLayout)) {
            AdHelper.logInfo("onVisibilityChanged-DectorView------>" + changedView + ",this visible:" + changedView.getVisibility());
            // An ancestor change counts only while this view itself is VISIBLE. Here visibility is
            // the ancestor's new value, so hiding the window ends the period and showing it starts
            // a new one.
            if (getVisibility() == View.VISIBLE) {
                if (visibility == View.VISIBLE) {
                    AdHelper
                            .logInfo("DectorView开始计时");
                    startTime = System.currentTimeMillis();
                } else {
                    AdHelper
                            .logInfo("DectorView停止计时");
                    if (startTime != 0)
                        AppPrefs.getInstance(activity).addStayTime(
                            (int) (System.currentTimeMillis() - startTime));
                    startTime = 0;
                    statsManager.flush();
                }
            }
        }
    }
}
