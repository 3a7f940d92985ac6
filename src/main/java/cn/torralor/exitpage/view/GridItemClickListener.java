/*
 * Forwards a grid item click to ExitPageView's static handleItemClick with only the position; the
 * clicked view and the row id are ignored.
 */
package cn.torralor.exitpage.view;

import android.view.View;
import android.widget.AdapterView;

/**
 * 广告格点击事件监听
 */
final class GridItemClickListener implements AdapterView.OnItemClickListener {
  final ExitPageView owner;

  GridItemClickListener(ExitPageView view) {
    this.owner = view;
  }

  @Override
  public final void onItemClick(AdapterView parent, View view, int position, long id) {
    ExitPageView.handleItemClick(owner, position);
  }
}
