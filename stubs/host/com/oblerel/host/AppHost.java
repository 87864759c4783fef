// Stand-in for the device that hosts the app (launcher and activity manager), under Robolectric:
// it launches an activity as the launcher does, starts each activity that the app asks for, lets
// the main looper's clock run in step with real time, and prints what each screen shows.
package com.oblerel.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {

    /** The activity started last. */
    public static Activity current;

    /** Launches the activity with the launcher's intent. */
    public static Activity launch(Class<? extends Activity> activity) {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), activity));
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // current keeps a finished activity; nothing returns to the activity below it as a
            // back stack would, and results of startActivityForResult are never delivered back.
            current = Robolectric.buildActivity(type, intent).setup().get();
            return current;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the clock run until the condition holds or the time is up, starting each activity that
     * the app asks for. Returns the activity started last.
     */
    public static Activity runUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !condition.call()) {
            runClock(50);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Only intents with a component are started; an implicit intent is dropped here, where
            // the activity manager would resolve it to a matching activity.
            if (next != null && next.getComponent() != null) {
                start(next);
            }
        }
        return current;
    }

    /** Advances the main looper's clock by the given time, in step with real time. */
    public static void runClock(long millis) {
        for (long done = 0; done < millis; done += 25) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** What the activity's window shows: its texts, images and the dialog on top of it. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        describe(activity.getWindow().getDecorView(), out, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("  [dialog]\n");
            describe(dialog.getWindow().getDecorView(), out, "    ");
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            out.append(indent).append("[输入] ").append(edit.getText().length() > 0 ? edit.getText() : edit.getHint()).append('\n');
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) out.append(indent).append(text).append('\n');
        } else if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable() != null ? ((ImageView) view).getDrawable() : view.getBackground();
            int res = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
            out.append(indent).append("[图片 ").append(res > 0 ? view.getResources().getResourceEntryName(res) : drawable == null ? "空" : "已加载").append("]\n");
        }
        if (view instanceof ViewPager) {
            ViewPager pager = (ViewPager) view;
            out.append(indent).append("(第").append(pager.getCurrentItem() + 1).append('/').append(pager.getAdapter() == null ? 0 : pager.getAdapter().getCount()).append("页)\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // a pager shows only its current page
                if (!(view instanceof ViewPager) || child.getLeft() == view.getScrollX()) describe(child, out, indent + "  ");
            }
        }
    }
}
