/*
 * A RadioGroup that shows a row of radio buttons as dots. setItemCount rebuilds one button per
 * item, styled with itemResId when it is positive. setCheckedItemIndex checks a button by
 * position, and RadioGroup keeps only one checked.
 */
package com.ralrorel.ralrorel.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class DotNavigator extends RadioGroup {
	private int itemCount = 0, itemResId = 0;
	
	public DotNavigator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DotNavigator(Context context) {
		this(context, null);
	}
	
	public int getItemResId() {
		return itemResId;
	}

	/**
	 * Applied only when the buttons are generated, so set it before setItemCount; buttons that
	 * already exist keep their old drawable.
	 */
	public void setItemResId(int itemResId) {
		this.itemResId = itemResId;
	}

	/**
	 * Discards all children, and with them the checked state, then adds itemCount new buttons; a
	 * count of zero or less leaves the group empty.
	 */
	private void generateItems() {
		// remove all previous navigator items
    	this.removeAllViews();

    	// generate navigator views
        for (int i = 0; i < this.itemCount; i++) {
            RadioButton rb = new RadioButton(this.getContext());
            
            // set navigator item style  
            if (itemResId > 0) {
            	rb.setButtonDrawable(itemResId);
			}
        	
            this.addView(rb); 
        }
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
    	
        this.generateItems();
	}

	public int getItemCount() {
		return itemCount;
	}

	/**
	 * Positions outside 0 to getChildCount()-1 are ignored; for example, with 3 items, position 3
	 * does nothing.
	 */
	public void setCheckedItemIndex(int position) {
	    if (position < 0 || position >= this.getChildCount())
	    	return;

	    RadioButton rb = (RadioButton) this.getChildAt(position);
	    if (rb != null)
	        rb.setChecked(true);
	}
}
