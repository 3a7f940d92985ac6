/*
 * Keeps at most one category tab checked: when a tab becomes checked, the other three are set
 * unchecked. Uncheck events return at once, so the setChecked(false) calls made here re-enter this
 * listener without cascading further.
 */
package cn.torralor.exitpage.view;

import android.widget.CompoundButton;

/**
 * 分类按钮选中时取消其他按钮的选中状态
 */
final class TabCheckedListener implements CompoundButton.OnCheckedChangeListener {
  final ExitPageView owner;

  TabCheckedListener(ExitPageView view) {
    this.owner = view;
  }
  
  @Override
  public final void onCheckedChanged(CompoundButton btn, boolean isChecked) {
    if (btn == owner.tabPrimary) {
      // CompoundButton calls this only when the state actually changes, so an uncheck made by a
      // sibling stops here.
      if (!isChecked) {
        return;
      }

      owner.tabEntertainment.setChecked(false);
      owner.tabPhotos.setChecked(false);
      owner.tabJokes.setChecked(false);
    }
    else if (btn == owner.tabEntertainment) {
      if (!isChecked) {
        return;
      }

      owner.tabPrimary.setChecked(false);
      owner.tabPhotos.setChecked(false);
      owner.tabJokes.setChecked(false);
    }
    else if (btn == owner.tabPhotos) {
      if (!isChecked) {
        return;
      }

      owner.tabEntertainment.setChecked(false);
      owner.tabPrimary.setChecked(false);
      owner.tabJokes.setChecked(false);
    }
    else if (btn == owner.tabJokes) {
      if (isChecked) {
        owner.tabEntertainment.setChecked(false);
        owner.tabPhotos.setChecked(false);
        owner.tabPrimary.setChecked(false);
      }
    }
  }
}
