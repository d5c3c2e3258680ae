/*
 * Main activity of the diary app. It shows the diaries in one of five views, runs multi-selection
 * and deletion, hosts the month calendar with its day popup, and lays an editing page for a single
 * diary over everything. ShowView is the hub: every view switch, cancel, save or delete goes back
 * through it, which hides all containers and rebuilds the chosen one from Utils.db. The static
 * POPActivity, prevView and sDayView are shared with the calendar classes and are reset in
 * onCreate and onDestroy. Database changes end in SyncActivity's saveTime_launchBackup calls, and
 * saveTime here also saves a local copy.
 */
package com.galnovan.popdiary;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.galnovan.calendar.CalendarDayView;
import com.galnovan.calendar.CalendarFragment;
import com.galnovan.calendar.CalendarListAdapter;
import com.galnovan.calendar.CalendarPopupAdapter;
import com.galnovan.calendar.CalendarPopupWindow;
import com.galnovan.category.CircleImageView;
import com.galnovan.dialog.AdDialog;
import com.galnovan.dialog.CustomDialog;
import com.galnovan.dialog.MonthPicker;
import com.galnovan.gallery.AlbumActivity;
import com.galnovan.photo.RDiaryPhotoView;
import com.galnovan.prefs.PrefsAppearSplashBg;
import com.galnovan.sqlite.table.Category;
import com.galnovan.sqlite.table.Diary;
import com.galnovan.sync.NetworkUtils;
import com.galnovan.sync.SyncActivity;
import com.galnovan.utils.HolidayUtils;
import com.galnovan.utils.LunarDateUtil;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The main screen: the diaries as a list, a two-column grid, one category with pinned month
 * headers, search results, or a month calendar. A long tap starts selection; the selected diaries
 * are deleted together.
 */
public class POPdiary extends SyncActivity {

	/**
	 * The live instance, reachable by other classes without a reference. onDestroy clears it only
	 * while it still points to this activity, so a newer instance that has already replaced it
	 * keeps its entry.
	 */
	public static Activity POPActivity;
	/**
	 * The selected calendar cell. CalendarMonthView selects the cell of the tapped day (sDayView
	 * set) or today, and stores it in prevView.
	 */
	public static CalendarDayView prevView;
	/**
	 * Set only by CalendarItemClick, and null again whenever an instance is created or destroyed.
	 */
	public static CalendarDayView sDayView;

	/**
	 * The tabs array is built in this order, so a tab's index is also the view it shows.
	 */
	public static final int VIEW_LIST = 0;
	public static final int VIEW_GRID = 1;
	public static final int VIEW_CATEGORY = 2;
	public static final int VIEW_CALENDAR = 3;
	public static final int VIEW_SEARCH = 4;
	/**
	 * Decides which adapter SelectItem, getSelectedDiaries and the search watcher act on.
	 */
	public int currentView = VIEW_LIST;

	public RecyclerView recyclerView;
	public PinnedHeaderGroupView groupView;
	public PinnedHeaderSearchView searchView;
	public DiaryAdapter diaryAdapter;
	public GridAdapter gridAdapter;
	public GroupAdapter groupAdapter;
	public SearchAdapter searchAdapter;
	public CalendarFragment calendarFragment;
	private CalendarPopupWindow calendarPopup;

	private TextView[] tabs;
	private TextView emptyView, selectCount, monthTitle;
	private View selectBar, categoryScroll, calendarLayout;
	private LinearLayout categoryBar, weekLayout;
	private EditText searchInput;
	private ListView calendarList;

	/**
	 * The category shown by VIEW_CATEGORY. It starts at 1, the same id that new diaries get in
	 * NewDiaryOn.
	 */
	private long categoryId = 1;
	/**
	 * True while a selection is active. Every ShowView resets it, and Back cancels the selection
	 * instead of leaving.
	 */
	private boolean isCheckList = false;
	/**
	 * Calendar split mode, flipped by the split button and kept when the calendar is rebuilt.
	 */
	private boolean isSplit = false;
	private boolean isLunar = false;
	// calendar: the month shown and the selected day (months 0-based)
	private int cYear, cMonth, sYear, sMonth, sDay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popdiary_main);
		POPActivity = this;
		prevView = null;
		sDayView = null;

		recyclerView = findViewById(R.id.popdiary_recycler);
		groupView = findViewById(R.id.popdiary_group);
		searchView = findViewById(R.id.popdiary_search_list);
		emptyView = findViewById(R.id.popdiary_empty);
		selectBar = findViewById(R.id.popdiary_select_bar);
		selectCount = findViewById(R.id.popdiary_select_count);
		searchInput = findViewById(R.id.popdiary_search_input);
		categoryScroll = findViewById(R.id.popdiary_category_scroll);
		categoryBar = findViewById(R.id.popdiary_category_bar);
		calendarLayout = findViewById(R.id.popdiary_calendar_layout);
		monthTitle = findViewById(R.id.popdiary_month_title);
		weekLayout = findViewById(R.id.popdiary_week);
		calendarList = findViewById(R.id.popdiary_calendar_list);
		findViewById(R.id.popdiary_top).setBackgroundColor(ContextCompat.getColor(this, ThemeUtils.getPrimaryColor(this)));

		tabs = new TextView[]{findViewById(R.id.popdiary_view_list), findViewById(R.id.popdiary_view_grid),
				findViewById(R.id.popdiary_view_category), findViewById(R.id.popdiary_view_calendar),
				findViewById(R.id.popdiary_view_search)};
		// The copy in view is there because a lambda can only capture an effectively final value,
		// not the loop counter.
		for (int i = 0; i < tabs.length; i++) {
			final int view = i;
			tabs[i].setOnClickListener(v -> ShowView(view));
		}
		findViewById(R.id.popdiary_new).setOnClickListener(v -> NewDiary());
		findViewById(R.id.popdiary_settings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
		findViewById(R.id.popdiary_delete).setOnClickListener(v -> DeleteSelectedDiaries());
		findViewById(R.id.popdiary_select_cancel).setOnClickListener(v -> CancelSelection());
		monthTitle.setOnClickListener(v -> PickMonth());
		findViewById(R.id.popdiary_split).setOnClickListener(v -> {
			isSplit = !isSplit;
			UpdateCalendar();
		});
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Searches again on each edit, but only while the search view is shown, because
				// searchAdapter is first created by SetSearchView.
				if (currentView == VIEW_SEARCH) SearchDiary();
			}
		});

		// The shown month and the selected day both start at today, with months 0-based as
		// Calendar gives them.
		Calendar today = Calendar.getInstance();
		cYear = sYear = today.get(Calendar.YEAR);
		cMonth = sMonth = today.get(Calendar.MONTH);
		sDay = today.get(Calendar.DATE);

		// Holidays, the lunar flag and the weekday header are set before the first view, so the
		// calendar finds them ready when it is built.
		InitHolidays();
		InitLunar();
		SetStartWeek();
		ShowView(VIEW_LIST);
	}

	/** Back from another screen (a diary shared in, a restore): the shown view is read again. */
	@Override
	protected void onRestart() {
		super.onRestart();
		// While the diary page is open, the list behind it is left alone; SaveDiary and
		// DeleteDiary rebuild it when they finish.
		if (!isDiaryOpen()) ShowView(currentView);
	}

	@Override
	protected void onDestroy() {
		if (POPActivity == this) {
			POPActivity = null;
			prevView = null;
			sDayView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// A selection takes Back first. Otherwise super hands Back to the dispatcher's callbacks,
		// the open page's or the exit dialog's.
		if (isCheckList) {
			CancelSelection();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Shows one of the VIEW_* views, read fresh from the database.
	 */
	public void ShowView(int view) {
		// Rebuilding always drops the selection, because each Set*View method creates a new
		// adapter; CancelSelection relies on this.
		currentView = view;
		isCheckList = false;
		selectBar.setVisibility(View.GONE);
		// Only the chosen view's tab is marked selected.
		for (int i = 0; i < tabs.length; i++) tabs[i].setSelected(i == view);
		// Every container is hidden first, and the chosen Set*View method turns on just the ones
		// it needs.
		recyclerView.setVisibility(View.GONE);
		groupView.setVisibility(View.GONE);
		searchView.setVisibility(View.GONE);
		calendarLayout.setVisibility(View.GONE);
		searchInput.setVisibility(View.GONE);
		categoryScroll.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);

		switch (view) {
			case VIEW_GRID:
				SetGridView();
				break;
			case VIEW_CATEGORY:
				SetCategoryView();
				break;
			case VIEW_CALENDAR:
				SetCalendarView();
				break;
			case VIEW_SEARCH:
				SetSearchView();
				break;
			// Any value other than the four cases above falls back to the list.
			default:
				SetListView();
				break;
		}
	}

	/**
	 * Both the message and the visibility are set on each call, because all the views share this
	 * one empty label.
	 */
	private void SetEmptyView(boolean isEmpty, int message) {
		emptyView.setText(message);
		emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
	}

	public void SetListView() {
		// The diaries are read again on every call, and the new adapter holds this list.
		ArrayList<Diary> diaries = Utils.db.getAllDiaries();
		diaryAdapter = new DiaryAdapter(this, Glide.with(this), diaries);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(diaryAdapter);
		recyclerView.setVisibility(View.VISIBLE);
		SetEmptyView(diaries.isEmpty(), R.string.popdiary_no_diary);
	}

	public void SetGridView() {
		ArrayList<Diary> diaries = Utils.db.getAllDiaries();
		gridAdapter = new GridAdapter(this, Glide.with(this), diaries);
		// Two staggered columns let cells of different heights pack without gaps.
		recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
		recyclerView.setAdapter(gridAdapter);
		recyclerView.setVisibility(View.VISIBLE);
		SetEmptyView(diaries.isEmpty(), R.string.popdiary_no_diary);
	}

	/**
	 * One chip per category (in their saved order) above the diaries of the chosen one.
	 */
	public void SetCategoryView() {
		categoryBar.removeAllViews();
		for (Category category : Utils.db.getAllCategoryPos()) {
			TextView chip = new TextView(this);
			int padding = Utils.dp2px(10);
			chip.setPadding(padding, padding, padding, padding);
			chip.setText(category.getCategoryName());
			chip.setTextSize(15);
			int color;
			// A colour that Color.parseColor rejects falls back to a fixed one, so one bad stored
			// value cannot stop the bar from being built.
			try {
				color = Color.parseColor(category.getCategoryColor());
			} catch (IllegalArgumentException e) {
				color = Color.parseColor("#00ACC1");
			}
			// The chosen chip is filled with its colour and gets white text; the others show their
			// colour as text only.
			if (category.getId() == categoryId) {
				chip.setBackgroundColor(color);
				chip.setTextColor(Color.WHITE);
			} else {
				chip.setTextColor(color);
			}
			// A chip tap stores its id and rebuilds the whole view, chips included, so the
			// highlight moves to the tapped chip.
			final long id = category.getId();
			chip.setOnClickListener(v -> {
				categoryId = id;
				ShowView(VIEW_CATEGORY);
			});
			categoryBar.addView(chip);
		}
		categoryScroll.setVisibility(View.VISIBLE);

		ArrayList<Diary> diaries = Utils.db.getCategoryDiaries(categoryId);
		groupAdapter = new GroupAdapter(this, Glide.with(this), diaries, (int) categoryId);
		groupView.setLayoutManager(new LinearLayoutManager(this));
		groupView.setAdapter(groupAdapter);
		groupView.setVisibility(View.VISIBLE);
		SetEmptyView(diaries.isEmpty(), R.string.popdiary_no_diary);
	}

	public void SetSearchView() {
		searchInput.setVisibility(View.VISIBLE);
		// Starts with an empty list, which SearchDiary fills straight away from the current input.
		searchAdapter = new SearchAdapter(this, Glide.with(this), new ArrayList<>());
		searchView.setLayoutManager(new LinearLayoutManager(this));
		searchView.setAdapter(searchAdapter);
		searchView.setVisibility(View.VISIBLE);
		SearchDiary();
	}

	/**
	 * Searches titles and notes for the input. An empty input finds nothing.
	 */
	public void SearchDiary() {
		String input = getSearchInput();
		// The input is already trimmed, so spaces alone also count as empty; then no query runs
		// and the not-found message shows.
		ArrayList<Diary> results = TextUtils.isEmpty(input) ? new ArrayList<>() : Utils.db.searchDiaries(input);
		// The input is handed over before the rows, so the new rows are bound with it.
		searchAdapter.setInput(input);
		searchAdapter.swapData(results);
		SetEmptyView(results.isEmpty(), R.string.popdiary_not_found);
	}

	public String getSearchInput() {
		return searchInput.getText().toString().trim();
	}

	// Calendar

	/**
	 * A new CalendarFragment each time, so its month views read the calendar prefs and the
	 * diaries again.
	 */
	public void SetCalendarView() {
		calendarLayout.setVisibility(View.VISIBLE);
		// Opens at the month last shown (cYear, cMonth) rather than today, so a rebuild keeps the
		// user's place.
		calendarFragment = CalendarFragment.newInstance(cYear, cMonth);
		// Paging the calendar updates the stored month, its title and the split list together.
		calendarFragment.setOnMonthChangeListener((nYear, nMonth) -> {
			cYear = nYear;
			cMonth = nMonth;
			SetMonthTitle();
			SetCalendarList();
		});
		// commitNow attaches the fragment before the title and list are set below. The state-loss
		// variant lets this rebuild run even after the activity's state has been saved.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.popdiary_calendar_frame, calendarFragment).commitNowAllowingStateLoss();
		SetMonthTitle();
		SetCalendarList();
	}

	private void SetMonthTitle() {
		SimpleDateFormat format;
		// Any language other than ko and ja gets the English month-name pattern.
		switch (Utils.language) {
			case "ko":
				format = new SimpleDateFormat("yyyy년 M월", Locale.KOREA);
				break;
			case "ja":
				format = new SimpleDateFormat("yyyy年M月", Locale.JAPAN);
				break;
			default:
				format = new SimpleDateFormat("MMMM yyyy", Locale.US);
				break;
		}
		Calendar calendar = Calendar.getInstance();
		// Day 1 is used so that today's day number cannot roll a shorter month over into the next
		// one; cMonth is 0-based, as Calendar expects.
		calendar.set(cYear, cMonth, 1);
		monthTitle.setText(format.format(calendar.getTime()));
	}

	/** The month title's picker, at the shown month: OK moves the calendar to the picked one. */
	private void PickMonth() {
		// A one-element array lets the button lambdas reach the picker they are passed to.
		final MonthPicker[] picker = new MonthPicker[1];
		// The picker takes the month 1-based, hence cMonth + 1.
		picker[0] = new MonthPicker(this, cYear, cMonth + 1, v -> picker[0].dismiss(), v -> {
			picker[0].dismiss();
			calendarFragment.setCurrentPagerItem(picker[0].selectedYear, picker[0].selectedMonth);
		}, 6);
		picker[0].show();
	}

	/**
	 * In split mode the diaries of the shown month are listed under the calendar.
	 */
	private void SetCalendarList() {
		if (isSplit) {
			// getMonthDiaries takes a 1-based month, hence cMonth + 1.
			final ArrayList<Diary> diaries = Utils.db.getMonthDiaries(cYear, cMonth + 1);
			calendarList.setAdapter(new CalendarListAdapter(this, R.layout.popdiary_calendar_list_item, Glide.with(this), diaries));
			// The handler holds the same list the adapter shows, so a position maps straight to
			// its diary.
			calendarList.setOnItemClickListener((parent, view, position, id) -> OpenDiary(diaries.get(position)));
			calendarList.setVisibility(View.VISIBLE);
		} else {
			calendarList.setVisibility(View.GONE);
		}
	}

	public boolean getSplitMode() {
		return isSplit;
	}

	public int getsDay() {
		return sDay;
	}

	public int getsMonth() {
		return sMonth;
	}

	public int getsYear() {
		return sYear;
	}

	/**
	 * A day cell was tapped: it becomes the selected day, and its diaries show in the popup.
	 */
	public void CalendarItemClick(View v) {
		// The cast holds only for views wired to this handler, which must be CalendarDayView
		// cells.
		CalendarDayView dayView = (CalendarDayView) v;
		// The previous cell is unmarked before the new one is marked, so at most one cell looks
		// selected.
		if (prevView != null) prevView.SetSelected(false);
		dayView.SetSelected(true);
		prevView = dayView;
		sDayView = dayView;
		// The selected date is read from the cell; SetCalendarPopupList and CalendarNewDiary use
		// it afterwards.
		sYear = dayView.get(Calendar.YEAR);
		sMonth = dayView.get(Calendar.MONTH);
		sDay = dayView.get(Calendar.DATE);

		// A new popup is made for each tap and kept in calendarPopup, so a tap on one of its
		// diaries can dismiss it.
		calendarPopup = new CalendarPopupWindow(this);
		calendarPopup.show();
	}

	/**
	 * Fills the calendar popup with the selected day: its date, the lunar date when LUNAR is on,
	 * and its diaries, or the empty view when it has none.
	 */
	public void SetCalendarPopupList(TextView dateView, TextView lunarView, ListView listView, LinearLayout emptyView) {
		dateView.setText(GetDateString(sYear, sMonth, sDay));
		if (isLunar) {
			// The lunar converter gets a date string made of the year, then Utils.doubleString of
			// the 1-based month and of the day.
			HashMap<String, Object> lunar = LunarDateUtil.toLunar(sYear + Utils.doubleString(sMonth + 1) + Utils.doubleString(sDay));
			String lDate = lunar.get("day").toString();
			String leap = lunar.get("leap").toString().equals("0") ? "" : getString(R.string.calendar_24);
			// The lunar month and day are cut from characters 4–6 and 6–8 of the returned string
			// and parsed as ints, which drops leading zeros: an ending of 0305 shows as 3.5. A
			// leap month gets the calendar_24 text in front.
			lunarView.setText(leap + Integer.parseInt(lDate.substring(4, 6)) + "." + Integer.parseInt(lDate.substring(6, 8)));
			lunarView.setVisibility(View.VISIBLE);
		} else {
			lunarView.setVisibility(View.GONE);
		}

		// The day query also takes a 1-based month.
		final ArrayList<Diary> diaries = Utils.db.getDayDiaries(sYear, sMonth + 1, sDay);
		listView.setAdapter(new CalendarPopupAdapter(this, R.layout.popdiary_calendar_popup_item, diaries));
		listView.setOnItemClickListener((parent, view, position, id) -> {
			calendarPopup.dismiss();
			OpenDiary(diaries.get(position));
		});
		// Exactly one of the list and the empty view is shown.
		listView.setVisibility(diaries.isEmpty() ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(diaries.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * ko/ja "yyyy.M.d weekday", others "Wkd. Mon d, yyyy"; month is 0-based.
	 */
	private String GetDateString(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		// set changes only the date fields and keeps the current time of day; only the weekday is
		// read from it.
		calendar.set(year, month, day);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so week runs from 0 for Sunday to 6 and indexes
		// the rows of PathUtils.Week.
		int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		switch (Utils.language) {
			case "ko":
				return year + "." + (month + 1) + "." + day + " " + PathUtils.Week[week][0];
			case "ja":
				return year + "." + (month + 1) + "." + day + " " + PathUtils.Week[week][1];
			default:
				return PathUtils.Week[week][2] + ". " + new SimpleDateFormat("MMM", Locale.US).format(calendar.getTime())
						+ " " + day + ", " + year;
		}
	}

	/**
	 * Writes the weekday labels above the calendar, starting at pref startWeek.
	 */
	public void SetStartWeek() {
		int first;
		// Any stored value other than Monday or Saturday starts the week on Sunday.
		switch (Utils.pref.getString("startWeek", "Sunday")) {
			case "Monday":
				first = 1;
				break;
			case "Saturday":
				first = 6;
				break;
			default:
				first = 0;
				break;
		}
		// Picks the PathUtils.Week column for the app language, the same choice GetDateString
		// makes.
		int column = Utils.language.equals("ko") ? 0 : Utils.language.equals("ja") ? 1 : 2;
		for (int i = 0; i < 7; i++) {
			// Counts on from the first day around the week. With Monday (first = 1), the labels
			// run 1 to 6 and then 0, so Sunday lands in the last column.
			int day = (first + i) % 7;
			TextView weekView = (TextView) weekLayout.getChildAt(i);
			weekView.setText(PathUtils.Week[day][column]);
			// The colour follows the weekday, not the column, so Sunday and Saturday keep their
			// colours wherever they fall.
			weekView.setTextColor(ContextCompat.getColor(this, day == 0 ? R.color.popdiary_sunday
					: day == 6 ? R.color.popdiary_saturday : R.color.popdiary_text));
		}
	}

	/**
	 * Fills the holiday lists when pref HOLIDAY is on: the Korean list from HolidayUtils
	 * ("name"+"yyyy-MM-dd" joined by ':'), and the country lists PrefsCalendar saved under each
	 * code of pref CountryList ("label_code_code…"), each "code:summary_date:…". Japan (code 18)
	 * goes to the Japanese lists, the others to the general ones.
	 */
	public void InitHolidays() {
		// All six lists are emptied first, so turning HOLIDAY off also clears holidays loaded
		// earlier.
		Utils.koholidaysDate.clear();
		Utils.koholidaysName.clear();
		Utils.jaholidaysDate.clear();
		Utils.jaholidaysName.clear();
		Utils.holidaysDate.clear();
		Utils.holidaysName.clear();
		if (!Utils.pref.getBoolean("HOLIDAY", false)) return;

		for (String holiday : HolidayUtils.getKoreaHolidays().split(":")) {
			// Each entry ends in a 10-character date, and everything before that is the name.
			Utils.koholidaysName.add(holiday.substring(0, holiday.length() - 10));
			Utils.koholidaysDate.add(holiday.substring(holiday.length() - 10));
		}

		String[] country = Utils.pref.getString("CountryList", "").split("_");
		// Starts at 1 because element 0 of CountryList is the label, not a code.
		for (int i = 1; i < country.length; i++) {
			boolean isJapan = country[i].equals("18");
			String[] events = Utils.pref.getString(country[i], "").split(":");
			// Element 0 of each event list is skipped because it is the code.
			for (int j = 1; j < events.length; j++) {
				// Splitting at the last '_' keeps names that contain '_' whole. The date is the 10
				// characters that follow it.
				int index = events[j].lastIndexOf('_');
				(isJapan ? Utils.jaholidaysName : Utils.holidaysName).add(events[j].substring(0, index));
				(isJapan ? Utils.jaholidaysDate : Utils.holidaysDate).add(events[j].substring(index + 1, index + 11));
			}
		}
	}

	public void InitLunar() {
		isLunar = Utils.pref.getBoolean("LUNAR", false);
	}

	/**
	 * Reads the holiday and lunar settings again, then rebuilds the calendar when it is shown;
	 * otherwise it is built fresh when it is next shown.
	 */
	public void UpdateCalendar() {
		InitHolidays();
		InitLunar();
		if (currentView == VIEW_CALENDAR) SetCalendarView();
	}

	// Item taps: open the diary, or toggle it while selecting. A long tap starts selecting.

	public void DiaryItemClick(int position, boolean isAd) {
		// While a selection is active, a tap toggles the row instead of opening it. The list's ad
		// row (a null item) never opens.
		if (isCheckList) SelectItem(position);
		else if (position != RecyclerView.NO_POSITION && diaryAdapter.getItem(position) != null)
			OpenDiary(diaryAdapter.getItem(position));
	}

	public void DiaryItemLongClick(int position) {
		SelectItem(position);
	}

	public void GridItemClick(int position) {
		if (isCheckList) SelectItem(position);
		else if (position != RecyclerView.NO_POSITION) OpenDiary(gridAdapter.getItem(position));
	}

	public void GridItemLongClick(int position) {
		SelectItem(position);
	}

	public void GroupItemClick(int position) {
		if (isCheckList) SelectItem(position);
		else if (position != RecyclerView.NO_POSITION) OpenDiary(groupAdapter.getItem(position));
	}

	public void GroupItemLongClick(int position) {
		SelectItem(position);
	}

	public void SearchItemClick(int position) {
		if (isCheckList) SelectItem(position);
		else if (position != RecyclerView.NO_POSITION) OpenDiary(searchAdapter.getItem(position));
	}

	public void SearchItemLongClick(int position) {
		SelectItem(position);
	}

	/**
	 * Toggles the row at position in the shown view's selection; the ad row is not selectable.
	 */
	private void SelectItem(int position) {
		// Rows that are not laid out report NO_POSITION and are ignored.
		if (position == RecyclerView.NO_POSITION) return;
		int count;
		switch (currentView) {
			case VIEW_LIST:
				// Only the list adapter can hold a row without a diary, and that row is refused
				// before the adapter enters selection mode.
				if (diaryAdapter.getItem(position) == null) return;
				diaryAdapter.setCheckList(true);
				diaryAdapter.toggleSelection(position);
				count = diaryAdapter.getSelectedCount();
				break;
			case VIEW_GRID:
				gridAdapter.setCheckList(true);
				gridAdapter.toggleSelection(position);
				count = gridAdapter.getSelectedCount();
				break;
			case VIEW_CATEGORY:
				groupAdapter.setCheckList(true);
				groupAdapter.toggleSelection(position);
				count = groupAdapter.getSelectedCount();
				break;
			case VIEW_SEARCH:
				searchAdapter.setCheckList(true);
				searchAdapter.toggleSelection(position);
				count = searchAdapter.getSelectedCount();
				break;
			// The calendar has no selection, so isCheckList stays false there.
			default:
				return;
		}
		isCheckList = true;
		// The bar stays up even if the count drops back to 0; only a rebuild through ShowView
		// hides it.
		selectCount.setText(getString(R.string.popdiary_selected, count));
		selectBar.setVisibility(View.VISIBLE);
	}

	/**
	 * The selected diaries of the shown view, in row order.
	 */
	public ArrayList<Diary> getSelectedDiaries() {
		ArrayList<Diary> diaries = new ArrayList<>();
		SparseBooleanArray selected;
		switch (currentView) {
			case VIEW_LIST:
				// Keys are adapter positions, and values tell whether each position is selected.
				selected = diaryAdapter.getSelectedIds();
				break;
			case VIEW_GRID:
				selected = gridAdapter.getSelectedIds();
				break;
			case VIEW_CATEGORY:
				selected = groupAdapter.getSelectedIds();
				break;
			case VIEW_SEARCH:
				selected = searchAdapter.getSelectedIds();
				break;
			default:
				return diaries;
		}
		// Entries with a false value are skipped, so only rows still marked end up in the result.
		for (int i = 0; i < selected.size(); i++) {
			if (!selected.valueAt(i)) continue;
			int position = selected.keyAt(i);
			switch (currentView) {
				case VIEW_LIST:
					diaries.add(diaryAdapter.getItem(position));
					break;
				case VIEW_GRID:
					diaries.add(gridAdapter.getItem(position));
					break;
				case VIEW_CATEGORY:
					diaries.add(groupAdapter.getItem(position));
					break;
				default:
					diaries.add(searchAdapter.getItem(position));
					break;
			}
		}
		return diaries;
	}

	public void DeleteSelectedDiaries() {
		ArrayList<Diary> diaries = getSelectedDiaries();
		for (Diary diary : diaries) {
			// Each diary is deleted by its own database call, using the ids the adapter's diaries
			// carry.
			Utils.db.deleteDiary(diary.getID());
		}
		// CancelSelection rebuilds the view, so the deleted rows disappear and the selection ends.
		CancelSelection();
		// only the database changed: record it and back it up
		if (!diaries.isEmpty()) saveTime_launchBackupDB();
	}

	public void CancelSelection() {
		ShowView(currentView);
	}

	/**
	 * The database was replaced by a restore: fetch the media it lists that the device lacks (a
	 * DOWNLOAD_* flag only tells of the database it ran on), and show the diaries again.
	 */
	@Override
	public void updateRestoreSync() {
		// All five kinds of media are reset, one pref each, before the download check runs.
		for (String kind : new String[]{"FONT", "PHOTO", "VIDEO", "AUDIO", "FILE"})
			Utils.savePrefs("DOWNLOAD_" + kind, false);
		startGDriveDownload();
		// Rebuilds the shown view from the restored database.
		ShowView(currentView);
	}

	/** Each change of the database here (save, delete, multi-delete) also leaves a local copy of it. */
	@Override
	public void saveTime() {
		// SyncActivity's own saveTime runs first, and saveDatabase then writes the local copy.
		super.saveTime();
		saveDatabase();
	}

	public void showErrorMessage(int errorCode) {
		Utils.showToast(this, getString(R.string.popdiary_error, errorCode));
	}

	public void finishActivity() {
		finish();
	}

	public void adfinish() {
		finishActivity();
	}

	// Diary page
	public TextView d_day, d_month, d_year, d_week;
	public ImageView d_weather;
	public CircleImageView d_category_img;
	/** The diary shown on the page once it is saved; null for a new one. */
	public Diary mDiary;
	public boolean isChangeFsizeLspacing = false;
	private View d_page;
	private TextView d_time;
	private EditText d_title;
	/**
	 * Eleven slots: index i of d_notes, d_photos and d_photoNames always belongs to the same slot.
	 */
	private EditText[] d_notes = new EditText[11];
	private ImageView[] d_photos = new ImageView[11];
	/**
	 * File names under PathUtils.DIRECTORY_PHOTO, where an empty string marks a free slot.
	 */
	private String[] d_photoNames = new String[11];
	/** Photos were added on the open page: its save backs them up too. */
	private boolean isPhotoAdded = false;
	private PagerDialog pagerDialog;
	/**
	 * The list's status bar colour, saved when the page opens so that CloseDiary can restore it.
	 */
	private int listStatusBarColor;
	/**
	 * Starts disabled. ShowDiaryPage enables it and CloseDiary disables it, so it takes Back only
	 * while the page shows.
	 */
	private final OnBackPressedCallback diaryBack = new OnBackPressedCallback(false) {
		@Override
		public void handleOnBackPressed() {
			CloseDiary();
		}
	};

	/** Opens the page for a new diary of today. */
	public void NewDiary() {
		Calendar today = Calendar.getInstance();
		// The month is made 1-based for NewDiaryOn, which passes it on to SetHeaderDate.
		NewDiaryOn(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
	}

	/** Opens the page for a new diary on the day picked in the calendar. */
	public void CalendarNewDiary() {
		// getsMonth is 0-based, hence + 1.
		NewDiaryOn(getsYear(), getsMonth() + 1, getsDay());
	}

	private void NewDiaryOn(int year, int month, int day) {
		// InitDiaryPage must run first, because the header views set below are null until it has
		// run once.
		InitDiaryPage();
		// A null mDiary marks a new diary: SaveDiary creates it instead of updating, and the
		// delete and info buttons stay hidden.
		mDiary = null;
		// Utils.eTime and oTime feed SharedDiary.PageTime and SaveTime, and both start empty for a
		// new diary.
		Utils.eTime = "";
		Utils.oTime = "";
		Utils.categoryId = 1;
		Utils.txtAlign = SharedDiary.NewDiaryAttr("keepUserAlign", "userAlign", "left");
		Utils.txtColor = SharedDiary.NewDiaryAttr("keepUserTxtColor", "userTxtColor", "");
		Utils.bgColor = SharedDiary.NewDiaryAttr("keepUserBgColor", "userBgColor", "white");
		SharedDiary.SetHeaderDate(this, d_day, d_month, d_year, d_week, year, month, day);
		SharedDiary.SetHeaderWeather(this, d_weather, "weather_01");
		SharedDiary.SetHeaderCategory(this, d_category_img, Utils.db.getCategory(1));
		d_title.setText("");
		// Eleven nulls for notes and photos; ShowDiaryPage turns null photo names into empty, free
		// slots.
		ShowDiaryPage(new String[11], new String[11]);
	}

	/** Opens a saved diary on the page. */
	public void OpenDiary(Diary diary) {
		InitDiaryPage();
		mDiary = diary;
		Utils.eTime = "";
		// oTime takes the diary's saved time, while eTime starts empty, as it does for a new
		// diary.
		Utils.oTime = diary.getTime();
		Utils.categoryId = diary.getCategoryId();
		// Empty or missing style values fall back to the defaults a new diary gets: left, "" and
		// white.
		Utils.txtAlign = TextUtils.isEmpty(diary.getTextAlign()) ? "left" : diary.getTextAlign();
		Utils.txtColor = diary.getTextColor() == null ? "" : diary.getTextColor();
		Utils.bgColor = TextUtils.isEmpty(diary.getBgColor()) ? "white" : diary.getBgColor();
		// The date is stored as strings and parsed here, so a non-numeric field throws
		// NumberFormatException.
		SharedDiary.SetHeaderDate(this, d_day, d_month, d_year, d_week, Integer.parseInt(diary.getYear()),
				Integer.parseInt(diary.getMonth()), Integer.parseInt(diary.getDay()));
		SharedDiary.SetHeaderWeather(this, d_weather, TextUtils.isEmpty(diary.getWeather()) ? "weather_01" : diary.getWeather());
		// The category shown is looked up in the database by diary id, not taken from
		// getCategoryId.
		SharedDiary.SetHeaderCategory(this, d_category_img, Utils.db.getDiaryCategory(diary.getID()));
		d_title.setText(diary.getTitle());
		ShowDiaryPage(SharedDiary.GetDiaryNotes(diary), SharedDiary.GetDiaryPhotos(diary));
	}

	/** Finds the page views and wires them, once. */
	private void InitDiaryPage() {
		// The page is built only on first use; later opens reuse the same views and listeners.
		if (d_page != null) return;
		// The page lies over the whole main screen, in the window's content frame.
		d_page = getLayoutInflater().inflate(R.layout.diary_page, findViewById(android.R.id.content), true)
				.findViewById(R.id.diary_page);
		// Hidden until ShowDiaryPage. The Back callback added next is registered after
		// adDialogBack, so it is asked first whenever it is enabled.
		d_page.setVisibility(View.GONE);
		// Back leaves the page while it shows.
		getOnBackPressedDispatcher().addCallback(this, diaryBack);
		d_day = d_page.findViewById(R.id.d_day);
		d_month = d_page.findViewById(R.id.d_month);
		d_year = d_page.findViewById(R.id.d_year);
		d_week = d_page.findViewById(R.id.d_week);
		d_time = d_page.findViewById(R.id.d_time);
		d_weather = d_page.findViewById(R.id.d_weather);
		d_category_img = d_page.findViewById(R.id.d_category_img);
		d_title = d_page.findViewById(R.id.diary_title);
		SharedDiary.AddPageSlots(this, d_page.findViewById(R.id.diary_body), d_notes, d_photos);
		d_page.findViewById(R.id.diary_bar).setBackgroundColor(ContextCompat.getColor(this, ThemeUtils.getPrimaryColor(this)));

		View.OnClickListener header = v -> {
			// One listener serves all four header views: the tapped view picks the dialog's start
			// page, with the date as page 0.
			int page = v.getId() == R.id.d_time ? 1 : v.getId() == R.id.d_weather ? 2
					: v.getId() == R.id.d_category_img ? 3 : 0;
			pagerDialog = new PagerDialog(this, 0, page);
			// When the dialog closes it writes back its choices, and then the time line is redrawn
			// from Utils.eTime and oTime.
			pagerDialog.setOnDismissListener(d -> {
				pagerDialog.SetPagerData();
				d_time.setText(SharedDiary.PageTime(Utils.eTime, Utils.oTime));
			});
			pagerDialog.show();
		};
		d_page.findViewById(R.id.diary_date).setOnClickListener(header);
		d_time.setOnClickListener(header);
		d_weather.setOnClickListener(header);
		d_category_img.setOnClickListener(header);

		for (int i = 0; i < 11; i++) {
			final int slot = i;
			// Each photo opens its own slot full screen.
			d_photos[i].setOnClickListener(v -> ShowDiaryPhoto(slot));
		}

		d_page.findViewById(R.id.diary_style).setOnClickListener(v -> {
			BottomPager bottomPager = new BottomPager(this, 0, 0);
			// Style changes are saved when the sheet closes, not while it is open.
			bottomPager.setOnDismissListener(d -> {
				bottomPager.saveUserTextBgAttr();
				bottomPager.saveFsizeLspacing();
			});
			bottomPager.show();
		});
		d_page.findViewById(R.id.diary_photo).setOnClickListener(v -> AddDiaryPhotos());
		// The info sheet gets a fresh GetPageDiary along with the note fields, so it is built from
		// what the page shows now.
		d_page.findViewById(R.id.diary_info).setOnClickListener(v ->
				new BottomDiaryInfo(this, GetPageDiary(), d_notes).show());
		d_page.findViewById(R.id.diary_close).setOnClickListener(v -> CloseDiary());
		d_page.findViewById(R.id.diary_save).setOnClickListener(v -> SaveDiary());
		d_page.findViewById(R.id.diary_delete).setOnClickListener(v -> DeleteDiary());
	}

	private void ShowDiaryPage(String[] notes, String[] photos) {
		for (int i = 0; i < 11; i++) {
			// Null names become "", the free-slot marker that AddDiaryPhotos and AddPickedPhotos
			// count on.
			d_photoNames[i] = photos[i] == null ? "" : photos[i];
			d_notes[i].setText(notes[i]);
			ShowPhotoSlot(i);
		}
		// Opening a page resets the flag, so only photos added on this page trigger the photo
		// backup.
		isPhotoAdded = false;
		d_time.setText(SharedDiary.PageTime(Utils.eTime, Utils.oTime));
		d_page.findViewById(R.id.diary_delete).setVisibility(mDiary == null ? View.GONE : View.VISIBLE);
		// the info sheet reads the saved diary
		d_page.findViewById(R.id.diary_info).setVisibility(mDiary == null ? View.GONE : View.VISIBLE);
		SetNoteFontSizeLineSpacing();
		SetNoteTextAline(Utils.txtAlign);
		SetTextColor(Utils.txtColor);
		SetBgColor(Utils.bgColor);
		// The list's status bar colour is saved before the page's background colour replaces it.
		listStatusBarColor = getWindow().getStatusBarColor();
		StatusBarColor(Utils.bgColor);
		d_page.setVisibility(View.VISIBLE);
		diaryBack.setEnabled(true);
	}

	/** A slot's photo, when it has one, and its note (always the first). */
	private void ShowPhotoSlot(int i) {
		boolean isPhoto = !TextUtils.isEmpty(d_photoNames[i]);
		d_photos[i].setVisibility(isPhoto ? View.VISIBLE : View.GONE);
		if (isPhoto) Glide.with(this).load(PathUtils.DIRECTORY_PHOTO + d_photoNames[i]).into(d_photos[i]);
		// Slot 0's note always shows. Any other note shows only when its slot has a photo or the
		// note has text, so empty slots stay hidden.
		d_notes[i].setVisibility(i == 0 || isPhoto || d_notes[i].length() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Starts the picker for the page's free photo slots, as the splash editor does: the app's
	 * album (request 2000) or, with pref USINGGALLERY, the system picker (2001).
	 */
	private void AddDiaryPhotos() {
		int free = 0;
		// Free slots are counted so the album can cap its selection at what fits; the system
		// picker returns a single image.
		for (String name : d_photoNames) if (TextUtils.isEmpty(name)) free++;
		if (free == 0) {
			Utils.showToast(this, getString(R.string.dpage_photo_full));
			return;
		}
		boolean isGallery = Utils.pref.getBoolean("USINGGALLERY", false);
		Intent intent = isGallery ? new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
				: new Intent(this, AlbumActivity.class).putExtra("limit", free);
		// Requests 2000 and 2001 come back through onActivityResult, which passes them on only
		// while the page is open.
		Utils.callActivityForResult(this, intent, isGallery ? 2001 : 2000, R.anim.slide_up_pager);
	}

	/** The picker's result: each picked image is copied under a new name into the next empty slot. */
	private void AddPickedPhotos(int requestCode, Intent data) {
		// The album reports its count in Utils.countSelected, while the system picker gives at
		// most one Uri.
		int count = requestCode == 2000 ? Utils.countSelected : data.getData() == null ? 0 : 1;
		// One timestamp serves the whole batch, and the pick index makes each name distinct, such
		// as stamp_0.jpg and stamp_1.jpg.
		String stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
		// slot is never reset, so each pick takes the next free slot after the last one filled.
		for (int pick = 0, slot = 0; pick < count; pick++) {
			while (slot < 11 && !TextUtils.isEmpty(d_photoNames[slot])) slot++;
			String name = stamp + "_" + pick + ".jpg";
			// A pick is skipped when no free slot is left or when its copy fails. A failed copy
			// leaves its slot free for the next pick. With 3 free slots and 5 picks, the last 2
			// are dropped.
			if (slot == 11 || !CopyPickedPhoto(requestCode, data, pick, name)) continue;
			d_photoNames[slot] = name;
			ShowPhotoSlot(slot);
			isPhotoAdded = true;
		}
	}

	/** Copies a pick (the album's path number pick, or the system picker's Uri) to DIRECTORY_PHOTO + name. */
	private boolean CopyPickedPhoto(int requestCode, Intent data, int pick, String name) {
		PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
		// try-with-resources closes both streams on every path. Any IOException, a missing source
		// file included, returns false.
		try (InputStream in = requestCode == 2000 ? new FileInputStream(Utils.picImages[pick])
				: getContentResolver().openInputStream(data.getData());
		     OutputStream out = new FileOutputStream(PathUtils.DIRECTORY_PHOTO + name)) {
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read reports the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Whether the diary page is showing. */
	public boolean isDiaryOpen() {
		// The page counts as open only after it has been built and made visible.
		return d_page != null && d_page.getVisibility() == View.VISIBLE;
	}

	/** Leaves the page without saving. */
	public void CloseDiary() {
		// Does nothing when the page is not showing, so the Back callback and the close button can
		// both call it.
		if (!isDiaryOpen()) return;
		d_page.setVisibility(View.GONE);
		diaryBack.setEnabled(false);
		getWindow().setStatusBarColor(listStatusBarColor);
		// Clearing mDiary means the next page opened starts from a clean state.
		mDiary = null;
	}

	/** The diary as the page shows it; the id, photos and star of the open diary are kept. */
	private Diary GetPageDiary() {
		Diary diary = new Diary();
		// A new diary gets no id here; SaveDiary sets it from createDiary.
		if (mDiary != null) diary.setID(mDiary.getID());
		// The date is read back from the header text views that SetHeaderDate filled.
		diary.setYear(d_year.getText().toString());
		diary.setMonth(d_month.getText().toString());
		diary.setDay(d_day.getText().toString());
		diary.setTime(SharedDiary.SaveTime(Utils.eTime, Utils.oTime));
		diary.setTitle(d_title.getText().toString());
		SharedDiary.SetDiaryNotes(diary, d_notes);
		// A copy of the array, so later slot changes on the page do not alter the returned diary.
		SharedDiary.SetDiaryPhotos(diary, d_photoNames.clone());
		// The weather is taken from the tag of the weather view.
		diary.setWeather(d_weather.getTag().toString());
		// A new diary starts at "0", and an open one keeps its own star value.
		diary.setStar(mDiary == null ? "0" : mDiary.getStar());
		diary.setTextColor(Utils.txtColor);
		diary.setBgColor(Utils.bgColor);
		diary.setTextAlign(Utils.txtAlign);
		diary.setCategoryId(Utils.categoryId);
		return diary;
	}

	/** Writes the diary (new or open), starts the backup (with photos when some were added), and returns to the list. */
	public void SaveDiary() {
		Diary diary = GetPageDiary();
		// createDiary's return value is stored as the new diary's id.
		if (mDiary == null) diary.setID(Utils.db.createDiary(diary));
		else Utils.db.updateDiary(diary);
		if (isPhotoAdded) saveTime_launchBackupPhoto();
		else saveTime_launchBackupDiary();
		// CloseDiary runs before ShowView: it restores the status bar and clears mDiary, and then
		// the list is rebuilt with the saved diary in it.
		CloseDiary();
		ShowView(currentView);
		Utils.showToast(this, getString(R.string.dpage_saved));
	}

	/** Asks, then deletes the open diary and returns to the list. */
	public void DeleteDiary() {
		if (mDiary == null) return;
		// The id is captured now, so the confirm handler does not depend on mDiary still being set
		// when the user answers.
		final long id = mDiary.getID();
		final CustomDialog[] ask = new CustomDialog[1];
		// The same one-element array lets the buttons reach the dialog they belong to.
		ask[0] = new CustomDialog(this, getString(R.string.dpage_delete), getString(R.string.dpage_delete_ask),
				getString(R.string.dpage_cancel), getString(R.string.dpage_delete),
				v -> ask[0].dismiss(),
				v -> {
					ask[0].dismiss();
					Utils.db.deleteDiary(id);
					// A single delete backs up through the diary path, like a save without new
					// photos.
					saveTime_launchBackupDiary();
					CloseDiary();
					ShowView(currentView);
					Utils.showToast(this, getString(R.string.dpage_deleted));
				});
		ask[0].show();
	}

	/** Shows the photo of a slot full screen, among the diary's other photos. */
	private void ShowDiaryPhoto(int slot) {
		Intent intent = new Intent(this, RDiaryPhotoView.class);
		// position is the 0-based slot that was tapped.
		intent.putExtra("position", slot);
		intent.putExtra("subject", d_title.getText().toString());
		intent.putExtra("textAlign", Utils.txtAlign);
		for (int i = 0; i < 11; i++) {
			// Extras are numbered from 01 to 11: slot i goes under note_ and photoPath_ with i + 1
			// padded to two digits, so slot 0 becomes note_01.
			String nn = String.format(Locale.US, "%02d", i + 1);
			intent.putExtra("note_" + nn, d_notes[i].getText().toString());
			intent.putExtra("photoPath_" + nn, d_photoNames[i]);
		}
		startActivity(intent);
	}

	public void PagerAddCategory() {
		// The callback calls pagerDialog, so a PagerDialog must already have been opened from the
		// page header.
		SharedDiary.AddCategory(this, () -> pagerDialog.AddPagerCategory());
	}

	public void SetNoteFontSize(int size) {
		// Sizes are in sp, so the system or app font scale still applies on top of them.
		for (EditText e : d_notes) e.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	public void SetNoteLineSpacing(float spacing) {
		// The spacing is a multiplier with no extra added.
		for (EditText e : d_notes) e.setLineSpacing(0.0f, spacing);
	}

	/** Applies the saved font size and line spacing to the page (after the settings change them). */
	public void SetNoteFontSizeLineSpacing() {
		// May be called before the page exists, when there are no note views to style yet.
		if (d_page == null) return;
		SetNoteFontSize(Utils.pref.getInt("fontSize", 16));
		SetNoteLineSpacing(Utils.pref.getFloat("lineSpacing", 1.0f));
	}

	public void SetNoteTextAline(String align) {
		for (EditText e : d_notes) e.setGravity(SharedDiary.AlignGravity(align));
	}

	public void SetTextColor(String color) {
		// Text uses the _01 suffix with black as fallback, while backgrounds use _10 with white.
		int c = SharedDiary.NameColor(this, color, "_01", "black");
		d_title.setTextColor(c);
		for (EditText e : d_notes) e.setTextColor(c);
	}

	public void SetBgColor(String color) {
		d_page.setBackgroundColor(SharedDiary.NameColor(this, color, "_10", "white"));
	}

	// 상태바 색조절
	public void StatusBarColor(String color) {
		// Uses the same mapping as SetBgColor, so the status bar matches the page background.
		getWindow().setStatusBarColor(SharedDiary.NameColor(this, color, "_10", "white"));
	}

	// Drive sync
	/**
	 * The sync bar at the bottom of the main screen: a tap runs the two-way Drive sync; the bar
	 * shows the run and the last sync date. Media the database lists but the device lacks (after
	 * a restore on a new device) are fetched once a Drive client exists.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ViewGroup root = findViewById(R.id.popdiary_root);
		View syncBar = getLayoutInflater().inflate(R.layout.sync_nav, root, false);
		// Added after setContentView, as the last child of popdiary_root.
		root.addView(syncBar);
		InitSyncBar(syncBar);
		syncBar.setOnClickListener(v -> {
			// A tap while a sync is running is ignored.
			if (!NetworkUtils.syncStatus.equals("sync"))
				startSyncDiaryGDrive();
		});
		SetSyncDate();
		// Runs on every launch, so missing media are fetched without any action from the user.
		startGDriveDownload();
	}

	/**
	 * The account picker (21) and the Drive consent screens (22 sync, 23 backup, 24 restore)
	 * started by SyncActivity come back here, and the run goes on.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are dropped: no run is resumed and no photo is added.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
			case REQUEST_ACCOUNT_PICKER:
				// Without an account name nothing is saved and no sync starts.
				String accountName = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					Utils.savePrefs("ACCOUNT_NAME", accountName);
					startSyncDiaryGDrive();
				}
				break;
			case REQUEST_AUTHORIZATION_SYNC:
				startSyncDiaryGDrive();
				break;
			case REQUEST_AUTHORIZATION_BACKUP:
				launchBackupDiaryToGDrive();
				break;
			case REQUEST_AUTHORIZATION_RESTORE:
				goSyncDiaryGDrive(4);
				break;
			case 2000:
			case 2001:
				// Photos picked after the page has closed are not added.
				if (isDiaryOpen()) AddPickedPhotos(requestCode, data);
				break;
		}
	}

	// Settings hooks
	/** Back, when nothing else on the main screen takes it, shows the exit dialog with its banner. */
	private final OnBackPressedCallback adDialogBack = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			// Enabled from creation on, this gets Back only when no callback added later is
			// enabled.
			new AdDialog(POPdiary.this).show();
		}
	};

	{
		// Added before any other callback, so those (an open diary page) are asked first.
		getOnBackPressedDispatcher().addCallback(adDialogBack);
	}

	/** Applies pref THEME_PHOTOS (the dark mask over photos) to the views shown. */
	public void updateDarkPhoto() {
		// The shared flag is set before the adapters are told, so their rebinds read the new
		// value.
		ThemeUtils.isDarkPhoto = Utils.pref.getBoolean("THEME_PHOTOS", false);
		if (diaryAdapter != null) diaryAdapter.darkPhotoChanged();
		if (gridAdapter != null) gridAdapter.darkPhotoChanged();
		if (searchAdapter != null) searchAdapter.darkPhotoChanged();
		// GroupAdapter is redrawn with a full notifyDataSetChanged.
		if (groupAdapter != null) groupAdapter.notifyDataSetChanged();
		// UpdateCalendar also rebuilds the calendar when it is the view shown.
		UpdateCalendar();
	}

	/** "+" in the splash editor: one photo for slot 13 (avatar) or 14 (cover). */
	public void selectedSplashBgImage(int slot) {
		((PrefsAppearSplashBg) PrefsAppearSplashBg.context).photoIntent(slot, 1);
	}

	/**
	 * The splash editor's picker result: the album's first pick (request 2000) or the system
	 * picker's Uri (2001) is copied into DIRECTORY_PHOTO under a new name, which goes to the
	 * editor's slot.
	 */
	public void SetImage_splashBg(int requestCode, Intent data, int slot) {
		// Nothing was picked: the album reported 0, or the system picker gave no Uri.
		if (requestCode == 2000 ? Utils.countSelected == 0 : data.getData() == null) return;
		// The splash_ prefix with a millisecond stamp keeps these names apart from diary photo
		// names.
		String name = "splash_" + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + ".jpg";
		// Only pick 0 is copied, and a failed copy leaves the editor unchanged.
		if (!CopyPickedPhoto(requestCode, data, 0, name)) return;
		PrefsAppearSplashBg editor = (PrefsAppearSplashBg) PrefsAppearSplashBg.context;
		// Any slot other than 13 goes to SetImage_14.
		if (slot == 13) editor.SetImage_13(name);
		else editor.SetImage_14(name);
	}
}
