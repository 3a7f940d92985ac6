/*
 * Handles a tap on a list row. It maps the row's position to an ad in the active category's list
 * in view.adData, records a click for that ad, and passes its URL to the view's click listener.
 */
package cn.torralor.exitpage.view;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import cn.torralor.exitpage.cache.HttpHelper;
import cn.torralor.exitpage.common.AppConfig;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdUgcBean;

/**
 * 列表项点击：记录点击统计并回调点击监听器
 */
final class ItemClickListener2 implements AdapterView.OnItemClickListener {

    final ExitPageView2 view;

    ItemClickListener2(ExitPageView2 view) {
        this.view = view;
    }

    @Override
    public final void onItemClick(AdapterView parent, View itemView,
                                  int position, long id) {
        // 减去列表头部
        int i = position - 1;
        // Position 0 is the header, so position 3 maps to index 2. The footer's position lands at
        // or past the list size and is ignored by the size checks below.
        if (i < 0) {
            return;
        }
        ArrayList adInfoList;
        if (AppConfig.currentCategoryKey.equals(AppConfig.topKey)) {
            if (i >= view.adData.topAds.size()) {
                return;
            }
            adInfoList = view.adData.topAds;
        } else if (AppConfig.currentCategoryKey.equals(AppConfig.bottomKey)) {
            if (i >= view.adData.bottomAds.size()) {
                return;
            }
            adInfoList = view.adData.bottomAds;
        } else if (AppConfig.currentCategoryKey.equals(AppConfig.middleKey)) {
            if (i >= view.adData.middleAds.size()) {
                return;
            }
            adInfoList = view.adData.middleAds;
        } else if (AppConfig.currentCategoryKey.equals(AppConfig.floatKey)) {
            if (i >= view.adData.floatAds.size()) {
                return;
            }
            adInfoList = view.adData.floatAds;
        } else {
            // If no category id matches currentCategoryKey, the topKey list is used.
            if (i >= view.adData.topAds.size()) {
                return;
            }
            adInfoList = view.adData.topAds;
        }
        AdInfo adInfo = (AdInfo) adInfoList.get(i);
        // The record is looked up in adById by the ad's id cast to int. Action 1 is always
        // recorded; action 2 is recorded only while the network is available.
        view.statsManager.recordAction((AdUgcBean) view.adById.get((int) adInfo.adId), 1);
        if (HttpHelper.isNetworkAvailable(view.activity)) {
            view.statsManager.recordAction((AdUgcBean) view.adById.get((int) adInfo.adId), 2);
        }
        if (view.clickListener != null) {
            // The URL is put on the tag of parent, the ListView, which is the view the listener
            // receives. Without a listener, nothing else happens.
            parent.setTag(adInfo.actionUrl);
            view.clickListener.onClick(parent);
        }
    }

}
