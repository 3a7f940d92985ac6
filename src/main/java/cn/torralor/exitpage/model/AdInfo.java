/*
 * Holds one ad entry and converts it to and from JSON in several shapes. fromJson fills a core
 * subset of fields from a JSON string. toJson writes nearly every field, including extraData under
 * "data", and toJsonLite writes a reduced form with the icon under "icon" and images as an array.
 * packExtra and unpackExtra move the secondary fields into and out of the single extraData string,
 * so those fields survive wherever only the core keys are kept. isShowable decides from the view
 * counters and the time window whether the entry may be shown.
 */
package cn.torralor.exitpage.model;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.torralor.exitpage.common.AppConfig;

public final class AdInfo extends BaseBean {
	public long adId;
	public String platform;
	public String adKey;
	public String keyName;
	public String banner;
	public String title;
	public String pkg;
	public String iconUrl;
	public String actionUrl;
	public String desc;
	public String details;
	/**
	 * Starts at 1 in the constructor and in fromJson when "page" is missing.
	 */
	public int page;
	public String size;
	public boolean isFirstOne;
	public String downCount;
	public String pkgStatus;
	public String dexId;
	public String returnType;
	public String npath;
	/**
	 * A comma-separated list of image entries; toJsonLite splits it on commas into a JSON array.
	 */
	public String images;
	public String versionName;
	public String versionCode;

	public String clickOther;
	public String viewOther;

	public boolean showAlways;		// 显示不限次数
	/**
	 * No JSON method here reads or writes this; isShowable is the only reader.
	 */
	public int viewCount;			// 已显示次数
	/**
	 * 0 turns the view cap off in isShowable.
	 */
	public int limitView;			// 显示最大次数
	/**
	 * Compared against System.currentTimeMillis, so this is epoch milliseconds; 0 means no start
	 * limit.
	 */
	public long startTime;			// 开始时间
	public long stopTime;			// 结束时间
	/**
	 * Holds the JSON text built by packExtra or packImages and parsed by unpackExtra; toJson and
	 * fromJson carry it under "data".
	 */
	public String extraData;		// 打包后的扩展数据
	public long limitTime;			// 缓存时间
	public long clearTime;			// 清除历史的时间
	public long noticeTime;			// 弹出提示时间
	public String actionType;
	public String contentType;
	public int requireUserId;
	public long redRemindTime;
	public int inbox;
	public int star;				// 星级评分
	public String likeNum;			// 点赞数量
	public long postId;
	public String innerType;
	public int isHot;

	public String callbackData;		// 回传数据
	public int page_size;           //解析server返回的一页返回N条数据中对应的N值

	public int isAnchor;

	public int totalPage;

	public String adType;
	public String sdkType;

	public String music;
	public String musicName;//音乐名称
	public String musicSinger;//歌手名称
	public String musicUrlAction;
	public String musicFrom;
	public String musicSourceUrl;// 音乐播放源地址

	public String shapeJson;

	public String content_model;
	public String advertiser;//广告主名字
	public String bannerCArc;
	public String bannerCBut;

	public String postShare;

	public long delayTime;
	public String actionTitle;
	public String category;
	public int fixOrder;

	public String shape;

	public String dspDownload;//dsp下载链接

	public int flag;

	/** 副标题 */
	public String subtitle;

	/** 用来传递各种各样的参数 */
	public String extJson;

	public int order;

	public String domain;

	/**
	 * Defaults match the fallbacks used by fromJson. A stopTime of Long.MAX_VALUE and a limitView
	 * of 0 make isShowable accept the entry until a real limit is set. clearTime is stamped with
	 * the construction time.
	 */
	public AdInfo() {
		adId = 0L;
		platform = "";
		adKey = "";
		keyName = "";
		banner = "";
		title = "";
		pkg = "";
		iconUrl = "";
		actionUrl = "";
		desc = "";
		details = "";
		page = 1;
		totalPage = 1;
		size = "";
		isFirstOne = true;
		downCount = "";
		pkgStatus = "免费下载";
		dexId = "";
		returnType = "";
		npath = "";
		showAlways = false;
		images = "";
		versionName = "";
		versionCode = "";

		clickOther = "";
		viewOther = "";
		viewCount = 0;
		limitView = 0;
		startTime = 0L;
		stopTime = Long.MAX_VALUE;
		extraData = "";
		limitTime = AppConfig.cacheDuration;
		clearTime = System.currentTimeMillis();
		noticeTime = 0L;
		actionType = "";
		contentType = "";
		requireUserId = 0;
		redRemindTime = 0L;
		inbox = 0;
		star = 5;
		likeNum = "10000";
		postId = 0L;
		innerType = "";
		isHot = 0;

		callbackData = "";

		isAnchor = 0;
		adType = "";sdkType = "";
		music = "";
		musicName = "";
		musicSinger = "";
		musicUrlAction = "";
		musicFrom = "";
		musicSourceUrl = "";
		shapeJson = "";

		advertiser="";
		bannerCArc="";
		bannerCBut="";

		postShare = "";
		delayTime = 0L;

		actionTitle = "";
		category = "";
		fixOrder = 5;

		shape = "";

		dspDownload = "";

		flag = 1;

		subtitle = "";

		extJson = "";

		order = 0;

		domain = "";

		page_size = 0;
	}

	/**
	 * Returns null for a null or empty string, and otherwise always returns this. If a getter
	 * throws, for example getInt on a non-numeric "page", the stack trace is printed. Fields
	 * assigned before that point keep their new values and the rest keep their earlier ones.
	 */
	public final AdInfo fromJson(String jsonString) {
		if (TextUtils.isEmpty(jsonString)) {
			return null;
		}

		try {
			JSONObject json = new JSONObject(jsonString);

			// JSON keys do not always match field names ("platfrom", "dexid", "vername",
			// "vercode", "requireUserid", "data"), and toJson and packExtra use the same
			// spellings. Renaming one side breaks the round trip.
			adId = json.has("id") ? json.optLong("id") : 0L;
			adKey = json.has("key") ? json.getString("key") : "";
			keyName = json.has("keyName") ? json.getString("keyName") : "";
			platform = json.has("platfrom") ? json.getString("platfrom") : "";
			banner = json.has("banner") ? json.getString("banner") : "";
			title = json.has("title") ? json.getString("title") : "";
			pkg = json.has("pkg") ? json.getString("pkg") : "";
			iconUrl = json.has("iconUrl") ? json.getString("iconUrl") : "";
			actionUrl = json.has("actionUrl") ? json.getString("actionUrl") : "";
			desc = json.has("desc") ? json.getString("desc") : "";
			details = json.has("details") ? json.getString("details") : "";
			page = json.has("page") ? json.getInt("page") : 1;
			size = json.has("size") ? json.getString("size") : "";
			isFirstOne = json.has("isFirstOne") ? json.getBoolean("isFirstOne") : true;
			downCount = json.has("downCount") ? json.getString("downCount") : "";
			pkgStatus = json.has("pkgStatus") ? json.getString("pkgStatus") : "免费下载";
			dexId = json.has("dexid") ? json.getString("dexid") : "";
			returnType = json.has("returnType") ? json.getString("returnType") : "";
			npath = json.has("npath") ? json.getString("npath") : "";
			showAlways = json.has("isShowAlways") ? json.getBoolean("isShowAlways") : false;
			images = json.has("images") ? json.getString("images") : "";
			versionName = json.has("vername") ? json.getString("vername") : "";
			versionCode = json.has("vercode") ? json.getString("vercode") : "";

			clickOther = json.has("clickOther") ? json.getString("clickOther") : "";
			viewOther = json.has("viewOther") ? json.getString("viewOther") : "";
			limitView = json.has("limitView") ? json.getInt("limitView") : 0;
			startTime = json.has("startTime") ? json.getLong("startTime") : 0L;
			stopTime = json.has("stopTime") ? json.getLong("stopTime") : Long.MAX_VALUE;
			extraData = json.has("data") ? json.getString("data") : "";
			limitTime = json.has("limitTime") ? json.getLong("limitTime") : AppConfig.cacheDuration;
			clearTime = json.has("clearTime") ? json.getLong("clearTime") : System.currentTimeMillis();
			noticeTime = json.has("noticeTime") ? json.getLong("noticeTime") : 0L;
			actionType = json.has("actionType") ? json.getString("actionType") : "";
			contentType = json.has("contentType") ? json.getString("contentType") : "";
			requireUserId = json.has("requireUserid") ? json.getInt("requireUserid") : 0;
			redRemindTime = json.has("redRemindTime") ? json.getLong("redRemindTime") : 0L;
			inbox = json.has("inbox") ? json.getInt("inbox") : 0;
			star = json.has("star") ? json.getInt("star") : 5;
			likeNum = json.has("likeNum") ? json.getString("likeNum") : "10000";
			postId = json.has("postId") ? json.getLong("postId") : 0L;
			innerType = json.has("innerType") ? json.getString("innerType") : "";
			isHot = json.has("isHot") ? json.getInt("isHot") : 0;
			// Fields such as isAnchor, adType, music, shape and flag are not read here; they come
			// back only through unpackExtra from extraData.
			callbackData = json.has("callbackData") ? json.getString("callbackData") : "";

		} catch (Exception e) {
			e.printStackTrace();
		}

		return this;
	}

	/**
	 * 转换成JSON对象
	 */
	public final JSONObject toJson() {
		// Writes every field that fromJson reads plus the extra ones, so fromJson on this output
		// restores only its own subset. The rest can be restored with unpackExtra, using the
		// "data" value as extraData.
		JSONObject json = new JSONObject();
		try {
			json.put("id", adId);
			json.put("key", adKey);
			json.put("keyName", keyName);
			json.put("platfrom", platform);
			json.put("banner", banner);
			json.put("title", title);
			json.put("pkg", pkg);
			json.put("iconUrl", iconUrl);
			json.put("actionUrl", actionUrl);
			json.put("desc", desc);
			json.put("details", details);
			json.put("page", page);
			json.put("size", size);
			json.put("isFirstOne", isFirstOne);

			json.put("downCount", downCount);
			json.put("pkgStatus", pkgStatus);
			json.put("dexid", dexId);
			json.put("returnType", returnType);
			json.put("npath", npath);
			json.put("isShowAlways", showAlways);
			json.put("images", images);
			json.put("vername", versionName);
			json.put("vercode", versionCode);

			json.put("clickOther", clickOther);
			json.put("viewOther", viewOther);
			json.put("limitView", limitView);
			json.put("startTime", startTime);
			json.put("stopTime", stopTime);
			json.put("data", extraData);
			json.put("limitTime", limitTime);
			json.put("clearTime", clearTime);
			json.put("noticeTime", noticeTime);
			json.put("actionType", actionType);
			json.put("contentType", contentType);
			json.put("requireUserid", requireUserId);
			json.put("redRemindTime", redRemindTime);
			json.put("inbox", inbox);
			json.put("star", star);
			json.put("likeNum", likeNum);
			json.put("postId", postId);
			json.put("innerType", innerType);
			json.put("isHot", isHot);
			json.put("callbackData", callbackData);

			// From here on, the keys are the ones unpackExtra reads rather than fromJson.
			json.put("is_anchor", isAnchor);

			json.put("type", adType);
			json.put("sdk_type", sdkType);

			json.put("advertiser", advertiser);
			json.put("bannerCArc", bannerCArc);
			json.put("bannerCBut", bannerCBut);
			json.put("postShare", postShare);

			json.put("music", music);
			json.put("delayTime", delayTime);

			json.put("actionTitle", actionTitle);
			json.put("category", category);
			json.put("fixOrder", fixOrder);

			json.put("shape", shape);

			json.put("musicName", musicName);
			json.put("musicSinger", musicSinger);
			json.put("musicUrlAction", musicUrlAction);
			json.put("musicFrom", musicFrom);
			json.put("shapeJson", shapeJson);
			json.put("musicSourceUrl", musicSourceUrl);
			json.put("totalPage", totalPage);

			json.put("dspDownload", dspDownload);

			json.put("flag", flag);

			json.put("subtitle", subtitle);

			json.put("extJson", extJson);

			json.put("order", order);

			json.put("domain", domain);


			json.put("page_size", page_size);
			json.put("content_model", content_model);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * 转换成JSON对象，kv经过简化
	 */
	public final JSONObject toJsonLite() {
		// Unlike toJson, the icon goes under "icon" and images become a JSON array. extraData,
		// downCount, totalPage, advertiser, bannerCArc, bannerCBut and postShare are left out.
		// fromJson reads "iconUrl", so it does not recover the icon from this output.
		JSONObject json = new JSONObject();
		try {
			json.put("id", adId);
			json.put("key", adKey);
			json.put("keyName", keyName);
			json.put("platfrom", platform);
			json.put("banner", banner);
			json.put("title", title);
			json.put("pkg", pkg);
			json.put("icon", iconUrl);
			json.put("actionUrl", actionUrl);
			json.put("desc", desc);
			json.put("details", details);
			json.put("page", page);
			json.put("size", size);
			json.put("isFirstOne", isFirstOne);
			json.put("star", star);
			json.put("likeNum", likeNum);
			json.put("pkgStatus", pkgStatus);
			json.put("dexid", dexId);
			json.put("returnType", returnType);
			json.put("npath", npath);
			json.put("isShowAlways", showAlways);
			json.put("vername", versionName);
			json.put("vercode", versionCode);
			json.put("clickOther", clickOther);
			json.put("viewOther", viewOther);
			json.put("limitView", limitView);
			json.put("startTime", startTime);
			json.put("stopTime", stopTime);
			json.put("limitTime", limitTime);
			json.put("clearTime", clearTime);
			json.put("noticeTime", noticeTime);
			json.put("actionType", actionType);
			json.put("contentType", contentType);
			json.put("requireUserid", requireUserId);
			json.put("redRemindTime", redRemindTime);
			json.put("inbox", inbox);
			json.put("postId", postId);
			json.put("innerType", innerType);
			json.put("isHot", isHot);
			json.put("callbackData", callbackData);

			json.put("is_anchor", isAnchor);

			json.put("type", adType);
			json.put("sdk_type", sdkType);

			JSONArray array = new JSONArray();
			// Empty images give an empty array. "a.png,b.png" gives ["a.png","b.png"], and
			// String.split drops trailing empty pieces, so "a,b," gives ["a","b"].
			if (!TextUtils.isEmpty(images)) {
				String[] imageArray = images.split(",");
				for (String item : imageArray) {
					array.put(item);
				}
			}
			json.put("images", array);

			json.put("music", music);
			json.put("delayTime", delayTime);

			json.put("actionTitle", actionTitle);
			json.put("category", category);
			json.put("fixOrder", fixOrder);

			json.put("shape", shape);

			json.put("musicName", musicName);
			json.put("musicSinger", musicSinger);
			json.put("musicUrlAction", musicUrlAction);
			json.put("musicFrom", musicFrom);
			json.put("shapeJson", shapeJson);
			json.put("musicSourceUrl", musicSourceUrl);

			json.put("dspDownload", dspDownload);

			json.put("flag", flag);

			json.put("subtitle", subtitle);

			json.put("extJson", extJson);

			json.put("order", order);

			json.put("domain", domain);


			json.put("page_size", page_size);
			json.put("content_model", content_model);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Replaces extraData with an object holding only "images". Any extras packed earlier are lost.
	 * A later unpackExtra then resets the other extra fields to their fallbacks, for example
	 * fixOrder to 0 and stopTime to Long.MAX_VALUE.
	 */
	public final void packImages() {
		JSONObject json = new JSONObject();
		try {
			json.put("images", images);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		extraData = String.valueOf(json);
	}

	/**
	 * 把扩展字段打包成JSON字符串存入extraData
	 */
	public final void packExtra() {
		// Writes exactly the key set that unpackExtra reads, so packExtra followed by unpackExtra
		// restores these fields. If a put throws, extraData still receives the keys written so
		// far.
		JSONObject json = new JSONObject();
		try {
			json.put("vername", versionName);
			json.put("vercode", versionCode);
			json.put("images", images);
			json.put("viewOther", viewOther);
			json.put("clickOther", clickOther);
			json.put("startTime", startTime);
			json.put("stopTime", stopTime);
			json.put("isShowAlways", showAlways);
			json.put("noticeTime", noticeTime);
			json.put("actionType", actionType);
			json.put("contentType", contentType);
			json.put("requireUserid", requireUserId);
			json.put("redRemindTime", redRemindTime);
			json.put("inbox", inbox);
			json.put("star", star);
			json.put("likeNum", likeNum);
			json.put("postId", postId);
			json.put("innerType", innerType);
			json.put("isHot", isHot);
			json.put("is_anchor", isAnchor);
			json.put("type", adType);
			json.put("sdk_type", sdkType);
			json.put("advertiser", advertiser);
			json.put("bannerCArc", bannerCArc);
			json.put("bannerCBut", bannerCBut);

			json.put("postShare", postShare);

			json.put("music", music);
			json.put("delayTime", delayTime);
			json.put("actionTitle", actionTitle);
			json.put("category", category);
			json.put("fixOrder", fixOrder);
			json.put("shape", shape);
			json.put("musicName", musicName);
			json.put("musicSinger", musicSinger);
			json.put("musicUrlAction", musicUrlAction);
			json.put("musicFrom", musicFrom);
			json.put("shapeJson", shapeJson);
			json.put("musicSourceUrl", musicSourceUrl);
			json.put("totalPage", totalPage);

			json.put("dspDownload", dspDownload);

			json.put("flag", flag);


			json.put("subtitle", subtitle);

			json.put("extJson", extJson);

			json.put("order", order);

			json.put("domain", domain);

			json.put("page_size", page_size);
			json.put("content_model", content_model);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		extraData = String.valueOf(json);
	}

	/**
	 * 从extraData中解析扩展字段
	 */
	public final void unpackExtra() {
		// A null or empty extraData leaves every field unchanged.
		if (TextUtils.isEmpty(extraData)) {
			return;
		}

		try {
			JSONObject json = new JSONObject(extraData);
			versionName = json.has("vername") ? json.getString("vername") : "";
			versionCode = json.has("vercode") ? json.getString("vercode") : "";
			images = json.has("images") ? json.getString("images") : "";
			clickOther = json.has("clickOther") ? json.getString("clickOther") : "";
			viewOther = json.has("viewOther") ? json.getString("viewOther") : "";
			startTime = json.has("startTime") ? json.getLong("startTime") : 0L;
			stopTime = json.has("stopTime") ? json.getLong("stopTime") : Long.MAX_VALUE;
			showAlways = json.has("isShowAlways") ? json.getBoolean("isShowAlways") : false;
			noticeTime = json.has("noticeTime") ? json.getLong("noticeTime") : 0L;
			actionType = json.has("actionType") ? json.getString("actionType") : "";
			contentType = json.has("contentType") ? json.getString("contentType") : "";
			requireUserId = json.has("requireUserid") ? json.getInt("requireUserid") : 0;
			redRemindTime = json.has("redRemindTime") ? json.getLong("redRemindTime") : 0L;
			inbox = json.has("inbox") ? json.getInt("inbox") : 0;
			star = json.has("star") ? json.getInt("star") : 5;
			likeNum = json.has("likeNum") ? json.getString("likeNum") : "10000";
			postId = json.has("postId") ? json.getLong("postId") : 0L;
			innerType = json.has("innerType") ? json.getString("innerType") : "";
			isHot = json.has("isHot") ? json.getInt("isHot") : 0;
			// From here on, optX calls turn missing keys into 0 or "" instead of the constructor
			// defaults. For example, a missing fixOrder becomes 0 rather than 5, and a missing
			// totalPage becomes 0 rather than 1. flag alone keeps 1 as its fallback.
			isAnchor = json.optInt("is_anchor");
			adType = json.optString("type");
			sdkType = json.optString("sdk_type");
			advertiser = json.optString("advertiser");
			bannerCArc = json.optString("bannerCArc");
			bannerCBut = json.optString("bannerCBut");
			postShare = json.optString("postShare");
			music = json.optString("music");
			delayTime = json.optLong("delayTime");
			actionTitle = json.optString("actionTitle");
			category = json.optString("category");
			fixOrder = json.optInt("fixOrder");
			shape = json.optString("shape");
			musicName = json.optString("musicName");
			musicSinger = json.optString("musicSinger");
			musicUrlAction = json.optString("musicUrlAction");
			musicFrom = json.optString("musicFrom");
			shapeJson = json.optString("shapeJson");
			musicSourceUrl = json.optString("musicSourceUrl");
			totalPage = json.optInt("totalPage");

			dspDownload = json.optString("dspDownload");

			flag = json.optInt("flag", 1);


			subtitle = json.optString("subtitle");

			extJson = json.optString("extJson");

			order = json.optInt("order");

			domain = json.optString("domain");

			page_size = json.optInt("page_size");
			content_model = json.optString("content_model");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检测广告时间、次数
	 */
	public final boolean isShowable() {
		// Both limits must pass. With showAlways false and limitView 3, a viewCount of 3 blocks
		// the entry. The time window includes both ends, so curTime equal to stopTime is still
		// showable. With the defaults (0, 0, Long.MAX_VALUE) the entry is always showable.
		boolean overTime = false;
		boolean overView = false;
		long curTime = System.currentTimeMillis();
		if (!showAlways && limitView != 0 && viewCount >= limitView) {
			overView = true;
		}
		if (curTime < startTime || curTime > stopTime) {
			overTime = true;
		}

		return !(overTime || overView);
	}
}
