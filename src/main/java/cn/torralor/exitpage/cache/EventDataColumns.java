package cn.torralor.exitpage.cache;

/**
 * Columns of eventDataTable (read by name).
 */
public final class EventDataColumns {
    /**
     * Rows are read by column name, so these names must match eventDataTable exactly; their order
     * here does not matter.
     */
    public static final String[] ALL = {
            "_id", "event_key", "UUID", "time", "args", "data"
    };
}
