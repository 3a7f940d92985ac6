/*
 * Adapts ExitPageView's items list to a grid with one cell per ad. getView builds a vertical
 * LinearLayout holding an icon (id 1) and a one-line, end-ellipsized title (id 2) only when no
 * cell is recycled. Recycled cells are refilled by finding those two ids. Each icon is requested
 * from the owner's dataSource.
 */
package cn.torralor.exitpage.view;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.res.DrawableCache;

/**
 * 广告格适配器：每格显示广告图标及标题
 */
final class GridAdapter extends BaseAdapter {
  final ExitPageView owner;

  GridAdapter(ExitPageView view) {
    this.owner = view;
  }

  @Override
  public final int getCount() {
    // Reads the owner's list live, so the grid reflects list changes only after the adapter is
    // notified of them.
    return owner.items.size();
  }

  @Override
  public final Object getItem(int position) {
    return owner.items.get(position);
  }

  @Override
  public final long getItemId(int position) {
    // Positions double as ids, since the adapter reports no stable ids.
    return position;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    LinearLayout cell;
    // A null convertView means there is no recycled cell; otherwise the cell already holds views
    // with ids 1 and 2, which the lookups below rely on.
    if (convertView == null) {
      cell = new LinearLayout(owner.context);
      cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      cell.setOrientation(LinearLayout.VERTICAL);
      cell.setGravity(Gravity.CENTER);
      int padding = AdHelper.dpToPx(owner.context, 5);
      cell.setPadding(padding, padding, padding, padding);

      // 图标，id 1
      ImageView icon = new ImageView(owner.context);
      icon.setId(1);
      icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
      int iconSize = AdHelper.dpToPx(owner.context, 48);
      cell.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

      // 标题，id 2
      TextView title = new TextView(owner.context);
      title.setId(2);
      title.setGravity(Gravity.CENTER);
      title.setSingleLine();
      title.setEllipsize(TextUtils.TruncateAt.END);
      title.setTextSize(12);
      title.setTextColor(Color.BLACK);
      cell.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    else {
      cell = (LinearLayout) convertView;
    }

    AdInfo ad = owner.items.get(position);
    ImageView icon = (ImageView) cell.findViewById(1);
    ((TextView) cell.findViewById(2)).setText(ad.title);
    // 先显示默认图标，避免复用的格子显示上一个广告的图标
    icon.setImageDrawable(DrawableCache.drawables.get(7));
    // A null or empty iconUrl keeps the placeholder; otherwise the owner's dataSource is asked to
    // display the icon into this view.
    if (!TextUtils.isEmpty(ad.iconUrl)) {
      owner.dataSource.displayImage(ad.iconUrl, icon);
    }
    return cell;
  }
}
