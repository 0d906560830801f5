/*
 * Shows the pictures of the current file browser in a swipeable gallery and offers per-picture
 * menu actions. onCreate wires the gallery to an adapter built from the shared AOSModel's gallery
 * controller, restores the controller's current index and lets the adapter handle touches on the
 * selected view. Selection changes reach the controller only through the debounced timer in
 * GalleryOnItemSelectedListener. The menu is prepared by first making the shown picture the file
 * browser's selected item, and onOptionsItemSelected then acts on that selection. Resume and pause
 * are reported to the controller's links helper, and the controller is deinitialized on destroy.
 */
package com.ralrorel.ralrorel.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.AOSVirtualFile;
import com.ralrorel.ralrorel.controller.FileBrowserController;
import com.ralrorel.ralrorel.controller.PicturesGalleryAdapter;
import com.ralrorel.ralrorel.controller.PicturesGalleryController;
import com.ralrorel.ralrorel.helpers.AppHelper;
import com.ralrorel.ralrorel.helpers.DeviceInfoHelper;
import com.ralrorel.ralrorel.helpers.ObtainLinksHelper;
import com.ralrorel.ralrorel.widgets.DialogCreater;
import com.ralrorel.ralrorel.widgets.SlowGallery;
import com.lanlenex.AOSRegularFile;

import java.util.Timer;
import java.util.TimerTask;

public class PicturesGalleryActivity extends AppActivity {
    static String TAG = PicturesGalleryActivity.class.getSimpleName();

    PicturesGalleryController picturesGalleryController;

    private AOSModel model;
    private SlowGallery gallery;
    private PicturesGalleryAdapter picturesGalleryAdapter;

    private AOSRegularFile currentMenuProcessedFileObject;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        model = AOSModel.getInstance();
        // When getInstance returns null the app is restarted and this screen closes without
        // building the gallery, so the controller field stays null.
        if (model == null) {
            AOSModel.RestartApp(this);
            this.finish();

        } else {
            setContentView(R.layout.pictures_gallery_view);
            gallery = (SlowGallery) findViewById(R.id.picturesGallery);

            gallery.setFlingVelocityXMultiplier(0.6f);

            // If the adapter returns true the event counts as consumed and the gallery itself does
            // not receive that touch.
            gallery.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    View currentView = gallery.getSelectedView();
                    return picturesGalleryAdapter.translateTouchEvent(currentView, event);
                }
            });

            gallery.setOnItemSelectedListener(new GalleryOnItemSelectedListener(this));
            picturesGalleryController = model.getPicturesGalleryController();
            picturesGalleryController.initializeLinksObtainer(this);

            // initialize supplies the adapter's data, so it must run before the adapter is built;
            // the adapter then also listens for picture container state changes.
            picturesGalleryAdapter = new PicturesGalleryAdapter(this, picturesGalleryController.initialize(this));
            picturesGalleryController.setPictureContainerStateListener(picturesGalleryAdapter);

            gallery.setAdapter(picturesGalleryAdapter);
            gallery.setSelection(picturesGalleryController.getCurrentIndex());
        }
    }

    /**
     * Debounces selection: each onItemSelected cancels any pending timer and schedules a new one,
     * so only a position that stays selected for 400 ms reaches the controller, and the first
     * event is scheduled with no delay. Example: selections at 0 ms (first), 100 ms and 250 ms;
     * the first fires at once, the 100 ms timer is cancelled at 250 ms, and the controller gets
     * the 250 ms position at about 650 ms.
     */
    public static class GalleryOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        private static final int DEFAULT_CHANGE_GALLERY_ITEM_TIME = 400;

        /**
         * Bound to the looper of the thread that builds the listener; onCreate builds it, so
         * posted work runs on the main thread.
         */
        private final Handler uiHandler = new Handler();
        private int defaultDelay;
        private Timer timer;
        private boolean firstRun;

        final PicturesGalleryActivity activity;

        /**
         * Read when the posted runnable runs, not when the timer was scheduled, so the controller
         * gets the latest selected position.
         */
        int lastPosition;

        private GalleryOnItemSelectedListener(PicturesGalleryActivity activity) {
            this.activity = activity;
            this.firstRun = true;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.i(TAG, String.format("Current index - %d", position));
            lastPosition = position;
            // A cancelled Timer cannot schedule again, so after discarding the pending task a new
            // Timer is created for each selection.
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }

            timer = new Timer();

            if (firstRun) {
                defaultDelay = 0;
                firstRun = false;

            } else {
                defaultDelay = DEFAULT_CHANGE_GALLERY_ITEM_TIME;
            }

            timer.schedule(new UpdateTimeTask(), defaultDelay);
        }

        /**
         * Runs on the Timer's background thread and only hands the index change over to the UI
         * thread through uiHandler.
         */
        class UpdateTimeTask extends TimerTask {
            public void run() {
                uiHandler.post(new Runnable() {
                    public void run() {
                        Log.i(TAG, String.format("Send change index %d.", lastPosition));
                        activity.picturesGalleryController.setCurrentIndex(lastPosition);
                    }
                });
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.picturegallerymenu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Turns off multiselection and makes the gallery's current picture the file browser's
        // selected item, so pin, unpin, share and the actions in onOptionsItemSelected apply to
        // the shown picture.
        picturesGalleryController.getCurrentFileBrowserController().setMultiselectionMode(false);
        currentMenuProcessedFileObject = picturesGalleryController.setCurrentSelectedItemForFileBrowser();

        MenuItem pinMenuItem = menu.findItem(R.id.pin);
        MenuItem unPinMenuItem = menu.findItem(R.id.unpin);
        boolean fileIsPined = picturesGalleryController.getCurrentFileBrowserController().isPinned(currentMenuProcessedFileObject);
        // Pinning is offered only for non-virtual files outside the photo sync folder; when it is,
        // exactly one of pin and unpin is visible, depending on whether the file is already
        // pinned.
        boolean canPinUnPin = (!(currentMenuProcessedFileObject instanceof AOSVirtualFile) && !picturesGalleryController.getCurrentFileBrowserController().isInPhotoSynchFolder());

        pinMenuItem.setVisible(!fileIsPined && canPinUnPin);
        unPinMenuItem.setVisible(fileIsPined && canPinUnPin);

        MenuItem deleteMenuItem = menu.findItem(R.id.delete);

        deleteMenuItem.setVisible(picturesGalleryController.getCurrentFileBrowserController().isMagicBrowser());

        MenuItem mi = menu.findItem(R.id.share);
        mi.getSubMenu().setHeaderTitle("My custom title");
        mi.getSubMenu().setHeaderTitle(String.format("%s \"%s\"", getString(R.string.share), currentMenuProcessedFileObject.getName()));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        // Passes when connected, or when the item is not a network action. Since && binds tighter
        // than ||, open counts as a network action only when the current file is not pinned, so
        // open on a pinned file gets past this check without a connection, while download, email
        // link, copy link, versions and delete need one. Otherwise a connection problem message is
        // shown and false is returned.
        if (model.isConnection() || !(item.getItemId() == R.id.open && !picturesGalleryController.getCurrentFileBrowserController().isPinned()
                || item.getItemId() == R.id.download_menuItem
                || item.getItemId() == R.id.email_link
                || item.getItemId() == R.id.copy_link
                || item.getItemId() == R.id.versions
                || item.getItemId() == R.id.delete)) {
            final FileBrowserController curFBController = picturesGalleryController.getCurrentFileBrowserController();

            // Only the default branch resets this, so items not handled here return false.
            consumed = true;
            switch (item.getItemId()) {
                case R.id.download_menuItem:
                    break;

                case R.id.open:
                    // Needs an enabled connection on top of the check above; otherwise the user is
                    // told to connect to Wi-Fi and nothing starts.
                    if (model.isConnectionEnabled()) {
                        model.setCurrentVersion(null);
                        Log.i(TAG, String.format("Full size preview for file '%s' started.", picturesGalleryController.getCurrentFileObject().getName()));

                        Intent intent = new Intent(this, FilePreviewActivity.class);
                        startActivity(intent);

                    } else
                        AppHelper.showMessage(this, R.string.connect_to_wifi);

                    break;

                case R.id.unpin:
                    curFBController.UnPin();

                    AppHelper.showMessage(PicturesGalleryActivity.this, String.format(getString(R.string.file_removed_to_favorites), picturesGalleryController.getCurrentFileBrowserController().getSelectedItem().getName()));

                    // In the pinned browser the picture is dropped from the gallery with
                    // deleteCurrent(false), unlike the true passed by the confirmed delete action;
                    // the screen closes when no items remain, otherwise the adapter is refreshed.
                    if (curFBController.isPinnedBrowser()) {
                        picturesGalleryController.deleteCurrent(false);

                        if (picturesGalleryController.getItemsCount() == 0)
                            finish();

                        else
                            picturesGalleryAdapter.notifyDataSetChanged();
                    }

                    break;

                case R.id.pin:
                    curFBController.Pin();

                    AppHelper.showMessage(PicturesGalleryActivity.this, String.format(getString(R.string.file_added_to_favorites), curFBController.getSelectedItem().getName()));

                    break;

                case R.id.copy_link:
                    picturesGalleryController.copyLink();
                    break;

                case R.id.email_link:
                    picturesGalleryController.emailLink();
                    break;

                case R.id.versions:
                    showVersions();
                    break;

                case R.id.delete:
                    // Deletion runs only from the positive button, followed by the same empty
                    // check as unpin; the last argument tells the dialog whether the file is in
                    // the photo sync folder.
                    Dialog deletionDialog = DialogCreater.createDeletionDialog(this, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    picturesGalleryController.deleteCurrent(true);

                                    if (picturesGalleryController.getItemsCount() == 0)
                                        finish();

                                    else
                                        picturesGalleryAdapter.notifyDataSetChanged();
                                }
                            }, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }, picturesGalleryController.getCurrentFileBrowserController().isInPhotoSynchFolder());

                    deletionDialog.show();
                    break;

                default:
                    consumed = false;
            }
        } else
            AppHelper.showMessage(this, getString(R.string.connection_problem));

        return consumed;
    }

    private void showVersions() {
        if (model.isConnection()) {
            // The versions controller is given the current file browser controller before the
            // versions screen starts, so that screen works on the same selected file.
            model.getVersionsController().setCurrentFileBrowserController(picturesGalleryController.getCurrentFileBrowserController());

            Intent intent = new Intent(this, VersionsActivity.class);
            startActivity(intent);

        } else
            AppHelper.showMessage(this, getString(R.string.connection_problem));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // The helper is pointed at the model's current file browser controller on each resume,
        // before being told of the resume.
        picturesGalleryController.getObtainLinksHelper().setFileBrowserController(model.getCurrentFileBrowserController());
        picturesGalleryController.getObtainLinksHelper().NotifyActivityChanged(ObtainLinksHelper.ActivityChangeState.Resume, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");

        picturesGalleryController.getObtainLinksHelper().NotifyActivityChanged(ObtainLinksHelper.ActivityChangeState.Pause, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller is not set when onCreate finished early without a model.
        if (picturesGalleryController != null)
            picturesGalleryController.deinitialize();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Screen properties are re-measured and onCreate runs again with no saved state,
        // rebuilding the layout, gallery and adapter, restoring the controller's index and
        // creating a new selection listener whose first event applies at once.
        DeviceInfoHelper.reviewScreenProperties(this);
        onCreate(null);
    }
}
