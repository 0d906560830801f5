/*
 * Fills list rows for boxes: each row shows the box's display name, an icon picked by its kind,
 * and a caption telling how long ago it was last updated. getView reuses or inflates a row and
 * hands it to bindData, which does all the filling. clear and add change the backing list without
 * notifying the list view, so callers must call notifyDataSetChanged themselves.
 */
package com.ralrorel.ralrorel.controller;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrorel.ralrorel.R;
import com.lanlenex.AOSBox;
import com.lanlenex.ApiHelper;

import java.util.Date;
import java.util.List;

/**
 * Adapter for box list
 */
public class BoxListAdapter extends BaseAdapter {
    private static final String TAG = "BoxListAdapter";

    private LayoutInflater inflater = null;
    private int resource = 0;
    private List<AOSBox> data = null;

    private Context context;

    public BoxListAdapter(Context _context, int _resource, List<AOSBox> _data){
        // initialize resource
        inflater = (LayoutInflater)_context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        resource = _resource;
        // The caller's list is kept by reference, so clear and add change that same list.
        data = _data;
        context = _context;
    }

    public int getCount(){
        return data.size();
    }

    public Object getItem(int _position){
        return data.get(_position);
    }

    public long getItemId(int _position) {
        return _position;
    }

    public View getView(int _position, View _convertView, ViewGroup _parent) {
        View view = null;

        // A recycled row is reused as is; bindData overwrites its name, icon and caption.
        if (_convertView == null) {
            // inflate view
            view = inflater.inflate(resource, _parent, false);
        } else {
            view = _convertView;
        }

        return bindData(view, _position);
    }

    public View bindData(View _view, int _position){

        // A null entry leaves the view untouched, so a recycled row keeps the previous box's
        // contents.
        if (data.get(_position) != null) {

            AOSBox item = data.get(_position);

            ImageView image = (ImageView) _view.findViewById(R.id.boxImageView);

            TextView nameText= (TextView) _view.findViewById(R.id.nameTextView);
            TextView descriptionText = (TextView) _view.findViewById(R.id.descriptionTextView);

            nameText.setText(item.getDisplayName());

            int imgRes;
            StringBuilder desc = new StringBuilder();

            // Kinds backup, sync, update, pinned and filesystem get their own icon with the
            // last-update prefix; any other kind, including null, gets the folder icon and the
            // last-backup prefix.
            if ("backup".equals(item.getKind())) {
                imgRes = R.drawable.ng_backup_files;
                desc.append(context.getString(R.string.last_update));
            } else if ("sync".equals(item.getKind())) {
                imgRes = R.drawable.ng_sync;
                desc.append(context.getString(R.string.last_update));
            } else if ("update".equals(item.getKind())) {
                imgRes = R.drawable.ng_sync;
                desc.append(context.getString(R.string.last_update));
            } else if ("pinned".equals(item.getKind())) {
                imgRes = R.drawable.pinned;
                desc.append(context.getString(R.string.last_update));
            } else if ("filesystem".equals(item.getKind())) {
                imgRes = R.drawable.ng_backup_disk;
                desc.append(context.getString(R.string.last_update));
            } else {
                imgRes = R.drawable.ng_folder;
                desc.append(context.getString(R.string.last_backup));
            }
            image.setImageResource(imgRes);
            desc.append(" ");

            Date now  = new Date();
            // The stored last-update time is converted from Greenwich to local time before the
            // difference is taken in whole seconds.
            Date lastLocalUpdateDate = ApiHelper.convertGreenwichToLocal(item.getLastUpdate());
            long diff = (now.getTime() - lastLocalUpdateDate.getTime()) / 1000;
            // Each unit is chosen only when strictly exceeded, and division truncates: 7200 s
            // gives 2 hours, 3600 s gives 60 minutes, 90000 s gives 1 day, and 5 s or less gives
            // just now.
            if (diff > 5) {
                int quantityResourceId;
                if (diff > 24 * 3600)
                {
                    diff = diff / (24 * 3600);
                    quantityResourceId = R.plurals.numberOfDays;
                } else if (diff > 3600)
                {
                    diff = diff / (3600);
                    quantityResourceId = R.plurals.numberOfHours;
                } else if (diff > 60)
                {
                    diff = diff / 60;
                    quantityResourceId = R.plurals.numberOfMinutes;
                } else
                {
                    quantityResourceId = R.plurals.numberOfSeconds;
                }
                // The count is passed both to select the plural form and as the format argument.
                desc.append(context.getResources().getQuantityString(quantityResourceId, (int)diff, (int)diff) );
            } else
            {
                desc.append(context.getString(R.string.just_now));
            }

            // Older than 30 days: show the full date instead of a relative time
            if (2592000 < (now.getTime() - lastLocalUpdateDate.getTime()) / 1000){
                // This replaces the whole caption, including the kind prefix, with the long date
                // and time in the device's formats.
                desc = new StringBuilder(String.format("%s %s", DateFormat.getLongDateFormat(context).format(lastLocalUpdateDate), DateFormat.getTimeFormat(context).format(lastLocalUpdateDate)));
            }

            // Filesystem boxes ignore the computed caption and always show the your-device text.
            if ("filesystem".equals(item.getKind())){
                descriptionText.setText(context.getString(R.string.your_device));
            } else {
                descriptionText.setText(desc.toString());
            }
        }
        return _view;
    }

    /**
     * Neither clear nor add calls notifyDataSetChanged.
     */
    public void clear()
    {
        data.clear();
    }

    public void add(AOSBox _box)
    {
        data.add(_box);
    }

}
