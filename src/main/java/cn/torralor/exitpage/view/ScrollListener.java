/*
 * Tracks the visible range of the list. When scrolling stops at the end, it starts NextPageLoader
 * for the next page, or sends message 2 when there is no next page.
 */
package cn.torralor.exitpage.view;

import android.widget.AbsListView;

import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.common.AppConfig;

////////////////////////////////////////////////////////////////////////////////////////////////
// 事件监听器
////////////////////////////////////////////////////////////////////////////////////////////////
final class ScrollListener implements AbsListView.OnScrollListener {
    final ExitPageView2 view;

    ScrollListener(ExitPageView2 view) {
        this.view = view;
    }

    @Override
    public final void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Last visible ListView position, with the header at 0. For example, a first position of 5
        // with 4 rows visible gives 8.
        int i = firstVisibleItem + visibleItemCount - 1;
        view.lastVisibleIndex = i;
        view.firstVisibleIndex = firstVisibleItem;
    }

    @Override
    public final void onScrollStateChanged(AbsListView listView, int scrollState) {
        switch (scrollState) {
            case android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                if (view.adapter != null) {
                    AdHelper.logInfo("hasNextPage:" + view.hasNext + "lastVisibleIndex:" + view.lastVisibleIndex + ",adapter count:" + view.adapter.getCount());

                    // With the header at position 0, an adapter count of 10 puts the last item at
                    // position 10. So this fires once that item or the footer is on screen.
                    if (view.lastVisibleIndex >= view.adapter.getCount()) {
                        if (!view.loading && view.hasNext) {
                            AdHelper.logInfo("加载下一页。。。");
                            // currentPage is raised before the thread starts, so the loader
                            // requests the new page; for example, 1 becomes 2.
                            view.currentPage = (1 + view.currentPage);
                            new Thread(new NextPageLoader(view, AppConfig.currentCategoryKey, view.currentPage)).start();
                        }
                        if (!view.hasNext) {
                            view.handler.sendEmptyMessage(2);
                        }
                    }
                }
            }
            // The IDLE case has no break and falls through to this break.
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                break;
        }
    }
}
