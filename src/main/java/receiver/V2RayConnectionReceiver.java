/*
 * Logs the extras of each intent it receives under the V2RayConnection tag and does nothing else.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the V2RAY_CONNECTION_INFO broadcasts; nothing here reads the connection info yet, so it
 * is only logged.
 */
public class V2RayConnectionReceiver extends BroadcastReceiver {
    private static final String TAG = "V2RayConnection";

    @Override
    public void onReceive(Context context, Intent intent) {
        // String.valueOf prints null when the intent has no extras, so the log call never
        // dereferences a missing bundle.
        Log.i(TAG, String.valueOf(intent.getExtras()));
    }
}
