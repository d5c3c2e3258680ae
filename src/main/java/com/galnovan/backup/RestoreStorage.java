/*
 * Restores diary backup data into the app's own storage from a folder or file the user picks. On
 * Android 10 and later the screen offers a folder picker and a file picker. A granted folder is
 * passed to SettingsImportDataDialog. A picked file named popdiary.20… is copied into
 * PathUtils.DIRECTORY_ROUTE, or decrypted there by DecFileByKey when its name ends in "e". Below
 * Android 10 there are no pickers: if POPdiary/Data/route on primary storage holds files,
 * ScopedStorageAsync copies the whole Data folder into getExternalFilesDir(null) and then offers
 * RestoreDatabaseDialog. A confirmed restore ends the activity through nFinish with a restoreOK
 * result.
 */
package com.galnovan.backup;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.galnovan.dialog.CustomDialog;
import com.galnovan.export.AES;
import com.galnovan.helper.AsyncTaskExecutorService;
import com.galnovan.lib.CircularLoadingView;
import com.galnovan.popdiary.BaseActivity;
import com.galnovan.popdiary.R;
import com.galnovan.prefs.RestoreDatabaseDialog;
import com.galnovan.settings.SyncInfoSafDialog;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class RestoreStorage extends BaseActivity {
    /**
     * Both request codes let onActivityResult tell a picked single file apart from a granted
     * folder tree.
     */
    private static final int SAF_FILE_CODE = 9211;
    private static final int SAF_PERMISSION_CODE = 9212;

    private TextView title;
    private TextView folder_button;
    private TextView file_button;
    private TextView more;
    private CircularLoadingView loading;
    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_restore_stroage);
        initUI();
        // Back only finishes the activity and sets no result, so the caller receives the default
        // cancelled result instead of the restoreOK extra that nFinish adds.
        backPressedCallback();
    }

    private void initUI(){

        // Falls back to 1 when the caller sends no "mode" extra.
        mode = getIntent().getIntExtra("mode", 1);
        title = findViewById(R.id.restore_title);
        loading = findViewById(R.id.restore_loading);
        folder_button = findViewById(R.id.restore_folder_button);
        file_button = findViewById(R.id.restore_file_button);
        more = findViewById(R.id.restore_more);

        // The pickers are wired only from Android 10 on. Older versions hide every button and
        // start the legacy folder scan right away, so the title carries the longer explanatory
        // text instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            more.setOnClickListener(v -> new SyncInfoSafDialog(RestoreStorage.this).show());
            folder_button.setOnClickListener(v -> startSafForDirPermission());
            file_button.setOnClickListener(v -> startSafForFilePermission());
        } else {
            title.setText(titleSpannableText());
            folder_button.setVisibility(View.GONE);
            file_button.setVisibility(View.GONE);
            more.setVisibility(View.GONE);
            startLegacyStorage();
        }
    }

    private void startSafForDirPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
            // Asks the primary volume for a tree-picker intent, whose initial URI is then
            // rewritten so the picker opens inside the POPdiary folder.
            Intent intent = sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
            Uri uri = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
            String initialUri = uri.toString();
            // A root URI such as .../root/primary becomes .../document/primary%3APOPdiary. %3A is
            // an encoded colon, so the last segment reads primary:POPdiary as a document id.
            initialUri = initialUri.replace("/root/", "/document/");
            initialUri += "%3APOPdiary";
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialUri));
            startActivityForResult(intent, SAF_PERMISSION_CODE);
        } else {
            // Below Android 10 a plain tree picker is launched through the Utils helper with a
            // fade-in animation. It reports to the same request code as the branch above.
            Utils.callActivityForResult(this, new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), SAF_PERMISSION_CODE, R.anim.n_fade_in);
        }
    }

    private void startSafForFilePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            Utils.callActivityForResult(this, intent, SAF_FILE_CODE, R.anim.n_fade_in);
        }
    }

    /**
     * Logs the tree's URI, its name, and the name and size of each direct child, all at error
     * level. It reads the tree and changes nothing.
     */
    private void getDirInfo(Uri src) {

        DocumentFile dir = DocumentFile.fromTreeUri(RestoreStorage.this, src);

        Log.e("Dir Info", "Uri: " + dir.getUri() + "\nName: " + dir.getName());

        for(DocumentFile file : dir.listFiles()) {
            Log.e("result", "Found file " + file.getName() + " with size " + file.length());
        }
    }

    /**
     * Returns the provider's display name for content URIs and otherwise the last path segment.
     * The last segment is also the fallback when the query gives no row or a null name.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                // The cursor is closed in finally so that a failing getString still releases it.
                if(cursor != null)
                    cursor.close();
            }
        }
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);

        // Results other than RESULT_OK, and results with no data, skip all handling. They still
        // reach the lockState2 reset at the end.
        if(resultCode == Activity.RESULT_OK) {

            Uri uri;

            if(resultData != null) {

                if (requestCode == SAF_PERMISSION_CODE) { // SAF
                    uri = resultData.getData();
                    if(uri != null) {

                        // Keeps only the read and write grant bits from the result flags, because
                        // takePersistableUriPermission accepts only those. This keeps access to
                        // the folder after the app restarts.
                        final int takeFlags = (resultData.getFlags()
                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                        getContentResolver().takePersistableUriPermission(uri, takeFlags);

                        SettingsImportDataDialog dialog = new SettingsImportDataDialog(this, uri);
                        // The activity closes with a restoreOK result only if the import dialog
                        // reports isOK when it is dismissed. Otherwise the user stays on this
                        // screen.
                        dialog.setOnDismissListener(dialogInterface -> {
                            if (dialog.isOK) {
                                nFinish();
                            }
                        });
                        dialog.show();

                    }

                } else if (requestCode == SAF_FILE_CODE) {
                    // Only a single-URI result is handled here; a result that carries ClipData is
                    // ignored.
                    ClipData clip = resultData.getClipData();
                    if(clip == null) {
                        uri = resultData.getData();
                        if(uri != null) {
                            setFileView(uri);
                        }
                    }
                }
            }
        }
        // Reset after every result, whatever the request code or result code.
        Utils.lockState2 = false;
    }

    public void setFileView(Uri uri) {

        try {
            // entryName strips any path from the display name, so the output file is always
            // created directly inside DIRECTORY_ROUTE. A null name makes startsWith throw, which
            // ends in the error toast below.
            String fileName = entryName(getFileName(uri));
            if(fileName.startsWith("popdiary.20")) {
                // A trailing "e" marks an encrypted backup, for example "popdiary.20abce". It is
                // decrypted off the main thread and saved without the "e".
                if(fileName.endsWith("e")) {
                    new DecFileByKey(uri, fileName).execute();
                } else {
                    ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
                    FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());

                    File dst = new File(PathUtils.DIRECTORY_ROUTE, fileName);
                    // createNewFile has no effect if the file already exists. FileOutputStream
                    // truncates it, so an older copy with the same name is overwritten.
                    dst.createNewFile();

                    FileChannel inChannel = fis.getChannel();
                    FileChannel outChannel = new FileOutputStream(dst).getChannel();

                    try {
                        // transferTo copies the whole source length in one call. A failure shows
                        // the generic error toast instead of the success toast.
                        inChannel.transferTo(0, inChannel.size(), outChannel);
                        Utils.showToast(this, getString(R.string.settings_070));
                    } catch (IOException e) {
                        Utils.showToast(this, getString(R.string.vivi_126));
                    } finally {
                        // Closing errors are ignored, because the copy has already been reported
                        // by then.
                        try {
                            if (inChannel != null)
                                inChannel.close();
                            if (outChannel != null)
                                outChannel.close();
                            fis.close();
                            pfd.close();
                        } catch (IOException e) {
                        }
                    }
                }

            } else {
                Utils.showToast(this, getString(R.string.settings_069));
            }

        } catch (Exception e) {
            Utils.showToast(this, getString(R.string.vivi_126));
        }
    }

    private void startLegacyStorage(){

        // The legacy path is <primary storage>/POPdiary/Data. The copy only starts when its route
        // subfolder exists and holds at least one entry.
        String primaryExternalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path = primaryExternalStorage + File.separator + "POPdiary" + File.separator + "Data";

        File dataDir = new File(path);
        if(dataDir.exists() && dataDir.isDirectory()) {
            File[] subFiles = dataDir.listFiles();
            if(subFiles != null) {
                for(File sub : subFiles) {
                    if ("route".equals(sub.getName()) && sub.isDirectory()) {
                        File[] files = sub.listFiles();
                        if (files != null && files.length > 0) {
                            // The whole Data folder is passed, not just route, so every sibling of
                            // route is copied as well.
                            new ScopedStorageAsync(dataDir).execute();
                            return;
                        }
                    }
                }
            }
        }

        // Reached when Data or route is missing or route is empty.
        Utils.showToast(this, getString(R.string.settings_055));
    }

    /**
     * Copies either a granted document tree (uri set) or a legacy folder (root set) into the app's
     * external files directory. Because exactly one constructor runs, a null uri selects the File
     * route.
     */
    public class ScopedStorageAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        Uri uri;
        File root;

        protected ScopedStorageAsync(Uri uri) {
            this.uri = uri;
        }

        protected ScopedStorageAsync(File root) {
            this.root = root;
        }

        @Override
        protected void onPreExecute() {
            // Hides all controls and shows the spinner for the copy. The uri branch of
            // onPostExecute brings the controls back on failure.
            title.setText(titleSpannableText());
            more.setVisibility(View.GONE);
            folder_button.setVisibility(View.GONE);
            file_button.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            loading.startAnim();
        }

        @Override
        protected Boolean doInBackground(Void unused) {
            boolean done = false;
            // getExternalFilesDir can return null when external storage is unavailable. The task
            // then reports failure without copying anything.
            File target = getExternalFilesDir(null);
            if (target != null) {

                if(uri == null) {
                    done = DirDocCopy(root, target);
                } else {
                    DocumentFile imported = DocumentFile.fromTreeUri(RestoreStorage.this, uri);
                    if(imported != null) {
                        done = DirDocCopy(imported, target);
                    }
                }
            }

            return done;
        }

        @Override
        protected void onPostExecute(Boolean isDone) {

            loading.stopAnim();
            loading.setVisibility(View.GONE);

            if(isDone) {
                RestoreDatabaseDialog dialog = new RestoreDatabaseDialog(RestoreStorage.this, 0);
                dialog.setOnDismissListener(dialog1 -> {
                    // A confirmed restore finishes the screen with restoreOK. A declined one stays
                    // open with a red failure title.
                    if(dialog.isRestore()) {
                        title.setText(getString(R.string.backup_51));
                        nFinish();
                    } else {
                        title.setText(getString(R.string.drive_036));
                        title.setTextColor(ContextCompat.getColor(RestoreStorage.this, R.color.date_red));
                    }
                });
                dialog.show();

            } else {

                // After a failed folder import the pickers are shown again so the user can choose
                // another location. A failed legacy copy offers no retry and only turns the title
                // red.
                if(uri != null) {
                    title.setText(getString(R.string.settings_050));
                    more.setVisibility(View.VISIBLE);
                    folder_button.setVisibility(View.VISIBLE);
                    file_button.setVisibility(View.VISIBLE);
                    Utils.showToast(RestoreStorage.this, getString(R.string.drive_036));
                } else {
                    title.setText(getString(R.string.drive_036));
                    title.setTextColor(ContextCompat.getColor(RestoreStorage.this, R.color.date_red));
                }
            }
        }
    }

    /**
     * Copies a document tree into targetFile and recreates subdirectories. The first file that
     * fails to copy, at any depth, stops the copy and makes the result false.
     */
    public boolean DirDocCopy(DocumentFile fromFile, File targetFile) {

        // Returns true for an empty tree. A failure inside a subdirectory is returned upward and
        // stops the parent loop as well.
        boolean result = true;
        for(DocumentFile file : fromFile.listFiles()) {
            // entryName keeps only the last segment of a provider-supplied name. For example,
            // "a/b/x.db" becomes "x.db" and "../x" becomes "x", so each copy lands directly inside
            // targetFile.
            String name = entryName(file.getName());
            // "." and ".." pass through entryName unchanged and would point at the target itself
            // or its parent, so they are skipped.
            if (".".equals(name) || "..".equals(name)) continue;
            File dst = new File(targetFile.getAbsolutePath() + File.separator + name);

            if(file.isDirectory()) {
                // mkdirs also creates any missing parents. Its result is not checked; if the
                // folder cannot be made, the file copies inside fail instead.
                dst.mkdirs();
                result = DirDocCopy(file, dst);
                if (!result) break;
            } else {
                result = fileUriCopy(file.getUri(), dst);
                if (!result) break;
            }
        }

        return result;
    }

    private static String entryName(String name) {
        return name == null ? null : new File(name).getName();
    }

    /**
     * Streams one document into targetFile, creating or truncating it. Returns false if the
     * descriptor cannot be opened or the transfer throws.
     */
    private boolean fileUriCopy(Uri src, File targetFile) {

        boolean result = true;
        // try-with-resources closes the descriptor even when the channel setup or the transfer
        // fails.
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(src, "r")) {
            FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());

            FileChannel inChannel = fis.getChannel();
            FileChannel outChannel = new FileOutputStream(targetFile).getChannel();

            try {
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } catch (IOException e) {
                result = false;
            } finally {
                try {
                    if (inChannel != null)
                        inChannel.close();
                    if (outChannel != null)
                        outChannel.close();
                } catch (IOException e) {
                }
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Recursive file-to-file copy used by the legacy path. It stops at the first file whose
     * streams cannot be opened or whose transfer throws.
     */
    public static boolean DirDocCopy(File sourceDirectory, File destinationDirectory) {

        boolean result = true;

        //카피할 디렉토리 파일 목록을 구함
        File[] childFile = sourceDirectory.listFiles();

        //파일 리스트 중에 사본 만들 폴더 위치의 파일 리스트를 for문으로 처리

        for(File file : childFile) {
            // Children keep their names, so an existing file of the same name in the destination
            // is overwritten.
            File dst = new File(destinationDirectory.getAbsolutePath() + File.separator + file.getName());

            if(file.isDirectory()) {
                dst.mkdirs();
                result = DirDocCopy(file, dst);
                if (!result) break;
            } else {
                FileInputStream fis = null;
                FileOutputStream fos = null;

                FileChannel inChannel;
                FileChannel outChannel = null;

                try {
                    fis = new FileInputStream(file);
                    fos = new FileOutputStream(dst);

                    inChannel = fis.getChannel();
                    outChannel = fos.getChannel();
                    inChannel.transferTo(0, inChannel.size(), outChannel);
                } catch (Exception e) {
                    result = false;
                    // Leaves the loop at once. The finally block still runs and closes whichever
                    // streams were opened.
                    break;
                } finally {
                    try {
                        // Closing the streams also closes their channels, so inChannel needs no
                        // separate close.
                        if (fis != null)
                            fis.close();
                        if (fos != null)
                            fos.close();
                        if (outChannel != null)
                            outChannel.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return result;
    }

    /**
     * Copies an encrypted backup into the temp directory, decrypts it into DIRECTORY_ROUTE, and
     * reports the outcome with a toast.
     */
    private class DecFileByKey extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        Uri uri;
        String fileName;
        String inputPath;
        String outputPath;
        File temp;

        private DecFileByKey(Uri uri, String fileName) {
            this.uri = uri;
            // Drops the trailing "e", so "popdiary.20abce" is saved as "popdiary.20abc".
            this.fileName = fileName.substring(0, fileName.length() - 1);
        }

        @Override
        protected void onPreExecute() {

            // Paths are built on the main thread before the background work starts. They are plain
            // concatenations with no separator added, so both directory constants must end with
            // one.
            PathUtils.createDirectory(PathUtils.DIRECTORY_TEMP);

            inputPath = PathUtils.DIRECTORY_TEMP + fileName;
            outputPath = PathUtils.DIRECTORY_ROUTE + fileName;

            temp = new File(inputPath);
        }

        @Override
        protected Boolean doInBackground(Void unused) {
            boolean result = false;
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                // The content URI is first copied to a local temp file, so the cipher reads from a
                // regular file stream.
                if(fileUriCopy(uri, temp)) {

                    fis = new FileInputStream(inputPath);
                    fos = new FileOutputStream(outputPath);

                    Cipher cipher = AES.decFileByKey("YOUR_SECRET_KEY_");
                    CipherInputStream cis = new CipherInputStream(fis, cipher);
                    // Plaintext is written in chunks of up to 1024 bytes as the CipherInputStream
                    // yields them. A read error or a bad final block throws into the catch below.
                    byte[] b = new byte[1024];
                    int i;
                    while((i = cis.read(b)) != -1) {
                        fos.write(b, 0, i);
                    }

                    fos.flush();
                    // Closing here flushes the output before success is recorded. The finally
                    // block closes both streams again, which has no effect on streams already
                    // closed.
                    fos.close();
                    cis.close();

                    result = true;
                }

            } catch (Exception e) {
                result = false;
                // the partly written file must not be offered as a backup
                if (fos != null) new File(outputPath).delete();
            } finally {
                try {
                    if (fis != null)
                        fis.close();
                    if (fos != null)
                        fos.close();
                } catch (IOException e) {
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean isDone) {

            if(isDone) {
                // Shows the same success and error strings as the plain copy in setFileView.
                Utils.showToast(RestoreStorage.this, getString(R.string.settings_070));
            } else {
                Utils.showToast(RestoreStorage.this, getString(R.string.vivi_126));
            }

        }
    }




    private SpannableString titleSpannableText() {
        String desc0 = getString(R.string.settings_053);
        String desc1 = getString(R.string.scoped_018);

        // Two blank lines separate the heading text from the note.
        String text = desc0 + "\n\n" + desc1;

        SpannableString str = new SpannableString(text);
        // The span starts at the first place desc1 appears and runs to the end, so only the note
        // is drawn at 80% size.
        int start = text.indexOf(desc1);
        int end = str.length();
        str.setSpan(new RelativeSizeSpan(0.8f), start, end, 0);

        return str;
    }

    public void showErrorMessage(int errorCode) {
        // Puts the numeric code into the vivi_129 format string and shows it in a one-button
        // dialog with an empty title.
        CustomDialog dialog = new CustomDialog(this, "",
                String.format(getString(R.string.vivi_129), errorCode),
                getString(R.string.dialog_03));
        dialog.show();
    }

    public void showErrorMessage(String error) {
        CustomDialog dialog = new CustomDialog(this, "", error, getString(R.string.dialog_03));
        dialog.show();
    }

    private void nFinish(){
        Intent intent = getIntent();
        // The restoreOK flag is added to the intent that started this activity, and that same
        // intent is returned as the result.
        intent.putExtra("restoreOK", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void backPressedCallback() {
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        });
    }

    private void backAction() {
        finish();
    }
}
