/*
 * Builds the day cells of a month grid with Sunday-first weeks, padded with the end of the
 * previous month and the start of the next so every row has seven cells. refreshDays fills the
 * shared dayString list with one yyyy-MM-dd string per cell. getView turns each string into a
 * numbered cell colored by weekday column, out-of-month state and optional holiday lists, and
 * marks today and PagerDialog.selectedGridDate. setSelected moves the highlight and restores the
 * previous cell from the color saved in its tag.
 */
package com.galnovan.popdiary;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class PagerCalendarAdapter extends BaseAdapter {
    private Context context;
    private GregorianCalendar month, pmonth; // calendar instances.
    private GregorianCalendar pmonthmaxset;
    /**
     * Static, and each constructor replaces it, so it holds the cells of the most recently built
     * adapter.
     */
    public static List<String> dayString;
    private DateFormat df_yyyyMMdd;
    /**
     * DAY_OF_WEEK of day 1, where 1 is Sunday and 7 is Saturday; day 1 sits at grid index firstDay
     * - 1.
     */
    private int firstDay;
    private boolean sharemode = false;
    /**
     * The cell that currently shows the highlight, kept so the next setSelected can undo it.
     */
    private View previousView;
    private String curentDateString;

    /**
     * month is the caller's calendar and is moved to day 1, with Sunday-first weeks, in place.
     * today is cloned first so the passed date stays available for the today marker.
     */
    public PagerCalendarAdapter(Context context, GregorianCalendar monthC) {
        this.context = context;
        dayString = new ArrayList<>();
        month = monthC;
        GregorianCalendar today = (GregorianCalendar) monthC.clone();
        month.set(GregorianCalendar.DAY_OF_MONTH, 1);
        // Weeks are counted as the grid draws them, from Sunday, whatever the locale's week.
        month.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
        month.setMinimalDaysInFirstWeek(1);
        
        df_yyyyMMdd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        curentDateString = df_yyyyMMdd.format(today.getTime());
        
        refreshDays();
    }

    @Override
    public int getCount() {
        return dayString.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return dayString.get(position);
    }

    @SuppressWarnings("ResourceAsColor")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if(view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each cell is a fixed 40dp square, converted to pixels for this display.
            int mCellSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());

            view = inflater.inflate(R.layout.pager_calendar_item, null);
            view.setLayoutParams(new AbsListView.LayoutParams(mCellSize, mCellSize));
        }
        
        TextView date = view.findViewById(R.id.pager_calendar_date);
        String day = dayString.get(position);
        String[] separatedTime = day.split("-");
        // Drops the leading zeros of the day part: "2023-06-05" shows as "5".
        String gridvalue = separatedTime[2].replaceFirst("^0*", "");
        
        String bcolor;
        // Cells before day 1 hold the previous month's last days, which are all above 1. Example:
        // with firstDay 5, positions 0 to 3 are grey and position 4 (day 1) is not.
        if(Integer.parseInt(gridvalue) > 1 && (position < firstDay)) {
	        bcolor = getHexStr(R.color.grey_c);
	        date.setClickable(false);
	        date.setFocusable(false);
        } else if(Integer.parseInt(gridvalue) < 7 && position > 28) {
	        bcolor = getHexStr(R.color.grey_c);
	        date.setClickable(false);
	        date.setFocusable(false);
        } else {
        	// Rows start on Sunday, so column 0 is Sunday (red) and column 6 is Saturday (blue).
        	if(position % 7 == 0) {
        		bcolor = getHexStr(R.color.red_c);
        	} else if(position % 7 == 6) {
        		bcolor = getHexStr(R.color.blue_c);
        	} else {
        		bcolor = getHexStr(R.color.black_c);
        	}
        	
        	// With HOLIDAY on, a non-red date that exactly matches a yyyy-MM-dd string in either
        	// holiday list also turns red.
        	if(Utils.pref.getBoolean("HOLIDAY", false) && !bcolor.equals(getHexStr(R.color.red_c))) {
        		if(!Utils.koholidaysDate.isEmpty()) {
	        		for(int i = 0; i < Utils.koholidaysDate.size(); i++) {
	        			if(day.equals(Utils.koholidaysDate.get(i))) {
	        				bcolor = getHexStr(R.color.red_c);
	        				break;
	        			}
	        		}
        		}
	        	if(!Utils.jaholidaysDate.isEmpty()) {
	        		for(int i = 0; i < Utils.jaholidaysDate.size(); i++) {
	        			if(day.equals(Utils.jaholidaysDate.get(i))) {
	        				bcolor = getHexStr(R.color.red_c);
	        				break;
	        			}
	        		}
	        	}
        	}
        }
        
        date.setTextColor(Color.parseColor(bcolor));
        // The tag keeps the hex color so setSelected can later restore this cell's text color.
        view.setTag(bcolor);
        date.setText(gridvalue);

        // Clears any highlight background left on a recycled cell before the selection is applied
        // again below.
        view.setBackgroundResource(0);
        
        if(day.length() == 1) {
            day = "0" + day;
        }
        
		ImageView calendar_today = view.findViewById(R.id.pager_calendar_today);
		
		if((day.length() > 0) && day.equals(curentDateString)) {
			calendar_today.setVisibility(View.VISIBLE);
		} else {
			calendar_today.setVisibility(View.INVISIBLE);
		}

		// The cell matching selectedGridDate is highlighted during binding, which also records it
		// as previousView.
		if(!TextUtils.isEmpty(PagerDialog.selectedGridDate)) {
	        if((day.length() > 0) && day.equals(PagerDialog.selectedGridDate)) {
				setSelected(view);
			}
		}
		
        return view;
    }
    
    /**
     * Undoes the previous highlight: the background is cleared, the text goes back to its tagged
     * color and the image back to circle_red. It then applies the theme circle to the new cell,
     * switches its text and image to the white_black variants and remembers the cell.
     */
    public View setSelected(View view) {
        if(previousView != null) {
            previousView.setBackgroundResource(0);
            
            String bcolor = (String) previousView.getTag();
            for (int i = 0; i < ((ViewGroup) previousView).getChildCount(); i++) {
                View child = ((ViewGroup) previousView).getChildAt(i);
                
                if(child instanceof TextView) {
                	((TextView) child).setTextColor(Color.parseColor(bcolor));
                }
                if(child instanceof ImageView) {
                	child.setBackgroundResource(R.drawable.circle_red);
                }
            }
        }
        
		ThemeUtils.SelectedCircleColor(context, view);
        
        for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            
			if(child instanceof TextView) {
                ((TextView) child).setTextColor(ContextCompat.getColor(context, R.color.white_black));
            }
			if(child instanceof ImageView) {
                child.setBackgroundResource(R.drawable.circle_white_black);
            }
        }
        
        previousView = view;
        return view;
    }

    /**
     * Starts the grid on the Sunday on or before day 1 and writes 7 × (weeks in the month)
     * consecutive dates. Example, June 2023: day 1 is a Thursday, so firstDay is 5; June spans 5
     * weeks, giving 35 cells; May has 31 days, so calMaxP is 31 − 4 = 27, and the grid runs from
     * May 28 to July 1.
     */
    public void refreshDays() {
        dayString.clear();

        pmonth = (GregorianCalendar) month.clone();
        firstDay =  month.get(GregorianCalendar.DAY_OF_WEEK);
        int maxWeeknumber = month.getActualMaximum(GregorianCalendar.WEEK_OF_MONTH);
        int maxP = getMaxP();
        int calMaxP = maxP - (firstDay - 1);
        int maxDate = 7 * maxWeeknumber;
        // getMaxP has already moved pmonth to the previous month, so day calMaxP + 1 of this copy
        // is the first date shown.
        pmonthmaxset = (GregorianCalendar) pmonth.clone();
        pmonthmaxset.set(GregorianCalendar.DAY_OF_MONTH, calMaxP + 1);

        for(int n = 0; n < maxDate; n++) {
        	String itemvalue; 
        	itemvalue = df_yyyyMMdd.format(pmonthmaxset.getTime());
            pmonthmaxset.add(GregorianCalendar.DATE, 1);
            dayString.add(itemvalue);
        }
    }
    
    /**
     * Moves pmonth to the previous month and returns that month's length, with January wrapping to
     * December of the year before. pmonth is cloned from month, which the constructor leaves on
     * day 1, so stepping back one month cannot spill into the following month.
     */
    private int getMaxP() {
        if (month.get(GregorianCalendar.MONTH) == month.getActualMinimum(GregorianCalendar.MONTH)) {
            pmonth.set((month.get(GregorianCalendar.YEAR) - 1), month.getActualMaximum(GregorianCalendar.MONTH), 1);
        } else {
            pmonth.set(GregorianCalendar.MONTH, month.get(GregorianCalendar.MONTH) - 1);
        }
        
        return pmonth.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
    }

    public void setSharedMode(boolean sharemode) {
    	this.sharemode = sharemode;
    	notifyDataSetChanged();
    }
    
	/**
	 * Formats the ARGB int as eight hex digits, which Color.parseColor accepts. %X prints a
	 * negative int as its unsigned bits, so opaque black 0xFF000000 gives "#FF000000".
	 */
	public String getHexStr(int color) {
		return "#" + String.format("%08X", ContextCompat.getColor(context, color));
	}
	
}
