package cn.torralor.exitpage.cache;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.torralor.exitpage.common.ApiUrls;
import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.common.DesCipher;
import cn.torralor.exitpage.common.GzipUtil;
import cn.torralor.exitpage.model.AdUgcBean;
import cn.torralor.exitpage.model.DeviceInfo;
import cn.torralor.exitpage.model.EventInfo;
import cn.torralor.exitpage.model.EventRecord;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计数据上传与持久化工具类。
 *
 * <p>包含以下功能：
 * <ul>
 *   <li>UGC 统计数据上传</li>
 *   <li>广告事件数据收集与上传</li>
 *   <li>APP 事件数据收集与上传</li>
 *   <li>数据库持久化</li>
 * </ul>
 */
public final class StatsUploader {

    // ======================== UGC 统计上传 ========================

    /**
     * 上传待发送 UGC 数据并清理本地数据库。
     */
    public static void uploadStatistics(Context context) {
        // Without a network the method returns before reading or deleting anything, so pending UGC
        // data stays in the database for a later call.
        if (!HttpHelper.isNetworkAvailable(context.getApplicationContext())) {
            return;
        }
        DesCipher cipher = new DesCipher();
        AppPrefs prefs = AppPrefs.getInstance(context);
        DeviceInfoCollector collector = DeviceInfoCollector.getInstance(context);

        boolean statisticSuc = false;
        try {
            String uploadData = collector.getUploadData();
            AdHelper.logInfo("上传统计明文：" + uploadData);
            // An empty payload returns before any request, and the last upload time is left
            // unchanged.
            if (TextUtils.isEmpty(uploadData)) {
                return;
            }
            String encryptedData = cipher.encryptHex(uploadData);

            HttpHelper httpHelper = HttpHelper.getInstance(context.getApplicationContext());
            Map<String, String> params = new LinkedHashMap<>();
            params.put("x", encryptedData);

            long start = System.currentTimeMillis();
            String resp = httpHelper.postWithBody(ApiUrls.collectUrl, params, "");
            // The status is the text between the first "<status>" and the first "</status>"; 8 is
            // the length of "<status>". For example, "<status>1000</status>" yields "1000", and
            // only that value counts as success.
            if (resp.contains("<status>")) {
                String status = resp.substring(resp.indexOf("<status>") + 8,
                        resp.indexOf("</status>"));
                if ("1000".equals(status)) {
                    statisticSuc = true;
                    // Only the POST itself is timed. The elapsed milliseconds are cast to int.
                    prefs.setLastRespTime((int) (System.currentTimeMillis() - start));
                    AdDatabase adDatabase = AdDatabase.getInstance(context);
                    // These deletions run only after a "1000" status, so a failed upload leaves
                    // every row in place for the next attempt.
                    AdDatabase.deleteDefaultUuidData();
                    AdDatabase.deleteInvalidCache();
                    adDatabase.cleanupExpiredUgc();
                    AdHelper.logInfo("tracker--->提交统计返回:" + resp);
                }
            }
            if (statisticSuc) {
                prefs.setLastUploadUgcTime(System.currentTimeMillis());
            }
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ======================== 持久化 ========================

    /**
     * 将广告 UGC 数据批量持久化到数据库。
     */
    public static void saveAdRecords(Context context, SparseArray adRecords) {
        AdDatabase.getInstance(context);
        int size = adRecords.size();
        // An empty array returns before a transaction is opened.
        if (size == 0) {
            return;
        }
        try {
            // All merges and inserts share one transaction. If any step throws,
            // markTransactionSuccessful is never reached.
            AdDatabase.beginTransaction();
            SparseArray<AdUgcBean> cachedMap = null;
            if (size > 0) {
                cachedMap = new SparseArray<>();
                // Stored rows are read by column position (1, 3 to 6, 14, 15), so these indexes
                // depend on the column order that queryAllUgc returns.
                Cursor cursor = AdDatabase.queryAllUgc();
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            AdUgcBean ugc = new AdUgcBean();
                            ugc.remoteId = cursor.getInt(1);
                            ugc.viewCount = cursor.getInt(3);
                            ugc.clickCount = cursor.getInt(4);
                            ugc.landingCount = cursor.getInt(5);
                            ugc.startCount = cursor.getInt(6);
                            ugc.source = cursor.getString(14);
                            ugc.callbackData = cursor.getString(15);
                            cachedMap.put(ugc.remoteId, ugc);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }
            // Incoming counts are added to the stored ones. For example, a stored viewCount of 5
            // plus an incoming 3 saves 8. callbackData is replaced by the incoming value, while
            // source keeps the stored value.
            for (int index = 0; index < size; index++) {
                AdUgcBean ugc = (AdUgcBean) adRecords.get(adRecords.keyAt(index));
                if (cachedMap.indexOfKey(ugc.remoteId) >= 0) {
                    cachedMap.get(ugc.remoteId).viewCount += ugc.viewCount;
                    cachedMap.get(ugc.remoteId).clickCount += ugc.clickCount;
                    cachedMap.get(ugc.remoteId).landingCount += ugc.landingCount;
                    cachedMap.get(ugc.remoteId).startCount += ugc.startCount;
                    cachedMap.get(ugc.remoteId).callbackData = ugc.callbackData;
                    AdDatabase.saveAdUgc(cachedMap.get(ugc.remoteId));
                    // The "peacock" check uses the incoming record's source and passes only the
                    // incoming view delta, not the merged total.
                    if ("peacock".equals(ugc.source)) {
                        AdDatabase.incrementVCount(ugc.remoteId, ugc.viewCount);
                    }
                } else {
                    // A remoteId with no stored row is inserted as is.
                    AdDatabase.insertAdUgc(ugc);
                }
            }
            // The caller's array is cleared only after every record has been written. If an
            // exception is thrown earlier, the array keeps its records.
            adRecords.clear();
            AdHelper.logInfo("****** 收集addAdUGC的结果持久化到数据库 size: " + size + " ******");
            AdDatabase.markTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (size > 0) {
                AdDatabase.endTransactionAndNotify();
            } else {
                AdDatabase.endTransactionSafely();
            }
        }
    }

    /**
     * 解析 UGC JSON 数组并批量持久化到数据库。
     */
    public static void saveAdRecordsJson(Context context, String jsonStr) {
        SparseArray<AdUgcBean> adUgcBeans = new SparseArray<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                AdUgcBean ugc = new AdUgcBean(json);
                // A duplicate remoteId replaces the earlier entry, so its counts are not summed.
                // If parsing fails partway, the entries parsed before the error are still saved.
                adUgcBeans.put(ugc.remoteId, ugc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        saveAdRecords(context, adUgcBeans);
    }

    // ======================== 广告事件上传 ========================

    /**
     * 收集广告事件数据并上传。
     */
    public static void uploadAdEvents(Context context, ArrayList adEvents) {
        DesCipher cipher = new DesCipher();
        AppPrefs prefs = AppPrefs.getInstance(context);
        boolean statisticSuc = false;
        try {
            // A null list is treated as empty. Rows from the event log are then appended to the
            // caller's list, so a non-null list is modified in place.
            if (adEvents == null) {
                adEvents = new ArrayList<>();
            }
            ArrayList<EventInfo> adEventBeans = loadAdEventBeans(context);
            adEvents.addAll(adEventBeans);
            AdHelper.logInfo("adEventBeans：" + adEvents.size());
            // Earlier batches that were never sent are loaded before the new batch is added, so
            // one upload carries all pending batches.
            Map<String, JSONObject> uuidDataMap = loadUuidDataMap(context);
            AdDatabase.getInstance(context);
            // The new batch is stored under a fresh UUID, and the event log is cleared before the
            // upload is tried. If the upload fails, the events survive only as this stored batch.
            if (adEvents.size() > 0) {
                JSONObject jsonObject = buildAdEventJson(context, adEvents);
                String uuid = UUID.randomUUID().toString();
                uuidDataMap.put(uuid, jsonObject);
                AdDatabase.insertUuidData(uuid, jsonObject.toString(), 1);
                AdDatabase.clearEventLog();
            }
            // 发送uuidDataMap的数据
            JSONArray jsonArray = new JSONArray();
            AdHelper.logInfo("uuidDataMap：" + uuidDataMap.size());
            if (uuidDataMap.size() > 0) {
                // Batches come out of a HashMap, so their order in the array is not the order in
                // which they were stored.
                Iterator<JSONObject> iterator = uuidDataMap.values().iterator();
                while (iterator.hasNext()) {
                    jsonArray.put(iterator.next());
                }
                String uploadData = String.valueOf(jsonArray);
                AdHelper.logInfo("上传统计明文：" + uploadData);
                AdHelper.logInfo("上传统计明文size：" + uploadData.length());
                // 加密后的信息
                String encryptedData = cipher.encryptHex(uploadData);
                AdHelper.logInfo("加密data:" + encryptedData);
                AdHelper.logInfo("加密data size:" + encryptedData.length());
                // data gzip压缩
                String compressData = GzipUtil.compressToString(encryptedData);
                AdHelper.logInfo("上传统计压缩文gzip size：" + compressData.length());
                AdHelper.logInfo("上传统计压缩文gzip compressData：" + compressData);

                HttpHelper httpHelper = HttpHelper.getInstance(context.getApplicationContext());
                Map<String, String> params = new LinkedHashMap<>();
                params.put("x", compressData);
                params.put("cps", "gzip");

                long start = System.currentTimeMillis();
                int code = httpHelper.postForStatus(ApiUrls.ceLogUrl, params);
                // Only HTTP 200 counts as success. All UUIDs that were sent are then deleted,
                // including the batch created in this call.
                if (code == HttpURLConnection.HTTP_OK) {
                    statisticSuc = true;
                    prefs.setLastRespTime((int) (System.currentTimeMillis() - start));
                    AdDatabase.deleteUuidData(uuidDataMap.keySet());
                    AdHelper.logInfo("tracker--->code:" + code);
                }
            }
            // The last upload time is updated only when the upload succeeded.
            if (statisticSuc) {
                prefs.setLastUploadUgcTime(System.currentTimeMillis());
            }
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows with status 1 are mapped from column 1 (UUID) to column 2 (JSON). A row whose JSON
     * fails to parse is skipped here, and because it never enters the map it is also never deleted
     * after an upload.
     */
    private static Map<String, JSONObject> loadUuidDataMap(Context context) {
        Map<String, JSONObject> uuidDataMap = new HashMap<>();
        AdDatabase.getInstance(context);
        Cursor cursor = AdDatabase.queryUuidData(1);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        uuidDataMap.put(cursor.getString(1), new JSONObject(cursor.getString(2)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return uuidDataMap;
    }

    // ======================== APP 事件上传 ========================

    /**
     * 将事件数据批量持久化到数据库。
     */
    public static void saveAppEvents(Context context, ArrayList eventRecordArrayList) {
        AdDatabase.getInstance(context);
        int size = eventRecordArrayList.size();
        // An empty list returns before a transaction is opened.
        if (size == 0) {
            return;
        }
        try {
            AdDatabase.beginTransaction();
            Iterator<EventRecord> iterator = eventRecordArrayList.iterator();
            while (iterator.hasNext()) {
                EventRecord record = iterator.next();
                AdDatabase.insertEventData(record);
            }
            // The list is cleared only after every insert succeeds. On an exception the records
            // remain in the list and the transaction is not marked successful.
            eventRecordArrayList.clear();
            AdHelper.logInfo("****** 收集onEvent的结果持久化到数据库 size: " + size + " ******");
            AdDatabase.markTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (size > 0) {
                AdDatabase.endTransactionAndNotify();
            } else {
                AdDatabase.endTransactionSafely();
            }
        }
    }

    /**
     * Columns are looked up by name, so this method does not depend on column order.
     */
    private static ArrayList<EventInfo> loadAdEventBeans(Context context) {
        ArrayList<EventInfo> eventInfos = new ArrayList<>();
        AdDatabase.getInstance(context);
        Cursor cursor = AdDatabase.queryEventLog();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    EventInfo eventInfo = new EventInfo();
                    eventInfo.event = cursor.getString(cursor.getColumnIndex("e"));
                    eventInfo.objectId = cursor.getString(cursor.getColumnIndex("UUID"));
                    eventInfo.timestamp = cursor.getLong(cursor.getColumnIndex("t"));
                    eventInfo.categoryId = cursor.getLong(cursor.getColumnIndex("c_id"));
                    eventInfo.channelMark = cursor.getString(cursor.getColumnIndex("c_m"));
                    eventInfo.position = cursor.getString(cursor.getColumnIndex("pos"));
                    eventInfo.mode = cursor.getInt(cursor.getColumnIndex("md"));
                    eventInfo.arguments = cursor.getString(cursor.getColumnIndex("args"));
                    eventInfo.serialNumber = cursor.getInt(cursor.getColumnIndex("sn"));
                    eventInfos.add(eventInfo);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return eventInfos;
    }

    /**
     * 上传 APP 事件数据。
     */
    public static void uploadAppEvents(Context context, ArrayList appEvents) {
        DesCipher cipher = new DesCipher();
        AdDatabase.getInstance(context);
        try {
            ArrayList<EventRecord> eventRecordArrayList = new ArrayList<>();
            AdDatabase.getInstance(context);
            Cursor cursor = AdDatabase.queryEventData();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        EventRecord eventRecord = new EventRecord();
                        eventRecord.event = cursor.getString(cursor.getColumnIndex("event_key"));
                        eventRecord.id = cursor.getString(cursor.getColumnIndex("UUID"));
                        eventRecord.time = cursor.getLong(cursor.getColumnIndex("time"));
                        eventRecord.args = cursor.getString(cursor.getColumnIndex("args"));
                        eventRecordArrayList.add(eventRecord);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            // Stored events come first, followed by the caller's new ones.
            eventRecordArrayList.addAll(appEvents);
            AdHelper.logInfo("tracker uploadAppEventData size：" + eventRecordArrayList.size());

            JSONObject jsonObject = buildAppEventJson(context, eventRecordArrayList);
            String uploadData = String.valueOf(jsonObject);
            AdHelper.logInfo("tracker uploadAppEventData uploadData：" + uploadData);

            // 加密后的信息
            String encryptedData = cipher.encryptHex(uploadData);
            AdHelper.logInfo("tracker uploadAppEventData 加密data:" + encryptedData);
            AdHelper.logInfo("tracker uploadAppEventData 加密data size:" + encryptedData.length());

            // data gzip压缩
            String compressData = GzipUtil.compressToString(encryptedData);
            AdHelper.logInfo("tracker uploadAppEventData gzip size：" + compressData.length());
            AdHelper.logInfo("tracker uploadAppEventData gzip compressData：" + compressData);

            HttpHelper httpHelper = HttpHelper.getInstance(context.getApplicationContext());
            Map<String, String> params = new LinkedHashMap<>();
            params.put("x", compressData);
            params.put("cps", "gzip");

            // On success the stored rows are deleted by UUID and the method returns, so the
            // caller's new events are never cached.
            if (httpHelper.postForStatus(ApiUrls.eventLogUrl, params) == HttpURLConnection.HTTP_OK) {
                AdHelper.logInfo("tracker uploadAppEventData success");
                // 成功上传后再删除
                AdDatabase.deleteEventDataByUuid(eventRecordArrayList);
                return;
            }
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 上传失败后再缓存
        AdDatabase.insertEventDataList(appEvents);
    }

    // ======================== JSON 构建 ========================

    private static JSONObject buildAdEventJson(Context context, ArrayList adEvents) throws JSONException {
        JSONObject json = new JSONObject();
        AppPrefs prefs = AppPrefs.getInstance(context);
        try {
            // When the constant parameters are empty, collectDeviceInfo is expected to fill them.
            // If they are still empty afterwards, parsing them below throws a JSONException.
            if (TextUtils.isEmpty(prefs.getConstantAdParams())) {
                DeviceInfoCollector collector = DeviceInfoCollector.getInstance(context);
                collector.collectDeviceInfo();
            }
            JSONObject constantParams = new JSONObject(prefs.getConstantAdParams());
            JSONObject identity = new JSONObject();
            // getString throws when "appid" or "publisher" is missing. The app-event builder uses
            // optString instead.
            identity.put("appkey", constantParams.getString("appid"));
            identity.put("publish", constantParams.getString("publisher"));

            DeviceInfoCollector collector = DeviceInfoCollector.getInstance(context);
            identity.put("imei", collector.getImei());
            identity.put("imsi", collector.getImsi());
            identity.put("android_id", collector.getAndroidId());
            identity.put("virtual_id", collector.getVirtualId());
            identity.put("oaid", prefs.getOaid());
            identity.put("aaid", prefs.getAaid());
            identity.put("df_id", prefs.getDfId());
            identity.put("mac", collector.getMac());
            identity.put("iccid", collector.getIccid());
            identity.put("uid", prefs.getUid());
            identity.put("has_phone_state", PermissionUtil.hasPhoneState(context));
            identity.put("has_storage", PermissionUtil.hasStorage(context));
            json.put("identity", identity);

            JSONArray eventList = new JSONArray();
            Iterator<EventInfo> iterator = adEvents.iterator();
            while (iterator.hasNext()) {
                EventInfo eventInfo = iterator.next();
                eventList.put(eventInfo.toJson());
            }
            json.put("event_list", eventList);

            DeviceInfo deviceInfo = new DeviceInfo(context);
            json.put("client_info", deviceInfo.toLegacyJson());
        } catch (JSONException e) {
            e.printStackTrace();
            // No partial record is stored or sent, and the event log stays for the next upload.
            throw e;
        }
        return json;
    }

    @SuppressWarnings("deprecation")
    private static JSONObject buildAppEventJson(Context context, ArrayList appEvents) {
        JSONObject json = new JSONObject();
        AppPrefs prefs = AppPrefs.getInstance(context);
        try {
            JSONObject commons = new JSONObject();
            // When no constant parameters are stored, app_key and publish fall back to the
            // manifest's APPID and PUBLISHER meta-data.
            if (!TextUtils.isEmpty(prefs.getConstantAdParams())) {
                JSONObject constantParams = new JSONObject(prefs.getConstantAdParams());
                commons.put("app_key", constantParams.optString("appid"));
                commons.put("publish", constantParams.optString("publisher"));
            } else {
                DeviceInfoCollector collector = DeviceInfoCollector.getInstance(context);
                collector.collectDeviceInfo();
                try {
                    ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                            context.getPackageName(), PackageManager.GET_META_DATA);
                    commons.put("app_key", appInfo.metaData.get("APPID"));
                    commons.put("publish", appInfo.metaData.get("PUBLISHER"));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            DeviceInfoCollector collector = DeviceInfoCollector.getInstance(context);
            commons.put("imei", collector.getImei());
            commons.put("imsi", collector.getImsi());
            commons.put("mac", collector.getMac());
            commons.put("iccid", collector.getIccid());
            commons.put("android_id", collector.getAndroidId());
            commons.put("virtual_id", collector.getVirtualId());
            commons.put("oaid", prefs.getOaid());
            commons.put("aaid", prefs.getAaid());
            commons.put("df_id", prefs.getDfId());
            commons.put("uid", prefs.getUid());
            commons.put("has_phone_state", PermissionUtil.hasPhoneState(context));
            commons.put("has_storage", PermissionUtil.hasStorage(context));

            DeviceInfo deviceInfo = new DeviceInfo(context);
            commons.put("app_version", deviceInfo.appVersion);
            commons.put("app_version_code", deviceInfo.versionCode);
            commons.put("channel", deviceInfo.channel);
            commons.put("os", deviceInfo.osName);
            commons.put("os_version", deviceInfo.osVersion);
            commons.put("r", deviceInfo.resolution);
            commons.put("network", deviceInfo.network);
            commons.put("spec", deviceInfo.deviceModel);
            commons.put("sp", deviceInfo.carrier);
            commons.put("lang", deviceInfo.language);
            commons.put("lat", deviceInfo.latitude);
            commons.put("lon", deviceInfo.longitude);
            commons.put("sdk_ver", "v122");
            commons.put("city_key", deviceInfo.cityId);
            json.put("commons", commons);

            JSONArray events = new JSONArray();
            Iterator<EventRecord> iterator = appEvents.iterator();
            while (iterator.hasNext()) {
                EventRecord eventRecord = iterator.next();
                events.put(eventRecord.toJson());
            }
            json.put("events", events);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
