package cn.torralor.exitpage.view;

import android.graphics.drawable.Drawable;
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

/**
 * Lists ads with a banner thumbnail, title and description. Rows without a banner show only the
 * title.
 */
final class AdListAdapter extends BaseAdapter
{
  public ArrayList items = new ArrayList();
  
  public AdListAdapter(ExitPageView2 paramExitPageView2)
  {
    this.owner = paramExitPageView2;
  }
  
  public final int getCount()
  {
    return this.items.size();
  }
  
  public final Object getItem(int paramInt)
  {
    return this.items.get(paramInt);
  }
  
  public final long getItemId(int paramInt)
  {
    return paramInt;
  }
  
  public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
  {
    if (paramView == null)
    {
      RelativeLayout localRelativeLayout = new RelativeLayout(this.owner.activity);
      paramView = localRelativeLayout;
      localRelativeLayout.setLayoutParams(new AbsListView.LayoutParams(-1, -1));
      int i = AdHelper.dpToPx(this.owner.activity, 10.0F);
      localRelativeLayout.setPadding(i, i, i, i);
      this.holder = new ViewHolder(this);
      this.holder.icon = new ImageView(this.owner.activity);
      // Fixed ids 1 and 2 are what the RIGHT_OF and BELOW rules below refer to. They only need to
      // be unique within this row.
      this.holder.icon.setId(1);
      this.holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
      RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(AdHelper.dpToPx(this.owner.activity, 105.0F), AdHelper.dpToPx(this.owner.activity, 70.0F));
      localLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      this.holder.icon.setLayoutParams(localLayoutParams);
      localRelativeLayout.addView(this.holder.icon);
      localLayoutParams = new RelativeLayout.LayoutParams(-1, -2);
      localLayoutParams.addRule(RelativeLayout.RIGHT_OF, 1);
      this.holder.title = new TextView(this.owner.activity);
      this.holder.title.setId(2);
      this.holder.title.setLayoutParams(localLayoutParams);
      this.holder.title.setMaxLines(2);
      this.holder.title.setEllipsize(TextUtils.TruncateAt.END);
      this.holder.title.setTextSize(16.0F);
      this.holder.title.setTextColor(-16777216);
      localRelativeLayout.addView(this.holder.title);
      localLayoutParams = new RelativeLayout.LayoutParams(-1, -2);
      localLayoutParams.addRule(RelativeLayout.RIGHT_OF, 1);
      localLayoutParams.addRule(RelativeLayout.BELOW, 2);
      this.holder.desc = new TextView(this.owner.activity);
      this.holder.desc.setLayoutParams(localLayoutParams);
      this.holder.desc.setMaxLines(2);
      this.holder.desc.setEllipsize(TextUtils.TruncateAt.END);
      this.holder.desc.setTextSize(13.0F);
      this.holder.desc.setTextColor(-7829368);
      localRelativeLayout.addView(this.holder.desc);
      paramView.setTag(this.holder);
    }
    else
    {
      this.holder = ((ViewHolder)paramView.getTag());
    }
    AdInfo localAdInfo = (AdInfo)this.items.get(paramInt);
    AdUgcBean localAdUgcBean = (AdUgcBean)this.owner.adById.get((int)localAdInfo.adId);
    // The flag makes each ad's view get recorded once, even though getView runs again on every
    // scroll or recycle.
    if ((localAdUgcBean != null) && (!localAdUgcBean.isAddViewCount))
    {
      this.owner.statsManager.recordAction(localAdUgcBean, 0);
      localAdUgcBean.isAddViewCount = true;
    }
    this.holder.title.setText(localAdInfo.title);
    if (TextUtils.isEmpty(localAdInfo.banner))
    {
      // A recycled row may have had these visible, so they are hidden explicitly.
      this.holder.icon.setVisibility(View.GONE);
      this.holder.desc.setVisibility(View.GONE);
      return paramView;
    }
    this.holder.icon.setVisibility(View.VISIBLE);
    this.holder.desc.setVisibility(View.VISIBLE);
    this.holder.desc.setText(localAdInfo.desc);
    this.holder.desc.setPadding(AdHelper.dpToPx(this.owner.activity, 8.0F), 0, 0, 0);
    this.holder.title.setPadding(AdHelper.dpToPx(this.owner.activity, 8.0F), 0, 0, 0);
    // Puts in a placeholder before the async load, so a recycled row never briefly shows the
    // previous ad's image.
    this.holder.icon.setImageDrawable((Drawable)DrawableCache.drawables.get(7));
    this.owner.adCache.displayImage(localAdInfo.banner, this.holder.icon);
    return paramView;
  }
  
  ViewHolder holder;
final ExitPageView2 owner;

}
