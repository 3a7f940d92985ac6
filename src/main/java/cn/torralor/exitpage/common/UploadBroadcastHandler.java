/*
 * Handles broadcast intents and starts an UploadThread when the action matches AppConfig's
 * configured action and the type extra is upload_ugc.
 */
package cn.torralor.exitpage.common;

import android.content.Context;
import android.content.Intent;

public final class UploadBroadcastHandler {
    public final void handleUploadBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        // The call is made on the configured action, so a null intent action simply fails the
        // match.
        if (AppConfig.getBroadcastAction(context).equals(action)) {
            String type = intent.getStringExtra("type");
            if ("upload_ugc".equals(type)) {
                new UploadThread(this, context).start();
            }
        }
    }
}
