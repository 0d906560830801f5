/*
 * Builds a row of four image buttons tagged magicfolder, pinned, storage and settings. A click
 * marks that button selected and switches the attached TabHost to the tab with the same tag.
 * initialize must run before any click, because it stores the TabHost and AOSModel the click
 * handler uses. setSpecialLayout then sizes the bar and buttons for the current UI mode.
 */
package com.ralrorel.ralrorel.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.activities.FileBrowserActivity;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.FileBrowserController;
import com.ralrorel.ralrorel.helpers.TabletUIHelper;

/**
 * TabNavigator class is the ViewGroup (LinearLayout) that holds the tab buttons (only icons)
 * and switches the attached TabHost when one of them is clicked.
 *
 */
public class TabNavigator extends LinearLayout {

	public TabNavigator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TabNavigator(Context context) {
		this(context, null);
	}
	
	private int itemResId = 0;
	public int getItemResId() {
		return itemResId;
	}
	public void setItemResId(int itemResId) {
		this.itemResId = itemResId;
	}
	
	private AOSModel model = null;
	private TabHost tabHost = null;

	/**
	 * The order of these calls is the left-to-right order of the tabs. If one addButton throws,
	 * the exception is printed and the remaining buttons are not added.
	 */
	private void generateItems(TabletUIHelper.UISizeMode size) {
		removeAllViews();
		
		try {
			addButton(R.drawable.tab_magic, R.string.magic_folder, "magicfolder");
			addButton(R.drawable.tab_pinned, R.string.pinned, "pinned");
			addButton(R.drawable.tab_storage, R.string.storage, "storage");
			addButton(R.drawable.tab_settings, R.string.settings, "settings");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private ImageButton addButton(int imgResId, int textResId, String tag) {
		ImageButton button = new ImageButton(getContext());
		// A width of 0 with weight 1 gives every button an equal share of the row.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		
		button.setLayoutParams(lp);
		button.setImageDrawable(getContext().getResources().getDrawable(imgResId));
		button.setPadding(0, 0, 0, 0);
		button.setBackgroundResource(R.drawable.tab_background);
		// Clicks switch tabs by this tag, so it must equal a tab tag in the TabHost.
		button.setTag(tag);
		button.setScaleType(ImageView.ScaleType.CENTER);
		
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This is read before setCurrentTabByTag, which changes the current tag and would
				// make every click look like a repeat.
				final boolean isSameTab = v.getTag().equals(tabHost.getCurrentTabTag());
				
				unselectAllButtons();
				v.setSelected(true);
				
				tabHost.setCurrentTabByTag((String)v.getTag());
				
				if (isSameTab)
				{
					Log.d(TabNavigator.class.getSimpleName(), String.format("Clicked on the same tab: %s", v.getTag()));

					// Only a repeat click on magicfolder does anything more; the other tabs stop
					// here.
					if (!v.getTag().equals("storage")) {
						if (v.getTag().equals("magicfolder")) {
							// Reset the magic folder browser to its root
							model.setMagicBrowsingHome();
							FileBrowserController controller = model.getMagicBrowserController();
							controller.setMultiselectionMode(false);
							
							// The path and folder name are reset before listRefresh, so the reload
							// and setTitle use the root values.
							controller.setCurrentPath("/SYNC:/");
							controller.setCurrentFolder("Magic Folder");
							FileBrowserActivity browser = (FileBrowserActivity)model.getMagicBrowser();
							browser.listRefresh(false, true);
							browser.setTitle(controller.getCurrentFolder());
						}
					}
				}				
			}
		});
		
		addView(button);
		
		return button;
	}
	
	private void unselectAllButtons()
	{
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setSelected(false);
	}
	
	public void initialize(TabHost _tabHost, TabletUIHelper.UISizeMode size, AOSModel _model) {
		tabHost = _tabHost;
		model = _model;
		removeAllViews();
		generateItems(size);
	}
	
	/**
	 * Goes through performClick, so selection and tab switching follow the same path as a tap. A
	 * button that is already selected is skipped, so the same-tab reset never fires from here.
	 */
	public void setSelected(String tag)
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			if (tag.equals(getChildAt(i).getTag()) && !getChildAt(i).isSelected()) 
				getChildAt(i).performClick();
		}
	}
	
	public int setSpecialLayout(boolean stretchToWidth, int panelWidth, TabletUIHelper.UIInfo curUIInfo)
	{
		int buttonSize = -1;
		if (stretchToWidth) {
			// The cast requires the bar's parent to supply LinearLayout.LayoutParams.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)getLayoutParams();
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			lp.setMargins(0, 0, 0, 0);
			setLayoutParams(lp);
			
			// When stretched, the buttons share the full width equally, each is as tall as the tab
			// button size with a right margin, and the method returns -1.
			for (int i = 0; i < getChildCount(); i++) {
				lp = new LinearLayout.LayoutParams(0, curUIInfo.getTabButtonSize(), 1);
				lp.setMargins(0, 0, curUIInfo.getTabButtonMargin(), 0);
				getChildAt(i).setLayoutParams(lp);
			}
		} else {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)getLayoutParams();
			lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			lp.setMargins(0, 0, 0, 0);
			setLayoutParams(lp);
			
			// When not stretched, every button becomes a square of the tab button size, and that
			// size is returned.
			buttonSize = curUIInfo.getTabButtonSize();
			setSizeForAllButtons(this, buttonSize, buttonSize, 0, 0, curUIInfo.getTabButtonMargin(), 0);
		}
		
		return buttonSize;
	}
	
	public static void setSizeForAllButtons(ViewGroup group, int w, int h, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
		for (int i = 0; i < group.getChildCount(); i++) {
			// Inside a LinearLayout subclass, LayoutParams means LinearLayout.LayoutParams. The
			// params are changed in place and set back so the child is laid out again.
			LayoutParams params = (LayoutParams)group.getChildAt(i).getLayoutParams();
			params.width = w;
			params.height = h;
			params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
			group.getChildAt(i).setLayoutParams(params);
		}
	}
}
