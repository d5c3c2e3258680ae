/*
 * Seeds a Work category and four diaries, two today and two in the previous month, then checks
 * each main-screen view against them: list order, grid columns, category groups with month
 * headers, photo placeholders on reused rows, search highlighting and its empty message, the
 * calendar's day popup, month picker, day frame, holiday and solar-term labels, and deleting a
 * selection. Every test starts from Screens.start, so all views read the same seeded rows.
 */
package com.galnovan.popdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.graphics.drawable.GradientDrawable;
import android.text.style.BackgroundColorSpan;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.galnovan.calendar.CalendarDayView;
import com.galnovan.sqlite.helper.DiaryDBHelper;
import com.galnovan.sqlite.table.Category;
import com.galnovan.sqlite.table.Diary;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Diaries in two months and two categories, seen through each view of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainViewsTest {

	@Before
	public void setUp() {
		Category work = new Category();
		work.setCategoryName("Work");
		work.setCategoryImage("category_78");
		work.setCategoryColor("#FFA227");
		work.setCategoryPosition("2");
		long workId = DiaryDBHelper.getInstance(Screens.app()).createCategory(work);

		Calendar today = Calendar.getInstance();
		Calendar lastMonth = Calendar.getInstance();
		// Moves back one month, then sets day 10; the last diary reuses this Calendar with day 5.
		lastMonth.add(Calendar.MONTH, -1);
		lastMonth.set(Calendar.DATE, 10);
		Screens.diary("Evening walk", "walk by the river", today, "20:00", workId);
		Screens.diary("Lunch meeting", "plans", today, "12:00", workId);
		Screens.diary("Old notes", "boxes", lastMonth, "08:00", workId);
		lastMonth.set(Calendar.DATE, 5);
		Screens.diary("Morning walk", "park", lastMonth, "07:00", 1);
	}

	@Test
	public void listShowsNewestFirstWithoutAnAdRow() {
		POPdiary main = Screens.start();
		assertEquals(4, main.diaryAdapter.getItemCount());
		// Newest first orders by date and then time: today's 20:00 before 12:00, then day 10
		// before day 5 of last month; a count of exactly 4 means no extra row was inserted.
		assertEquals(Arrays.asList("Evening walk", "Lunch meeting", "Old notes", "Morning walk"),
				Arrays.asList(main.diaryAdapter.getItem(0).getTitle(), main.diaryAdapter.getItem(1).getTitle(),
						main.diaryAdapter.getItem(2).getTitle(), main.diaryAdapter.getItem(3).getTitle()));
	}

	@Test
	public void gridShowsTwoColumns() {
		POPdiary main = Screens.start();
		main.findViewById(R.id.popdiary_view_grid).performClick();
		assertEquals(2, ((StaggeredGridLayoutManager) main.recyclerView.getLayoutManager()).getSpanCount());
		assertEquals(4, main.gridAdapter.getItemCount());
	}

	@Test
	public void categoryHeaderCountsTheDiariesOfItsMonth() {
		POPdiary main = Screens.start();
		main.findViewById(R.id.popdiary_view_category).performClick();
		// Before any chip is tapped only one row is shown; the seeded data has only one diary
		// outside Work.
		assertEquals(1, main.groupAdapter.getItemCount());
		chip(main, "Work").performClick();
		assertEquals(3, main.groupAdapter.getItemCount());
		// The pinned headers at positions 0 and 2 count this month's two Work diaries and last
		// month's one.
		assertEquals("2", ((TextView) main.groupAdapter.getPinnedHeaderView(0).findViewById(R.id.group_header_count)).getText().toString());
		assertEquals("1", ((TextView) main.groupAdapter.getPinnedHeaderView(2).findViewById(R.id.group_header_count)).getText().toString());
	}

	@Test
	public void aCategoryRowReusedForAMissingPhotoKeepsItsPlaceholder() throws Exception {
		POPdiary main = Screens.start();
		// Only a.png exists; gone.png names no file, so that row must show the placeholder.
		Files.copy(Paths.get("src/main/res/drawable/ic_pop_logo.png"), Paths.get(PathUtils.DIRECTORY_PHOTO + "a.png"));
		DiaryDBHelper db = DiaryDBHelper.getInstance(Screens.app());
		for (Diary diary : db.getAllDiaries()) {
			if (diary.getTitle().equals("Evening walk")) diary.setPhotograph_01("a.png");
			if (diary.getTitle().equals("Lunch meeting")) diary.setPhotograph_01("gone.png");
			db.updateDiary(diary);
		}
		main.findViewById(R.id.popdiary_view_category).performClick();
		chip(main, "Work").performClick();
		Screens.idle();
		// The two diaries from today hold the first two positions in either order, so the row with
		// the photo is found by title.
		int withPhoto = main.groupAdapter.getItem(0).getTitle().equals("Evening walk") ? 0 : 1;
		ImageView shown = main.groupView.findViewHolderForAdapterPosition(withPhoto).itemView.findViewById(R.id.group_photo);
		Screens.waitFor(() -> shown.getDrawable() != null);

		// the other row is reused for the photo, and again for its own diary while that photo still loads
		RecyclerView.ViewHolder row = main.groupView.findViewHolderForAdapterPosition(1 - withPhoto);
		// With Glide paused, binding the row first to the photo's position leaves that load
		// pending; the row is then rebound to its own diary, and the test checks that after
		// resuming the pending photo has not replaced the placeholder.
		Glide.with(main).pauseRequests();
		main.groupAdapter.bindViewHolder(row, withPhoto);
		main.groupAdapter.bindViewHolder(row, 1 - withPhoto);
		Glide.with(main).resumeRequests();
		Screens.idle();
		ImageView photo = row.itemView.findViewById(R.id.group_photo);
		assertEquals(R.drawable.ic_no_photo_list, shadowOf(photo.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Finds the category bar's chip by its text, failing the test with the name when no chip
	 * matches.
	 */
	private static TextView chip(POPdiary main, String name) {
		android.widget.LinearLayout bar = main.findViewById(R.id.popdiary_category_bar);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (((TextView) bar.getChildAt(i)).getText().toString().equals(name)) return (TextView) bar.getChildAt(i);
		throw new AssertionError(name);
	}

	@Test
	public void searchHighlightsTheHit() {
		POPdiary main = Screens.start();
		main.findViewById(R.id.popdiary_view_search).performClick();
		((TextView) main.findViewById(R.id.popdiary_search_input)).setText("walk");
		Screens.idle();
		// Two diaries have "walk" in their titles; the first result's title may carry only one
		// highlight span, covering exactly the matched word.
		assertEquals(2, main.searchAdapter.getItemCount());
		TextView title = main.searchView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.search_title);
		Spanned text = (Spanned) title.getText();
		BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
		assertEquals(1, spans.length);
		assertEquals("walk", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
	}

	@Test
	public void searchWithoutInputOrHitShowsNothingFound() {
		POPdiary main = Screens.start();
		main.findViewById(R.id.popdiary_view_search).performClick();
		String notFound = main.getString(R.string.popdiary_not_found);
		// The not-found message shows for an empty query as well as for one with no hits.
		assertTrue(Screens.texts(main.getWindow().getDecorView()).contains(notFound));
		((TextView) main.findViewById(R.id.popdiary_search_input)).setText("zebra");
		assertEquals(0, main.searchAdapter.getItemCount());
		assertTrue(Screens.texts(main.getWindow().getDecorView()).contains(notFound));
	}

	@Test
	public void calendarDayPopupListsThatDaysDiaries() {
		POPdiary main = Screens.start();
		main.findViewById(R.id.popdiary_view_calendar).performClick();
		Screens.idle();
		// prevView is a static field of POPdiary; the popup it opens must list two diaries, and
		// only today holds two in this data.
		POPdiary.prevView.performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.calendar_popup_list);
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void monthPickedFromTheTitleShowsAndOnlyTheTappedDayIsFramed() {
		POPdiary main = Screens.start();
		main.findViewById(R.id.popdiary_view_calendar).performClick();
		Screens.pickMonth(main, 2024, Calendar.MARCH);
		assertEquals("March 2024", ((TextView) main.findViewById(R.id.popdiary_month_title)).getText().toString());

		List<CalendarDayView> cells = Screens.viewsOf(main.calendarFragment.getView(), CalendarDayView.class, new ArrayList<>());
		// The grid can hold days of neighbouring months, so the cell is matched on year, month and
		// day.
		CalendarDayView tapped = cells.stream().filter(c -> c.get(Calendar.YEAR) == 2024 && c.get(Calendar.MONTH) == Calendar.MARCH
				&& c.get(Calendar.DATE) == 10).findFirst().get();
		tapped.performClick();
		for (CalendarDayView cell : cells)
			assertEquals(cell == tapped, ((ViewGroup) cell).getChildAt(0).getBackground().getCurrent() instanceof GradientDrawable);
	}

	@Test
	public void holidayShowsOnItsDate() {
		// Holiday labels appear only with the HOLIDAY preference on; the expected label is the one
		// the app shows on a date in that month.
		Screens.pref("HOLIDAY", true);
		POPdiary main = Screens.start();
		main.findViewById(R.id.popdiary_view_calendar).performClick();
		Screens.pickMonth(main, 2026, Calendar.MARCH);
		assertTrue(Screens.texts(main.findViewById(R.id.popdiary_calendar_frame)).contains("삼일절"));
	}

	@Test
	public void solarTermShowsOnItsDate() {
		// Solar-term labels need the LUNAR preference.
		Screens.pref("LUNAR", true);
		POPdiary main = Screens.start();
		main.findViewById(R.id.popdiary_view_calendar).performClick();
		Screens.pickMonth(main, 2024, Calendar.MARCH);
		assertTrue(Screens.texts(main.findViewById(R.id.popdiary_calendar_frame)).contains("春分"));
	}

	@Test
	public void selectedDiariesAreDeletedTogether() {
		POPdiary main = Screens.start();
		// A long click starts selection with row 0 and a plain click adds row 2; deleting removes
		// Evening walk and Old notes from both adapter and database.
		main.recyclerView.findViewHolderForAdapterPosition(0).itemView.performLongClick();
		main.recyclerView.findViewHolderForAdapterPosition(2).itemView.performClick();
		main.findViewById(R.id.popdiary_delete).performClick();
		assertEquals(2, main.diaryAdapter.getItemCount());
		assertEquals(2, DiaryDBHelper.getInstance(Screens.app()).getAllDiaries().size());
		assertEquals("Lunch meeting", main.diaryAdapter.getItem(0).getTitle());
		// the deletion is recorded as a local change for the next sync
		assertTrue(Utils.pref.contains("SAVE_TIME"));
	}
}
