package com.quasavo.excelsms;

import android.content.Intent;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void start() {
        ActivityController<MainNewActivity> c = Robolectric.buildActivity(MainNewActivity.class).setup();
        MainNewActivity a = c.get();
        ShadowLooper.idleMainLooper();
        dump(a.getWindow().getDecorView(), "");
        int[] ids = {R.id.radio2, R.id.radio3, R.id.radio4};
        for (int id : ids) {
            a.findViewById(id).performClick();
            ShadowLooper.idleMainLooper();
            System.out.println("=== tab " + a.getActionBar().getTitle());
            dump(a.findViewById(R.id.content), "");
        }
    }

    static void dump(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) System.out.println(ind + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}
