import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.galnovan.dialog.CustomDialog;
import com.galnovan.intro.IntroActivity;
import com.galnovan.intro.SplashScreen;
import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;
import com.galnovan.popdiary.Screens;
import com.galnovan.stubs.StandInServer;
import com.galnovan.stubs.ShadowGoogleApiAvailability;
import com.galnovan.stubs.ShadowGoogleAuthUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Starts the app as a device does: the launcher (intro.SplashScreen), then every activity the
 * app itself starts. It plays only the device's part: time passing, Play services (the stubs/host
 * shadows), the store page (the stand-in server, empty), and a user's taps: on the first run next
 * through the intro to its last page and skip there; after a second start, a first diary written
 * from New (its date and text-colour dialogs, save, the delete question), then Settings and About.
 * For each screen or dialog it prints its class and visible texts, and writes target/startapp-N-Name.png.
 * Run: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ShadowGoogleAuthUtil.class, ShadowGoogleApiAvailability.class})
public class StartApp {

	// Used by show() for the "screen N" heading and the N in each picture's name; it is
	// incremented after every show, including shows that write no picture.
	private int screen = 0;

	@Test
	public void start() throws Exception {
		StandInServer server = new StandInServer(new File("target/startapp-server"));
		server.setStorePage("<div itemprop=\"softwareVersion\">1.0 (1)</div>" + "<p>".repeat(40));
		// commit() writes synchronously, so the URL is stored before any activity is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("storePageUrl", server.url()).commit();
		Screens.playServices();
		System.out.println("== first start");
		follow(launch());
		System.out.println("== second start");
		// The value returned is the last activity reached, the one that started nothing further;
		// the cast below fails unless that is POPdiary.
		Activity main = follow(launch());
		System.out.println("== a first diary, then Settings");
		firstDiary((POPdiary) main);
		main.findViewById(R.id.popdiary_settings).performClick();
		Activity settings = next(main);
		show(settings);
		settings.findViewById(R.id.sa_about).performClick();
		Activity about = next(settings);
		// the version check reads the store page in the background
		TextView version = about.findViewById(R.id.current_version);
		// Each round advances about 51 ms of looper time and sleeps 60 ms of real time (three 20
		// ms sleeps), so the wait can last roughly 11 s; it ends as soon as the version view has
		// any text, and the screen is shown either way.
		for (int i = 0; i < 100 && version.length() == 0; i++) idle(50);
		show(about);
		server.stop();
	}

	// setup() takes SplashScreen through create, start and resume; the following idle lets work it
	// posts to the main looper within that window run before follow() looks for a started
	// activity.
	private Activity launch() throws InterruptedException {
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		idle(50);
		return splash;
	}

	/** Shows each screen and follows the activities it starts; returns the last one. */
	private Activity follow(Activity activity) throws Exception {
		// Ends only when next() returns null.
		while (true) {
			show(activity);
			if (activity instanceof IntroActivity) {
				// the user pages with next to the last page, where skip shows, and taps it there
				while (activity.findViewById(R.id.intro_next).getVisibility() == View.VISIBLE) {
					activity.findViewById(R.id.intro_next).performClick();
					idle(600);
					show(activity);
				}
				activity.findViewById(R.id.intro_skip).performClick();
			}
			// After the skip tap, the activity IntroActivity starts is picked up here like any
			// other.
			Activity next = next(activity);
			if (next == null) return activity;
			activity = next;
		}
	}

	/** The activity the app started from this one, set up; null when none. */
	private Activity next(Activity activity) throws Exception {
		// Robolectric queues started intents on the activity's shadow rather than launching them;
		// getNextStartedActivity removes them one at a time.
		idle(100);
		Intent next = shadowOf(activity).getNextStartedActivity();
		// a system screen (a permission request) is the device's, not followed
		while (next != null && next.getComponent() == null) next = shadowOf(activity).getNextStartedActivity();
		if (next == null) return null;
		// The class is loaded by the component's name and built with the intent itself, so the new
		// activity sees its extras.
		Activity started = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		idle(50);
		return started;
	}

	/** New: the page, its date dialog and text-colour sheet; save; open it and ask to delete. */
	private void firstDiary(POPdiary main) throws Exception {
		// The New page opens inside the main activity, so its views are looked up on main rather
		// than reached through next().
		main.findViewById(R.id.popdiary_new).performClick();
		show(main);
		show(tap(main.findViewById(R.id.diary_date)));
		// The date dialog returned by tap() above is still the latest one, so its close button is
		// found there.
		ShadowDialog.getLatestDialog().findViewById(R.id.pager_close).performClick();
		Dialog style = tap(main.findViewById(R.id.diary_style));
		((ViewPager) style.findViewById(R.id.bottom_pager)).setCurrentItem(1, false);
		show(style);
		style.dismiss();
		((EditText) main.findViewById(R.id.diary_title)).setText("A first day");
		main.findViewById(R.id.diary_save).performClick();
		idle(50);
		show(main);
		// The row's ViewHolder exists only once the list has been laid out, which the idle in
		// show(main) allows.
		main.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
		CustomDialog ask = (CustomDialog) tap(main.findViewById(R.id.diary_delete));
		show(ask);
		ask.mLeftButton.performClick();
		main.findViewById(R.id.diary_close).performClick();
	}

	// getLatestDialog() returns the newest dialog of the whole run, so if the click shows none, an
	// earlier dialog comes back.
	private Dialog tap(View view) throws InterruptedException {
		view.performClick();
		idle(50);
		return ShadowDialog.getLatestDialog();
	}

	// The time is split into three looper steps of millis/3 + 1 ms each; for example, 50 gives
	// three steps of 17 ms, 51 ms in all. The +1 keeps every step above zero for small values.
	private void idle(long millis) throws InterruptedException {
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 3 + 1));
			Thread.sleep(20);
		}
	}

	private void show(Dialog dialog) throws Exception {
		show(dialog.getWindow().getDecorView(), dialog.getClass(), "");
	}

	private void show(Activity activity) throws Exception {
		// An activity that has called finish() but is still captured is labelled " (finishing)".
		show(activity.getWindow().getDecorView(), activity.getClass(), activity.isFinishing() ? " (finishing)" : "");
	}

	private void show(View root, Class<?> shown, String state) throws Exception {
		// Idling first lets pending layout run, so sizes and texts reflect the settled screen.
		idle(50);
		ArrayList<String> texts = new ArrayList<>();
		collect(root, texts);
		String name = shown.getSimpleName();
		System.out.println("screen " + screen + ": " + shown.getName() + state);
		System.out.println("  texts: " + String.join(" | ", texts));
		// A root with no size yet prints its texts but writes no picture; the counter still
		// advances.
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			// The class's NATIVE graphics mode makes draw() render real pixels into the bitmap.
			root.draw(new Canvas(bitmap));
			File png = new File("target/startapp-" + screen + "-" + name + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("  picture: " + png.getPath());
		}
		screen++;
	}

	private void collect(View view, ArrayList<String> texts) {
		// isShown() is false when the view or any ancestor is not visible, so hidden subtrees are
		// skipped whole; newlines are replaced so each text stays on one printed line.
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
