/*
 * Shows R.array.home_entries as a plain text list and maps the tapped position to a screen or a
 * store link. The base MivorioActivity sets the layout through setContentView() and records a
 * "Home" page view on each start.
 */
package com.mivorio.dev137436.app256767;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the app's screens and the store links, and opens the one tapped.
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener
{
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.home_activity);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Home";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(ArrayAdapter.createFromResource(this, R.array.home_entries, android.R.layout.simple_list_item_1));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Positions follow R.array.home_entries.
        switch (position)
        {
            // Cases 2 and 3 open store links through runIntent instead of starting one of this
            // app's screens. A position past 4 matches no case and does nothing.
            case 0:
                startActivity(new Intent(this, Radio28422.class));
                break;
            case 1:
                startActivity(new Intent(this, YouTubeChannelActivity.class));
                break;
            case 2:
                new Market41963().runIntent(this);
                break;
            case 3:
                new Market56789().runIntent(this);
                break;
            case 4:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
        }
    }
}
