/*
 * Shows a launch screen with the app version and, when cover record 2 has a background, that photo
 * under a colour tint chosen in preferences, then opens POPdiary after 150 ms and closes itself.
 * The photo comes from a cached thumbnail when one decodes; otherwise Glide loads the full photo
 * at screen size, shows it and writes it back as a JPEG thumbnail so later launches skip Glide. It
 * reads Utils.db, Utils.pref and the screen size fields, so these must be ready before onCreate
 * runs.
 */
package com.galnovan.popdiary;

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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.galnovan.sqlite.table.Cover;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SplashScreen extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated layout picks it up.
        ThemeUtils.onActivityCreateSetFullscreenTheme(this);

        setContentView(R.layout.splash);

        ImageView splashLogo = findViewById(R.id.splash_logo);

        TextView splashVersion = findViewById(R.id.splash_version);
        splashVersion.setText(getVersionName(this));

        ImageView splashCover = findViewById(R.id.splash_cover);
        initSplashCover(splashCover, splashLogo, splashVersion);


        // The next screen starts after 150 ms whether or not the cover has finished loading;
        // finish removes the splash so Back cannot return to it.
        new Handler().postDelayed(() -> {
            startActivity(new Intent(SplashScreen.this, POPdiary.class));
            overridePendingTransition(R.anim.s_fade_in, R.anim.hold);
            finish();
        }, 150);
    }

    private void initSplashCover(ImageView splashCover, ImageView splashLogo, TextView splashVersion) {
        // When there is no cover or its background is empty, the layout keeps its own logo, text
        // colour and empty cover.
        Cover cover = Utils.db.getCover(2L);
        if (cover != null) {
            String coverBackground = cover.getCoverBackground();
            if (!TextUtils.isEmpty(coverBackground)) {
                String filter = Utils.pref.getString("SplashbgFilter", "splash_filter_blue");
                // The preference holds a colour resource name resolved at run time, so the default
                // "splash_filter_blue" looks up R.color.splash_filter_blue; SRC_OVER draws that
                // colour over the photo, so its alpha sets how much photo shows through.
                splashCover.setColorFilter(ContextCompat.getColor(this, getResources().getIdentifier(filter, "color", getPackageName())), PorterDuff.Mode.SRC_OVER);
                // Try the cached thumbnail first; if it is absent, cannot be decoded (null) or
                // decoding throws, load the full photo instead.
                File file = new File(PathUtils.DIRECTORY_THUMB_1 + coverBackground);
                if (file.exists()) {
                    try {
                        Bitmap thumb = BitmapFactory.decodeFile(file.getAbsolutePath());
                        if (thumb == null) setSplashCover(splashCover, coverBackground);
                        else splashCover.setImageBitmap(thumb);
                    } catch (Exception e) {
                        setSplashCover(splashCover, coverBackground);
                    }
                } else {
                    setSplashCover(splashCover, coverBackground);
                }
                // Logo and version colour switch only when a photo is shown, keeping them readable
                // over it.
                splashLogo.setImageResource(R.drawable.ic_pop_logo);
                splashVersion.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
        }
    }

    private void setSplashCover(ImageView splashCover, String coverBackground) {
        File file = new File(PathUtils.DIRECTORY_PHOTO + coverBackground);
        // When the full photo is missing too, nothing is loaded and only the tint shows.
        if (file.exists()) {
            // Scaling to the screen size with centerCrop makes the cached thumbnail exactly
            // screen-sized, so the next launch decodes it without rescaling.
            RequestOptions options = new RequestOptions()
                    .override(Utils.SCREEN_WIDTH, Utils.SCREEN_HEIGHT)
                    .centerCrop()
                    .dontAnimate()
                    .error(R.color.white_background);
            Glide.with(this)
                    .asBitmap()
                    .load(PathUtils.DIRECTORY_PHOTO + coverBackground)
                    .apply(options)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            splashCover.setImageBitmap(resource);
                            // cache the scaled cover as a thumbnail for the next launch
                            saveBitmap(resource, PathUtils.DIRECTORY_THUMB_1 + coverBackground);
                        }

                        // Left empty, so the view keeps the bitmap it was given.
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        }
    }

    private void saveBitmap(Bitmap bitmap, String path) {
        // This creates the thumbnail directory, which is the file's parent when the cover name
        // holds no subfolder.
        File file = new File(PathUtils.DIRECTORY_THUMB_1);
        if (!file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.mkdirs();
        }
        try (FileOutputStream fos = new FileOutputStream(path)) {
            // An IO failure may leave no thumbnail or a broken one; one that is missing or cannot
            // be decoded makes the next launch load through Glide again.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (IOException ignored) {
        }
    }

    private String getVersionName(@NonNull Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A versionName of "1.2" with versionCode 12 gives "1.2 (12)".
            return packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // A null result makes the version TextView show no text.
            return null;
        }
    }
}
