package cn.torralor.exitpage.cache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Request parameters in the order they were added, as a URL-encoded query or form body.
 */
public final class FormParams {
    /**
     * A list, not a map, so pairs keep the order they were added in and a repeated key is sent
     * each time.
     */
    private final ArrayList<String[]> pairs = new ArrayList<String[]>();

    /**
     * A null value is sent as an empty one.
     */
    public final void add(String key, String value) {
        pairs.add(new String[] {
                key, value == null ? "" : value
        });
    }

    /**
     * "k=v&k=v" with keys and values encoded as UTF-8; "" when nothing was added.
     */
    public final String toQueryString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (String[] pair : pairs) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // URLEncoder writes a space as "+", as form bodies expect. An empty value still
                // gives "k=".
                sb.append(URLEncoder.encode(pair[0], "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(pair[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch is not reached in practice.
            e.printStackTrace();
        }
        return sb.toString();
    }
}
