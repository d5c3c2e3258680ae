/*
 * Opens a diary page filled with the subject and text shared from another app. PagerDialog and
 * BottomPager, both in mode 1, let the user change the time, weather, category and style. Save
 * writes the page as a new Diary row. The page and those dialogs exchange values through the
 * public static fields and SharedActivity, so onCreate resets them first and the dismiss listeners
 * read them back. The static helpers build the 11 photo and note slots, fill the header, turn
 * colour and align names into resources, pick the time, and copy notes and photos between the
 * views and a Diary.
 */
package com.galnovan.popdiary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.galnovan.category.CircleImageView;
import com.galnovan.sqlite.table.Category;
import com.galnovan.sqlite.table.Diary;
import com.galnovan.sync.SyncActivity;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The diary page for text shared from another app (ACTION_SEND text/plain): a new diary with the
 * text as its note, edited through the mode-1 paths of PagerDialog and BottomPager, and saved as a
 * new diary. The static helpers below fill and read the page for POPdiary as well.
 */
public class SharedDiary extends SyncActivity {
	/**
	 * Set in onCreate and cleared in onDestroy only while it is still this instance.
	 */
	public static Activity SharedActivity;
	/**
	 * eTime holds the edited time and oTime the stored one; these statics are shared with the
	 * dialogs, so onCreate clears them or a previous page's values would carry over.
	 */
	public static String eTime = "";
	public static String oTime = "";
	public static long categoryId = 1;
	public static String txtAlign = "left";
	public static String txtColor = "";
	public static String bgColor = "white";

	public TextView d_day, d_month, d_year, d_week;
	public ImageView d_weather;
	public CircleImageView d_category;
	private TextView d_time;
	private EditText d_title;
	/**
	 * Eleven slots; only note 0 is visible at first, and SetDiaryNotes reads all of them.
	 */
	private EditText[] d_notes = new EditText[11];
	private View d_page;
	private PagerDialog pagerDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedActivity = this;
		setContentView(R.layout.diary_page);

		d_page = findViewById(R.id.diary_page);
		d_day = findViewById(R.id.d_day);
		d_month = findViewById(R.id.d_month);
		d_year = findViewById(R.id.d_year);
		d_week = findViewById(R.id.d_week);
		d_time = findViewById(R.id.d_time);
		d_weather = findViewById(R.id.d_weather);
		d_category = findViewById(R.id.d_category_img);
		d_title = findViewById(R.id.diary_title);
		// The photo array is not kept, since a shared diary takes no photo; the slots are still
		// added to the page.
		AddPageSlots(this, findViewById(R.id.diary_body), d_notes, new ImageView[11]);
		findViewById(R.id.diary_bar).setBackgroundColor(ContextCompat.getColor(this, ThemeUtils.getPrimaryColor(this)));

		// Nothing to delete, the info sheet reads a saved diary, and a shared text takes no photo.
		findViewById(R.id.diary_delete).setVisibility(View.GONE);
		findViewById(R.id.diary_info).setVisibility(View.GONE);
		findViewById(R.id.diary_photo).setVisibility(View.GONE);

		Intent intent = getIntent();
		Calendar today = Calendar.getInstance();
		eTime = "";
		oTime = "";
		categoryId = 1;
		// Example: keepUserAlign on and userAlign "center" gives "center"; with the switch off it
		// is always "left".
		txtAlign = NewDiaryAttr("keepUserAlign", "userAlign", "left");
		txtColor = NewDiaryAttr("keepUserTxtColor", "userTxtColor", "");
		bgColor = NewDiaryAttr("keepUserBgColor", "userBgColor", "white");

		// Calendar.MONTH counts from 0, hence +1; SetHeaderDate subtracts it again.
		SetHeaderDate(this, d_day, d_month, d_year, d_week, today.get(Calendar.YEAR),
				today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
		// The weather tag set here is what SaveSharedDiary stores, so it is always set before a
		// save.
		SetHeaderWeather(this, d_weather, "weather_01");
		SetHeaderCategory(this, d_category, Utils.db.getCategory(categoryId));
		d_time.setText(PageTime(eTime, oTime));
		d_title.setText(intent.getStringExtra(Intent.EXTRA_SUBJECT));
		d_notes[0].setText(intent.getStringExtra(Intent.EXTRA_TEXT));

		SetNoteFontSizeLineSpacing();
		SetNoteTextAline(txtAlign);
		SetTextColor(txtColor);
		SetBgColor(bgColor);
		StatusBarColor(bgColor);

		View.OnClickListener header = v -> {
			// The clicked view picks the dialog page: time 1, weather 2, category 3, the date area
			// 0.
			int page = v.getId() == R.id.d_time ? 1 : v.getId() == R.id.d_weather ? 2
					: v.getId() == R.id.d_category_img ? 3 : 0;
			pagerDialog = new PagerDialog(this, 1, page);
			pagerDialog.setOnDismissListener(d -> {
				pagerDialog.SetPagerData();
				// Runs after SetPagerData, so it shows eTime and oTime as they stand once the
				// dialog has handed its values back.
				d_time.setText(PageTime(eTime, oTime));
			});
			pagerDialog.show();
		};
		findViewById(R.id.diary_date).setOnClickListener(header);
		d_time.setOnClickListener(header);
		d_weather.setOnClickListener(header);
		d_category.setOnClickListener(header);

		findViewById(R.id.diary_style).setOnClickListener(v -> {
			BottomPager bottomPager = new BottomPager(this, 1, 0);
			bottomPager.setOnDismissListener(d -> {
				// Style settings are saved on any dismiss, not only through a button.
				bottomPager.saveUserTextBgAttr();
				bottomPager.saveFsizeLspacing();
			});
			bottomPager.show();
		});
		findViewById(R.id.diary_close).setOnClickListener(v -> finish());
		findViewById(R.id.diary_save).setOnClickListener(v -> SaveSharedDiary());
	}

	/** Writes the page as a new diary, stamps the change for the next sync, and closes. */
	private void SaveSharedDiary() {
		Diary diary = new Diary();
		// The date is read back from the header text, which SetHeaderDate filled with unpadded
		// digits.
		diary.setYear(d_year.getText().toString());
		diary.setMonth(d_month.getText().toString());
		diary.setDay(d_day.getText().toString());
		diary.setTime(SaveTime(eTime, oTime));
		diary.setTitle(d_title.getText().toString());
		SetDiaryNotes(diary, d_notes);
		// An all-null array, which SetDiaryPhotos turns into empty strings.
		SetDiaryPhotos(diary, new String[11]);
		diary.setWeather(d_weather.getTag().toString());
		diary.setStar("0");
		diary.setTextColor(txtColor);
		diary.setBgColor(bgColor);
		diary.setTextAlign(txtAlign);
		diary.setCategoryId(categoryId);
		Utils.db.createDiary(diary);
		saveTime();
		Utils.showToast(this, getString(R.string.dpage_saved));
		finish();
	}

	public void PagerAddCategory() {
		// The reload goes to the PagerDialog opened most recently from the header.
		AddCategory(this, () -> pagerDialog.AddPagerCategory());
	}

	public void SetNoteFontSize(int size) {
		// Sizes are in scaled pixels, so they follow the system font scale.
		for (EditText e : d_notes) e.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	public void SetNoteLineSpacing(float spacing) {
		// The value is a multiplier with no extra spacing; 1.5 gives lines one and a half times
		// their normal height.
		for (EditText e : d_notes) e.setLineSpacing(0.0f, spacing);
	}

	public void SetNoteFontSizeLineSpacing() {
		SetNoteFontSize(Utils.pref.getInt("fontSize", 16));
		SetNoteLineSpacing(Utils.pref.getFloat("lineSpacing", 1.0f));
	}

	public void SetNoteTextAline(String align) {
		for (EditText e : d_notes) e.setGravity(AlignGravity(align));
	}

	public void SetTextColor(String color) {
		// Text uses the "_01" shade and backgrounds the "_10" shade; for example "blue" resolves
		// to blue_01, and an empty name falls back to black_01.
		int c = NameColor(this, color, "_01", "black");
		d_title.setTextColor(c);
		for (EditText e : d_notes) e.setTextColor(c);
	}

	public void SetBgColor(String color) {
		d_page.setBackgroundColor(NameColor(this, color, "_10", "white"));
	}

	// 상태바 색조절
	public void StatusBarColor(String color) {
		// The status bar takes the same "_10" colour as the page, so the two match.
		getWindow().setStatusBarColor(NameColor(this, color, "_10", "white"));
	}

	@Override
	protected void onDestroy() {
		if (SharedActivity == this) SharedActivity = null;
		super.onDestroy();
	}

	// ---------------------------------------------------------------------------------------
	// The diary page, shared with POPdiary's diary page.
	// ---------------------------------------------------------------------------------------

	/** A new diary's style: the saved user value when its "keep as default" switch is on. */
	static String NewDiaryAttr(String keepKey, String userKey, String def) {
		// The user value is used only when its keep switch is on; otherwise def is returned,
		// whatever is stored.
		return Utils.pref.getBoolean(keepKey, false) ? Utils.pref.getString(userKey, def) : def;
	}

	/**
	 * Adds the 11 photograph slots to the page body, each an image followed by its note; both
	 * start hidden but the first note.
	 */
	static void AddPageSlots(Context c, LinearLayout body, EditText[] notes, ImageView[] photos) {
		// Every photo slot is 220 dp tall and fills the width, with its image cropped to fit.
		int height = Utils.dp2px(220);
		for (int i = 0; i < 11; i++) {
			photos[i] = new ImageView(c);
			photos[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
			photos[i].setVisibility(View.GONE);
			body.addView(photos[i], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
			notes[i] = new EditText(c);
			// A null background removes the edit box underline, so the notes read as plain page
			// text.
			notes[i].setBackground(null);
			notes[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			notes[i].setHint(i == 0 ? c.getString(R.string.dpage_note_hint) : null);
			notes[i].setVisibility(i == 0 ? View.VISIBLE : View.GONE);
			body.addView(notes[i], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/** Header date as unpadded digits, the weekday name, and the weekday or holiday colour. */
	static void SetHeaderDate(Context c, TextView day, TextView month, TextView year, TextView week, int y, int m, int d) {
		year.setText(String.valueOf(y));
		month.setText(String.valueOf(m));
		day.setText(String.valueOf(d));
		Calendar cal = Calendar.getInstance();
		cal.set(y, m - 1, d);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so w is 0 to 6 and picks the row
		// of PathUtils.Week; the column is 0 for ko, 1 for ja and 2 otherwise.
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		week.setText(PathUtils.Week[w][Utils.language.equals("ko") ? 0 : Utils.language.equals("ja") ? 1 : 2]);
		// Unlike the header text, this key is zero-padded, and it has to match the holiday list
		// entries exactly.
		String date = String.format(Locale.US, "%04d-%02d-%02d", y, m, d);
		// With HOLIDAY on, a date in either list counts as a holiday, whatever the language.
		boolean holiday = Utils.pref.getBoolean("HOLIDAY", false)
				&& (Utils.koholidaysDate.contains(date) || Utils.jaholidaysDate.contains(date));
		// Sundays and holidays are red, Saturdays blue and other days black; a holiday on a
		// Saturday is red.
		int color = ContextCompat.getColor(c, w == 0 || holiday ? R.color.red_c : w == 6 ? R.color.blue_c : R.color.black_01);
		month.setTextColor(color);
		day.setTextColor(color);
	}

	/** The weather image by drawable name; the tag keeps the name. */
	static void SetHeaderWeather(Context c, ImageView iv, String weather) {
		// The image is looked up by drawable name at run time, and the tag keeps that name for
		// saving.
		iv.setImageResource(c.getResources().getIdentifier(weather, "drawable", c.getPackageName()));
		iv.setTag(weather);
	}

	static void SetHeaderCategory(Context c, CircleImageView iv, Category category) {
		iv.setImageResource(c.getResources().getIdentifier(category.getCategoryImage(), "drawable", c.getPackageName()));
		iv.setSolidColor(category.getCategoryColor());
		iv.invalidate();
	}

	/** The colour resource "name + suffix"; an empty or unknown name gives the default name's. */
	static int NameColor(Context c, String name, String suffix, String def) {
		// getIdentifier returns 0 for a missing resource, so an empty or unknown name falls back
		// to def plus the same suffix.
		int id = TextUtils.isEmpty(name) ? 0 : c.getResources().getIdentifier(name + suffix, "color", c.getPackageName());
		if (id == 0) id = c.getResources().getIdentifier(def + suffix, "color", c.getPackageName());
		return ContextCompat.getColor(c, id);
	}

	static int AlignGravity(String align) {
		// Any value other than "center" or "right" aligns left; TOP is kept so text starts at the
		// top of each note.
		switch (align) {
			case "center":
				return Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			case "right":
				return Gravity.RIGHT | Gravity.TOP;
			default:
				return Gravity.LEFT | Gravity.TOP;
		}
	}

	/** The time shown in the header: the edited one, else the stored one, else none yet. */
	static String PageTime(String eTime, String oTime) {
		// A non-empty eTime wins; otherwise oTime is returned, even when it is empty.
		return !TextUtils.isEmpty(eTime) ? eTime : oTime;
	}

	/** The time saved: the shown one, or the clock when the diary has none. */
	static String SaveTime(String eTime, String oTime) {
		String time = PageTime(eTime, oTime);
		// When both times are empty, the current time is formatted as 24-hour "HH:mm" at save.
		return TextUtils.isEmpty(time) ? new SimpleDateFormat("HH:mm", Locale.US).format(new Date()) : time;
	}

	/** Asks a name and adds a category with it, then runs done (the open PagerDialog's reload). */
	static void AddCategory(Context c, Runnable done) {
		// The colour cycles with the number of existing categories; for example, ten categories
		// give index 10 % 8 = 2.
		final String[] colors = {"#00ACC1", "#FFA227", "#E53935", "#43A047", "#8E24AA", "#1E88E5", "#6D4C41", "#546E7A"};
		EditText name = new EditText(c);
		name.setSingleLine();
		name.setHint(R.string.dpage_category_name);
		new AlertDialog.Builder(c)
				.setTitle(R.string.dpage_category_add)
				.setView(name)
				.setNegativeButton(R.string.dpage_cancel, null)
				.setPositiveButton(R.string.dpage_ok, (d, which) -> {
					// A blank or whitespace-only name adds nothing, and done is not run.
					if (TextUtils.isEmpty(name.getText().toString().trim())) return;
					int count = Utils.db.getAllCategoryPos().size();
					Category category = new Category();
					category.setCategoryName(name.getText().toString().trim());
					category.setCategoryAccount("");
					category.setCategoryImage("category_78");
					category.setCategoryColor(colors[count % colors.length]);
					// The position equals the old count, so the new category goes after all
					// existing ones.
					category.setCategoryPosition(String.valueOf(count));
					Utils.db.createCategory(category);
					done.run();
				})
				.show();
	}

	static String[] GetDiaryNotes(Diary d) {
		// Index i holds note i + 1, the same order as the page slots.
		return new String[]{d.getNote_01(), d.getNote_02(), d.getNote_03(), d.getNote_04(), d.getNote_05(),
				d.getNote_06(), d.getNote_07(), d.getNote_08(), d.getNote_09(), d.getNote_10(), d.getNote_11()};
	}

	static String[] GetDiaryPhotos(Diary d) {
		return new String[]{d.getPhotograph_01(), d.getPhotograph_02(), d.getPhotograph_03(), d.getPhotograph_04(),
				d.getPhotograph_05(), d.getPhotograph_06(), d.getPhotograph_07(), d.getPhotograph_08(),
				d.getPhotograph_09(), d.getPhotograph_10(), d.getPhotograph_11()};
	}

	static void SetDiaryNotes(Diary d, EditText[] n) {
		// All 11 notes are written, hidden ones included, so empty slots are stored as empty
		// strings.
		d.setNote_01(n[0].getText().toString());
		d.setNote_02(n[1].getText().toString());
		d.setNote_03(n[2].getText().toString());
		d.setNote_04(n[3].getText().toString());
		d.setNote_05(n[4].getText().toString());
		d.setNote_06(n[5].getText().toString());
		d.setNote_07(n[6].getText().toString());
		d.setNote_08(n[7].getText().toString());
		d.setNote_09(n[8].getText().toString());
		d.setNote_10(n[9].getText().toString());
		d.setNote_11(n[10].getText().toString());
	}

	static void SetDiaryPhotos(Diary d, String[] p) {
		// Nulls are replaced in the caller's array itself, so it ends up holding only non-null
		// strings.
		for (int i = 0; i < 11; i++) if (p[i] == null) p[i] = "";
		d.setPhotograph_01(p[0]);
		d.setPhotograph_02(p[1]);
		d.setPhotograph_03(p[2]);
		d.setPhotograph_04(p[3]);
		d.setPhotograph_05(p[4]);
		d.setPhotograph_06(p[5]);
		d.setPhotograph_07(p[6]);
		d.setPhotograph_08(p[7]);
		d.setPhotograph_09(p[8]);
		d.setPhotograph_10(p[9]);
		d.setPhotograph_11(p[10]);
	}
}
