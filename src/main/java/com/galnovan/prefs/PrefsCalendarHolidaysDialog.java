/*
 * Lists every name of R.array.sa_countries as a checkbox, checks those whose row index is among
 * the codes in the saved "CountryList" preference, and on done rebuilds that string from the
 * checked rows. The dialog writes no preference itself; the caller reads getCheckedCountry after
 * dismissal.
 */
package com.galnovan.prefs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.galnovan.popdiary.R;
import com.galnovan.utils.Utils;

import java.util.Arrays;
import java.util.List;

/**
 * Countries whose public holidays the calendar shows. Row i is country code i of
 * PrefsCalendar.getCountryUrl. getCheckedCountry gives the list in the "CountryList" form
 * "label_code_code…" (label: the checked names); without the done button it gives the saved list
 * unchanged.
 */
public class PrefsCalendarHolidaysDialog extends Dialog implements View.OnClickListener {

	private final Context context;
	private LinearLayout list;
	/**
	 * Null until done is pressed. Cancel and back leave it null, so getCheckedCountry falls back
	 * to the saved preference.
	 */
	private String checkedCountry;

	public PrefsCalendarHolidaysDialog(Context context) {
		super(context, R.style.MaterialDialog);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_holidays_dialog);

		// The first piece is the label, and subList skips it. The default value has no '_', so it
		// splits into one piece, codes is empty and no box starts checked.
		String[] saved = Utils.pref.getString("CountryList", "국가별 공휴일").split("_");
		List<String> codes = Arrays.asList(saved).subList(1, saved.length);
		String[] names = context.getResources().getStringArray(R.array.sa_countries);
		list = findViewById(R.id.sa_holidays_list);
		for (int code = 0; code < names.length; code++) {
			CheckBox box = new CheckBox(context);
			box.setText(names[code]);
			box.setChecked(codes.contains(String.valueOf(code)));
			list.addView(box);
		}

		findViewById(R.id.sa_holidays_done).setOnClickListener(this);
		findViewById(R.id.sa_holidays_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.sa_holidays_done) {
			StringBuilder label = new StringBuilder();
			StringBuilder codes = new StringBuilder();
			for (int code = 0; code < list.getChildCount(); code++) {
				CheckBox box = (CheckBox) list.getChildAt(code);
				if (box.isChecked()) {
					if (label.length() > 0) label.append(", ");
					label.append(box.getText());
					codes.append('_').append(code);
				}
			}
			// Example: rows 0 and 2 checked, named A and C, give "A, C_0_2". Nothing checked gives
			// the empty string, which is not null, so it replaces the saved list.
			checkedCountry = label.toString() + codes;
		}
		dismiss();
	}

	public String getCheckedCountry() {
		if (checkedCountry == null) return Utils.pref.getString("CountryList", "국가별 공휴일");
		return checkedCountry;
	}
}
