/*
 * Drives a diary page through its own controls and checks what reaches the database: the header
 * pager dialog for date, time, weather and category, the style dialog, save, cancel, edit and
 * delete, photos picked through the album and image screens, the photo viewer, and a diary made
 * from text shared by another app. Helpers seed rows through DiaryDBHelper, open the newest list
 * row, and tap views and then run the main looper so dialogs exist before ShadowDialog is read.
 * Several tests save and then launch again, so the page's fields are refilled from the stored row.
 */
package com.galnovan.popdiary;

import static com.galnovan.popdiary.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galnovan.dialog.CustomDialog;
import com.galnovan.gallery.AlbumActivity;
import com.galnovan.gallery.ImageActivity;
import com.galnovan.photo.RDiaryPhotoView;
import com.galnovan.sqlite.helper.DiaryDBHelper;
import com.galnovan.sqlite.table.Diary;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.Utils;
import com.warkiz.widget.IndicatorSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The diary page of the main screen (and of a share from another app): header dialogs, text
 * style, save, edit, delete and the photo viewer, through the app's own controls.
 */
@RunWith(RobolectricTestRunner.class)
public class DiaryPageTest {

	private static POPdiary start() {
		return Screens.start();
	}

	/**
	 * Seeds a diary dated today, with note "text" and category 1, and returns its row id; Calendar
	 * months start at 0, so a March date is stored as month "3". Unlike Screens.diary it also sets
	 * the weather tag.
	 */
	private static long diary(String title, String time, String weather) {
		Calendar today = Calendar.getInstance();
		Diary diary = new Diary();
		diary.setYear(String.valueOf(today.get(Calendar.YEAR)));
		diary.setMonth(String.valueOf(today.get(Calendar.MONTH) + 1));
		diary.setDay(String.valueOf(today.get(Calendar.DATE)));
		diary.setTime(time);
		diary.setTitle(title);
		diary.setNote_01("text");
		diary.setWeather(weather);
		diary.setCategoryId(1);
		return DiaryDBHelper.getInstance(RuntimeEnvironment.getApplication()).createDiary(diary);
	}

	/**
	 * Runs the tasks the click queued so a dialog has been shown, then returns the latest dialog;
	 * if the click opened none, that is an earlier dialog.
	 */
	private static Dialog tap(View v) {
		v.performClick();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private static void tap(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	/**
	 * performItemClick only needs some view for the position, so a fresh one from the adapter
	 * avoids depending on the grid's own children.
	 */
	private static void pick(GridView grid, int position) {
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
	}

	/**
	 * The body's children after the first alternate photo and note per slot, so slot 0's note is
	 * child 2 and slot 1's is child 4, while children 1 and 3 are the photos the tests tap.
	 */
	private static EditText note(POPdiary main, int slot) {
		return (EditText) ((LinearLayout) main.findViewById(R.id.diary_body)).getChildAt(2 + 2 * slot);
	}

	/**
	 * Depth-first search returning the first EditText in child order, or null when the tree holds
	 * none; used for the add-category dialog's text field.
	 */
	private static EditText firstEdit(View v) {
		if (v instanceof EditText) return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
			if (e != null) return e;
		}
		return null;
	}

	private static POPdiary startAndOpenFirst() {
		POPdiary main = start();
		// Idling lets the list bind its rows so a holder exists for position 0, the newest diary.
		idle();
		main.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
		return main;
	}

	@Test
	public void newDiarySavedWithPickedHeaderAndStyleThenReopened() {
		POPdiary main = start();
		main.findViewById(R.id.popdiary_new).performClick();
		// A new, unsaved diary hides the info control.
		assertEquals(View.GONE, main.findViewById(R.id.diary_info).getVisibility());
		((EditText) main.findViewById(R.id.diary_title)).setText("Trip");

		Dialog pager = tap(main.findViewById(R.id.diary_date));
		Calendar day = Calendar.getInstance();
		day.set(Calendar.DATE, 15);
		// Formats the day as the calendar adapter keys its cells, year-month-day with zero
		// padding; its index in dayString is the grid position to pick.
		String date = String.format(Locale.US, "%tY-%<tm-%<td", day);
		pick(pager.findViewById(R.id.pager_calendar_gridview), PagerCalendarAdapter.dayString.indexOf(date));
		tap(pager, R.id.pager_tab_time);
		TextView ampm = pager.findViewById(R.id.pager_time_ampm);
		// The half-day label is flipped only when it shows time_07, so the keyed hour 10 and
		// minute 30 read back as 10:30 after saving.
		if (ampm.getText().toString().equals(main.getString(R.string.time_07))) ampm.performClick();
		// Each field button is followed by its two digit keys: hour 1 and 0, then minute 3 and 0.
		for (int id : new int[]{R.id.pager_time_hour, R.id.time1, R.id.time0, R.id.pager_time_min, R.id.time3, R.id.time0})
			pager.findViewById(id).performClick();
		tap(pager, R.id.pager_tab_weather);
		pager.findViewById(R.id.popup_weather_content).findViewWithTag("weather_03").performClick();
		tap(pager, R.id.pager_tab_category);
		tap(pager, R.id.pager_add);
		// The add button opens an AlertDialog whose first EditText takes the new name; its
		// positive button appends the category to pagerCategoryArray, so the last entry is the one
		// just made.
		AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
		firstEdit(add.getWindow().getDecorView()).setText("Trips");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		int last = PagerDialog.pagerCategoryArray.size() - 1;
		long tripsId = PagerDialog.pagerCategoryArray.get(last).getId();
		pick(pager.findViewById(R.id.popup_category_grid), last);
		// pager_bottom confirms the header choices; pager_close, used in the cancel test, drops
		// them.
		tap(pager, R.id.pager_bottom);

		Dialog style = tap(main.findViewById(R.id.diary_style));
		style.findViewById(R.id.table_text_aline).findViewWithTag("center").performClick();
		((IndicatorSeekBar) style.findViewById(R.id.fontSize_seekBar)).setProgress(20);
		style.findViewById(R.id.table_text_color).findViewWithTag("blue").performClick();
		((ViewPager) style.findViewById(R.id.bottom_pager)).setCurrentItem(2, false);
		idle();
		style.findViewById(R.id.table_bg_color).findViewWithTag("yellow").performClick();
		((ViewPager) style.findViewById(R.id.bottom_pager)).setCurrentItem(0, false);
		idle();
		tap(style, R.id.bottom_pager_container);
		assertEquals(20, Utils.pref.getInt("fontSize", 16));
		assertTrue(main.isChangeFsizeLspacing);

		main.findViewById(R.id.diary_save).performClick();
		assertFalse(main.isDiaryOpen());
		// Saving closes the page; a new launch then refills it from the stored row, so every field
		// below checks what was written.
		main = startAndOpenFirst();
		assertEquals("Trip", ((EditText) main.findViewById(R.id.diary_title)).getText().toString());
		assertEquals("15", main.d_day.getText().toString());
		assertEquals(String.valueOf(day.get(Calendar.MONTH) + 1), main.d_month.getText().toString());
		assertEquals("10:30", ((TextView) main.findViewById(R.id.d_time)).getText().toString());
		assertEquals("weather_03", main.d_weather.getTag());
		assertEquals(tripsId, Utils.categoryId);
		assertEquals("center", Utils.txtAlign);
		assertEquals("yellow", Utils.bgColor);
		assertEquals(ContextCompat.getColor(main, R.color.blue_01), note(main, 0).getCurrentTextColor());
	}

	/**
	 * The ko-rDE qualifier gives a locale whose weeks start on Monday; the month's last day must
	 * still be among the calendar grid's dates.
	 */
	@Test
	@Config(qualifiers = "ko-rDE")
	public void dateCalendarHoldsTheWholeMonthWhenTheLocaleStartsWeeksOnMonday() {
		Calendar june = Calendar.getInstance();
		june.set(2024, Calendar.JUNE, 12);
		Screens.diary("June", "text", june, "08:00", 1);
		POPdiary main = startAndOpenFirst();
		tap(main.findViewById(R.id.diary_date));
		assertTrue(PagerCalendarAdapter.dayString.contains("2024-06-30"));
	}

	/**
	 * Only the alignment has its keep switch on; after closing the page unsaved, the next new
	 * diary starts with the kept alignment while the text color, chosen without a keep switch, is
	 * not carried over.
	 */
	@Test
	public void onlyAStyleKeptAsDefaultStartsTheNextNewDiary() {
		POPdiary main = start();
		main.findViewById(R.id.popdiary_new).performClick();
		Dialog style = tap(main.findViewById(R.id.diary_style));
		((Switch) style.findViewById(R.id.keepAlign_switch)).setChecked(true);
		style.findViewById(R.id.table_text_aline).findViewWithTag("right").performClick();
		style.findViewById(R.id.table_text_color).findViewWithTag("blue").performClick();
		tap(style, R.id.bottom_pager_container);
		main.findViewById(R.id.diary_close).performClick();

		main.findViewById(R.id.popdiary_new).performClick();
		assertEquals("right", Utils.txtAlign);
		assertEquals("", Utils.txtColor);
	}

	/**
	 * Changes made in the header dialog and then closed with pager_close must leave both the shown
	 * header and the saved row unchanged.
	 */
	@Test
	public void cancelKeepsTheOldHeaderValues() {
		long id = diary("Walk", "09:15", "weather_04");
		POPdiary main = startAndOpenFirst();

		Dialog pager = tap(main.d_weather);
		pager.findViewById(R.id.popup_weather_content).findViewWithTag("weather_06").performClick();
		tap(pager, R.id.pager_close);
		pager = tap(main.findViewById(R.id.d_time));
		// Keys an hour of 11 over the stored 09:15 before cancelling.
		for (int key : new int[]{R.id.pager_time_hour, R.id.time1, R.id.time1})
			pager.findViewById(key).performClick();
		tap(pager, R.id.pager_close);

		assertEquals("weather_04", main.d_weather.getTag());
		assertEquals("09:15", ((TextView) main.findViewById(R.id.d_time)).getText().toString());
		main.findViewById(R.id.diary_save).performClick();
		assertEquals("weather_04", Utils.db.getDiary(id).getWeather());
		assertEquals("09:15", Utils.db.getDiary(id).getTime());
	}

	@Test
	public void editAndDelete() {
		long id = diary("Old title", "08:00", "weather_01");
		POPdiary main = startAndOpenFirst();
		((EditText) main.findViewById(R.id.diary_title)).setText("New title");
		main.findViewById(R.id.diary_save).performClick();
		// Saving an opened diary updates its own row, found by the same id, and leaves the
		// untouched note as it was.
		assertEquals("New title", Utils.db.getDiary(id).getTitle());
		assertEquals("text", Utils.db.getDiary(id).getNote_01());

		// The list is rebound after the save, so the main looper runs before the row is tapped
		// again.
		idle();
		main.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
		idle();
		Dialog info = tap(main.findViewById(R.id.diary_info));
		assertEquals("New title", ((TextView) info.findViewById(R.id.bottom_title)).getText().toString());
		info.dismiss();
		// The delete control asks through a CustomDialog; its right button confirms, which removes
		// the row and closes the page.
		CustomDialog ask = (CustomDialog) tap(main.findViewById(R.id.diary_delete));
		ask.mRightButton.performClick();
		assertTrue(Utils.db.getAllDiaries().isEmpty());
		assertFalse(main.isDiaryOpen());
	}

	/** Pictures in the device's Camera album. */
	private static File[] cameraPictures(String... names) throws Exception {
		// Copies the logo from the module's resources into the public camera folder under each
		// name, the path being relative to the directory the tests run in; Files.copy fails if a
		// name already exists there.
		File camera = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		camera.mkdirs();
		File[] pictures = new File[names.length];
		for (int i = 0; i < names.length; i++) {
			pictures[i] = new File(camera, names[i]);
			Files.copy(Paths.get("src/main/res/drawable/ic_pop_logo.png"), pictures[i].toPath());
		}
		// The MediaStore provider then lists these files, all in one album.
		Screens.pictures(pictures);
		return pictures;
	}

	/** A new diary's Photo control, then the first album tapped on the album screen. */
	private static AlbumActivity firstAlbum(POPdiary main) throws InterruptedException {
		main.findViewById(R.id.popdiary_new).performClick();
		main.findViewById(R.id.diary_photo).performClick();
		AlbumActivity album = Screens.follow(main, AlbumActivity.class);
		Screens.tap(album.findViewById(R.id.sa_album_recycler), 0);
		return album;
	}

	@Test
	public void photosPickedInTheAlbumAreSavedListedAndViewed() throws Exception {
		cameraPictures("a.png", "b.png");
		POPdiary main = start();
		AlbumActivity album = firstAlbum(main);
		// Tapping two pictures selects them; going back and then Done hand the selections to the
		// album screen and on to the diary page through returnTo.
		ImageActivity images = Screens.follow(album, ImageActivity.class);
		Screens.tap(images.findViewById(R.id.g_image_recycler), 0);
		Screens.tap(images.findViewById(R.id.g_image_recycler), 1);
		images.onBackPressed();
		Screens.returnTo(album, images);
		album.findViewById(R.id.sa_album_done).performClick();
		Screens.returnTo(main, album);
		main.findViewById(R.id.diary_save).performClick();

		Diary diary = Utils.db.getAllDiaries().get(0);
		for (String name : new String[]{diary.getPhotograph_01(), diary.getPhotograph_02()})
			assertTrue(new File(PathUtils.DIRECTORY_PHOTO + name).length() > 0);
		idle();
		View row = main.recyclerView.findViewHolderForAdapterPosition(0).itemView;
		// With two photos the row shows one more as +1.
		assertEquals("+1", ((TextView) row.findViewById(R.id.list_photo_count)).getText().toString());
		row.performClick();
		((LinearLayout) main.findViewById(R.id.diary_body)).getChildAt(1).performClick();
		RDiaryPhotoView viewer = Screens.follow(main, RDiaryPhotoView.class);
		assertEquals("1 / 2", ((TextView) viewer.findViewById(R.id.photoView_count)).getText().toString());
	}

	@Test
	public void galleryLoadsAgainOnReturnAndChangesItsListOnlyWithTheGrid() throws Exception {
		File[] pictures = cameraPictures("a.png", "b.png", "c.png");
		AlbumActivity album = firstAlbum(start());
		ActivityController<ImageActivity> images = Robolectric.buildActivity(ImageActivity.class,
				shadowOf(album).getNextStartedActivity()).setup();
		RecyclerView grid = images.get().findViewById(R.id.g_image_recycler);
		Screens.waitFor(() -> grid.getChildCount() == 3);

		// a picture deleted while the user is away
		images.pause().stop();
		pictures[2].delete();
		images.restart().resume();
		Screens.waitFor(() -> grid.getChildCount() == 2);

		// another deleted, then a sort picked: the grid's list changes only when the grid does
		pictures[1].delete();
		images.get().findViewById(R.id.g_image_menu).performClick();
		shadowOf(images.get().getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.image_menu_sortby_2).performClick();
		// Sleeping without running the main looper lets background loading finish while no
		// main-thread task runs, so the adapter must still hold the 2 rows the grid shows until
		// the looper runs and the grid updates.
		Thread.sleep(500);
		assertEquals(2, grid.getAdapter().getItemCount());
		Screens.waitFor(() -> grid.getChildCount() == 1);
	}

	@Test
	public void photoViewerPagesSharesAndArchivesOnlyWhatItCopied() throws Exception {
		POPdiary main = start();
		for (String name : new String[]{"a.jpg", "b.jpg"})
			try (FileOutputStream out = new FileOutputStream(PathUtils.DIRECTORY_PHOTO + name)) {
				out.write(new byte[]{1, 2, 3});
			}
		long id = diary("Photos", "08:00", "weather_01");
		Diary diary = Utils.db.getDiary(id);
		diary.setPhotograph_01("a.jpg");
		diary.setPhotograph_02("b.jpg");
		diary.setNote_02("second");
		Utils.db.updateDiary(diary);
		main.ShowView(POPdiary.VIEW_LIST);
		idle();
		main.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
		((LinearLayout) main.findViewById(R.id.diary_body)).getChildAt(3).performClick();

		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("position", -1));
		RDiaryPhotoView viewer = Robolectric.buildActivity(RDiaryPhotoView.class, intent).setup().get();
		TextView count = viewer.findViewById(R.id.photoView_count);
		assertEquals("2 / 2", count.getText().toString());
		((ViewPager) viewer.findViewById(R.id.pd_pager)).setCurrentItem(0);
		assertEquals("1 / 2", count.getText().toString());

		viewer.findViewById(R.id.photoView_share).performClick();
		// Share starts a chooser wrapping the ACTION_SEND intent in EXTRA_INTENT, and the photo
		// goes out as a content URI rather than a file path.
		Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("content", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

		// Archiving needs the storage permission; it copies the current photo, a.jpg after paging
		// to 0, into Pictures/POPdiary and shows file_04.
		shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		viewer.findViewById(R.id.photoView_archive).performClick();
		File archived = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "POPdiary/a.jpg");
		assertTrue(archived.exists());
		assertEquals(viewer.getString(R.string.file_04), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// With the source gone nothing is copied, and no toast at all may appear.
		new File(PathUtils.DIRECTORY_PHOTO + "a.jpg").delete();
		viewer.findViewById(R.id.photoView_archive).performClick();
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void sharedTextBecomesANewDiaryShownOnTheMainScreenUnderIt() {
		ActivityController<POPdiary> main = Screens.launch();
		// The main screen is stopped as if the share arrived while it was in the background.
		main.pause().stop();
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "shared words");
		SharedDiary shared = Robolectric.buildActivity(SharedDiary.class, share).setup().get();
		Dialog pager = tap(shared.d_weather);
		pager.findViewById(R.id.popup_weather_content).findViewWithTag("weather_02").performClick();
		tap(pager, R.id.pager_bottom);
		Dialog style = tap(shared.findViewById(R.id.diary_style));
		((ViewPager) style.findViewById(R.id.bottom_pager)).setCurrentItem(2, false);
		idle();
		style.findViewById(R.id.table_bg_color).findViewWithTag("green").performClick();
		tap(style, R.id.bottom_pager_container);
		// Saving stores the shared text as the first note with the picked weather and background,
		// and finishes the share screen.
		shared.findViewById(R.id.diary_save).performClick();

		ArrayList<Diary> diaries = Utils.db.getAllDiaries();
		assertEquals(1, diaries.size());
		assertEquals("shared words", diaries.get(0).getNote_01());
		assertEquals("weather_02", diaries.get(0).getWeather());
		assertEquals("green", diaries.get(0).getBgColor());
		assertTrue(shared.isFinishing());
		// Coming back to the foreground must reload the list so the new diary is counted.
		main.restart().resume();
		idle();
		assertEquals(1, main.get().diaryAdapter.getItemCount());
	}
}
