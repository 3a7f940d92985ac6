/*
 * Builds a card that shows one ad as a title, an optional description and a banner image stacked
 * in an inner vertical LinearLayout. The constructor does all the work: it lays out the views,
 * starts the banner download, wires the image click to AdCardClickListener with the ad's JSON, and
 * records one tracker action for a new AdUgcBean. The tracker comes from AdStore.getInstance and
 * is flushed when the card leaves the window.
 */
package cn.torralor.exitpage.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.common.AdStore;
import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.imageloader.ImageLoader;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdUgcBean;

/**
 * 卡片式广告 给用户展示一块界面 有广告图片、广告标题、（广告描述可有可无）
 * 
 */
public final class AdCardView extends LinearLayout {
	Context context;
	private AppPrefs settings;
	private ImageLoader imageLoader;
	/**
	 * Tracking bean for this card; only its remoteId is filled in.
	 */
	AdUgcBean ad;
	AdStore tracker;
	private TextView titleView;
	private TextView descView;
	private ImageView imageView;
	private String pageKey = "";
	OnClickListener clickListener;

	/**
	 * 单图效果初始化
	 * 
	 * @param context
	 * @param key
	 * @param adInfo
	 * @param adBeanOnclickListener
	 */
	public AdCardView(Context context, String key, AdInfo adInfo, OnClickListener adBeanOnclickListener) {
		// 添加布局和相应属性
		super(context);
		this.context = context;
		pageKey = key;
		clickListener = adBeanOnclickListener;
		settings = AppPrefs.getInstance(context);
		imageLoader = new ImageLoader(true);
		tracker = AdStore.getInstance(this.context);
		LinearLayout rootView = new LinearLayout(context);
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		rootView.setOrientation(LinearLayout.VERTICAL);

		titleView = new TextView(context);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				AdHelper.dpToPx(context.getApplicationContext(), 44));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		titleView.setTextColor(Color.parseColor("#000000"));
		titleView.setGravity(Gravity.CENTER);
		rootView.addView(titleView, titleParams);

		descView = new TextView(context);
		LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		descView.setTextColor(Color.parseColor("#888888"));
		descView.setGravity(Gravity.LEFT);
		descView.setMaxLines(2);
		// The value is 10 dp converted to pixels; it pads left, right and bottom only, so the
		// description sits directly under the title.
		int sp10 = AdHelper.dpToPx(context.getApplicationContext(), 10);
		descView.setPadding(sp10, 0, sp10, sp10);

		rootView.addView(descView, descParams);

		// The image box is full screen width and half as tall, and FIT_XY stretches the banner
		// into it: on a 1080 px wide screen it is 1080 by 540 px whatever the banner's own ratio.
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		imageView = new ImageView(context);
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(screenWidth, screenWidth / 2);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		rootView.addView(imageView, imageParams);

		ad = new AdUgcBean();
		// The cast drops the high bits of an id beyond int range.
		ad.remoteId = (int) adInfo.adId;

		// Serialised once so the click listener and the view tag carry the same JSON text.
		final String dataJson = adInfo.toJson().toString();
		imageLoader.displayImage(adInfo.banner, imageView);

		imageView.setOnClickListener(new AdCardClickListener(this, dataJson));
		titleView.setText(adInfo.title);

		// GONE rather than INVISIBLE, so an empty or null description takes no space and the image
		// moves up under the title.
		if (!TextUtils.isEmpty(adInfo.desc)) {
			descView.setVisibility(View.VISIBLE);
			descView.setText(adInfo.desc);
		} else {
			descView.setVisibility(View.GONE);
		}

		// The bean was created just above, so this guard only stops a repeat within this card;
		// another card for the same ad records again.
		if (null != ad && !ad.isAddViewCount) {
			tracker.recordAction(ad, 0);
			ad.isAddViewCount = true;

		}

		this.setTag(dataJson);
		this.addView(rootView, rootParams);
	}

	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();

	}

	@Override
	protected final void onDetachedFromWindow() {
		// Saves the tracker's records when the card leaves the window.
		tracker.flush();
		super.onDetachedFromWindow();
	}

}
