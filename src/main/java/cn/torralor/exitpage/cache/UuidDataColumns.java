package cn.torralor.exitpage.cache;

/**
 * Columns of uuidDataCache in the order the readers index them (0 is the row id).
 */
public final class UuidDataColumns {
    /**
     * Readers index by position, so a new column goes at the end to keep indexes 1 to 3 unchanged.
     */
    public static final String[] ALL = {
            "_id", "uuid", "data", "type"
    };
}
