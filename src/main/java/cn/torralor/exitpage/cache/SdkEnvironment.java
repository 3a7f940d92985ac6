package cn.torralor.exitpage.cache;

/**
 * Facts about the runtime that do not need a context.
 */
public final class SdkEnvironment {
    /**
     * Built on first use. The user agent is read once and never refreshed.
     */
    private static SdkEnvironment instance;
    private final String userAgent;

    private SdkEnvironment() {
        String agent = System.getProperty("http.agent");
        userAgent = agent != null ? agent : "";
    }

    /**
     * Synchronized so two threads can't each build their own instance.
     */
    public static synchronized SdkEnvironment getInstance() {
        if (instance == null) {
            instance = new SdkEnvironment();
        }
        return instance;
    }

    /**
     * The VM's HTTP user agent (system property http.agent), "" when it has none.
     */
    public final String getUserAgent() {
        return userAgent;
    }
}
