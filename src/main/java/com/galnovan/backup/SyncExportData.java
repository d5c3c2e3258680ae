/*
 * Backs up the diary to a folder the user granted through the Storage Access Framework, whose tree
 * URI is kept in the "EXPORT_URI" preference. The database path copies the database file locally,
 * encrypts it into a temp file, uploads it to a "route" folder and prunes old backups there. After
 * that, or directly through exportFile, each media kind still flagged is exported by its own
 * ExportAseFile task, which uploads only the local files not yet present remotely. Each task
 * clears its flag when it succeeds, and finishExport marks the export complete only once every
 * flag is cleared. SetPreExecute must run before any remote access, because it resolves the
 * granted tree and the path prefix that every upload and listing relies on.
 */
package com.galnovan.backup;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.galnovan.dialog.CustomDialog;
import com.galnovan.export.AES;
import com.galnovan.helper.AsyncTaskExecutorService;
import com.galnovan.popdiary.R;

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

import static com.galnovan.utils.PathUtils.CopyFile;
import static com.galnovan.utils.PathUtils.DATA_DIRECTORY_DATABASE;
import static com.galnovan.utils.PathUtils.DIRECTORY_AUDIO;
import static com.galnovan.utils.PathUtils.DIRECTORY_DATABASE;
import static com.galnovan.utils.PathUtils.DIRECTORY_FILE;
import static com.galnovan.utils.PathUtils.DIRECTORY_FONT;
import static com.galnovan.utils.PathUtils.DIRECTORY_PHOTO;
import static com.galnovan.utils.PathUtils.DIRECTORY_TEMP;
import static com.galnovan.utils.PathUtils.DIRECTORY_VIDEO;
import static com.galnovan.utils.PathUtils.DeleteFile;
import static com.galnovan.utils.PathUtils.createDirectory;
import static com.galnovan.utils.Utils.db;
import static com.galnovan.utils.Utils.pref;
import static com.galnovan.utils.Utils.removeDuplicateList;
import static com.galnovan.utils.Utils.savePrefs;
import static com.galnovan.utils.Utils.showToast;

public class SyncExportData {

    public Context c;

    /**
     * Stays null until SetPreExecute finds a non-empty "EXPORT_URI"; then getDocumentFile returns
     * null, so copyFile throws and the upload fails.
     */
    private DocumentFile permissionDir;
    private String permissionUriStr;
    /**
     * Path from the granted tree down to the data folders, with leading and trailing slashes:
     * "/POPdiary/Data/", "/Data/" or "/".
     */
    private String footer;
    /**
     * Pending media kinds; each is cleared by its own ExportAseFile on success and read together
     * by finishExport, so a kind that fails stays set and blocks completion.
     */
    public boolean isSyncPhoto, isSyncVideo, isSyncAudio, isSyncFile, isSyncFont;

    /**
     * When true, each successful kind is recorded in its "EXPORT_*" preference, and the
     * constructor that sets this skips such kinds on the next run.
     */
    private boolean downloadAll;

    public SyncExportData(Context c) {
        this.c = c;
    }

    public SyncExportData(Context c, boolean isSyncPhoto, boolean isSyncVideo, boolean isSyncAudio, boolean isSyncFile, boolean isSyncFont) {
        this.c = c;
        this.isSyncPhoto = isSyncPhoto;
        this.isSyncVideo = isSyncVideo;
        this.isSyncAudio = isSyncAudio;
        this.isSyncFile = isSyncFile;
        this.isSyncFont = isSyncFont;
    }

    /**
     * Each flag is the inverse of its "EXPORT_*" preference, so a kind already recorded as
     * exported is not sent again; with nothing stored, all five kinds are exported.
     */
    public SyncExportData(Context c, boolean b) {
        this.c = c;
        this.isSyncPhoto = !pref.getBoolean("EXPORT_PHOTO", false);
        this.isSyncVideo = !pref.getBoolean("EXPORT_VIDEO", false);
        this.isSyncAudio = !pref.getBoolean("EXPORT_AUDIO", false);
        this.isSyncFile = !pref.getBoolean("EXPORT_FILE", false);
        this.isSyncFont = !pref.getBoolean("EXPORT_FONT", false);
        this.downloadAll = b;
    }

    /**
     * EXPORT_STATUS is set to false before any work starts and goes back to true only in
     * finishExport, so an interrupted or failed run stays marked unfinished.
     */
    public void exportJsn(){
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        savePrefs("EXPORT_TIME", time);
        savePrefs("EXPORT_STATUS", false);
        // The name is "popdiary." plus the 14-digit timestamp plus "e". Fixed-width digits make
        // names sort in time order, which deleteOldestFile depends on.
        String fileName = String.format("popdiary.%se", time);
        boolean isSuccessful = exportDatabase(DIRECTORY_DATABASE, fileName);

        // 400 means the local database copy failed, so nothing is encrypted or uploaded.
        if (isSuccessful)
            new EncFileByKey(fileName).execute();
        else
            showErrorMessage(400);
    }

    /**
     * Exports only the flagged media kinds, without the database; SetPreExecute runs here because
     * ExportAseFile does not resolve the tree itself.
     */
    public void exportFile() {
        SetPreExecute();

        if (isSyncPhoto)
            new ExportAseFile(DIRECTORY_PHOTO, "photo").execute();
        if (isSyncVideo)
            new ExportAseFile(DIRECTORY_VIDEO, "video").execute();
        if (isSyncAudio)
            new ExportAseFile(DIRECTORY_AUDIO, "audio").execute();
        if (isSyncFile)
            new ExportAseFile(DIRECTORY_FILE, "file").execute();
        if (isSyncFont)
            new ExportAseFile(DIRECTORY_FONT, "font").execute();
    }

    /**
     * Turns the saved tree URI into permissionDir and footer. With an empty URI both keep their
     * previous values, which are null on a new instance.
     */
    private void SetPreExecute() {
        permissionUriStr = pref.getString("EXPORT_URI", "");
        if (!permissionUriStr.isEmpty()) {
            String subPOPdiary = "/POPdiary";
            String subData = "/POPdiary/Data";
            // Encoded separators become slashes so the tree path can be matched. For example,
            // "...tree/primary%3APOPdiary%2FData" becomes ".../tree/primary/POPdiary/Data", which
            // ends with "/POPdiary/Data", so footer becomes "/".
            String selectName = permissionUriStr.replaceAll("%2F|%3A", "/");
            String basic = "/POPdiary/Data/";
            footer = basic;

            // The granted tree may already point inside POPdiary or POPdiary/Data
            if (selectName.endsWith(subPOPdiary))
                footer = "/Data/";
            else if (selectName.endsWith(subData))
                footer = "/";

            Uri uri = Uri.parse(permissionUriStr);
            permissionDir = DocumentFile.fromTreeUri(c, uri);
        }
    }

    /**
     * The remote path is footer, folder and the local file name. For example, footer "/Data/" with
     * "photo" and "a.jpg" gives "/Data/photo/a.jpg", with missing folders created on the way.
     */
    public void exportBackup(String filePath, String folderName) throws IOException {
        File f = new File(filePath);
        String filePathAnd = footer + folderName + "/" + f.getName();
        DocumentFile registerFile = getDocumentFile(permissionDir, filePathAnd, true);

        copyFile(f, registerFile);
    }

    /**
     * Walks a slash-separated path one segment at a time from the given document, returning the
     * match or creating what is missing. Only the last segment, when isFile is true, becomes a new
     * file; every earlier segment is reused if a child with that name exists and is otherwise
     * created as a directory. A null start returns null, and an empty path returns the start
     * itself.
     */
    public DocumentFile getDocumentFile(DocumentFile file, String path, boolean isFile) {
        if (file == null)
            return null;

        String removeBegin = removeSlash(path);
        if (TextUtils.isEmpty(removeBegin))
            return file;

        String[] parts = removeBegin.split("/");
        if (parts.length > 0) {
            // This keeps the leading slash of the rest, for example "Data/photo/a.jpg" gives
            // "/photo/a.jpg", and removeSlash strips it on the next call.
            String nextPath = removeBegin.substring(parts[0].length());

            // The file is always created anew here, without checking for an existing child of the
            // same name.
            if (parts.length == 1 && isFile) {
                return file.createFile("", parts[0]);
            }

            DocumentFile nextFile;
            DocumentFile[] files = file.listFiles();
            for (DocumentFile f : files) {
                if (f.getName() != null && f.getName().equals(parts[0])) {
                    nextFile = f;
                    return getDocumentFile(nextFile, nextPath, isFile);
                }
            }

            // If createDirectory fails and returns null, the recursive call returns null, and
            // copyFile then throws FileNotFoundException.
            nextFile = file.createDirectory(parts[0]);
            return getDocumentFile(nextFile, nextPath, isFile);
        }

        return file;
    }

    private String addSlash(String path) {
        String result = path.startsWith("/") ? path : "/" + path;
        return result.endsWith("/") ? result : result + "/";
    }

    /**
     * Strips at most one slash from each end, so "/a/b/" becomes "a/b"; inner slashes are kept for
     * splitting.
     */
    private String removeSlash(String path) {
        String result = path.startsWith("/") ? path.substring(1) : path;
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    /**
     * A null destination, meaning no tree was granted or creation failed, is reported as
     * FileNotFoundException so callers see it as a failed upload.
     */
    public void copyFile(File src, DocumentFile dsc) throws IOException {
        if (dsc == null) throw new FileNotFoundException("no export document for " + src.getName());
        try (InputStream in = new FileInputStream(src)) {
            OutputStream out = c.getContentResolver().openOutputStream(dsc.getUri());
            copy(in, out);
        } catch (Exception e1) {
            e1.printStackTrace();
            // a partial copy would pass for exported by its name
            dsc.delete();
            throw e1;
        }
    }

    /**
     * Copies in 1024-byte chunks and always closes both streams, even when the copy fails. Errors
     * while closing are only printed, so a failed flush on close does not reach the caller.
     */
    private void copy(InputStream input, OutputStream output) throws IOException {
        try {
            byte[] buf = new byte[1024];
            int len;

            while ((len = input.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            throw e1;
        } finally {
            try {
                if (input != null) input.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }
    }

    /**
     * Lists the names in the remote folder for one media kind, checking the three layouts that
     * footer can point to: POPdiary/Data/<folder>, Data/<folder> or <folder> directly under the
     * tree. A missing folder or missing tree gives an empty list.
     */
    public ArrayList<String> getDocumentAseFileNames(String folderName) {
        ArrayList<String> list = new ArrayList<>();

        if (permissionDir != null) {
            for (DocumentFile root : permissionDir.listFiles()) {
                if ("POPdiary".equals(root.getName())) {
                    for (DocumentFile dataDir : root.listFiles()) {
                        if ("Data".equals(dataDir.getName())) {
                            for (DocumentFile folder : dataDir.listFiles()) {
                                if (folderName.equals(folder.getName())) {
                                    for (DocumentFile file : folder.listFiles())
                                        list.add(file.getName());
                                    // This break only leaves the Data listing; the outer loop
                                    // keeps scanning the tree's other children.
                                    break;
                                }
                            }
                        }
                    }
                } else if ("Data".equals(root.getName())) {
                    for (DocumentFile folder : root.listFiles()) {
                        if (folderName.equals(folder.getName())) {
                            for (DocumentFile file : folder.listFiles())
                                list.add(file.getName());
                            break;
                        }
                    }
                } else if (folderName.equals(root.getName())) {
                    for (DocumentFile file : root.listFiles())
                        list.add(file.getName());
                    // A folder found directly under the tree stops the whole scan.
                    break;
                }
            }
        }

        return list;
    }

    /**
     * Runs on every tenth backup count (see isBackupCount) and gathers the "popdiary." files from
     * the route folder under any of the three layouts.
     */
    public void deleteOldestFile() {
        if (!isBackupCount()) return;

        ArrayList<DocumentFile> list = new ArrayList<>();

        if (permissionDir != null) {
            for (DocumentFile root : permissionDir.listFiles()) {
                if ("POPdiary".equals(root.getName())) {
                    for (DocumentFile dataDir : root.listFiles()) {
                        if ("Data".equals(dataDir.getName())) {
                            for (DocumentFile routeDir : dataDir.listFiles()) {
                                if ("route".equals(routeDir.getName())) {
                                    for (DocumentFile file : routeDir.listFiles()) {
                                        if (file.getName().startsWith("popdiary."))
                                            list.add(file);
                                    }
                                }
                            }
                        }
                    }
                    break;
                } else if ("Data".equals(root.getName())) {
                    for (DocumentFile routeDir : root.listFiles()) {
                        if ("route".equals(routeDir.getName())) {
                            for (DocumentFile file : routeDir.listFiles()) {
                                if (file.getName().startsWith("popdiary."))
                                    list.add(file);
                            }
                        }
                    }
                    break;
                } else if ("route".equals(root.getName())) {
                    for (DocumentFile file : root.listFiles()) {
                        if (file.getName().startsWith("popdiary."))
                            list.add(file);
                    }
                    break;
                }
            }
        }

        int BACKUP_COUNT = 20;

        // With exactly 20 backups nothing is removed, because deleteFiles only removes entries
        // past the twentieth.
        if (list.size() >= BACKUP_COUNT) {
            sortArray(list);
            deleteFiles(list);
        }
    }

    /**
     * Names carry fixed-width timestamps, so sorting by name and reversing puts the newest first.
     */
    private void sortArray(ArrayList<DocumentFile> list) {
        Collections.sort(list, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        Collections.reverse(list);
    }

    /**
     * Removes every entry from index 20 to the end, so the first 20, the newest after sortArray,
     * are kept. For example, with 23 files, indices 22, 21 and 20 are deleted, which are the three
     * oldest.
     */
    private void deleteFiles(ArrayList<DocumentFile> file) {
        for (int i = file.size() - 1; i >= 20; i--)
            file.get(i).delete();
    }

    /**
     * Deletes remote files of one kind whose names the database no longer lists, so the remote
     * folder mirrors the files still in use.
     */
    public void deleteUnusedFiles(String folderName) {
        ArrayList<String> list = new ArrayList<>();

        switch (folderName) {
            case "photo":
                list = db.getAllImageList();
                break;
            case "video":
                list = db.getAllVideoList();
                break;
            case "audio":
                list = db.getAllAudioList();
                break;
            case "file":
                list = removeDuplicateList(db.getAllFileList());
                break;
            case "font":
                list = db.getAllFontList();
                break;
        }

        // An empty list returns early, so an empty database result or an unknown folder name never
        // deletes the whole remote folder.
        if (list.isEmpty()) return;

        if (permissionDir != null) {
            for (DocumentFile root : permissionDir.listFiles()) {
                if ("POPdiary".equals(root.getName())) {
                    for (DocumentFile dataDir : root.listFiles()) {
                        if ("Data".equals(dataDir.getName())) {
                            for (DocumentFile folder : dataDir.listFiles()) {
                                if (folderName.equals(folder.getName())) {
                                    for (DocumentFile file : folder.listFiles()) {
                                        if (!list.contains(file.getName()))
                                            file.delete();
                                    }
                                }
                            }
                        }
                    }
                    break;
                } else if ("Data".equals(root.getName())) {
                    for (DocumentFile folder : root.listFiles()) {
                        if (folderName.equals(folder.getName())) {
                            for (DocumentFile file : folder.listFiles()) {
                                if (!list.contains(file.getName()))
                                    file.delete();
                            }
                        }
                    }
                    break;
                } else if (folderName.equals(root.getName())) {
                    for (DocumentFile file : root.listFiles()) {
                        if (!list.contains(file.getName()))
                            file.delete();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Places one ".nomedia" file in the remote Data folder, or at the tree root when no Data
     * folder exists, and skips creating it if one is already there. permissionDir must be set
     * beforehand.
     */
    public void createNoMediaFile() {
        for (DocumentFile root : permissionDir.listFiles()) {
            if ("POPdiary".equals(root.getName())) {
                for (DocumentFile dataDir : root.listFiles()) {
                    if ("Data".equals(dataDir.getName())) {
                        for (DocumentFile file : dataDir.listFiles()) {
                            if (".nomedia".equals(file.getName()))
                                return;
                        }
                        dataDir.createFile("", ".nomedia");
                        return;
                    }
                }
            } else if ("Data".equals(root.getName())) {
                for (DocumentFile file : root.listFiles()) {
                    if (".nomedia".equals(file.getName()))
                        return;
                }
                root.createFile("", ".nomedia");
                return;
            } else if (".nomedia".equals(root.getName()))
                return;
        }

        // This is reached when no child matched, including when POPdiary exists but has no Data
        // folder inside it.
        permissionDir.createFile("", ".nomedia");
    }

    /**
     * True only when the stored count is a multiple of 10, with 0 included, so pruning runs on
     * counts such as 0, 10 and 20.
     */
    private boolean isBackupCount() {
        int BACKUP_COUNT = pref.getInt("BACKUP_COUNT", 0);
        int COUNT = 10;
        return BACKUP_COUNT % COUNT == 0;
    }

    /**
     * Uploads one media kind: it lists what the remote folder already holds, takes the local
     * directory listing minus those names, and copies the rest. Matching is by file name only, so
     * a changed local file with an unchanged name is not sent again.
     */
    private class ExportAseFile extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        String directory;
        String folderName;

        private ExportAseFile(String dir, String folder) {
            this.directory = dir;
            this.folderName = folder;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void voids) {
            ArrayList<String> docFile = getDocumentAseFileNames(folderName);

            // directory + file relies on the directory constant ending in a separator.
            ArrayList<String> phtFile = new ArrayList<>(Arrays.asList(createDirectory(directory).list()));

            phtFile.removeAll(docFile);

            try {
                for (String file : phtFile)
                    exportBackup(directory + file, folderName);
            } catch (Exception e) {
                return false;
            }

            // Pruning waits for a pruning turn and for more than 20 remote files, and the count is
            // taken before this run's uploads.
            if (isBackupCount() && docFile.size() > 20)
                deleteUnusedFiles(folderName);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            if (!bool) {
                // 403 means a media upload failed, for example because no tree is granted.
                showErrorMessage(403);
                return;
            }
            switch (folderName) {
                case "photo":
                    isSyncPhoto = false;
                    break;
                case "video":
                    isSyncVideo = false;
                    break;
                case "audio":
                    isSyncAudio = false;
                    break;
                case "file":
                    isSyncFile = false;
                    break;
                case "font":
                    isSyncFont = false;
                    break;
            }

            // Recording the kind lets a later download-all run skip it through the inverted flags
            // in the constructor.
            if (downloadAll) {
                switch (folderName) {
                    case "photo":
                        savePrefs("EXPORT_PHOTO", true);
                        break;
                    case "video":
                        savePrefs("EXPORT_VIDEO", true);
                        break;
                    case "audio":
                        savePrefs("EXPORT_AUDIO", true);
                        break;
                    case "file":
                        savePrefs("EXPORT_FILE", true);
                        break;
                    case "font":
                        savePrefs("EXPORT_FONT", true);
                        break;
                }
            }
            finishExport();
        }
    }

    /**
     * Encrypts the local database copy into a temp file, uploads it to the route folder and prunes
     * old backups. On success it starts the flagged media exports.
     */
    private class EncFileByKey extends AsyncTaskExecutorService<Void, Integer, Boolean> {
        String backupFileName, inputPath, tempPath;

        private EncFileByKey(String fileName) {
            backupFileName = fileName;
        }

        @Override
        protected void onPreExecute() {
            createDirectory(DIRECTORY_TEMP);

            inputPath = DIRECTORY_DATABASE + backupFileName;
            tempPath = DIRECTORY_TEMP + backupFileName;

            SetPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void voids) {
            // Without a granted tree nothing is encrypted, but the finally block still removes the
            // local copy.
            if (permissionDir == null) return false;

            try (FileInputStream is = new FileInputStream(inputPath);
                 FileOutputStream os = new FileOutputStream(tempPath)) {

                // AES.encFileByKey builds the cipher from this key string; CipherOutputStream
                // applies it to each chunk, and close finishes the final block before the upload.
                String secretKey = "YOUR_SECRET_KEY_";
                Cipher cipher = AES.encFileByKey(secretKey);

                CipherOutputStream out = new CipherOutputStream(os, cipher);
                byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
                out.close();

                is.close();

                exportBackup(tempPath, "route");
                deleteOldestFile();
            } catch (Exception ignored) {
                return false;
            } finally {
                // Both local files are deleted whether the run succeeds or fails, so no extra copy
                // of the database stays on the device.
                DeleteFile(inputPath);
                DeleteFile(tempPath);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            if (b) {
                // When no media kind is pending, finishExport completes the export here. Otherwise
                // it does nothing, and the last ExportAseFile to succeed completes it through its
                // own finishExport call.
                finishExport();
                if (isSyncPhoto)
                    new ExportAseFile(DIRECTORY_PHOTO, "photo").execute();
                if (isSyncVideo)
                    new ExportAseFile(DIRECTORY_VIDEO, "video").execute();
                if (isSyncAudio)
                    new ExportAseFile(DIRECTORY_AUDIO, "audio").execute();
                if (isSyncFile)
                    new ExportAseFile(DIRECTORY_FILE, "file").execute();
                if (isSyncFont)
                    new ExportAseFile(DIRECTORY_FONT, "font").execute();
            } else
                showErrorMessage(401);
        }
    }

    /**
     * Creates the directory and the empty file first, then copies the app database into it. Any
     * IOException gives false.
     */
    public boolean exportDatabase(String path, String fileName) {
        File dir = new File(path);
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir, fileName);
        try {
            file.createNewFile();
            CopyFile(DATA_DIRECTORY_DATABASE, file);
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Completes only once every kind flag is false, so it is safe to call after each task. The
     * completion dialog and the "DOWNLOAD_EXPORT_ALL" flag are set only for download-all runs.
     */
    public void finishExport() {
        if (!isSyncPhoto && !isSyncVideo && !isSyncAudio && !isSyncFile && !isSyncFont) {
            savePrefs("EXPORT_STATUS", true);
            createNoMediaFile();

            if (downloadAll) {
                new CustomDialog(c, c.getString(R.string.export_002), c.getString(R.string.dialog_03)).show();
                savePrefs("DOWNLOAD_EXPORT_ALL", true);
            }
        }
    }

    /**
     * The code is formatted into a resource string so the user can tell which step failed.
     */
    public void showErrorMessage(int e) {
        showToast(c, String.format(c.getString(R.string.vivi_129), e));
    }
}
