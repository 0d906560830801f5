/*
 * Shows the magic box's sync folder in a grid and lets the activity refresh it, create folders,
 * upload files and search in it. Each view creation asks an AOSManager for the box list, and
 * results come back through taskComplited. A box list leads to a listing of "/SYNC:/" on the first
 * box marked magic, and a listing or a search result replaces the adapter's items. boxName is set
 * only when the box list arrives, so refresh, create and upload expect that order, while search
 * holds its query until then.
 */
package com.ralrorel.ralrorel.activities.ng;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.ng.FilesAdapter;
import com.lanlenex.AOSBox;
import com.lanlenex.AOSFolder;
import com.lanlenex.AOSManager;
import com.lanlenex.AOSSearchResult;
import com.lanlenex.AOSStorage;
import com.lanlenex.AOSTask;
import com.lanlenex.AOSTaskListener;

public class MagicFragment extends Fragment implements AOSTaskListener {
    private static final String NAME = "MagicBox";

    private AOSModel godObject;
    /**
     * Created once per fragment instance and kept when the view is recreated, so the listener is
     * set only once.
     */
    private AOSManager manager;

    private GridView grid;
    private FilesAdapter adapter;

    // The shown folder: the magic box learnt from the box list, and its sync root.
    private String boxName;
    private String path = "/SYNC:/";
    // A search asked for before the folder is listed; it runs when the listing arrives.
    private String query;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root =  inflater.inflate(R.layout.ng_fragment_magic, container, false);

        grid = (GridView) root.findViewById(R.id.ng_fragment_magic_grid);
        // The empty image is shown while the adapter has no items, including before the first
        // listing arrives.
        grid.setEmptyView(root.findViewById(R.id.ng_fragment_magic_empty_image));

        TextView test = (TextView) root.findViewById(R.id.ng_fragment_magic_test);
        test.setText("TEST: fragment tag " + getTag());

        // show list
        adapter = new FilesAdapter(getActivity());
        grid.setAdapter(adapter);

        godObject = AOSModel.getInstance(getActivity());

        if (manager == null ) {
            synchronized (this) {
                if (manager == null) {
                    manager = new AOSManager(getActivity(), 100L);
                    manager.setTaskListener(this);
                }
            }
        }

        // Runs on every view creation, so each time the tab's fragment is attached again the box
        // is looked up and the folder is listed afresh.
        manager.BoxList(false, false);

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (manager != null) {
            // Pending requests are aborted once the fragment leaves its activity.
            manager.abortAllTasks();
        }
    }

    @Override
    public void taskComplited(AOSTask task) {
        Log.d("YAHOOO", "It's ALIVE!! " + task.kind());
        if ("boxlist".equals(task.kind())) {
            AOSStorage storage = (AOSStorage) task.dataObject();

            // A failed or aborted list has no storage, and nothing is requested.
            if (storage == null) {
                return;
            }
            for(AOSBox box: storage.Boxes) {
                // Only the first magic box is used; with none, boxName stays null and no listing
                // is requested.
                if (box.isMagicBox()) {
                    boxName = box.getName();
                    manager.FolderList(box.getName(), "/SYNC:/", null, false);
                    break;
                }
            }
        }
        else if ("folderlist".equals(task.kind())) {
            AOSFolder folder = (AOSFolder)task.dataObject();
            if (folder != null) {
                adapter.setItems(folder);
            }
            // The held query runs after the listing, so its results replace the items just shown.
            // Clearing it keeps a later listing from searching again.
            if (query != null) {
                search(query);
                query = null;
            }
        }
        else if ("search".equals(task.kind())) {
            AOSSearchResult result = (AOSSearchResult)task.dataObject();
            if (result != null) {
                adapter.setItems(result.subitems);
            }
        }
        // A created folder or an uploaded file is shown by listing the folder again.
        else if ("newfolder".equals(task.kind()) || "putfile".equals(task.kind())) {
            refresh();
        }
    }

    public void refresh() {
        manager.FolderList(boxName, path, null, false);
    }

    public void create(String name) {
        // The folder is made under the current path, e.g. "/SYNC:/" + "Docs" gives "/SYNC:/Docs".
        // Its "newfolder" completion lists the folder again.
        manager.NewFolder(boxName, path + name, null);
    }

    public void upload(List<File> files) {
        for (File file : files) {
            // One request per file, named after the local file, e.g. /sdcard/a.txt goes to
            // "/SYNC:/a.txt". Each "putfile" completion lists the folder again.
            manager.BackupFile(boxName, path + file.getName(), file.getPath(), null);
        }
    }

    public void search(String query) {
        // Only the latest query is held before the box is known.
        if (boxName == null) {
            this.query = query;
        }
        else {
            manager.Search(boxName, path, query);
        }
    }


}
