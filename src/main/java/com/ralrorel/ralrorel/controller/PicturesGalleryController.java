/*
 * Keeps an ordered list of picture containers for a gallery built from a file selection, and
 * prefetches preview images around the picture being viewed. setUpFileList must run first: it
 * resets everything and moves the controller to SETUPED. Then initialize fills in preview paths
 * that are already cached and moves it to INITIALIZED, and only after that does setCurrentIndex
 * start downloads. Each download task is tied to its container, and ImageDownloaded, called back
 * through the model's folder listener, finds the container by task identity and either stores the
 * downloaded file path or marks the picture failed. Containers report state changes to one
 * optional listener.
 */
package com.ralrorel.ralrorel.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.ralrorel.ralrorel.helpers.AppHelper;
import com.ralrorel.ralrorel.helpers.BitmapHelper;
import com.ralrorel.ralrorel.helpers.DeviceInfoHelper;
import com.ralrorel.ralrorel.helpers.ObtainLinksHelper;
import com.ralrorel.ralrorel.helpers.StringHelper;
import com.ralrorel.ralrorel.listeners.AOSFolderListener;
import com.lanlenex.AOSErrorType;
import com.lanlenex.AOSFilesystemObject;
import com.lanlenex.AOSRegularFile;
import com.lanlenex.AOSTask;
import com.lanlenex.FileUtilities;
import com.lanlenex.StorageFileFeederTask;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class PicturesGalleryController implements AOSFolderListener {
	/**
	 * Building a throwaway instance here runs the constructor, so AOSModel.getInstance() is called
	 * when the class is first loaded.
	 */
	private static String TAG = new PicturesGalleryController().getClass().getSimpleName();

	/**
	 * Number of neighbours on each side that detectCachingStrategy checks: with 3, it counts
	 * indices current-3 to current-1 and current+1 to current+3.
	 */
	private static final int CACHE_WEIGHT_SCAN_LENGHT = 3;
	private static final int CACHING_START_PREV_LOADING_LENGHT = 7;
	private static final int CACHING_DIRECT_LOADING_LENGHT = 5;
	private static final int CACHING_REVERS_LOADING_LENGHT = 5;
	private static final int CACHING_RANDOM_LOADING_LENGHT = 8;
	private WeakReference<Activity> ownerActivityRef;
	
	private PictureContainerStateListener pictureContainerStateListener;
	
	public enum ImageLoadingState {
		NOT_STARTED,
		LOADING,
		LOADED,
		FAILED,
	}
	
	private enum CachingStrategy {
		START,
		DIRECT,
		REVERS,
		RANDOM,
	}
	
	public enum ImageFailedType {
		CONNETION_ERROR,
		IMAGE_BROKEN,
	}
	
	public static interface PictureContainerStateListener{
		public void OnStateChanged(PictureContainer container);
	}	
	
	private ControllerState controllerState = ControllerState.EMPTY;
	/**
	 * Containers in the order of the filtered file list; an index into this vector is the gallery
	 * position used by currentPictureIndex and by the prefetch loops.
	 */
	private Vector<PictureContainer> pictureContainers = new Vector<PictureContainer>();
    /**
     * reset sets this to -1 and setUpFileList later sets a valid index, but setCurrentIndex stores
     * any value without a range check.
     */
    private int currentPictureIndex;
    /**
     * Width and height limit for requested previews and decoded bitmaps; initialize replaces it
     * with the larger screen dimension.
     */
    private int maxPictureSize = 800;
    private AOSModel model;
    private ObtainLinksHelper obtainLinksHelper;
    
    public ObtainLinksHelper getObtainLinksHelper() {
    	return this.obtainLinksHelper;
    }
    
    public PicturesGalleryController() {
    	model = AOSModel.getInstance();
    }
    
    /**
     * Removes the listener, cancels downloads, clears the containers and sets the index to -1.
     * setUpFileList calls this first, so each new list starts from EMPTY.
     */
    public void deinitialize() {
    	ownerActivityRef = null;
		model.removeFolderListener(this);
		model.cancelImagesDownloading();

        reset();

		setControlerState(ControllerState.EMPTY);
    }
    
    /**
     * Compares how many of the three previous and three next neighbours already have a preview
     * path. Example: at index 10, with 7, 8 and 9 cached and none of 11 to 13, prevWeight is 3 and
     * nextWeight 0, so DIRECT loads forward. The mirror case gives REVERS, nothing cached gives
     * START, and an equal non-zero count gives RANDOM.
     */
    private CachingStrategy detectCachingStrategy(){
    	CachingStrategy res = CachingStrategy.RANDOM;
    	int prevWeight = getCacheWeight(currentPictureIndex - CACHE_WEIGHT_SCAN_LENGHT, currentPictureIndex);
    	int nextWeight = getCacheWeight(currentPictureIndex + 1, currentPictureIndex + CACHE_WEIGHT_SCAN_LENGHT + 1);
    	if (prevWeight == 0 && nextWeight == 0)
    		res = CachingStrategy.START;
    	else if (prevWeight > nextWeight)
    		res = CachingStrategy.DIRECT;
    	else if (prevWeight < nextWeight)
    		res = CachingStrategy.REVERS;
    	else if (prevWeight == nextWeight)
    		res = CachingStrategy.RANDOM;
		return res;
    }
 
    
    
	/**
	 * Counts cached containers from 'from' up to but excluding 'to', walking down when from > to.
	 * Indices outside the list count as not cached, and from == to gives 0.
	 */
	private int getCacheWeight(int from, int to) {
		int counter = 0;
		int inc;
		if(from < to)
			inc = 1;
		else
			inc = -1;
		for (int i = from; i != to; i += inc) {
			PictureContainer pc = getProtectedPictureContainer(i);
			if(pc != null && pc.isCached())
				counter++;
		}
		return counter;
	}
	
	/**
	 * Returns null instead of throwing for any index outside 0..size-1, so the prefetch loops can
	 * run past either end of the list.
	 */
	public PictureContainer getProtectedPictureContainer(int index) {
		if (index < 0)
			return null;
		if (index >= pictureContainers.size())
			return null;
		return pictureContainers.get(index);
	}

	private void downloadPreviewBitmapFromServer(int pictureIndex) {
		PictureContainer pd = getProtectedPictureContainer(pictureIndex);
		if (pd != null) {
			downloadPreviewBitmapFromServer(pd);
		}
	}

	/**
	 * A container is requested until a download is started for it: cached, LOADING and FAILED
	 * ones are skipped, and a FAILED one is never retried here.
	 */
	private void downloadPreviewBitmapFromServer(PictureContainer pd) {
		if (pd == null)
			return;
		if (pd.isCached())
			return;
		if (pd.getState() ==  ImageLoadingState.LOADING)
			return;
		if (pd.getState() ==  ImageLoadingState.FAILED)
			return;
		
		// Marked LOADING before the request so that a later call in the same prefetch pass skips
		// this container.
		pd.setState(ImageLoadingState.LOADING);
		
		RefreshModelData();

		// The download goes through the current file browser controller when there is one, and
		// through the model directly otherwise.
		AOSTask task = getCurrentFileBrowserController() != null
				? getCurrentFileBrowserController().DownloadImage(pd.FileObject, maxPictureSize, maxPictureSize, "fit", false)
				: model.DownloadImage(pd.FileObject, maxPictureSize, maxPictureSize, "fit", false);
		if (task != null) {
			// Within this class the key is only logged; ImageDownloaded matches the container by
			// task reference, not by key.
			task.setKey("gallery_"+ pd.FileObject.getName());
			task.setSender(this);
			// Held weakly, so once the task is collected getPictureContainerByTask can no longer
			// match it to this container.
			pd.setDownloadTask(task);
			
			Log.i("Image download", pd.FileObject.getName());
		} else {
			// Nothing is loading for this container, so a later pass may ask again.
			pd.setState(ImageLoadingState.NOT_STARTED);
			Log.i("Image download regected", pd.FileObject.getName());
		}
	}

	/**
	 * Copies the browser controller's current box and path into the model; does nothing when there
	 * is no controller.
	 */
	private void RefreshModelData() {
		if (getCurrentFileBrowserController() != null) {
    		model.setCurrentBox(getCurrentFileBrowserController().getCurrentBox());
    		model.setCurrentPath(getCurrentFileBrowserController().getCurrentPath());
    	}
	}

	/**
	 * The current picture is requested first, then its neighbours according to the strategy. The
	 * download method skips indices outside the list and containers that are already cached,
	 * loading or failed.
	 */
	private void downloadPreviewPictures(CachingStrategy cachingStrategy) {
		// try load current
		downloadPreviewBitmapFromServer(currentPictureIndex);
		
		int step = 1;
		int prevIndex;
		int nextIndex;
		switch (cachingStrategy) {
			case START:
				prevIndex = currentPictureIndex - step;
				nextIndex = currentPictureIndex + step;
				// On steps 1 to 7, steps 3 and 6 take the previous side and the rest take the next
				// side. From index 10 this requests 11, 12, 9, 13, 14, 8, 15.
				while(step < 8) {
					if (step % CACHE_WEIGHT_SCAN_LENGHT == 0){
						downloadPreviewBitmapFromServer(prevIndex);
						prevIndex--;
					} else {
						downloadPreviewBitmapFromServer(nextIndex);
						nextIndex++;
					}
					step++;
				}
			// START has no break and continues into this loop, which requests current+1 to
			// current+4, each followed by the matching index on the previous side.
			default:
			case RANDOM:
				for (int i = 1; i < 5; i++) {
					downloadPreviewBitmapFromServer(currentPictureIndex + i);
					downloadPreviewBitmapFromServer(currentPictureIndex - i);
				}
				break;
			case DIRECT:
				// Requests current+1 through current+4.
				for (int i = currentPictureIndex + step; i < currentPictureIndex + CACHING_DIRECT_LOADING_LENGHT; i++) {
					downloadPreviewBitmapFromServer(i);
				}
				break;
			case REVERS:
				// Requests current-1 down to current-4.
				for (int i = currentPictureIndex - step; i > currentPictureIndex - CACHING_REVERS_LOADING_LENGHT; i--) {
					downloadPreviewBitmapFromServer(i);
				}
				break;
		}
	}
	
	@Override
	public void FolderUpdated(AOSTask task) {
		// we are ignoring folder updates
	}
		
	@Override
	public void FileDownloaded(AOSTask task) {
		// we are ignoring downloads
	}

	@Override
	public void ImageDownloaded(AOSTask task) {
		
		// Tasks that match no container are ignored, such as tasks this gallery did not start or
		// ones whose weak reference has been cleared.
		PictureContainer pc = getPictureContainerByTask(task);
        if (pc != null) {
            if (task.error() != null) {
            	// Parsing, connection and forbidden errors also mark the model as logged out, in
            	// addition to failing the picture.
            	if(task.error().getType() == AOSErrorType.PARSING_ERROR 
						|| task.error().getType() == AOSErrorType.CONNECTION_ERROR
						|| task.error().getType() == AOSErrorType.FORBIDDEN_CONNECTION_ERROR) {
        			Log.w(TAG, "Logined false in ImageDownloaded");
            		model.setLoggined(false);
				}
				Log.e(TAG, String.format("Loading image error - '%s'", AppHelper.generateMessageFromError(AOSModel.getContext(), task.error()) ));
				pc.setState(ImageLoadingState.FAILED);
				Log.w("Image LOADING ERROR", pc.FileObject.getName());
            } else {
            	// Casts every successful image task to StorageFileFeederTask. Its destination
            	// becomes the preview path, which sets LOADED and notifies the listener.
            	pc.setPreviewPicturePath(((StorageFileFeederTask) task).getDestination());
            	Log.i(TAG, "Image obtained - " + task.getKey());

            }
        }
	}
	
	public int getCurrentIndex(){
		return currentPictureIndex;
	}
	

	// finds the container that owns the download task
	PictureContainer getPictureContainerByTask(AOSTask downloadTask) {
		// Linear scan comparing by reference; returns the first match, or null.
		for(PictureContainer pc : pictureContainers) {
			if(pc.getDownloadTask() == downloadTask) {
				return pc;
			}
		}
		return null;
	}

	@Override
	public void LinksObtained(AOSTask task) {
		// The helper is given the model's current browser controller on each call, because it may
		// have changed since initializeLinksObtainer.
		obtainLinksHelper.setFileBrowserController(model.getCurrentFileBrowserController());	
		obtainLinksHelper.processLink(task);
	}
	
	@Override
	public void SearchUpdated(AOSTask task) {
		// we are ignoring Search updates
	}
	
	private Activity getOwnerActivity(){
		return ownerActivityRef != null ? ownerActivityRef.get() : null;
	}
	
	/**
	 * Unless setUpFileList has succeeded, this only records the activity and screen size. The
	 * returned vector is the controller's own list, so later changes the controller makes to it
	 * show through.
	 */
	public Vector<PictureContainer> initialize(Activity ownerActivity) {
		ownerActivityRef = new WeakReference<Activity>(ownerActivity);
		DeviceInfoHelper.reviewScreenProperties(ownerActivity);
		// For example, a 720x1280 screen gives 1280 for both the width and the height of every
		// request.
		maxPictureSize = Math.max(DeviceInfoHelper.getScreenWidth(), DeviceInfoHelper.getScreenHeight());

		// we have initialized in setUpFileList
		if(controllerState == ControllerState.SETUPED) {
			if (pictureContainers != null && pictureContainers.size() > 0) {
				String previewPicturePath;
				
				for (PictureContainer pd : pictureContainers) {
					// Looks up a cached preview at the same size that downloads use. If none is
					// found, a pinned file that exists locally falls back to the path of its local
					// copy.
					previewPicturePath = model.getFileFromCache(pd.FileObject, Math.max(DeviceInfoHelper.getScreenWidth(), DeviceInfoHelper.getScreenHeight()), Math.max(DeviceInfoHelper.getScreenWidth(), DeviceInfoHelper.getScreenHeight()), "fit", false);
					if(previewPicturePath == null && pd.FileObject instanceof AOSPinnedFile && model.isExist(model.getPinnedBrowserController(), pd.FileObject)){
						AOSPinnedFile pinnedFile = (AOSPinnedFile)pd.FileObject;
						previewPicturePath = model.getPinnedPath() + pinnedFile.getLocalPath() + pinnedFile.getLocalName();
					}
					// A null path leaves the state unchanged, so these containers stay NOT_STARTED
					// and are fetched by later prefetching.
					pd.setPreviewPicturePath(previewPicturePath);
				}

				// Only a non-empty list reaches INITIALIZED, and setCurrentIndex prefetches only
				// in that state.
				setControlerState(ControllerState.INITIALIZED);
			}

			// Registered whenever the state is SETUPED, so that ImageDownloaded receives results;
			// deinitialize removes it again.
			model.addFolderListener(this);
		}
		return pictureContainers;
	}
	
	protected void setControlerState(ControllerState newState){
		controllerState = newState;		
	}
	
	public void setPictureContainerStateListener(PictureContainerStateListener pictureContainerStateListener) {
		this.pictureContainerStateListener = pictureContainerStateListener;
	}
		
	/**
	 * Returns false, leaving the controller EMPTY, when the list is null or empty or holds no
	 * regular, non-virtual picture file.
	 */
	public boolean setUpFileList(List<FileListAdapter.SelectedItem> fileList, AOSFilesystemObject currentFile){
		deinitialize();
		if (fileList == null || fileList.size() <= 0)
			return false;

		for (FileListAdapter.SelectedItem item : fileList) {
			if ((item.item instanceof AOSVirtualFile) == false && item.item instanceof AOSRegularFile && FileUtilities.isFilePicture(item.item.getName())) {
				// Matches currentFile by reference, and the stored index is its position among the
				// kept pictures, not its position in fileList.
				if(item.item == currentFile)
					currentPictureIndex = pictureContainers.size();
				pictureContainers.add(new PictureContainer((AOSRegularFile)item.item));
			}
		}
		
		if(pictureContainers.size() == 0)
			return false;
		
		// If currentFile is not among the pictures, the -1 left by reset falls back to the first
		// picture.
		if (currentPictureIndex < 0) {
			currentPictureIndex = 0;
			Log.w(TAG, "currentPictureIndex did not detect");
		}
			
		setControlerState(ControllerState.SETUPED);
		
		return true;
	}
	
	/**
	 * Recycles any bitmaps still held before dropping the containers, then requests a garbage
	 * collection.
	 */
	private void clearPictures() {
		if (pictureContainers != null) {
			
			for (PictureContainer p : pictureContainers) {
				p.clearBitmap();
			}
			
			pictureContainers.clear();
			System.gc();
		}
	}
	
	protected void reset() {
		clearPictures();
		currentPictureIndex = -1;
	}

	/**
	 * Per-picture state: the file, an optional downloaded file path, a softly held decoded bitmap
	 * and a loading state. isCached means a path is known, not that a bitmap is in memory.
	 */
	public class PictureContainer {
		
		public final AOSRegularFile FileObject;
		private SoftReference<Bitmap> previewPictureBitmapRef;
		private String previewPicturePath;
		private WeakReference<AOSTask> downloadTaskRef;
		private ImageLoadingState state = ImageLoadingState.NOT_STARTED;
		private ImageFailedType failedType = ImageFailedType.CONNETION_ERROR;

		public PictureContainer(AOSRegularFile fileObject) {
			if (fileObject == null)
				throw new InvalidParameterException("fileObject parameter cannot be null");

			this.FileObject = fileObject;
		}
		
		/**
		 * Resets to NOT_STARTED, without notifying the listener, only when a bitmap was still
		 * held. The path is kept, so isCached stays true and the bitmap can be decoded again.
		 */
		public void clearBitmap() {
			if (previewPictureBitmapRef != null) {
				Bitmap previewPictureBitmap = previewPictureBitmapRef.get();
				if (previewPictureBitmap != null) {									
					previewPictureBitmap.recycle();
					previewPictureBitmapRef.clear();
					previewPictureBitmapRef = null;
					this.state = ImageLoadingState.NOT_STARTED;
				}
			}
		}

		public void setDownloadTask(AOSTask task) {
			this.downloadTaskRef = new WeakReference<AOSTask>(task);			
		}

		public AOSTask getDownloadTask() {
			return downloadTaskRef != null ? downloadTaskRef.get() : null;
		}

		/**
		 * Decodes from previewPicturePath only when the soft reference is empty or has been
		 * cleared, so rotate matters only then; returns null while no path is set.
		 */
		public Bitmap getPreviewBitmap(boolean rotate) {
			Log.i(TAG, "getPreviewBitmap(" + previewPicturePath + ")");
			Bitmap previewPictureBitmap = null;
			if(previewPictureBitmapRef != null)
				previewPictureBitmap = previewPictureBitmapRef.get();
			if (previewPictureBitmap == null) {
				previewPictureBitmap = loadBitmapFromFile(previewPicturePath, rotate);
				if (previewPictureBitmap != null) {
					previewPictureBitmapRef = new SoftReference<Bitmap>(previewPictureBitmap);
				} else {
					Log.e(TAG, String.format("Image '%s' not loaded", this.previewPicturePath));
				}
			}
						
			return previewPictureBitmap;
		}
		

		public ImageLoadingState getState() {
			return state;
		}
		
		public boolean isCached() {
			return this.previewPicturePath != null;
		}

		/**
		 * If the decoder returns null, the image is marked broken and FAILED. An OutOfMemoryError
		 * returns null without changing the state, so a later call can try again. Other exceptions
		 * set FAILED but keep the earlier failure type.
		 */
		public Bitmap loadBitmapFromFile(String filePath, boolean rotate) {
			Log.i(TAG, "getPreviewBitmap(" + filePath + ")");
			if (StringHelper.isEmpty(filePath))
				return null;

			try {
				Bitmap bitmap = BitmapHelper.LoadImageFromFile(filePath, maxPictureSize, rotate);
	            if (bitmap == null) {
	            	setFailedType(ImageFailedType.IMAGE_BROKEN);
	                setState(ImageLoadingState.FAILED);
	                Log.w(TAG, String.format("WRONG decoding (bmp == null): '%s'", filePath));
	            }
				
				return bitmap;
				
			} catch (OutOfMemoryError e) {
				Log.e(TAG, String.format("OutOfMemoryError : '%s'", filePath));
				System.gc();
			} catch (Exception e) {
				Log.e(TAG, String.format("Error loading bitmap file: '%s'", filePath));
				setState(ImageLoadingState.FAILED);
			}
			
			return null;
		}
		
		private void notifyStateChanged() {
			if (pictureContainerStateListener != null)
				pictureContainerStateListener.OnStateChanged(this);
		}

		/**
		 * A null or empty path leaves the state as it was.
		 */
		public void setPreviewPicturePath(String newPath) {
			this.previewPicturePath = newPath;
			if (StringHelper.isEmpty(newPath) == false)
				setState(ImageLoadingState.LOADED);				
		}
		
		private void setFailedType(ImageFailedType failedType) {
			this.failedType = failedType;			
		}
		
		public ImageFailedType getFailedType() {
			return failedType;			
		}

		/**
		 * The listener is told only on an actual change, so repeated calls with the same value
		 * notify it once.
		 */
		private void setState(ImageLoadingState newState) {
			if (newState != state) {
				state = newState;
				notifyStateChanged();
			}				
		}

		public Object getFileName() {
			return FileObject != null ? FileObject.getName() : null;
		}
	}
	
	public int getItemsCount() {
		return pictureContainers.size();		
	}

	/**
	 * Prefetching happens only once the controller is INITIALIZED.
	 */
	public void setCurrentIndex(int index) {
		Log.i(TAG, String.format("Current index changed to - %d", index) );
		currentPictureIndex = index;

		if (controllerState == ControllerState.INITIALIZED) {
			CachingStrategy cachingStrategy = detectCachingStrategy();
			downloadPreviewPictures(cachingStrategy);
		}
	}
	
	/**
	 * Vector.get throws for an index outside the list, such as the -1 left by reset.
	 */
	public AOSRegularFile getCurrentFileObject() {
		return pictureContainers.get(currentPictureIndex).FileObject;
	}
	public FileBrowserController getCurrentFileBrowserController(){
		return model.getCurrentFileBrowserController();
	}
	
	public AOSRegularFile setCurrentSelectedItemForFileBrowser(){
		AOSRegularFile res = getCurrentFileObject();
		if(getCurrentFileBrowserController() != null)
			getCurrentFileBrowserController().setSelectedItem(res);
		else
			model.setSelectedItem(res);
		return res;
	}
	
	/**
	 * The container is removed after the browser-side work. currentPictureIndex is not changed, so
	 * it then points at the following picture, or one past the end if the last picture was
	 * deleted.
	 */
	public void deleteCurrent(boolean deleteFromServer) {
		if (currentPictureIndex >= 0) {
			if (getCurrentFileBrowserController() != null) {
				getCurrentFileBrowserController().deleteOnlyFromList(getCurrentFileObject());
				if(deleteFromServer){
					setCurrentSelectedItemForFileBrowser();
					getCurrentFileBrowserController().Delete();
					if (getCurrentFileBrowserController().isPinned()) {
						getCurrentFileBrowserController().UnPin();
					}
				}
				getCurrentFileBrowserController().saveHistory();
			} else {
				Log.e(TAG, "No fileBrowserController!!!!!");
			}

			PictureContainer pc = pictureContainers.get(currentPictureIndex);
			pc.clearBitmap();

			pictureContainers.remove(currentPictureIndex);			
		} else {
			Log.e(TAG, "Cant delete image - wron current picture index! ");
		}
	}

	public void initializeLinksObtainer(Activity activity) {
		
		// The helper is created once and reused; emailLink, copyLink and LinksObtained dereference
		// it, so this must have run before them.
		if (obtainLinksHelper == null) {
			obtainLinksHelper = new ObtainLinksHelper(model);
			obtainLinksHelper.setCallBackSender(this);
		}
		obtainLinksHelper.setFileBrowserController(getCurrentFileBrowserController());
	}
	
	public void emailLink() {
		obtainLinksHelper.setFileBrowserController(model.getCurrentFileBrowserController());	
		obtainLinksHelper.emailLink();
	}
	
	public void copyLink() {
		obtainLinksHelper.setFileBrowserController(model.getCurrentFileBrowserController());	
		obtainLinksHelper.copyLink();
	}
	
	/**
	 * EMPTY after deinitialize, SETUPED after a successful setUpFileList, and INITIALIZED after
	 * initialize finds containers.
	 */
	private enum ControllerState {
		EMPTY,
		SETUPED,
		INITIALIZED,
	}
}
