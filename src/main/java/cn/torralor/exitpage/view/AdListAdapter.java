/*
 * A list adapter for ExitPageView2's ad list that builds each row in code. A row has a 105×70 dp
 * image on the left, a title of up to two lines to its right, and a description of up to two lines
 * under the title. Rows are recycled through a ViewHolder kept in the row's tag. Binding a row
 * records one view action in the owner's statsManager for the ad's stats record, at most once per
 * record. Ads with no banner show only the title.
 */
package cn.torralor.exitpage.view;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdUgcBean;
import cn.torralor.exitpage.res.DrawableCache;

final class AdListAdapter extends BaseAdapter
{
  /**
   * A raw list whose entries getView casts to AdInfo, so any other type put here throws
   * ClassCastException when its row is shown.
   */
  public ArrayList items = new ArrayList();
  
  public AdListAdapter(ExitPageView2 owner)
  {
    this.owner = owner;
  }
  
  public final int getCount()
  {
    return this.items.size();
  }
  
  public final Object getItem(int position)
  {
    return this.items.get(position);
  }
  
  public final long getItemId(int position)
  {
    // The id is the position, so ids change when the list is reordered.
    return position;
  }
  
  public final View getView(int position, View convertView, ViewGroup parent)
  {
    if (convertView == null)
    {
      RelativeLayout rowLayout = new RelativeLayout(this.owner.activity);
      convertView = rowLayout;
      rowLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      int padding = AdHelper.dpToPx(this.owner.activity, 10.0F);
      rowLayout.setPadding(padding, padding, padding, padding);
      // A single holder field is reused and overwritten on every getView call. It refers only to
      // the row bound last.
      this.holder = new ViewHolder(this);
      this.holder.icon = new ImageView(this.owner.activity);
      // Ids 1 and 2 are the anchors for the RIGHT_OF and BELOW rules below. They only need to be
      // unique within one row.
      this.holder.icon.setId(1);
      this.holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(AdHelper.dpToPx(this.owner.activity, 105.0F), AdHelper.dpToPx(this.owner.activity, 70.0F));
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      this.holder.icon.setLayoutParams(layoutParams);
      rowLayout.addView(this.holder.icon);
      layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      layoutParams.addRule(RelativeLayout.RIGHT_OF, 1);
      this.holder.title = new TextView(this.owner.activity);
      this.holder.title.setId(2);
      this.holder.title.setLayoutParams(layoutParams);
      this.holder.title.setMaxLines(2);
      this.holder.title.setEllipsize(TextUtils.TruncateAt.END);
      this.holder.title.setTextSize(16.0F);
      this.holder.title.setTextColor(Color.BLACK);
      rowLayout.addView(this.holder.title);
      layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      layoutParams.addRule(RelativeLayout.RIGHT_OF, 1);
      layoutParams.addRule(RelativeLayout.BELOW, 2);
      this.holder.desc = new TextView(this.owner.activity);
      this.holder.desc.setLayoutParams(layoutParams);
      this.holder.desc.setMaxLines(2);
      this.holder.desc.setEllipsize(TextUtils.TruncateAt.END);
      this.holder.desc.setTextSize(13.0F);
      this.holder.desc.setTextColor(Color.GRAY);
      rowLayout.addView(this.holder.desc);
      convertView.setTag(this.holder);
    }
    else
    {
      this.holder = ((ViewHolder)convertView.getTag());
    }
    AdInfo ad = (AdInfo)this.items.get(position);
    // The ad's stats record, looked up by its id narrowed to int. It may be absent, in which case
    // no view is recorded.
    AdUgcBean ugcBean = (AdUgcBean)this.owner.adById.get((int)ad.adId);
    // getView runs again each time a row scrolls back into view. The isAddViewCount flag keeps the
    // view action (code 0) to one per record.
    if ((ugcBean != null) && (!ugcBean.isAddViewCount))
    {
      this.owner.statsManager.recordAction(ugcBean, 0);
      ugcBean.isAddViewCount = true;
    }
    this.holder.title.setText(ad.title);
    if (TextUtils.isEmpty(ad.banner))
    {
      this.holder.icon.setVisibility(View.GONE);
      this.holder.desc.setVisibility(View.GONE);
      return convertView;
    }
    this.holder.icon.setVisibility(View.VISIBLE);
    this.holder.desc.setVisibility(View.VISIBLE);
    this.holder.desc.setText(ad.desc);
    this.holder.desc.setPadding(AdHelper.dpToPx(this.owner.activity, 8.0F), 0, 0, 0);
    this.holder.title.setPadding(AdHelper.dpToPx(this.owner.activity, 8.0F), 0, 0, 0);
    // Shows the cached placeholder first, which also clears the previous row's image from a
    // recycled view, until adCache supplies the banner.
    this.holder.icon.setImageDrawable(DrawableCache.drawables.get(7));
    this.owner.adCache.displayImage(ad.banner, this.holder.icon);
    return convertView;
  }
  
  ViewHolder holder;
final ExitPageView2 owner;

}
