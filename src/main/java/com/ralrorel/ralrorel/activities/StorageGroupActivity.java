/*
 * Hosts the storage tab as a TabGroupActivity whose first child is the box list. Back presses and
 * the options menu are routed by the number of child activities: under two they go to the model's
 * box browser, exactly two to its online browser, and deeper stacks use the group's own handling.
 */
package com.ralrorel.ralrorel.activities;

import android.content.Intent;
import android.os.Bundle;

import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.helpers.AppHelper;

public class StorageGroupActivity
    extends TabGroupActivity 
{
    private static final String BoxActivityId    = "BoxActivity";
	private AOSModel model;
	

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        startChildActivity(BoxActivityId, new Intent(this, BoxListActivity.class));
        
		model = AOSModel.getInstance();
		// Without a model instance the app is sent through login again, although the child
		// activity has already been started.
		if (model == null)
		{
			AppHelper.reloginApp(this);
		}
    }
   
	@Override
    public void onBackPressed() 
    {
		if (activities.size() < 2)
			model.getBoxBrowser().onBackPressed();
		else if (activities.size() == 2)
			model.getOnlineBrowser().onBackPressed();
		else if (activities.size() > 2)
			super.onBackPressed();
    }    
	
    @Override
    public void openOptionsMenu()
    {
    	if (activities.size() < 2)
    		model.getBoxBrowser().openOptionsMenu();
    	else if (activities.size() == 2)
    		model.getOnlineBrowser().openOptionsMenu();
    	else if (activities.size() > 2)
    		super.openOptionsMenu();
    }
}
