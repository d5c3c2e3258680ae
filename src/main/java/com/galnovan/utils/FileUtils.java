/*
 * Builds a list of full photo paths from up to eleven file names given at construction, prefixing
 * each non-empty name with PathUtils.DIRECTORY_PHOTO in slot order. getFilePaths first checks that
 * the photo directory exists. If it does not, it shows an error dialog and returns an empty list.
 * The dialog is held in a field so that dismissClickListener can close it when OK is pressed.
 */
package com.galnovan.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.galnovan.dialog.CustomDialog;
import com.galnovan.popdiary.R;

import java.io.File;
import java.util.ArrayList;

/**
 *
 * 写真ディレクトリ内のファイルパスを組み立てるUtilクラスです.
 *
 */
public class FileUtils {

    /** メンバ変数定義 **/
    // Context
    private Context _context;
    // ファイル名
    private String _path_01;
    // ファイル名
    private String _path_02;
    // ファイル名
    private String _path_03;
    // ファイル名
    private String _path_04;
    // ファイル名
    private String _path_05;
    // ファイル名
    private String _path_06;
    // ファイル名
    private String _path_07;
    // ファイル名
    private String _path_08;
    // ファイル名
    private String _path_09;
    // ファイル名
    private String _path_10;
    // ファイル名
    private String _path_11;
    // カスタムダイアログ
    private CustomDialog mCustomDialog;

    /**
     * コンストラクタ
     *
     * @param context
     * @param path01 ファイル名
     * @param path02 ファイル名
     * @param path03 ファイル名
     * @param path04 ファイル名
     * @param path05 ファイル名
     * @param path06 ファイル名
     * @param path07 ファイル名
     * @param path08 ファイル名
     * @param path09 ファイル名
     * @param path10 ファイル名
     * @param path11 ファイル名
     */
    public FileUtils(Context context, String path01, String path02, String path03, String path04, String path05,
                     String path06, String path07, String path08, String path09, String path10, String path11) {
        // Names are stored as given. Null or empty names are accepted here and filtered out only
        // when the paths are built.
        this._context = context;
        this._path_01 = path01;
        this._path_02 = path02;
        this._path_03 = path03;
        this._path_04 = path04;
        this._path_05 = path05;
        this._path_06 = path06;
        this._path_07 = path07;
        this._path_08 = path08;
        this._path_09 = path09;
        this._path_10 = path10;
        this._path_11 = path11;
    }
    /**
     * ファイルパス作成
     */
    public ArrayList<String> getFilePaths() {

        // The same list object is returned on both branches, so callers get an empty list rather
        // than null.
        ArrayList<String> pathList = new ArrayList<>();
        File photoDir = new File(PathUtils.DIRECTORY_PHOTO);
        // Only existence is tested, not whether the path is a directory.
        if ((!photoDir.exists())) {
            // The dialog is stored before show() so the listener can dismiss it. Each call made
            // while the directory is missing creates a new dialog and replaces the field.
            mCustomDialog = new CustomDialog(_context, _context.getString(R.string.file_01),
                    _context.getString(R.string.file_02), _context.getString(R.string.dialog_03), dismissClickListener);
            mCustomDialog.show();
            // Returns at once without waiting for the dialog, so callers see an empty list.
            return pathList;
        } else {

            // isEmpty is true for null and "", so those slots are skipped while order is kept:
            // path01="a.jpg", path02=null, path03="b.jpg" gives [DIR+"a.jpg", DIR+"b.jpg"].
            // Concatenation adds no separator, and duplicates are not removed.
            if (!TextUtils.isEmpty(_path_01)) {
                pathList.add(PathUtils.DIRECTORY_PHOTO + _path_01);
            }
            if (!TextUtils.isEmpty(_path_02)) {
                pathList.add(PathUtils.DIRECTORY_PHOTO + _path_02);
            }
            if (!TextUtils.isEmpty(_path_03)) {
                pathList.add(PathUtils.DIRECTORY_PHOTO + _path_03);
            }
            if (!TextUtils.isEmpty(_path_04)) {
                pathList.add(PathUtils.DIRECTORY_PHOTO + _path_04);
            }
            if (!TextUtils.isEmpty(_path_05)) {
                pathList.add(PathUtils.DIRECTORY_PHOTO + _path_05);
            }
            if (!TextUtils.isEmpty(_path_06)) {
                pathList.add(PathUtils.DIRECTORY_PHOTO + _path_06);
            }
            if (!TextUtils.isEmpty(_path_07)) {
                pathList.add(PathUtils.DIRECTORY_PHOTO + _path_07);
            }
            if (!TextUtils.isEmpty(_path_08)) {
                pathList.add(PathUtils.DIRECTORY_PHOTO + _path_08);
            }
            if (!TextUtils.isEmpty(_path_09)) {
                pathList.add(PathUtils.DIRECTORY_PHOTO + _path_09);
            }
            if (!TextUtils.isEmpty(_path_10)) {
                pathList.add(PathUtils.DIRECTORY_PHOTO + _path_10);
            }
            if (!TextUtils.isEmpty(_path_11)) {
                pathList.add(PathUtils.DIRECTORY_PHOTO + _path_11);
            }
            // The list holds between 0 and 11 entries.
            return pathList;
        }
    }

    //【ERRORダイアログOKボタン】:OKボタンを押したらダイアログを消す
    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dismisses whichever dialog was stored in mCustomDialog most recently.
            mCustomDialog.dismiss();
        }
    };
}
