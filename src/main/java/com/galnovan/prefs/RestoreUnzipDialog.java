/*
 * Restores the diary from a backup zip file, confirming first and then running the restore in the
 * background. On creation it checks that the path names an existing file named like
 * "popdiary_20….zip", parses the backup's date and hour from backupName into a localized prompt,
 * and otherwise shows a not-found panel. The start button runs UnZipTask, which extracts the
 * entries under destDir with a progress bar, then calls DbExportRestore.restoreDb and clears the
 * database directory. On success, a reopened database with no categories gets a default category
 * and an ErrorDialog. Otherwise the time is saved, the main activity is refreshed and isDone is
 * set. Panel linear01 holds the confirmation, linear02 the progress and linear03 the result with
 * its done button.
 */
package com.galnovan.prefs;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galnovan.dialog.CustomDialog;
import com.galnovan.dialog.ErrorDialog;
import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;
import com.galnovan.sqlite.helper.DiaryDBHelper;
import com.galnovan.sqlite.table.Category;
import com.galnovan.sync.DbExportRestore;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RestoreUnzipDialog extends Dialog implements View.OnClickListener {

    private TextView dia_zip_content, dia_zip_text, dia_zip_title;
    private LinearLayout dia_zip_linear01, dia_zip_linear02, dia_zip_linear03;
    private ProgressBar dia_zip_progressbar;

    private String backupName, backupPath;
    /**
     * 0 gives a plain prompt and, on success, sets the "isIntro" pref; 1 adds a highlighted
     * warning line and shows a toast; any other value leaves the content text unset.
     */
    private int mode;

    /**
     * Ends with "/" because entry names are appended to it directly; it is resolved when the
     * dialog is constructed.
     */
    private String destDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/POPdiary/Data/";
    private Context c;
    /**
     * Set only after a restore that also finds categories in the database; read through isDone().
     */
    private boolean isDone;

    public RestoreUnzipDialog(Context context, String backupname, String path, int mode) {
        super(context, R.style.MaterialDialog);
        c = context;
        backupName = backupname;
        backupPath = path;
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs_sync_zip_dialog);

        TextView dia_zip_start = findViewById(R.id.dia_zip_start);
        TextView dia_zip_done = findViewById(R.id.dia_zip_done);
        TextView dia_zip_cancel = findViewById(R.id.dia_zip_cancel);

        dia_zip_linear01 = findViewById(R.id.dia_zip_linear01);
        dia_zip_linear02 = findViewById(R.id.dia_zip_linear02);
        dia_zip_linear03 = findViewById(R.id.dia_zip_linear03);

        dia_zip_title = findViewById(R.id.dia_zip_title);
        dia_zip_content = findViewById(R.id.dia_zip_content);
        dia_zip_text = findViewById(R.id.dia_zip_text);
        dia_zip_progressbar = findViewById(R.id.dia_zip_progressbar);

        String lang = c.getResources().getConfiguration().locale.getLanguage();
        boolean fileCheck = false;

        dia_zip_title.setText(c.getString(R.string.setting_21));

        File infoFile = new File(backupPath);

        if(infoFile.exists() && infoFile.isFile()) {
            // The checks use the file at backupPath, but the date is parsed from backupName, so
            // both must name the same "popdiary_YYYYMMDD_HHmm….zip" file.
            if (infoFile.getName().startsWith("popdiary_20") && infoFile.getName().endsWith(".zip")) {
                String message;

                // Text before the first dot, split on "_", gives [prefix, YYYYMMDD, HHmm…];
                // fileInfo[1] needs eight digits and fileInfo[2] at least four.
                String[] fileNamesplit = backupName.split("\\.");
                String[] fileInfo = fileNamesplit[0].split("\\_");

                int hour = Integer.parseInt(fileInfo[2].substring(0, 2));
                String amPm, hourStr = null;

                // Converts to a 12-hour clock: hour 0 gives time_06 and "0", hour 12 gives time_07
                // and "12", and hour 14 gives time_07 and "2".
                if(hour < 12) {
                    amPm = c.getString(R.string.time_06);
                    hourStr = String.valueOf(hour);
                } else {
                    amPm = c.getString(R.string.time_07);

                    if(hour == 12) {
                        hourStr = String.valueOf(hour);
                    }else{
                        hourStr = String.valueOf(hour - 12);
                    }
                }

                // backup_12 takes five strings: Korean and Japanese get year, month, day, am/pm
                // plus hour, then minutes; other languages get month, day, year, hour, then
                // minutes followed by am/pm.
                if(lang.equals("ko") || lang.equals("ja")) {
                    message = String.format(c.getString(R.string.backup_12),
                            fileInfo[1].substring(0, 4),
                            fileInfo[1].substring(4, 6),
                            fileInfo[1].substring(6),
                            amPm + " " + hourStr,
                            fileInfo[2].substring(2, 4));
                } else {
                    message = String.format(c.getString(R.string.backup_12),
                            fileInfo[1].substring(4, 6),
                            fileInfo[1].substring(6),
                            fileInfo[1].substring(0, 4),
                            hourStr,
                            fileInfo[2].substring(2, 4) + " " + amPm);
                }

                String message_02 = c.getString(R.string.backup_13);
                String message_03 = c.getString(R.string.backup_37);

                switch(mode) {
                    case 0:
                        dia_zip_content.setText(message + "\n" + message_03);
                        break;
                    case 1:
                        dia_zip_content.setText(spannableText(message, message_02, message_03));
                        break;
                }

                dia_zip_linear01.setVisibility(View.VISIBLE);
                dia_zip_linear03.setVisibility(View.GONE);

                dia_zip_start.setOnClickListener(this);
                dia_zip_cancel.setOnClickListener(this);
                fileCheck = true;

            } else {
                notFoundFile();
            }
        } else {
            notFoundFile();
        }

        // Also catches an empty backupPath; when the file checks already failed, this sets the
        // same not-found state again.
        if(TextUtils.isEmpty(backupPath) || !fileCheck) {
            notFoundFile();
        }

        // Wired in every case, so the not-found and failure panels can always be closed.
        dia_zip_done.setOnClickListener(this);
    }

    /**
     * Builds "msg_01\nmsg_02\nmsg_03" and colors the text from the first occurrence of msg_02 up
     * to where msg_03 starts, including the newline between them.
     */
    private SpannableString spannableText(String msg_01, String msg_02, String msg_03) {
        String message = msg_01 + "\n" + msg_02 + "\n" + msg_03;
        SpannableString sstr = new SpannableString(message);

        int startIndex = message.indexOf(msg_02);
        int endIndex = message.indexOf(msg_03);

        sstr.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.neon_pink)), startIndex, endIndex, 0);

        return sstr;
    }

    /**
     * Replaces the prompt with backup_15 and swaps the confirmation panel for the one holding the
     * done button.
     */
    private void notFoundFile() {
        dia_zip_content.setText(c.getString(R.string.backup_15));
        dia_zip_linear01.setVisibility(View.GONE);
        dia_zip_linear03.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.dia_zip_start) {
            // The thread pool executor lets the task run alongside other AsyncTasks instead of
            // waiting in the serial queue.
            new UnZipTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (id == R.id.dia_zip_cancel || id == R.id.dia_zip_done) {
            dismiss();
        }
    }

    /**
     * Extracts the backup off the UI thread, reporting integer percentages and returning whether
     * the extraction and database restore both succeeded.
     */
    private class UnZipTask extends AsyncTask<Void, Integer, Boolean> {

        boolean unzipResult = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dia_zip_linear01.setVisibility(View.GONE);
            dia_zip_linear02.setVisibility(View.VISIBLE);
            dia_zip_content.setText(c.getString(R.string.backup_16));
            dia_zip_progressbar.setProgressDrawable(c.getResources().getDrawable(R.drawable.progress_unzip));
            dia_zip_text.setTextColor(ContextCompat.getColor(c, R.color.accent_Black));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            File destinationFolder = new File(destDir);
            if(!destinationFolder.exists()) {
                destinationFolder.mkdirs();
            }

            File file = new File(backupPath);
            // Progress compares uncompressed bytes written with the compressed file size, so the
            // percentage can pass 100. For example, 1,000 compressed bytes and 2,500 written give
            // 250.
            long totalSize = file.length();
            long currentSize = 0;
            int readSize = 0;

            // 압축파일의 크기를 기준으로 %를 표시하기 위해서 전체 압축파일 크기를 구함.
            byte[] tmpByte = new byte[4096];

            // Zip 파일을 읽어들이기 위한 스트림
            // 압축 파일을 읽은 파일 입력 스트림 생성
            // 파일 입력 스트림을 통해 새롭게 zip 입력 스트림 객체를 열음.
            // Both are closed also when reading fails partway.
            try (FileInputStream fis = new FileInputStream(backupPath);
                 ZipInputStream zis = new ZipInputStream(fis)) {

                // 압축을 해체할 파일의 이름을 따로 저장할 변수
                ZipEntry zipentry;
                String fileNameToUnzip;

                // zip 파일에 다음 객체가 있는지 검사하여 있으면 엔트리 객체를 얻어냄.
                while((zipentry = zis.getNextEntry()) != null) {
                    // Names can include subfolders, which are created below before writing.
                    fileNameToUnzip = zipentry.getName();

                    // 출력 경로를 만들어 줌.
                    File destFile = new File(destDir + fileNameToUnzip);

                    // 대상 폴더 밖을 가리키는 항목은 건너뜀.
                    if (!destFile.getCanonicalPath().startsWith(destinationFolder.getCanonicalPath() + File.separator)) {
                        // Discards the rest of the skipped entry before moving to the next one.
                        zis.closeEntry();
                        continue;
                    }

                    // 상위 디렉토리를 생성한다.
                    File dir = new File(destFile.getParent());
                    dir.mkdirs();

                    // 파일 스트림을 열고( 쓰기 위해서 )
                    // It is closed also when a read or write fails.
                    try (FileOutputStream fout = new FileOutputStream(destFile)) {
                        // 엔트리의 끝까지 읽어들임.
                        while((readSize = zis.read(tmpByte)) > 0) {
                            // 현재까지 압축을 푼 총 크기를 더해줌 ( % 를 표시하기 위해서 )
                            currentSize += readSize;

                            // 실제 바이트를 씀.
                            fout.write(tmpByte, 0, readSize);
                        }
                    }

                    // 해당 엔트리의 압축을 푼 것이기 때문에 닫음.
                    zis.closeEntry();

                    // 현재까지의 진행률(%)을 넘김.
                    publishProgress((int) ((currentSize * 100) / totalSize));

                }

                // 스트림을 닫음.
                zis.close();
                fis.close();

                // Runs only after every entry has been extracted. On success, files under the
                // database directory are deleted and the result becomes true.
                if(DbExportRestore.restoreDb()) {
                    removeDirectory(new File(PathUtils.DIRECTORY_DATABASE));
                    unzipResult = true;
                } else {
                    unzipResult = false;
                }

            } catch (IOException e) {
                unzipResult = false;
            }

            return unzipResult;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Values above 100 are ignored, so the bar and label keep their last valid percentage.
            if(values[0] <= 100) {
                dia_zip_progressbar.setProgress(values[0]);
                dia_zip_text.setText(String.valueOf(values[0]) + "%");
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // When the reopened database has no categories, the dialog closes and a default
                // category is inserted, and saveTime, the activity refresh and isDone are all
                // skipped.
                if(isDowngrade(c)) {
                    dismiss();
                    downgrade();
                } else {

                    saveTime();

                    // The activity is taken from a static reference that may be null or finishing,
                    // so it is checked before it is refreshed.
                    final POPdiary mainActivity = (POPdiary) POPdiary.POPActivity;
                    if (mainActivity != null) {
                        if (!mainActivity.isFinishing()) {
                            mainActivity.updateRestoreSync();
                        }
                    }

                    switch(mode) {
                        case 0:
                            Utils.savePrefs("isIntro", true);
                            break;
                        case 1:
                            Utils.showToast(c, c.getString(R.string.backup_51));
                            break;
                    }

                    isDone = true;
                    dismiss();
                }

            } else {
                // Failure path: hides the progress panel and shows backup_18 with the done button.
                dia_zip_content.setText(c.getString(R.string.backup_18));
                dia_zip_linear02.setVisibility(View.GONE);
                dia_zip_linear03.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Recurses into subfolders and deletes only plain files, so f and every folder below it
         * remain.
         */
        private void removeDirectory(File f) {
            if (f.isDirectory()) {
                for (File file : f.listFiles()) {
                    removeDirectory(file);
                }
            } else {
                f.delete();
            }
        }

        /**
         * Stores the local time as a yyyyMMddHHmmss string under "SAVE_TIME"; Locale.US keeps the
         * digits ASCII.
         */
        private void saveTime() {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            Date date = new Date();
            String time = dateFormat.format(date);

            Utils.savePrefs("SAVE_TIME", time);
        }
    }

    /**
     * Replaces the shared Utils.db with a fresh instance so that later calls use the restored
     * database, and returns true only when it holds zero categories.
     */
    private boolean isDowngrade(Context context) {
        Utils.db = DiaryDBHelper.reInstance(context);
        if(Utils.db.getAllCategoryCount() == 0) {
            return true;
        }

        return false;
    }

    /**
     * Uses the Utils.db set by isDowngrade, so it must run after that call. It inserts category id
     * 1 at position "0" with an empty account, then shows an ErrorDialog.
     */
    private void downgrade() {
        Category defaultCategory = new Category();

        defaultCategory.setId(1);
        defaultCategory.setCategoryName(c.getString(R.string.category_13));
        defaultCategory.setCategoryAccount("");
        defaultCategory.setCategoryImage("category_78");
        defaultCategory.setCategoryColor("#00ACC1");
        defaultCategory.setCategoryPosition(String.valueOf(0));

        Utils.db.createCategory(defaultCategory);

        new ErrorDialog(c).show();
    }

    private CustomDialog customDialog;
    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            customDialog.dismiss();
        }
    };

    public boolean isDone() {
        return isDone;
    }

    /**
     * While the progress panel is showing, back only shows a toast, so the dialog stays open
     * during extraction.
     */
    public void backAction() {
        if(dia_zip_linear02.getVisibility() == View.VISIBLE) {
            Utils.showToast(c, c.getString(R.string.backup_19));
        } else {
            dismiss();
        }
    }
}
