// Stand-in for the support library's android.support.v7.app.ActionBar: wraps the platform action bar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setTitle(CharSequence title) { bar.setTitle(title); }

    public void setTitle(int resId) { bar.setTitle(resId); }

    public void setDisplayShowTitleEnabled(boolean show) { bar.setDisplayShowTitleEnabled(show); }

    public void setDisplayHomeAsUpEnabled(boolean show) { bar.setDisplayHomeAsUpEnabled(show); }

    public void setDisplayShowHomeEnabled(boolean show) { bar.setDisplayShowHomeEnabled(show); }
}
