/*
 * Chooses where the app starts. When the isIntro preference is unset, it forwards at once to
 * IntroActivity. Otherwise it applies the saved theme, shows the version name and an optional
 * cover image, and opens POPdiary after 100 ms. The cover comes from cover row 2: a cached
 * thumbnail is decoded directly, and failing that the full photo is loaded through Glide and saved
 * as the thumbnail. Both paths finish this activity when they forward.
 */
package com.galnovan.intro;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.galnovan.lib.bitmap.BitmapUtils;
import com.galnovan.popdiary.BaseActivity;
import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;
import com.galnovan.sqlite.table.Cover;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;

import java.io.File;

public class SplashScreen extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // isIntro is written only when IntroActivity hands over to the main screen, so leaving the
        // intro with back shows it again on the next launch.
        if (!Utils.pref.getBoolean("isIntro", false)) {
            callActivity(new Intent(this, IntroActivity.class));

        } else {
            startSplashScreen();
        }
    }

    /**
     * The new screen fades in while this one holds.
     */
    private void callActivity(Intent intent) {
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.n_fade_in, R.anim.hold);
    }

    private void startSplashScreen() {
        // The saved theme index (default 1) is applied before setContentView, so the fullscreen
        // theme takes effect for the inflated layout.
        ThemeUtils.sTheme = Utils.pref.getInt("sTheme", 1);
        ThemeUtils.onActivityCreateSetFullscreenTheme(this);
        setContentView(R.layout.splash_screen);

        TextView versionTV = findViewById(R.id.pop_version);
        versionTV.setText(getVersionName(this));

        final ImageView splashCover = findViewById(R.id.splash_cover);
        initSplashCover(splashCover, versionTV);

        // Gives the splash layout 100 ms on screen before POPdiary opens; this activity finishes
        // as it forwards.
        new Handler().postDelayed(() -> callActivity(new Intent(this, POPdiary.class)), 100);
    }

    private void initSplashCover(ImageView splashCover, TextView versionTV) {
        // Cover row 2 supplies the background file name. With no row, an empty name, or no
        // matching file on disk, the default logo layout stays.
        Cover cover = Utils.db.getCover(2L);
        if (cover != null) {
            final String coverImg = cover.getCoverBackground();
            if (!TextUtils.isEmpty(coverImg)) {
                if (isSplashCover(splashCover, coverImg)) {
                    // Once a cover is shown, the splashFilter preference color (with a built-in
                    // default) is laid over it in SRC_OVER mode, the logo is hidden, and the
                    // version text turns white.
                    int splashFilter = Utils.pref.getInt("splashFilter", 0x661976D2);
                    splashCover.setColorFilter(splashFilter, PorterDuff.Mode.SRC_OVER);
                    findViewById(R.id.splash_logo).setVisibility(View.GONE);
                    versionTV.setTextColor(ContextCompat.getColor(this, R.color.white));
                }
            }
        }
    }

    /**
     * Returns true once an image has been set or a load has started. The thumbnail directory is
     * tried first and decoded synchronously; a decode exception falls through to the photo
     * directory.
     */
    private boolean isSplashCover(final ImageView splashCover, final String coverImg) {
        File thumbSplashcover = new File(PathUtils.DIRECTORY_THUMB + coverImg);
        if (thumbSplashcover.exists()) {
            try {
                splashCover.setImageBitmap(BitmapFactory.decodeFile(thumbSplashcover.getAbsolutePath()));
                return true;
            }catch (Exception ignore) {}
        }

        File splashCoverImg = new File(PathUtils.DIRECTORY_PHOTO + coverImg);
        if (splashCoverImg.exists()) {
            // Loads the full photo at screen size with center crop and no animation, showing a
            // background color on error; true is returned at once, before the load finishes.
            Glide.with(this)
                    .asBitmap()
                    .load(PathUtils.DIRECTORY_PHOTO + coverImg)
                    .apply(new RequestOptions().override(Utils.SCREEN_WIDTH, Utils.SCREEN_HEIGHT)
                            .centerCrop()
                            .dontAnimate()
                            .error(R.color.white_background))
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            splashCover.setImageBitmap(resource);
                            // Saves the scaled bitmap under the thumbnail path, so later launches
                            // take the synchronous branch.
                            BitmapUtils.saveBitmap(resource, PathUtils.DIRECTORY_THUMB + coverImg);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
            return true;
        }
        return false;
    }

    /**
     * Returns the installed package's version name, or an empty string if the package lookup
     * fails.
     */
    private String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;

        }catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
