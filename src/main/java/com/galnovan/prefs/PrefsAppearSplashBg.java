/*
 * Edits the splash screen's avatar, cover background, caption text and cover colour filter. The
 * pictures and text are kept in database cover row 2, and the filter in preferences. On create it
 * loads that row, creating an empty one if it is absent, remembers the original values and shows
 * them. Picture picks are routed through the POPdiary activity, and SetImage_13 or SetImage_14
 * then swap in the new file name. A filter is saved as soon as its swatch is tapped. The row is
 * written only on back press, and only if the avatar, cover or text differ from the values loaded.
 */
package com.galnovan.prefs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.galnovan.gallery.AlbumActivity;
import com.galnovan.lib.bitmap.BitmapUtils;
import com.galnovan.popdiary.BaseActivity;
import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;
import com.galnovan.sqlite.table.Cover;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

public class PrefsAppearSplashBg extends BaseActivity {
	public static Context context;
	private TableLayout p_table;
	private EditText p_text;
	private CircleImageView p_avatar;
	private ImageView p_cover;

	private Cover pCover;
	/**
	 * picturePath_13 and picturePath_14 hold the current avatar and cover file names, with ""
	 * meaning none. The old_ fields keep the values read at open for comparison when saving.
	 */
	private String picturePath_13 = "", picturePath_14 = "", old_avatar, old_cover, old_text, coverFilterStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetFullscreenTheme(this);
		setContentView(R.layout.prefs_appear_splashbg);
		View layout = findViewById(R.id.splashBg_layout);
		// The theme is full screen, so the top padding of one status-bar height keeps content
		// below the status bar.
		layout.setPadding(0, Utils.getStatusBarHeight(this), 0, 0);
		context = this;
		pCover = new Cover();
		findViews();
		initSplashbgData();
		p_text.addTextChangedListener(new AutoTextChangedListener());
	}

	private void findViews() {
		p_avatar = findViewById(R.id.splashBg_avatar);
		p_cover = findViewById(R.id.splashbg_cover);
		p_text = findViewById(R.id.splashbg_text);
		p_table = findViewById(R.id.splashbg_filter_table);

		ImageView p_imageplus1 = findViewById(R.id.splashbg_avatar_plus);
		ImageView p_imageplus2 = findViewById(R.id.splashbg_cover_plus);
		ImageView p_imageminus1 = findViewById(R.id.splashbg_avatar_minus);
		ImageView p_imageminus2 = findViewById(R.id.splashbg_cover_minus);
		p_imageplus2.setOnClickListener(splashbgListener);
		p_imageplus1.setOnClickListener(splashbgListener);
		p_imageminus2.setOnClickListener(splashbgListener);
		p_imageminus1.setOnClickListener(splashbgListener);
	}

	private void initSplashbgData() {
		// Row id 2 holds the splash data. If it is missing, a row with empty strings is inserted
		// and read back, so later code sees stored values rather than nulls.
		pCover = Utils.db.getCover(2);
		if (pCover == null) {
			Cover cover = new Cover();
			cover.setId(2);
			cover.setCoverName("");
			cover.setCoverAvatar("");
			cover.setCoverBackground("");
			Utils.db.CreateCover(cover);
			pCover = Utils.db.getCover(2);
		}
		if (pCover != null) {
			old_avatar = pCover.getCoverAvatar();
			old_cover = pCover.getCoverBackground();
			old_text = pCover.getCoverName();

			if (!TextUtils.isEmpty(old_avatar)) {
				setImageAvatar(old_avatar);
				picturePath_13 = old_avatar;
			}
			if (!TextUtils.isEmpty(old_cover)) {
				setImageCover(old_cover);
				picturePath_14 = old_cover;
			}

			// The filter defaults to "splash_filter_blue" when none is saved. setColorFilter
			// paints it on the cover, and initColorFilter marks its swatch and wires the taps.
			coverFilterStr = Utils.pref.getString("SplashbgFilter", "splash_filter_blue");
			setColorFilter();
			initColorFilter(coverFilterStr);
			if (!TextUtils.isEmpty(old_text)) {
				p_text.setText(old_text);
			} else {
				// With no stored caption the placeholder login_01 is shown. SetSplashBgData turns
				// that exact text back into "".
				p_text.setText(getString(R.string.login_01));
			}
			// Moves the cursor to the end of the caption.
			p_text.setSelection(p_text.length());
		}
	}

	// 還原頭像
	private void setImageAvatar(String avatar) {
		// Nothing is drawn if the file is missing. The 3 dp border appears only with a picture,
		// and the avatar minus button resets it to 0.
		File file = new File(PathUtils.DIRECTORY_PHOTO + avatar);
		if (file.exists()) {
			Glide.with(this)
					.asBitmap()
					.load(PathUtils.DIRECTORY_PHOTO + avatar)
					.apply(new RequestOptions().centerCrop().error(R.drawable.cover_background))
					.transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
					.into(p_avatar);
			p_avatar.setBorderWidth(Utils.dp2px(3));
		}
	}

	// 還原封面
	private void setImageCover(final String cover) {
		// A cached thumbnail in DIRECTORY_THUMB_1 is decoded directly. Otherwise the full photo is
		// loaded at screen size, shown, and saved as that thumbnail, so the next open takes the
		// fast path. If neither file exists, the view keeps its current image.
		File thumb = new File(PathUtils.DIRECTORY_THUMB_1 + cover);
		if (thumb.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(thumb.getAbsolutePath());
			p_cover.setImageBitmap(bitmap);
		} else {
			File photo = new File(PathUtils.DIRECTORY_PHOTO + cover);
			if (photo.exists()) {
				Glide.with(this)
						.asBitmap()
						.load(PathUtils.DIRECTORY_PHOTO + cover)
						.apply(new RequestOptions()
								.override(Utils.SCREEN_WIDTH, Utils.SCREEN_HEIGHT)
								.centerCrop()
								.error(R.drawable.cover_background))
						.transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
						.into(new CustomTarget<Bitmap>() {
							@Override
							public void onResourceReady(Bitmap resource,
							                            @Nullable Transition<? super Bitmap> transition) {
								p_cover.setImageBitmap(resource);
								File thumbDir = new File(PathUtils.DIRECTORY_THUMB_1);
								if (!thumbDir.exists()) {
									// The thumbnail directory may not exist yet, and saveBitmap
									// writes into it.
									thumbDir.mkdirs();
								}
								BitmapUtils.saveBitmap(resource, PathUtils.DIRECTORY_THUMB_1 + cover);
							}

							@Override
							public void onLoadCleared(@Nullable Drawable placeholder) {
							}
						});
			}
		}
	}

	private void setColorFilter() {
		// The colour resource is looked up by its name, so a tag such as "splash_filter_blue"
		// resolves to R.color.splash_filter_blue. SRC_OVER draws that colour over the picture.
		int id = getResources().getIdentifier(coverFilterStr, "color", getPackageName());
		p_cover.setColorFilter(ContextCompat.getColor(this, id), PorterDuff.Mode.SRC_OVER);
	}

	private void initColorFilter(String selectedFilter) {
		// Every ImageView in the table's rows is a swatch whose tag is a colour resource name.
		for (int i = 0, childCount = p_table.getChildCount(); i < childCount; ++i) {
			View v = p_table.getChildAt(i);
			if (v instanceof TableRow) {
				TableRow tr = (TableRow) v;
				for (int j = 0, mCount = tr.getChildCount(); j < mCount; ++j) {
					View view = tr.getChildAt(j);
					if (view instanceof ImageView) {
						ImageView img = (ImageView) view;
						String filter = img.getTag().toString();
						if (filter.equals(selectedFilter)) {
							img.setSelected(true);
							// Setting i to the last index and breaking the inner loop makes the
							// outer ++i end the outer loop too, so the search stops at the first
							// matching swatch.
							i = childCount - 1;
							break;
						}
					}
				}
			}
		}

		for (int i = 0, childCount = p_table.getChildCount(); i < childCount; ++i) {
			View v = p_table.getChildAt(i);
			if (v instanceof TableRow) {
				TableRow tr = (TableRow) v;
				for (int j = 0, mCount = tr.getChildCount(); j < mCount; ++j) {
					View view = tr.getChildAt(j);
					if (view instanceof ImageView) {
						ImageView img = (ImageView) view;
						// A tap first clears the selection from every swatch in the table, so
						// exactly one stays selected.
						img.setOnClickListener(tapped -> {
							for (int k = 0, rowCount = p_table.getChildCount(); k < rowCount; ++k) {
								View row = p_table.getChildAt(k);
								if (row instanceof TableRow) {
									TableRow tableRow = (TableRow) row;
									for (int m = 0, cellCount = tableRow.getChildCount(); m < cellCount; ++m) {
										View cell = tableRow.getChildAt(m);
										if (cell instanceof ImageView) {
											ImageView ig = (ImageView) cell;
											if (ig.isSelected()) {
												ig.setSelected(false);
											}
										}
									}
								}
							}
							ImageView ig = (ImageView) tapped;
							ig.setSelected(true);
							coverFilterStr = ig.getTag().toString();
							setColorFilter();
							// Both the resource name and the resolved colour int are stored, under
							// "SplashbgFilter" and "splashFilter".
							Utils.savePrefs("SplashbgFilter", coverFilterStr);
							Utils.savePrefs("splashFilter", ContextCompat.getColor(PrefsAppearSplashBg.this, getResources().getIdentifier(coverFilterStr, "color", getPackageName())));
						});
					}
				}
			}
		}
	}

	/**
	 * slot is 13 for the avatar and 14 for the cover, kept in Utils.request for
	 * onActivityResult. Request code 2001 opens the system picker; 2000 opens the in-app album
	 * limited to max.
	 */
	public void photoIntent(int slot, int max) {
		if (Utils.pref.getBoolean("USINGGALLERY", false)) {
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			Utils.callActivityForResult(this, intent, 2001, R.anim.slide_up_pager);
		} else {
			Intent intent = new Intent(this, AlbumActivity.class);
			intent.putExtra("limit", max);
			Utils.callActivityForResult(this, intent, 2000, R.anim.slide_up_pager);
		}
		// The slot is recorded after the launch call, and onActivityResult later passes it on.
		Utils.request = slot;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is handed to the POPdiary activity only when a picture came back and that
		// activity is still running. Utils.lockState2 is reset in every case.
		if (resultCode == RESULT_OK && data != null && POPdiary.POPActivity != null
				&& !POPdiary.POPActivity.isFinishing()) {
			((POPdiary) POPdiary.POPActivity).SetImage_splashBg(requestCode, data, Utils.request);
		}
		Utils.lockState2 = false;
	}

	public void SetImage_13(String string) {
		// The file of the previously shown avatar is deleted before the new one is shown. This
		// covers the one loaded at open, so replacing and then backing out does not keep the old
		// file.
		if (!TextUtils.isEmpty(picturePath_13))
			DeleteFile(PathUtils.DIRECTORY_PHOTO + picturePath_13);

		setImageAvatar(string);
		picturePath_13 = string;
	}

	public void SetImage_14(String string) {
		// For the cover, both the photo and its cached thumbnail are deleted.
		if (!TextUtils.isEmpty(picturePath_14)) {
			DeleteFile(PathUtils.DIRECTORY_PHOTO + picturePath_14);
			DeleteFile(PathUtils.DIRECTORY_THUMB_1 + picturePath_14);
		}

		setImageCover(string);
		picturePath_14 = string;
	}

	private static void DeleteFile(String fileAndPath) {
		File file = new File(fileAndPath);
		if (file.exists()) {
			file.delete();
		}
	}

	private void photoThumbDelete(String picture) {
		File tmp = new File(PathUtils.DIRECTORY_PHOTO + picture);
		if (tmp.exists()) {
			DeleteFile(PathUtils.DIRECTORY_PHOTO + picture);
		}
	}

	public void SetSplashBgData() {
		String text = p_text.getText().toString().trim();
		// Stores the placeholder caption as empty. For example, an untouched "login_01" text is
		// saved as "".
		if (text.equals(getString(R.string.login_01))) text = "";
		if (Utils.db.getCover(2) != null) {
			// A write happens only if at least one of the three values changed. A photo that was
			// replaced or removed since opening is deleted first. For example, if old_avatar is
			// "a.jpg" and picturePath_13 is "b.jpg", a.jpg is removed and b.jpg is stored.
			if (!old_avatar.equals(picturePath_13) || !old_cover.equals(picturePath_14) || !old_text.equals(text)) {
				if (!old_avatar.equals(picturePath_13) && !TextUtils.isEmpty(old_avatar))
					photoThumbDelete(old_avatar);
				if (!old_cover.equals(picturePath_14) && !TextUtils.isEmpty(old_cover))
					photoThumbDelete(old_cover);
				updateSplashbgData(picturePath_13, picturePath_14, text);
			}
		}
	}

	public void updateSplashbgData(String avatar, String background, String text) {
		// The row is read fresh before updating and read again afterwards, so pCover reflects what
		// was written.
		pCover = Utils.db.getCover(2);
		pCover.setCoverAvatar(avatar);
		pCover.setCoverBackground(background);
		pCover.setCoverName(text);
		Utils.db.updateCover(pCover);
		pCover = Utils.db.getCover(2);
	}

	private View.OnClickListener splashbgListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				// Picking goes through the POPdiary activity with slot 13 for the avatar or 14 for
				// the cover, and is skipped if that activity is gone.
				case R.id.splashbg_avatar_plus:
					if (POPdiary.POPActivity != null && !POPdiary.POPActivity.isFinishing())
						((POPdiary) POPdiary.POPActivity).selectedSplashBgImage(13);
					break;
				case R.id.splashbg_cover_plus:
					if (POPdiary.POPActivity != null && !POPdiary.POPActivity.isFinishing())
						((POPdiary) POPdiary.POPActivity).selectedSplashBgImage(14);
					break;
				case R.id.splashbg_avatar_minus:
					// Removal deletes the photo file at once and clears the path, so the next save
					// writes "" for it.
					if (!TextUtils.isEmpty(picturePath_13)) {
						DeleteFile(PathUtils.DIRECTORY_PHOTO + picturePath_13);
						picturePath_13 = "";
						p_avatar.setImageResource(R.drawable.login_lock_grey);
						p_avatar.setBorderWidth(0);
					}
					break;
				case R.id.splashbg_cover_minus:
					if (!TextUtils.isEmpty(picturePath_14)) {
						DeleteFile(PathUtils.DIRECTORY_PHOTO + picturePath_14);
						picturePath_14 = "";
						p_cover.setImageResource(R.color.gum_t75);
					}
					break;
			}
		}
	};

	// Limits the splash text to two lines by restoring the previous text
	private class AutoTextChangedListener implements TextWatcher {

		String previousString = "";

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			previousString = s.toString();
		}

		@Override
		public void afterTextChanged(Editable s) {
			int line = p_text.getLineCount();
			// A third line undoes the edit by restoring the text captured before it. That setText
			// fires this watcher again, but the restored text has fewer lines, so it does not
			// loop.
			if (line >= 3) {
				p_text.setText(previousString);
				p_text.setSelection(p_text.length());
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	@Override
	public void onBackPressed() {
		// Saving happens here, before finish, so the row is written only when leaving by back
		// press.
		SetSplashBgData();
		finish();
		overridePendingTransition(0, R.anim.fade_zoom_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.onResumeLockState(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static reference goes with the screen, so the finished screen can be freed.
		if (context == this) context = null;
	}

}
