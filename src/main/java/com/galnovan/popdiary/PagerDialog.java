/*
 * A bottom-sheet dialog where the user picks the date, time, weather and category of a diary entry
 * on a four-page ViewPager with a matching tab strip. Starting values come from the host
 * activity's header views and static fields: POPdiary in mode 0, SharedDiary in mode 1. Edits are
 * held in fields (the static selectedGridDate, eTime, weatherStr, category) while the user moves
 * between pages. SetPagerData writes them back to the header and the host's statics unless the
 * close button set isCancel. It then clears the date selection and stops the live-clock Timer that
 * the time page may have started.
 */
package com.galnovan.popdiary;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galnovan.category.CircleImageView;
import com.galnovan.dialog.MonthPicker;
import com.galnovan.sqlite.table.Category;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;
import com.ibm.icu.util.ChineseCalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each page's views are looked up when the pager instantiates that page. Fields such as time_hour
 * or current stay null until their page has been built.
 */
public class PagerDialog extends Dialog {
	/**
	 * Cast to POPdiary or SharedDiary according to mode, so the context must be the matching
	 * activity.
	 */
	Context c;
	/**
	 * Only 0 and 1 are handled. Any other value leaves the header views and times null.
	 */
	private int mode;
	/**
	 * Pager page to open on: 0 calendar, 1 time, 2 weather, 3 category.
	 */
	private int position;

	private ImageView pager_tab_calendar;
	private ImageView pager_tab_time;
	private ImageView pager_tab_weather;
	private ImageView pager_tab_category;

	private TextView pager_title;
	private ImageView pager_today;
	private ImageView pager_add;

	private RelativeLayout pager_bottom;
	private ImageView pager_close;

	private mPagerAdapter mAdapter;
	private ViewPager mPager;

	/**
	 * True when the dialog opens on page 0. The first instantiateItem call then highlights the
	 * calendar tab once and clears the flag, because moving to the item the pager is already on
	 * reports no page change.
	 */
	private boolean is0pos = false;

	private PagerCategoryAdapter pagerCategoryAdapter;
	/**
	 * Static list shared by every instance. PagerCategory and AddPagerCategory replace it, and
	 * grid click positions index into it.
	 */
	static ArrayList<Category> pagerCategoryArray = new ArrayList<Category>();
	private Category category;

	// Calendar
	private ImageView iv_category;
	private TextView tv_month, tv_day, tv_year, tv_week;
	private ImageView iv_weather;
	/**
	 * Header date as "yyyy-MM-dd", recorded only when PagerCalendar seeds the selection.
	 * SetPagerData skips rewriting the header when the selection still equals it.
	 */
	private String dateStr = "";
	/**
	 * Selected day as "yyyy-MM-dd", kept across dialog instances. An empty value makes
	 * PagerCalendar seed it from the header, and SetPagerData empties it on every call.
	 */
	static String selectedGridDate;

	// Calendar
	private GregorianCalendar calendarMonth;
	/**
	 * The adapter is built around calendarMonth, the month the grid shows. Both are replaced
	 * together by PagerCalendarInitialised.
	 */
	private PagerCalendarAdapter calendarAdapter;
	private SimpleDateFormat df_calYM;
	private TextView current;
	private TextView betweenDay;

	/**
	 * Kept so that Today can rebuild the calendar widgets without a new inflate.
	 */
	private View pager_calendar_view;

	// Time
	private String weatherStr = "";
	/**
	 * Edited time in 24-hour "HH:mm" form. Empty means nothing has been entered or shown from a
	 * saved time.
	 */
	private String eTime;
	/**
	 * The time already stored on the host. It is used when eTime is empty.
	 */
	private String oTime;
	private TextView time_hour;
	private TextView time_op;
	private TextView time_min;
	private TextView time_ampm;

	// setTimeMode: 0 = 초기; 1 = hour ; 2 = min; 3 = ampm; 5 = original
	private Handler mHandler = new Handler();
	private Timer mTimer;
	private MainTimerTask timerTask;
	/**
	 * Keypad digits arriving in modes 0, 3 or 5 restart hour entry from "00".
	 */
	private int setTimeMode = 5;
	/**
	 * Set by tapping the hour or minute field, so the next digit starts from "00" instead of
	 * extending the shown value.
	 */
	private boolean isTime = false;
	private int blackColor;
	private int blueColor;
	private int redColor;
	private int themeColor;
	/**
	 * Set only by the close button. SetPagerData then skips every write-back.
	 */
	private boolean isCancel = false;

	public PagerDialog(Context context, int mode, int position) {
		super(context, R.style.MaterialTranslucent);
		this.c = context;
		this.mode = mode;
		this.position = position;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the host activity's status bar transparent through the activity's static
		// reference.
		switch (mode) {
			case 0:
				ThemeUtils.transparentStatusBar(POPdiary.POPActivity);
				break;
			case 1:
				ThemeUtils.transparentStatusBar(SharedDiary.SharedActivity);
				break;
		}

		setContentView(R.layout.pager_dialog);

		getWindow().setWindowAnimations(R.style.DialogAnimationSlideUp);
		pager_tab_calendar = findViewById(R.id.pager_tab_calendar);
		pager_tab_time = findViewById(R.id.pager_tab_time);
		pager_tab_weather = findViewById(R.id.pager_tab_weather);
		pager_tab_category = findViewById(R.id.pager_tab_category);

		pager_title = findViewById(R.id.pager_title);
		pager_today = findViewById(R.id.pager_today);
		pager_add = findViewById(R.id.pager_add);

		pager_bottom = findViewById(R.id.pager_bottom);
		pager_close = findViewById(R.id.pager_close);

		// Binds the host's header views so this dialog can read and later rewrite them, and copies
		// the host's edited and original times.
		switch (mode) {
			case 0:
				tv_day = ((POPdiary) c).d_day;
				tv_month = ((POPdiary) c).d_month;
				tv_year = ((POPdiary) c).d_year;
				tv_week = ((POPdiary) c).d_week;
				iv_weather = ((POPdiary) c).d_weather;
				iv_category = ((POPdiary) c).d_category_img;
				eTime = Utils.eTime;
				oTime = Utils.oTime;
				break;
			case 1:
				tv_day = ((SharedDiary) c).d_day;
				tv_month = ((SharedDiary) c).d_month;
				tv_year = ((SharedDiary) c).d_year;
				tv_week = ((SharedDiary) c).d_week;
				iv_weather = ((SharedDiary) c).d_weather;
				iv_category = ((SharedDiary) c).d_category;
				eTime = SharedDiary.eTime;
				oTime = SharedDiary.oTime;
				break;
		}

		if (position == 0) is0pos = true;

		mPager = findViewById(R.id.pager);

		mAdapter = new mPagerAdapter(c);
		mPager.setAdapter(mAdapter);

		// The adapter is also the page listener, so it tracks which page is current for the Today
		// button.
		mPager.setOnPageChangeListener(mAdapter);
		// Jumps without animation, so the dialog opens directly on the requested page.
		mPager.setCurrentItem(position, false);

		pager_tab_calendar.setOnClickListener(mPagerListener);
		pager_tab_time.setOnClickListener(mPagerListener);
		pager_tab_weather.setOnClickListener(mPagerListener);
		pager_tab_category.setOnClickListener(mPagerListener);
		pager_today.setOnClickListener(mPagerListener);
		pager_add.setOnClickListener(mPagerListener);
		pager_bottom.setOnClickListener(mPagerListener);
		pager_close.setOnClickListener(mPagerListener);

		// Time
		redColor = ContextCompat.getColor(c, R.color.red_c);
		blueColor = ContextCompat.getColor(c, R.color.blue_c);
		blackColor = ContextCompat.getColor(c, R.color.black_01);
		// The theme color marks whichever of hour or minute the keypad is editing.
		themeColor = ContextCompat.getColor(c, ThemeUtils.getPrimaryColor(c));
	}

	/**
	 * Values outside 0..3 leave the pager where it is.
	 */
	private void setCurrentInflateItem(int type) {
		switch (type) {
			case 0:
				mPager.setCurrentItem(0);
				break;
			case 1:
				mPager.setCurrentItem(1);
				break;
			case 2:
				mPager.setCurrentItem(2);
				break;
			case 3:
				mPager.setCurrentItem(3);
				break;
		}
	}

	/**
	 * Supplies the four pages, inflating each page's layout and wiring it through its builder
	 * method. As a page listener it records the current page and highlights the matching tab.
	 */
	private class mPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
		private LayoutInflater mInflater;
		private int previousPosition;
		private int currentPosition;

		public mPagerAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public Object instantiateItem(ViewGroup pager, int position) {
			View view = null;
			switch (position) {
				default:
					view = mInflater.inflate(R.layout.pager_calendar, null);
					PagerCalendar(view);
					break;
				case 1:
					view = mInflater.inflate(R.layout.pager_time, null);
					PagerTime(view);
					break;
				case 2:
					view = mInflater.inflate(R.layout.pager_weather, null);
					PagerWeather(view);
					break;
				case 3:
					view = mInflater.inflate(R.layout.pager_category, null);
					PagerCategory(view);
					break;
			}

			if (is0pos) {
				currentPosition = 0;
				SelectedTabCalendar();
				is0pos = false;
			}

			// The page view must be attached to the pager before it is returned as the key that
			// isViewFromObject compares.
			pager.addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup pager, int position, Object view) {
			pager.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// The page shown when a drag starts is remembered.
			if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				previousPosition = mPager.getCurrentItem();
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (previousPosition != position) {
				previousPosition = position;

			}
		}

		@Override
		public void onPageSelected(int position) {
			// Read by the Today button to decide which page it resets.
			currentPosition = position;
			switch (position) {
				case 0:
					SelectedTabCalendar();
					break;
				case 1:
					SelectedTabTime();
					break;
				case 2:
					SelectedTabWeather();
					break;
				case 3:
					// Leaving for the category page stops the live clock ticking on the time page.
					if (mTimer != null)
						mTimer.cancel();

					SelectedTabCategory();
					break;
			}
		}

		public final int currentPosition() {
			return currentPosition;
		}
	}

	/**
	 * Tab taps move the pager and highlight the tab directly. Today acts on the current page.
	 * Bottom confirms, close cancels, and add asks the host to create a category.
	 */
	private View.OnClickListener mPagerListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.pager_tab_calendar:
					setCurrentInflateItem(0);
					SelectedTabCalendar();
					break;
				case R.id.pager_tab_time:
					setCurrentInflateItem(1);
					SelectedTabTime();
					break;
				case R.id.pager_tab_weather:
					setCurrentInflateItem(2);
					SelectedTabWeather();
					break;
				case R.id.pager_tab_category:
					setCurrentInflateItem(3);
					SelectedTabCategory();
					break;
				case R.id.pager_today:
					// Pages 2 and 3 hide the Today button, so only 0 and 1 are handled.
					int position = mAdapter.currentPosition();
					switch (position) {
						case 0:
							// Today resets the selection to the current date and builds a fresh
							// calendar, because PagerCalendarInitialised creates calendarMonth from the
							// current time.
							selectedGridDate = (String) DateFormat.format("yyyy-MM-dd",
									Calendar.getInstance());
							PagerCalendarInitialised();

							// Strips leading zeros from month and day, so "03" becomes "3" and
							// "07" becomes "7" before they reach setDateInfo.
							String[] separatedTime = selectedGridDate.split("-");
							String gridvalueMonth = separatedTime[1].replaceFirst(
									"^0*", "");
							String gridvalueDay = separatedTime[2].replaceFirst(
									"^0*", "");
							String gridYear = separatedTime[0];

							setDateInfo(gridYear, gridvalueMonth, gridvalueDay);

							break;
						case 1:
							// Clearing eTime makes initTime show oTime (and copy it back into
							// eTime) when the host had a time. Otherwise it starts the live clock.
							// Mode 0 makes a second Today press a no-op until the keypad or a
							// field tap changes the mode.
							if (setTimeMode != 0) {
								eTime = "";
								initTime();
								setTimeMode = 0;
							}

							break;
					}

					break;
				case R.id.pager_bottom:
					// Confirms: stops the clock and dismisses with isCancel still false, so
					// SetPagerData applies the edits.
					if (mTimer != null) {
						mTimer.cancel();
					}
					dismiss();
					break;
				case R.id.pager_close:
					// SetPagerData then skips all write-back but still clears the selection and
					// stops the clock.
					isCancel=true;
					dismiss();
					break;
				case R.id.pager_add:
					switch (mode) {
						case 0:
							((POPdiary) c).PagerAddCategory();
							break;
						case 1:
							((SharedDiary) c).PagerAddCategory();
							break;
					}
					getWindow().setWindowAnimations(R.style.DialogAnimationHold);
					break;
			}
		}
	};

	/**
	 * Today is shown on the calendar and time pages, Add only on the category page, and neither on
	 * the weather page.
	 */
	private void SelectedTabCalendar() {
		setSelectedTab(0);
		headerButtonVisibility(View.VISIBLE, View.GONE);
		pager_title.setText(c.getString(R.string.title_21));
	}

	private void SelectedTabTime() {
		setSelectedTab(1);
		headerButtonVisibility(View.VISIBLE, View.GONE);
		pager_title.setText(c.getString(R.string.title_25));
	}

	private void SelectedTabWeather() {
		setSelectedTab(2);
		headerButtonVisibility(View.GONE, View.GONE);
		pager_title.setText(c.getString(R.string.title_22));
	}

	private void SelectedTabCategory() {
		setSelectedTab(3);
		headerButtonVisibility(View.GONE, View.VISIBLE);
		pager_title.setText(c.getString(R.string.title_04));
	}

	// Set Header Button Visibility
	private void headerButtonVisibility(int visibleToday, int visibleAdd) {
		pager_today.setVisibility(visibleToday);
		pager_add.setVisibility(visibleAdd);
	}

	/**
	 * Exactly one tab ends up selected for index 0..3. Any other index deselects all four.
	 */
	private void setSelectedTab(int index) {
		ImageView[] tabImagesArray = {pager_tab_calendar, pager_tab_time,
				pager_tab_weather, pager_tab_category};
		for (int i = 0; i < 4; i++) {
			if (i == index) {
				tabImagesArray[i].setSelected(true);
			} else {
				tabImagesArray[i].setSelected(false);
			}
		}
	}

	/**
	 * Binds the time display and its three tap targets, then shows the starting time and wires the
	 * keypad.
	 */
	private void PagerTime(View v) {
		time_hour = v.findViewById(R.id.pager_time_hour);
		time_op = v.findViewById(R.id.pager_time_op);
		time_min = v.findViewById(R.id.pager_time_min);
		time_ampm = v.findViewById(R.id.pager_time_ampm);

		// Stops the clock, marks the hour as the field being edited, and stores the shown time.
		// Tapping while the live clock runs therefore fixes the current time into eTime.
		time_hour.setOnClickListener(view -> {
			if (mTimer != null) {
				mTimer.cancel();
			}

			time_hour.setTextColor(themeColor);
			time_min.setTextColor(blackColor);
			setTimeMode = 1;
			isTime = true;
			time_op.setVisibility(View.VISIBLE);
			SetTimeData();
		});

		time_min.setOnClickListener(view -> {
			if (mTimer != null) {
				mTimer.cancel();
			}

			time_min.setTextColor(themeColor);
			time_hour.setTextColor(blackColor);
			setTimeMode = 2;
			isTime = true;
			time_op.setVisibility(View.VISIBLE);

			// Keeps the display convention of the time_06 half, the label the clock uses before
			// noon, which writes its first hour as "00". The other half writes its first hour as
			// "12", so the hour is swapped to match before it is stored.
			if (time_ampm.getText().toString().equals(c.getString(R.string.time_06))) {
				if (time_hour.getText().toString().equals("12")) {
					time_hour.setText("00");
				}
			} else {
				if (time_hour.getText().toString().equals("00")) {
					time_hour.setText("12");
				}
			}

			SetTimeData();
		});

		// Flips between the two halves. Hour "00" becomes "12" and the reverse so the convention
		// holds, and mode 3 makes the next digit restart hour entry.
		time_ampm.setOnClickListener(view -> {
			if (mTimer != null) {
				mTimer.cancel();
			}

			setTimeMode = 3;

			time_op.setVisibility(View.VISIBLE);

			if (TextUtils.isEmpty(oTime) && TextUtils.isEmpty(eTime)) {

				time_hour.setText(time_hour.getText().toString());
				time_min.setText(time_min.getText().toString());
			}

			if (time_ampm.getText().toString().equals(c.getString(R.string.time_06))) {
				time_ampm.setText(c.getString(R.string.time_07));
				time_ampm.setBackgroundResource(R.drawable.rounded_grey_n);

				if (time_hour.getText().toString().equals("00")) {
					time_hour.setText("12");
				}
			} else {
				time_ampm.setText(c.getString(R.string.time_06));
				time_ampm.setBackgroundResource(R.drawable.rounded_line_grey);

				if (time_hour.getText().toString().equals("12")) {
					time_hour.setText("00");
				}
			}

			SetTimeData();
		});

		initTime();
		initKeyboard(v);
	}

	/**
	 * Runs on the Timer's background thread and only posts the update, since the views must be
	 * changed on the main thread.
	 */
	private class MainTimerTask extends TimerTask {
		public void run() {
			mHandler.post(mUpdateTimeTask);
		}
	}

	/**
	 * Live clock tick. Now is formatted as "HH:hh:mm": the 24-hour field picks the half and the
	 * 12-hour field is shown. For example, 00:15 gives "00:12:15", shown as "00" and "15" in the
	 * time_06 half, while 13:05 shows "01" and "05". It never writes eTime.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		boolean isOp = false;

		public void run() {
		Date d = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:hh:mm", Locale.US);
		String curTime = dateFormat.format(d);

		String[] newCurTime = curTime.split(":");

		if (Integer.parseInt(newCurTime[0]) < 12) {
			// 오전

			time_ampm.setText(c.getString(R.string.time_06));
			time_ampm.setBackgroundResource(R.drawable.rounded_line_grey);

			if (newCurTime[1].equals("12")) {
				newCurTime[1] = "00";
			}

		} else {
			// 오후

			time_ampm.setText(c.getString(R.string.time_07));
			time_ampm.setBackgroundResource(R.drawable.rounded_grey_n);
		}

		time_hour.setText(newCurTime[1]);
		time_min.setText(newCurTime[2]);

		time_hour.setTextColor(blackColor);
		time_min.setTextColor(blackColor);

		// Toggles the separator each 500 ms tick, so it blinks once per second while the clock
		// runs.
		if (isOp) {
			time_op.setVisibility(View.INVISIBLE);
			isOp = false;
		} else {
			time_op.setVisibility(View.VISIBLE);
			isOp = true;
		}
	}
	};

	/**
	 * Three cases. An edited time is shown with the field being edited highlighted. Otherwise a
	 * saved original time is shown and adopted as eTime. With neither, the clock starts at once
	 * and ticks every 500 ms.
	 */
	private void initTime() {
		if (!TextUtils.isEmpty(eTime)) {

			if (mTimer != null) {
				mTimer.cancel();
			}

			time_op.setVisibility(View.VISIBLE);
			SetTimeText(eTime);

			switch (setTimeMode) {
				case 1:
					time_hour.setTextColor(themeColor);
					time_min.setTextColor(blackColor);
					break;
				case 2:
					time_hour.setTextColor(blackColor);
					time_min.setTextColor(themeColor);
					break;
				default:
					time_hour.setTextColor(blackColor);
					time_min.setTextColor(blackColor);
					break;
			}
		} else if (!TextUtils.isEmpty(oTime)) {
			SetTimeText(oTime);
			eTime = oTime;

			time_hour.setTextColor(blackColor);
			time_min.setTextColor(blackColor);
		} else {
			if (mTimer != null) {
				mTimer.cancel();
			}

			// A cancelled Timer cannot be scheduled again, so every start builds a new Timer and
			// task.
			timerTask = new MainTimerTask();
			mTimer = new Timer();
			mTimer.schedule(timerTask, 0, 500);

			time_hour.setTextColor(blackColor);
			time_min.setTextColor(blackColor);
		}

	}

	/**
	 * Shows a 24-hour "HH:mm" value in the three fields. For example, "00:40" becomes the morning
	 * marker, "12", "40", and the hour is rewritten to "00" when the marker equals the time_06
	 * text.
	 */
	private void SetTimeText(String time) {
		String newTime = ConvertTo12hour(time);
		String[] separatedTime = newTime.split(":");

		time_ampm.setText(separatedTime[0]);

		if (time_ampm.getText().toString().equals(c.getString(R.string.time_06))) {
			time_ampm.setBackgroundResource(R.drawable.rounded_line_grey);

			if (separatedTime[1].equals("12")) {
				separatedTime[1] = "00";
			}

		} else {
			time_ampm.setBackgroundResource(R.drawable.rounded_grey_n);
		}

		time_hour.setText(separatedTime[1]);
		time_min.setText(separatedTime[2]);
	}

	/**
	 * Turns "HH:mm" into "marker:hh:mm". Korean and Japanese use the default locale's markers and
	 * everything else uses US markers. Returns an empty string when the input does not parse.
	 */
	private String ConvertTo12hour(String time) {
		SimpleDateFormat inFormat = new SimpleDateFormat("HH:mm", Locale.US);

		// Text to Date
		SimpleDateFormat outFormat = null;

		if (Utils.language.equals("ko") || Utils.language.equals("ja")) {
			outFormat = new SimpleDateFormat("aa:hh:mm", Locale.getDefault());
		} else {
			outFormat = new SimpleDateFormat("aa:hh:mm", Locale.US);
		}

		String goal = "";
		try {
			goal = outFormat.format(inFormat.parse(time));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return goal;
	}

	/**
	 * Reverses ConvertTo12hour. It must use the same locale choice so that the marker text parses
	 * back. For example, a US "PM:07:05" gives "19:05". Returns an empty string on a parse
	 * failure.
	 */
	private String ConvertTo24hour(String time) {
		// Date to Text
		SimpleDateFormat inFormat = null;

		if (Utils.language.equals("ko") || Utils.language.equals("ja")) {
			inFormat = new SimpleDateFormat("aa:hh:mm", Locale.getDefault());
		} else {
			inFormat = new SimpleDateFormat("aa:hh:mm", Locale.US);
		}

		SimpleDateFormat outFormat = new SimpleDateFormat("HH:mm", Locale.US);

		String goal = "";
		try {
			goal = outFormat.format(inFormat.parse(time));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return goal;
	}

	/**
	 * Wires the ten digit keys of the time page to appendNumber.
	 */
	private void initKeyboard(View v) {
		time0 = v.findViewById(R.id.time0);
		time1 = v.findViewById(R.id.time1);
		time2 = v.findViewById(R.id.time2);
		time3 = v.findViewById(R.id.time3);
		time4 = v.findViewById(R.id.time4);
		time5 = v.findViewById(R.id.time5);
		time6 = v.findViewById(R.id.time6);
		time7 = v.findViewById(R.id.time7);
		time8 = v.findViewById(R.id.time8);
		time9 = v.findViewById(R.id.time9);

		time0.setOnClickListener(view -> appendNumber("0"));
		time1.setOnClickListener(view -> appendNumber("1"));
		time2.setOnClickListener(view -> appendNumber("2"));
		time3.setOnClickListener(view -> appendNumber("3"));
		time4.setOnClickListener(view -> appendNumber("4"));
		time5.setOnClickListener(view -> appendNumber("5"));
		time6.setOnClickListener(view -> appendNumber("6"));
		time7.setOnClickListener(view -> appendNumber("7"));
		time8.setOnClickListener(view -> appendNumber("8"));
		time9.setOnClickListener(view -> appendNumber("9"));
	}

	private TextView time0;
	private TextView time1;
	private TextView time2;
	private TextView time3;
	private TextView time4;
	private TextView time5;
	private TextView time6;
	private TextView time7;
	private TextView time8;
	private TextView time9;

	/**
	 * Types a digit into the hour or minute, keeping a valid two-digit value, and then re-stores
	 * eTime.
	 */
	private void appendNumber(String digit) {

		if (mTimer != null) {
			mTimer.cancel();
		}

		// When neither hour nor minute is being edited, entry restarts at the hour with "00".
		if (setTimeMode == 0 || setTimeMode == 3 || setTimeMode == 5) {
			setTimeMode = 1;
			time_op.setVisibility(View.VISIBLE);
			time_hour.setText("00");
			time_hour.setTextColor(themeColor);
			time_min.setTextColor(blackColor);
		}

		switch (setTimeMode) {
			case 1:
				String cur_hour = "00";

				// Right after a field tap the shown value is ignored, so the first digit replaces
				// it.
				if (isTime) {
					isTime = false;
				} else {
					cur_hour = time_hour.getText().toString();
				}

				String hourTens = cur_hour.substring(0, 1);
				String hourUnits = cur_hour.substring(1);

				// Only a leading "01" can take a second digit: 0, 1 or 2 give "10", "11" or "12".
				// Anything else restarts as "0" plus the digit, so pressing 1 then 5 shows "05"
				// and a third key after "12" starts over.
				if (hourTens.equals("0")) {
					if (hourUnits.equals("1")) {
						if (digit.equals("0") || digit.equals("1") || digit.equals("2")) {
							time_hour.setText(hourUnits + digit);
						} else {
							time_hour.setText("0" + digit);
						}
					} else {
						time_hour.setText("0" + digit);
					}
				} else if (hourTens.equals("1")) {
					time_hour.setText("0" + digit);
				}
				break;
			case 2:

				String cur_min = "00";

				if (isTime) {
					isTime = false;
				} else {
					cur_min = time_min.getText().toString();
				}

				String minTens = cur_min.substring(0, 1);
				String minUnits = cur_min.substring(1);

				int minTensValue = Integer.parseInt(minTens);
				int minUnitsValue = Integer.parseInt(minUnits);

				// A units digit of 0 to 5 shifts left to become the tens digit: "05" plus 3 gives
				// "53". A units digit of 6 to 9, or a filled value "10" to "59", restarts as "0"
				// plus the digit. Two keys therefore always give 00 to 59.
				if (minTensValue == 0) {
					if (minUnitsValue < 6) {
						time_min.setText(minUnits + digit);
					} else {
						time_min.setText("0" + digit);
					}
				} else if (minTensValue > 0 && minTensValue < 6) {
					time_min.setText("0" + digit);
				}
				break;
		}

		SetTimeData();
	}

	/**
	 * Rebuilds eTime from what is shown. For example, the morning marker with "00" and "30" gives
	 * "00:30".
	 */
	private void SetTimeData() {
		String hour = time_hour.getText().toString();
		String min = time_min.getText().toString();
		String ampm = time_ampm.getText().toString();
		String strTime = ampm + ":" + hour + ":" + min;
		eTime = ConvertTo24hour(strTime);
	}

	/**
	 * Preselects the weather whose tag matches and installs click handlers on each icon. Every
	 * ImageView cell and the header image need a tag, since their tags are read with toString.
	 */
	private void PagerWeather(View v) {
		TableLayout weather_table = v.findViewById(R.id.popup_weather_content);

		// 초기 날씨 Tag 체크 돌리기
		// a weather picked earlier in this dialog wins over the header's
		String weatherTag = TextUtils.isEmpty(weatherStr) ? iv_weather.getTag().toString() : weatherStr;
		int rowCount = weather_table.getChildCount();

		// The labelled break stops both loops at the first matching icon.
		outerloop:
		for (int i = 0; i < rowCount; i++) {
			View row = weather_table.getChildAt(i);
			if (row instanceof TableRow) {
				TableRow tableRow = (TableRow) row;
				int cellCount = tableRow.getChildCount();

				for (int j = 0; j < cellCount; j++) {
					View cell = tableRow.getChildAt(j);
					if (cell instanceof ImageView) {
						ImageView iv = (ImageView) cell;
						if (iv.getTag().toString().equals(weatherTag)) {
							iv.setSelected(true);
							ThemeUtils.SelectedRingCircleColor(c, iv);
							break outerloop;
						}
					}
				}
			}
		}

		// 날씨 테이블을 돌면서 안에 있는 ImageView 만 클릭리스너를 달아준다
		for (int i = 0; i < weather_table.getChildCount(); i++) {
			View row = weather_table.getChildAt(i);
			if (row instanceof TableRow) {
				TableRow tableRow = (TableRow) row;
				int cellCount = tableRow.getChildCount();

				for (int j = 0; j < cellCount; j++) {
					View cell = tableRow.getChildAt(j);
					if (cell instanceof ImageView) {
						// A click clears every selected icon in the table, then rings the clicked
						// one. The pick is kept in weatherStr; the diary's weather tag and image
						// change only in SetPagerData, so pager_close keeps the old weather.
						cell.setOnClickListener(clicked -> {

                            // Old 선택된 것 배경 없애주기
                            for (int i1 = 0; i1 < weather_table.getChildCount(); i1++) {
                                View otherRow = weather_table.getChildAt(i1);
                                if (otherRow instanceof TableRow) {
                                    TableRow otherTableRow = (TableRow) otherRow;
                                    int otherCellCount = otherTableRow.getChildCount();

                                    for (int j1 = 0; j1 < otherCellCount; j1++) {
                                        View otherCell = otherTableRow.getChildAt(j1);
                                        if (otherCell instanceof ImageView) {
                                            ImageView otherIcon = (ImageView) otherCell;
                                            if (otherIcon.isSelected()) {
                                                otherIcon.setSelected(false);
                                                otherIcon.setBackgroundResource(0);
                                            }
                                        }
                                    }
                                }
                            }

                            // 새롭게 선택된 것 테두리 만들기
                            ImageView iv = (ImageView) clicked;
                            iv.setSelected(true);
                            ThemeUtils.SelectedRingCircleColor(c, iv);

                            // The tag doubles as the drawable name that SetPagerData resolves for
                            // the header image.
                            weatherStr = iv.getTag().toString();
                        });
					}
				}
			}
		}

	}

	/**
	 * Reloads the categories from the database on each build and sets the adapter's share mode
	 * from the dialog mode. A tap stores the chosen category for SetPagerData.
	 */
	private void PagerCategory(View v) {
		pagerCategoryArray = Utils.db.getAllCategoryPos();

		GridView gv = v.findViewById(R.id.popup_category_grid);

		pagerCategoryAdapter = new PagerCategoryAdapter(c,
				R.layout.pager_category_item, pagerCategoryArray);

		switch (mode) {
			case 0:
				pagerCategoryAdapter.setShareMode(false);
				break;
			case 1:
				pagerCategoryAdapter.setShareMode(true);
				break;
		}

		gv.setAdapter(pagerCategoryAdapter);

		gv.setOnItemClickListener((parent, view, position, id) -> {
            // 카테고리 클릭 정보값 인스턴스 초기화
            category = Utils.db.getCategory(pagerCategoryArray
                    .get(position).getId());

            // 갯수만큼 돌려서
            for (int i = 0; i < parent.getChildCount(); i++) {
                // 부모 레이아웃
                ViewGroup viewGroup = (ViewGroup) parent
                        .getChildAt(i);
                // 자식 첫번째 이미지 가져오기
                View image = viewGroup.getChildAt(0);

                if (image instanceof ImageView) {
                    // 배경 전부 없애주기
                    image.setBackgroundResource(0);
                }
            }

            // 자식 첫번째 이미지 가져오기
            View firstChild = ((ViewGroup) view).getChildAt(0);

            if (firstChild instanceof ImageView) {
                // 해당 이미지 배경 만들기
                ImageView iv = (ImageView) firstChild;
                ThemeUtils.SelectedRingColor(c, iv);
            }
        });
	}

	/**
	 * Builds the calendar page. A missing selection is seeded from the header, zero-padded so that
	 * month "3" and day "7" become "-03-07". The grid is then moved to the header's year and
	 * month.
	 */
	private void PagerCalendar(View v) {
		pager_calendar_view = v;

		String year = tv_year.getText().toString();

		if (TextUtils.isEmpty(selectedGridDate)) {
			String day = tv_day.getText().toString();

			if (day.length() == 1) {
				day = "0" + tv_day.getText().toString();
			}

			String month = tv_month.getText().toString();

			if (month.length() == 1) {
				month = "0" + tv_month.getText().toString();
			}

			dateStr = year + "-" + month + "-" + day;
			selectedGridDate = dateStr;
		}

		// This also rebinds current and betweenDay and shows the selection's date info.
		PagerCalendarInitialised();

		// calendarMonth starts at the current date in PagerCalendarInitialised; only the year and month
		// are moved to the one shown in the header.
		calendarMonth.set(Calendar.YEAR, Integer.parseInt(year));
		calendarMonth.set(Calendar.MONTH, Integer.parseInt(tv_month.getText()
				.toString()) - 1);

		refreshCalendar();
	}

	/**
	 * Creates a new calendarMonth and a new adapter on every call, and re-binds the header, arrows and
	 * grid listeners to them.
	 */
	private void PagerCalendarInitialised() {
		if (Utils.isKoJaLanguage()) {
			calendarMonth = (GregorianCalendar) GregorianCalendar.getInstance(
					TimeZone.getDefault(), Locale.getDefault());
		} else {
			calendarMonth = (GregorianCalendar) GregorianCalendar.getInstance(
					TimeZone.getDefault(), Locale.US);
		}

		calendarAdapter = new PagerCalendarAdapter(c, calendarMonth);
		calendarAdapter.setSharedMode(false);

		GridView gridView = pager_calendar_view
				.findViewById(R.id.pager_calendar_gridview);

		gridView.setAdapter(calendarAdapter);

		current = pager_calendar_view
				.findViewById(R.id.pager_calendar_current);

		betweenDay = pager_calendar_view
				.findViewById(R.id.pager_calendar_betweenDay);

		ImageView previous = pager_calendar_view
				.findViewById(R.id.pager_calendar_previous);

		ImageView next = pager_calendar_view
				.findViewById(R.id.pager_calendar_next);

		switch (Utils.language) {
			case "ko":
				df_calYM = new SimpleDateFormat("yyyy.MM", Locale.KOREA);
				break;
			case "ja":
				df_calYM = new SimpleDateFormat("yyyy.MM", Locale.JAPAN);
				break;
			default:
				df_calYM = new SimpleDateFormat("MMM yyyy", Locale.US);
				break;
		}

		current.setText(df_calYM.format(calendarMonth.getTime()));

		String[] separatedTime = selectedGridDate.split("-");
		String gridvalueMonth = separatedTime[1].replaceFirst("^0*", "");
		String gridvalueDay = separatedTime[2].replaceFirst("^0*", "");
		String gridvalueYear = separatedTime[0];

		setDateInfo(gridvalueYear, gridvalueMonth, gridvalueDay);

		// Opens a month picker at the shown year and month, with the month passed as 1 to 12.
		current.setOnClickListener(v -> {
            mMonthPicker = new MonthPicker(
                    c,
                    calendarMonth.get(GregorianCalendar.YEAR),
                    calendarMonth.get(GregorianCalendar.MONTH) + 1,
                    cancelMonthClickListener, setMonthClickListener, 6);

            mMonthPicker.show();
        });

		previous.setOnClickListener(v -> {
			setPreviousMonth();
			refreshCalendar();
		});

		// A long press on either arrow moves a whole year, keeping the month.
		previous.setOnLongClickListener(v -> {
			calendarMonth.set(GregorianCalendar.YEAR, calendarMonth.get(GregorianCalendar.YEAR) - 1);
			refreshCalendar();
			return true;
		});

		next.setOnClickListener(v -> {
			setNextMonth();
			refreshCalendar();
		});

		next.setOnLongClickListener(v -> {
			calendarMonth.set(GregorianCalendar.YEAR, calendarMonth.get(GregorianCalendar.YEAR) + 1);
			refreshCalendar();
			return true;
		});

		gridView.setOnItemClickListener((parent, view, position, id) -> {
            ((PagerCalendarAdapter) parent.getAdapter()).setSelected(view);
            // dayString holds one "yyyy-MM-dd" string per grid cell, in the same order as the cell
            // positions.
            selectedGridDate = PagerCalendarAdapter.dayString.get(position);
            String[] separatedDate = selectedGridDate.split("-");
            // day without leading zeros
            String gridvalue = separatedDate[2].replaceFirst("^0*", "");

            // a tap on a day of the previous or next month moves the calendar there
            if ((Integer.parseInt(gridvalue) > 10) && (position < 8)) {
                // For example, a 29 in cell 3 belongs to the month before, and a 2 in cell 33
                // belongs to the month after.
                setPreviousMonth();
                refreshCalendar();

            } else if ((Integer.parseInt(gridvalue) < 7)
                    && (position > 28)) {
                setNextMonth();
                refreshCalendar();

            }
            ((PagerCalendarAdapter) parent.getAdapter()).setSelected(view);

            String selectedMonth = separatedDate[1].replaceFirst(
                    "^0*", "");
            String selectedDay = separatedDate[2].replaceFirst("^0*",
                    "");
            String gridYear = separatedDate[0];

            // The date info is refreshed for the tapped day, even when the grid has moved to
            // another month.
            setDateInfo(gridYear, selectedMonth, selectedDay);
        });
	}

	/**
	 * The adapter was given this same calendarMonth. Each change to it is followed by refreshDays,
	 * a redraw and a new month title.
	 */
	private void refreshCalendar() {
		calendarAdapter.refreshDays();
		calendarAdapter.notifyDataSetChanged();
		current.setText(df_calYM.format(calendarMonth.getTime()));
	}

	/**
	 * January wraps to December of the year before, on day 1. Other months step back by one.
	 */
	private void setPreviousMonth() {
		if (calendarMonth.get(GregorianCalendar.MONTH) == calendarMonth
				.getActualMinimum(GregorianCalendar.MONTH)) {
			calendarMonth.set(calendarMonth.get(GregorianCalendar.YEAR) - 1,
					calendarMonth.getActualMaximum(GregorianCalendar.MONTH), 1);
		} else {
			calendarMonth.set(GregorianCalendar.MONTH,
					calendarMonth.get(GregorianCalendar.MONTH) - 1);
		}
	}

	/**
	 * December wraps to January of the next year, on day 1. Other months step forward by one.
	 */
	private void setNextMonth() {
		if (calendarMonth.get(GregorianCalendar.MONTH) == calendarMonth
				.getActualMaximum(GregorianCalendar.MONTH)) {
			calendarMonth.set(calendarMonth.get(GregorianCalendar.YEAR) + 1,
					calendarMonth.getActualMinimum(GregorianCalendar.MONTH), 1);
		} else {
			calendarMonth.set(GregorianCalendar.MONTH,
					calendarMonth.get(GregorianCalendar.MONTH) + 1);
		}
	}

	/**
	 * Counts whole days from the selected date to today, both parsed at local midnight. Rounding
	 * absorbs a daylight-saving hour. For example, yesterday gives 1 (time_10), today 0 (time_11),
	 * tomorrow -1 (time_12), five days ago time_08 with 5, and three days ahead time_09 with 3.
	 */
	private String setBetweenDays() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Calendar oCal = Calendar.getInstance(); // 오늘 날자 가져오기
		Date oDate = null;
		Date eDate = null;

		try {

			eDate = sdf.parse(selectedGridDate);
			oDate = sdf.parse(sdf.format(oCal.getTime()));

		} catch (ParseException e) {
			e.printStackTrace();
		}

		int diffDay = (int) Math.round((oDate.getTime() - eDate.getTime()) / (double) DateUtils.DAY_IN_MILLIS);

		if (diffDay > 1) {
			return String.format(Locale.US, c.getString(R.string.time_08), diffDay);
		} else  {
			if (diffDay == 1) {
				return c.getString(R.string.time_10);
			} else if (diffDay == 0) {
				return c.getString(R.string.time_11);
			} else if (diffDay == -1) {
				return c.getString(R.string.time_12);
			} else if (diffDay < -1) {
				return String.format(Locale.US, c.getString(R.string.time_09), -diffDay);
			} else {
				return "";
			}
		}
	}

	/**
	 * Builds the line under the calendar from the day distance, an optional holiday name and an
	 * optional lunar date, each joined with " / ". Holidays are matched on selectedGridDate, and
	 * the three arguments feed only the lunar date.
	 */
	private void setDateInfo(String gridvalueYear, String gridvalueMonth, String gridvalueDay) {
		String dateInfo = setBetweenDays();
		String holidayStr = "";

		// 1. Holiday
		if (Utils.pref.getBoolean("HOLIDAY", false)) {
			// 한국 공휴일
			if (!Utils.koholidaysDate.isEmpty()) {
				for (int j = 0; j < Utils.koholidaysDate.size(); j++) {
					if (selectedGridDate.equals(Utils.koholidaysDate.get(j))) {
						holidayStr = Utils.koholidaysName.get(j);
						break;
					}
				}
			}

			// A Japanese match replaces a Korean one for the same date.
			if (!Utils.jaholidaysDate.isEmpty()) {
				// 일본 공휴일
				for (int j = 0; j < Utils.jaholidaysDate.size(); j++) {
					if (selectedGridDate.equals(Utils.jaholidaysDate.get(j))) {
						holidayStr = Utils.jaholidaysName.get(j);
						break;
					}
				}
			}

			// The remaining list is checked only when neither of the first two matched.
			if (!Utils.holidaysDate.isEmpty() && (holidayStr == null || holidayStr.length() == 0)) {
				// 기타 공휴일
				for (int j = 0; j < Utils.holidaysDate.size(); j++) {
					if (selectedGridDate.equals(Utils.holidaysDate.get(j))) {
						holidayStr = Utils.holidaysName.get(j);
						break;
					}
				}
			}

			if (!TextUtils.isEmpty(holidayStr)) {
				dateInfo += " / " + holidayStr;
			}
		}

		// 2. 음력
		if (Utils.pref.getBoolean("LUNAR", false)) {
			String lunarDate = LunarCalendar(Integer.parseInt(gridvalueYear), Integer.parseInt(gridvalueMonth) - 1, Integer.parseInt(gridvalueDay));
			dateInfo += " / " + lunarDate;
		}

		betweenDay.setText(dateInfo);
	}

	// 음력
	private String LunarCalendar(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		ChineseCalendar mChineseCalendar = new ChineseCalendar();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);

		mChineseCalendar.setTimeInMillis(cal.getTimeInMillis());
		mChineseCalendar.get(ChineseCalendar.EXTENDED_YEAR);
		int lunarMonth = mChineseCalendar.get(ChineseCalendar.MONTH) + 1;
		int lunarDay = mChineseCalendar.get(ChineseCalendar.DAY_OF_MONTH);

		return lunarMonth + "." + lunarDay;
	}

	private MonthPicker mMonthPicker;

	/**
	 * Dismissing the picker leaves the shown month unchanged.
	 */
	private View.OnClickListener cancelMonthClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mMonthPicker.dismiss();
		}
	};

	private android.view.View.OnClickListener setMonthClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Applies the picked year and month to the grid, then redraws it before closing the
			// picker.
			calendarMonth.set(GregorianCalendar.YEAR, mMonthPicker.selectedYear);
			calendarMonth.set(GregorianCalendar.MONTH, mMonthPicker.selectedMonth);
			refreshCalendar();
			mMonthPicker.dismiss();
		}
	};

	/**
	 * Refills the category grid after the host has added a category. It needs the category page to
	 * have been built, because it uses pagerCategoryAdapter.
	 */
	public void AddPagerCategory() {
		pagerCategoryArray = Utils.db.getAllCategoryPos();
		// The adapter's contents are cleared and refilled, so the grid shows exactly the reloaded
		// list.
		pagerCategoryAdapter.clear();
		// add collection to adapter and then notify change.
		pagerCategoryAdapter.addAll(pagerCategoryArray);
		pagerCategoryAdapter.notifyDataSetChanged();

		Utils.showToast(c, c.getString(R.string.category_16));
	}

	/**
	 * Applies the edits to the host unless the dialog was closed with the close button. It then
	 * always clears the static date selection and stops the clock.
	 */
	public void SetPagerData() {
		if (!isCancel) {
			// An empty eTime, such as while the live clock was only displaying, leaves the host's
			// time unchanged.
			if (!TextUtils.isEmpty(eTime)) {
				if (mode == 0) {
					Utils.eTime = eTime;
				} else {
					SharedDiary.eTime = eTime;
				}
			}

			if (!TextUtils.isEmpty(weatherStr)) {
				// The weather tag is resolved as a drawable name in this package.
				int img = c.getResources().getIdentifier(weatherStr, "drawable", c.getPackageName());

				// 날씨 이미지 교체
				iv_weather.setImageResource(img);

				// 날씨 이미지 변수 교체
				iv_weather.setTag(weatherStr);
			}

			if (category != null) {
				int imgCategory = c.getResources().getIdentifier(category.getCategoryImage(), "drawable", c.getPackageName());
				iv_category.setImageResource(imgCategory);

				// The category color is a hex string, painted as the icon's circle.
				((CircleImageView) iv_category).setSolidColor(category.getCategoryColor());
				iv_category.invalidate();

				// The chosen category's id goes to the static field of whichever host opened the
				// dialog.
				if (mode == 0) {
					Utils.categoryId = category.getId();
				} else if (mode == 1) {
					SharedDiary.categoryId = category.getId();
				}
			}

			if (!TextUtils.isEmpty(selectedGridDate)) {
				// The header is only rewritten when the selection differs from the date it was
				// seeded from.
				if (!dateStr.equals(selectedGridDate)) {
					String[] separatedTime = selectedGridDate.split("-");
					String month = separatedTime[1].replaceFirst("^0*", "");
					String day = separatedTime[2].replaceFirst("^0*", "");
					String year = separatedTime[0];

					tv_month.setText(month);
					tv_day.setText(day);
					tv_year.setText(year);

					Calendar calendar = Calendar.getInstance();
					calendar.set(Integer.parseInt(separatedTime[0]), Integer.parseInt(separatedTime[1]) - 1, Integer.parseInt(separatedTime[2]));

					// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so i - 1 picks a row of
					// Week 0 to 6. The language picks the column.
					int i = calendar.get(Calendar.DAY_OF_WEEK);

					switch (Utils.language) {
						case "ko":
							tv_week.setText(PathUtils.Week[i - 1][0]);
							break;
						case "ja":
							tv_week.setText(PathUtils.Week[i - 1][1]);
							break;
						default:
							tv_week.setText(PathUtils.Week[i - 1][2]);
							break;
					}

					switch (i - 1) {
						case 0:// 일요일
							tv_month.setTextColor(redColor);
							tv_day.setTextColor(redColor);
							break;
						case 6:// 토요일
							tv_month.setTextColor(blueColor);
							tv_day.setTextColor(blueColor);
							break;
						default:// 나머지
							tv_month.setTextColor(blackColor);
							tv_day.setTextColor(blackColor);
							break;
					}

					// Korean or Japanese holidays override the weekday color with red. Dates that
					// match only the third holiday list keep their weekday color.
					if (Utils.pref.getBoolean("HOLIDAY", false)) {
						// 한국 공휴일
						if (!Utils.koholidaysDate.isEmpty()) {
							for (int j = 0; j < Utils.koholidaysDate.size(); j++) {
								if (selectedGridDate.equals(Utils.koholidaysDate.get(j))) {
									tv_month.setTextColor(redColor);
									tv_day.setTextColor(redColor);
									break;
								}
							}
						}

						if (!Utils.jaholidaysDate.isEmpty()) {
							// 일본 공휴일
							for (int j = 0; j < Utils.jaholidaysDate.size(); j++) {
								if (selectedGridDate.equals(Utils.jaholidaysDate.get(j))) {
									tv_month.setTextColor(redColor);
									tv_day.setTextColor(redColor);
									break;
								}
							}
						}
					}
				}
			}
		}

		// Emptying the static selection makes the next dialog seed its date from the header again.
		selectedGridDate = "";

		if (mTimer != null) {
			mTimer.cancel();
		}

		// Drops a clock update that is already posted but not yet run, so the views stop changing.
		mHandler.removeCallbacks(mUpdateTimeTask);
	}
}
