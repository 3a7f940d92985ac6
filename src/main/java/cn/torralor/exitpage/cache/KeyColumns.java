package cn.torralor.exitpage.cache;

/**
 * Columns of suishen_ad_key in the order the readers index them (0 is the row id).
 */
public final class KeyColumns {
    /**
     * Readers index by position, so a new column goes at the end to keep indexes 1 to 5 unchanged.
     */
    public static final String[] ALL = {
            "_id", "key", "keyName", "flag", "dexid", "time"
    };
}
