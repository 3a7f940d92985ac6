package cn.torralor.exitpage.view;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * AdListAdapter 一行中的控件：图片、标题、描述
 */
final class ViewHolder
{
  /**
   * All three fields stay null until the adapter fills them for a row.
   */
  ImageView icon;
  TextView title;
  TextView desc;

  // The adapter builds the holder for one of its rows; the holder needs nothing else from it.
  ViewHolder(AdListAdapter adapter)
  {
  }
}
