/*
 * An ImageView that shows one ad image and keeps an exposure record (ugcRecord) for it while it is
 * on screen. setup, setDate and setTime store a target date and type, then start an AdLoadThread
 * with this view. Becoming visible bumps the record's viewCount when shouldCountExposure is set.
 * Becoming hidden or detached merges the record into AdDatabase and drops it. On detach from a
 * reminder page, a "sys" type schedules a delayed upload broadcast and a "ugc" type starts an
 * UploadThread at once.
 */
package cn.torralor.exitpage.view;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.Random;

import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.cache.HttpHelper;
import cn.torralor.exitpage.common.AppConfig;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdUgcBean;

public final class AdImageView extends ImageView {
	boolean shouldCountExposure;
	boolean fromReminder;
	AdUgcBean ugcRecord;
	AdInfo adInfo;
	Bitmap bitmap;
	private int year;
	private int day;
	private int hour;
	boolean isSysType;
	private int minute;
	private int month;
	private OnClickListener clickHandler;
	Context context;
	private Handler callbackHandler;
	String type, path;
	/**
	 * The what code for messages sent to callbackHandler from setImageBitmap. Their arg1 is 1 when
	 * a bitmap was given and 0 for null.
	 */
	private final int messageWhat = 0x20140227;

	/**
	 * type and path start as "". Clicks go to an AdClickListener built on this view, and the
	 * caller's listener is only stored in externalClickListener.
	 */
	public AdImageView(Context context, OnClickListener onClickListener, String path) {
		super(context);
		this.type = "";
		this.path = "";
		this.clickHandler = new AdClickListener(this);
		this.path = path;
		this.context = context;
		this.externalClickListener = onClickListener;
		setOnClickListener(this.clickHandler);
		setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	/**
	 * Each call starts a new thread, so calling setDate or setTime twice starts two loads.
	 */
	private void startWorker() {
		new AdLoadThread(this).start();
		
	}

	static void fadeIn(View view) {
		AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
		animation.setDuration(200L);
		animation.setStartOffset(0L);
		view.startAnimation(animation);
	}

	/**
	 * The handler is stored before setTime starts the worker, so it is already in place when that
	 * thread runs.
	 */
	public final void setup(Handler handler, String type, long time, boolean fromMessage) {
		callbackHandler = handler;
		setTime(type, time, fromMessage);
	}

	public final void setDate(String type, int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.type = type;
		Calendar calendar = Calendar.getInstance();
		// Calendar months are zero-based, so the one-based month is shifted: month 3 sets index 2
		// (March). Hour, minute and second keep the current time of day, and the hour and minute
		// fields are not updated here.
		calendar.set(year, month - 1, day);
		timeMillis = calendar.getTimeInMillis();
		startWorker();
	}

	public final void setDateFromReminder(String type, int year, int month, int day, boolean fromReminder) {
		setDate(type, year, month, day);
		// fromReminder is assigned only after setDate has already started the worker thread.
		this.fromReminder = fromReminder;
		AdHelper.logInfo("是否来自于提醒弹窗：" + fromReminder);
	}

	public final void setTime(String type, long time, boolean fromReminder) {
		timeMillis = time;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		year = calendar.get(Calendar.YEAR);
		// Adds 1 so month stays one-based, the same as setDate expects.
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);

		this.type = type;
		this.fromReminder = fromReminder;
		AdHelper.logInfo("是否来自于提醒弹窗：" + fromReminder);
		startWorker();
	}

	protected final void onAttachedToWindow() {
		this.ugcRecord = new AdUgcBean();
		// A fresh record is built on every attach, replacing any earlier one. remoteId is filled
		// only if adInfo has already been loaded.
		this.ugcRecord.cacheKey = AdHelper.appendAlertSuffix(this.type);
		if (this.adInfo != null) {
			this.ugcRecord.remoteId = (int) this.adInfo.adId;
		}
		super.onAttachedToWindow();
	}

	/**
	 * Created when the view is constructed and holds a reference to this view.
	 */
	Handler refreshHandler = new AdMessageHandler(this);

	protected final void onDetachedFromWindow() {
		if (this.ugcRecord != null) {
			AdDatabase.getInstance(this.context);
			// Raises the count only from 0 to 1. An ad that was counted while visible is not
			// counted again, but one never counted still gets a single exposure.
			if ((this.ugcRecord.viewCount == 0) && (this.shouldCountExposure)) {
				this.ugcRecord.viewCount += 1;
			}
			AdHelper.logInfo("onDetachedFromWindow addAdUGC...");
			long result = AdDatabase.mergeAdUgc(this.ugcRecord);
			// Reminder pages and merges that return 0 or less skip the change notification.
			if ((!this.fromReminder) && (result > 0L)) {
				AdDatabase.notifyChanged();
			}
		}
		this.ugcRecord = null;

		// Recycled on detach, so the image must be loaded again if the view is re-attached.
		if ((this.bitmap != null) && (!this.bitmap.isRecycled())) {
			this.bitmap.recycle();
			this.bitmap = null;
		}
		
		if (this.fromReminder) {
			Intent intent;
			PendingIntent pIntent;
			AlarmManager am;
			Calendar calendar;
			Random rand;
			if ("sys".equals(this.type)) {
				intent = new Intent(AppConfig.getBroadcastAction(context));
				intent.putExtra("type", "upload_ugc");
				intent.putExtra("path", this.path);
				// Uses request code 0 and flags 0. A later Intent with the same action matches
				// this PendingIntent, so am.set replaces a still-pending alarm instead of adding a
				// second one.
				pIntent = PendingIntent.getBroadcast(this.context, 0, intent, 0);
				am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
				calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				rand = new Random();
				// nextInt(10) gives 0 to 9, so the delay is 10 to 19 minutes. For example, 13:55
				// plus 12 gives 14:07, and the log then prints only the minute, 7.
				int timeOffset = rand.nextInt(10) + 10;
				AdHelper.logInfo("timeOffset：" + timeOffset);
				calendar.add(Calendar.MINUTE, timeOffset);
				AdHelper.logInfo("往后加这么多时间上传：" + calendar.get(Calendar.MINUTE));
				am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
				AdHelper.logInfo("关闭sys提醒页面前，开启定时器");
			} else if ("ugc".equals(this.type)) {
				new UploadThread(this).start();
			}
		}
		super.onDetachedFromWindow();
	}

	protected final void onVisibilityChanged(android.view.View changedView, int visible) {
		AdHelper.logInfo("onVisibilityChanged-->" + changedView + ",visible:" + visible);
		// Unlike onAttachedToWindow, cacheKey is set here only when adInfo is non-null.
		if (this.ugcRecord == null) {
			this.ugcRecord = new AdUgcBean();
			if (this.adInfo != null) {
				this.ugcRecord.remoteId = ((int) this.adInfo.adId);
				this.ugcRecord.cacheKey = AdHelper.appendAlertSuffix(this.type);
			}
		}
		// Any value other than View.VISIBLE flushes the record to the database and drops it.
		if (visible != View.VISIBLE) {
			if (this.ugcRecord != null) {
				AdDatabase.getInstance(this.context);
				long result = AdDatabase.mergeAdUgc(this.ugcRecord);
				if ((!this.fromReminder) && (result > 0L)) {
					AdDatabase.notifyChanged();
				}
				AdHelper.logInfo("onVisibilityChanged setAppsGamesUGC...");
			}
			this.ugcRecord = null;
		} else if ((this.shouldCountExposure) && (this.ugcRecord != null)) {
			AdHelper.logInfo("visible 改变，展示+1");
			this.ugcRecord.viewCount += 1;
			if (this.adInfo != null) {
				HttpHelper helper = HttpHelper.getInstance(this.context);
				helper.requestAsync(this.adInfo.viewOther);
			}
		}
		super.onVisibilityChanged(changedView, visible);
	}

	public final void setImageBitmap(Bitmap bitmap) {
		boolean isNotNull = (bitmap != null);
		// A null bitmap makes the view unclickable, so an ad whose image failed to load can't be
		// tapped.
		setClickable(isNotNull);
		if (this.callbackHandler == null) {
			super.setImageBitmap(bitmap);
		}
		else {
			// The message is sent before the bitmap is applied to the view.
			Message msg = this.callbackHandler.obtainMessage();
			msg.what = this.messageWhat;
			msg.arg1 = (isNotNull ? 1 : 0);
			this.callbackHandler.sendMessage(msg);
			super.setImageBitmap(bitmap);
		}
		
	}

	/**
	 * Package-private, so other classes in this package can reach the caller's listener.
	 */
	OnClickListener externalClickListener;
	/**
	 * Set by setDate or setTime before the worker thread starts.
	 */
	long timeMillis;
}
