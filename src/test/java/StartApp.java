import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnovan.intro.IntroActivity;
import com.galnovan.intro.SplashScreen;
import com.galnovan.popdiary.R;
import com.galnovan.stubs.ShadowGoogleApiAvailability;
import com.galnovan.stubs.ShadowGoogleAuthUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Starts the app as a device does: the launcher (intro.SplashScreen), then every activity the
 * app itself starts. It plays only the device's part: time passing, and on the first run the
 * user's tap on the intro's skip; Play services come from the stubs/host shadows. A second start
 * follows, as when the user opens the app again.
 * For each screen it prints the activity and its visible texts, and writes target/startapp-N-Name.png.
 * Run: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ShadowGoogleAuthUtil.class, ShadowGoogleApiAvailability.class})
public class StartApp {

	private int screen = 0;

	@Test
	public void start() throws Exception {
		System.out.println("== first start");
		follow(Robolectric.buildActivity(SplashScreen.class).setup().get());
		System.out.println("== second start");
		follow(Robolectric.buildActivity(SplashScreen.class).setup().get());
	}

	private void follow(Activity activity) throws Exception {
		while (activity != null) {
			idle(50);
			show(activity);
			if (activity instanceof IntroActivity) {
				activity.findViewById(R.id.intro_skip).performClick();
			}
			idle(100);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null) break;
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	private void idle(long millis) throws InterruptedException {
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 3 + 1));
			Thread.sleep(20);
		}
	}

	private void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		ArrayList<String> texts = new ArrayList<>();
		collect(root, texts);
		String name = activity.getClass().getSimpleName();
		System.out.println("screen " + screen + ": " + activity.getClass().getName()
				+ (activity.isFinishing() ? " (finishing)" : ""));
		System.out.println("  texts: " + String.join(" | ", texts));
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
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
