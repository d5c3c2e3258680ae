/*
 * Shows a banner ad in a dialog with an upgrade link, a cancel button and an exit button that
 * starts hidden. The exit button is revealed by setAdLoadView, which runs when the ad loads, when
 * it fails to load, or after a fixed delay, whichever comes first. Its visibility check turns
 * every later call into a no-op. Pressing exit dismisses the dialog, calls adfinish on the host
 * and then calls finishAffinity.
 */
package com.galnovan.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class AdDialog extends Dialog {

    private Activity activity;
    private TextView positive;

    /**
     * The activity must be a POPdiary, because the exit button casts it to that type.
     */
    public AdDialog(Activity activity) {
        super(activity, R.style.Dialog);
        this.activity = activity;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_dialog_end);

        AdView mAdView = findViewById(R.id.dialog_adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Opens the store app's listing; if no app handles the market scheme, it falls back to the
        // web listing.
        findViewById(R.id.ad_premium_upgrade).setOnClickListener(v -> {
            dismiss();
            try {activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galnovan.popdiary")));
            } catch (ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.galnovan.popdiary")));
            }
        });

        findViewById(R.id.negative).setOnClickListener(v -> {
            dismiss();
        });

        positive = findViewById(R.id.positive);
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the dialog does
        // not change size when the button appears.
        positive.setVisibility(View.INVISIBLE);
        positive.setOnClickListener(v -> {
            dismiss();
            ((POPdiary) activity).adfinish();
            this.activity.finishAffinity();
        });

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                setAdLoadView();
            }
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                setAdLoadView();
            }

            @Override
            public void onAdOpened() { }
            @Override
            public void onAdClosed() { }
            @Override
            public void onAdClicked() { }
        });

        // show the exit button even if the ad never reports back
        new Handler().postDelayed(this::setAdLoadView, 5000);
    }

    /**
     * Swaps the info views and shows the exit button. For example, if the ad loads at 2 seconds,
     * this runs then; when the 5 second timer fires, it finds the button already visible and
     * returns.
     */
    private void setAdLoadView() {
        if(positive.getVisibility() != View.VISIBLE) {
            findViewById(R.id.ad_info_view).setVisibility(View.VISIBLE);
            findViewById(R.id.ad_info_prev).setVisibility(View.GONE);
            positive.setVisibility(View.VISIBLE);
        }
    }

}
