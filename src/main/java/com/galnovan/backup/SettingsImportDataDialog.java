/*
 * Copies a backup from a user-picked storage tree into app-internal directories while a progress
 * dialog is shown. The picked tree must be the app's root folder or its Data folder, holding a
 * non-empty route folder. Its popdiary.* files are staged in a temp directory, then each is
 * decrypted or copied into the route directory. After the last one, the photo, video, audio, file
 * and font folders are copied in turn, and then a database restore dialog opens. Each stage starts
 * the next from its onPostExecute, and failed checks and copies dismiss the dialog and pass an
 * error code or message to the hosting activity, which must implement RestoreStorage.
 */
package com.galnovan.backup;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.galnovan.export.AES;
import com.galnovan.helper.AsyncTaskExecutorService;
import com.galnovan.lib.loadingview.CircularZoom;
import com.galnovan.popdiary.R;
import com.galnovan.prefs.RestoreDatabaseDialog;
import com.galnovan.sync.DbExportRestore;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * The inner tasks share this dialog's views and tree uri and update the views from their
 * pre-execute, progress and post-execute callbacks.
 */
public class SettingsImportDataDialog extends Dialog {

  private Activity activity;
  /**
   * Set to true only when the database restore dialog reports a restore, just before this dialog
   * dismisses itself.
   */
  public boolean isOK;
  private CircularZoom loading;
  private TextView infoText, progressText;
  private ProgressBar progressBar;
  /**
   * Tree uri of the picked backup folder, read again by every media stage to locate its subfolder.
   */
  private Uri uri;
  private int mode;

  public SettingsImportDataDialog(Activity activity, Uri uri) {
    super(activity, R.style.DialogTheme);
    this.activity = activity;
    this.uri = uri;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings_export_data_dialog);
    getWindow().setGravity(Gravity.CENTER);
    // A fully transparent ARGB colour, so the window adds no background of its own around the
    // layout.
    getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

    progressBar = findViewById(R.id.export_progress);
    progressText = findViewById(R.id.export_progress_text);
    infoText = findViewById(R.id.export_info);
    // The folder name is left empty here and filled in once the first media stage starts.
    infoText.setText(String.format(activity.getString(R.string.export_007), ""));
    loading = findViewById(R.id.export_loading);
    loading.setViewColor(ContextCompat.getColor(activity, R.color.colorPrimary));
    loading.startAnim(250);

    // This runs after every view is bound, because the error paths stop the loading animation and
    // the tasks write to the progress views.
    importDb();
  }

  private void importDb() {
    // fromTreeUri can return null for a uri it cannot resolve, which leads to the settings_054
    // message below.
    DocumentFile documentFile = DocumentFile.fromTreeUri(activity, uri);

    if (documentFile != null) {
      // Two layouts are accepted: the root folder holding Data/route, or the Data folder itself
      // holding route.
      if ("POPdiary".equals(documentFile.getName())) {
        for (DocumentFile rootFile : documentFile.listFiles()) {
          if ("Data".equals(rootFile.getName())) {
            for (DocumentFile dataFile : rootFile.listFiles()) {
              if ("route".equals(dataFile.getName())) {

                DocumentFile[] documentFiles = dataFile.listFiles();
                if (documentFiles.length > 0) {
                  // The early return keeps the fall-through error below from firing once a usable
                  // route folder has been found.
                  new ScopedStorageAsync(uri).execute();
                  return;
                }
              }
            }
          }
        }
        // Reached when the root folder has no Data/route folder or that folder is empty.
        showErrorMessage(activity.getString(R.string.settings_055));
      } else if ("Data".equals(documentFile.getName())) {
        for (DocumentFile rootFile : documentFile.listFiles()) {
          if ("route".equals(rootFile.getName())) {

            DocumentFile[] documentFiles = rootFile.listFiles();
            if (documentFiles.length > 0) {
              new ScopedStorageAsync(uri).execute();
              return;
            }
          }
        }
        showErrorMessage(activity.getString(R.string.settings_055));
      } else {
        // Any other folder name is rejected outright, without looking inside it.
        showErrorMessage(activity.getString(R.string.settings_052));
      }
    } else {
      showErrorMessage(activity.getString(R.string.settings_054));
    }
  }

  /**
   * Stages the route backup files from the tree into local temp storage and hands the resulting
   * route folder to the decrypt step.
   */
  public class ScopedStorageAsync extends AsyncTaskExecutorService<Void, Integer, File> {

    Uri uri;
    File temp;

    protected ScopedStorageAsync(Uri uri) {
      this.uri = uri;
    }

    @Override protected void onPreExecute() {
      // The temp directory is created on the UI thread before doInBackground reads the temp field.
      temp = PathUtils.createDirectory(PathUtils.DIRECTORY_TEMP);
    }

    @Override protected File doInBackground(Void v) {
      boolean copied = false;

      if (uri != null) {
        DocumentFile documentFile = DocumentFile.fromTreeUri(activity, uri);
        if (documentFile != null) {
          // RouteDirCopy returns false on the first failed file, so a partial copy yields null and
          // error 402.
          copied = RouteDirCopy(documentFile, temp);
        }
      }

      if (copied){
        File[] tempFiles = temp.listFiles();
        if (tempFiles != null) {
          for (File f : tempFiles) {
            if ("route".equals(f.getName())){
              if (f.isDirectory()){
                File[] files = f.listFiles();
                // Only a temp/route directory that actually received files is returned; an empty
                // or missing one counts as failure.
                if (files != null && files.length > 0){
                  return f;
                }
              }
            }
          }
        }
      }

      return null;
    }

    @Override protected void onPostExecute(File result) {
      if (result != null){
        // 내부저장소 route 디렉토리 생성
        PathUtils.createDirectory(PathUtils.DIRECTORY_ROUTE);

        // Sorting descending by name puts, for example, popdiary.2 ahead of popdiary.1 before the
        // tasks are started.
        ArrayList<File> children = new ArrayList<>(Arrays.asList(result.listFiles()));
        backupFileSortArray(children);
        int count = 0;

        for (File child : children){
          // Files without the popdiary. prefix are skipped and do not advance count.
          if (child.getName().startsWith("popdiary.")){
            count++;
            String newName = child.getName();
            // encrypted backups carry a trailing "e"
            boolean isEnc = newName.endsWith("e");
            if(isEnc){
              newName = newName.substring(0, newName.length() - 1);
            }

            // isLast is true when count equals the number of entries in route; with three entries,
            // all prefixed, the third task gets it and is the one that starts the media stages.
            DecFileByKey decFileByKey = new DecFileByKey(child.getAbsolutePath(),
                PathUtils.DIRECTORY_ROUTE + newName, isEnc, count == children.size());
            decFileByKey.execute();
          }
        }
      } else {
        showErrorMessage(402);
      }
    }
  }

  /**
   * Sorts ascending by name, ignoring case, and then reverses the list in place to get descending
   * order.
   */
  private void backupFileSortArray(ArrayList<File> files) {
    // 최근것 부터
    Collections.sort(files, (obj1, obj2) ->
        obj1.getName().compareToIgnoreCase(obj2.getName()));
    Collections.reverse(files);
  }

  private boolean restoreDatabase(File file) {

    // The source is looked up by name in the route directory, not at the path of the file passed
    // in.
    File source = new File(PathUtils.DIRECTORY_ROUTE + file.getName());

    File dest = new File(PathUtils.DIRECTORY_TEMP, "popdiarydb");
    try {
      dest.createNewFile();
      PathUtils.CopyFile(source, dest);
    } catch (IOException e) {
      e.printStackTrace();
    }

    // True only when the copy target exists and DbExportRestore.restoreDb succeeds; a failed copy
    // is just logged, and the exists check follows.
    return dest.exists() && DbExportRestore.restoreDb();
  }

  // Copies the popdiary.* backup files found under Data/route into temp
  public boolean RouteDirCopy(DocumentFile directory, File temp) {
    // Walks the tree recursively, descending only into folders named Data or route; any file with
    // the popdiary. prefix is copied into the current target folder.
    DocumentFile[] children = directory.listFiles();

    for (DocumentFile child : children) {

      File file = new File(temp.getAbsolutePath() + File.separator + child.getName());

      if (child.isDirectory()) {
        if (child.getName().equals("Data")) {
          // Data is entered with the same target, so route ends up directly under temp whether the
          // root folder or Data was picked.
          if (!RouteDirCopy(child, temp)) return false;
        }else if (child.getName().equals("route")) {
          // The local route folder is created before recursing so the copied files have a parent
          // directory.
          file.mkdirs();
          if (!RouteDirCopy(child, file)) return false;
        }
      }else {

        if (child.getName().startsWith("popdiary.")){
          // The descriptor is closed by try-with-resources, and the two channels are closed in the
          // finally block below.
          try (ParcelFileDescriptor input = activity.getContentResolver().openFileDescriptor(child.getUri(), "r")) {
            FileChannel in = new FileInputStream(input.getFileDescriptor()).getChannel();
            FileChannel out = new FileOutputStream(file).getChannel();

            try {
              in.transferTo(0, in.size(), out);
            } catch (IOException e) {
              return false;
            } finally {
              try {
                if (in != null) in.close();
                if (out != null) out.close();
              } catch (IOException ignore) {}
            }
          } catch (Exception e) {
            // A false result here propagates up through every recursion level and ends the whole
            // copy.
            return false;
          }
        }

      }
    }
    return true;
  }

  public void fileDirCopy(DocumentFile source, File localDir, ArrayList<String> nameList) {
    // Names already present in the local folder are skipped, so existing files are never
    // overwritten.
    if (nameList.contains(source.getName())) return;

    File file = new File(localDir.getAbsolutePath() + File.separator + source.getName());

    try (ParcelFileDescriptor input = activity.getContentResolver().openFileDescriptor(source.getUri(), "r")) {
      FileChannel in = new FileInputStream(input.getFileDescriptor()).getChannel();
      FileChannel out = new FileOutputStream(file).getChannel();

      try {
        in.transferTo(0, in.size(), out);
      } catch (IOException e) {
      } finally {
        try {
          if (in != null) in.close();
          if (out != null) out.close();
        } catch (IOException ignore) {}
      }
    } catch (Exception e) {

    }
  }

  /**
   * Copies every file of a local folder into the route directory and, on success, starts the photo
   * stage.
   */
  public class RouteCopyAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> {

    File root;

    protected RouteCopyAsync(File root) {
      this.root = root;
    }

    @Override protected void onPreExecute() {
    }

    @Override protected Boolean doInBackground(Void v) {
      for (File child : root.listFiles()) {

        File dest = new File(PathUtils.DIRECTORY_ROUTE, child.getName());
        try {
          dest.createNewFile();
          PathUtils.CopyFile(child, dest);
        } catch (IOException e) {
          // The first file that fails to copy stops the loop and leads to error 404.
          return false;
        }
      }

      return true;
    }

    @Override protected void onPostExecute(Boolean result) {
      loading.stopAnim();
      loading.setVisibility(View.GONE);

      if (result) new ScopedFileAsync(PathUtils.DIRECTORY_PHOTO, "photo").execute();
      else showErrorMessage(404);
    }
  }

  /**
   * Copies one media subfolder from the tree into its local directory and publishes progress per
   * file; the folderName also selects the next stage.
   */
  public class ScopedFileAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> {

    String directory, folderName;
    private int total;
    private int done;

    protected ScopedFileAsync(String directory, String folderName) {
      this.directory = directory;
      this.folderName = folderName;
    }

    @Override protected void onPreExecute() {

      infoText.setText(String.format(activity.getString(R.string.export_007), folderName));
      progressBar.setVisibility(View.VISIBLE);
      progressText.setVisibility(View.VISIBLE);
      // The counters are reset on the UI thread before the background copy begins.
      total = done = 0;
    }

    @Override protected Boolean doInBackground(Void v) {
      File localDir = new File(directory);
      // Snapshot of the local names taken before copying, passed to fileDirCopy to skip
      // duplicates.
      ArrayList<String> nameArray = new ArrayList<>(Arrays.asList(localDir.list()));
      DocumentFile documentFile = DocumentFile.fromTreeUri(activity, uri);

      if (documentFile != null) {
        if ("POPdiary".equals(documentFile.getName())) {
          for (DocumentFile rootFile : documentFile.listFiles()) {
            if ("Data".equals(rootFile.getName())) {
              for (DocumentFile dataFile : rootFile.listFiles()) {
                if (folderName.equals(dataFile.getName())) {
                  DocumentFile[] files = dataFile.listFiles();

                  total = files.length;
                  for (DocumentFile f : files) {
                    // The loop only runs when files is non-empty, so total is at least 1; with
                    // four files, progress goes 25, 50, 75, 100.
                    publishProgress(++done * 100 / total);
                    fileDirCopy(f, localDir, nameArray);
                  }
                }
              }
            }
          }
        } else if ("Data".equals(documentFile.getName())) {
          for (DocumentFile rootFile : documentFile.listFiles()) {
            if (folderName.equals(rootFile.getName())) {
              DocumentFile[] files = rootFile.listFiles();

              total = files.length;
              for (DocumentFile f : files) {
                publishProgress(++done * 100 / total);
                fileDirCopy(f, localDir, nameArray);
              }
            }
          }
        } else {
          Utils.showToast(activity, activity.getString(R.string.settings_052));
          return false;
        }
      } else {
        Utils.showToast(activity, activity.getString(R.string.settings_054));
        return false;
      }

      return true;
    }

    @Override protected void onProgressUpdate(Integer value) {

      // Values above 100 are ignored; the label shows the raw done and total counters.
      if (value <= 100) {
        ObjectAnimator objectAnimator =
            ObjectAnimator.ofInt(progressBar, "progress", value);
        objectAnimator.setDuration(100);
        objectAnimator.start();
        infoText.setText(String.format(activity.getString(R.string.export_007), folderName));
        progressText.setText(done + " / " + total);
      }
    }

    @Override protected void onPostExecute(Boolean result) {

      if (result) {
        // The stages chain photo, video, audio, file and font, and after font the database restore
        // dialog opens.
        switch (folderName) {
          case "photo":
            new ScopedFileAsync(PathUtils.DIRECTORY_VIDEO, "video").execute();
            break;
          case "video":
            new ScopedFileAsync(PathUtils.DIRECTORY_AUDIO, "audio").execute();
            break;
          case "audio":
            new ScopedFileAsync(PathUtils.DIRECTORY_FILE, "file").execute();
            break;
          case "file":
            new ScopedFileAsync(PathUtils.DIRECTORY_FONT, "font").execute();
            break;
          case "font":
            RestoreDatabaseDialog databaseDialog = new RestoreDatabaseDialog(activity, 0);
            databaseDialog.setOnDismissListener(dialog -> {
              if (databaseDialog.isRestore()) {
                isOK = true;
                // The short delay lets the restore dialog finish dismissing before this dialog
                // closes.
                new Handler().postDelayed(() -> dismiss(), 100);
              } else {
                dismiss();
                showErrorMessage(406);
              }
            });
            databaseDialog.show();
            break;
          default:
        }

      } else {
        showErrorMessage(404);
      }
    }
  }

  /**
   * Writes one backup file into the route directory, decrypting it when isEnc is set and copying
   * it byte for byte otherwise.
   */
  private class DecFileByKey extends AsyncTaskExecutorService<Void, Integer, Boolean> {

    String inputPath, outputPath;
    boolean isEnc, isLast;

    private DecFileByKey(String inputPath, String outputPath, boolean isEnc, boolean isLast) {
      this.inputPath = inputPath;
      this.outputPath = outputPath;
      this.isEnc = isEnc;
      this.isLast = isLast;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override protected Boolean doInBackground(Void v) {
      FileInputStream fis = null;
      FileOutputStream fos = null;
      try {

        if (isEnc) {
          fis = new FileInputStream(inputPath);
          fos = new FileOutputStream(outputPath);

          // The Cipher comes from the AES helper, and the loop below reads its output through
          // CipherInputStream.
          Cipher c = AES.decFileByKey("YOUR_SECRET_KEY_");

          CipherInputStream cis = new CipherInputStream(fis, c);
          byte[] buffer = new byte[1024];
          int len;

          // Data is read and decrypted in 1024-byte chunks until read returns -1 at end of stream.
          while ((len = cis.read(buffer)) != -1) {
            fos.write(buffer, 0, len);
          }
          fos.flush();
          fos.close();
          cis.close();
        }else {
          File source = new File(inputPath);
          File dest = new File(outputPath);

          try {
            dest.createNewFile();
            PathUtils.CopyFile(source, dest);
          } catch (IOException e) {
            return false;
          }
        }
      } catch (Exception e) {
        // the partly decrypted file must not be offered as a backup
        if (fos != null) new File(outputPath).delete();
        // Any exception, decryption included, ends the task as failed and leads to error 403.
        return false;
      } finally {
        try {
          if (fis != null) fis.close();
          if (fos != null) fos.close();
        } catch (IOException ignore) {}
      }
      return true;
    }

    @Override protected void onPostExecute(Boolean result) {
      // The loading animation is stopped after every finished file, whether or not it is the last
      // one.
      loading.stopAnim();
      loading.setVisibility(View.GONE);

      if (result) {
        // Only the task flagged as last starts the media stages; the others just finish.
        if (isLast){
          new ScopedFileAsync(PathUtils.DIRECTORY_PHOTO, "photo").execute();
        }
      } else {
        showErrorMessage(403);
      }
    }
  }

  /**
   * Builds two stacked strings separated by a blank line, with the second shown at 80 percent
   * size.
   */
  private SpannableString titleSpannableText() {
    String str1 = activity.getString(R.string.settings_053);
    String str2 = activity.getString(R.string.scoped_018);

    String stringText = str1 + "\n\n" + str2;
    SpannableString spannableString = new SpannableString(stringText);

    // The span starts at the first occurrence of str2 and runs to the end of the text.
    int start = stringText.indexOf(str2);
    RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.8f);
    spannableString.setSpan(relativeSizeSpan, start, spannableString.length(), 0);

    return spannableString;
  }

  /**
   * Stops the animation and dismisses the dialog before delegating, so the activity's message
   * appears after the dialog closes; the cast fails unless the activity is a RestoreStorage.
   */
  public void showErrorMessage(int code) {
    loading.stopAnim();
    dismiss();
    ((RestoreStorage) activity).showErrorMessage(code);
  }

  public void showErrorMessage(String message) {
    loading.stopAnim();
    dismiss();
    ((RestoreStorage) activity).showErrorMessage(message);
  }
}
