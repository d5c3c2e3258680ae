/*
 * Runs a three-page onboarding pager shown before the main diary screen: a first page, a page that
 * requests runtime permissions, and a page for linking a Google account and restoring a backup
 * from Drive or from device storage. onCreate inflates the pages into IntroPagerAdapter, which
 * also listens for page changes and keeps currentPosition, the dots and the buttons in step.
 * Account and restore flows are chained through request codes: a permission grant or button click
 * leads to the account picker, whose result stores ACCOUNT_NAME and may start the Drive restore,
 * whose result may reopen the database. Skip, or a successful restore, ends in startMainActivity,
 * which records isIntro and finishes this activity.
 */
package com.galnovan.intro;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galnovan.backup.RestoreStorage;
import com.galnovan.popdiary.BaseActivity;
import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;
import com.galnovan.sqlite.helper.DiaryDBHelper;
import com.galnovan.sync.RestoreSyncGDrive;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.PermissionUtils;
import com.galnovan.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

public class IntroActivity extends BaseActivity {
    /**
     * Request codes route results back to onActivityResult and onRequestPermissionsResult, which
     * branch on the code alone, so each value has to stay distinct from the others.
     */
    public static final int REQUEST_RESTORE_SYNC_G_DRIVE = 92;
    public static final int REQUEST_RESTORE_STORAGE = 93;
    public static final int REQUEST_ACCOUNT_PICKER_RESTORE = 91;
    public static final int REQ_CODE_REQUEST_SETTING = 20;
    private static final int REQUEST_ACCOUNT_PICKER = 90;
    public static final int REQUEST_GET_ACCOUNT = 94;
    public static final int REQUEST_GET_ACCOUNT_RESTORE = 95;
    private ViewPager mPager;
    private IntroPagerAdapter mAdapter;
    private ImageView intro_prev, intro_next, indicator0, indicator1, indicator2;
    private TextView intro_skip;
    /**
     * Index of the page on screen; written only by onPageSelected and read by the prev/next clicks
     * and by setIndicator.
     */
    private int currentPosition = 0;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; it starts at zero,
     * so the first back press never exits.
     */
    private long pressTime;
    /**
     * One click handler for the three navigation controls, told apart by view id. Prev and next
     * move one page from currentPosition, and setIndicator hides prev on the first page and next
     * on the last.
     */
    private View.OnClickListener mClickListener = v -> {
        switch (v.getId()) {
            case R.id.intro_prev:
                mPager.setCurrentItem(currentPosition-1);
                break;

            case R.id.intro_next:
                mPager.setCurrentItem(currentPosition+1);
                break;

            // Skip is visible only on the last page and leaves onboarding for the main screen.
            case R.id.intro_skip:
                startMainActivity();
                break;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_activity);

        intro_prev = findViewById(R.id.intro_prev);
        intro_next = findViewById(R.id.intro_next);
        indicator0 = findViewById(R.id.intro_indicator0);
        indicator1 = findViewById(R.id.intro_indicator1);
        indicator2 = findViewById(R.id.intro_indicator2);
        intro_skip = findViewById(R.id.intro_skip);
        mPager = findViewById(R.id.intro_pager);
        mAdapter = new IntroPagerAdapter();
        // Swaps in a scroller with a fixed 500 ms duration, so every animated page change, from a
        // tap or a swipe, runs at that pace.
        setViewPagerScrollSpeed();
        mPager.setAdapter(mAdapter);
        // The adapter doubles as the page-change listener, so selecting a page updates
        // currentPosition and the indicators.
        mPager.addOnPageChangeListener(mAdapter);

        // Pages are added after setAdapter, and notifyDataSetChanged in setupViewPager makes the
        // pager pick them up; setIndicator then draws the state for page 0.
        setupViewPager();
        setIndicator();

        intro_prev.setOnClickListener(mClickListener);
        intro_next.setOnClickListener(mClickListener);
        intro_skip.setOnClickListener(mClickListener);
        backPressedCallback();
    }

    /**
     * Inflates the three page layouts with no parent, because instantiateItem attaches them to the
     * pager, and stores them at indices 0 to 2. The buttons on pages 1 and 2 are wired here,
     * directly on the View objects that the pager later shows.
     */
    private void setupViewPager() {
        LayoutInflater inflater = getLayoutInflater();
        RelativeLayout intro0 = (RelativeLayout) inflater.inflate(R.layout.intro_pager_0, null);
        RelativeLayout intro1 = (RelativeLayout) inflater.inflate(R.layout.intro_pager_1, null);
        RelativeLayout intro2 = (RelativeLayout) inflater.inflate(R.layout.intro_pager_2, null);
        mAdapter.addView(intro0, 0);
        mAdapter.addView(intro1, 1);
        mAdapter.addView(intro2, 2);
        mAdapter.notifyDataSetChanged();
        IntroPagerPermission(intro1);
        IntroPagerAccount(intro2);
    }

    /**
     * Mirrors currentPosition: only the matching dot is selected, prev is hidden on page 0, and on
     * the last page (count minus 1, so 2 with three pages) next is hidden and skip is shown. The
     * dot checks are fixed to positions 0 to 2, so a fourth page would need a fourth indicator
     * here.
     */
    private void setIndicator() {
        final int idxFinal = mAdapter.getCount()-1;
        indicator0.setSelected(currentPosition == 0);
        indicator1.setSelected(currentPosition == 1);
        indicator2.setSelected(currentPosition == 2);
        intro_prev.setVisibility((currentPosition == 0) ? View.GONE : View.VISIBLE);
        intro_next.setVisibility((currentPosition == idxFinal) ? View.GONE : View.VISIBLE);
        intro_skip.setVisibility((currentPosition == idxFinal) ? View.VISIBLE : View.GONE);
    }

    /**
     * Page objects are the page views themselves, held in an ordered list. isViewFromObject
     * compares identity, and getItemPosition returns the view's list index, or POSITION_NONE once
     * it is no longer in the list, so the pager drops stale pages after notifyDataSetChanged.
     */
    class IntroPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener{
        private ArrayList<View> views = new ArrayList<>();
        @Override public int getItemPosition(Object object) {
            int index = views.indexOf(object);
            return (index == -1) ?  POSITION_NONE : index;
        }
        /**
         * Attaches the stored view and returns it as the page key; the view must have no parent
         * yet, or ViewGroup.addView throws.
         */
        @Override public Object instantiateItem(ViewGroup container, int position) {
            final View v = views.get(position);
            container.addView(v);
            return v;
        }
        /**
         * Detaches by position rather than by the passed object; both name the same view because
         * the keys are the views.
         */
        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }
        @Override public int getCount() {
            return views.size();
        }
        @Override public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
        /**
         * The one-argument form appends; the two-argument form inserts at the given index,
         * shifting later pages, and ArrayList throws IndexOutOfBoundsException for an index above
         * the current size.
         */
        public int addView(View v) { return addView(v, views.size()); }
        public int addView(View v, int position) {
            views.add(position, v);
            return position;
        }
        public int removeView(ViewPager p, View v) { return removeView(p, views.indexOf(v)); }
        /**
         * Detaching the adapter before removing and reattaching it afterwards makes the pager
         * rebuild all pages from the shorter list. A view that is not in the list gives index -1,
         * and remove then throws.
         */
        public int removeView(ViewPager p, int position) {
            p.setAdapter(null);
            views.remove(position);
            p.setAdapter(this);
            return position;
        }
        public View getView(int position) {
            return views.get(position);
        }
        @Override public void onPageScrollStateChanged(int state) { }
        @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
        /**
         * The only page-change callback in use: it records the new position and refreshes the dots
         * and buttons.
         */
        @Override public void onPageSelected(int position) {
            currentPosition = position;
            setIndicator();
        }
    }

    /**
     * Replaces ViewPager's private mScroller field through reflection. If the field is missing or
     * cannot be set, the exception is swallowed and the pager keeps its default scroll timing.
     */
    private void setViewPagerScrollSpeed() {
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            ViewpagerSpeedScroller scroller = new ViewpagerSpeedScroller(this);
            scroller.setDuration(500);
            mScroller.set(mPager, scroller);
        } catch (Exception ignore) {
        }
    }

    //권한설정
    private void IntroPagerPermission(View v) {
        TextView permission_storage_txt = v.findViewById(R.id.permission_storage_txt);
        TextView permission_contacts_txt = v.findViewById(R.id.permission_contacts_txt);
        TextView permission_location_txt = v.findViewById(R.id.permission_location_txt);
        TextView permission_mic_txt = v.findViewById(R.id.permission_mic_txt);

        // Each ordinary space becomes a non-breaking space (U+00A0), so TextView does not wrap
        // these labels at word boundaries.
        permission_storage_txt.setText(getString(R.string.permission_30).replace(" ", "\u00A0"));
        permission_contacts_txt.setText(getString(R.string.permission_06).replace(" ", "\u00A0"));
        permission_location_txt.setText(getString(R.string.permission_24).replace(" ", "\u00A0"));
        permission_mic_txt.setText(getString(R.string.permission_001).replace(" ", "\u00A0"));

        TextView permission_confirm = v.findViewById(R.id.permission_confirm);
        // The confirm button is the only entry point for the permission request.
        permission_confirm.setOnClickListener(view -> checkPermission());
    }

    //권한설정
    private void checkPermission() {
        // When all five permissions are already held, only a toast is shown and nothing is
        // requested.
        boolean readImg = PermissionUtils.hasMediaPermission(this, Manifest.permission.READ_MEDIA_IMAGES);
        boolean readVideo = PermissionUtils.hasMediaPermission(this, Manifest.permission.READ_MEDIA_VIDEO);
        boolean mic = PermissionUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO);
        boolean location = PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean accounts = PermissionUtils.hasPermission(this, Manifest.permission.GET_ACCOUNTS);
        if (readImg && readVideo && mic && location && accounts) {
            Utils.showToast(this, getString(R.string.permission_20));

        } else {
            // Runtime requests exist only from API 23; below that nothing further happens. From
            // API 33 (TIRAMISU) the separate image and video permissions are asked for, while on
            // API 23 to 32 the external storage write permission takes their place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    String[] permissions = new String[]{
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.GET_ACCOUNTS
                    };
                    requestPermissions(permissions, 0);
                } else {
                    String[] permissions = new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.GET_ACCOUNTS
                    };
                    requestPermissions(permissions, 0);
                }
            }
        }
    }

    //권한요청 결과
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the two account request codes are acted on, and only when the first result is a
        // grant; a denial, or the empty array a cancelled request returns, does nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        /* account권한 */
        if (requestCode == REQUEST_GET_ACCOUNT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchGooglePicker(REQUEST_ACCOUNT_PICKER);
            }
        } else if (requestCode == REQUEST_GET_ACCOUNT_RESTORE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // With an account name already stored, the picker is skipped and the Drive restore
                // starts at once; otherwise the picker runs under the restore code so that its
                // result carries on into the restore.
                if (!TextUtils.isEmpty(Utils.pref.getString("ACCOUNT_NAME", ""))) {
                    startRestoreSyncGDrive();
                } else {
                    launchGooglePicker(REQUEST_ACCOUNT_PICKER_RESTORE);
                }
            }
        }
    }

    //구글계정등록 및 복원버튼
    private void IntroPagerAccount(View v) {
        // The request code given here matches the branch in onRequestPermissionsResult that
        // resumes this flow after a later grant; when the check returns true, the picker opens
        // right away.
        v.findViewById(R.id.intro_account).setOnClickListener(view -> {
            if (PermissionUtils.checkAccountPermission(IntroActivity.this, REQUEST_GET_ACCOUNT))
                launchGooglePicker(REQUEST_ACCOUNT_PICKER);
        });
        // Drive restore reuses a saved account name when one exists and asks for an account only
        // when none is stored.
        v.findViewById(R.id.restore_gDrive).setOnClickListener(view -> {
            if (PermissionUtils.checkAccountPermission(IntroActivity.this, REQUEST_GET_ACCOUNT_RESTORE)) {
                if (!TextUtils.isEmpty(Utils.pref.getString("ACCOUNT_NAME", ""))) {
                    startRestoreSyncGDrive();
                } else {
                    launchGooglePicker(REQUEST_ACCOUNT_PICKER_RESTORE);
                }
            }
        });
        // Restore from device storage needs no account and starts immediately.
        v.findViewById(R.id.restore_device).setOnClickListener(view -> startRestoreStorageActivity());
    }

    //구글계정 등록 선택창
    private void launchGooglePicker(int request) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(IntroActivity.this, Collections.singletonList("https://www.googleapis.com/auth/drive.file"));
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
            } else {
                intent = credential.newChooseAccountIntent();
            }
            startActivityForResult(intent, request);
            // Set only when startActivityForResult returned without throwing; onResume clears it
            // again.
            Utils.callActivity = true;
        } catch (ActivityNotFoundException e) {
            ShowSnackBarPlayService(getString(R.string.sync_50), getString(R.string.dialog_04));
        }
    }

    //백업 가져오기시작
    private void startRestoreSyncGDrive() {
        // Passes mode 0 to RestoreSyncGDrive; its result returns under
        // REQUEST_RESTORE_SYNC_G_DRIVE.
        Intent intent = new Intent(IntroActivity.this, RestoreSyncGDrive.class);
        intent.putExtra("mode", 0);
        Utils.callActivityForResult(IntroActivity.this, intent, REQUEST_RESTORE_SYNC_G_DRIVE, R.anim.n_fade_in);
    }

    //스토리지 백업 가져오기 시작
    public void startRestoreStorageActivity() {
        Intent restoreStorageIntent = new Intent(IntroActivity.this, RestoreStorage.class);
        // isLegacy is true below API 29 (Q) and false from Q on.
        restoreStorageIntent.putExtra("isLegacy", Build.VERSION.SDK_INT < Build.VERSION_CODES.Q);
        Utils.callActivityForResult(IntroActivity.this, restoreStorageIntent, REQUEST_RESTORE_STORAGE, R.anim.n_fade_in);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Continues the chained flows. Any result other than RESULT_OK leaves the intro on screen,
        // except the settings request, which ignores the result code.
        switch (requestCode) {
            // Returning from the settings request recreates the app folders.
            case REQ_CODE_REQUEST_SETTING : PathUtils.CreateFolder();
                break;

            case REQUEST_ACCOUNT_PICKER : // sync
                if (resultCode == RESULT_OK) {
                    // A null account name leaves the stored ACCOUNT_NAME unchanged.
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null)
                        Utils.savePrefs("ACCOUNT_NAME", accountName);
                }
                break;

            // Same as the sync picker, except that a chosen account then starts the Drive restore.
            case REQUEST_ACCOUNT_PICKER_RESTORE :
                if (resultCode == RESULT_OK) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        Utils.savePrefs("ACCOUNT_NAME", accountName);
                        startRestoreSyncGDrive();
                    }
                }
                break;

            case REQUEST_RESTORE_SYNC_G_DRIVE :
                if (resultCode == RESULT_OK) {
                    // The database is reopened only when the restore reports restoreOK; the main
                    // screen opens on any RESULT_OK, even when restoreOK is false or missing.
                    if (data.getBooleanExtra("restoreOK", false)) {
                        upgradeDatabase();
                    }
                    startMainActivity();
                }
                break;

            case REQUEST_RESTORE_STORAGE :
                if (resultCode == RESULT_OK)
                    startMainActivity();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag set in launchGooglePicker once this activity is back in front.
        Utils.callActivity = false;
    }

    /**
     * Replaces the shared Utils.db with the helper returned by reInstance and saves the
     * upgradeDatabase flag in preferences.
     */
    private void upgradeDatabase() {
        Utils.db = DiaryDBHelper.reInstance(IntroActivity.this);
        Utils.savePrefs("upgradeDatabase", true);
    }

    /**
     * Saving isIntro as true makes SplashScreen skip this activity on later launches. finish
     * removes the intro, so back from the main screen does not return here.
     */
    private void startMainActivity() {
        Utils.savePrefs("isIntro", true);
        Intent intent = new Intent(IntroActivity.this, POPdiary.class);
        startActivity(intent);
        overridePendingTransition(R.anim.bm_fade_in, R.anim.hold);
        finish();
    }

    private void backPressedCallback() {
        // Double-press exit: the first back press shows a toast and records the time; a second
        // press within 2000 ms calls finishAffinity. Example: presses at 10,000 and 11,500 ms
        // exit; presses at 10,000 and 12,500 ms (2,500 apart) show the toast again.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (System.currentTimeMillis() - pressTime < 2000) {
                    finishAffinity();
                } else {
                    Utils.showToast(IntroActivity.this, getString(R.string.diary_30));
                    pressTime = System.currentTimeMillis();
                }
            }
        });
    }

    /**
     * Shows a long snackbar on the content view. Its action opens the Play services listing in the
     * Play Store app, as its own recents entry because of FLAG_ACTIVITY_NEW_DOCUMENT; when the
     * store app is absent, a toast is shown instead.
     */
    public void ShowSnackBarPlayService(String message, String buttonTitle) {
        final View view = getWindow().getDecorView().findViewById(android.R.id.content);
        Snackbar snackBar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                .setAction(buttonTitle, v -> {
                    try {
                        Intent goToPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                        goToPlayStore.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        goToPlayStore.setPackage("com.android.vending");
                        startActivity(goToPlayStore);
                    } catch (ActivityNotFoundException activityNotFoundException) {
                        Utils.showToast(IntroActivity.this, getString(R.string.sync_32));
                    }
                });
        // Applies the app's snackbar styling before showing it.
        Utils.SnackBarStyle(this, snackBar);
        snackBar.show();
    }
}
