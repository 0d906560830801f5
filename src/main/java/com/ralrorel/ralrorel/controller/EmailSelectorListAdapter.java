/*
 * Shows email contacts as checkable rows with name, address and a photo from the model's contact
 * photo cache. The adapter keeps its own list of Contact objects. cloneData replaces that list and
 * refreshes the view, while clear, add, sort and setSelected change the data without notifying, so
 * a row only shows a change when it is next bound. Selection is stored on the Contact itself.
 */
package com.ralrorel.ralrorel.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrorel.ralrorel.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EmailSelectorListAdapter extends BaseAdapter
{
    private List<Contact> data = new ArrayList<>();
    private LayoutInflater inflater = null;
    private int listResource = 0;

    private AOSModel model = null;

    Context context;
    public EmailSelectorListAdapter(Context context, int _listResource){
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listResource = _listResource;
        this.context = context;

        model = AOSModel.getInstance();
        context.getResources();
    }

    /**
     * Only references are copied, so the adapter and the source list share the same Contact
     * objects and their selection flags.
     */
    public void cloneData(List<Contact> newData){
        data.clear();
        for (Contact contact: newData) {
            data.add(contact);
        }
        notifyDataSetChanged();
    }

    public int getCount(){
        return data.size();
    }

    public Contact getItem(int position){
        return data.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public void setSelected(int position, boolean isSelected)
    {
        getItem(position).isSelected = isSelected;
    }

    public boolean isSelected(int position)
    {
        return getItem(position).isSelected;
    }


    /**
     * Caches the four child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        TextView nameText;
        TextView emailText;
        ImageView contactImage;
        CheckBox selectedCheckBox;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            // The row is inflated without a parent, so its root's layout parameters are not
            // resolved against the list.
            convertView = inflater.inflate(listResource, null);

            holder = new ViewHolder();

            holder.nameText= (TextView)convertView.findViewById(R.id.contactNameTextView);
            holder.emailText= (TextView) convertView.findViewById(R.id.contactMailTextView);
            holder.contactImage = (ImageView)convertView.findViewById(R.id.contactImageView);
            holder.selectedCheckBox = (CheckBox)convertView.findViewById(R.id.selectCheckBox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Contact item = data.get(position);
        holder.nameText.setText(item.Name);
        holder.emailText.setText(item.Email);
        // The photo is looked up by the contact's photo id in the model's cache and set directly,
        // whatever the cache returns.
        setContactBitmap(holder.contactImage, item.PhotoId);
        holder.selectedCheckBox.setChecked(item.isSelected);

        return convertView;
    }

    private void setContactBitmap(ImageView contactImage, long photoId)
    {
        Bitmap image = model.getContactPhotoCache().getPhoto(photoId);
        contactImage.setImageBitmap(image);
    }

    public void clear()
    {
        data.clear();
    }

    public void add(Contact _item)
    {
        data.add(_item);
    }

    /**
     * Orders by name with String.compareTo, which is case-sensitive: "Zoe" sorts before "adam".
     */
    public void sort(){
        Collections.sort(data);
    }

    public static class Contact implements Comparable<Contact>
    {
        public String Name = null;
        public String Email = null;
        public boolean isSelected = false;
        /**
         * Fixed at construction, unlike name, email and selection, which are public and mutable.
         */
        public final long PhotoId;

        public Contact(String name, String email, long photoId)
        {
            Name = name;
            Email = email;
            PhotoId = photoId;
        }

        @Override
        public int compareTo(Contact another) {
            return this.Name.compareTo(another.Name);
        }
    }
}
