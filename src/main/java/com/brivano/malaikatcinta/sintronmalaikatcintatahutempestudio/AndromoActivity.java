package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the audio screens: it sets the screen's content through {@link #setContentView()},
 * makes the toolbar the action bar, offers Up navigation to a parent screen, hands the screen the
 * toolbar theme's colours, and gives it a moment after start-up to load its ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Ads are loaded a moment after the screen is up, so they don't hold up its start. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /** Tells whether a screen can go Up to one of the parent screens it names. */
    public static class ReachabilityChecker {
        /**
         * True when the app has the given look ("material", the AppCompat look, is the only one it
         * has) and one of the screen's parent class names is an activity of the app.
         */
        public boolean isReachable(AndromoActivity activity, String group) {
            return "material".equals(group) && findParent(activity) != null;
        }
    }

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Class names of the screens this one goes Up to, the first reachable one first. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen always offers Up. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Whether the status bar takes the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Gives the screen the toolbar theme's primary and accent colours once its views are up. */
    protected void onToolbarSwatchReady(int primary, int accent) {
    }

    /** Called a moment after start-up; screens load their ads here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int primary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        int accent = -1;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accent = ThemeUtils.resolveColor(ThemeUtils.getThemedContext(this, toolbarTheme), R.attr.colorAccent);
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(primary);
        }
        onToolbarSwatchReady(primary, accent);
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    public void setToolbarTitle(int titleResId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleResId);
        }
        else {
            setTitle(titleResId);
        }
    }

    /** Finishes an options menu the screen inflated, tinting its icons with the toolbar's colour if asked. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            int color = ThemeUtils.getPrimaryTextColor(toolbarTheme != 0 ? ThemeUtils.getThemedContext(this, toolbarTheme) : this);
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parent = findParent(this);
        if (item.getItemId() == android.R.id.home && parent != null) {
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent class name that is an activity of this app, or null. */
    private static String findParent(AndromoActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                return name;
            }
            catch (PackageManager.NameNotFoundException e) {
                // Not a screen of this app.
            }
        }
        return null;
    }
}
