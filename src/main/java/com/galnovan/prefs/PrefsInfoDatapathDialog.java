package com.galnovan.prefs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.ThemeUtils;

/**
 * Read-only dialog listing the folders the app uses. Its only action is closing.
 */
public class PrefsInfoDatapathDialog extends Dialog {
	Context context;

	public PrefsInfoDatapathDialog(final Context context) {
		super(context, R.style.MaterialTranslucent);
		this.context = context;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.prefs_info_datapath_dialog);
		// Recolors the window of POPdiary.POPActivity rather than the context passed in.
		ThemeUtils.setWindowCustomColor(POPdiary.POPActivity, R.color.s_cyan_dark);
		getWindow().setWindowAnimations(R.style.DialogAnimationSlideUp);

		TextView path_photo = findViewById(R.id.info_path_photo);
		TextView path_databases = findViewById(R.id.info_path_db);
		TextView path_backup = findViewById(R.id.info_path_zip);
		TextView path_takepictures = findViewById(R.id.info_path_takepictures);
		TextView path_thumb = findViewById(R.id.info_path_thumb);
		TextView path_gdrive = findViewById(R.id.info_path_gdrive);

		path_photo.setText(PathUtils.DIRECTORY_PHOTO);
		path_databases.setText(PathUtils.DIRECTORY_ROUTE);
		path_backup.setText(PathUtils.DIRECTORY_BACKUP);
		// The camera folder is built at display time from the public Pictures directory. The other
		// paths come straight from PathUtils constants.
		path_takepictures.setText(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/POPdiary/");
		path_thumb.setText(PathUtils.DIRECTORY_CACHE);
		path_gdrive.setText(context.getString(R.string.info_23));

		ImageView back = findViewById(R.id.info_path_back);
		back.setOnClickListener(mCloseListener);
	}

	private View.OnClickListener mCloseListener = view -> dismiss();
}
