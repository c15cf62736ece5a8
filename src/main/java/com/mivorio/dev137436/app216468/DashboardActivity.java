/*
 * Fills the list from the dashboard_entries string array and, on each tap, shows an interstitial
 * whose action then opens the tapped entry. Positions are matched by index, so the array's order
 * must stay in step with the switch in open.
 */
package com.mivorio.dev137436.app216468;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's entries and opens the one tapped, through an interstitial.
 */
public class DashboardActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
    private final Interstitial interstitial = new Interstitial();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets the layout through setContentView, which findViewById below
        // needs.
        super.onCreate(savedInstanceState);
        ListView list = (ListView) findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_entries)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The action is handed to the interstitial instead of running at once; when it runs
        // depends on that helper.
        interstitial.showInterstitial(this, new Runnable() {
            @Override
            public void run() {
                // position is captured from onItemClick, which is why it is declared final there.
                open(position);
            }
        });
    }

    private void open(int position) {
        switch (position) {
            case 0:
                startActivity(new Intent(this, Custompage463140.class));
                break;
            case 1:
                new Market128146().runIntent(this);
                break;
            case 2:
                new Market42113().runIntent(this);
                break;
            case 3:
                new Market56797().runIntent(this);
                break;
            case 4:
                startActivity(new Intent(this, Radio23744.class));
                break;
            case 5:
                startActivity(new Intent(this, PodcastPreferences.class));
                // A position above 5 opens nothing.
                break;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }
}
