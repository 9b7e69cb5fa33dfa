package com.bellaro.ApplaudeSounds;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through setContentView(), titles the action
 * bar, offers Up where the parent screen is reachable and hands the bar's colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells which theme family the app runs with. */
    static class ThemeHelper {

        /** Whether the app's theme name contains the given family name, e.g. "material". */
        boolean isTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase().contains(name.toLowerCase());
        }
    }

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** Called when an ad may be loaded after the screen has shown. */
    public void onDelayedAdLoad() {
    }

    /** Called with the action bar's background and text colours; -1 means none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null && isParentReachable()) bar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtil.getThemeColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        ActionBar bar = getSupportActionBar();
        if (bar != null) bar.setTitle(titleRes);
    }

    /** Finishes building the options menu the screen inflated. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateCommon) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
