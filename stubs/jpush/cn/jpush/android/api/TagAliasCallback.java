// Stand-in for JPush's Android SDK (the push service is not rebuilt here): the callback type of
// JPushInterface.setAliasAndTags, as the app uses it.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
