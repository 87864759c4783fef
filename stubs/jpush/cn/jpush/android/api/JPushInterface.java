// Stand-in for JPush's Android SDK (the push service is not rebuilt here): it logs each call and
// answers the alias callback with success, so the app's code runs; nothing is kept or pushed.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.Set;

public class JPushInterface {
    private static final String TAG = "JPush";

    public static void init(Context context) {
        Log.i(TAG, "init " + context.getPackageName());
    }

    /** Logs the alias and tags and answers the callback with code 0 (success). */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
        Log.i(TAG, "alias=" + alias + " tags=" + tags);
        if (callback != null) {
            // Here the callback always gets 0 at once, on the caller's thread; JPush answers later
            // and may report failure.
            callback.gotResult(0, alias, tags);
        }
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause " + context.getClass().getSimpleName());
    }
}
