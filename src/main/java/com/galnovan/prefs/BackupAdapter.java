/*
 * Binds backup entries to list rows that show the file name, a date and size line, and a checkbox
 * that appears only in check mode. Which rows are ticked is not stored in Backup. It lives in the
 * static BackupList.checked array, indexed by adapter position, which this adapter reads when
 * binding and writes when a box is tapped. That array must therefore be sized before any row is
 * drawn.
 */
package com.galnovan.prefs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galnovan.popdiary.R;

import java.util.ArrayList;

public class BackupAdapter extends ArrayAdapter<Backup> {

    private Context context;
    private int layoutResourceId;
    private ArrayList<Backup> array = new ArrayList<>();
    /**
     * When true, every row shows its checkbox. animmode is set together with it and makes each row
     * play zoom-in on its box as it binds.
     */
    private boolean checkmode = false;
    private boolean animmode = false;
    private LayoutInflater inflater;

    private class BackupHolder {
        TextView backup_name;
        TextView backup_account;
        CheckBox checkbox;
    }

    public BackupAdapter(Context context, int layoutResourceId, ArrayList<Backup> array) {
        super(context, layoutResourceId, array);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.array = array;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BackupHolder holder;
        final Backup backup = array.get(position);
        // Rows are recycled: a new row caches its three views in a holder stored on its tag, and a
        // reused row takes them back from that tag.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResourceId, parent, false);
            holder = new BackupHolder();
            holder.backup_name = convertView.findViewById(R.id.backup_name);
            holder.backup_account = convertView.findViewById(R.id.backup_account);
            holder.checkbox = convertView.findViewById(R.id.backup_check);
            convertView.setTag(holder);
        } else {
            holder = (BackupHolder) convertView.getTag();
        }
        holder.checkbox.setVisibility(checkmode ? View.VISIBLE : View.GONE);
        // Entering check mode with animation zooms each box in; leaving check mode attaches the
        // zoom-out animation to the box as it is hidden.
        if (checkmode) {
            if (animmode) {
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
                holder.checkbox.setAnimation(anim);
            }
        } else {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.zoom_out);
            holder.checkbox.setAnimation(anim);
        }
        // The row's position is kept as the checkbox id, so the shared listener can tell which
        // entry's flag to flip.
        holder.checkbox.setId(position);
        holder.checkbox.setOnClickListener(v -> {
            if (v instanceof CheckBox){
                CheckBox cb = (CheckBox) v;
                int id = cb.getId();

                if (BackupList.checked[id]) {
                    cb.setChecked(false);
                    BackupList.checked[id] = false;
                } else {
                    cb.setChecked(true);
                    BackupList.checked[id] = true;
                }
            }
        });
        holder.backup_name.setText(backup.getBackupName());
        holder.backup_account.setText(backup.getBackupAccount());
        // Set on every bind so that a recycled row shows the flag of its new position, not the one
        // it showed before.
        holder.checkbox.setChecked(BackupList.checked[position]);
        return convertView;
    }

    public void setCheckMode(boolean mode, boolean anim) {
        checkmode = mode;
        animmode = anim;
        notifyDataSetChanged();
    }

    public boolean getCheckMode() {
        return checkmode;
    }

}
