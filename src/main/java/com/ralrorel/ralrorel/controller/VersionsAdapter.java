package com.ralrorel.ralrorel.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrorel.ralrorel.R;
import com.lanlenex.AOSFilesystemObject;
import com.lanlenex.AOSFolder;
import com.lanlenex.ApiHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class VersionsAdapter extends BaseAdapter {

	public static class Version implements Comparable<Version> {
		public Date Version = null;
		public String Size = null;
	
		/**
		 * @param _version
		 * @param size
		 */
		Version(Date _version, String size) {
			Version = _version;
			Size = size;
		}

		/**
		 * Orders oldest first by date; a null date on either side throws.
		 */
		public int compareTo(Version another) {
			return Version.compareTo(another.Version);
		}
	};
	
	public static class SelectedItem implements Comparable<SelectedItem>{
		public AOSFilesystemObject item = null;
		public boolean selected = false;
		public Bitmap thumb = null;
		public boolean transparent = false;

		/**
		 * @param _item
		 * @param _selected
		 */
		SelectedItem(AOSFilesystemObject _item, boolean _selected) {
			item = _item;
			selected = _selected;
		}

		public int compareTo(SelectedItem another) {
			return item.compareTo(another.item);
		}
	}

    public static class FolderFirstComparator implements Comparator<SelectedItem>
    {
    
        public int compare(SelectedItem object1, SelectedItem object2)
        {
           // Items of the same concrete class keep their natural order; otherwise folders sort
           // before any other kind of item.
           if (object1.item.getClass().equals(object2.item.getClass()))
               return object1.item.compareTo(object2.item);
            else
        	if (object1.item instanceof AOSFolder)
        	    return -1;
            else 
                if (object2.item instanceof AOSFolder)
        	        return 1;
            
            // Two different classes where neither is an AOSFolder fall back to the natural order
            // of the items.
            return object1.item.compareTo(object2.item);
        }

    }
    
	private AOSModel model = null;
	
	/**
	 * Inflater for the view from Adapter
	 */
	private LayoutInflater inflater;

	/**
	 * The resource id for the layout file of every row
	 */
	private int listResource;
	
	private List<Version> data;

	Context context;

	static class ViewHolder {
		TextView versionText;
		TextView sizeText;
	}

	/**
	 * Default Constructor Prepare the inflater
	 * 
	 * @param context
	 *            The context the adapter was created in
	 * @param listResource
	 *            The resource id for the layout file of every row
	 * @param data
	 *            The data array the adapter shows in the list
	 */
	public VersionsAdapter(Context context, int listResource, List<Version> data) {
		// Extract inflater service and create inflater
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Set resources to properties
		this.listResource = listResource;
		// The list is shared with the caller, so later changes on either side show up in both.
		this.data = data;
		this.context = context;
		model = AOSModel.getInstance();
		context.getResources();
	}

	/**
	 * Return the amount of items the list should publish
	 */
	public int getCount() {
		return this.data.size();
	}

	/**
	 * Return a item from a specific position
	 */
	public Version getItem(int position) {

		return data.get(position);
	}

	/**
	 * Return a item id from a specific position
	 */
	public long getItemId(int position) {
		// Every row reports id 0, so the list cannot tell rows apart by id.
		return 0;
	}

	/**
	 * Create a table row of the list
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// If row was not created yet, make a new instance otherwise use existing row
		if (convertView == null) {
			// Save the created row, to make get easier in future
			convertView = inflater.inflate(listResource, null);
			// create holder for performance
			holder = new ViewHolder();
			
			// and store it's elements
			holder.versionText = (TextView) convertView.findViewById(R.id.versionTextView);
			holder.sizeText = (TextView) convertView.findViewById(R.id.versionFileSizeTextView);
			convertView.setTag(holder);

		} else {
			// A recycled row always carries the holder set when it was inflated.
			holder = (ViewHolder) convertView.getTag();
		}
		
		Version version = data.get(position);
		Date localVersionDate = ApiHelper.convertGreenwichToLocal(version.Version);
		// The date is shifted from Greenwich to local time first, then shown with the device's own
		// date and time formats, joined by a space.
		holder.versionText.setText(DateFormat.getDateFormat(context).format(localVersionDate) + " " + DateFormat.getTimeFormat(context).format(localVersionDate));
		// The empty-string prefix turns a null size into the text "null" rather than throwing.
		holder.sizeText.setText("" + version.Size);

		return convertView;

	}

	/*
	 * Clear the list and the content is inside
	 */
	public void clear() {
		// This clears the caller's list in place, since the adapter keeps the list it was given
		// rather than a copy.
		this.data.clear();
	}

	/**
	 * Add a new item to the list
	 * 
	 * @param _item
	 *            The new item
	 */
	public void add(Version _item) {
		this.data.add(_item);
	}
	
	public void sort(FolderSortModes folderSortMode) {
		// The sort mode is not used; versions always sort oldest first through Version.compareTo.
		Collections.sort(this.data);
	}


}
