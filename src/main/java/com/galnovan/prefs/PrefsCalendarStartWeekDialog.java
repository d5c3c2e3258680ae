/*
 * Shows a radio group preset from the passed start-week value, keeps startWeek in step with the
 * selection through a change listener, and records whether done was pressed. The caller reads
 * isDone and getStartWeek after dismissal.
 */
package com.galnovan.prefs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.galnovan.popdiary.R;

/**
 * First day of the calendar week: "Sunday", "Monday" or "Saturday", the values CalendarMonthView
 * reads from "startWeek". Only the done button counts (isDone); the caller saves the choice.
 */
public class PrefsCalendarStartWeekDialog extends Dialog implements View.OnClickListener {

	private boolean isDone;
	private String startWeek;

	public PrefsCalendarStartWeekDialog(Context context, String startWeek) {
		super(context, R.style.MaterialDialog);
		this.startWeek = startWeek;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_startweek_dialog);

		RadioGroup group = findViewById(R.id.sa_week_group);
		// startWeek must not be null, since a switch on a null String throws. Any value other than
		// "Monday" or "Saturday" checks Sunday.
		switch (startWeek) {
			case "Monday":
				group.check(R.id.sa_week_monday);
				break;
			case "Saturday":
				group.check(R.id.sa_week_saturday);
				break;
			default:
				group.check(R.id.sa_week_sunday);
				break;
		}
		// Attached after the initial check, so getStartWeek returns the passed value unchanged
		// until the user picks another button.
		group.setOnCheckedChangeListener((g, checkedId) -> {
			if (checkedId == R.id.sa_week_monday) {
				startWeek = "Monday";
			} else if (checkedId == R.id.sa_week_saturday) {
				startWeek = "Saturday";
			} else {
				startWeek = "Sunday";
			}
		});

		findViewById(R.id.sa_week_done).setOnClickListener(this);
		findViewById(R.id.sa_week_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Cancel still dismisses but leaves isDone false, while startWeek may already hold a new
		// pick, so callers test isDone first.
		if (view.getId() == R.id.sa_week_done) {
			isDone = true;
		}
		dismiss();
	}

	public boolean isDone() {
		return isDone;
	}

	public String getStartWeek() {
		return startWeek;
	}
}
