/*
 * Handles taps on the category tabs, re-checking the tapped tab and then reporting its AppConfig
 * key to categoryListener. A ToggleButton flips its state before onClick runs, so tapping the
 * checked tab would otherwise leave no tab checked.
 */
package cn.torralor.exitpage.view;

import android.view.View;

import cn.torralor.exitpage.common.AppConfig;

/**
 * 手动切换分类按钮事件监听
 */
final class TabClickListener2 implements View.OnClickListener {
  final ExitPageView owner;

  TabClickListener2(ExitPageView view) {
    this.owner = view;
  }

  @Override
  public final void onClick(View toggle) {
    if (toggle == owner.tabPrimary) {
      // The re-check also fires TabCheckedListener, which keeps the other tabs unchecked.
      if (!owner.tabPrimary.isChecked()) {
        owner.tabPrimary.setChecked(true);
      }
      if (owner.categoryListener == null) {
        // 未注册监听器
        return;
      }
      // Only reports the key to the listener; this class does not set AppConfig.currentCategoryKey
      // itself.
      owner.categoryListener.onCategoryChanged(AppConfig.topKey);
    }
    else if (toggle == owner.tabEntertainment) {
      if (!owner.tabEntertainment.isChecked()) {
        owner.tabEntertainment.setChecked(true);
      }
      if (owner.categoryListener == null) {
        // 未注册监听器
        return;
      }
      owner.categoryListener.onCategoryChanged(AppConfig.bottomKey);
    }
    else if (toggle == owner.tabPhotos) {
      if (!owner.tabPhotos.isChecked()) {
        owner.tabPhotos.setChecked(true);
      }
      if (owner.categoryListener == null) {
        // 未注册监听器
        return;
      }
      owner.categoryListener.onCategoryChanged(AppConfig.middleKey);
    }
    else if (toggle == owner.tabJokes) {
      if (!owner.tabJokes.isChecked()) {
        owner.tabJokes.setChecked(true);
      }
      if (owner.categoryListener == null) {
        // 未注册监听器
        return;
      }
      owner.categoryListener.onCategoryChanged(AppConfig.floatKey);
    }
  }
}
