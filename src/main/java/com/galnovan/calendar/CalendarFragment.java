/*
 * Shows one month at a time in a swipeable ViewPager whose adapter has 5000 positions, each mapped
 * to a month offset from January 2017. The fragment takes its starting year and zero-based month
 * from arguments, or from today, builds the adapter in onCreateView and jumps to that month's
 * position. The adapter also listens to page changes: it records the selected position for
 * getCurrentYearMonth and reports month changes to an OnMonthChangeListener. That listener is
 * never null, because a no-op listener takes its place when none is set.
 */
package com.galnovan.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galnovan.popdiary.R;

import java.util.Calendar;

public class CalendarFragment extends Fragment {

    public interface OnMonthChangeListener {
        void onChange(int nYear, int nMonth);
    }

    /**
     * Bundle keys for the initial year and zero-based month passed to newInstance.
     */
    public static final String ARG_YEAR = "year";
    public static final String ARG_MONTH = "month";

    private MonthlyPagerAdapter adapter;
    private ViewPager vpager;
    /**
     * No-op listener, so the adapter can call listener.onChange without null checks.
     */
    private OnMonthChangeListener dummyListener = (year, month) -> {

    };
    private OnMonthChangeListener listener = dummyListener;
    /**
     * Last position passed to onPageSelected; read by getCurrentYearMonth.
     */
    private int currentPosition;
    private int nYear, nMonth;

    public static CalendarFragment newInstance(int nCurrentYear, int nCurrentMonth) {
        CalendarFragment fragment = new CalendarFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_YEAR, nCurrentYear);
        args.putInt(ARG_MONTH, nCurrentMonth);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * -1 means no month has been read yet; onCreate overwrites both fields.
     */
    public CalendarFragment() {
        nYear = -1;
        nMonth = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fragment opens on the current month.
        if (getArguments() != null) {
            nYear = getArguments().getInt(ARG_YEAR);
            nMonth = getArguments().getInt(ARG_MONTH);
        } else {
            Calendar calendar = Calendar.getInstance();
            nYear = calendar.get(Calendar.YEAR);
            nMonth = calendar.get(Calendar.MONTH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calendar_fragment, container, false);
        vpager = view.findViewById(R.id.viewPager);
        adapter = new MonthlyPagerAdapter(getActivity(), nYear, nMonth);
        vpager.setAdapter(adapter);
        vpager.addOnPageChangeListener(adapter);
        // Opens on the requested month, e.g. (2018, 2), which is March 2018, lands on position
        // 2514.
        vpager.setCurrentItem(adapter.getPosition(nYear, nMonth));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (enter)
            return AnimationUtils.loadAnimation(getActivity(), R.anim.n_fade_in);

        return AnimationUtils.loadAnimation(getActivity(), R.anim.n_fade_out);
    }

    @Override
    public void onDetach() {
        // Passing null restores the no-op listener, so month changes are no longer forwarded to
        // the former host.
        setOnMonthChangeListener(null);
        super.onDetach();
    }

    public int getYear() {
        return nYear;
    }

    public int getMonth() {
        return nMonth;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        if (listener == null) {
            this.listener = dummyListener;
        } else {
            this.listener = listener;
        }
    }

    /**
     * Needs onCreateView to have run, since the adapter is created there.
     */
    public YearMonth getCurrentYearMonth() {
        return adapter.getYearMonth(currentPosition);
    }

    // 원하는 날짜로 이동
    public void setCurrentPagerItem(int nYear, int nMonth) {
        // Jumps without animation, using the adapter's month-to-position mapping.
        vpager.setCurrentItem(adapter.getPosition(nYear, nMonth), false);
    }

    /**
     * Adapter with a fixed pool of five month views, reused by position modulo 5, that also acts
     * as the pager's page-change listener.
     */
    public class MonthlyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        private Context mContext;
        static final int BASE_YEAR = 2017;
        static final int BASE_MONTH = 0;
        static final int PAGES = 5; // 전후로 표시할 페이지 수
        static final int LOOPS = 1000; // 반복할 횟수
        /**
         * Middle position 2500 stands for January 2017; the 5000 positions run from September 1808
         * (position 0) to April 2225 (position 4999).
         */
        static final int BASE_POSITION = PAGES * LOOPS / 2;
        /**
         * Keeps the time of day of its creation, since the constructor sets only year, month and
         * day; every mapping clones it before adding months.
         */
        final Calendar BASE_CAL = Calendar.getInstance();

        private CalendarMonthView[] monthViews;

        public MonthlyPagerAdapter(Context context, int nYear, int nMonth) {
            mContext = context;
            BASE_CAL.set(BASE_YEAR, BASE_MONTH, 1);

            monthViews = new CalendarMonthView[PAGES];
            for (int i = 0; i < PAGES; i++) {
                monthViews[i] = new CalendarMonthView(mContext);
            }
        }

        /**
         * Adds the offset from the middle position to a copy of the base date, e.g. position 2514
         * gives +14 months, that is (2018, 2), March 2018.
         */
        public YearMonth getYearMonth(int position) {
            Calendar cal = (Calendar) BASE_CAL.clone();
            cal.add(Calendar.MONTH, position - BASE_POSITION);
            return new YearMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
        }

        /**
         * Setting the date through Calendar first normalises out-of-range months, so (2018, 12)
         * becomes January 2019 and maps to 2500 + 24 = 2524.
         */
        public int getPosition(int nYear, int nMonth) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(nYear, nMonth, 1);

            return BASE_POSITION + howFarFromBase(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        }

        @Override
        public int getCount() {
            return PAGES * LOOPS;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // MonthView 생성
            Calendar cal = (Calendar) BASE_CAL.clone();
            cal.add(Calendar.MONTH, position - BASE_POSITION);

            // Positions five apart share a slot, e.g. 2500 and 2505 both use slot 0.
            int page = position % PAGES;

            // A view can't be added to a second parent, so a slot view still attached elsewhere is
            // removed from it and the slot gets a new view.
            if (monthViews[page].getParent() != null) {
                ((ViewGroup) monthViews[page].getParent()).removeView(monthViews[page]);

                monthViews[page] = new CalendarMonthView(mContext);
            }

            container.addView(monthViews[page]);
            // Filled after it is added, with the year and zero-based month of this position.
            monthViews[page].make(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));

            return monthViews[page];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so an identity check is
            // enough.
            return view == object;
        }

        private int previousPosition;

        @Override
        public void onPageScrollStateChanged(int state) {
            // Remembers the page the user starts dragging from.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                previousPosition = vpager.getCurrentItem();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the leftmost page on screen, so a change can appear mid-drag, before the
            // page settles, and each new value notifies the listener once. previousPosition starts
            // at 0, so the first callback at any other position also notifies.
            if (previousPosition != position) {
                previousPosition = position;
                YearMonth yearMonth = getYearMonth(position);
                listener.onChange(yearMonth.year, yearMonth.month);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Updated only when a page is selected, not during scrolling.
            currentPosition = position;
        }

        private int howFarFromBase(int year, int month) {
            // Signed month count from January 2017, e.g. (2016, 11) gives -1.
            return (year - BASE_YEAR) * 12 + (month - BASE_MONTH);
        }
    }

    /**
     * Pair of year and zero-based month; as an inner class it needs an enclosing fragment instance
     * to be created.
     */
    public class YearMonth {
        public int year;
        public int month;

        public YearMonth(int year, int month) {
            this.year = year;
            this.month = month;
        }
    }
}
