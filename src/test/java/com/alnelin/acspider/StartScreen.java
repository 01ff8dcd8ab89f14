/*
 * Launches the start activity under Robolectric and prints the visible text of its view tree to
 * standard output. It then clicks the login view, builds whichever activity that click started
 * from the recorded intent, and prints that screen the same way. Nothing is asserted; the run only
 * reports what the two screens show.
 */
package com.alnelin.acspider;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnelin.acspider.activity.Main_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's run (not a test): opens the launcher activity through the manifest's
 * Application, prints what its screen shows, taps "登录" and prints where it goes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    /**
     * Walks the view tree depth-first. An invisible view cuts off its whole subtree, so its
     * children are skipped even if they are visible themselves. The same indent is passed down, so
     * nested views print at one level.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A text view with empty text but a hint prints the hint in parentheses. A text view with
        // neither is skipped, though its children are still walked if it is a group.
        if (view instanceof TextView && (((TextView) view).getText().length() > 0 || ((TextView) view).getHint() != null)) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " (application "
                + activity.getApplication().getClass().getName() + ")");
        print(activity.getWindow().getDecorView(), "  ");
    }

    @Test
    public void run() throws Exception {
        Main_Activity start = Robolectric.buildActivity(Main_Activity.class).setup().get();
        show(start);
        start.findViewById(R.id.login).performClick();
        // The click only records the intent in the shadow; no activity is created. The next screen
        // is built by hand from the intent's class name and started with that same intent, so it
        // sees the click's extras.
        Intent next = shadowOf(start).getNextStartedActivity();
        System.out.println("tap 登录 -> " + next.getComponent().getShortClassName());
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        show(Robolectric.buildActivity(type, next).setup().get());
    }
}
