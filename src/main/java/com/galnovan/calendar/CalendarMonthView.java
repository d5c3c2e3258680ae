/*
 * Shows one month as a grid of day cells and fills each cell with its date, weekend and holiday
 * colours, lunar date, solar term and event rows. The constructor reads display preferences once
 * and builds six week rows of seven CalendarDayView cells, which make reuses on each call. make
 * works out the leading days of the previous month, the month's own days and the trailing days of
 * the next month. It attaches only as many week rows as those days fill, then decorates each cell.
 * Split mode and the selected date are read from the POPdiary host, the chosen cell is written
 * back to it, and cell clicks are handed to it, so the view needs a POPdiary context.
 */
package com.galnovan.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galnovan.category.CircleImageView;
import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;
import com.galnovan.utils.LunarDateUtil;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.Utils;
import com.ibm.icu.util.ChineseCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CalendarMonthView extends LinearLayout implements View.OnClickListener {

	private Context context;
	/**
	 * Six reusable week rows, built once in the constructor; make attaches the first four to six
	 * of them, as the month needs.
	 */
	private ArrayList<LinearLayout> weeks = null;
	/**
	 * The 42 cells in row-major order: cell i sits in row i / 7, column i % 7, and make writes the
	 * i-th computed day into it.
	 */
	private ArrayList<CalendarDayView> dayViews = null;

	private String          startWeek, bgType;
	/**
	 * mDayWidth is set only in split mode and mDayHeight only otherwise; each bounds how many
	 * event markers fit in a cell.
	 */
	private int             mYear, mMonth, mDayWidth, mDayHeight;
	private boolean         isSplit;
	private ChineseCalendar chineseCalendar;
	boolean                 isLunar, isHoliday;
	/**
	 * Pixel sizes from dimension resources, used both to size the rows and dots placed in a cell
	 * and to decide how many of them fit.
	 */
	private int             mTitleHeight, mWeatherHeight, mGap,
			mCategoryBarWidth, mCategoryBarHeight, mCircle, mMargin, statusbarHeight;
	/**
	 * Action bar height plus dimen_16; make subtracts it, with the status bar height, from the
	 * screen height before splitting the rest across week rows.
	 */
	float headerHeight;
	/**
	 * Solar term names and their yyyy-MM-dd dates as parallel lists, filled by InitSolarTerm only
	 * when the lunar preference is on.
	 */
	private ArrayList<String> solartermName = new ArrayList<>();
	private ArrayList<String> solartermDate = new ArrayList<>();


	public CalendarMonthView(Context context) {
		this(context, null);
	}

	public CalendarMonthView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Casts the context to POPdiary, so the view works only inside that activity. Preferences are
	 * read here only, so a change to week start, background type, lunar or holiday settings shows
	 * only in a newly built view.
	 */
	public CalendarMonthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;
		isSplit = ((POPdiary) context).getSplitMode();
		startWeek = Utils.pref.getString("startWeek", "Sunday");
		bgType = Utils.pref.getString("calendarBgType", "Bg");
		isLunar = Utils.pref.getBoolean("LUNAR", false);
		isHoliday = Utils.pref.getBoolean("HOLIDAY", false);
		if (isLunar) InitSolarTerm();
		mTitleHeight = getResources().getDimensionPixelSize(R.dimen.dimen_14);
		mWeatherHeight = Utils.sp2px(20.0F);
		mGap = getResources().getDimensionPixelSize(R.dimen.dimen_1);
		mCategoryBarWidth = getResources().getDimensionPixelSize(R.dimen.dimen_1_6);
		mCategoryBarHeight = getResources().getDimensionPixelSize(R.dimen.dimen_9);
		mCircle = getResources().getDimensionPixelSize(R.dimen.dimen_6);
		mMargin = getResources().getDimensionPixelSize(R.dimen.dimen_10);
		statusbarHeight = Utils.getStatusBarHeight(context);
		headerHeight = Utils.getActionBarHeight(context) +
				getResources().getDimensionPixelSize(R.dimen.dimen_16);
		setOrientation(LinearLayout.VERTICAL);

		if (weeks == null) {
			weeks = new ArrayList<>(6);
			dayViews = new ArrayList<>(6*7);

			LinearLayout currLastLayout = null;
			for (int i = 0; i < 6*7; i++) {
				// Every seventh cell opens a new row with height weight 1 and a weight sum of 7,
				// so its seven weight-1 cells share the width equally.
				if (i % 7 == 0) {
					currLastLayout = new LinearLayout(this.context);
					LinearLayout.LayoutParams params
							= new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
					params.weight = 1f;
					currLastLayout.setOrientation(LinearLayout.HORIZONTAL);
					currLastLayout.setLayoutParams(params);
					currLastLayout.setWeightSum(7f);
					weeks.add(currLastLayout);
				}
				LinearLayout.LayoutParams params
						= new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
				params.weight = 1f;
				CalendarDayView currDayView = new CalendarDayView(this.context);
				currDayView.setLayoutParams(params);
				// Every cell reports clicks to onClick, which passes the clicked view on to the
				// host activity.
				currDayView.setOnClickListener(this);
				currLastLayout.addView(currDayView);
				dayViews.add(currDayView);
			}
		}
	}

	public int getYear() {
		return mYear;
	}
	public int getMonth() {
		return mMonth;
	}

	/**
	 * Rebuilds the grid for a year and a zero-based month in Calendar.MONTH form, which is why the
	 * event query uses month + 1. Returns at once when that month is already shown, so repeated
	 * calls skip the work.
	 */
	public void make(int year, int month) {
		if (mYear == year && mMonth == month) return;
		mYear = year;
		mMonth = month;

		Calendar today = Calendar.getInstance();
		Calendar tempCalendar = Calendar.getInstance();
		// Starts at the 1st; the date is then moved back to the start of its week and walked
		// forward one day at a time.
		tempCalendar.set(year, month, 1);

		switch (startWeek) {
			case "Monday":
				tempCalendar.setFirstDayOfWeek(Calendar.MONDAY);
				break;
			case "Saturday":
				tempCalendar.setFirstDayOfWeek(Calendar.SATURDAY);
				break;
			default:
				tempCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
				break;
		}
		// Calendar's weekday number of the 1st, from 1 for Sunday to 7 for Saturday.
		int weekdayOfFirst = tempCalendar.get(Calendar.DAY_OF_WEEK);
		int lastDay = tempCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		ArrayList<CalendarDayData> inforArr = new ArrayList<>();
		ArrayList<String>          typeArr = new ArrayList<>();
		ArrayList<String> calendarEventArr
				= Utils.db.readCalendarEvent(mYear, mMonth+1);

		// Moves back to the first day of the week. Example, 1st on a Wednesday (4): Sunday start
		// adds 1 - 4 = -3, Monday start adds 2 - 4 = -2, Saturday start adds -4; a 1st on a Sunday
		// under a Monday start needs -6, because 2 - 1 would move forward.
		switch (startWeek) {
			case "Monday":
				tempCalendar.add(Calendar.DATE, weekdayOfFirst == Calendar.SUNDAY ? -6 :
						1 - weekdayOfFirst + 1);
				break;
			case "Saturday":
				tempCalendar.add(Calendar.DATE,
						weekdayOfFirst == Calendar.SATURDAY
								? 0 : 1 - weekdayOfFirst - 1);
				break;
			default:
				tempCalendar.add(Calendar.DATE, 1 - weekdayOfFirst);
				break;
		}

		// Adds previous-month days, marked "p", until the weekday of the 1st comes round: three
		// days in the Wednesday example with a Sunday start, and none when the 1st already opens
		// the week.
		while (weekdayOfFirst != tempCalendar.get(Calendar.DAY_OF_WEEK)){
			CalendarDayData data = new CalendarDayData();
			data.setDay(tempCalendar);
			inforArr.add(data);
			typeArr.add("p");
			tempCalendar.add(Calendar.DATE, 1);
		}
		for (int i = 0; i < lastDay; i++) {
			CalendarDayData data = new CalendarDayData();
			data.setDay(tempCalendar);
			inforArr.add(data);
			typeArr.add("");
			tempCalendar.add(Calendar.DATE, 1);
		}
		// Fill the last week with days of the next month until the week start is reached
		while (true) {
			int weekStart;
			switch (startWeek) {
				case "Monday":
					weekStart = Calendar.MONDAY;
					break;
				case "Saturday":
					weekStart = Calendar.SATURDAY;
					break;
				default:
					weekStart = Calendar.SUNDAY;
					break;
			}
			// Stops at once when the month ends in the last column, so the grid holds four to six
			// whole weeks and its size is always a multiple of seven.
			if (tempCalendar.get(Calendar.DAY_OF_WEEK) == weekStart) break;
			CalendarDayData data = new CalendarDayData();
			data.setDay(tempCalendar);
			inforArr.add(data);
			typeArr.add("n");
			tempCalendar.add(Calendar.DATE, 1);
		}

		if (inforArr.size() == 0) return;
		// Detaches the old rows; the loop below re-adds only the rows this month needs.
		removeAllViews();

		// Split mode sizes cells by width, otherwise by height: e.g. an 1800 px screen, 60 px
		// status bar, 200 px header and 35 days (5 rows) give mDayHeight = 1540 / 5 = 308.
		if (isSplit) mDayWidth = Utils.SCREEN_WIDTH / 7;
		else mDayHeight = (int)((Utils.SCREEN_HEIGHT - statusbarHeight - headerHeight) / (inforArr.size() / 7));

		int todayDay = today.get(Calendar.DATE);
		int todayMonth = today.get(Calendar.MONTH);
		int todayYear = today.get(Calendar.YEAR);
		// The date chosen in the host activity, compared with each cell further down.
		int sday = ((POPdiary) context).getsDay();
		int sMonth = ((POPdiary) context).getsMonth();
		int sYear = ((POPdiary) context).getsYear();

		int colorNormal = ContextCompat.getColor(context, R.color.black_t20);
		int colorRed    = ContextCompat.getColor(context, R.color.red_t50);
		int colorBlue   = ContextCompat.getColor(context, R.color.blue_t50);
		int colorGray   = ContextCompat.getColor(context, R.color.black_01);
		int colorRedC   = ContextCompat.getColor(context, R.color.red_c);
		int colorBlueC  = ContextCompat.getColor(context, R.color.blue_c);

		int i = 0;
		for (CalendarDayData cData : inforArr) {
			// The first cell of each week attaches its reusable row to this view.
			if (i % 7 == 0)
				addView(weeks.get(i / 7));
			CalendarDayView dayView = dayViews.get(i);
			dayView.setDay(cData);
			dayView.refresh();

			int cellDay = cData.get(Calendar.DATE);
			// The cell's own date, which can lie outside the displayed month (mYear, mMonth).
			int cellMonth = cData.get(Calendar.MONTH);
			int cellYear = cData.get(Calendar.YEAR);
			// Key matching the first ∏-separated field of event records, with month and day
			// unpadded, e.g. 2024∬3∬5.
			String calendarDate = cellYear + "∬" + (cellMonth + 1) + "∬" + cellDay;
			// Zero-padded form, e.g. 2024-03-05, used to look up holidays and solar terms.
			String specialDate = cellYear + "-" + Utils.doubleString(cellMonth + 1) +
					"-" + Utils.doubleString(cellDay);
			// true for days of the previous or next month
			boolean isOtherMonthDay = typeArr.get(i).equals("p") ||
					typeArr.get(i).equals("n");
			// The column sets the weekend colour: red for the column holding Sunday and blue for
			// Saturday, e.g. columns 6 and 5 with a Monday start. Days outside the month get the
			// paler variants and are disabled, so clicks on them don't reach onClick.
			if (isOtherMonthDay) {
				switch (startWeek) {
					case "Monday":
						setDayViewTextColor(dayView, i, 6, 5, colorRed, colorBlue, colorNormal);
						break;
					case "Saturday":
						setDayViewTextColor(dayView, i, 1, 0, colorRed, colorBlue, colorNormal);
						break;
					default:
						setDayViewTextColor(dayView, i, 0, 6, colorRed, colorBlue, colorNormal);
						break;
				}
				dayView.setEnabled(false);
			}
			else
			{
				switch (startWeek) {
					case "Monday":
						setDayViewTextColor(dayView, i, 6, 5, colorRedC, colorBlueC, colorGray);
						break;
					case "Saturday":
						setDayViewTextColor(dayView, i, 1, 0, colorRedC, colorBlueC, colorGray);
						break;
					default:
						setDayViewTextColor(dayView, i, 0, 6, colorRedC, colorBlueC, colorGray);
						break;
				}
			}
			int index;

			int textCount = 0;
			// The Korean and Japanese lists are searched for their first match only and add a name
			// row without a height check; a holiday colour overrides the weekend colour set above.
			if (isHoliday) {
				if (!Utils.koholidaysDate.isEmpty()) {
					index = Utils.koholidaysDate.indexOf(specialDate);
					if (index > -1) {
						if (isOtherMonthDay) {
							dayView.setTextDayColor(colorRed);
						} else {
							dayView.setTextDayColor(colorRedC);
							if (!isSplit) {
								dayView.setLayout(makeRowLayout(index, Utils.koholidaysName));
								++textCount;
							}
						}
					}
				}
				if (!Utils.jaholidaysDate.isEmpty()) {
					index = Utils.jaholidaysDate.indexOf(specialDate);
					if (index > -1) {
						if (isOtherMonthDay) {
							dayView.setTextDayColor(colorRed);
						} else {
							dayView.setTextDayColor(colorRedC);
							if (!isSplit) {
								dayView.setLayout(makeRowLayout(index, Utils.jaholidaysName));
								++textCount;
							}
						}
					}
				}
				// The general list may hold several entries for one date, so every matching index
				// is checked; days outside the month get neither colour nor name from it.
				if (!Utils.holidaysDate.isEmpty()) {
					if (Utils.holidaysDate.contains(specialDate)) {
						for (int j = 0; j < Utils.holidaysDate.size(); j++) {
							if (specialDate.equals(Utils.holidaysDate.get(j))) {
								if (isOtherMonthDay) break;
								// Adds a row only if the cell height exceeds the weather area plus
								// one title-and-gap unit per row, counting the new one. With
								// textCount 1 that needs mDayHeight > mWeatherHeight + 2 ×
								// (mTitleHeight + mGap).
								if (!isSplit && mDayHeight
										> mWeatherHeight + (mTitleHeight + mGap) * (textCount + 1)) {
									dayView.setLayout(makeRowLayout(j, Utils.holidaysName));
									++textCount;
								}
							}
						}
					}
				}
			}
			// Lunar dates go on fewer cells: in split mode only cells 7, 21 and 35 (the first
			// column of the second, fourth and sixth rows), otherwise the first column of every
			// row.
			if (isLunar) {
				if (isSplit) {
					if (i == 7 || i == 21 || i == 35)
						dayView.setTextLunar(setCalendarLunar(cellYear, cellMonth, cellDay));
				} else if (i % 7 == 0) dayView.setTextLunar(setCalendarLunar(cellYear, cellMonth, cellDay));
				// Solar terms are marked only on days of the shown month.
				if ((!solartermDate.isEmpty()) && !isOtherMonthDay) {
					index = solartermDate.indexOf(specialDate);
					if (index > -1) dayView.setTextSolarterm(solartermName.get(index));
				}
			}

			// Today gets a circle background. The selected cell is the activity's chosen date when
			// POPdiary.sDayView is set and today otherwise, and that cell is stored in
			// POPdiary.prevView.
			if (!isOtherMonthDay) {
				if (cellDay == todayDay && cellMonth == todayMonth &&
						cellYear == todayYear) {
					dayView.setTextDayBackground(R.drawable.circle_pink_01);
				}
				if (POPdiary.sDayView != null) {
					if (cellDay == sday && cellMonth == sMonth && cellYear == sYear) {
						dayView.SetSelected(true);
						POPdiary.prevView = dayView;
					} else
						dayView.SetSelected(false);
				}

				else {
					if (cellDay == todayDay && cellMonth == todayMonth &&
							cellYear == todayYear) {
						dayView.SetSelected(true);
						POPdiary.prevView = dayView;
					} else
						dayView.SetSelected(false);
				}
			}

			// Counts event markers placed in this cell, so the size checks below stop adding them
			// once the cell is full.
			int categoryCount = 0;

			for (int j = 0; j < calendarEventArr.size(); j++) {
				// Fields used: 0 date key, 1 title, 2 weather, 3 background name, 4 text colour
				// name, 5 colour, 6 star level.
				String[] array = calendarEventArr.get(j).split("\\∏");
				if (calendarDate.equals(array[0])) {
					if (isSplit) {
						// Adds a dot while the width allows: e.g. with mCircle 18, mGap 3 and
						// mDayWidth 154, the n-th dot needs 154 > 18 + 24 × n, so at most five
						// dots fit.
						if(mDayWidth >  mCircle +
								(mCircle + mGap * 2) * (categoryCount + 1)) {
							++categoryCount;

							LinearLayout root = new LinearLayout(context);
							root.setOrientation(LinearLayout.HORIZONTAL);

							LinearLayout.LayoutParams layoutParams
									= new LinearLayout.LayoutParams(mCircle, mCircle);
							CircleImageView imageView = new CircleImageView(context);
							imageView.setLayoutParams(layoutParams);
							imageView.setSolidColor(array[5]);
							root.addView(imageView);

							root.setPadding(mGap, 0, mGap, mMargin);
							dayView.setCategory(root);
						}
					} else {
						// The row count includes holiday rows already placed: with textCount 1 and
						// one event row, a second event row needs mDayHeight > mWeatherHeight + 3
						// × (mTitleHeight + mGap).
						if(mDayHeight > mWeatherHeight + (mTitleHeight + mGap)
								* (categoryCount + 1 + textCount)) {
							++categoryCount;

							LinearLayout root = new LinearLayout(context);
							root.setOrientation(LinearLayout.HORIZONTAL);

							LinearLayout.LayoutParams layoutParams
									= new LinearLayout.LayoutParams(
											mCategoryBarWidth, mCategoryBarHeight);
							ImageView imageView = new ImageView(context);
							imageView.setLayoutParams(layoutParams);
							try {
								// A colour string that Color.parseColor rejects falls back to one
								// fixed colour.
								imageView.setBackgroundColor(Color.parseColor(array[5]));
							} catch (IllegalArgumentException e) {
								imageView.setBackgroundColor( Color.parseColor("#00ACC1"));
							}
							root.addView(imageView);

							TextView textView = new TextView(context);
							textView.setLayoutParams(
									new LinearLayout.LayoutParams(
											LayoutParams.MATCH_PARENT, mTitleHeight));
							textView.setText(array[1].trim());
							textView.setTypeface(Typeface.DEFAULT);
							// The text colour is found by resource name (e.g. red gives red_01);
							// when no such colour resolves, getColor throws and black_01 is used.
							int textColorRes = getResources().getIdentifier(
									array[4] + "_01", "color", context.getPackageName());
							try {
								textView.setTextColor(ContextCompat.getColor(context, textColorRes));
							} catch (Resources.NotFoundException e) {
								textView.setTextColor(ContextCompat.getColor(context, R.color.black_01));
							}
							textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9.9f);
							textView.setIncludeFontPadding(false);
							textView.setPadding(mGap, 0, 0, 0);
							textView.setMaxLines(1);
							textView.setGravity(Gravity.CENTER_VERTICAL);
							root.addView(textView);

							root.setGravity(Gravity.CENTER_VERTICAL);
							root.setPadding(mGap, mGap, mGap, mGap);

							LinearLayout.LayoutParams rootLayoutParams
									= new LinearLayout.LayoutParams(
											LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							rootLayoutParams.setMargins(mGap, 0, mGap, mGap);
							root.setLayoutParams(rootLayoutParams);
							// With bgType "Bg" the row takes a drawable named after field 3,
							// except for white, which keeps no background. With "Star", field 6
							// values 1 and 2 pick yellow or red, and any other value sets none.
							if (bgType.equals("Bg")) {
								if (!array[3].equals("white")) {
									root.setBackgroundResource(getResources().getIdentifier(
											"rectangle_calendar_bg_" + array[3], "drawable", context.getPackageName()));
								}
							} else if (bgType.equals("Star")) {
								if (array[6].equals("1")) {
									root.setBackgroundResource(R.drawable.rectangle_calendar_bg_y);
								} else if (array[6].equals("2")) {
									root.setBackgroundResource(R.drawable.rectangle_calendar_bg_r);
								}
							}
							dayView.setLayout(root);

							// Only the first event row placed in a cell sets its weather.
							if (categoryCount == 1)
								dayView.setWeather(context, array[2]);
						}
					}
				}
			}
			++i;
		}
		// Each attached row has weight 1, so a weight sum equal to the row count gives the four to
		// six rows equal heights.
		setWeightSum(getChildCount());
	}

	/**
	 * Colours a cell by its column i % 7: column firstEqual gets firstColor, column secondEqual
	 * gets secondColor, and any other column the default.
	 */
	private void setDayViewTextColor(CalendarDayView dayView, int i, int firstEqual, int secondEqual, int firstColor, int secondColor, int default_color) {
		if (i % 7 == firstEqual) dayView.setTextDayColor(firstColor);
		else if (i % 7 == secondEqual) dayView.setTextDayColor(secondColor);
		else dayView.setTextDayColor(default_color);
	}

	/**
	 * Builds a single-line red name row for a holiday; index must be valid in nameArray, which
	 * runs parallel to the date list it was found in.
	 */
	private LinearLayout makeRowLayout(int index, ArrayList<String> nameArray) {

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.HORIZONTAL);

		TextView textView = new TextView(context);
		textView.setLayoutParams(
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mTitleHeight));
		textView.setText(nameArray.get(index));
		textView.setTypeface(Typeface.DEFAULT);
		textView.setTextColor(ContextCompat.getColor(context, R.color.red_c));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
		textView.setIncludeFontPadding(false);
		textView.setPadding(mGap, 0, 0, 0);
		textView.setMaxLines(1);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		root.addView(textView);

		root.setGravity(Gravity.CENTER_VERTICAL);
		root.setPadding(mGap, mGap, mGap, mGap);

		LinearLayout.LayoutParams rootLayoutParams
				= new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rootLayoutParams.setMargins(0, 0 , 0, mGap);
		root.setLayoutParams(rootLayoutParams);

		return root;
	}

	/**
	 * Expects "name"+"yyyy-MM-dd" entries joined by ':'; the date is the last ten characters. Names
	 * and dates are kept in parallel lists at the same index.
	 */
	public void InitSolarTerm() {
		// Clears both lists first, so a repeat call does not duplicate terms.
		solartermName.clear();
		solartermDate.clear();
		// The device language picks the Korean, Japanese or default term source.
		String lang = context.getResources().getConfiguration().locale.getLanguage();
		String solarterms;
		switch (lang) {
			case "ko":
				solarterms = PathUtils.getSolartermCalendar();
				break;
			case "ja":
				solarterms = PathUtils.getSolartermJapan();
				break;
			default:
				solarterms = PathUtils.getSolartermDefault();
				break;
		}
		try {
			// The colon is escaped for split's regex. An entry shorter than ten characters makes
			// substring throw, which ends parsing and keeps the entries read so far.
			String[] entries = solarterms.split("\\:");
			for (int i = 0; i < entries.length; i++) {
				String[] nameAndDate = {entries[i].substring(0, entries[i].length() - 10), entries[i].substring(entries[i].length() - 10)};
				solartermName.add(nameAndDate[0]);
				solartermDate.add(nameAndDate[1]);
			}
		} catch (IndexOutOfBoundsException e) {}
	}

	/**
	 * Returns the lunar month.day for a solar date, prefixed with the calendar_24 string in a leap
	 * month. month is zero-based, hence month + 1 in the yyyyMMdd key; the result's day is read as
	 * yyyyMMdd, so e.g. 20240105 gives 1.5 once leading zeros are stripped.
	 */
	public String setCalendarLunar(int year, int month, int day) {
		HashMap<String, Object> lunar
				= LunarDateUtil.toLunar(year + Utils.doubleString(month+1) + Utils.doubleString(day));
		String lDate	= lunar.get("day").toString();
		String lLeap	= lunar.get("leap").toString();

		String lMonth = lDate.substring(4,6).replaceFirst("^0*", "");
		String lDay = lDate.substring(6,8).replaceFirst("^0*", "");
		String leap = "";
		if (!lLeap.equals("0"))
			leap = context.getString(R.string.calendar_24);

		return leap + lMonth + "." + lDay;
	}

	/**
	 * Returning false shows a cell's pressed state at once instead of after the delay used for
	 * scrolling containers.
	 */
	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}

	/**
	 * Disabled cells of other months do not reach here, so only enabled cells are handed to
	 * POPdiary.CalendarItemClick.
	 */
	@Override
	public void onClick(View v) {
		((POPdiary) context).CalendarItemClick(v);
	}
}
