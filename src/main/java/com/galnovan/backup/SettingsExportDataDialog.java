/*
 * Exports the app's data to a folder the user picked through the Storage Access Framework, saved
 * as the EXPORT_URI pref. onCreate works out where the export root sits inside that tree and
 * starts EncFileByKey. That task encrypts the database copy into a temp file, writes it to the
 * "route" folder and prunes old backups. It then chains ExportAseFile tasks through photo, video,
 * audio, file and font, each on the UI thread after the previous one succeeds. Only after the font
 * stage does it set EXPORT_STATUS true and write a .nomedia marker.
 */
package com.galnovan.backup;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.galnovan.export.AES;
import com.galnovan.helper.AsyncTaskExecutorService;
import com.galnovan.lib.loadingview.CircularZoom;
import com.galnovan.popdiary.R;
import com.galnovan.settings.SyncSettings;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public class SettingsExportDataDialog extends Dialog {

    private Activity activity;
    /**
     * Root of the granted tree; every export path and folder scan starts here, and it stays null
     * when the tree URI cannot be resolved.
     */
    private DocumentFile permissionDir;
    private String permissionUriStr;
    private String backupFileName;
    /**
     * Prefix put before "<folder>/<name>" so files land in POPdiary/Data/ wherever inside that
     * layout the user granted access.
     */
    private String footer;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView infoText;
    private CircularZoom loading;
    /**
     * Written by ExportAseFile.doInBackground and read in onProgressUpdate for the "exported of
     * total" label, so the two stay in step only because progress is published after each
     * increment.
     */
    private int total;
    private int exportedCount;

    public SettingsExportDataDialog(Activity activity, String backupFileName) {
        super(activity, R.style.DialogTheme);
        this.activity = activity;
        this.backupFileName = backupFileName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_export_data_dialog);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressBar = findViewById(R.id.export_progress);
        progressText = findViewById(R.id.export_progress_text);
        infoText = findViewById(R.id.export_info);
        loading = findViewById(R.id.export_loading);
        loading.setViewColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        loading.startAnim(250);

        // With no saved tree there is nowhere to write, so the dialog closes without exporting
        // anything.
        permissionUriStr = Utils.pref.getString("EXPORT_URI", "");
        if (!permissionUriStr.isEmpty()) {
            // Decodes only the encoded slash and colon so the suffix checks can match. Example:
            // "...tree/primary%3APOPdiary" becomes "...tree/primary/POPdiary", which ends with
            // "/POPdiary", so footer is "/Data/".
            String tempUri = permissionUriStr.replaceAll("%2F|%3A", "/");
            footer = "/POPdiary/Data/";
            if (tempUri.endsWith("/POPdiary")) footer = "/Data/";
            else if (tempUri.endsWith("/POPdiary/Data")) footer = "/";

            Uri uri = Uri.parse(permissionUriStr);
            permissionDir = DocumentFile.fromTreeUri(activity, uri);
            exportJsn();
        } else {
            dialogDismiss();
        }
    }

    private void exportJsn() {
        // Records when this export began and clears the success flag; EXPORT_STATUS goes back to
        // true only in the font stage of ExportAseFile, so an export that stops partway leaves it
        // false.
        final String date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        Utils.savePrefs("EXPORT_TIME", date);
        Utils.savePrefs("EXPORT_STATUS", false);
        new EncFileByKey().execute();
    }

    /**
     * Produces the encrypted backup file, places it in the route folder and removes both local
     * copies, then hands off to the media stages.
     */
    private class EncFileByKey extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        String inputPath;
        String tempPath;

        @Override
        protected void onPreExecute() {
            // Runs before doInBackground, so the temp directory exists before the output stream
            // opens on tempPath.
            PathUtils.createDirectory(PathUtils.DIRECTORY_TEMP);
            inputPath = PathUtils.DIRECTORY_DATABASE + backupFileName;
            tempPath = PathUtils.DIRECTORY_TEMP + backupFileName;
        }

        @Override
        protected Boolean doInBackground(Void v) {
            try (FileInputStream fis = new FileInputStream(inputPath);
                 FileOutputStream fos = new FileOutputStream(tempPath)) {
                // The cipher wraps the output stream, so tempPath only ever holds encrypted bytes
                // and the plain database copy at inputPath is never exported as it is.
                Cipher cipher = AES.encFileByKey("YOUR_SECRET_KEY_");
                CipherOutputStream cos = new CipherOutputStream(fos, cipher);
                byte[] buffer = new byte[1024];
                int input;
                while ((input = fis.read(buffer)) != -1) {
                    cos.write(buffer, 0, input);
                }
                cos.flush();
                cos.close();
                fis.close();

                // Export happens before pruning, so the new backup is already in the route folder
                // when the 20-file limit is applied. The local files are deleted only when both
                // steps succeed; any exception skips the deletes and returns false.
                exportBackup(tempPath, "route");
                deleteOldestSDRoute();
                PathUtils.DeleteFile(inputPath);
                PathUtils.DeleteFile(tempPath);
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Success starts the photo stage; each ExportAseFile stage starts the next in its own
            // onPostExecute.
            if (result) new ExportAseFile(PathUtils.DIRECTORY_PHOTO, "photo").execute();
            else {
                ((SyncSettings) activity).showErrorMessage(401);
                dialogDismiss();
            }
        }
    }

    /**
     * Copies every file of one local directory that is not yet in the same-named export folder,
     * publishing percentage progress. Files already present are detected by name only.
     */
    private class ExportAseFile extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        String directory;
        String folderName;

        private ExportAseFile(String directory, String folderName) {
            this.directory = directory;
            this.folderName = folderName;
        }

        @Override
        protected void onPreExecute() {
            // Shown before the background listing starts, while the spinner is still visible.
            infoText.setText(String.format(activity.getString(R.string.export_003), folderName));
        }

        @Override
        protected Boolean doInBackground(Void v) {
            // Remote names come first so that removeAll leaves only the local files still missing.
            // Example: 10 local files, 7 already exported gives total 10 and exportedCount 7, so 3
            // files are copied with progress 80, 90 and 100. With an empty directory the loop
            // never runs, so total 0 is never divided by.
            ArrayList<String> documentNames = getDocumentAseFileNames(folderName);
            ArrayList<String> databaseNames = new ArrayList<>(Arrays.asList(PathUtils.createDirectory(directory).list()));
            total = databaseNames.size();
            databaseNames.removeAll(documentNames);
            exportedCount = total - databaseNames.size();
            for (String file : databaseNames) {
                try {
                    exportBackup(directory + file, folderName);
                } catch (Exception e) {
                    // One failed copy ends the stage with false, which stops the chain and shows
                    // an error. copyFile has already deleted the partial document, so a later run
                    // copies that file again.
                    return false;
                }
                exportedCount++;
                publishProgress(exportedCount * 100 / total);
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer value) {
            // The first update swaps the spinner for the progress bar and count label; the bar
            // animates from its current value to the new percentage.
            if (value <= 100) {
                loading.setVisibility(View.GONE);
                loading.stopAnim();
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", value);
                animation.setDuration(100);
                animation.setInterpolator(new LinearInterpolator());
                animation.start();
                infoText.setText(String.format(activity.getString(R.string.export_004), folderName));
                progressText.setText(String.format(activity.getString(R.string.export_005), exportedCount, total));
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Fixed stage order: photo, video, audio, file, font. Only the font stage finishes
                // the export, so a failure in any earlier stage leaves EXPORT_STATUS false and the
                // later folders unexported.
                switch (folderName) {
                    case "photo":
                        new ExportAseFile(PathUtils.DIRECTORY_VIDEO, "video").execute();
                        break;
                    case "video":
                        new ExportAseFile(PathUtils.DIRECTORY_AUDIO, "audio").execute();
                        break;
                    case "audio":
                        new ExportAseFile(PathUtils.DIRECTORY_FILE, "file").execute();
                        break;
                    case "file":
                        new ExportAseFile(PathUtils.DIRECTORY_FONT, "font").execute();
                        break;
                    case "font":
                        Utils.savePrefs("EXPORT_STATUS", true);
                        createNoMediaFile();
                        Utils.showToast(activity, activity.getString(R.string.export_006));
                        dismiss();
                break;
            }
        } else {
            ((SyncSettings) activity).showErrorMessage(403);
            dialogDismiss();
        }

    }
    }

    /**
     * Builds the target as footer + folder + file name, for example "/Data/photo/a.jpg", and
     * writes the local file into a document created at that path.
     */
    public void exportBackup(String inputPath, String folderName) throws IOException {
        File inputFile = new File(inputPath);
        String exportUriPath = footer + folderName + "/" + inputFile.getName();
        DocumentFile documentFile = getDocumentFile(permissionDir, exportUriPath, true);
        copyFile(inputFile, documentFile);
    }

    /**
     * Walks or builds the path one segment at a time below file and recurses on the rest. Example:
     * "/Data/photo/a.jpg" is trimmed to "Data/photo/a.jpg", "Data" is found or created, and the
     * call repeats with "/photo/a.jpg". When isFile is true the last segment always goes to
     * createFile without searching, so the result is a new document rather than an existing one. A
     * null start returns null, which copyFile turns into FileNotFoundException.
     */
    public DocumentFile getDocumentFile(DocumentFile file, String path, boolean isFile) {
        if (file == null) return null;
        String separator = "/";
        path = removeSlash(path);
        if (TextUtils.isEmpty(path)) return file;
        String[] parts = path.split(separator);
        if (parts.length > 0) {
            // The remainder keeps its leading slash, for example "/photo/a.jpg"; removeSlash
            // strips it on the next call.
            String tempPath = path.substring(parts[0].length());
            if (parts.length == 1 && isFile) return file.createFile("", parts[0]);
            DocumentFile fileFound = null;
            for (DocumentFile item : file.listFiles()) {
                if (item.getName() != null && item.getName().equals(parts[0])) {
                    fileFound = item;
                    break;
                }
            }
            if (fileFound != null) return getDocumentFile(fileFound, tempPath, isFile);
            // Missing directories are created, so an export into a fresh tree builds the whole
            // Data/<folder> chain.
            DocumentFile newDir = file.createDirectory(parts[0]);
            return getDocumentFile(newDir, tempPath, isFile);
        }
        return file;
    }

    private String addSlash(String path) {
        String separator = "/";
        if (!path.startsWith(separator)) path = separator + path;
        if (!path.endsWith(separator)) path = path + separator;
        return path;
    }

    /**
     * Strips at most one slash from each end, which is all the paths built in exportBackup need.
     */
    private String removeSlash(String path) {
        String separator = "/";
        if (path.startsWith(separator)) path = path.substring(1);
        if (path.endsWith(separator)) path = path.substring(0, path.length() - 1);
        return path;
    }

    /**
     * Copies the local file into the given document through the content resolver. The exception is
     * rethrown so the calling task reports failure.
     */
    public void copyFile(File src, DocumentFile dst) throws IOException {
        if (dst == null) throw new FileNotFoundException("no export document for " + src.getName());
        try (InputStream in = new FileInputStream(src)) {
            OutputStream out = activity.getContentResolver().openOutputStream(dst.getUri());
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
            // a partial copy would pass for exported by its name
            dst.delete();
            throw e;
        }
    }

    /**
     * Both streams are always closed here, including when the copy fails. Errors while closing are
     * only logged, so a failed close does not turn a finished copy into a failure.
     */
    private void copy(InputStream in, OutputStream out) throws IOException {
        try {
            //read the content of the file from the InputStream and write it into the OutputStream
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists names already exported under folderName. It checks the same three layouts that the
     * footer in onCreate accounts for: a tree root holding POPdiary/Data/<folder>, a root holding
     * Data/<folder>, or <folder> directly. An empty list means nothing is skipped and every local
     * file is copied.
     */
    public ArrayList<String> getDocumentAseFileNames(String folderName) {
        ArrayList<String> fileNames = new ArrayList<>();
        if (permissionDir != null) {
            DocumentFile[] rootList = permissionDir.listFiles();
            for (DocumentFile root : rootList) {
                if ("POPdiary".equals(root.getName())) {
                    DocumentFile[] popdiaryFiles = root.listFiles();
                    for (DocumentFile dataDir : popdiaryFiles) {
                        if ("Data".equals(dataDir.getName())) {
                            DocumentFile[] dataFiles = dataDir.listFiles();
                            for (DocumentFile folder : dataFiles) {
                                if (folderName.equals(folder.getName())) {
                                    DocumentFile[] files = folder.listFiles();
                                    for (DocumentFile file : files) {
                                        fileNames.add(file.getName());
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } else if ("Data".equals(root.getName())) {
                    DocumentFile[] dataFiles = root.listFiles();
                    for (DocumentFile folder : dataFiles) {
                        if (folderName.equals(folder.getName())) {
                            DocumentFile[] files = folder.listFiles();
                            for (DocumentFile file : files) {
                                fileNames.add(file.getName());
                            }
                            break;
                        }
                    }
                } else if (folderName.equals(root.getName())) {
                    DocumentFile[] files = root.listFiles();
                    for (DocumentFile file : files) {
                        fileNames.add(file.getName());
                    }
                    break;
                }
            }
        }
        return fileNames;
    }

    ///////////////////////////////////////////////////////////////
    //                  delete old backup file                    //
    ///////////////////////////////////////////////////////////////

    public void deleteOldestSDRoute() {

        // Pruning runs only when BACKUP_COUNT is a multiple of 10, including the default 0.
        if (!isBackupCount()) return;

        ArrayList<DocumentFile> fileList = new ArrayList<>();

        if (permissionDir != null) {
            DocumentFile[] rootList = permissionDir.listFiles();
            for (DocumentFile root : rootList) {
                if ("POPdiary".equals(root.getName())) {
                    DocumentFile[] popdiaryFiles = root.listFiles();
                    for (DocumentFile dataDir : popdiaryFiles) {
                        if ("Data".equals(dataDir.getName())) {
                            DocumentFile[] dataFiles = dataDir.listFiles();
                            for (DocumentFile routeDir : dataFiles) {
                                if ("route".equals(routeDir.getName())) {
                                    DocumentFile[] routeFiles = routeDir.listFiles();
                                    for (DocumentFile file : routeFiles) {
                                        // Only files named "popdiary." count as backups, so other
                                        // files in the route folder are never pruned.
                                        if (file.getName().startsWith("popdiary.")) fileList.add(file);
                                    }
                                }
                            }
                        }
                    }
                    break;
                } else if ("Data".equals(root.getName())) {
                    DocumentFile[] dataFiles = root.listFiles();
                    for (DocumentFile routeDir : dataFiles) {
                        if ("route".equals(routeDir.getName())) {
                            DocumentFile[] routeFiles = routeDir.listFiles();
                            for (DocumentFile file : routeFiles) {
                                if (file.getName().startsWith("popdiary.")) fileList.add(file);
                            }
                        }
                    }
                    break;
                } else if ("route".equals(root.getName())) {
                    DocumentFile[] routeFiles = root.listFiles();
                    for (DocumentFile file : routeFiles) {
                        if (file.getName().startsWith("popdiary.")) fileList.add(file);
                    }
                    break;
                }
            }
        }

        // Nothing happens below 20 backups. At exactly 20, sorting still runs but deleteFiles
        // removes nothing.
        int count = 20;
        if (fileList.size() >= count) {
            sortArray(fileList);
            deleteFiles(fileList);
        }
    }

    private void sortArray(ArrayList<DocumentFile> fileList) {
        // Names embed a yyyyMMddHHmmss stamp, so a name sort is also a time sort; reversing puts
        // the newest first.
        Collections.sort(fileList, (file1, file2) -> file1.getName().compareToIgnoreCase(file2.getName()));
        Collections.reverse(fileList);
    }

    private void deleteFiles(ArrayList<DocumentFile> fileList) {
        // Keeps indices 0 to 19, the 20 newest, and deletes from the end. Example: 23 files
        // removes indices 22, 21 and 20, the three oldest.
        for (int i = fileList.size() - 1; i >= 20; i--) {
            DocumentFile file = fileList.get(i);
            file.delete();
        }
    }

    ///////////////////////////////////////////////////////////////
    //                delete unused image file                   //
    ///////////////////////////////////////////////////////////////

    public void deleteUnusedFiles() {

        // Deletes exported photos whose names are not in the database image list.
        ArrayList<String> imageNames = Utils.db.getAllImageList();
        // An empty list would mark every exported photo as unused, so the method stops instead of
        // deleting them all.
        if (imageNames.isEmpty()) return;

        if (permissionDir != null) {
            DocumentFile[] rootList = permissionDir.listFiles();
            for (DocumentFile root : rootList) {
                if ("POPdiary".equals(root.getName())) {
                    DocumentFile[] popdiaryFiles = root.listFiles();
                    for (DocumentFile dataDir : popdiaryFiles) {
                        if ("Data".equals(dataDir.getName())) {
                            DocumentFile[] dataFiles = dataDir.listFiles();
                            for (DocumentFile photoDir : dataFiles) {
                                if ("photo".equals(photoDir.getName())) {
                                    DocumentFile[] photoFiles = photoDir.listFiles();
                                    for (DocumentFile photo : photoFiles) {
                                        if (!imageNames.contains(photo.getName())) photo.delete();
                                    }
                                }
                            }
                        }
                    }
                    break;
                } else if ("Data".equals(root.getName())) {
                    DocumentFile[] dataFiles = root.listFiles();
                    for (DocumentFile photoDir : dataFiles) {
                        if ("photo".equals(photoDir.getName())) {
                            DocumentFile[] photoFiles = photoDir.listFiles();
                            for (DocumentFile photo : photoFiles) {
                                if (!imageNames.contains(photo.getName())) photo.delete();
                            }
                        }
                    }
                    break;
                } else if ("photo".equals(root.getName())) {
                    DocumentFile[] photoFiles = root.listFiles();
                    for (DocumentFile photo : photoFiles) {
                        if (!imageNames.contains(photo.getName())) photo.delete();
                    }
                    break;
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////
    //                    create no media file                   //
    ///////////////////////////////////////////////////////////////

    public void createNoMediaFile() {
        // Puts a .nomedia marker in the Data folder of whichever layout is found, keeping exported
        // media out of gallery scans. An existing marker stops the search so none is added twice.
        // When no layout matches, the marker goes into the tree root, which the "/POPdiary/Data/"
        // footer case does not match.
        DocumentFile[] rootList = permissionDir.listFiles();
        for (DocumentFile root : rootList) {
            if ("POPdiary".equals(root.getName())) {
                DocumentFile[] popdiaryFiles = root.listFiles();
                for (DocumentFile dataDir : popdiaryFiles) {
                    if ("Data".equals(dataDir.getName())) {
                        DocumentFile[] dataFiles = dataDir.listFiles();
                        for (DocumentFile file : dataFiles) {
                            if (".nomedia".equals(file.getName())) return;
                        }
                        dataDir.createFile("", ".nomedia");
                        return;
                    }
                }
            } else if ("Data".equals(root.getName())) {
                DocumentFile[] dataFiles = root.listFiles();
                for (DocumentFile file : dataFiles) {
                    if (".nomedia".equals(file.getName())) return;
                }
                root.createFile("", ".nomedia");
                return;
            } else if (".nomedia".equals(root.getName())) {
                return;
            }
        }
        permissionDir.createFile("", ".nomedia");
    }

    private boolean isBackupCount() {
        int backupCount = Utils.pref.getInt("BACKUP_COUNT", 0);
        return backupCount % 10 == 0;
    }

    /**
     * Stops the spinner animation before closing the dialog.
     */
    private void dialogDismiss() {
        loading.stopAnim();
        dismiss();
    }

}
