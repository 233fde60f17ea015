/* Stand-in for androidx.appcompat's AppCompatActivity (AndroidX is not served here):
 * a framework Activity whose support action bar wraps the framework one. */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
