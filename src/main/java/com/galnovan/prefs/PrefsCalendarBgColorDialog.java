/*
 * Shows a radio-button dialog for picking the calendar background type: "Bg", "Star" or "0". The
 * value passed in selects the starting button, and check changes update bgType. Only the done
 * button sets isDone before dismissing. The caller's dismiss listener then reads isDone and
 * getBgType.
 */
package com.galnovan.prefs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galnovan.popdiary.R;

public class PrefsCalendarBgColorDialog extends Dialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	
	/**
	 * This stays false on cancel or on any other dismissal, so the caller keeps the old value.
	 */
	private boolean isDone;
	private String bgType = "Bg";

	public PrefsCalendarBgColorDialog(Context context, String bgType) {
		super(context, R.style.MaterialDialog);
		
		this.bgType = bgType;
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_calendar_bgcolor_dialog);
		
		TextView doneButton = findViewById(R.id.prefs_bgcolor_done);
		TextView cancelButton = findViewById(R.id.prefs_bgcolor_cancel);
		
		doneButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		RadioGroup bgColorRadioGroup = findViewById(R.id.radiogroup_bgcolor);
		RadioButton radio01 = findViewById(R.id.radio201);
		RadioButton radio02 = findViewById(R.id.radio202);
		RadioButton radio03 = findViewById(R.id.radio203);
		
		// The listener is attached only after the stored type is checked, so the starting
		// selection does not go through onCheckedChanged. A stored value other than the three
		// leaves no button checked and bgType unchanged.
		bgColorRadioGroup.clearCheck();
		switch(bgType) {
		case "Bg":
			radio01.setChecked(true);
			break;
		case "Star":
			radio02.setChecked(true);
			break;
		case "0":
			radio03.setChecked(true);
			break;
		}
		
		bgColorRadioGroup.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int selectedId) {
		// Any other id, such as -1 after a cleared check, leaves bgType unchanged.
		if (selectedId == R.id.radio201) {
			bgType = "Bg";
		} else if (selectedId == R.id.radio202) {
			bgType = "Star";
		} else if (selectedId == R.id.radio203) {
			bgType = "0";
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.prefs_bgcolor_done) {
			isDone = true;
		}
		dismiss();
	}

	public String getBgType() {
		return bgType;
	}
	
	public boolean isDone() {
		return isDone;
	}
	
}
