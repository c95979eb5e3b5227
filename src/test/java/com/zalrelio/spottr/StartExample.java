package com.zalrelio.spottr;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start example (README): a new Facebook user signs in on the launcher, and the screen that
 * opens next is printed with its texts. Run with `mvn test -Dtest=StartExample` once the backend
 * is up; its name keeps it out of the default test run.
 */
public class StartExample extends BackendTest {

    @Test
    public void signInAndShowTheNextScreen() throws Exception {
        facebookUser("Sam Start", unique("sam") + "@example.org");
        Intent next = signInThroughLauncher();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity shown = Robolectric.buildActivity(screen, next).setup().get();
        System.out.println("Screen after sign-in: " + shown.getClass().getName());
        print(shown.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
