/*
 * Activity that hosts the podcast settings fragment under a toolbar whose up button closes it. It
 * also offers a static read of the default play mode from the default shared preferences.
 */
package com.mivorio.dev137436.app216468;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;
	
	/**
	 * Returns STREAM when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
	 * stored string is not a PlayerType name.
	 */
	public static PlayerType getDefaultPlayMode(Context context) {
		PlayerType playerType = PlayerType.STREAM;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (sharedPreferences != null)
			playerType = PlayerType.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
		
		return playerType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_preferences_layout);
		
		// Fills the podcast_pref_content container, which setContentView must have created first.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
		
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        
        // The action bar is set up only if the layout has a toolbar, and getSupportActionBar may
        // still return null, which the check below allows for.
        if (toolbar != null)
            setSupportActionBar(toolbar);
 
        ActionBar actionBar = getSupportActionBar();
        
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            actionBar.setTitle(R.string.options_menu_preferences);
        }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	// Up finishes the activity, then the item still goes to the superclass.
	    	case android.R.id.home:
	    		finish();
	    		break;
	    }
	    
	    return super.onOptionsItemSelected(item);
	}		

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Reports each stop of this screen to AdHelper.
		AdHelper.onActivityStop(this);
	}	
}
