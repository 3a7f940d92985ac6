/*
 * Builds an ad detail dialog entirely in code. onCreate assembles a header row (icon, two text
 * lines, close button), a scrollable description and a full-width download button, then fills them
 * from the ad. Skin images are read from files under basePath, and each falls back to a plainer
 * look when its file can't be loaded. Both buttons share AdDetailClickListener, which reads this
 * dialog's package-private fields, so setListeners belongs before show.
 */
package cn.torralor.exitpage.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.imageloader.ImageLoader;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.res.DrawableCache;

/**
 * 广告详情
 */
public final class AdDetailDialog extends AlertDialog
{
	/** 广告详情内容不用多说了 */
	AdInfo adData;
	/** 上下文 */
	Context context;
	/** 文件路径 */
	private String basePath = "";
	/** 图片缓存 */
	ImageLoader imageCache;

	/** 一些控件不用多说 */
	private ImageView iconView;
	/**
	 * Package-private so AdDetailClickListener can tell which button was tapped by comparing
	 * references.
	 */
	Button downloadButton;
	Button closeButton;
	private TextView titleView;
	private TextView sizeView;
	private TextView contentView;

	// 两个 事件的监听
	View.OnClickListener clickListener;
	/**
	 * Set only through setListeners; clickListener may stay null, in which case the dialog opens
	 * the URL itself.
	 */
	DetailActionListener actionListener;

	/**
	 * 构造
	 * 
	 * @param c
	 *            上下文
	 * @param ad
	 *            要展示的广告
	 * @param basePath
	 *            图片资源所在目录
	 * @param imageCache
	 *            图标缓存
	 */
	public AdDetailDialog(Context c, AdInfo ad, String basePath,
			ImageLoader imageCache)
	{
		super(c);
		this.context = c;
		this.adData = ad;
		// basePath is joined directly with file names such as dialog_details_bg.9.png, so it must
		// end with a path separator.
		this.basePath = basePath;
		this.imageCache = imageCache;
	}

	/**
	 * 获取事件监听方法
	 * 
	 * @return 按钮点击监听
	 */
	private View.OnClickListener createButtonListener()
	{
		// Each call makes a new listener; either button's listener works for both because it
		// checks the clicked view against this dialog's fields.
		return new AdDetailClickListener(this);
	}

	/**
	 * 设置监听
	 * 
	 * @param clickL
	 *            点击的监听
	 * @param actionL
	 *            动作的监听事件
	 */
	public final void setListeners(View.OnClickListener clickL,
			DetailActionListener actionL)
	{
		this.clickListener = clickL;
		this.actionListener = actionL;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(true);
		// A null ad leaves nothing to show, so the dialog closes itself before any view is built.
		if (this.adData == null)
		{
			this.dismiss();
			return;
		}

		// 创建对话框的布局
		LinearLayout layout = new LinearLayout(this.context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		// If this nine-patch can't be loaded from basePath, the root falls back to plain white.
		NinePatchDrawable dialogBg = AdHelper.loadNinePatch(this.context,
				this.basePath + "dialog_details_bg.9.png");
		if (dialogBg != null)
		{
			layout.setBackgroundDrawable(dialogBg);
		} else
		{
			layout.setBackgroundColor(Color.WHITE);
		}
		// Sizes are given in dp and converted to pixels so the layout scales with screen density.
		int padding = AdHelper.dpToPx(this.context, 5.0F);
		layout.setPadding(padding, padding, padding, padding);
		int margins = AdHelper.dpToPx(this.context, 15.0F);

		// 内容布局
		{
			// 广告详情布局
			LinearLayout detailLayout = new LinearLayout(this.context);
			detailLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.addView(detailLayout);

			// icon图片
			iconView = new ImageView(this.context);
			int iconWidth = AdHelper.dpToPx(this.context, 50.0F);
			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
					iconWidth, iconWidth);
			iconParams.setMargins(margins, margins, margins, margins);
			iconView.setLayoutParams(iconParams);
			detailLayout.addView(iconView);

			// 两个信息提示
			LinearLayout hintLayout = new LinearLayout(this.context);
			// Wrap-content width with weight 1 lets the text column take all width left between
			// the 50dp icon and the 50dp close button.
			LinearLayout.LayoutParams hintLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
			// No left margin, since the icon already has a 15dp margin on its right.
			hintLayoutParams.setMargins(0, margins, margins, margins);
			hintLayout.setLayoutParams(hintLayoutParams);
			hintLayout.setOrientation(LinearLayout.VERTICAL);
			hintLayout.setGravity(Gravity.CENTER);
			detailLayout.addView(hintLayout);

			// 两个信息标题
			titleView = new TextView(this.context);
			titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			titleView.setSingleLine();
			titleView.setTextSize(16F);
			titleView.setTextColor(Color.parseColor("#000000"));
			hintLayout.addView(titleView);
			sizeView = new TextView(this.context);
			sizeView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			sizeView.setSingleLine();
			sizeView.setTextSize(14F);
			sizeView.setTextColor(Color.parseColor("#888888"));
			hintLayout.addView(sizeView);

			// 对话框关闭按钮
			closeButton = new Button(this.context);
			closeButton.setLayoutParams(new LinearLayout.LayoutParams(AdHelper
					.dpToPx(this.context, 50.0F), AdHelper.dpToPx(this.context,
					50.0F)));
			Drawable closeNormal = BitmapDrawable
					.createFromPath(this.basePath + "dialog_dismiss.png");
			Drawable closeSelect = BitmapDrawable
					.createFromPath(this.basePath + "dialog_dismiss_sel.png");
			// The state-list background is used only when both images load; otherwise the button
			// keeps its default look.
			if (closeNormal != null && closeSelect != null)
			{
				closeButton.setBackgroundDrawable(AdHelper.createButtonStateList(
						closeNormal, closeSelect, closeSelect, closeNormal));
			}
			closeButton.setGravity(Gravity.CENTER);
			closeButton.setOnClickListener(this.createButtonListener());
			detailLayout.addView(closeButton);
		}

		// 信息描述
		{
			ScrollView scrollView = new ScrollView(this.context);
			// Weight 1 in the vertical root gives the scroll view the height left after the header
			// row and the download button.
			scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
					1.0F));
			scrollView.setPadding(margins, margins, margins, margins);
			scrollView.setHorizontalScrollBarEnabled(false);
			scrollView.setVerticalScrollBarEnabled(false);
			// Alpha 16 of 255 is black at about 6% opacity, a faint grey behind the description.
			scrollView.setBackgroundColor(Color.argb(16, 0, 0, 0));
			layout.addView(scrollView);

			contentView = new TextView(this.context);
			// ScrollView is a FrameLayout, so its child takes FrameLayout.LayoutParams.
			contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			contentView.setTextSize(14F);
			contentView.setTextColor(Color.parseColor("#888888"));
			scrollView.addView(contentView);
		}

		// 下载按钮
		{
			downloadButton = new Button(this.context);
			downloadButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					AdHelper.dpToPx(this.context, 50.0F)));
			downloadButton.setTextSize(20F);
			downloadButton.setTextColor(Color.parseColor("#7fbf00"));
			downloadButton.setText("立即下载");
			downloadButton.setGravity(Gravity.CENTER);
			Drawable btnNormal = BitmapDrawable
					.createFromPath(this.basePath + "btn_nav_bg.9.png");
			Drawable btnSelect = BitmapDrawable
					.createFromPath(this.basePath + "btn_nav_sel.9.png");
			if (btnNormal != null && btnSelect != null)
			{
				downloadButton.setBackgroundDrawable(AdHelper
						.createButtonStateList(btnNormal, btnSelect, btnSelect,
								btnNormal));
			}
			Drawable btnIcon = BitmapDrawable
					.createFromPath(this.basePath + "ic_btn_down.png");
			// Without ic_btn_down.png in basePath the button shows no icon.
			if (btnIcon != null)
				btnIcon.setBounds(0, 0, AdHelper.dpToPx(this.context, 24.0F),
					AdHelper.dpToPx(this.context, 24.0F));
			// setCompoundDrawables draws with the drawable's own bounds, which is why the 24dp
			// bounds are set above; a null icon leaves the left slot empty.
			downloadButton.setCompoundDrawables(btnIcon, null, null, null);
			// 85dp padding on each side pushes the icon and text toward the centre of the
			// full-width button.
			int paddings = AdHelper.dpToPx(this.context, 85.0F);
			downloadButton.setPadding(paddings, 0, paddings, 0);
			downloadButton.setOnClickListener(this.createButtonListener());
			layout.addView(downloadButton);
		}

		// The view fields are created only in this method, so they stay null until the dialog is
		// first shown.
		this.setContentView(layout);
		AdInfo ad = this.adData;
		// Only an already cached icon is used; nothing is fetched here, so an uncached icon shows
		// the stock drawable instead.
		Bitmap bitmap = imageCache.getCached(ad.iconUrl);
		if (bitmap != null)
		{
			iconView.setImageBitmap(bitmap);
		} else
		{
			iconView.setImageDrawable(DrawableCache.drawables
					.get(7));
		}
		// For these three ad keys the rows show a labelled name and size; for all others, the
		// plain title and description.
		if ("games".equals(ad.adKey) || "appList".equals(ad.adKey)
				|| "must".equals(ad.adKey))
		{
			titleView.setText("名称：" + ad.title);
			sizeView.setText("大小：" + ad.size);
		} else
		{
			titleView.setText(ad.title);
			sizeView.setText(ad.desc);
		}
		contentView.setText(ad.details);
	}
}
