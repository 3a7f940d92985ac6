package cn.torralor.exitpage.cache;

/**
 * Columns of suishen_ad_cache in the order the readers index them (0 is the row id).
 */
public final class CacheColumns {
    /**
     * When a query projects ALL, each array index is the cursor column index, so reordering this
     * list shifts every reader.
     */
    public static final String[] ALL = {
            "_id", "id", "key", "keyName", "title", "pkg", "icon_url", "banner", "action_url",
            "desc", "details", "page", "totle_page", "flag", "time", "size", "down_count", "dexid",
            "return_type", "npath", "v_count", "limit_view", "data", "limit_time", "clear_time",
            "callbackData", "is_anchor", "type", "sdk_type"
    };
}
