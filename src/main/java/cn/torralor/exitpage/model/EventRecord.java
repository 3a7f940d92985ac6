/*
 * Holds one SDK event (name, id, time and JSON argument text) and serializes it with toJson. args
 * is parsed into a nested object; if it is not valid JSON, that key is left out and the earlier
 * keys are kept.
 */
package cn.torralor.exitpage.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaBeans for sdk events
 *
 */
public final class EventRecord extends BaseBean implements Cloneable {

    /**
     * 事件名称
     */
    public String event = "";
    /**
     * 事件ID
     */
    public String id = "";
    /**
     * 事件发生时间
     */
    public long time = -1;
    /**
     * 事件相关参数,为JSON格式
     */
    public String args = "";

    public EventRecord() {
        super();
    }

    @Override
    public final String toString() {
        return "";
    }

    /**
     * Shallow copy through super.clone. If CloneNotSupportedException is thrown, the same instance
     * is returned instead of a copy.
     */
    private EventRecord copy() {
        EventRecord eventRecord = this;
        try {
            eventRecord = (EventRecord) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return eventRecord;
    }

    public final JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("event", event);
            object.put("id", id);
            object.put("time", time);
            if (!TextUtils.isEmpty(args))
                object.put("args", new JSONObject(args));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
