/*
 * Adapter that shows File objects as rows inflated from R.layout.file_listitem. getView fills up
 * to three text views: the name (in brackets for a directory), a last-modified time or a folder
 * label, and a size that stays blank for directories.
 */
package com.quasavo.excelsms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class FileArrayAdapter extends ArrayAdapter {
    /**
     * Kept for the inflater lookup and string resources in getView.
     */
    private Context context;

    public FileArrayAdapter(Context context, int textViewResourceId, ArrayList<File> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused as is and only inflated when none is supplied.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.file_listitem, null);
        }

        File file = (File)getItem(position);
        if (file != null) {
            TextView filenameTextView = (TextView) v.findViewById(R.id.filename);
            // Each text view is null-checked, so a row layout that lacks one of these ids just
            // skips that field.
            if (filenameTextView != null) {
                if (file.isDirectory()) {
                    filenameTextView.setText(String.format("[%s]", file.getName()));
                }
                else {
                    filenameTextView.setText(file.getName());
                }
            }

            TextView filemodifiedTextView = (TextView) v.findViewById(R.id.filemodified);
            if(filemodifiedTextView != null) {
                if (file.isDirectory()) {
                    filemodifiedTextView.setText(context.getString(R.string.folder));
                }
                else {
                    Date lastModified = new Date(file.lastModified());
                    filemodifiedTextView.setText(lastModified.toLocaleString());
                }
            }

            TextView filesizeTextView = (TextView) v.findViewById(R.id.filesize);
            if(filesizeTextView != null) {
                if (file.isDirectory()) {
                    filesizeTextView.setText("");
                }
                else {
                    // The size is divided by 1000 using whole-number division before being
                    // formatted; for example, 2,500 bytes becomes 2 and 999 bytes becomes 0.
                    filesizeTextView.setText(CommonUtil.storage2String(file.length()/1000L));
                }
            }
        }
        return v;
    }
}
