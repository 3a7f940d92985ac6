/*
 * Feeds one of ListAdView's ad grids: items holds AdInfo objects that AdListHandler fills, and
 * getView turns each into a row with icon, title, size-and-version line and a button. Rows are
 * built in code on first use and recycled through an AdViewHolder kept in the row's tag, so
 * binding must reset whatever a previous ad set. While binding, the matching AdUgcBean from
 * owner.adItemsById gets one tracker action the first time it is shown. Icons load through the
 * owner's adLoader.
 */
package cn.torralor.exitpage.view;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.common.AppConfig;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdUgcBean;
import cn.torralor.exitpage.res.DrawableCache;

final class AdGridAdapter extends BaseAdapter {

	final ListAdView	owner;
	public ArrayList	items = new ArrayList();
	/**
	 * Holder of the row bound most recently; getView overwrites it on every call before reading
	 * it.
	 */
	AdViewHolder	holder;

	AdGridAdapter(ListAdView listAdView) {
		owner = listAdView;
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The position doubles as the id, so ids shift when items are added or cleared.
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			holder = new AdViewHolder(this);
			RelativeLayout mainView = new RelativeLayout(owner.mActivity);
			mainView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			Drawable bg = AdHelper.loadNinePatch(owner.mActivity.getApplicationContext(), owner.listKey + "grid_bg.9.png");
			mainView.setBackgroundDrawable(bg);
			int padding = AdHelper.dpToPx(owner.mActivity, 10);
			mainView.setPadding(padding, padding, padding, padding);

			holder.icon = new ImageView(owner.mActivity);
			// Ids 1, 2 and 3 exist so the RIGHT_OF and BELOW rules below can reference these
			// children; they only need to be unique within one row.
			holder.icon.setId(1);
			holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
					AdHelper.dpToPx(owner.mActivity, 50),
					AdHelper.dpToPx(owner.mActivity, 50));
			relParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			holder.icon.setLayoutParams(relParams);
			mainView.addView(holder.icon);

			// Width is fixed from the parent's width when the row is first built, less 75 dp: at
			// density 3 and a 1080 px parent that is 1080 - 225 = 855 px. Recycled rows keep this
			// width.
			int contentWidth = parent.getWidth()
					- AdHelper.dpToPx(owner.mActivity, 75);

			relParams = new RelativeLayout.LayoutParams(contentWidth,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			relParams.addRule(RelativeLayout.RIGHT_OF, 1);

			holder.title = new TextView(owner.mActivity);
			holder.title.setId(2);
			holder.title.setLayoutParams(relParams);
			holder.title.setMaxLines(1);
			holder.title.setEllipsize(TextUtils.TruncateAt.END);
			holder.title.setTextSize(14);
			holder.title.setTextColor(Color.BLACK);
			mainView.addView(holder.title);

			relParams = new RelativeLayout.LayoutParams(contentWidth,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			relParams.addRule(RelativeLayout.RIGHT_OF, 1);
			relParams.addRule(RelativeLayout.BELOW, 2);

			holder.desc = new TextView(owner.mActivity);
			holder.desc.setId(3);
			holder.desc.setLayoutParams(relParams);
			holder.desc.setMaxLines(1);
			holder.desc.setEllipsize(TextUtils.TruncateAt.END);
			holder.desc.setTextSize(10);
			holder.desc.setTextColor(Color.GRAY);
			mainView.addView(holder.desc);

			holder.button = new Button(owner.mActivity);
			relParams = new RelativeLayout.LayoutParams(
					AdHelper.dpToPx(owner.mActivity, 50),
					AdHelper.dpToPx(owner.mActivity, 24));

			relParams.addRule(RelativeLayout.RIGHT_OF, 1);
			relParams.addRule(RelativeLayout.BELOW, 3);
			relParams.leftMargin = AdHelper.dpToPx(owner.mActivity, 8);
			holder.button.setText("免费下载");
			holder.button.setTextColor(Color.rgb(0x60, 0xbf, 0x00));
			holder.button.setTextSize(10);

			holder.button.setBackgroundDrawable(DrawableCache.drawables.get(8));
			mainView.addView(holder.button, relParams);
			// Blocking descendant focus keeps the focusable Button from taking focus away from the
			// list row.
			mainView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			mainView.setTag(holder);
			view = mainView;
		} else {
			view = convertView;
			holder = (AdViewHolder) convertView.getTag();
		}

		AdInfo ad = (AdInfo) items.get(position);

		AdUgcBean ugcBean = (AdUgcBean) owner.adItemsById.get((int) ad.adId);
		// getView runs again whenever a row scrolls back into view, so isAddViewCount limits
		// recording to once per bean, and only for beans whose key matches the list selected in
		// AppConfig.appListKey.
		if (ugcBean != null && AppConfig.appListKey.equals(ugcBean.key)
				&& !ugcBean.isAddViewCount) {
			owner.adManager.recordAction(ugcBean, 0);
			ugcBean.isAddViewCount = true;
		}


		holder.title.setText(ad.title);
		holder.title.setPadding(AdHelper.dpToPx(
				owner.mActivity, 8), 0, 0, 0);
		// Without an icon URL the row shows the placeholder drawable and hides the size line.
		if (TextUtils.isEmpty(ad.iconUrl)) {

			holder.icon.setImageDrawable(DrawableCache.drawables.get(7));
			holder.desc.setVisibility(View.GONE);
		} else {
			holder.icon.setVisibility(View.VISIBLE);
			holder.desc.setVisibility(View.VISIBLE);
			String extra = "";

			// A version already starting with V or v is used as is, otherwise V is prefixed: size
			// 12M with 2.1 gives "12M | V2.1", with v3 gives "12M | v3", with no version just
			// "12M".
			if (!TextUtils.isEmpty(ad.downCount)) {
				if (ad.downCount.startsWith("V")
						|| ad.downCount.startsWith("v")) {
					extra = " | " + ad.downCount;
				} else {
					extra = " | V" + ad.downCount;
				}
			} else {
				extra = "";
			}
			holder.desc.setText(ad.size + extra);

			holder.desc.setPadding(AdHelper.dpToPx(
					owner.mActivity, 8), 0, 0, 0);

			// The placeholder is set before the load so a recycled row does not keep showing the
			// previous ad's icon until the new one arrives.
			holder.icon.setImageDrawable(DrawableCache.drawables.get(7));
			owner.adLoader.displayImage(ad.iconUrl,
					holder.icon);
		}

		// A new listener per bind captures this row's ad and bean, since the button itself is
		// reused across positions.
		holder.button.setOnClickListener(new AdItemClickListener(this, ad, parent,
				ugcBean));
		return view;
	}
}
