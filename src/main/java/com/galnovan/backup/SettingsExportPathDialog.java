/*
 * Settings screen for the export folder and the "download all" switch. Tapping the export button
 * opens the system folder picker with request code 9212, and the result comes back through the
 * activity. setTextExportPath turns a saved tree URI into a readable label, and that label also
 * decides whether per-type export flags are reset. autoBackup writes a timestamped copy of the
 * database and hands its name to SettingsExportDataDialog, which encrypts and exports it.
 */
package com.galnovan.backup;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Switch;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.galnovan.popdiary.R;
import com.galnovan.settings.SyncSettings;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.PermissionUtils;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingsExportPathDialog extends Dialog {

    private Activity activity;
    private TextView exportPath;
    private Switch checkBox;

    public SettingsExportPathDialog(Activity activity) {
        super(activity, R.style.MaterialTranslucent);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.darkThemeNavigationBarColor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_export_data_path_dialog);
        getWindow().setWindowAnimations(R.style.RestoreDialogAnimation);
        initToolbar();
    }

    private void initToolbar() {
        ThemeUtils.initPrefsToolbar(this, R.string.settings_073);
        findViewById(R.id.export_button).setOnClickListener(view -> safForDirPermission());
        exportPath = findViewById(R.id.export_path);
        setTextExportPath(Utils.pref.getString("EXPORT_URI", ""));
        checkBox = findViewById(R.id.checkbox);
        checkBox.setChecked(Utils.pref.getBoolean("GDRIVE_DOWNLOAD_ALL", false));
        // Turning the switch on needs the accounts permission and a saved ACCOUNT_NAME. When
        // either is missing, setChecked(false) fires this listener again with false, which saves
        // false.
        checkBox.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                if (!PermissionUtils.hasPermission(activity, Manifest.permission.GET_ACCOUNTS)
                        || TextUtils.isEmpty(Utils.pref.getString("ACCOUNT_NAME", null))) {
                    Utils.showToast(activity, activity.getString(R.string.settings_077));
                    checkBox.setChecked(false);
                    return;
                }
            }
            Utils.savePrefs("GDRIVE_DOWNLOAD_ALL", checked);
        });
    }

    /////////////////////////////////////////////////////////////////////
    //                          SAF Helper                             //
    /////////////////////////////////////////////////////////////////////

    private void safForDirPermission() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        Utils.callActivityForResult(activity, intent, 9212, R.anim.n_fade_in);
    }

    public void setTextExportPath(String exportUri) {
        if (TextUtils.isEmpty(exportUri)) return;
        String tempPath = getPathStr();
        String prefix = "content://com.android.externalstorage.documents/tree/";
        if (exportUri.startsWith(prefix)) {
            // 53 is the length of the prefix above, so temp begins with the volume id, for example
            // "primary%3ADocuments%2FPOPdiary". A volume other than "primary" gets the other drive
            // label.
            String temp = exportUri.substring(53);
            String drive = temp.startsWith("primary")
                    ? activity.getString(R.string.habit_043)
                    : activity.getString(R.string.habit_044);
            // Takes the part after the encoded colon and decodes the slashes. Example:
            // "Documents/POPdiary" ends with "/POPdiary", so the label is the drive label +
            // "Documents/POPdiary/Data/", matching the footer that SettingsExportDataDialog
            // chooses.
            String path = temp.substring(temp.indexOf("%3A") + 3);
            String tempUri = path.replaceAll("%2F", "/");
            String footer = "/POPdiary/Data/";
            if (("/" + tempUri).endsWith("/POPdiary")) footer = "/Data/";
            else if (("/" + tempUri).endsWith("/POPdiary/Data")) footer = "/";
            tempUri = drive + tempUri + footer;
            exportPath.setText(tempUri);
            // the label is empty while the dialog opens on the saved folder: only a new folder resets these
            if (!tempPath.isEmpty() && !tempUri.equals(tempPath)) {
                Utils.savePrefs("DOWNLOAD_EXPORT_ALL", false);
                Utils.savePrefs("EXPORT_PHOTO", false);
                Utils.savePrefs("EXPORT_VIDEO", false);
                Utils.savePrefs("EXPORT_AUDIO", false);
                Utils.savePrefs("EXPORT_FILE", false);
                Utils.savePrefs("EXPORT_FONT", false);
            }
        } else {
            // Trees outside external storage show the folder name, or a fallback label when it
            // cannot be resolved; isValidPath treats that fallback label as no folder chosen.
            Uri uri = Uri.parse(exportUri);
            DocumentFile file = DocumentFile.fromTreeUri(activity, uri);
            if (file != null) exportPath.setText(file.getName());
            else exportPath.setText(activity.getString(R.string.habit_045));
        }
    }

    public boolean isValidPath() {
        String text = exportPath.getText().toString();
        return !text.equals("") && !text.equals(activity.getString(R.string.habit_045));
    }

    public String getPathStr() {
        return exportPath.getText().toString();
    }

    ///////////////////////////////////////////////////////////////
    //              export to external storage                   //
    ///////////////////////////////////////////////////////////////

    public void autoBackup() {

        String date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        // The "popdiary." prefix is what deleteOldestSDRoute counts as a backup, and the
        // fixed-width stamp keeps name order the same as time order.
        String fileName = "popdiary." + date + "e";

        // Error 400 means the local copy failed, so the export dialog never opens.
        if (!exportDatabase(PathUtils.DIRECTORY_DATABASE, fileName)) {
            ((SyncSettings) activity).showErrorMessage(400);
            return;
        }

        new SettingsExportDataDialog(activity, fileName).show();
    }

    /**
     * Copies the live database to directory/fileName and creates the directory when it is missing.
     * Any IOException is logged and returns false.
     */
    public boolean exportDatabase(String directory, String fileName) {
        File dir = new File(directory);
        if (!dir.exists()) dir.mkdirs();
        // create backup copy of database
        File newDb = new File(dir, fileName);
        try {
            newDb.createNewFile();
            PathUtils.CopyFile(PathUtils.DATA_DIRECTORY_DATABASE, newDb);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
