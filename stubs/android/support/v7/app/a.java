/*
 * Stand-in for the support library's action bar: hands each call on to the framework ActionBar.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class a {

    private final ActionBar bar;

    a(ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the custom view. */
    public void a() {
        bar.setDisplayShowCustomEnabled(true);
    }

    /** Shows the title or not. */
    public void a(boolean show) {
        bar.setDisplayShowTitleEnabled(show);
    }

    /** Hides the home icon. */
    public void b() {
        bar.setDisplayShowHomeEnabled(false);
    }

    /** Hides the up arrow. */
    public void c() {
        bar.setDisplayHomeAsUpEnabled(false);
    }

    /** Sets the custom view; its parent is then the bar's Toolbar. */
    public void a(View view) {
        bar.setCustomView(view);
    }

    public void a(Drawable background) {
        bar.setBackgroundDrawable(background);
    }

    /** The bar's height. */
    public int e() {
        return bar.getHeight();
    }
}
