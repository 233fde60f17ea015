/* Stand-in for androidx.appcompat's ActionBar: the members the app calls, handed on to the framework action bar. */
package androidx.appcompat.app;

import android.graphics.drawable.Drawable;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void hide() { bar.hide(); }

    public void show() { bar.show(); }

    public void setBackgroundDrawable(Drawable d) { bar.setBackgroundDrawable(d); }

    public void setDisplayHomeAsUpEnabled(boolean enabled) { bar.setDisplayHomeAsUpEnabled(enabled); }

    public void setElevation(float elevation) { bar.setElevation(elevation); }

    public void setTitle(int resId) { bar.setTitle(resId); }

    public void setTitle(CharSequence title) { bar.setTitle(title); }
}
