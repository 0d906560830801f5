/*
 * Backs a file browser list or grid by wrapping each filesystem object in a SelectedItem that
 * carries selection, thumbnail, transparency and downloading state, and binding those entries into
 * reusable row views. getView calls bindData, which first calls initializeView to pick the list or
 * grid layout via getListMode and to set uiElementInfo, then fills in name, size, description,
 * icon, favorite mark, checkbox and progress marker. Descriptions come either from relative-age
 * text built by the two description helpers or from upload and download status. The adapter keeps
 * the list reference it was given and edits it in place through add, delete, clear, sort and the
 * per-name setters.
 */
package com.ralrorel.ralrorel.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.format.DateFormat;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.helpers.BitmapsCache;
import com.ralrorel.ralrorel.helpers.Log;
import com.ralrorel.ralrorel.helpers.TabletUIHelper;
import com.lanlenex.AOSFilesystemObject;
import com.lanlenex.AOSFolder;
import com.lanlenex.AOSRegularFile;
import com.lanlenex.AOSSearchFile;
import com.lanlenex.ApiHelper;
import com.lanlenex.FileUtilities;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The entry list is the one passed to the constructor, so the caller and the adapter see the same
 * contents; positions used by getView, isSelected and hasThumb index straight into it.
 */
public class FileListAdapter extends BaseAdapter {
		private final List<SelectedItem> data;
		/**
		 * Natural ordering delegates to the wrapped object's compareTo, so sort with
		 * ALPHABETICALLY orders entries exactly as the filesystem objects order themselves.
		 */
		public static class SelectedItem implements Comparable<SelectedItem>{
			public AOSFilesystemObject item = null;
			public boolean selected = false;
			/**
			 * Bitmap decoded by setImageForItem; it is recycled and dropped by clear, so it must
			 * not be used after the adapter has been cleared.
			 */
			public Bitmap thumb = null;
			/**
			 * When true, bindData draws the icon at alpha 127 instead of 255, about half opacity.
			 */
			public boolean transparent = false;
			/**
			 * Set through setDownloadingForItem; only for pinned files does it switch the
			 * description to download status and turn on the progress marker.
			 */
			public boolean downloading = false;
			SelectedItem(AOSFilesystemObject _item, boolean _selected){
				this.item = _item;
				this.selected = _selected;
			}

			@Override
			public int compareTo(SelectedItem another) {
				return this.item.compareTo(another.item);
			}

			

		}

		
		
		private String                          searchText;
		/**
		 * A single span instance shared by every highlighted row; the colour is an ARGB int with
		 * alpha 0xFA.
		 */
		private BackgroundColorSpan             searchHighlightBackground = new BackgroundColorSpan(0xFAC0C0FE);
		private final LayoutInflater            inflater;
		private final int                       listResource;
		private final int                       gridResource;
		/**
		 * Element metrics for the current mode, set as a side effect of initializeView and then
		 * read by bindData for the thumbnail background, so bindData depends on initializeView
		 * having run first.
		 */
		private TabletUIHelper.UIElementInfo	uiElementInfo;
		Context 								context;
		
		private static final String                     TAG = "FileListAdapter";
		
		public static final int                         LIST_MODE = 0;
		public static final int                         THUMB_MODE = 1;
		
		/**
		 * Mode requested through setListMode; getListMode may override it, so read the mode
		 * through getListMode rather than this field.
		 */
		private int                                     _listMode = LIST_MODE;

		private AOSModel								model = null;
		FileBrowserController controller = null;

		private boolean                                 MultiselectionMode = false;
		
		private boolean                                 showFavorites = true;
		
		/**
		 * Besides storing its arguments, the constructor fills the static extension arrays from
		 * resources, so they are shared by all instances and stay null until the first adapter has
		 * been built with non-null resources.
		 */
		public FileListAdapter(Context context, int listResource, int gridResource, List<SelectedItem> data, FileBrowserController controller) {
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.listResource = listResource;
			this.gridResource = gridResource;
			this.data = data;
			this.context = context;
			model = AOSModel.getInstance();
			this.controller = controller;
			
			final Resources resources = context.getResources();
	        if (resources != null)
	        {
	        	audio_extensions = resources.getStringArray(R.array.audio);
	        	video_extensions = resources.getStringArray(R.array.video);
	        	web_extensions = resources.getStringArray(R.array.web);
	        	image_extensions = resources.getStringArray(R.array.image);
	        }	
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position).item;
		}

		/**
		 * Two entries match when their names are equal and both are regular files or both are
		 * folders; an object that is neither kind never matches, even when the names agree.
		 */
		public boolean contains(AOSFilesystemObject _item)
		{
			for (SelectedItem item : data) {
				if(
						(item.item.getName().equals(_item.getName()))
						&& (
								(item.item instanceof AOSRegularFile && _item instanceof AOSRegularFile)
								||(item.item instanceof AOSFolder && _item instanceof AOSFolder)
								)
				){
					return true;
				}
			}  return false;
		}
		
		/**
		 * Uses the same name-plus-kind match as contains and returns the first matching entry, or
		 * null when nothing matches.
		 */
		public SelectedItem getItem(AOSFilesystemObject _item)
		{
			for (SelectedItem item : data) {
				if(
						(item.item.getName().equals(_item.getName()))
						&& (
								(item.item instanceof AOSRegularFile && _item instanceof AOSRegularFile)
								||(item.item instanceof AOSFolder && _item instanceof AOSFolder)
								)
						){
					return item;
				}
			}  
			return null;
		}
		
		/**
		 * Matches by equals and removes only the first hit; returning straight after remove keeps
		 * the for-each loop from going on over a list that was changed under it.
		 */
		public boolean deleteItem(AOSFilesystemObject item)
		{ 
			for (SelectedItem selectedItem : data) {
				if(
					(selectedItem.item.equals(item))
				){
					return data.remove(selectedItem);
				}
			} 
			return false;
		}
		
		/**
		 * Only regular files are considered, so a folder with the same name is left in place.
		 */
		public boolean deleteFile(String name)
		{
			for (SelectedItem selectedItem : data) {
				if(
					(selectedItem.item instanceof AOSRegularFile && name.equals(selectedItem.item.getName()))
				){
					return data.remove(selectedItem);
				}
			}
			return false;
		}
		
		public boolean isSelected(int position)
		{
			return data.get(position).selected;
		}

		public void setSelected(int position, boolean _selected)
		{
			 data.get(position).selected = _selected;
		}

		/**
		 * Times bindData in milliseconds and logs the elapsed time for each row bound.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			long start = System.currentTimeMillis();
			View retView = bindData(convertView, position, parent);
			long end = System.currentTimeMillis();
			Log.i("getView", String.valueOf(end - start));
			return retView;
			
		}
		
		public void setListMode(int mode){
			_listMode = mode;
		}
		
		/**
		 * Precedence: inside the photo-sync folder outside search, the grid is forced; any search
		 * forces the list; only otherwise does the stored mode apply. For example, search mode
		 * inside the photo-sync folder yields LIST_MODE.
		 */
		public int getListMode(){
			if (controller.isInPhotoSynchFolder() && !controller.isSearchMode())
			{
				return THUMB_MODE;
			}
			else if (controller.isSearchMode())
			{
				return LIST_MODE;
			}
			else return _listMode;
		}

		
		/**
		 * Fills one row for the entry at position, reusing view when its layout still fits. The
		 * try block guards the lookup itself: an out-of-range position throws, the stack trace is
		 * printed, and the view comes back unchanged, just as it does for a null entry.
		 */
		public View bindData(View view, int position, ViewGroup parent)
		{
			try {
				if(data.get(position)==null)
					return view;
			} catch (Exception e) {
				e.printStackTrace();
				return view;
			}
			
			SelectedItem selectedItem = data.get(position);
			AOSFilesystemObject item = selectedItem.item;
			view = initializeView(view, parent);
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			TextView size = viewHolder.sizeText;
			if(size != null)
			{ 
				if(item instanceof AOSRegularFile)
				{
					size.setVisibility(View.VISIBLE); 
					size.setText(FileUtilities.formatFileSize(context, ((AOSRegularFile)item).getSize()));
				}
				else 
					size.setVisibility(View.GONE);
			}
			TextView name = viewHolder.nameText;
			ImageView imageView =viewHolder.image;
			ImageView favoriteView = viewHolder.favoriteImage;
			
			// Names are shown only in list mode; grid cells rely on the icon or thumbnail.
			name.setVisibility((getListMode() == LIST_MODE) ? View.VISIBLE : View.GONE);
			name.setText(item.getName());
			boolean favorite = false;
			// The controller's pin state is used when a controller exists, and the model is
			// consulted only as a fallback; with showFavorites off no favorite mark is shown at
			// all.
			if((controller != null) && showFavorites)
			{ 
				favorite = controller.isPinned(item);
			}
			else 
			{
				if(model != null  && showFavorites)
				{
					favorite = model.isPinned(item); 
				}
			}
		
			if(getListMode() == LIST_MODE)
			{
				TextView description = viewHolder.descriptionText;
				description.setVisibility(View.VISIBLE);
				// For search results the matched part of the name is highlighted. The position is
				// found on lowercased copies so the match ignores case. For example, the name
				// "Report.pdf" with the search text "port" gives index 2, and the span covers
				// characters 2 to 6.
				if((item.getType() == AOSFilesystemObject.SEARCH_FILE || item.getType() == AOSFilesystemObject.SEARCH_FOLDER) &&  searchText != null)
				{
					String currentName = name.getText().toString();
					int index = currentName.toLowerCase().indexOf(searchText.toLowerCase());
					if(index >= 0)
					{
						
						// Setting the text as SPANNABLE makes getText return a Spannable that can
						// be cast and given the highlight span.
						name.setText(currentName, TextView.BufferType.SPANNABLE);
			            Spannable wordToSpan = (Spannable) name.getText();
			            wordToSpan.setSpan(
			                    searchHighlightBackground,
			                    index, index + searchText.length(),
			                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			            name.setText(wordToSpan);
					}
					else{
						Log.w(TAG, String.format("Search result '%s' doesn't contain searchText - '%s'", currentName, searchText));
					}
					 
					if(item instanceof AOSSearchFile)
						description.setText(getFileDescription((AOSRegularFile) item));
					else{	
						//for folder 
						if(controller.drawAsPhotoSyncFolder((AOSFolder) item) && model.isSyncInProgress())
						{
							description.setText(context.getString(R.string.synchronizing3dot));
						}
						else
							description.setText(getFolderDescription((AOSFolder) item));
					}
				}
				else
					if(item.getType() == AOSFilesystemObject.VIRTUAL_FOLDER ){
						description.setText(context.getResources().getString(R.string.creating));
					}
					else if (item.isFolder()){
						if(controller.drawAsPhotoSyncFolder((AOSFolder) item) && model.isSyncInProgress())
						{
							description.setText(context.getString(R.string.synchronizing3dot));
						}
						else
							description.setText(getFolderDescription((AOSFolder) item));
					}
					else if(item.getType() ==  AOSFilesystemObject.VIRTUAL_FILE){
					AOSVirtualFile virtualFile = (AOSVirtualFile)item;
					if(virtualFile.getProgress() > 0 ){
						if(virtualFile.getProgress() == 100)
							description.setText(context.getResources().getString(R.string.file_saving));
						else{
							description.setText(String.format(context.getResources().getString(R.string.uploading_progress), virtualFile.getProgress()));
						}
					}
					else{
						description.setText(context.getResources().getString(R.string.to_be_uploaded  ));
					}
					if(virtualFile.getStatus() == AOSVirtualFile.ERROR)
					{
						description.setText(context.getResources().getString(R.string.error_will_retry));
					}
				
				}
				else if(item.getType() == AOSFilesystemObject.PINNED_FILE && selectedItem.downloading) 
				{
					AOSPinnedFile pinnedFile = (AOSPinnedFile)item;
					if(pinnedFile.getDownloadStatus() == AOSPinnedFile.DOWNLOAD_STATUS_TO_BE_DOWNLOADED)
					{
						description.setText(context.getResources().getString(R.string.to_be_downloaded));
					}
					else if(pinnedFile.getDownloadStatus() == AOSPinnedFile.DOWNLOAD_STATUS_IN_PROGRESS)
					{
						// The percentage comes from bytes transferred by the task over the file
						// size, with long arithmetic so it does not overflow. For example, 512 of
						// 2048 bytes gives 25. A size of 0 or less counts as 100, values above 100
						// are capped, and with no task it stays 0, which shows the
						// to-be-downloaded text.
						int percentage = 0;
						if (pinnedFile.getTask() != null){
							if(pinnedFile.getSize()<=0)
								percentage = 100;
							else
								percentage = (int) ((100L*pinnedFile.getTask().progress()) / pinnedFile.getSize());
							if(percentage>100) percentage = 100;
						}
						Log.i(TAG, "Adapter progress " + percentage);
						if(percentage>0)
							description.setText(String.format(context.getResources().getString(R.string.downloading_progress), percentage));
						else
							description.setText(context.getResources().getString(R.string.to_be_downloaded));
					}
					else if(pinnedFile.getDownloadStatus() == AOSPinnedFile.DOWNLOAD_STATUS_ERROR){
						description.setText(context.getResources().getString(R.string.error_will_retry));
					}
					else if (pinnedFile.getDownloadStatus() == AOSPinnedFile.DOWNLOAD_STATUS_FINISHED)
					{
						description.setText(getFileDescription((AOSRegularFile)item));
					}
					else{
						description.setText(context.getResources().getString(R.string.downloading));
					}
				}
				else if(!item.isFolder()){
					description.setText(getFileDescription((AOSRegularFile) item));
				}
			}
			// Starts true for virtual files and folders and for pinned files marked downloading;
			// the folder branch below may change it.
			boolean in_progress = false;
			if (item instanceof AOSVirtualFile ||  item instanceof AOSVirtualFolder ||(item.getType() ==  AOSFilesystemObject.PINNED_FILE && data.get(position).downloading))		
			{
				in_progress = true;
			}
			favoriteView.setVisibility(View.GONE);
			//if favorite
			if (favorite)
			{ 
				favoriteView.setVisibility(View.VISIBLE);
			}
			else 
				favoriteView.setVisibility(View.GONE);
			
			viewHolder.thumbPictureImageView.setVisibility(View.GONE);
			
			//setIcon
			if (item.isFolder())
			{ 
				// A photo-sync folder gets the camera-roll icon, and its progress marker follows
				// the controller's sync state instead of the value worked out above.
				if(controller.drawAsPhotoSyncFolder((AOSFolder) item)){
					imageView.setImageBitmap(getIconForFile(CAMERA_ROLL_CODE_NAME));
					in_progress = controller.isSyncInProgress();
				}
				else 
					imageView.setImageBitmap(getIconForFile(FOLDER_CODE_NAME));
				
				// For an ordinary folder that is not already in progress, the model is asked
				// whether the folder is uploading under the current box and path; the local
				// controller here is the model's current browser controller, which hides the field
				// of the same name.
				if(in_progress == false && item.getType() ==  AOSFilesystemObject.FOLDER)
				{
					AOSFolder folder = (AOSFolder)item;
					FileBrowserController controller = model.getCurrentFileBrowserController();
					if(controller.isMagicBrowser())
					in_progress = model.isFolderUploading(controller.getCurrentBox(), controller.getCurrentPath(), folder.getName());
				} 
			}
			else 
			{ 
				// Pictures in the photo-sync grid show only their thumbnail, so the name is hidden
				// as well.
				if(controller.isInPhotoSynchFolder() && FileUtilities.isFilePicture(item.getName()) && getListMode() == THUMB_MODE)
					name.setVisibility(View.GONE);

				// With a thumbnail, the icon slot shows the thumb background drawable, and the
				// bitmap itself is placed only for picture files; a non-picture with a thumbnail
				// shows the background alone. Without a thumbnail, an icon is picked from the file
				// name.
				Bitmap thumb = selectedItem.thumb;
					if (thumb != null)
					{
						imageView.setImageDrawable(uiElementInfo.getThumbPictureBackgroundDrawable());
						if (!item.isFolder() && FileUtilities.isFilePicture(item.getName()))
						{
							viewHolder.thumbPictureImageView.setVisibility(View.VISIBLE);
							viewHolder.thumbPictureImageView.setImageBitmap(thumb);
						}
					}
					else{
						imageView.setImageBitmap(getIconForFile(item.getName()));
					}
				}

				if(data.get(position).transparent){
					imageView.setAlpha( 127);
				}
				else 
					imageView.setAlpha( 255);
			
				CheckBox selectionCheckBox = viewHolder.selectionCheckBox;
				// The check state is always bound from the entry so a recycled row does not carry
				// over another entry's state, even while the checkbox is hidden.
				selectionCheckBox.setChecked(data.get(position).selected);
				if(MultiselectionMode){ 
					selectionCheckBox.setVisibility(View.VISIBLE);
				}
				else{ 
					selectionCheckBox.setVisibility(View.GONE);
				}
				
				if(viewHolder.inProgressImage != null){
					viewHolder.inProgressImage.setVisibility(in_progress ? View.VISIBLE : View.GONE);
				}
				
				return view;
			}
			
			/**
			 * Reuses the recycled view only when its holder was built for the layout of the
			 * current mode. Otherwise a fresh view is inflated, the old holder is cleared, and a
			 * new holder is built and sized. Either way uiElementInfo is updated for the current
			 * mode first.
			 */
			private View initializeView(View view, ViewGroup parent) {
				TabletUIHelper.UIInfo uiInfo = model.getUIHelper().getUIInfo();
				int layoutResourceId;
				if(getListMode() == THUMB_MODE)
				{
					layoutResourceId = gridResource;
					uiElementInfo = uiInfo.getThumbElementInfo();
				}
				else
				{
					layoutResourceId = listResource;
					uiElementInfo = uiInfo.getListElementInfo();
				}
				
				if (view == null)
				{
					view = inflater.inflate(layoutResourceId, parent, false);
				}
				else
				{
					ViewHolder viewHolder = (ViewHolder) view.getTag();
					if (viewHolder.holderResourceId == layoutResourceId)
					{
						return view;
					}
					else
					{
						com.ralrorel.ralrorel.helpers.Log.i(TAG, "View is old - recreateView");	
						view = inflater.inflate(layoutResourceId, parent, false);
						viewHolder.clear();
					}
				}
				
				final ViewHolder viewHolder = new ViewHolder(layoutResourceId);
				view.setTag(viewHolder);
				
				// Row height is the element height plus a gutter on each side; for example, an
				// element height of 100 and a gutter of 8 give 116 pixels.
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, uiElementInfo.getElementHeight() + uiElementInfo.getGutter() * 2);
				view.setLayoutParams(lp);
				view.setPadding(0, 0, 0, 0);
				
				viewHolder.nameText = (TextView) view.findViewById(R.id.nameTextView);
				viewHolder.sizeText = (TextView) view.findViewById(R.id.sizeTextView);
				viewHolder.descriptionText = (TextView) view.findViewById(R.id.descriptionTextView);
				viewHolder.image = (ImageView) view.findViewById(R.id.fileImageView);
				viewHolder.favoriteImage = (ImageView) view.findViewById(R.id.favoriteImageView);
				viewHolder.inProgressImage = (ImageView) view.findViewById(R.id.inProgressImageView);
				viewHolder.thumbPictureImageView = (ImageView) view.findViewById(R.id.thumbPictureImageView);
				viewHolder.selectionCheckBox = (CheckBox) view.findViewById(R.id.selectionCheckBox);
				
				
				viewHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, uiInfo.getTitleFontSize());
				// The size and description views are checked for null because a layout, such as
				// the grid one, may not contain them; the name view has no such check and must
				// exist in both layouts.
				if (viewHolder.sizeText != null)
				{
					viewHolder.sizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, uiInfo.getTextFontSize());
				}
				if (viewHolder.descriptionText != null)
				{
					viewHolder.descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, uiInfo.getTextFontSize());
				}
				LinearLayout item_holder = (LinearLayout) view.findViewById(R.id.item_holder);
				if (item_holder != null)
				{ 
					int width = ViewGroup.LayoutParams.MATCH_PARENT;
					// In grid mode the item holder takes the element width; in list mode it fills
					// the parent. In both modes it gets a gutter margin on all four sides.
					if (getListMode() == THUMB_MODE){
						width =  uiElementInfo.getElementWidth();
					}
					FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) item_holder.getLayoutParams();
					linearParams.width = width;
					linearParams.setMargins(uiElementInfo.getGutter(), uiElementInfo.getGutter(), uiElementInfo.getGutter(), uiElementInfo.getGutter());
					
					item_holder.setLayoutParams( linearParams );					
				}
				if (viewHolder.thumbPictureImageView != null)
				{ 
					FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) viewHolder.thumbPictureImageView.getLayoutParams();
					linearParams.width = uiElementInfo.getThumbPhotoSize();
					linearParams.height = uiElementInfo.getThumbPhotoSize();
					viewHolder.thumbPictureImageView.setLayoutParams( linearParams );					
				}
				// In the grid the thumbnail panel is as tall as the element is wide, which makes
				// the cell square.
				if (getListMode() == THUMB_MODE)
				{
					FrameLayout thumbPicturePanel = (FrameLayout) view.findViewById(R.id.thumbPicturePanel);
					if (thumbPicturePanel != null){
						ViewGroup.LayoutParams linearParams = thumbPicturePanel.getLayoutParams();
						linearParams.height = uiElementInfo.getElementWidth();
						thumbPicturePanel.setLayoutParams( linearParams );
					}
				}
				return view;
			}

			
			/**
			 * Builds a "last update" text from the gap between now and the modification time
			 * converted to local time. Over a day it shows whole days, over an hour whole hours,
			 * over a minute whole minutes, and otherwise seconds. For example, 7200 seconds gives
			 * 2 hours, 90000 gives 1 day by integer division, and 5 or fewer seconds gives the
			 * just-now text.
			 */
			private CharSequence getFolderDescription(AOSFolder item) {
				StringBuilder info = new StringBuilder();
				info.append(context.getString(R.string.last_update));
				info.append(" ");
				
				Date now = new Date();
				Date localModifiedDate = ApiHelper.convertGreenwichToLocal(item.getModifiedDateTime());
				long diffInSeconds = (now.getTime() - localModifiedDate.getTime()) / 1000;
				if (diffInSeconds > 5) {
					int quantityResourceId; 
					if(diffInSeconds > 60 * 60 * 24) {
						diffInSeconds /= 60 * 60 * 24;
						quantityResourceId = R.plurals.numberOfDays;
					}
					else if (diffInSeconds > 60 * 60) {
						diffInSeconds /= 60 * 60;
						quantityResourceId = R.plurals.numberOfHours;
					}
					else if (diffInSeconds > 60) {
						diffInSeconds  /= 60 ;
						quantityResourceId = R.plurals.numberOfMinutes;
					} 
					else {
						quantityResourceId = R.plurals.numberOfSeconds;
					}		
					info.append(context.getResources().getQuantityString(quantityResourceId, (int)diffInSeconds, (int)diffInSeconds));
				}
				else{
					info.append(context.getString(R.string.just_now));
				}
				// When the raw modification time is more than 30 days old, the relative text is
				// dropped and the local date and time are returned instead.
				if((1 * 60 * 60 * 24 *30) < (now.getTime() - item.getModifiedDateTime().getTime()) / 1000)
				return String.format("%s %s", DateFormat.getLongDateFormat(context).format(localModifiedDate),
						DateFormat.getTimeFormat(context).format(localModifiedDate));
				else
					return info.toString();
			}

			/**
			 * Same relative-age rules as the folder description; the older-than-30-days form here
			 * begins with a leading space.
			 */
			private CharSequence getFileDescription(AOSRegularFile regularFile) {
				StringBuilder info = new StringBuilder();
				info.append(context.getString(R.string.last_update));
				info.append(" ");
				
				Date now = new Date(); 
				Date localModifiedDate = ApiHelper.convertGreenwichToLocal(regularFile.getModifiedDateTime());
				
				long diffInSeconds = (now.getTime() - localModifiedDate.getTime()) / 1000;
				if (diffInSeconds > 5) {
					int quantityResourceId; 
					if(diffInSeconds > 60 * 60 * 24) {
						diffInSeconds /= 60 * 60 * 24;
						quantityResourceId = R.plurals.numberOfDays;
					}
					else if (diffInSeconds > 60 * 60) {
						diffInSeconds /= 60 * 60;
						quantityResourceId = R.plurals.numberOfHours;
					}
					else if (diffInSeconds > 60) {
						diffInSeconds  /= 60 ;
						quantityResourceId = R.plurals.numberOfMinutes;
					} 
					else {
						quantityResourceId = R.plurals.numberOfSeconds;
					}		
					info.append(context.getResources().getQuantityString(quantityResourceId, (int)diffInSeconds, (int)diffInSeconds));
				}
				else{
					info.append(context.getString(R.string.just_now));
				}
				if((1 * 60 * 60 * 24 *30) < (now.getTime() - regularFile.getModifiedDateTime().getTime()) / 1000)
				return String.format(" %s %s", DateFormat.getLongDateFormat(context).format(localModifiedDate),
						DateFormat.getTimeFormat(context).format(localModifiedDate));
				else
					return String.format("%s", info.toString());
			}
		
		/**
		 * Maps a name to a drawable named "ng_" plus a kind, loaded through the bitmap cache with
		 * ng_unknown as fallback. bindData passes the two code-name constants to get the
		 * camera-roll and folder icons. Office and PDF suffixes are checked before the
		 * resource-backed audio, video, web and image lists, so the first match in this order
		 * wins, and a null or unmatched name gives "unknown".
		 */
		public Bitmap getIconForFile(String _name) {
			model.getUIHelper().getIconSize(getListMode() == THUMB_MODE ? TabletUIHelper.GridMode.THUMB : TabletUIHelper.GridMode.LIST);
			String resourceName = "unknown";
			if (_name != null	){
				if (_name == CAMERA_ROLL_CODE_NAME) {
					resourceName = "cameraroll";
				}
				else if (_name == FOLDER_CODE_NAME) {
					resourceName = "folder";
				}
				else { 
				String lowerCaseName = _name.toLowerCase();
				if(lowerCaseName.endsWith(".doc") || lowerCaseName.endsWith(".docx")){
					resourceName = "word";
				}
				else if(lowerCaseName.endsWith(".xls") || lowerCaseName.endsWith(".xlsx")){
					resourceName = "exel";
				}
				else if(lowerCaseName.endsWith(".ppt") || lowerCaseName.endsWith(".pptx")){
					resourceName = "ppt";
				}
				else if(lowerCaseName.endsWith(".pdf")){
					resourceName = "pdf";
				}
				else if (hasExtension(lowerCaseName, audio_extensions)){
					resourceName = "audio";
				}
				else if (hasExtension(lowerCaseName, video_extensions)){
					resourceName = "video";
				}
				else if (hasExtension(lowerCaseName, web_extensions)){
					resourceName = "html";
				}
				else if (hasExtension(lowerCaseName, image_extensions)){
					resourceName = "image";
				}
				else if (lowerCaseName.endsWith(".txt")){
					resourceName = "text";
				}
				else if (lowerCaseName.endsWith(".rtf")){
					resourceName = "rtf";
				}
				else if (lowerCaseName.endsWith(".pages")){
					resourceName = "iwork";
				}
			  }
			}
			
			String iconName = "ng_" + resourceName;
			return BitmapsCache.getInstance().getBitmap(context, iconName, R.drawable.ng_unknown);
		}

		/**
		 * Tests whether the name ends with any listed extension, ignoring case. Each extension is
		 * quoted so regex characters in it are matched literally. A null array, which is the state
		 * before any adapter has been built, gives false.
		 */
		private static boolean hasExtension(String lowerCaseName, String[] extensions) {
			if (extensions != null){
				for (String ext : extensions) {
						Pattern pattern = Pattern.compile("^.*" + Pattern.quote(ext) + "$", Pattern.CASE_INSENSITIVE);
						Matcher matcher = pattern.matcher(lowerCaseName);
						
						if (matcher.find()) 
							return true;
				}	
				return false;
			}
			else{
				return false;
			}
		}

		public static String[] audio_extensions = null;
		public static String[] video_extensions = null;
		public static String[] web_extensions = null;
		public static String[] image_extensions = null;
		
		/**
		 * Depends on the static image list, so it returns false until an adapter has loaded the
		 * extension arrays.
		 */
		public static boolean isPicture(String name)
		{
			return hasExtension(name, image_extensions);
		}
		
		/**
		 * Recycles every thumbnail before emptying the shared list, so those bitmaps cannot be
		 * drawn afterwards.
		 */
		public void clear() {
			com.ralrorel.ralrorel.helpers.Log.i(TAG, "clean ListAdapter");
			for (SelectedItem selectedItem : data) {
				if(selectedItem.thumb != null) {
					selectedItem.thumb.recycle();
					selectedItem.thumb = null;
				}
			}
			
			data.clear();
		}
		
		public void add(AOSFilesystemObject _item) {
			    data.add(new SelectedItem(_item, false));
		}
		
		
		/**
		 * Folders come before every other kind. Two folders, or two regular files, keep their
		 * natural order, and any other pair, including a regular file against an object of a third
		 * kind, also falls back to the natural order.
		 */
		public static class FolderFirstComparator implements Comparator<SelectedItem> {
			@Override
			public int compare(SelectedItem object1, SelectedItem object2) {
				if ((object1.item instanceof AOSFolder) && (object2.item instanceof AOSFolder)
						|| (object1.item instanceof AOSRegularFile) && (object2.item instanceof AOSRegularFile)){
					return object1.item.compareTo(object2.item);
				}
				else{
					if (object1.item instanceof AOSFolder){
						return -1;
					}
					else if (object2.item instanceof AOSFolder) {
						return 1;
					}
				}
				return object1.item.compareTo(object2.item);
			}
		}
		
		/**
		 * Only FOLDERFIRST and ALPHABETICALLY reorder the list; any other mode leaves it as it is.
		 */
		public void sort(FolderSortModes folderSortMode) {
			if(folderSortMode == FolderSortModes.FOLDERFIRST){
				Collections.sort(data, new FolderFirstComparator());
			}
			else if(folderSortMode == FolderSortModes.ALPHABETICALLY){
				Collections.sort(data);
			}
		}

		public void setMultiselectionMode(boolean multiselectionMode) {
			MultiselectionMode = multiselectionMode;
		}

		public boolean isMultiselectionMode() {
			return MultiselectionMode;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * True once setImageForItem has decoded a bitmap for this entry and clear has not yet run.
		 */
		public boolean hasThumb(int position) {
			return (data.get(position).thumb != null);
		}

		/**
		 * Every entry with this name, whatever its kind, gets its own decoded bitmap, which
		 * replaces any bitmap it held before.
		 */
		public void setImageForItem(String name,String pathToPhoto) {
			for (SelectedItem item : data) {
				if(
						(item.item.getName().equals(name))
				){
					item.thumb = BitmapFactory.decodeFile(pathToPhoto);
				}
			}
		}
		
		/**
		 * Applies to every entry whose name matches, folders included; the flag is read by
		 * bindData as icon alpha.
		 */
		public void setTransparencyForItem(String name,Boolean transparent) {
			for (SelectedItem item : data) {
				if(
						(item.item.getName().equals(name))
				){
					item.transparent = transparent;
				}
			}
		}
		
		/**
		 * A pinned entry is updated only when both its name and its local name match those of the
		 * given file.
		 */
		public void setDownloadingForItem(AOSPinnedFile file,Boolean downloading) {
			for (SelectedItem item : data) {
				// Only pinned files are matched: a same-named folder or other item is skipped.
				if(
						(item.item.getName().equals(file.getName()))
						&& item.item instanceof AOSPinnedFile
						&& (file.getLocalName().equals(((AOSPinnedFile)item.item).getLocalName()))
						
				){
					item.downloading = downloading;
				}
			}
		}

		/**
		 * Caches the child views of one inflated row together with the layout id they came from,
		 * so initializeView can tell whether a recycled row still fits the current mode.
		 */
		static class ViewHolder {
			public ViewHolder(int holderResourceId) {
				super();
				this.holderResourceId = holderResourceId;
			}
			private int holderResourceId;
			TextView nameText;
			public TextView sizeText;
			public TextView descriptionText;
			ImageView image;
			ImageView favoriteImage;											
			ImageView inProgressImage; 
			public ImageView thumbPictureImageView;
			public CheckBox selectionCheckBox;
			
			/**
			 * Setting the id to -1 keeps a cleared holder from ever matching a layout id again;
			 * nameText is not reset.
			 */
			public void clear() {
				holderResourceId = -1;
				image = null;
				favoriteImage = null;											
				inProgressImage = null; 
				sizeText = null;
				descriptionText = null;
				thumbPictureImageView = null;
				selectionCheckBox = null;
			}
		}

		/**
		 * Marker names passed to getIconForFile in place of a file name to request the camera-roll
		 * or folder icon.
		 */
		private static final String	CAMERA_ROLL_CODE_NAME = "CameraRoll";
		private static final String	FOLDER_CODE_NAME = "Folder";

		public void setShowFavorites(boolean showFavorites) {
			this.showFavorites = showFavorites;
		}

		/**
		 * Used only in list mode for search results; null turns highlighting off.
		 */
		public void setSearchText(String searchText) {
			this.searchText = searchText;
		}

		public String getSearchText() {
			return searchText;
		}

		public void setSearchHighlightBackground(
				BackgroundColorSpan searchHighlightBackground) {
			this.searchHighlightBackground = searchHighlightBackground;
		}

		public BackgroundColorSpan getSearchHighlightBackground() {
			return searchHighlightBackground;
		}
		
		/**
		 * Linear search by equals that returns the first matching position, or -1 when the file is
		 * not in the list.
		 */
		public int getIndexByFile(AOSFilesystemObject file)
		{
			for (int i = 0; i < data.size(); i++){
				SelectedItem si = data.get(i);
				if(si.item.equals(file))
				{
					return i;
				}
			}
			return -1;
		}
}
