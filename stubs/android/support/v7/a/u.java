// Stand-in for the support library's activity, which no registry here serves: a plain
// android.app.Activity whose f() hands out its framework action bar.
package android.support.v7.a;

import android.app.Activity;

public class u extends Activity {
    public a_2 f() {
        return new a_2(getActionBar());
    }
}
