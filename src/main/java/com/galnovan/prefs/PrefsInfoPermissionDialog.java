package com.galnovan.prefs;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;
import com.galnovan.utils.ThemeUtils;

/**
 * Shows a check next to each permission only if it was granted when the dialog was created. The
 * marks are not refreshed while it stays open.
 */
public class PrefsInfoPermissionDialog extends Dialog {
    Context context;

    public PrefsInfoPermissionDialog(final Context context) {
        super(context, R.style.MaterialTranslucent);
        this.context = context;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.prefs_info_permission_dialog);
        ThemeUtils.setWindowCustomColor(POPdiary.POPActivity, R.color.s_cyan_dark);
        getWindow().setWindowAnimations(R.style.DialogAnimationSlideUp);

        TextView txtPermStorage = findViewById(R.id.perm_storage_text);
        TextView txtPermContacts = findViewById(R.id.perm_contacts_text);

        // No-break spaces stop TextView from wrapping at spaces, so long lines break at the edge
        // instead of at word gaps.
        String perm_storage = context.getString(R.string.permission_04).replace(" ", "\u00A0");
        String perm_contacts = context.getString(R.string.permission_06).replace(" ", "\u00A0");
        txtPermStorage.setText(perm_storage);
        txtPermContacts.setText(perm_contacts);

        ImageView PermStorage = findViewById(R.id.perm_storage_check);
        ImageView PermContacts = findViewById(R.id.perm_contacts_check);

        ImageView back = findViewById(R.id.info_perm_back);
        back.setOnClickListener(mCloseListener);

        CheckPermission(PermStorage, PermContacts);
    }

    private View.OnClickListener mCloseListener = view -> dismiss();

    /**
     * Both icons are hidden first and then shown only for granted permissions, so each mark
     * reflects this single check.
     */
    private void CheckPermission(ImageView PermStorage, ImageView PermContacts) {
        int storagePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int contactsPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS);

        boolean isStoragePermission = false;
        boolean isContactsPermission = false;

        if (storagePermission == PackageManager.PERMISSION_GRANTED) {
            isStoragePermission = true;
        }

        if (contactsPermission == PackageManager.PERMISSION_GRANTED) {
            isContactsPermission = true;
        }

        PermStorage.setVisibility(View.GONE);
        PermContacts.setVisibility(View.GONE);

        if (isStoragePermission) {
            PermStorage.setVisibility(View.VISIBLE);
        }

        if (isContactsPermission) {
            PermContacts.setVisibility(View.VISIBLE);
        }
    }
}
