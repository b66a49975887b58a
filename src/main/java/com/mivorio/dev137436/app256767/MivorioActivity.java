package com.mivorio.dev137436.app256767;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout through setContentView(), makes the layout's toolbar
 * the action bar, starts the analytics session, records a page view on every start and takes Up
 * to the parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    protected Toolbar toolbar;

    /**
     * Sets the screen's layout; onCreate calls it before looking up the toolbar.
     */
    protected abstract void setContentView();

    /**
     * The activity type sent with each page view.
     */
    protected abstract String getActivityTypeForAnalytics();

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * True when the screen colours its window itself.
     */
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A detail screen shows Up, which closes it, even without a reachable parent.
     */
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * When true, Up starts the first screen getParentClassNamesArray names.
     */
    protected boolean isParentReachable()
    {
        return false;
    }

    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }

    /**
     * Fully-qualified class names of the screens Up may return to, first one found wins.
     */
    public String[] getParentClassNamesArray()
    {
        return null;
    }

    /**
     * Called once the screen's views exist, with the toolbar's background colour (-1 when it has
     * none) and the colour to draw on it (-1: take it from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int swatch, int toolbarColor)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled())
        {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
            }
        }

        // One session a run: Analytics.SessionListener records the launch when the session starts.
        if (!Analytics.isAnalyticsEnabled())
        {
            com.flurry.android.a.a(getApplicationContext(), new Analytics.SessionListener());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Runs after the subclass's onCreate, so the views it adds there can take the colours.
        if (toolbar != null)
        {
            int swatch = -1;
            if (toolbar.getBackground() instanceof ColorDrawable)
            {
                swatch = ((ColorDrawable) toolbar.getBackground()).getColor();
            }
            onToolbarSwatchReady(swatch, -1);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Analytics.trackPageView(getActivityTypeForAnalytics());
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        ActivityTracker.onActivityStopped(this);
    }

    protected void setToolbarTitle(int resId)
    {
        // AppCompatActivity hands the title on to the support action bar.
        setTitle(resId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu once it has inflated its own items. The base adds no
     * items of its own, so the flag changes nothing here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            Intent parent = isParentReachable() ? getParentIntent() : null;
            if (parent != null)
            {
                startActivity(parent);
                finish();
                return true;
            }
            if (isDetailActivity())
            {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private Intent getParentIntent()
    {
        String[] names = getParentClassNamesArray();
        if (names != null)
        {
            for (String name : names)
            {
                try
                {
                    return new Intent(this, Class.forName(name)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                catch (ClassNotFoundException e)
                {
                    // not in this app: try the next name
                }
            }
        }
        return null;
    }

    /**
     * Tells whether the app's theme belongs to a family of themes.
     */
    public static class ThemeChecker
    {
        /**
         * "material", the one family the app asks about: the theme is built on the platform's
         * Material theme (AppCompat's are), which defines android:colorPrimary.
         */
        public boolean isTheme(Context context, String name)
        {
            return "material".equals(name)
                    && context.getTheme().resolveAttribute(android.R.attr.colorPrimary, new TypedValue(), true);
        }
    }
}
