/*
 * Resolves the launcher activity at run time through the package manager rather than naming a
 * class. It then walks the launcher's view tree depth-first and prints each visible text, marking
 * the clickable ones.
 */
package com.lanbetix.addaudiotovideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, from the manifest's launcher activity and prints what
 * its first screen shows. Run by the README's start command; surefire's test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // Class.forName on the component's name, narrowed to Activity, so a change of launcher in
        // the manifest needs no change here.
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                launch).setup().get();
        System.out.println("Started " + launch.getComponent().getShortClassName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown skips text inside hidden parents; a Button is a TextView, so it prints here with
        // the [button] mark.
        if (view instanceof TextView && view.isShown()) {
            System.out.println((view.isClickable() ? "[button] " : "") + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
