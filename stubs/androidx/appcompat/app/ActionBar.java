// Stand-in for androidx.appcompat's ActionBar: hands on to the framework's own action bar.
package androidx.appcompat.app;

/**
 * Concrete here; androidx's ActionBar is abstract.
 */
public class ActionBar {
    public final android.app.ActionBar bar;

    public ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void hide() {
        bar.hide();
    }
}
