/*
 * Runs a three-page intro pager: a welcome page, a page that asks for storage and accounts
 * permissions, and a page that links a Google account for Drive sync. Swipes and the arrow buttons
 * both end in the adapter's onPageSelected, which stores currentPosition and redraws the
 * indicators and buttons that the click handler then reads. The account button first checks
 * permissions; if any are missing it shows a PermissionDialog whose dismissal re-requests them or
 * opens app settings, and otherwise it launches the account chooser. A chosen account is saved and
 * passed to the restore screen, and an OK result from that screen, like the skip button, goes
 * through nfinish, which marks the intro as seen and returns RESULT_OK.
 */
package com.galnovan.popdiary;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galnovan.dialog.InfoDialog;
import com.galnovan.permission.PermissionClass;
import com.galnovan.permission.PermissionListener;
import com.galnovan.prefs.PermissionDialog;
import com.galnovan.sync.RestoreSyncGDrive;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.ArrayList;
import java.util.Collections;

public class IntroActivity extends BaseActivity {
    /**
     * Codes 20 to 24 pick the follow-up step in checkRationaleDialog, and only 20 is also passed
     * to startActivityForResult; 90 and 91 are result codes for the account chooser and the
     * restore screen.
     */
    public static final int	REQ_CODE_REQUEST_SETTING							= 20;
    public static final int	REQ_CODE_REQUEST_DENIED_PERMISSION					= 21;
    public static final int	REQ_CODE_REQUEST_DENIED_WRITESTORAGE				= 22;
    public static final int	REQ_CODE_REQUEST_DENIED_GETACCOUNTS					= 23;
    public static final int	REQ_CODE_REQUEST_RATIONALE							= 24;
    private final static int REQUEST_ACCOUNT_PICKER								= 90;
	public static final int REQUEST_RESTORE_SYNC_GDRIVE							= 91;

    private ImageView intro_prev;
    private ImageView intro_next;
    
    private ImageView indicator1;
    private ImageView indicator2;
    private ImageView indicator3;
    private TextView intro_skip;

    private IntroPagerAdapter mAdapter;
    private ViewPager mPager;
    
    /**
     * Time of the last back press that showed the exit toast; it starts at zero, so the first
     * press can never exit.
     */
    private long pressTime;
    private PermissionDialog permissionDialog;
    /**
     * Index of the selected page, from 0 to 2; onPageSelected writes it, and the arrow handler and
     * setIndicator read it.
     */
    private int currentPosition;
	
	/**
	 * Each arrow moves one page from currentPosition. Prev on page 0 and next on page 2 match no
	 * case and do nothing, which fits setIndicator hiding those arrows there. Skip ends the intro
	 * at once.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()) {
	        case R.id.intro_prev:
	        	switch(currentPosition) {
	        	case 1:
	        		mPager.setCurrentItem(0);
	        		break;
	        		
	        	case 2:
	        		mPager.setCurrentItem(1);
	        		break;
	        	}
	    		break;
		        		
	        case R.id.intro_next:
	        	switch(currentPosition) {
	        	case 0:
	        		mPager.setCurrentItem(1);
	        		break;
	        		
	        	case 1:
	        		mPager.setCurrentItem(2);
	        		break;
	        	}
	    		break;
	    		
	        case R.id.intro_skip:
	    		nfinish();
	    		break;
			}
		}
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_activity);
		
        intro_prev = findViewById(R.id.intro_prev);
        intro_next = findViewById(R.id.intro_next);

        indicator1 = findViewById(R.id.intro_indicator1);
        indicator2 = findViewById(R.id.intro_indicator2);
        indicator3 = findViewById(R.id.intro_indicator3);
        
        intro_skip = findViewById(R.id.intro_skip);
		
        mPager = findViewById(R.id.intro_pager);
        mAdapter = new IntroPagerAdapter(this);
        // A limit of 2 keeps all three pages alive together, so swiping does not destroy and
        // re-inflate a page and rewire its buttons.
        mPager.setOffscreenPageLimit(2);
        mPager.setAdapter(mAdapter);
        // The adapter doubles as the page-change listener, so swipes and arrow taps update
        // currentPosition the same way.
        mPager.addOnPageChangeListener(mAdapter);
        
        intro_prev.setOnClickListener(mClickListener);
        intro_next.setOnClickListener(mClickListener);
        intro_skip.setOnClickListener(mClickListener);
        
        // The pager starts on page 0 without a selection callback, so the state is set and drawn
        // here.
        currentPosition = 0;
        setIndicator();
	}
	
	/**
	 * Shows currentPosition on screen: one indicator is selected, prev is hidden on the first
	 * page, and next is hidden while skip is shown only on the last page. For example, position 2
	 * selects indicator3, shows prev and skip, and hides next.
	 */
	private void setIndicator() {
		indicator1.setSelected(currentPosition==0);
		indicator2.setSelected(currentPosition==1);
		indicator3.setSelected(currentPosition==2);
		
		intro_prev.setVisibility(currentPosition == 0 ? View.GONE : View.VISIBLE);
		intro_next.setVisibility(currentPosition == 2 ? View.GONE : View.VISIBLE);
		intro_skip.setVisibility(currentPosition == 2 ? View.VISIBLE : View.GONE);
	}
	
    /**
     * Inflates a separate layout for each of the three positions that getCount allows and wires
     * that page's buttons. It also listens for page changes on the same pager.
     */
    private class IntroPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
    	private LayoutInflater mInflater;
    	
        private IntroPagerAdapter(Context context) {
        	mInflater = LayoutInflater.from(context);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	View view = null;

			switch(position) {
			case 0:
				view = mInflater.inflate(R.layout.intro_pager_0, null);
				break;

			case 1:
				view = mInflater.inflate(R.layout.intro_pager_permission, null);
				// Pages 1 and 2 have their buttons wired each time they are inflated.
				IntroPagerPermission(view);
				break;

			case 2:
				view = mInflater.inflate(R.layout.intro_pager_account, null);
				IntroPagerAccount(view);
				break;
			}

            // The page view itself is returned as the page key, and isViewFromObject matches it by
            // identity.
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return 3;
        }
        
        @Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			currentPosition = position;
			setIndicator();
		}
		
        @Override
        public boolean isViewFromObject(View pager, Object view) {
            return pager == view;
        }
    }
	
	/**
	 * Spaces in both labels become non-breaking spaces, so lines never break at them. The confirm
	 * button runs checkPermission.
	 */
	private void IntroPagerPermission(View view) {
		TextView storage_txt = view.findViewById(R.id.permission_storage_txt);
        TextView contacts_txt = view.findViewById(R.id.permission_contacts_txt);

        storage_txt.setText(getString(R.string.permission_04).replace(" ", "\u00A0"));
        contacts_txt.setText(getString(R.string.permission_06).replace(" ", "\u00A0"));
        
        view.findViewById(R.id.permission_confirm).setOnClickListener(v -> checkPermission());
	}
	
    /**
     * Creates the app folder when storage is already granted. If either permission is missing, it
     * requests both together through PermissionClass; if both are held, it only shows the
     * permission_20 message.
     */
    private void checkPermission() {
        int resultWriteStorage    = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int resultAccountSync        = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);

        boolean storageGranted       = resultWriteStorage    == PackageManager.PERMISSION_GRANTED;
        boolean accountsGranted    = resultAccountSync        == PackageManager.PERMISSION_GRANTED;

        if(storageGranted) {
        	PathUtils.CreateFolder();
        }
        
        if(!storageGranted || !accountsGranted) {
        	PermissionListener permissionlistener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {

                }

                @Override
                public void onPermissionDenied(ArrayList<String> deniedPermissions) {

                }
            };

            new PermissionClass(this)
                .setPermissionListener(permissionlistener)
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS)
                .check();

        } else {
            showToast(getString(R.string.permission_20));
        }
    }
    
    /**
     * Returns true only when both permissions are held, and the account button launches the
     * chooser only then. Otherwise it shows a PermissionDialog and returns false. Type 5, which
     * leads to settings, is used when neither permission has a rationale; otherwise the type names
     * what is missing: 2 for both, 3 for storage, 4 for accounts.
     */
    private boolean checkAccountPermission() {
        int resultWriteStorage   = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int resultAccountSync    = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        
        boolean storageGranted     = resultWriteStorage == PackageManager.PERMISSION_GRANTED;
        boolean accountsGranted   = resultAccountSync == PackageManager.PERMISSION_GRANTED;

        if(storageGranted && accountsGranted) {
            return true;
        }

        boolean storageRationale    		= ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean accountsRationale    		= ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS);
        
        // shouldShowRequestPermissionRationale is false for a permission that was never asked or
        // was denied with "don't ask again", and in that case a plain request may show nothing.
        if(!storageRationale && !accountsRationale) {
        	checkRationaleDialog(5, REQ_CODE_REQUEST_RATIONALE);
            
        } else {
            if(!storageGranted && !accountsGranted) {
            	checkRationaleDialog(2, REQ_CODE_REQUEST_DENIED_PERMISSION);
            	
            } else if(!storageGranted) {
            	checkRationaleDialog(3, REQ_CODE_REQUEST_DENIED_WRITESTORAGE);

            } else {
            	checkRationaleDialog(4, REQ_CODE_REQUEST_DENIED_GETACCOUNTS);
            }
        }
        
        return false;
    }
    
    /**
     * Storage-only variant: with a rationale it uses type 0 and re-requests storage; without one
     * it uses type 1 and goes to the settings path.
     */
    private boolean CheckWriteExStoragePermission() {
        int result       	  = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean granted    	  = result				  == PackageManager.PERMISSION_GRANTED;
        
        if(granted)
        	return true;
        
        boolean storageRationale    		= ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        
        if(storageRationale) {
            checkRationaleDialog(0, REQ_CODE_REQUEST_DENIED_WRITESTORAGE);
            
        } else {
        	checkRationaleDialog(1, REQ_CODE_REQUEST_RATIONALE);
        }
        
        return false;
    }
    
    /**
     * The next step runs only if the dialog reports isDone when dismissed; any other dismissal
     * does nothing. The code then chooses between re-requesting the named permissions and opening
     * app settings. The listener reads the permissionDialog field, not a local copy.
     */
    private void checkRationaleDialog(int requesttype, int code) {
		permissionDialog = new PermissionDialog(this, requesttype);
		permissionDialog.setOnDismissListener(dialog -> {
            if(permissionDialog.isDone()) {
				switch(code) {
				case REQ_CODE_REQUEST_DENIED_PERMISSION:
					setAccountPermissionListener(Manifest.permission.WRITE_EXTERNAL_STORAGE,
							                     Manifest.permission.GET_ACCOUNTS);
					break;

				case REQ_CODE_REQUEST_DENIED_WRITESTORAGE:
					setAccountPermissionListener(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					break;

				case REQ_CODE_REQUEST_DENIED_GETACCOUNTS:
					setAccountPermissionListener(Manifest.permission.GET_ACCOUNTS);
					break;

				case REQ_CODE_REQUEST_RATIONALE:
					requestSetting();
					break;
				}
			}
		});

		permissionDialog.show();
	}
	
	/**
	 * "More" opens InfoDialog type 1. The account button reaches the chooser only after
	 * checkAccountPermission passes.
	 */
	private void IntroPagerAccount(View view) {
        TextView restore_sync_more = view.findViewById(R.id.sync_more);
        restore_sync_more.setOnClickListener(v -> {
        	InfoDialog dialog = new InfoDialog(IntroActivity.this, 1);
    	    dialog.show();
        });
        
        TextView intro_account = view.findViewById(R.id.intro_account);
        intro_account.setOnClickListener(v -> {
        	if(checkAccountPermission()) {
        		launchGooglePicker();
        	}
        });
	}
	
	/**
	 * On API 23 and later, AccountManager builds a chooser limited to the Google account type.
	 * Older versions use the chooser from a GoogleAccountCredential scoped to Drive file access.
	 * callActivity is set after the launch and cleared again in onResume. If no activity handles
	 * the intent, a snackbar offers the Google Play services store page.
	 */
	private void launchGooglePicker() {
		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(IntroActivity.this,
                Collections.singletonList("https://www.googleapis.com/auth/drive.file"));

		try {
			Intent intent;
			
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
						null, null, null, null);
			} else {
				intent = credential.newChooseAccountIntent();
			}
			
			startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
        	Utils.callActivity = true;

        } catch(ActivityNotFoundException e) {
            ShowSnackbarPlayService(getString(R.string.sync_50), getString(R.string.dialog_04));
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
		// Back from settings: the folder that needs storage is created only if storage was granted
		// there.
		case REQ_CODE_REQUEST_SETTING:
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				PathUtils.CreateFolder();
			}
			break;

		case REQUEST_ACCOUNT_PICKER:
			if(resultCode == RESULT_OK) {
				// Only a non-null account name is saved under ACCOUNT_NAME, followed by the
				// restore screen in mode 0. A cancelled pick or a missing name leaves the intro
				// open on the account page.
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if(accountName != null) {
					Utils.savePrefs("ACCOUNT_NAME", accountName);
					
					Intent request = new Intent(this, RestoreSyncGDrive.class);
					request.putExtra("mode", 0);
					startActivityForResult(request, REQUEST_RESTORE_SYNC_GDRIVE);
                    overridePendingTransition(R.anim.n_fade_in, R.anim.hold);
				}
			}
			break;
			
		// Any RESULT_OK from the restore screen finishes the intro. The main activity's sync date
		// is updated only when restoreOK is true and that activity still exists and is not
		// finishing.
		case REQUEST_RESTORE_SYNC_GDRIVE:
			if(resultCode == RESULT_OK) {
				if(data.getBooleanExtra("restoreOK", false)) {
					if(POPdiary.POPActivity != null && !POPdiary.POPActivity.isFinishing()) {
						((POPdiary) POPdiary.POPActivity).SetSyncDate();
	                }
				}
				nfinish();
			}
			break;
		}
	}
	
    /**
     * Requests exactly the given permissions. The listener's callbacks are empty, so the outcome
     * shows only when the next tap runs checkAccountPermission again.
     */
    private void setAccountPermissionListener(String... permissions) {
		PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {

            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {

            }
		};
			
		new PermissionClass(IntroActivity.this)
			.setPermissionListener(permissionlistener)
			.setPermissions(permissions)
			.check();
    }
    
    /**
     * Opens this app's details page in system settings, falling back to the general application
     * list if nothing handles that. Both paths use REQ_CODE_REQUEST_SETTING, so storage is checked
     * again on return.
     */
    private void requestSetting() {
	    try {
		    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
		    		.setData(Uri.parse("package:" + getPackageName()));
		    startActivityForResult(intent, REQ_CODE_REQUEST_SETTING);
	    } catch(ActivityNotFoundException e) {
	    	e.printStackTrace();
	    	startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS), REQ_CODE_REQUEST_SETTING);
	    }
    }
	
    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    public void showToast(final String msg) {
    	runOnUiThread(() -> Utils.showToast(IntroActivity.this, msg));
    }
	
    /**
     * Shared exit for skip and a successful restore. It stores true for isIntro and
     * isNewGoogleDrive, returns RESULT_OK with the launching intent, and closes with a fade-zoom
     * exit.
     */
    private void nfinish() {
    	Utils.savePrefs("isIntro", true);
		Utils.savePrefs("isNewGoogleDrive", true);
    	setResult();
    	finish();
    	overridePendingTransition(0, R.anim.fade_zoom_out);
    }
    
    private void setResult() {
        setResult(RESULT_OK, getIntent());
    }
	
    @Override
    public void onBackPressed() {
        // A second press within 2000 ms closes every activity in the task through finishAffinity;
        // otherwise the press shows the diary_30 toast and restarts the window. Example: presses
        // at t and t+1500 ms exit, while presses at t and t+2500 ms only restart the window.
        if(System.currentTimeMillis() - pressTime < 2000) {
            finishAffinity();
        } else {
            Utils.showToast(this, getString(R.string.diary_30));
            pressTime = System.currentTimeMillis();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Clears the flag set in launchGooglePicker each time this screen returns to the front,
        // including after the chooser closes.
        Utils.callActivity = false;
    }

	/**
	 * Shows a long snackbar on the content view. Its action opens the Google Play services page in
	 * the store app only, because setPackage restricts the intent; without that app, a sync_32
	 * toast appears instead.
	 */
	public void ShowSnackbarPlayService(String message, String confirm) {
		final Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
	    
		snackbar.setAction(confirm, v -> {
            try {
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
				marketLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				marketLaunch.setPackage("com.android.vending");
				startActivity(marketLaunch);
			} catch(ActivityNotFoundException e) {
				Utils.showToast(IntroActivity.this, getString(R.string.sync_32));
			}
		});
		    
		snackbar.show();
	}

}
