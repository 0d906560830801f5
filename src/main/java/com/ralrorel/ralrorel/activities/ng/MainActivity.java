/*
 * Hosts four action bar tabs, each showing its own MagicFragment in the content area, and passes
 * the menu actions to the fragment of the selected tab. A TabListener per tab creates its fragment
 * on first selection and then attaches or detaches that same instance. New folders are named
 * through an InputDialog. Uploads go through PickerActivity, and the picked files are read back
 * from AOSModel. Search queries arrive as ACTION_SEARCH intents, either the one that started the
 * activity or later ones through onNewIntent.
 */
package com.ralrorel.ralrorel.activities.ng;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.activities.PickerActivity;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.helpers.AppHelper;
import com.ralrorel.ralrorel.widgets.InputDialog;

public class MainActivity extends Activity {
    private static final String TAG_FRAGMENT_MAGIC = "magicfolder";
    private static final String TAG_FRAGMENT_PINNED = "pinned";
    private static final String TAG_FRAGMENT_STORAGE = "storage";
    private static final String TAG_FRAGMENT_SETTINGS = "settings";
    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    private static final int UPLOAD_REQUEST = 1;

    /** The selected tab's fragment: the only one attached. */
    private MagicFragment shown() {
        // The cast holds because every tab creates a MagicFragment.
        return (MagicFragment) getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * The signature fits a menu item's onClick handler; the item itself is not used.
     */
    public void refresh(MenuItem item) {
        shown().refresh();
    }

    public void create(MenuItem item) {
        final InputDialog dialog = new InputDialog(this, getString(R.string.newfolder_dialog_title),
                getString(R.string.newfolder_dialog_message), false);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only names become empty after trimming. For an empty name a message
                // is shown, and the dialog stays open so another name can be entered.
                String name = dialog.getResult().trim();
                if (name.length() == 0) {
                    AppHelper.showMessage(MainActivity.this, R.string.renamefolder_empty_foldername_dialog_message);
                    return;
                }
                // The dialog closes only for a non-empty name. The shown fragment then creates the
                // folder under its current path.
                dialog.dismiss();
                shown().create(name);
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    public void upload(MenuItem item) {
        Intent intent = new Intent(this, PickerActivity.class);
        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.select_file_to_upload));
        // The picker opens at the root of external storage.
        intent.putExtra(PickerActivity.INITIAL_PATH, Environment.getExternalStorageDirectory().getPath());
        startActivityForResult(intent, UPLOAD_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or any other request is ignored. The picked files come from the shared
        // AOSModel, not from the result intent.
        if (requestCode == UPLOAD_REQUEST && resultCode == RESULT_OK) {
            shown().upload(AOSModel.getInstance(this).getPickedFiles());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the running activity arrive here; only search intents are acted on.
        search(intent);
    }

    /** Lists the search results of a query that the SearchView sent back to this activity. */
    private void search(Intent intent) {
        // Any other action, such as the one that launches the activity, leaves the fragment
        // untouched.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            shown().search(intent.getStringExtra(SearchManager.QUERY));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.main, menu);


        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Ties the SearchView to this activity's searchable configuration, so submitted queries
        // come back to this activity as ACTION_SEARCH intents.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // The search field is shown expanded rather than as an icon.
        searchView.setIconifiedByDefault(false);

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // manual tabs creation
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // add tabs
        actionBar.addTab(createTab(actionBar, R.drawable.tab_magic, TAG_FRAGMENT_MAGIC, MagicFragment.class), true);
        actionBar.addTab(createTab(actionBar, R.drawable.tab_pinned, TAG_FRAGMENT_PINNED, MagicFragment.class));
        actionBar.addTab(createTab(actionBar, R.drawable.tab_storage, TAG_FRAGMENT_STORAGE, MagicFragment.class));
        actionBar.addTab(createTab(actionBar, R.drawable.tab_settings, TAG_FRAGMENT_SETTINGS, MagicFragment.class));

        // The first tab's fragment is added now, so a search that started this activity reaches it.
        getFragmentManager().executePendingTransactions();
        search(getIntent());
    }

    /**
     * Each tab gets its own TabListener, so each tab keeps its own fragment instance.
     */
    private ActionBar.Tab createTab(ActionBar actionBar, int iconId, String tag, Class clazz) {
        return actionBar.newTab()
                .setIcon(iconId)
                .setTabListener(new TabListener(this, tag, clazz));
    }


    /**
     * Keeps one fragment per tab. The fragment is created on the tab's first selection, and later
     * switches only attach or detach that same instance, so its AOSManager and fields survive a
     * tab change.
     */
    private class TabListener<T extends Fragment> implements ActionBar.TabListener {
        private final Activity context;
        private final String   tag;
        private final Class<T> clazz;

        // manual saving reference to Fragment
        private Fragment fragment;


        public TabListener(Activity activity, String tag, Class<T> clazz) {
            this.context = activity;
            this.tag = tag;
            this.clazz = clazz;
            // A fragment that the recreated activity restored under this tag is taken over, detached
            // until its tab is selected.
            fragment = activity.getFragmentManager().findFragmentByTag(tag);
            if (fragment != null && !fragment.isDetached()) {
                activity.getFragmentManager().beginTransaction().detach(fragment).commit();
            }
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            Fragment tmp = fragment;
            // On first selection the fragment is made from the class name and added under the
            // tab's tag. That tag is what lets the constructor find it again after the activity is
            // recreated.
            if (tmp == null) {
                synchronized (this) {
                    if (fragment == null) {
                        fragment = Fragment.instantiate(context, clazz.getName());
                        tmp = fragment;
                        fragmentTransaction.add(android.R.id.content, fragment, tag);
                    }
                }
            }
            else {
                // Reattaching recreates the fragment's view, so its onCreateView asks for the box
                // list again.
                fragmentTransaction.attach(tmp);
            }

            Log.d("MAIN", "onTabSelected " + tag);

        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            if (fragment != null) {
                // Detaching destroys only the view; the fragment and its state stay for the next
                // selection.
                fragmentTransaction.detach(fragment);
            }
            Log.d("MAIN", "onTabUnselected " + tag);

        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

        }

    }
}
