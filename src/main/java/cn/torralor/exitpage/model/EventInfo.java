/*
 * Carries one statistics event and maps it to and from a JSON object with short keys such as "e",
 * "id", "t" and "sn". fromJson reads more keys than toJson writes: is_anchor, tongji_url,
 * tongji_type and store_type are read but never written. clone goes through cloneSelf and can hand
 * back the original instance.
 */
package cn.torralor.exitpage.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventInfo extends BaseBean implements Cloneable {
	public String event = "view";		// 事件
	public String objectId = "";		// 对象id
	public long timestamp = -1L;		// 时间戳
	public long categoryId = -1L;		// 栏目id
	public String channelMark = "";	// 频道标识和栏目标识
	public String position = "";		// 位置信息
	public int mode = 1;			// 模式
	public String arguments = "";	// 附加参数
	public int serialNumber = 1;	// 序列号
	public int isAnchor = 0;
	public String statUrl = "";		// 统计上传URL
	public int statType = 0;		// 统计类型
	public int storeType = 0;		// 存储类型

	@Override
	public final BaseBean fromJson(String jsonString) {
		// optX replaces the field defaults when a key is missing. event becomes "" rather than
		// "view", timestamp and categoryId become 0 rather than -1, and serialNumber becomes 0;
		// only "md" keeps 1 as its fallback.
		try {
			JSONObject jo = new JSONObject(jsonString);

			this.event = jo.optString("e");
			this.objectId = jo.optString("id");
			this.timestamp = jo.optLong("t");
			this.categoryId = jo.optLong("c_id");
			this.channelMark = jo.optString("c_m");
			this.position = jo.optString("pos");
			this.mode = jo.optInt("md", 1);
			this.arguments = jo.optString("args");
			this.serialNumber = jo.optInt("sn");

			this.isAnchor = jo.optInt("is_anchor");

			this.statUrl = jo.optString("tongji_url");
			this.statType = jo.optInt("tongji_type");

			this.storeType = jo.optInt("store_type");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return this;
	}

	@Override
	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("e", event);
			json.put("id", objectId);
			json.put("t", timestamp);
			json.put("c_id", categoryId);	// 栏目id
			json.put("c_m", channelMark);	// 频道标识、栏目标识
			json.put("pos", position);		// 位置
			json.put("md", mode);	// 模式
			// "args" is omitted entirely when arguments is empty.
			if (!TextUtils.isEmpty(arguments)) {
				json.put("args", arguments);
			}
			json.put("sn", serialNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public final Object clone() {
		return cloneSelf();
	}

	@Override
	public final String toString() {
		// Returns an empty string for every instance.
		return "";
	}

	/**
	 * 自我复制。父类clone()方法会报异常，在此处解决。
	 */
	private EventInfo cloneSelf() {
		// On failure the same instance is returned, so callers cannot assume they got a separate
		// object.
		try {
			return (EventInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return this;
		}
	}
}
