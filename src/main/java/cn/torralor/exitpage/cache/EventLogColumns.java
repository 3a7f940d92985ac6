package cn.torralor.exitpage.cache;

/**
 * Columns of eventLogTable (read by name).
 */
public final class EventLogColumns {
    /**
     * Rows are read by column name, so these names must match eventLogTable exactly; their order
     * here does not matter.
     */
    public static final String[] ALL = {
            "_id", "e", "UUID", "t", "c_id", "c_m", "pos", "md", "args", "sn"
    };
}
