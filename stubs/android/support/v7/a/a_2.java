// Stand-in for the support library's action bar, which no registry here serves: it hands
// the calls Main makes on to the framework's android.app.ActionBar.
package android.support.v7.a;

import android.app.ActionBar;

public class a_2 {
    private final ActionBar actionBar;

    a_2(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void a(boolean showHome) {
        actionBar.setDisplayShowHomeEnabled(showHome);
    }

    public void a(int resId) {
        actionBar.setIcon(resId);
    }
}
