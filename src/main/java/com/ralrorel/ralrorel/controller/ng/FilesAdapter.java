/*
 * Shows filesystem objects as list rows with an icon, a name and an info line. setItems replaces
 * the backing list, or takes a folder's subitems, and tells the list view to redraw. getView
 * reuses rows through a holder stored in each row's tag and picks icon and name from the object's
 * type code.
 */
package com.ralrorel.ralrorel.controller.ng;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrorel.ralrorel.R;
import com.lanlenex.AOSFilesystemObject;
import com.lanlenex.AOSFolder;
import com.lanlenex.AOSRegularFile;

import java.util.ArrayList;
import java.util.List;

public class FilesAdapter extends BaseAdapter {

	private final Context context;

	
	/**
	 * Can become null through setItems; getCount and getItem then behave as for an empty list.
	 */
	private List<AOSFilesystemObject> items;
	
	public FilesAdapter(Context context) {
		this.context = context;
		this.items = new ArrayList<AOSFilesystemObject>();
		
	}
	
	public void setItems(List<AOSFilesystemObject> subitems) {
		items = subitems;
		// Without this notify the list keeps drawing the old rows.
		notifyDataSetChanged();
	}
	
	public void setItems(AOSFolder folder) {
		// Stores the folder's own list, not a copy, so later changes to it show after the next
		// notify.
		setItems(folder.subitems);
	}
	
	@Override
	public int getCount() {
		int result = 0;
		if (items != null) {
			result = items.size();
		}
		return result;
	}

	@Override
	public Object getItem(int position) {
		Object result = null;
		if (items != null) {
			result = items.get(position);
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		// Stub
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only new rows are inflated and get a holder; recycled rows already carry one in their
		// tag.
		if (null == convertView) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(R.layout.ng_view_file, null);
			ViewHolder holder = new ViewHolder();
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.ng_view_file_icon);
			holder.txtName = (TextView) convertView.findViewById(R.id.ng_view_file_name);
			holder.txtInfo = (TextView) convertView.findViewById(R.id.ng_view_file_info);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		// Defaults used when the type matches no case: folder icon and a placeholder name.
		int image = R.drawable.ng_folder;
		String name = "some name";
		String info = "";
		
		AOSFilesystemObject object = (AOSFilesystemObject) getItem(position);
		
		// Search results share the branches of plain files and folders; every file gets the same
		// unknown icon.
		switch (object.getType()) {
		// regular file
		case AOSFilesystemObject.SEARCH_FILE:
		case AOSFilesystemObject.FILE: {
			AOSRegularFile file = (AOSRegularFile) object;
			image = R.drawable.ng_unknown;
			name = file.getName();
			break;
		}
		// folder
		case AOSFilesystemObject.SEARCH_FOLDER:
		case AOSFilesystemObject.FOLDER: {
			AOSFolder folder = (AOSFolder) object;
			image = R.drawable.ng_folder;
			name = folder.getName();
			break;
		}
		default:
			break;
		}
		
		holder.imgIcon.setBackgroundResource(image);
		holder.txtName.setText(name);
		// Info is empty for every type.
		holder.txtInfo.setText(info);
		
		return convertView;
	}
 
	/**
	 * Holds a row's views so recycled rows skip the findViewById lookups.
	 */
	private final class ViewHolder {
		ImageView imgIcon;
		TextView txtName;
		TextView txtInfo;
	}
}
