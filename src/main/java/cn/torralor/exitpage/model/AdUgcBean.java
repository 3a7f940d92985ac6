/*
 * Records per-ad counters for views, clicks, landings and starts, together with identifiers and
 * callback data. An instance is built either empty or from a compact JSON object whose keys "V",
 * "C", "L" and "S" feed the four counters. copyBean and clone return a copy produced by
 * super.clone, or this same instance if cloning is refused.
 */
package cn.torralor.exitpage.model;

import org.json.JSONObject;

public final class AdUgcBean extends BaseBean implements Cloneable {

	public String dexId;

	/** 包名 */
	public String pkg;

	/** 广告来源 */
	public String source;
	/** 本地ID */
	public int localId;

	/** ID */
	public int remoteId;

	/** 显示次数 */
	public int viewCount;

	/** 点击次数 */
	public int clickCount;

	/** 下载/跳转次数 */
	public int landingCount;

	/** 启动次数 */
	public int startCount;

	/** 页 */
	public int page;

	public int times;

	/** 是否已上传 */
	public int uploadFlag;

	/** 记录时间 */
	public long time;

	public boolean isAddViewCount;

	/** 回调参数 */
	public String callbackData;

	public String key;

	public String cacheKey;

	public AdUgcBean() {
		dexId = "";
		pkg = "";
		viewCount = 0;
		clickCount = 0;
		landingCount = 0;
		startCount = 0;
		callbackData = "";
		key = "";
		cacheKey = "";
		source = "peacock";
	}

	/**
	 * Defaults are assigned first, so missing keys, or a getter throwing partway, leave those
	 * defaults in place. A null json also ends in the catch and yields a default bean. Only id,
	 * dexid, the counters, cacheKey and callbackData are read; pkg, key, page and time stay unset.
	 */
	public AdUgcBean(JSONObject json) {
		dexId = "";
		pkg = "";
		viewCount = 0;
		clickCount = 0;
		landingCount = 0;
		startCount = 0;
		callbackData = "";
		key = "";
		cacheKey = "";
		source = "peacock";

		try {
			remoteId = json.has("id") ? json.getInt("id") : 0;
			dexId = json.has("dexid") ? json.getString("dexid") : "";
			viewCount = json.has("V") ? json.getInt("V") : 0;
			clickCount = json.has("C") ? json.getInt("C") : 0;
			landingCount = json.has("L") ? json.getInt("L") : 0;
			startCount = json.has("S") ? json.getInt("S") : 0;
			cacheKey = json.has("cacheKey") ? json.getString("cacheKey") : "";
			callbackData = json.has("callbackData") ? json.getString("callbackData") : "";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns this when super.clone throws CloneNotSupportedException, so callers can receive the
	 * original object rather than a copy.
	 */
	public final AdUgcBean copyBean() {
		AdUgcBean retVal = null;
		try {
			retVal = (AdUgcBean) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			retVal = this;
		}
		return retVal;
	}

	@Override
	public final Object clone() {
		return copyBean();
	}

	@Override
	public final String toString() {
		// dexId, source, callbackData and cacheKey are not included in this text.
		return "ADUgcBean [localId=" + localId + ", id=" + remoteId + ", pkg=" + pkg + ", viewCount=" + viewCount + ", clickCount=" + clickCount + ", landingCount=" + landingCount + ", startCount=" + startCount + ", page=" + page + ", times=" + times + ", isUpload=" + uploadFlag + ", key=" + key + ", time=" + time + ", isAddViewCount=" + isAddViewCount + "]";
	}
}
