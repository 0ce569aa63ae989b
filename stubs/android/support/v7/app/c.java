/*
 * Stand-in for the support library's activity with an action bar. e() gives the delegate,
 * whose a() installs a support Toolbar above the content as the activity's action bar on first use;
 * content set afterwards goes below that bar.
 */
package android.support.v7.app;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

public class c extends AppCompatActivity {

    private Delegate delegate;
    private LinearLayout frame;

    public Delegate e() {
        if (delegate == null) {
            delegate = new Delegate();
        }
        return delegate;
    }

    @Override
    public void setContentView(View view) {
        if (frame == null) {
            super.setContentView(view);
            return;
        }
        // The bar stays as the first child; the content below it is replaced.
        if (frame.getChildCount() > 1) {
            frame.removeViewAt(1);
        }
        frame.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public final class Delegate {

        private a bar;

        public a a() {
            if (bar == null) {
                Toolbar toolbar = new Toolbar(c.this);
                frame = new LinearLayout(c.this);
                frame.setOrientation(LinearLayout.VERTICAL);
                frame.addView(toolbar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                c.super.setContentView(frame);
                setActionBar(toolbar);
                bar = new a(getActionBar());
            }
            return bar;
        }
    }
}
