package cn.torralor.exitpage.cache;

/**
 * Columns of suishen_ad_ugc in the order the readers index them (0 is the row id).
 */
public final class UgcColumns {
    /**
     * Readers index by position, so a new column goes at the end to keep indexes 1 to 15
     * unchanged.
     */
    public static final String[] ALL = {
            "_id", "id", "pkg", "v", "c", "l", "s", "times", "is_upload", "page", "key", "time",
            "dexid", "ngis", "type", "callbackData"
    };
}
