/*
 * Builds the exit-page bar as a RelativeLayout: an ad grid, a divider below it, and, when the
 * database holds category rows, a row of four toggle tabs below the divider. The constructor reads
 * categories first (loadCategories), which fills this view's categoryNames and the static
 * AppConfig keys topKey, bottomKey, middleKey and floatKey. It then builds the views with the grid
 * and divider hidden and starts a PreloadThread. The static helpers loadItems and showItems fill
 * the lookup maps from "next" records and reveal the grid sized to its row count. Tab state is
 * shared between the toggle fields here, static AppConfig and the two tab listener classes.
 */
package cn.torralor.exitpage.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.common.AppConfig;
import cn.torralor.exitpage.common.AdStore;
import cn.torralor.exitpage.imageloader.ImageLoader;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdUgcBean;
import cn.torralor.exitpage.res.DrawableCache;

/**
 * Bottom bar of an exit page: a four-column ad grid, a 1px divider, then up to four category tabs.
 * Tabs exist only when AppConfig.hasCategories is true after loadCategories, so every tab access
 * must sit behind that flag.
 */
public final class ExitPageView extends RelativeLayout {

  /**
   * Heights here are in dp; the grid height is converted to pixels in the constructor, and the
   * divider height is passed as raw pixels.
   */
  private static final int GRID_HEIGHT_DP = 80;
  private static final int TAB_HEIGHT_DP = 40;
  private static final int DIVIDING_LINE_HEIGHT = 1;
  private static final int TEXT_SIZE = 18;
  /**
   * The tab text colour is passed to AdHelper.createStateColorList for each of the four tabs.
   */
  private static final int TAB_TEXT_COLOR_DEFAULT = Color.rgb(204, 20, 20);

  Context context;
  private String adSlot;
  
  boolean dataLoaded;
  /**
   * Backs the grid; handleItemClick indexes it with the clicked grid position, and showItems sizes
   * the grid from its length.
   */
  ArrayList<AdInfo> items = new ArrayList<AdInfo>();
  GridAdapter adapter;
  ImageLoader dataSource;
  /**
   * Maps each record's non-empty pkg to its AdUgcBean; it is created only when the "next" query
   * returns rows, so it stays null otherwise.
   */
  HashMap itemsByTitle;
  /**
   * Holds AdUgcBean records keyed by remoteId; loadItems skips its query whenever this is
   * non-empty.
   */
  SparseArray itemsById;
  AdStore itemConsumer;
  /**
   * Display names for the four tabs, indexed in the same order as topKey, bottomKey, middleKey and
   * floatKey; slots without a category stay null.
   */
  private String[] categoryNames;

  // 广告格高度，加载数据后按行数调整
  int gridHeight = GRID_HEIGHT_DP;

  /**
   * The tab fields below stay null unless AppConfig.hasCategories was true when the constructor
   * ran.
   */
  GridView grid;
  ImageView divider;                 // 表格与tab切换条之间的分界线
  
  AdActionCallback actionCallback;
  CategoryListener categoryListener;//tab切换监听
  ToggleButton tabPrimary;//首推
  ToggleButton tabEntertainment;//娱乐
  ToggleButton tabPhotos;//美图
  ToggleButton tabJokes;//笑话

  Handler handler = new UiHandler(this);

  /**
   * 广告信息将通过该方法注册到视图组件以供处理
   */
  public ExitPageView(Context context, String adSlot, AdStore itemConsumer,
      ImageLoader dataSource) {
    super(context);

    this.context = context;
    this.adSlot = adSlot;
    this.categoryNames = new String[4];
    this.itemsById  =  new SparseArray();
    this.itemConsumer = itemConsumer;
    this.dataSource = dataSource;

    long start = System.currentTimeMillis();

    // loadCategories must run before the tab block below, which reads the hasCategories flag and
    // the categoryNames it sets. densityDpi/160 converts dp to px, so at 480 dpi the 80 dp grid
    // becomes 240 px; the cast truncates any fraction.
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // 根据屏幕密度调整广告格高度
    gridHeight = (int)(gridHeight * metrics.densityDpi / 160f);
    
    // 读取分类信息
    loadCategories();

    // 广告格
    grid = new GridView(this.context);
    // Ids 1 and 2 are the anchors for the BELOW rules of the divider and the tab row, so changing
    // either id breaks the stacking.
    grid.setId(1);
    grid.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, gridHeight));
    grid.setNumColumns(4);
    grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
    grid.setHorizontalScrollBarEnabled(false);
    grid.setVerticalScrollBarEnabled(false);
    
    // 广告格选中背景
    StateListDrawable stateList = (StateListDrawable) DrawableCache.drawables.get(1);
    // A missing cache entry leaves the GridView's default selector in place; the same null check
    // guards each tab background below.
    if (stateList != null) {
      grid.setSelector(stateList);
    }
    
    grid.setOnItemClickListener(new GridItemClickListener(this));
    
    // 将广告格加入根布局
    addView(grid);

    // 广告格与分类切换按钮间的分界线
    divider = new ImageView(this.context);
    divider.setId(2);
    LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, DIVIDING_LINE_HEIGHT);
    dividerParams.addRule(RelativeLayout.BELOW, 1);
    divider.setLayoutParams(dividerParams);
    divider.setBackgroundColor(Color.parseColor("#dddddd"));
    addView(divider);

    // 默认先将广告格及分界线隐藏
    grid.setVisibility(View.GONE);
    // The grid and divider change visibility together; showItems shows both only when items is
    // non-empty.
    divider.setVisibility(View.GONE);

    // 分类切换按钮
    if (AppConfig.hasCategories) {
      // 按钮等分宽度
      LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AdHelper.dpToPx(context, TAB_HEIGHT_DP), 1f);
      // 分类切换按钮的线性布局
      LinearLayout tabLayout = new LinearLayout(this.context);
      RelativeLayout.LayoutParams tabLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
          AdHelper.dpToPx(context, TAB_HEIGHT_DP));
      // Anchors the tab row under the divider (id 2).
      tabLayoutParams.addRule(RelativeLayout.BELOW, 2);
      tabLayout.setLayoutParams(tabLayoutParams);
      addView(tabLayout);
      
      // 首推分类按钮
      tabPrimary = new ToggleButton(this.context);
      // All four tabs share tabParams with weight 1, so the visible tabs split the row evenly and
      // a GONE tab gives its share to the rest.
      tabPrimary.setLayoutParams(tabParams);
      tabPrimary.setGravity(Gravity.CENTER);
      
      // 首推分类按钮文字
      if (categoryNames[0] != null && !TextUtils.isEmpty(categoryNames[0])) {
        tabPrimary.setText(categoryNames[0]);
        tabPrimary.setTextOff(categoryNames[0]);
        tabPrimary.setTextOn(categoryNames[0]);
      }
      else {
        // Without a name for the first category the whole tab row is hidden, but all four tabs are
        // still built, so code that touches the tab fields later still finds them non-null.
        tabLayout.setVisibility(View.GONE);
      }
      
      tabPrimary.setTextSize(TEXT_SIZE);
      // Starts checked to match loadCategories, which sets currentCategoryKey to topKey.
      tabPrimary.setChecked(true);
      tabPrimary.setPadding(0, 0, 0, 0);
      tabPrimary.setTextColor(AdHelper.createStateColorList(TAB_TEXT_COLOR_DEFAULT));
      
      // 分类按钮背景
      StateListDrawable primaryTabBg = (StateListDrawable) DrawableCache.drawables.get(2);
      if (primaryTabBg != null) {
        tabPrimary.setBackgroundDrawable(primaryTabBg);
      }
      
      // 将首推按钮加入线性布局
      tabLayout.addView(tabPrimary);
      // The check listener keeps one tab checked; the click listener reports the chosen key to
      // categoryListener.
      tabPrimary.setOnCheckedChangeListener(createCheckListener());
      tabPrimary.setOnClickListener(createClickListener());

      // 娱乐分类按钮
      tabEntertainment = new ToggleButton(this.context);
      tabEntertainment.setLayoutParams(tabParams);
      tabEntertainment.setGravity(Gravity.CENTER);
      
      // 娱乐分类按钮文字
      if (categoryNames[1] != null && !TextUtils.isEmpty(categoryNames[1])) {
        tabEntertainment.setText(categoryNames[1]);
        tabEntertainment.setTextOff(categoryNames[1]);
        tabEntertainment.setTextOn(categoryNames[1]);
      }
      else {
        // Unlike the first tab, a missing name here falls back to a fixed label rather than hiding
        // the row.
        tabEntertainment.setText("娱乐");
        tabEntertainment.setTextOff("娱乐");
        tabEntertainment.setTextOn("娱乐");
      }
      tabEntertainment.setTextSize(TEXT_SIZE);
      tabEntertainment.setPadding(0, 0, 0, 0);
      tabEntertainment.setTextColor(AdHelper.createStateColorList(TAB_TEXT_COLOR_DEFAULT));
      
      // 分类按钮背景
      StateListDrawable entTabBg = (StateListDrawable) DrawableCache.drawables.get(3);
      if (entTabBg != null) {
        tabEntertainment.setBackgroundDrawable(entTabBg);
      }
      
      // 将娱乐分类按钮添加到线性布局
      tabLayout.addView(tabEntertainment);
      tabEntertainment.setOnCheckedChangeListener(createCheckListener());
      tabEntertainment.setOnClickListener(createClickListener());

      tabPhotos = new ToggleButton(this.context);
      tabPhotos.setLayoutParams(tabParams);
      tabPhotos.setGravity(Gravity.CENTER);
      
      // 美图分类按钮文字
      if (categoryNames[2] != null && !TextUtils.isEmpty(categoryNames[2])) {
        tabPhotos.setText(categoryNames[2]);
        tabPhotos.setTextOff(categoryNames[2]);
        tabPhotos.setTextOn(categoryNames[2]);
      }
      else {
        tabPhotos.setText("美图");
        tabPhotos.setTextOff("美图");
        tabPhotos.setTextOn("美图");
      }
      tabPhotos.setTextSize(TEXT_SIZE);
      tabPhotos.setPadding(0, 0, 0, 0);
      tabPhotos.setTextColor(AdHelper.createStateColorList(TAB_TEXT_COLOR_DEFAULT));
      
      // 分类按钮背景
      StateListDrawable photTabBg = (StateListDrawable) DrawableCache.drawables.get(4);
      if (photTabBg != null) {
        tabPhotos.setBackgroundDrawable(photTabBg);
      }
      
      // 将美图分类按钮添加到线性布局
      tabLayout.addView(tabPhotos);
      tabPhotos.setOnCheckedChangeListener(createCheckListener());
      tabPhotos.setOnClickListener(createClickListener());

      // 笑话分类按钮
      tabJokes = new ToggleButton(this.context);
      tabJokes.setLayoutParams(tabParams);
      tabJokes.setGravity(Gravity.CENTER);
      
      // 笑话分类按钮文字
      if (categoryNames[3] != null && !TextUtils.isEmpty(categoryNames[3])) {
        tabJokes.setText(categoryNames[3]);
        tabJokes.setTextOff(categoryNames[3]);
        tabJokes.setTextOn(categoryNames[3]);
      }
      else {
        tabJokes.setText("笑话");
        tabJokes.setTextOff("笑话");
        tabJokes.setTextOn("笑话");
      }
      tabJokes.setTextSize(TEXT_SIZE);
      tabJokes.setPadding(0, 0, 0, 0);
      tabJokes.setTextColor(AdHelper.createStateColorList(TAB_TEXT_COLOR_DEFAULT));
      
      // 分类按钮背景
      StateListDrawable jokTabBg = (StateListDrawable) DrawableCache.drawables.get(5);
      if (jokTabBg != null) {
        tabJokes.setBackgroundDrawable(jokTabBg);
      }
      
      // 将笑话分类按钮添加到线性布局
      tabLayout.addView(tabJokes);
      tabJokes.setOnCheckedChangeListener(createCheckListener());
      tabJokes.setOnClickListener(createClickListener());
      
      // 只有一个分类时只显示首推
      if (TextUtils.isEmpty(AppConfig.bottomKey)) {
        // The keys are tested in the order loadCategories fills them, and it sets every unused key
        // to "". For example, with two categories bottomKey is set and middleKey is "", so only
        // the photos and jokes tabs are hidden.
        tabEntertainment.setVisibility(View.GONE);
        tabPhotos.setVisibility(View.GONE);
        tabJokes.setVisibility(View.GONE);
      }
      // 两个分类时只显示首推、娱乐
      else if (TextUtils.isEmpty(AppConfig.middleKey)) {
        tabPhotos.setVisibility(View.GONE);
        tabJokes.setVisibility(View.GONE);
      }
      // 三个分类时只显示首推、娱乐、美图
      else if (TextUtils.isEmpty(AppConfig.floatKey)) {
        tabJokes.setVisibility(View.GONE);
      }
      // 四个分类时全部显示
    }
    
    // Logs how many milliseconds the constructor took to build the layout.
    AdHelper.logInfo("初始化头布局耗时：" + (System.currentTimeMillis() - start));
    
    if (!dataLoaded) {
      // The preload starts only while showItems has not yet marked the data as loaded.
      new PreloadThread(this).start();
    }
  }
  
  /**
   * 获取分类信息
   */
  private void loadCategories() {
    // 查询分类信息
    AdDatabase.getInstance(context);
    // Rows are read with column 1 as the category key and column 2 as its display name.
    Cursor keys = AdDatabase.queryKeyList();
    if (keys != null) {
      if (keys.moveToFirst()) {
        // 有分类信息时显示分类切换按钮
        AppConfig.hasCategories = true;
        
        // 获取分类列表
        List<String> keyList = new ArrayList<String>(4);
        // 最多读取4个分类，跳过“next”
        int i = 0;
        // Fills at most four slots; "next" rows are skipped without using a slot, and the loop
        // stops early at the end of the cursor. For example, rows [next, a, b] give keyList [a,
        // b], categoryNames[0] and [1] set, and the loop exits when moveToNext returns false with
        // i = 2.
        while (i <= 3) {
          String cate = keys.getString(1);
          
          if (!"next".equals(cate)) {
            keyList.add(cate);
            categoryNames[i] = keys.getString(2);
            i++;
          }
          
          if (!keys.moveToNext()) {
            break;
          }
        }
        
        // 按顺序保存分类
        switch(keyList.size()) {
          // A cursor whose rows are all "next" leaves keyList empty, yet hasCategories stays true;
          // every key becomes "".
          case 0:
            AppConfig.topKey = "";
            AppConfig.bottomKey = "";
            AppConfig.middleKey = "";
            AppConfig.floatKey = "";
            break;
          // AppConfig fields are static, so keys for absent categories are cleared to "" rather
          // than kept from an earlier load.
          case 1:
            AppConfig.topKey = keyList.get(0);
            AppConfig.bottomKey = "";
            AppConfig.middleKey = "";
            AppConfig.floatKey = "";
            break;
          case 2:
            AppConfig.topKey = keyList.get(0);
            AppConfig.bottomKey = keyList.get(1);
            AppConfig.middleKey = "";
            AppConfig.floatKey = "";
            break;
          case 3:
            AppConfig.topKey = keyList.get(0);
            AppConfig.bottomKey = keyList.get(1);
            AppConfig.middleKey = keyList.get(2);
            AppConfig.floatKey = "";
            break;
          case 4:
            AppConfig.topKey = keyList.get(0);
            AppConfig.bottomKey = keyList.get(1);
            AppConfig.middleKey = keyList.get(2);
            AppConfig.floatKey = keyList.get(3);
            break;
        }
      }
      else {
        // 未获取到分类信息，不显示分类切换按钮
        AppConfig.hasCategories = false;
      }

      // 关闭游标
      keys.close();
    }
    else {
      // A null cursor leaves topKey unassigned, so currentCategoryKey below takes whatever value
      // topKey already holds.
      AppConfig.hasCategories = false;
    }
    
    // 默认显示首推
    AppConfig.currentCategoryKey = AppConfig.topKey;
  }

  /**
   * 广告格点击时回调已注册的处理器
   */
  static void handleItemClick(ExitPageView view, int position) {
    // With no callback registered, a tap does nothing.
    if (view.actionCallback != null) {
      // The position indexes items; the matching record is looked up by adId cast to int, and if
      // no record has that id SparseArray.get returns null, so the callback receives a null bean.
      AdInfo ad = view.items.get(position);
      view.actionCallback.onAdAction((AdUgcBean) view.itemsById.get((int) ad.adId), ad);
    }
  }

  private OnClickListener createClickListener() {
    // A new listener instance is made for each tab; each one keeps only a reference to this view.
    return new TabClickListener2(this);
  }
  
  private CompoundButton.OnCheckedChangeListener createCheckListener() {
    return new TabCheckedListener(this);
  }

  /**
   * 数据加载完成后按广告数量显示广告格
   */
  static void showItems(ExitPageView view) {
    // An empty list hides the grid and divider but still attaches or refreshes the adapter and
    // sets dataLoaded.
    int size = view.items.size();
    if (size <= 0) {
      view.grid.setVisibility(View.GONE);
      view.divider.setVisibility(View.GONE);
    }
    else {
      // The height is multiplied by the row count, ((size - 1) >> 2) + 1, which is size/4 rounded
      // up. For example, 5 items give (4 >> 2) + 1 = 2 rows, so 240 px becomes 480 px; 4 items
      // give 1 row. The product is stored back into gridHeight.
      view.grid.setVisibility(View.VISIBLE);
      view.divider.setVisibility(View.VISIBLE);
      // 每行4个，按行数调整高度
      view.gridHeight *= (size - 1 >> 2) + 1;
      // New layout params replace the constructor's, carrying the scaled height.
      view.grid.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, view.gridHeight));
    }
    // The adapter is created and attached on the first call; later calls only tell it that the
    // data changed.
    if (view.adapter == null) {
      view.adapter = new GridAdapter(view);
      view.grid.setAdapter(view.adapter);
    }
    else {
      view.adapter.notifyDataSetChanged();
    }
    view.dataLoaded = true;
  }

  /**
   * 从数据库读取“next”分类下的广告
   */
  static void loadItems(ExitPageView view) {
    // The query runs only while itemsById is empty: after a load that returned rows this does
    // nothing, and a query with no rows is tried again on the next call.
    if (view.itemsById.size() <= 0) {
      AdDatabase.getInstance(view.context);
      Cursor cursor = AdDatabase.queryUgcByKey("next", 1);
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          view.itemsByTitle = new HashMap();
          do {
            AdUgcBean record = new AdUgcBean();
            // Values are read by fixed column index: 1, 2 and 7 to 11.
            record.remoteId = cursor.getInt(1);
            record.pkg = cursor.getString(2);
            record.times = cursor.getInt(7);
            record.uploadFlag = cursor.getInt(8);
            record.page = cursor.getInt(9);
            record.key = cursor.getString(10);
            record.time = cursor.getLong(11);
            // Each record is passed to itemConsumer with 0 before it is stored.
            view.itemConsumer.recordAction(record, 0);
            // A repeated remoteId overwrites the earlier entry here, and a repeated pkg overwrites
            // it in itemsByTitle, so the later row wins.
            view.itemsById.put(record.remoteId, record);
            if (!TextUtils.isEmpty(record.pkg)) {
              view.itemsByTitle.put(record.pkg, record);
            }
          } while (cursor.moveToNext());
        }
        // The cursor is closed whether or not it returned any rows.
        cursor.close();
      }
    }
  }

  /**
   * 向视图注册广告点击事件的处理器
   */
  public final void setItemClickListener(AdActionCallback callback) {
    // Passing null clears the callback; handleItemClick checks for null before each use.
    this.actionCallback = callback;
  }
  
  /**
   * 向视图注册广告分类修改的监听器
   */
  public final void setCategoryListener(CategoryListener listener) {
    // TabClickListener2 checks for a null listener before reporting a key.
    this.categoryListener = listener;
  }
  
  /**
   * 收到显示或隐藏当前视图的消息
   */
  @Override
  protected final void onWindowVisibilityChanged(int visibility) {
    // Restores the checked tab from currentCategoryKey each time the window becomes visible; if
    // currentCategoryKey matches no key, the tabs keep their current state.
    if (visibility == View.VISIBLE) {
      // 未显示分类切换按钮时不处理
      if (!AppConfig.hasCategories) {
        // The tab fields are null when there are no categories, so this return must come before
        // any of them is touched.
        return;
      }
      
      // 恢复当前应该选中的分类切换按钮选中状态
      if (AppConfig.currentCategoryKey.equals(AppConfig.topKey)) {
        // The keys are compared in a fixed order, so if two keys are equal (for example both "")
        // the earlier tab is the one checked.
        this.tabPrimary.setChecked(true);
        this.tabEntertainment.setChecked(false);
        this.tabPhotos.setChecked(false);
        this.tabJokes.setChecked(false);
      }
      else if (AppConfig.currentCategoryKey.equals(AppConfig.bottomKey)) {
        this.tabPrimary.setChecked(false);
        this.tabEntertainment.setChecked(true);
        this.tabPhotos.setChecked(false);
        this.tabJokes.setChecked(false);
      }
      else if (AppConfig.currentCategoryKey.equals(AppConfig.middleKey)) {
        this.tabPrimary.setChecked(false);
        this.tabEntertainment.setChecked(false);
        this.tabPhotos.setChecked(true);
        this.tabJokes.setChecked(false);
      }
      else if (AppConfig.currentCategoryKey.equals(AppConfig.floatKey)) {
        this.tabPrimary.setChecked(false);
        this.tabEntertainment.setChecked(false);
        this.tabPhotos.setChecked(false);
        this.tabJokes.setChecked(true);
      }
    }

    super.onWindowVisibilityChanged(visibility);
  }
}
