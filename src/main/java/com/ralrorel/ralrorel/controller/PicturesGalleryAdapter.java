/*
 * Adapter that shows a list of PictureContainer objects, one screen-sized item each. For each item
 * it toggles a spinner, a not-loaded placeholder, an error panel and the image according to the
 * container's loading state. The vector is held by reference, so the count and items follow
 * whatever its owner adds or removes. OnStateChanged, the PictureContainerStateListener callback,
 * makes the list rebuild its visible items. Child views are looked up once per inflated item and
 * kept in a ViewHolder stored as the view's tag, which getView and translateTouchEvent both read.
 */
package com.ralrorel.ralrorel.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.PicturesGalleryController.ImageFailedType;
import com.ralrorel.ralrorel.controller.PicturesGalleryController.ImageLoadingState;
import com.ralrorel.ralrorel.controller.PicturesGalleryController.PictureContainer;
import com.ralrorel.ralrorel.controller.PicturesGalleryController.PictureContainerStateListener;
import com.ralrorel.ralrorel.helpers.DeviceInfoHelper;
import com.ralrorel.ralrorel.widgets.ScaledImageView;

import java.util.Vector;

// адаптер галереи, управляющий блоком картинка/спиннер/панель ошибки в каждом элементе

public class PicturesGalleryAdapter extends BaseAdapter implements PictureContainerStateListener {
	AOSModel model = null;
	Context context;
	Vector<PictureContainer> pictureContainers;
	private LayoutInflater inflater;

	public PicturesGalleryAdapter(Context context, Vector<PictureContainer> pictureContainers) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.pictureContainers = pictureContainers;
		this.model = AOSModel.getInstance();
	}

	public int getCount() {
		return pictureContainers.size();
	}

	public Object getItem(int position) {
		return pictureContainers.get(position);
	}

	/**
	 * Ids are positions, so an item's id changes when containers before it are added or removed.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Passes a touch event to the image view of an item built by this adapter; views without a
	 * holder or image are skipped. It always returns false.
	 */
	public boolean translateTouchEvent(View v, MotionEvent e)
	{
		if(v!=null)
		{
			ViewHolder holder = (ViewHolder)v.getTag();
			if(holder!=null)
				if(holder.iv!=null)
				{
					holder.iv.onTouchEvent(e);
				}
		}
		return false;
	}


	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view already carries its holder in the tag; only a fresh inflate builds one.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.picture_gallery_item, null);
			holder = createViewHolder(convertView);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Runs on every call, so recycled items also take the current screen width and height.
		setLayoutParamsForView(holder.imageOwner, DeviceInfoHelper.getScreenWidth(), DeviceInfoHelper.getScreenHeight());
		
		final PictureContainer pc = pictureContainers.get(position);
		
		// The placeholder visibility set here is overridden by the next check. The result: LOADING
		// shows only the spinner, NOT_STARTED only the placeholder, and FAILED hides both and
		// shows the error panel.
		if(pc.getState()==ImageLoadingState.LOADING)
		{
			holder.progressBarHolder.setVisibility(View.VISIBLE);
			holder.notLoadedView.setVisibility(View.GONE);
		}
		else
		{
			holder.progressBarHolder.setVisibility(View.GONE);
			holder.notLoadedView.setVisibility(View.VISIBLE);

		}
		
		if(pc.getState()==ImageLoadingState.NOT_STARTED)
		{
			holder.notLoadedView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.notLoadedView.setVisibility(View.GONE);			
		}
		
		if (pc.getState()==ImageLoadingState.FAILED) 
		{
			holder.errorPanel.setVisibility(View.VISIBLE);
			// The error views are found by id on each call; they are not kept in the holder.
			TextView loadingErrorTextView = (TextView) convertView.findViewById(R.id.image_loading_error);
			View pictureGalleryImageIsBroken = convertView.findViewById(R.id.pictureGalleryImageIsBroken);
			 
			if (pc.getFailedType() == ImageFailedType.IMAGE_BROKEN) {
				pictureGalleryImageIsBroken.setVisibility(View.VISIBLE);
				loadingErrorTextView.setVisibility(View.GONE);
			} else {
				// Failure types other than broken image and connection error show the loading
				// string in the error text.
				if (pc.getFailedType() == ImageFailedType.CONNETION_ERROR) {
					loadingErrorTextView.setVisibility(View.VISIBLE);
				    pictureGalleryImageIsBroken.setVisibility(View.GONE);
				    loadingErrorTextView.setText(context.getResources().getString(R.string.no_connection));
				}
				else
				{
					loadingErrorTextView.setVisibility(View.VISIBLE);
				    pictureGalleryImageIsBroken.setVisibility(View.GONE);
				    loadingErrorTextView.setText(context.getResources().getString(R.string.loading));
				}
			}
		}
		else
		{
			holder.errorPanel.setVisibility(View.GONE);
		}

		// собственно рисование картинки
		
		
		if(pc.getState()==ImageLoadingState.LOADED)
		{
			// Only LOADED sets a bitmap, and every other state clears it, so a recycled view does
			// not keep the previous picture. The pinned flag of the current browser controller is
			// passed when fetching the preview.
			holder.iv.setBitmap(pc.getPreviewBitmap(model.getCurrentFileBrowserController().isPinnedBrowser()));
		}
		else
		{
			holder.iv.setBitmap(null);
		}
		return convertView;
	}
	
	private ViewHolder createViewHolder(View v)
	{
		ViewHolder holder = new ViewHolder();
		holder.iv = (ScaledImageView)v.findViewById(R.id.galleryImage);
		holder.imageOwner = (ViewGroup)v.findViewById(R.id.galleryImageOwner);
		// Opaque black background behind the image.
		holder.imageOwner.setBackgroundColor(0xFF000000);
		holder.notLoadedView = v.findViewById(R.id.pictureGalleryItemNotLoaded);
		holder.errorPanel = (ViewGroup)v.findViewById(R.id.pictureGalleryItemErrorPanel);
		holder.progressBar = (ProgressBar)v.findViewById(R.id.pictureGalleryItemProgressBar);
		holder.progressBarHolder = (ViewGroup)v.findViewById(R.id.pictureGalleryItemProgressBarHolder);
		holder.progressBar.setIndeterminate(true);
		v.setTag(holder);
		return holder;
	}
	
	private void setLayoutParamsForView(View view, int newWidth, int newHeight) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.width = newWidth;
		lp.height = newHeight;
		view.setLayoutParams(lp);
	}
	
	protected class ViewHolder
	{
		protected ScaledImageView iv;
		public ViewGroup imageOwner;
		public View notLoadedView;
		protected ViewGroup progressBarHolder;
		public ViewGroup errorPanel;
		protected ProgressBar progressBar;
	}
	
	/**
	 * Any container state change refreshes the whole list, not just the one item.
	 */
	public void OnStateChanged(PictureContainer pictureContainer) {
		this.notifyDataSetChanged();
	}
}
