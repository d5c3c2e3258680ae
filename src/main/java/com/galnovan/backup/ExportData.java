/*
 * Provides helpers that copy an encrypted backup into the user-granted export tree named by the
 * EXPORT_URI preference. A private task encrypts an input file to an output path in
 * doInBackground. On success, its onPostExecute copies the result into the tree's data folder
 * through exportBackup, getDocumentFile and copyFile, then trims older .jsn backups with
 * deleteOldestFile. In every case it then deletes the input file. progressUpdate animates the bar
 * held in progressBar.
 */
package com.galnovan.backup;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.galnovan.export.AES;
import com.galnovan.helper.AsyncTaskExecutorService;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public class ExportData {

    private Context context;
    private ProgressBar progressBar;
    private TextView content;
    private TextView percent;
    private TextView description;
    private TextView positive;
    private TextView negative;
    private String exportPath;
    private int mode;

    public ExportData(Context context) {
        this.context = context;
    }

    public void exportBackup(String sourceFileName) throws IOException {
        String uriString = Utils.pref.getString("EXPORT_URI", "");
        if (uriString.isEmpty()) return;
        String filePath = "/POPdiary/data/";
        String decodedUri = uriString.replaceAll("%2F", "/");
        if (decodedUri.endsWith("/POPdiary")) {
            filePath = "/data/";
        } else if (decodedUri.endsWith("/POPdiary/data")) {
            filePath = "/";
        }

        File sourceFile = new File(sourceFileName);
        String targetFileName = filePath + sourceFile.getName();
        Uri childTree = Uri.parse(uriString);
        DocumentFile parentDoc = DocumentFile.fromTreeUri(context, childTree);
        DocumentFile destDoc = getDocumentFile(parentDoc, targetFileName, true);
        copyFile(sourceFile, destDoc);
    }

    /**
     * Resolves or creates each segment of path below parentDoc, recursing one level per segment;
     * the final segment becomes a file when isFile is true. An existing entry of the same name is
     * returned as is, so the copy overwrites it, and a null parent at any level yields null.
     */
    public DocumentFile getDocumentFile(DocumentFile parentDoc, String path, boolean isFile) {
        if (parentDoc == null) return null;

        String currentPath = removeSlash(path);
        if (TextUtils.isEmpty(currentPath)) return parentDoc;

        String[] split = currentPath.split("/");
        DocumentFile[] childList = parentDoc.listFiles();
        if (split.length > 0) {
            String fileName = split[0];
            String name = currentPath.substring(fileName.length());
            for (DocumentFile file : childList) {
                if (file.getName() != null && file.getName().equals(fileName)) {
                    return getDocumentFile(file, name, isFile);
                }
            }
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
     * A null destination fails at once with FileNotFoundException; on an IOException the
     * destination document is deleted before rethrowing.
     */
    public void copyFile(File sourceFile, DocumentFile destDoc) throws IOException {
        if (destDoc == null) throw new FileNotFoundException("no export document for " + sourceFile.getName());
        try (InputStream in = new FileInputStream(sourceFile)) {
            OutputStream out = context.getContentResolver().openOutputStream(destDoc.getUri());
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
            // a partial copy would pass for a whole backup
            destDoc.delete();
            throw e;
        }
    }

    /**
     * Streams in 1024-byte chunks; both streams are closed in finally with the output flushed
     * first, and close errors are only logged.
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
     * Gathers every .jsn backup except fileName from the same layouts exportBackup writes to:
     * POPdiary/data, data, or the picked folder itself. The new file is excluded, so it always
     * survives pruning. Example: 22 older backups plus the new one keep the new one and the 20
     * older names that sort last, deleting 2.
     */
    public void deleteOldestFile(String fileName) {
        ArrayList<DocumentFile> fileList = new ArrayList<>();
        String uriString = Utils.pref.getString("EXPORT_URI", "");
        if (uriString.isEmpty()) return;
        Uri childTree = Uri.parse(uriString);
        DocumentFile parentDoc = DocumentFile.fromTreeUri(context, childTree);
        if (parentDoc != null) {
            DocumentFile[] fileTopList = parentDoc.listFiles();
            for (DocumentFile root : fileTopList) {
                if ("POPdiary".equals(root.getName())) {
                    for (DocumentFile dataDir : root.listFiles()) {
                        if ("data".equals(dataDir.getName())) {
                            for (DocumentFile file : dataDir.listFiles()) {
                                String name = file.getName();
                                if (!name.endsWith(".jsn")) continue;
                                if (!name.equals(fileName)) {
                                    fileList.add(file);
                                }
                            }
                        }
                    }
                    // The scan stops once a POPdiary folder has been read.
                    break;
                } else if ("data".equals(root.getName())) {
                    for (DocumentFile file : root.listFiles()) {
                        String name = file.getName();
                        if (!name.endsWith(".jsn")) continue;
                        if (!name.equals(fileName)) {
                            fileList.add(file);
                        }
                    }
                } else {
                    String name = root.getName();
                    if (!name.endsWith(".jsn")) continue;
                    if (!name.equals(fileName)) {
                        fileList.add(root);
                    }
                }
            }
        }
        // Pruning needs at least 20 candidates; sortArray orders them descending by name and
        // deleteFiles removes those past index 19.
        if (fileList.size() >= 20) {
            sortArray(fileList);
            deleteFiles(fileList);
        }
    }

    /**
     * A case-insensitive ascending sort is reversed to give descending order.
     */
    private void sortArray(ArrayList<DocumentFile> fileList) {
        Collections.sort(fileList, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        Collections.reverse(fileList);
    }

    private void deleteFiles(ArrayList<DocumentFile> fileList) {
        for (int i = fileList.size() - 1; i >= 20; i--) {
            DocumentFile file = fileList.get(i);
            file.delete();
        }
    }

    /**
     * Animates the bar to the given value over 100 ms instead of jumping.
     */
    protected void progressUpdate(Integer progress) {
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress);
        animation.setDuration(100);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();
    }

    /**
     * Encrypts inputPath into outputPath in doInBackground, then exports and prunes in
     * onPostExecute.
     */
    private class EncFileByKey extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        String inputPath;
        String outputPath;
        int fileType;

        private EncFileByKey(String inputPath, String outputPath, int fileType) {
            this.inputPath = inputPath;
            this.outputPath = outputPath;
            this.fileType = fileType;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void init) {
            try (FileInputStream fin = new FileInputStream(inputPath);
                 FileOutputStream fout = new FileOutputStream(outputPath)) {
                // Uses the same AES helper and fixed key string as the dialog's task; closing cos
                // below finishes the cipher so outputPath holds the full ciphertext before it is
                // exported.
                Cipher cout = AES.encFileByKey("YOUR_SECRET_KEY_");
                CipherOutputStream cos = new CipherOutputStream(fout, cout);
                byte[] bytes = new byte[1024];
                int bytesRead;
                while ((bytesRead = fin.read(bytes)) != -1) {
                    cos.write(bytes, 0, bytesRead);
                }
                cos.flush();
                cos.close();
                fin.close();
                return true;
            } catch (Exception e) {
                // Any failure returns false, and onPostExecute then skips the export.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                try {
                    // Export and pruning run only after encryption succeeded; their IOException is
                    // logged and not passed on.
                    exportBackup(outputPath);
                    deleteOldestFile(new File(outputPath).getName());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // inputPath is deleted whether or not encryption and export succeeded.
            PathUtils.DeleteFile(inputPath);
        }
    }
}
