/*
 * Runs an automatic backup behind a modal dialog. onCreate starts a chain of two background tasks.
 * The first encrypts the route backup into a temp .jsn file and copies it into the user-granted
 * export tree. The second copies every local photo not already there while it reports progress.
 * Both tasks resolve the target folder from the EXPORT_URI preference through exportBackup,
 * getDocumentFile and copyFile. Old backups and unreferenced photos are pruned only when
 * BACKUP_COUNT is a multiple of 10. EXPORT_STATUS is set false before the chain and true only
 * after the second task succeeds, and then the host activity, which must be a POPdiary, is
 * finished.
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
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.galnovan.export.AES;
import com.galnovan.helper.AsyncTaskExecutorService;
import com.galnovan.lib.loadingview.CircularZoom;
import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;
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
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public class AutoExportDataDialog extends Dialog {

    private Activity activity;
    private ProgressBar progressBar;
    private TextView progressText;
    private String backupFileName;
    private CircularZoom loading;
    /**
     * total and progressCount are written by the photo task's background work and read by
     * onProgressUpdate to build the "done/total" text.
     */
    private int total;
    private int progressCount;

    /**
     * backupFileName names a file inside PathUtils.DIRECTORY_ROUTE; it is read only when the
     * encryption task starts.
     */
    public AutoExportDataDialog(Activity activity, String backupFileName) {
        super(activity, R.style.DialogTheme);
        this.activity = activity;
        this.backupFileName = backupFileName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_data_dialog);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        progressBar = findViewById(R.id.export_progress);
        progressText = findViewById(R.id.export_progress_text);
        loading = findViewById(R.id.export_loading);
        // The loading animation starts before the export chain so it runs for the whole export;
        // dialogDismiss stops it.
        loading.startAnim();
        // Export begins as soon as the dialog is created; nothing else in this class starts it.
        exportJsn();
    }

    private void exportJsn() {
        // A fixed US locale keeps the 14-digit yyyyMMddHHmmss stamp in ASCII digits; the stamp is
        // stored as EXPORT_TIME and is not used in any file name here.
        SimpleDateFormat fileFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String fileDate = fileFormat.format(new Date());
        Utils.savePrefs("EXPORT_TIME", fileDate);
        // EXPORT_STATUS is cleared before any work, so a failure or interruption mid-export leaves
        // it false; only a successful finish of ExportAseFile sets it true.
        Utils.savePrefs("EXPORT_STATUS", false);
        EncFileByKey encFileByKey = new EncFileByKey();
        encFileByKey.execute();
    }

    public void exportBackup(String sourceFileName, String directoryName) throws IOException {
        String uriString = Utils.pref.getString("EXPORT_URI", "");
        if (uriString.isEmpty()) return;
        String filePath = "/POPdiary/data/";
        // Tree URIs percent-encode the document path, so %2F is turned back into / to tell which
        // folder was picked. Example: a tree ending in .../POPdiary gives filePath /data/, so a
        // photo lands at /data/photo/<name> under it; any other folder gets the whole
        // /POPdiary/data/ chain created beneath it.
        String decodedUri = uriString.replaceAll("%2F", "/");
        if (decodedUri.endsWith("/POPdiary")) {
            filePath = "/data/";
        } else if (decodedUri.endsWith("/POPdiary/data")) {
            filePath = "/";
        }

        File sourceFile = new File(sourceFileName);
        String targetFileName = filePath + directoryName + "/" + sourceFile.getName();
        Uri childTree = Uri.parse(uriString);
        DocumentFile parentDoc = DocumentFile.fromTreeUri(activity, childTree);
        // isFile true makes the last segment a file; an existing entry with that name is reused
        // and overwritten rather than duplicated.
        DocumentFile destDoc = getDocumentFile(parentDoc, targetFileName, true);
        copyFile(sourceFile, destDoc);
    }

    /**
     * Walks path one segment at a time below parentDoc, descending into an existing child of the
     * same name or creating one. Example: /data/route/a.jsn is stripped to data/route/a.jsn, takes
     * data, and recurses with /route/a.jsn, whose leading slash the next call removes. A null
     * parentDoc, for example from a failed createDirectory, comes back as null, and copyFile turns
     * that into FileNotFoundException.
     */
    public DocumentFile getDocumentFile(DocumentFile parentDoc, String path, boolean isFile) {
        if (parentDoc == null) return null;

        String currentPath = removeSlash(path);
        // An empty remainder means every segment has been consumed and parentDoc is the target.
        if (TextUtils.isEmpty(currentPath)) return parentDoc;

        String[] split = currentPath.split("/");
        DocumentFile[] childList = parentDoc.listFiles();
        if (split.length > 0) {
            String fileName = split[0];
            // The remainder keeps its leading slash; removeSlash drops it in the recursive call.
            String name = currentPath.substring(fileName.length());
            for (DocumentFile file : childList) {
                // Names are matched exactly and case-sensitively; a differently cased folder is
                // not reused.
                if (file.getName() != null && file.getName().equals(fileName)) {
                    return getDocumentFile(file, name, isFile);
                }
            }
            // Only the last segment becomes a file, and only when isFile is true; every other
            // missing segment becomes a directory.
            if (split.length == 1 && isFile) {
                return parentDoc.createFile("", fileName);
            } else {
                DocumentFile newDoc = parentDoc.createDirectory(split[0]);
                return getDocumentFile(newDoc, name, isFile);
            }
        }
        return parentDoc;
    }

    private String addSlash(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (!path.endsWith("/")) {
            path += "/";
        }
        return path;
    }

    /**
     * Strips at most one slash from each end, e.g. /a/b/ becomes a/b.
     */
    private String removeSlash(String path) {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Writes sourceFile's bytes into destDoc through the content resolver. On any IOException the
     * half-written document is deleted before rethrowing, so ExportAseFile's name check on the
     * next run finds it missing and copies it again.
     */
    public void copyFile(File sourceFile, DocumentFile destDoc) throws IOException {
        if (destDoc == null) throw new FileNotFoundException("no export document for " + sourceFile.getName());
        try (InputStream in = new FileInputStream(sourceFile)) {
            OutputStream out = activity.getContentResolver().openOutputStream(destDoc.getUri());
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
            // a partial copy would pass for exported by its name
            destDoc.delete();
            throw e;
        }
    }

    /**
     * Copies in 1024-byte chunks and always closes both streams, flushing the output first. A read
     * or write failure is rethrown after cleanup, while failures during close are only logged and
     * do not reach copyFile.
     */
    private void copy(InputStream input, OutputStream output) throws IOException {
        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects the names of files already in the export's photo folder, whichever layout the tree
     * has: the picked folder holding POPdiary/data/photo, data/photo, or photo itself. Returns an
     * empty list when EXPORT_URI is unset or the tree cannot be opened, and then every local photo
     * is copied.
     */
    public ArrayList<String> getDocumentAseFileNames() {
        ArrayList<String> fileList = new ArrayList<>();
        String uriString = Utils.pref.getString("EXPORT_URI", "");
        if (uriString.isEmpty()) return fileList;
        Uri childTree = Uri.parse(uriString);
        DocumentFile parentDoc = DocumentFile.fromTreeUri(activity, childTree);
        if (parentDoc != null) {
            DocumentFile[] fileTopList = parentDoc.listFiles();
            for (DocumentFile root : fileTopList) {
                if ("POPdiary".equals(root.getName())) {
                    for (DocumentFile dataDir : root.listFiles()) {
                        if ("data".equals(dataDir.getName())) {
                            for (DocumentFile photoDir : dataDir.listFiles()) {
                                if ("photo".equals(photoDir.getName())) {
                                    for (DocumentFile photo : photoDir.listFiles()) {
                                        fileList.add(photo.getName());
                                    }
                                    // Only the first photo folder found at this level is read.
                                    break;
                                }
                            }
                        }
                    }
                } else if ("data".equals(root.getName())) {
                    for (DocumentFile photoDir : root.listFiles()) {
                        if ("photo".equals(photoDir.getName())) {
                            for (DocumentFile photo : photoDir.listFiles()) {
                                fileList.add(photo.getName());
                            }
                            break;
                        }
                    }
                } else if ("photo".equals(root.getName())) {
                    for (DocumentFile photo : root.listFiles()) {
                        fileList.add(photo.getName());
                    }
                    break;
                }
            }
        }
        return fileList;
    }

    /**
     * Prunes encrypted route backups only on runs where BACKUP_COUNT is a multiple of 10, which
     * includes 0 when the preference is unset. Files whose names start with popdiary. are gathered
     * from route folders under either layout. Once there are at least 20, the 20 names that sort
     * last are kept and the rest deleted.
     */
    public void deleteOldestFile() {
        int backCount = Utils.pref.getInt("BACKUP_COUNT", 0);
        if (backCount % 10 != 0) return;

        ArrayList<DocumentFile> fileList = new ArrayList<>();
        String uriString = Utils.pref.getString("EXPORT_URI", "");
        if (uriString.isEmpty()) return;
        Uri childTree = Uri.parse(uriString);
        DocumentFile parentDoc = DocumentFile.fromTreeUri(activity, childTree);
        if (parentDoc != null) {
            DocumentFile[] fileTopList = parentDoc.listFiles();
            for (DocumentFile root : fileTopList) {
                if ("POPdiary".equals(root.getName())) {
                    for (DocumentFile dataDir : root.listFiles()) {
                        if ("data".equals(dataDir.getName())) {
                            for (DocumentFile routeDir : dataDir.listFiles()) {
                                if ("route".equals(routeDir.getName())) {
                                    for (DocumentFile file : routeDir.listFiles()) {
                                        if (file.getName().startsWith("popdiary.")) {
                                            fileList.add(file);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The scan of top-level entries stops after the POPdiary folder, so a sibling
                    // data folder is then not read.
                    break;
                } else if ("data".equals(root.getName())) {
                    for (DocumentFile routeDir : root.listFiles()) {
                        if ("route".equals(routeDir.getName())) {
                            for (DocumentFile file : routeDir.listFiles()) {
                                if (file.getName().startsWith("popdiary.")) {
                                    fileList.add(file);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: 23 matches are sorted descending, and indices 20 to 22, the three names that
        // sort first alphabetically, are deleted; exactly 20 matches delete nothing.
        if (fileList.size() >= 20) {
            sortArray(fileList);
            deleteFiles(fileList);
        }
    }

    /**
     * Sorts case-insensitively by name and then reverses, giving descending order so deleteFiles
     * can drop everything past index 19.
     */
    private void sortArray(ArrayList<DocumentFile> fileList) {
        Collections.sort(fileList, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        Collections.reverse(fileList);
    }

    private void deleteFiles(ArrayList<DocumentFile> fileList) {
        // Walks from the end of the list down to index 20, keeping entries 0 to 19.
        for (int i = fileList.size() - 1; i >= 20; i--) {
            DocumentFile file = fileList.get(i);
            file.delete();
        }
    }

    /**
     * Deletes exported photos whose names are not in the database's image list. An empty list
     * returns early, so an empty database never clears the export's photo folder.
     */
    public void deleteUnusedFiles() {
        ArrayList<String> imageList = Utils.db.getAllImageList();
        if (imageList.isEmpty()) return;

        String uriString = Utils.pref.getString("EXPORT_URI", "");
        if (uriString.isEmpty()) return;
        Uri childTree = Uri.parse(uriString);
        DocumentFile parentDoc = DocumentFile.fromTreeUri(activity, childTree);
        if (parentDoc != null) {
            DocumentFile[] fileTopList = parentDoc.listFiles();
            for (DocumentFile root : fileTopList) {
                if ("POPdiary".equals(root.getName())) {
                    for (DocumentFile dataDir : root.listFiles()) {
                        if ("data".equals(dataDir.getName())) {
                            for (DocumentFile photoDir : dataDir.listFiles()) {
                                if ("photo".equals(photoDir.getName())) {
                                    for (DocumentFile photo : photoDir.listFiles()) {
                                        if (!imageList.contains(photo.getName())) {
                                            photo.delete();
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if ("data".equals(root.getName())) {
                    for (DocumentFile photoDir : root.listFiles()) {
                        if ("photo".equals(photoDir.getName())) {
                            for (DocumentFile photo : photoDir.listFiles()) {
                                if (!imageList.contains(photo.getName())) {
                                    photo.delete();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same multiple-of-10 test as deleteOldestFile to gate photo pruning.
     */
    private boolean isBackupCount() {
        return Utils.pref.getInt("BACKUP_COUNT", 0) % 10 == 0;
    }

    /**
     * Stops the animation before dismissing; every result path of both tasks goes through here.
     */
    private void dialogDismiss() {
        loading.stopAnim();
        dismiss();
    }

    /**
     * First task of the chain: encrypts the route backup to a temp file, exports it to the route
     * folder and prunes old backups.
     */
    private class EncFileByKey extends AsyncTaskExecutorService<Void, Integer, Boolean> {
        String inputPath;
        String tempPath;

        @Override
        protected void onPreExecute() {
            PathUtils.createDirectory(PathUtils.DIRECTORY_TEMP);
            inputPath = PathUtils.DIRECTORY_ROUTE + backupFileName;
            // All dots are removed from the name before .jsn is appended, e.g. a.b.c becomes
            // abc.jsn in the temp directory; the exported copy keeps that name.
            tempPath = PathUtils.DIRECTORY_TEMP + backupFileName.replace(".", "") + ".jsn";
        }

        @Override
        protected Boolean doInBackground(Void init) {
            try (FileInputStream fin = new FileInputStream(inputPath);
                 FileOutputStream fout = new FileOutputStream(tempPath)) {
                // The cipher comes from AES.encFileByKey with a fixed key string, and data is
                // encrypted as it streams through CipherOutputStream.
                Cipher cout = AES.encFileByKey("YOUR_SECRET_KEY_");
                CipherOutputStream cos = new CipherOutputStream(fout, cout);
                byte[] bytes = new byte[1024];
                int bytesRead;
                while ((bytesRead = fin.read(bytes)) != -1) {
                    cos.write(bytes, 0, bytesRead);
                }
                cos.flush();
                // Closing the cipher stream finishes the cipher and writes its last block; this
                // must happen before exportBackup reads the temp file, or the exported copy would
                // lack that block.
                cos.close();
                fin.close();
                // The export runs before pruning so the new backup is among the files
                // deleteOldestFile counts.
                exportBackup(tempPath, "route");
                deleteOldestFile();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only a successful route export starts the photo task; on failure the dialog closes,
            // the host shows error 401, and EXPORT_STATUS stays false.
            if (result) {
                ExportAseFile exportAseFile = new ExportAseFile();
                exportAseFile.execute();
            } else {
                dialogDismiss();
                ((POPdiary)activity).showErrorMessage(401);
            }
        }
    }

    /**
     * Second task: copies local photos missing from the export, then may prune unreferenced
     * exported photos.
     */
    private class ExportAseFile extends AsyncTaskExecutorService<Void, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void init) {
            // Existing export names are read once up front; a local photo is skipped when a file
            // of the same name is already exported, whatever its content.
            ArrayList<String> fileList = getDocumentAseFileNames();
            progressCount = 0;
            File[] ase = new File(PathUtils.DIRECTORY_PHOTO).listFiles();
            if (ase != null) {
                // total is set only when the photo directory can be listed; with no listing the
                // loop is skipped and the task still succeeds.
                total = ase.length;
                for (File file: ase) {
                    String fileName = file.getName();
                    if (!fileList.contains(fileName)) {
                        try {
                            exportBackup(PathUtils.DIRECTORY_PHOTO + fileName, "photo");
                        } catch (Exception e) {
                            // The first failing copy ends the loop and returns false, leaving
                            // earlier photos exported; copyFile has already removed the partial
                            // file.
                            return false;
                        }
                    }
                    progressCount++;
                    if (total > 0) {
                        // Integer percent, e.g. the 3rd of 8 photos publishes 3*100/8 = 37;
                        // skipped photos count toward progress too.
                        publishProgress(progressCount * 100 / total);
                    }
                }
            }
            // fileList holds the names from before this run's copies, so pruning needs more than
            // 20 already-exported photos and a BACKUP_COUNT that is a multiple of 10.
            if (isBackupCount() && fileList.size() > 20) {
                deleteUnusedFiles();
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer progress) {
            // The text reads progressCount and total from the fields when it is shown, so it can
            // be ahead of the published percent.
            if (progress <= 100) {
                ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress);
                animation.setDuration(100);
                animation.setInterpolator(new LinearInterpolator());
                animation.start();
                progressText.setText(progressCount + "/" + total);
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Both tasks have succeeded here, so EXPORT_STATUS becomes true and the host activity
            // is finished; a failure instead shows error 403.
            if (success) {
                Utils.savePrefs("EXPORT_STATUS", true);
                dialogDismiss();
                ((POPdiary)activity).finishActivity();
            } else {
                dialogDismiss();
                ((POPdiary)activity).showErrorMessage(403);
            }
        }
    }
}
