/*
 * Handler that updates the ad list shown by its owning ExitPageView2, reading and writing the
 * owner's adapter, adData, listView, footerView and hasNext, plus AppConfig.currentCategoryKey.
 * Message 1 carries a loaded AdPage: it is merged into adData and its rows are added to the
 * adapter. Message 0 only refreshes the list. Messages 2 and 3 remove or add the footer. Messages
 * 0, 1 and 5 post 2 or 3 through owner.handler, so the footer changes in a later message.
 */
package cn.torralor.exitpage.view;

import android.os.Handler;
import android.os.Message;

import cn.torralor.exitpage.common.AppConfig;
import cn.torralor.exitpage.model.AdPage;

/**加载Handler
 */

  final class PageHandler extends Handler {

    /**
     * Shared owner whose fields every case reads or changes; nothing here is copied.
     */
    final ExitPageView2 owner;
    PageHandler(ExitPageView2 owner) {
        this.owner = owner;
    }
    @Override
    public final void handleMessage(Message msg) {

        switch (msg.what) {
            case 0:
                // hasNext picks the footer: true posts 3 (show the loading footer), false posts 2
                // (remove it).
                if (owner.hasNext) {
                    owner.handler.sendEmptyMessage(3);
                } else {
                    owner.handler.sendEmptyMessage(2);
                }
                // The adapter is created on the first message that reaches here; afterwards the
                // existing one is only notified.
                if (owner.adapter == null) {
                    owner.adapter = new AdListAdapter(owner);
                    owner.listView.setAdapter(owner.adapter);
                } else {
                    owner.adapter.notifyDataSetChanged();
                }
                break;
            case 5:
                // Case 2 uses listView with no null check, so 2 is posted only when listView
                // exists.
                if (owner.listView != null) {
                    owner.handler.sendEmptyMessage(2);
                }
                break;
            case 1:
                // 如果可能还有下一页，需要显示 进度条图标
                if (owner.hasNext) {
                    owner.handler.sendEmptyMessage(3);
                } else {
                    owner.handler.sendEmptyMessage(2);
                }
                // msg.obj must be an AdPage, or this cast throws ClassCastException.
                AdPage adPage=(AdPage)msg.obj;
                // Only page is taken unconditionally; the other fields depend on arg1.
                owner.adData. page=adPage.page;
                // When arg1 is above 1, it is a later page, and only the category whose key equals
                // currentCategoryKey gets its paging replaced and its items appended. If none matches,
                // nothing is merged.
                if(msg.arg1>1){
                    //合并数据

                    if(AppConfig.topKey.equals(AppConfig. currentCategoryKey)){
                        owner.adData. topPage=adPage.topPage;
                        owner.adData. topAds.addAll(adPage.topAds);
                    }else if(AppConfig. bottomKey.equals(AppConfig. currentCategoryKey)){
                        owner.adData. bottomPage=adPage.bottomPage;
                        owner.adData. bottomAds.addAll(adPage.bottomAds);
                    }else if(AppConfig. middleKey.equals(AppConfig. currentCategoryKey)){
                        owner.adData. middlePage=adPage.middlePage;
                        owner.adData. middleAds.addAll(adPage.middleAds);
                    }else if(AppConfig. floatKey.equals(AppConfig. currentCategoryKey)){
                        owner.adData. floatPage=adPage.floatPage;
                        owner.adData. floatAds.addAll(adPage.floatAds);
                    }
                }else{
                    //更新全部分类
                    owner.adData. topPage=adPage.topPage;
                    owner.adData. bottomPage=adPage.bottomPage;
                    owner.adData. middlePage=adPage.middlePage;
                    owner.adData. floatPage=adPage.floatPage;

                    // Total page counts are set only on this branch, so later pages (arg1 above 1)
                    // never change them.
                    owner.adData. topTotalPage=adPage.topTotalPage;
                    owner.adData. bottomTotalPage=adPage.bottomTotalPage;
                    owner.adData. middleTotalPage=adPage.middleTotalPage;
                    owner.adData. floatTotalPage=adPage.floatTotalPage;

                    // Ads are appended to the lists already in adData, not swapped in, even on
                    // this branch.
                    owner.adData. topAds.addAll(adPage.topAds);
                    owner.adData. bottomAds.addAll(adPage.bottomAds);
                    owner.adData. middleAds.addAll(adPage.middleAds);
                    owner.adData. floatAds.addAll(adPage.floatAds);
                }

                // 处理页面
                if (owner.adapter == null) {
                    owner.adapter = new AdListAdapter(owner);
                    // Rows come from adPage, the data in this message alone, not from the merged
                    // adData.
                    owner.adapter.items.addAll(ExitPageView2. applyCategoryPage(owner,adPage));
                    owner.listView.setAdapter(owner.adapter);
                } else {
                    //覆盖
                    if(msg.arg1==-1){
                        owner.adapter.items.clear();
                    }
                    owner.adapter.items.addAll(ExitPageView2. applyCategoryPage(owner,adPage));
                    owner.adapter.notifyDataSetChanged();
                }
                break;
            case 2: // 显示没有下一页的图标
                // getFooterViewsCount counts any footer, so removal is skipped when the list has
                // none.
                if (owner.listView.getFooterViewsCount() > 0) {
                    owner.listView.removeFooterView(owner.footerView);

                }
                break;
            case 3: // 显示加载的图标
                // Adding only when no footer exists keeps repeated 3 messages from stacking
                // duplicate footers.
                if (owner.listView.getFooterViewsCount() <= 0) {
                    owner.listView.addFooterView(owner.footerView);

                }
                break;
        }
        // Runs after every case; a what value not listed above changes nothing here.
        super.handleMessage(msg);

    }
}
