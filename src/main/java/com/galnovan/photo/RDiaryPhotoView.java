/*
 * Hosts a full-screen photo viewer for one diary entry. onCreate reads up to eleven photo paths,
 * eleven notes, a subject, a start position and a text alignment from the launching Intent. It
 * builds the path list through FileUtils and hands both lists to RDiaryPhotoAdapter inside a
 * ViewPager. The page listener keeps the current index in currentPage, which the archive and share
 * actions read. The static viewNote flag is shared with the adapter: the caption button flips it
 * and asks the adapter to refresh, and onDestroy clears it.
 */
package com.galnovan.photo;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.galnovan.permission.PermissionClass;
import com.galnovan.permission.PermissionListener;
import com.galnovan.popdiary.BaseActivity;
import com.galnovan.popdiary.R;
import com.galnovan.utils.FileUtils;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class RDiaryPhotoView extends BaseActivity {
	/**
	 * Replaced in onCreate by the list FileUtils returns; indexed by page position.
	 */
	ArrayList<String> filePaths = new ArrayList<>();
	/**
	 * Always holds eleven entries, one per note extra, any of which may be null.
	 */
	ArrayList<String> notes = new ArrayList<>();
	private TextView photo_subject, photo_count;
	private FullScreenPhotoViewPager viewPager;
	private LinearLayout photo_bottom;
	private RDiaryPhotoAdapter adapter;
	private RelativeLayout photo_top;
	/**
	 * The page shown now; archive and share act on filePaths at this index.
	 */
	private int currentPage;
	/**
	 * Static so the adapter can read it without a reference to this activity; it outlives the
	 * instance, which is why onDestroy resets it.
	 */
	static boolean viewNote;
	/**
	 * Set by CheckWriteExStorage on each call and by the permission listener callbacks.
	 */
	boolean isCheckWriteExStorage = false;
	Snackbar snackbar;
	Animation animSlideUpTop;
	Animation animSlideDownTop;
	Animation animSlideUpBottom;
	Animation animSlideDownBottom;

	/**
	 * Request code passed with the settings intents; onActivityResult does not tell it apart from
	 * other codes.
	 */
	public static final int REQ_CODE_REQUEST_SETTING = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.r_diary_photo_view);
		
		viewPager = findViewById(R.id.pd_pager);
		photo_subject = findViewById(R.id.photo_subject);
		photo_count = findViewById(R.id.photoView_count);
		photo_top = findViewById(R.id.photoView_top);
		photo_bottom = findViewById(R.id.photoView_bottom);
		
		animSlideUpTop = AnimationUtils.loadAnimation(this, R.anim.slide_up_to_top);
		animSlideDownTop = AnimationUtils.loadAnimation(this, R.anim.slide_down_from_top);
		animSlideUpBottom = AnimationUtils.loadAnimation(this, R.anim.slide_up_from_bottom);
		animSlideDownBottom = AnimationUtils.loadAnimation(this, R.anim.slide_down_to_bottom);

		int intent_position;
		String intent_subject, intent_photoPath_01, intent_photoPath_02, intent_photoPath_03, intent_photoPath_04, 
				intent_photoPath_05, intent_photoPath_06, intent_photoPath_07, intent_photoPath_08, intent_photoPath_09, intent_photoPath_10, intent_photoPath_11;
		String intent_note_01, intent_note_02, intent_note_03, intent_note_04, intent_note_05, intent_note_06,
				intent_note_07, intent_note_08, intent_note_09, intent_note_10, intent_note_11;
		
		String textAlign;
		
		int margin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
		
		Intent intent = getIntent();

		// A missing position extra defaults to 0; missing string extras come back null, and the
		// adapter's TextUtils.isEmpty checks treat null as empty.
		intent_position = intent.getIntExtra("position", 0);
		intent_subject = intent.getStringExtra("subject");
		intent_note_01 = intent
				.getStringExtra("note_01");
		intent_note_02 = intent
				.getStringExtra("note_02");
		intent_note_03 = intent
				.getStringExtra("note_03");
		intent_note_04 = intent
				.getStringExtra("note_04");
		intent_note_05 = intent
				.getStringExtra("note_05");
		intent_note_06 = intent
				.getStringExtra("note_06");
		intent_note_07 = intent
				.getStringExtra("note_07");
		intent_note_08 = intent
				.getStringExtra("note_08");
		intent_note_09 = intent
				.getStringExtra("note_09");
		intent_note_10 = intent
				.getStringExtra("note_10");
		intent_note_11 = intent
				.getStringExtra("note_11");
		intent_photoPath_01 = intent
				.getStringExtra("photoPath_01");
		intent_photoPath_02 = intent
				.getStringExtra("photoPath_02");
		intent_photoPath_03 = intent
				.getStringExtra("photoPath_03");
		intent_photoPath_04 = intent
				.getStringExtra("photoPath_04");
		intent_photoPath_05 = intent
				.getStringExtra("photoPath_05");
		intent_photoPath_06 = intent
				.getStringExtra("photoPath_06");
		intent_photoPath_07 = intent
				.getStringExtra("photoPath_07");
		intent_photoPath_08 = intent
				.getStringExtra("photoPath_08");
		intent_photoPath_09 = intent
				.getStringExtra("photoPath_09");
		intent_photoPath_10 = intent
				.getStringExtra("photoPath_10");
		intent_photoPath_11 = intent
				.getStringExtra("photoPath_11");
		textAlign = intent.getStringExtra("textAlign");
		
		// Insertion order fixes the slot numbers the adapter reads: slot 0 is note_01 and slot 10
		// is note_11.
		notes.add(0, intent_note_01);
		notes.add(1, intent_note_02);
		notes.add(2, intent_note_03);
		notes.add(3, intent_note_04);
		notes.add(4, intent_note_05);
		notes.add(5, intent_note_06);
		notes.add(6, intent_note_07);
		notes.add(7, intent_note_08);
		notes.add(8, intent_note_09);
		notes.add(9, intent_note_10);
		notes.add(10, intent_note_11);
		
		FileUtils fileUtils = new FileUtils(this, intent_photoPath_01, intent_photoPath_02, intent_photoPath_03, intent_photoPath_04,
									intent_photoPath_05, intent_photoPath_06, intent_photoPath_07, intent_photoPath_08,
									intent_photoPath_09, intent_photoPath_10, intent_photoPath_11);
		int photoCount;
		filePaths = fileUtils.getFilePaths();
		// The page listener captures photoCount, so the counter's denominator stays fixed after
		// setup.
		photoCount = filePaths.size();
		
		// A null or empty first path both count as absent.
		boolean isPhotoPath01 = !TextUtils.isEmpty(intent_photoPath_01);

		adapter = new RDiaryPhotoAdapter(RDiaryPhotoView.this, Glide.with(this), filePaths, notes, textAlign, isPhotoPath01);
		viewPager.setAdapter(adapter);
		viewPager.setPageMargin(margin);
		viewPager.setPageMarginDrawable(R.drawable.fullscreen_image_margin);
		
		// The incoming position counts the first photo slot even when it is empty, so without a
		// first photo any nonzero position moves back one page. Example: position 3 with no first
		// photo opens page 2, and the counter reads 3 / photoCount.
		if (intent_position == 0) {
			intent_position = 0;
		} else if (!isPhotoPath01) {
			intent_position = intent_position - 1;
		}
		
		// displaying selected image first
		viewPager.setCurrentItem(intent_position);
		currentPage = intent_position;
		photo_subject.setText(intent_subject);
		photo_count.setText((intent_position + 1) + " / " + photoCount);
		
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				photo_count.setText((position + 1) + " / " + photoCount);
				currentPage = position;
				// Refreshing only while captions are shown re-applies the visible state and
				// fade-in to every stored caption layout, including pages created since the last
				// toggle.
				if (viewNote) {
					adapter.notifyDataSetChanged();
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		ThemeUtils.photoMaskVisibility(findViewById(R.id.photoView_mask));
	}

	// Archive, 닫기, 공유
	public void photoOnClick(View v) {

		switch (v.getId()) {
		case R.id.photoView_archive:
			// 원본 파일 저장하기
			if(CheckWriteExStorage()){
				File originFile, destinationDir, destinationFile;
				// Files go into a POPdiary folder under the public Pictures directory with the
				// source file name; an existing file of that name is overwritten because
				// FileOutputStream truncates it.
				String destinationPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/POPdiary/";
				originFile = new File(filePaths.get(currentPage));
				String saveFileName = originFile.getName();
				destinationDir = new File(destinationPath);
				destinationFile = new File(destinationDir, saveFileName);
				if (!destinationDir.exists()) {
					destinationDir.mkdirs();
				}
				// An IOException is only printed, and the success toast is skipped in that case.
				try {
					destinationFile.createNewFile();
					CopyFile(originFile, destinationFile);
					Utils.showToast(RDiaryPhotoView.this, getString(R.string.file_04));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;

		case R.id.photoView_close:
			finish();
			overridePendingTransition(0, R.anim.n_fade_out);
			break;

		case R.id.photoView_share:
			// The Uri comes from Utils.getFileUri, and the read-grant flag lets the receiving app
			// open it.
			Uri uri = Utils.getFileUri(this, new File(filePaths.get(currentPage)));

			final Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setType("image/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(intent, getString(R.string.title_24)));
			Utils.callActivity = true;
			break;

		case R.id.photo_text:
			// Flips the shared caption flag and the button's selected state together; the adapter
			// then shows or hides every stored caption layout.
			viewNote = !viewNote;
			v.setSelected(!v.isSelected());
			adapter.notifyDataSetChanged();
			break;
		}

	}

	/**
	 * Copies the whole source file with a channel transfer starting at offset 0; both channels are
	 * closed in finally even when the transfer throws.
	 */
	private void CopyFile(File src, File dst) throws IOException {
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = new FileOutputStream(dst).getChannel();
		try {
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (inChannel != null) {
				inChannel.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}
		}
	}
	/**
	 * The adapter calls this on an image tap. Both bars follow the top bar's current visibility,
	 * so they always toggle together, and visibility is set before the slide animation starts.
	 */
	void ClickImageView() {
		if (photo_top.getVisibility() == View.VISIBLE) {
			photo_top.setVisibility(View.GONE);
			photo_top.startAnimation(animSlideUpTop);
			photo_bottom.setVisibility(View.GONE);
			photo_bottom.startAnimation(animSlideDownBottom);
		} else {
			photo_top.setVisibility(View.VISIBLE);
			photo_top.startAnimation(animSlideDownTop);
			photo_bottom.setVisibility(View.VISIBLE);
			photo_bottom.startAnimation(animSlideUpBottom);
		}
	}
	
	// 쓰기 권한 체크
	private boolean CheckWriteExStorage() {
		// Returns true only when the permission is granted now. Otherwise it shows one of two
		// Snackbars and returns false: when the system says a rationale should be shown, the
		// action requests the permission again; when not, the action opens the app's settings
		// page.
		isCheckWriteExStorage = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		if (isCheckWriteExStorage) {
			return true;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				ShowSnackbarDenied(getString(R.string.permission_17), getString(R.string.dialog_04));
			} else {
				ShowSnackbarRationale(getString(R.string.permission_12), getString(R.string.dialog_10));
			}
			return false;
		}		
	}
	
	private void setWriteExStorageListener() {
		// The callbacks only record the outcome; the archive action checks the permission again on
		// its next tap.
		PermissionListener permissionListener = new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				isCheckWriteExStorage = true;
			}
		
			@Override
			public void onPermissionDenied(ArrayList<String> deniedPermissions) {
				isCheckWriteExStorage = false;
			}
		};
		
		new PermissionClass(this).setPermissionListener(permissionListener)
				.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				.check();
	}
	
	
	private void ShowSnackbarDenied(String title,  String btn) {
		// LENGTH_INDEFINITE keeps the bar up until its action is tapped or onBackPressed dismisses
		// it.
		snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), title, Snackbar.LENGTH_INDEFINITE)
		.setAction(btn, v -> setWriteExStorageListener());
		
		snackbar.show();
	}
	
	private void ShowSnackbarRationale(String title, String btn) {
		snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), title, Snackbar.LENGTH_INDEFINITE)
				.setAction(btn, v -> {
					// The app details page is tried first; if no activity handles it, the general
					// applications settings list opens with the same request code.
					try {
						Utils.callActivityForResult(RDiaryPhotoView.this, new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
								.setData(Uri.parse("package:" + getPackageName())), REQ_CODE_REQUEST_SETTING, 0);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						Utils.callActivityForResult(RDiaryPhotoView.this, new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS), REQ_CODE_REQUEST_SETTING, 0);
					}
		});
		
		snackbar.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for every request code and result, clearing Utils.lockState2 after returning from
		// any activity started for a result.
		Utils.lockState2 = false;
	}
	
	@Override
	public void onBackPressed() {
		// Back first dismisses an open Snackbar; only when none is shown does it close the viewer
		// with the same fade-out as the close button.
		if(null != snackbar && snackbar.isShown()) {
			snackbar.dismiss();
		} else {
			finish();
			overridePendingTransition(0, R.anim.n_fade_out);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Utils.onResumeLockState(this);
	}

	@Override
	protected void onDestroy() {
		// Reset before the superclass call so the next viewer opened in this process starts with
		// captions hidden.
		viewNote = false;

		super.onDestroy();
	}
}
