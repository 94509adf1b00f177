// Stand-in for androidx.appcompat's AppCompatActivity, which Maven Central does not serve: the
// framework's own Activity, with the one member the app calls.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    /**
     * Unlike androidx, each call makes a new wrapper.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
