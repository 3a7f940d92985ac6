/*
 * Holds the endpoint base URLs, chosen once when the interface is initialized, from two AdHelper
 * flags. testServer takes priority, then sdkFlag; if neither is set, the default hosts are used.
 */
package cn.torralor.exitpage.common;

public interface ApiUrls {
    String apiBaseUrl = cn.torralor.exitpage.cache.AdHelper.testServer ? "http://test-pc.alpha-host.example/peacock/"
    : cn.torralor.exitpage.cache.AdHelper.sdkFlag ? "https://pc.beta-host.example/peacock/"
    : "https://pc.gamma-host.example/peacock/";
    String collectUrl = cn.torralor.exitpage.cache.AdHelper.testServer ? "http://b.pc.gamma-host.example/peacock/api/v2/collect?"
    : cn.torralor.exitpage.cache.AdHelper.sdkFlag ? "https://pcstats.beta-host.example/peacock/api/collect?"
    : "https://pcstats.gamma-host.example/peacock/api/v2/collect?";

    /**
     * Makes the same three-way choice as the fields above; the sdkFlag branch and the default
     * branch return the same log host.
     */
    private static String initLogBaseUrl() {
        return cn.torralor.exitpage.cache.AdHelper.testServer ? "http://b-log-dmp.delta-host.example/"
        : cn.torralor.exitpage.cache.AdHelper.sdkFlag ? "https://log-dmp.delta-host.example/"
        : "https://log-dmp.delta-host.example/";
    }

    /**
     * Interface fields initialize in textual order. logBaseUrl is therefore set before eventLogUrl
     * and ceLogUrl append their paths to it.
     */
    String logBaseUrl = initLogBaseUrl();
    String eventLogUrl = logBaseUrl + "collect/event/log?";
    String ceLogUrl = logBaseUrl + "collect/ce/log?";
}
