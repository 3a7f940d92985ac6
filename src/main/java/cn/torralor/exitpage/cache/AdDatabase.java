/*
 * Keeps one shared SQLite connection for cached ads and their keys, per-ad interaction counters
 * (the ugc table), uuid data and event logs, and exposes it mostly through static methods.
 * getInstance must first run with a non-null Context, because it builds the helper and opens the
 * writable database that every static method uses. Ads and keys are retired by setting flag to 0,
 * most read queries select flag=1, and deleteInvalidCache later removes the flagged ad rows.
 * Counter writes rebuild an encoded ngis value from the id and four counts, and a view also raises
 * v_count on the cached ad with the same id, which resetExpiredViewCounts zeroes once its
 * limit_time window has passed. Writers that change counters call notifyChanged, which sends
 * "db_changed" to the Observable's observers, and callers can group writes with the begin, mark
 * and end transaction wrappers.
 */
package cn.torralor.exitpage.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.torralor.exitpage.app.AppHolder;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdUgcBean;
import cn.torralor.exitpage.model.EventInfo;
import cn.torralor.exitpage.model.EventRecord;
import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.common.DesCipher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Set;

/**
 * 广告缓存、ugc及日志数据库操作类
 */
public class AdDatabase extends Observable {
    private final String cachePrefix = "ugcCache_";
    /**
     * Kept for cleanupExpiredUgc, the only non-static method, which reads its AppPrefs timestamp
     * through this Context.
     */
    private final Context context;
    /**
     * Static so the static methods can share it; the constructor assigns it, and getInstance calls
     * the constructor only while no instance exists.
     */
    private static DatabaseHelper helper;
    /**
     * The single writable connection used by every static method; it stays null until getInstance
     * has run with a non-null Context, so calling any static accessor before that throws a
     * NullPointerException.
     */
    private static SQLiteDatabase database;
    /**
     * Also the Observable that notifyChanged signals, so it must exist before notifyChanged is
     * called.
     */
    private static AdDatabase instance;

    private AdDatabase(Context context) {
        this.context = context;
        helper = new DatabaseHelper(this.context);
    }

    /**
     * Locking on the class makes creation and the opening of the connection happen once even if
     * threads race. A null Context matters only on the first call: it returns null and opens
     * nothing, while later calls ignore the argument and return the existing instance.
     */
    public static AdDatabase getInstance(Context context) {
        synchronized (AdDatabase.class) {
            if (instance == null) {
                if (context == null)
                    return null;
                instance = new AdDatabase(context);
                // Must follow the constructor, because the constructor is what assigns the static
                // helper.
                database = helper.getWritableDatabase();
            } else {
                if (database == null)
                    database = helper.getWritableDatabase();
            }
            return instance;
        }
    }

    /**
     * Counts the dexid's rows whatever their flag, narrowed to one key when key is non-empty;
     * TextUtils.isEmpty treats null and "" alike, so both count the whole dexid. Only the id
     * column is fetched because only the row count is needed.
     */
    public static int countCache(String dexId, String key) {
        int total = 0;
        Cursor cursor = null;
        if (TextUtils.isEmpty(key)) {
            cursor = database.query("suishen_ad_cache", new String[] {
                "id"
            },
                    "dexid=?", new String[] {
                        dexId
                    }, null, null, null);
        } else {
            cursor = database.query("suishen_ad_cache",
                    new String[] {
                        "id"
                    }, "dexid=? AND key=?", new String[] {
                        dexId, key
                    }, null, null, null);
        }
        if (cursor != null) {
            total = cursor.getCount();
            cursor.close();
        }
        return total;
    }

    /**
     * Counts only valid (flag=1) first-page ads of the dexid; the time ordering has no effect on
     * the count.
     */
    public static int countAdsByDexid(String dexId) {
        int total = 0;
        Cursor cursor = database.query("suishen_ad_cache", new String[] {
            "id"
        },
                "dexid=? AND page=1 AND flag=1 ", new String[] {
                    dexId
                }, null, null, "time ASC");
        if (cursor != null) {
            total = cursor.getCount();
            cursor.close();
        }
        return total;
    }

    /**
     * 查询ugc
     */
    public static Cursor queryUgcByKey(String key, int page) {
        // The key "next" matches rows by key alone and ignores page; any other key must also match
        // the page, bound as a string. The caller owns the returned cursor and must close it.
        if ("next".equals(key)) {
            return database.query("suishen_ad_ugc", UgcColumns.ALL, "key=? ",
                    new String[] {
                        "next"
                    }, null, null, null);
        } else {
            return database.query("suishen_ad_ugc", UgcColumns.ALL,
                    "key=? AND page=? ",
                    new String[] {
                            key, String.valueOf(page)
                    }, null, null, null);
        }
    }

    /**
     * 查询默认dexid下的广告
     */
    public static Cursor queryDefaultCache() {
        // Returns every row of dexid "9", including rows already flagged 0, oldest time first.
        return database.query("suishen_ad_cache", CacheColumns.ALL,
                "dexid=?", new String[] {
                    "9"
                }, null, null, "time ASC");
    }

    /**
     * Physically removes the ad rows that the mark…Invalid methods only flagged with 0.
     */
    public static void deleteInvalidCache() {
        database.delete("suishen_ad_cache", "flag=?", new String[] {
            "0"
        });
    }

    /**
     * Looks up by id without a flag filter, so invalidated ads are returned too.
     */
    public static Cursor queryCacheById(int id) {
        return database.query("suishen_ad_cache", CacheColumns.ALL,
                "id=?",
                new String[] {
                    String.valueOf(id)
                }, null, null, "time ASC ");
    }

    /**
     * 查询缓存
     */
    public static Cursor queryCache(String dexId, String key, int page) {
        Cursor cursor = null;
        // There are three cases, all limited to flag=1 and ordered by the time value that
        // saveAdInfo writes. The key "next" ignores dexId and page, a null or empty key matches
        // every key of the dexid on that page, and otherwise dexid, key and page must all match.
        // For example, dexId "5", key null and page 2 select the valid rows with dexid "5" on page
        // 2.
        if ("next".equals(key)) {
            cursor = database
                    .query("suishen_ad_cache", CacheColumns.ALL,
                            "key=? AND flag=? ",
                            new String[] {
                                    "next", "1"
                            }, null, null,
                            "time ASC");
        } else {
            if (TextUtils.isEmpty(key)) {
                cursor = database.query("suishen_ad_cache", CacheColumns.ALL,
                        "dexid=? AND page=? AND flag=? ", new String[] {
                        dexId, String.valueOf(page), "1"
                }, null, null, "time ASC");
            } else {
                cursor = database.query("suishen_ad_cache", CacheColumns.ALL,
                        "dexid=? AND key=? AND page=? AND flag=? ", new String[] {
                        dexId, key, String.valueOf(page), "1"
                }, null, null, "time ASC");
            }
        }
        // Logs the row count, or NULL when no cursor came back, then hands the open cursor to the
        // caller.
        AdHelper.logInfo(new StringBuilder(">>>>> 查询ADCache数据库 key：").append(key)
                .append(", dexid:")
                .append(dexId)
                .append(", 结果：")
                .append(cursor != null ? (Object) Integer.valueOf(cursor.getCount()) : "NULL")
                .append(" >>>>>").toString());
        return cursor;
    }

    /**
     * 删除广告
     */
    public static void deleteAdById(int id) {
        // Deletes the ad row outright instead of flagging it; its row in suishen_ad_key is left as
        // it is.
        database.delete("suishen_ad_cache", "id =? ", new String[] {
            String.valueOf(id)
        });
    }

    /**
     * 增加v_count
     */
    public static void incrementVCount(int id, int adviewCount) {
        // A zero or negative amount does nothing. Otherwise the stored v_count is read and written
        // back as the sum, so 4 stored plus 3 becomes 7. If no cache row has that id, nothing is
        // written.
        if (adviewCount <= 0)
            return;
        Cursor cursor = database.query("suishen_ad_cache",
                new String[] {
                    "v_count"
                }, "id=? ",
                new String[] {
                    String.valueOf(id)
                }, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int vcount = cursor.getInt(0);
            vcount += adviewCount;
            ContentValues values = new ContentValues();
            values.put("v_count", vcount);
            database.update("suishen_ad_cache", values, "id=?",
                    new String[] {
                        String.valueOf(id)
                    });
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * 有效广告超过limit_time后清零v_count
     */
    public static void resetExpiredViewCounts() {
        // Walks all valid ads. For each one whose clear_time lies more than limit_time
        // milliseconds in the past, v_count goes back to 0 and clear_time becomes now, which
        // starts a new window. Positions 1, 21, 23 and 24 of CacheColumns.ALL are read as id,
        // limit_view, limit_time and clear_time, so they must stay in step with that array's
        // order.
        Cursor cursor = database.query("suishen_ad_cache", CacheColumns.ALL, "flag=? ",
                new String[] {
                    "1"
                }, null, null, "time ASC");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                AdInfo adBean = new AdInfo();
                adBean.adId = cursor.getLong(1);
                adBean.limitView = cursor.getInt(21);
                adBean.limitTime = cursor.getLong(23);
                adBean.clearTime = cursor.getLong(24);
                // Example: clear_time 1000, limit_time 500 and now 1600 give 600 > 500, so the
                // count is reset; at now 1400 the difference is 400 and nothing changes.
                if (System.currentTimeMillis() - adBean.clearTime > adBean.limitTime) {
                    long adId = adBean.adId;
                    ContentValues values = new ContentValues();
                    values.put("v_count", 0);
                    values.put("clear_time", System.currentTimeMillis());
                    // Rows whose id reads as 0 are skipped.
                    if (adId != 0L) {
                        database.update("suishen_ad_cache", values, "id=? AND flag=?",
                                new String[] {
                                        String.valueOf(adId), "1"
                                });
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * Stores under ngis the string that DesCipher.encryptCode derives from the id and the four
     * counts; a null or empty result is stored as "". Every caller passes the full current count
     * set, so ngis is rebuilt whenever any one count changes.
     */
    private static void putNgis(ContentValues values, int id, int view, int click, int landing,
            int start) {
        String ngis = new DesCipher(AppHolder.context).encryptCode(id,
                view, click, landing, start);
        if (!TextUtils.isEmpty(ngis)) {
            values.put("ngis", ngis);
        } else {
            values.put("ngis", "");
        }
    }

    /**
     * 保存广告至本地
     */
    public static void saveAdInfo(AdInfo adBean, String dexid) {
        // Upsert keyed on id: the update runs first and the insert happens only if no row matched,
        // so an ad saved again keeps one row. flag 1 makes it valid again even if it had been
        // invalidated. time is refreshed from System.nanoTime() on every save, which moves the ad
        // to the end of the time ASC orderings used by the queries.
        ContentValues values = new ContentValues();
        values.put("id", adBean.adId);
        values.put("key", adBean.adKey);
        values.put("keyName", adBean.keyName);
        values.put("title", adBean.title);
        values.put("pkg", adBean.pkg);
        values.put("action_url", adBean.actionUrl);
        values.put("banner", adBean.banner);
        values.put("desc", adBean.desc);
        values.put("details", adBean.details);
        values.put("icon_url", adBean.iconUrl);
        values.put("page", adBean.page);
        values.put("totle_page", adBean.totalPage);
        values.put("flag",
                1);
        values.put("time", System.nanoTime());
        values.put("size", adBean.size);
        values.put("down_count", adBean.downCount);
        values.put("dexid", dexid);
        values.put("return_type", adBean.returnType);
        values.put("npath", adBean.npath);
        values.put("limit_view", adBean.limitView);
        values.put("data", adBean.extraData);
        values.put("limit_time", adBean.limitTime);
        values.put("callbackData", adBean.callbackData);
        values.put("is_anchor", adBean.isAnchor);
        values.put("type", adBean.adType);
        values.put("sdk_type", adBean.sdkType);
        int success = database.update("suishen_ad_cache", values, "id =? ",
                new String[] {
                    String.valueOf(adBean.adId)
                });
        if (success <= 0) {
            database.insert("suishen_ad_cache", null, values);
        }

        // 保存key
        final String key = adBean.adKey;
        final String keyName = adBean.keyName;
        // The key row is matched by key alone, so a key saved again under another dexid is moved
        // to the new dexid and its flag is set back to 1.
        ContentValues keyValues = new ContentValues();
        keyValues.put("key", key);
        keyValues.put("keyName", keyName);
        keyValues.put("flag", 1);
        keyValues.put("dexid", dexid);
        int keySuccess = database.update("suishen_ad_key", keyValues, "key =? ",
                new String[] {
                    key
                });
        // time is set only on insert, so a key keeps the time of its first save and its place in
        // queryKeysByDexid does not move on later saves.
        if (keySuccess <= 0) {
            keyValues.put("time", System.currentTimeMillis());
            database.insert("suishen_ad_key", null, keyValues);
        }
    }

    /**
     * 根据dexid查询keyList
     */
    public static Cursor queryKeysByDexid(String dexid) {
        // Lists the dexid's keys whose flag is not 0, in order of first save.
        return database.query("suishen_ad_key", KeyColumns.ALL,
                "flag!=? AND dexid=?",
                new String[] {
                        "0", dexid
                }, null, null,
                "time ASC ");
    }

    /**
     * Returns active key rows whose key is the literal "list", across all dexids.
     */
    public static Cursor queryKeyList() {
        return database.query("suishen_ad_key", KeyColumns.ALL,
                "flag!=? AND key=?", new String[] {
                        "0", "list"
                }, null, null,
                "time ASC ");
    }

    /**
     * 保存ugc
     */
    public static long saveAdUgc(AdUgcBean ugc) {
        // Saves counters by id. Zero counts and an empty pkg are left out of the values, so an
        // update keeps whatever those columns held, while ngis is always rebuilt from all four
        // bean counts, zeros included. It returns the updated row count when a row existed,
        // otherwise the row id from insert, which is -1 on failure.
        ContentValues values = new ContentValues();
        values.put("id", ugc.remoteId);
        if (!TextUtils.isEmpty(ugc.pkg))
            values.put("pkg", ugc.pkg);
        if (ugc.viewCount != 0)
            values.put("v", ugc.viewCount);
        if (ugc.clickCount != 0)
            values.put("c", ugc.clickCount);
        if (ugc.landingCount != 0)
            values.put("l", ugc.landingCount);
        if (ugc.startCount != 0)
            values.put("s", ugc.startCount);
        if (ugc.times != 0)
            values.put("times", ugc.times);
        values.put("is_upload", 0);
        values.put("type", ugc.source);
        values.put("callbackData", ugc.callbackData);
        values.put("time", System.currentTimeMillis());
        if (ugc.page != 0) {
            values.put("page", ugc.page);
        }

        // 保存ngis
        putNgis(values, ugc.remoteId, ugc.viewCount, ugc.clickCount, ugc.landingCount,
                ugc.startCount);

        long success = database.update("suishen_ad_ugc", values, "id=?",
                new String[] {
                    String.valueOf(ugc.remoteId)
                });
        // dexid is added only for a new row, so an update never changes the dexid of an existing
        // record.
        if (success <= 0) {
            values.put("dexid", ugc.dexId);
            success = database.insert("suishen_ad_ugc", null, values);
        }
        return success;
    }

    /**
     * 插入ugc
     */
    public static long insertAdUgc(AdUgcBean ugc) {
        // Uses the same values as saveAdUgc but always inserts, without checking for an existing
        // id, and always sets dexid; it returns the new row id or -1.
        ContentValues values = new ContentValues();
        values.put("id", ugc.remoteId);
        if (!TextUtils.isEmpty(ugc.pkg))
            values.put("pkg", ugc.pkg);
        if (ugc.viewCount != 0)
            values.put("v", ugc.viewCount);
        if (ugc.clickCount != 0)
            values.put("c", ugc.clickCount);
        if (ugc.landingCount != 0)
            values.put("l", ugc.landingCount);
        if (ugc.startCount != 0)
            values.put("s", ugc.startCount);
        if (ugc.times != 0)
            values.put("times", ugc.times);
        values.put("dexid", ugc.dexId);
        values.put("is_upload", 0);
        values.put("type", ugc.source);
        values.put("callbackData", ugc.callbackData);
        if (ugc.page != 0) {
            values.put("page", ugc.page);
        }
        values.put("time", System.currentTimeMillis());

        // 保存ngis
        putNgis(values, ugc.remoteId, ugc.viewCount, ugc.clickCount, ugc.landingCount,
                ugc.startCount);

        return database.insert("suishen_ad_ugc", null, values);
    }

    /**
     * 与已有记录合并ugc
     */
    public static long mergeAdUgc(AdUgcBean ugc) {
        // Only ids above 0 are merged; when no row is stored for the id, nothing is saved and 0 is
        // returned.
        long success = 0;
        if (ugc.remoteId <= 0)
            return success;
        Cursor c = database.query("suishen_ad_ugc", UgcColumns.ALL, "id=?",
                new String[] {
                    ugc.remoteId + ""
                }, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                // The bean's view delta is also added to v_count of the cached ad with the same
                // id, before the counts are combined.
                incrementVCount(ugc.remoteId, ugc.viewCount);
                AdHelper.logUgc("addAdUGC id:" + ugc.remoteId + " V:" + ugc.viewCount);
                // Adds the stored counts, read from cursor positions 3 to 6, to the caller's bean,
                // which is changed in place. Example: a stored v of 5 and a bean v of 2 leave the
                // bean at 7, and saveAdUgc writes that back with a fresh ngis.
                ugc.viewCount += c.getInt(3);
                ugc.clickCount += c.getInt(4);
                ugc.landingCount += c.getInt(5);
                ugc.startCount += c.getInt(6);
                success = saveAdUgc(ugc);
            }
            c.close();
        }
        return success;
    }

    /**
     * 将所有ugc标记为已上报并清零计数
     */
    public static int resetUgcUploadFlags() {
        // Runs with no where clause, so every ugc row is marked uploaded and its five counters are
        // zeroed; it returns how many rows changed.
        int success;
        ContentValues values = new ContentValues();
        values.put("is_upload", 1);
        values.put("v", 0);
        values.put("c", 0);
        values.put("l", 0);
        values.put("s", 0);
        values.put("times", 0);
        success = database.update("suishen_ad_ugc", values, null, null);
        return success;
    }

    /**
     * 查询全部ugc
     */
    public static Cursor queryAllUgc() {
        // Returns every ugc row, uploaded or not; the caller must close the cursor.
        return database.query("suishen_ad_ugc", UgcColumns.ALL, null, null, null, null, null);
    }
    
    /**
     * 按type查询ugc
     */
    public static Cursor queryUgcByType(String type) {
        return database.query("suishen_ad_ugc", UgcColumns.ALL, "type=?", new String[] {type}, null, null, null);
    }

    /**
     * 按dexid查询ugc
     */
    public static Cursor queryUgcByDexid(String dexid) {
        return database.query("suishen_ad_ugc", UgcColumns.ALL,
                "dexid=? ", new String[] {
                    dexid
                }, null, null, null);
    }

    /**
     * 将缓存广告标记为失效
     */
    public static void markAdsInvalid(String dexId, String key) {
        // Flags rows instead of deleting them, so they drop out of the flag=1 queries until
        // saveAdInfo makes them valid again or deleteInvalidCache removes them.
        ContentValues values = new ContentValues();
        values.put("flag", 0);

        // Only null takes the whole-dexid branch; any other key value must match exactly in both
        // tables.
        if (key == null) {
            database.update("suishen_ad_cache", values, "dexid=?",
                    new String[] {
                        dexId
                    });
            database.update("suishen_ad_key", values, "dexid=?",
                    new String[] {
                        dexId
                    });
        } else {
            database.update("suishen_ad_cache", values, "dexid=? AND key=?",
                    new String[] {
                            dexId, key
                    });
            database.update("suishen_ad_key", values, "dexid=? AND key=?",
                    new String[] {
                            dexId, key
                    });
        }
    }

    /**
     * Like markAdsInvalid, but the ad rows are limited to one page, passed as a string. The key
     * rows have no page filter, so all of the dexid's keys, or the named key, are flagged even
     * when other pages stay valid.
     */
    public static void markAdsInvalidByPage(String dexId, String key, String pages) {
        ContentValues values = new ContentValues();
        values.put("flag", 0);
        if (key == null) {
            database.update("suishen_ad_cache", values, "page=? AND dexid=?",
                    new String[] {
                            pages, dexId
                    });
            database.update("suishen_ad_key", values, "dexid=?",
                    new String[] {
                        dexId
                    });
        } else {
            database.update("suishen_ad_cache", values,
                    "dexid=? AND page=? AND key=?",
                    new String[] {
                            dexId, pages, key
                    });
            database.update("suishen_ad_key", values, "dexid=? AND key=?",
                    new String[] {
                            dexId, key
                    });
        }
    }

    /**
     * 批量地将dexid下的广告标记为失效
     */
    public static void markDexidsInvalid(String[] dexIds) {
        ContentValues values = new ContentValues();
        values.put("flag", 0);

        // Builds one placeholder per dexid joined by OR, so two ids give "dexid=? OR dexid=?". The
        // array itself is bound as the arguments, so the number of placeholders matches its
        // length.
        int length = dexIds.length;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i == length - 1) {
                sb.append("dexid=?");
            } else {
                sb.append("dexid=? OR ");
            }
        }
        database.update("suishen_ad_cache", values, sb.toString(), dexIds);
        database.update("suishen_ad_key", values, sb.toString(), dexIds);
    }

    /**
     * 批量地将第一页置为失效
     */
    public static void markFirstPageInvalid(String[] dexIds) {
        ContentValues values = new ContentValues();
        values.put("flag", 0);

        // The parentheses are required because AND binds tighter than OR; without them page=1
        // would apply only to the last dexid. Two ids give "(dexid=? OR dexid=?) AND page=1 ".
        int length = dexIds.length;
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int i = 0; i < length; i++) {
            if (i == length - 1) {
                sb.append("dexid=?) AND ");
            } else {
                sb.append("dexid=? OR ");
            }
        }
        sb.append("page=1 ");
        database.update("suishen_ad_cache", values, sb.toString(), dexIds);

        // The key table has no page filter, so every key of these dexids is flagged.
        StringBuilder keyWhere = new StringBuilder();
        int len = dexIds.length;
        for (int i = 0; i < len; i++) {
            if (i == len - 1) {
                keyWhere.append("dexid=?");
            } else {
                keyWhere.append("dexid=? OR ");
            }
        }
        database.update("suishen_ad_key", values, keyWhere.toString(), dexIds);
    }

    /**
     * 按key删除缓存广告
     */
    public static int deleteCacheByKey(String key) {
        // Deletes every cached ad with this key across all dexids and returns the number removed;
        // the suishen_ad_key rows stay.
        return database.delete("suishen_ad_cache", "key =? ", new String[] {
            key
        });
    }

    /**
     * To group writes on the shared connection, call beginTransaction, do the writes, call
     * markTransactionSuccessful, then call one of the end methods. SQLiteDatabase commits the
     * changes only if markTransactionSuccessful ran before the end; otherwise it rolls them back.
     */
    public static void beginTransaction() {
        database.beginTransaction();
    }

    public static void markTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    /**
     * Exceptions from ending the transaction are printed and swallowed, so the caller is not told
     * whether the transaction ended.
     */
    public static void endTransactionSafely() {
        try {
            database.endTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Observers are notified even when ending the transaction threw.
     */
    public static void endTransactionAndNotify() {
        try {
            database.endTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        notifyChanged();
    }

    /**
     * setChanged must come first, because Observable.notifyObservers does nothing unless the
     * changed flag is set; observers receive the string "db_changed" as the argument.
     */
    public static void notifyChanged() {
        instance.setChanged();
        instance.notifyObservers("db_changed");
    }

    /**
     * 删除type为0的uuid数据
     */
    public static void deleteDefaultUuidData() {
        database.delete("uuidDataCache", "type=?",
                new String[] {
                    "0"
                });
    }

    /**
     * 插入uuid数据
     */
    public static void insertUuidData(String uuid, String data, int type) {
        // A plain insert with no uuid check, so the same uuid can be stored more than once.
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("data", data);
        values.put("type", type);

        database.insert("uuidDataCache", null, values);
    }

    /**
     * 按type查询uuid数据，最多30条
     */
    public static Cursor queryUuidData(int type) {
        // The limit "0,30" returns at most the first 30 matching rows, starting at offset 0.
        return database.query("uuidDataCache", UuidDataColumns.ALL,
                "type=?",
                new String[] {
                    type + ""
                }, null, null, null, "0,30");
    }

    /**
     * 按uuid删除type为1的数据
     */
    public static void deleteUuidData(Set set) {
        // Builds "type=? AND (uuid=? or uuid=? ...)", with "1" as the first argument and the set's
        // values after it in iteration order. A set of two uuids gives "type=? AND (uuid=? or
        // uuid=?)" and three arguments. Each element is cast to String.
        StringBuilder sb = new StringBuilder();
        String[] uuids = new String[set.size() + 1];
        uuids[0] = "1";
        sb.append("type=?");
        sb.append(" AND (");
        boolean sp = false;
        int i = 1;
        for (Iterator iterator = set.iterator(); iterator.hasNext();) {
            String value = (String)iterator.next();
            uuids[i] = value;
            // sp keeps " or " away from the first uuid term.
            if (sp)
                sb.append(" or ");
            sb.append("uuid=?");
            sp = true;
            i++;
        }
        sb.append(")");
        AdHelper.logUgc("zhangsan--->whereClause:" + sb.toString());
        database.delete("uuidDataCache", sb.toString(), uuids);
    }

    /*****************
     * 日志
     *****************/

    public static void insertEventLog(EventInfo eventInfo) {
        // Copies each event field into its short eventLogTable column and inserts a new row on
        // every call.
        ContentValues values = new ContentValues();
        values.put("e", eventInfo.event);
        values.put("UUID", eventInfo.objectId);
        values.put("t", eventInfo.timestamp);
        values.put("c_id", eventInfo.categoryId);
        values.put("c_m", eventInfo.channelMark);
        values.put("pos", eventInfo.position);
        values.put("md", eventInfo.mode);
        values.put("args", eventInfo.arguments);
        values.put("sn", eventInfo.serialNumber);
        database.insert("eventLogTable", null, values);
    }

    public static Cursor queryEventLog() {
        return database.query("eventLogTable", EventLogColumns.ALL, null, null, null,
                null, null);
    }

    /**
     * Deletes every row in eventLogTable.
     */
    public static void clearEventLog() {
        database.delete("eventLogTable", null, null);
    }

    /**
     * data is always stored as an empty string.
     */
    public static void insertEventData(EventRecord eventRecord) {
        ContentValues values = new ContentValues();
        values.put("event_key", eventRecord.event);
        values.put("UUID", eventRecord.id);
        values.put("time", eventRecord.time);
        values.put("args", eventRecord.args);
        values.put("data", "");
        database.insert("eventDataTable", null, values);
    }

    /**
     * Inserts one row per element, in list order, and casts each element to EventRecord. No
     * transaction is opened here, so each insert is its own statement unless the caller wraps the
     * loop with beginTransaction.
     */
    public static void insertEventDataList(ArrayList eventRecord) {
        for (int i = 0; i < eventRecord.size(); i++) {
            insertEventData((EventRecord)eventRecord.get(i));
        }
    }

    /**
     * Reads at most 30 rows of eventDataTable from offset 0, with no ordering given.
     */
    public static Cursor queryEventData() {
        return database.query("eventDataTable", EventDataColumns.ALL, null, null,
                null, null, null, "0,30");
    }

    /**
     * UUID相等的移除
     */
    public static void deleteEventDataByUuid(ArrayList eventRecord) {
        // An empty list returns early, so no where clause is built. Otherwise three records give
        // "UUID=? or UUID=? or UUID=?" with their ids bound in list order, and every row carrying
        // any of those UUIDs is deleted.
        if (eventRecord.size() <= 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        String[] uuids = new String[eventRecord.size()];
        sb.append("UUID=?");
        uuids[0] = ((EventRecord)eventRecord.get(0)).id;
        for (int i = 1; i < eventRecord.size(); i++) {
            sb.append(" or ");
            sb.append("UUID=?");
            uuids[i] = ((EventRecord)eventRecord.get(i)).id;
        }
        AdHelper.logUgc("zhangsan--->deleteAppEventData whereClause:" + sb.toString());
        database.delete("eventDataTable", sb.toString(), uuids);
    }

    /**
     * 每天最多一次：记录超过200条时删除一天前的该类ugc
     */
    public final void cleanupExpiredUgc() {
        // 86400000 ms is one day, so the method returns at once if the last recorded cleanup was
        // less than a day ago.
        AppPrefs prefs = AppPrefs.getInstance(context);
        if (System.currentTimeMillis() - prefs.getClearZhwnlUgcTime() < 86400000L) {
            return;
        }

        Cursor cursor = database.query("suishen_ad_ugc", new String[] {
            "id"
        }, "type LIKE 'zhwnl%'",
                null, null, null, null);

        if (cursor != null) {
            // Rows are deleted only when more than 200 of them have a type beginning with zhwnl.
            // The timestamp is saved only in that case, so below the threshold the check runs
            // again on the next call.
            if (cursor.getCount() > 200) {
                long overtime = System.currentTimeMillis() - 86400000L;
                
                // Removes those rows whose time is more than a day old, with the cutoff bound as a
                // string argument.
                int count = database.delete("suishen_ad_ugc", "time<? AND type LIKE 'zhwnl%'",
                        new String[] {
                            "" + overtime
                        });
                prefs.setClearZhwnlUgcTime(System.currentTimeMillis());
                AdHelper.logUgc("deleteExpiredZhwnlUGC count:" + cursor.getCount() + ", delete:"
                        + count);
            }
            cursor.close();
        }
    }

    /**
     * Adds one to a single counter of the ugc row with this id: type 0 to v, 1 to c, 2 to l and 3
     * to s, using cursor positions 3 to 6 for the counts and position 1 for the id. Any other type
     * leaves an existing row untouched and inserts nothing.
     */
    public static void increaseUgcCount(int remoteId, int type) {
        Cursor cursor = database.query("suishen_ad_ugc", UgcColumns.ALL, "id=?",
                new String[] {
                    "" + remoteId
                }, null, null, null);
        boolean success = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                switch (type) {
                    case 0:// 浏览
                        // A view also adds 1 to v_count of the cached ad with the same id.
                        int vCount = cursor.getInt(3);
                        vCount++;
                        values.put("v", vCount);

                        putNgis(values, cursor.getInt(1), vCount,
                                cursor.getInt(4), cursor.getInt(5), cursor.getInt(6));

                        incrementVCount(cursor.getInt(1), 1);
                        break;
                    case 1:// 点击
                        // Example: with a stored v of 2 and c of 1, type 1 writes c as 2 and
                        // builds ngis from the id, 2, 2 and the stored l and s.
                        int cCount = cursor.getInt(4);
                        cCount++;
                        values.put("c", cCount);

                        putNgis(values, cursor.getInt(1),
                                cursor.getInt(3),
                                cCount, cursor.getInt(5), cursor.getInt(6));
                        break;
                    case 2:// 落地
                        int lCount = cursor.getInt(5);
                        lCount++;
                        values.put("l", lCount);

                        putNgis(values, cursor.getInt(1),
                                cursor.getInt(3),
                                cursor.getInt(4), lCount, cursor.getInt(6));
                        break;
                    case 3:// 二次激活
                        int sCount = cursor.getInt(6);
                        sCount++;
                        values.put("s", sCount);

                        putNgis(values, cursor.getInt(1), cursor.getInt(3), cursor.getInt(4),
                                cursor.getInt(5), sCount);
                        break;
                    default:
                        break;
                }

                // 保存
                int updated = values.size() == 0 ? 0 : database.update("suishen_ad_ugc", values,
                        "id=?",
                        new String[] {
                            String.valueOf(remoteId)
                        });
                // Observers hear only when a row actually changed; success is set either way,
                // because a row was found and no insert must follow.
                if (updated > 0) {
                    notifyChanged();
                }
                success = true;
            }
            cursor.close();
        }

        // With no row for the id, a new one is inserted with dexid "1010", type "peacock" and the
        // chosen counter set to 1, and the other counts are left out of the values. ngis is built
        // from the bean's counts after that one is set.
        if (!success) {// 没有记录时插入新的ugc
            AdUgcBean ugcBean = new AdUgcBean();
            ugcBean.remoteId = remoteId;
            ugcBean.dexId = "1010";
            ugcBean.source = "peacock";

            long rowId = -1;
            ContentValues values = new ContentValues();
            values.put("id", ugcBean.remoteId);
            values.put("dexid", ugcBean.dexId);
            values.put("type", ugcBean.source);
            values.put("callbackData", ugcBean.callbackData);
            switch (type) {
                case 0:// 浏览
                    ugcBean.viewCount = 1;
                    values.put("v", ugcBean.viewCount);
                    break;
                case 1:// 点击
                    ugcBean.clickCount = 1;
                    values.put("c", ugcBean.clickCount);
                    break;
                case 2:// 落地
                    ugcBean.landingCount = 1;
                    values.put("l", ugcBean.landingCount);
                    break;
                case 3:// 二次激活
                    ugcBean.startCount = 1;
                    values.put("s", ugcBean.startCount);
                    break;
                default:
                    // 未知类型不插入
                    return;
            }
            values.put("is_upload", 0);
            values.put("time", System.currentTimeMillis());

            putNgis(values, ugcBean.remoteId, ugcBean.viewCount, ugcBean.clickCount,
                    ugcBean.landingCount, ugcBean.startCount);

            rowId = database.insert("suishen_ad_ugc", null, values);

            // insert returns -1 on failure, and in that case observers are not notified.
            if (rowId != -1) {
                notifyChanged();
            }
        }
    }
}
