/*
 * Screen with two buttons that free local space: one clears the cache and the other clears pinned
 * (favorite) files, each followed by a confirmation message. If no model instance exists yet, it
 * creates one from the application context instead of starting a relogin.
 */
package com.ralrorel.ralrorel.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.helpers.AppHelper;

public class ManageSpaceActivity extends AppActivity {
	/** Debug setting */
	private static final String TAG = "BoxListActivity";
	private AOSModel model;

	/** Views */
	private Button clearCache = null;
	private Button clearFavorites = null;
    
    private SharedPreferences preferences = null;
	
    @Override
	public void onCreate(Bundle _savedInstanceState) {
    	Log.w(TAG, "onCreate " + this.toString());

        super.onCreate(_savedInstanceState);
        
        setContentView(R.layout.managespace);

        model = AOSModel.getInstance();
		if ( model == null ) {
			// Unlike the other screens, a missing model is created here, so both buttons always
			// have a model to call.
			model = AOSModel.getInstance( getApplicationContext() );
		}
		
        clearCache = (Button) findViewById(R.id.clearCache); 		// Clear Cache
        clearFavorites = (Button) findViewById(R.id.clearFavorites);// Clear Favorites

		clearCache.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				model.clearCache();
				AppHelper.showMessage(ManageSpaceActivity.this, R.string.cache_cleared);
			}
		});
		
		clearFavorites.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	// get the preferences
		    	preferences = model.getAppPreffs();
				model.clearPinnedFiles();
				AppHelper.showMessage(ManageSpaceActivity.this, R.string.favorites_cleared);
			}
		});   
    }
}
