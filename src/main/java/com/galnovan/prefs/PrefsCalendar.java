/*
 * Runs the calendar settings screen. The activity hosts a preference fragment, and each preference
 * click either saves a value with Utils.savePrefs or opens a dialog whose dismiss listener saves
 * the result. Each saved change sets one of the activity's change flags, and SavePrefsCalendar
 * reads those flags when the screen is left to tell the main POPdiary activity what to rebuild.
 * Closing the country list dialog starts a holiday fetch: googleCalendar builds a credential,
 * refreshResults picks an account or starts MakeRequestTask, and onActivityResult feeds account,
 * authorization and Play services outcomes back into that chain.
 */
package com.galnovan.prefs;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovan.popdiary.BaseActivity;
import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;
import com.galnovan.sync.NetworkUtils;
import com.galnovan.helper.DividerItemDecoration;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.CalendarScopes;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrefsCalendar extends BaseActivity {
	
	/**
	 * These start false for each new activity. The fragment sets one after saving its value, and
	 * only SavePrefsCalendar reads them.
	 */
	boolean changeWeek = false, changeLunar = false, changeHoliday = false, changeCountry = false, changeBg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs_layout);
        initToolbar();
		getSupportFragmentManager().beginTransaction().replace(R.id.prefs_content, new PrefsCalendarFragment()).commit();

	}

    private void initToolbar() {
        ThemeUtils.initPrefsToolbar(this, R.string.setting_51);
    }
	
	/**
	 * Only the first set flag in this order runs: with both changeWeek and changeLunar set, only
	 * SetStartWeek runs, followed by UpdateCalendar. Holiday and country changes share
	 * InitHolidays, and a background change needs only the redraw. If the main activity is
	 * finishing, nothing is called on it, but this screen is closed either way.
	 */
	public void SavePrefsCalendar() {
		// The static reference is cast to POPdiary, so it must hold that type when this runs.
		POPdiary activity = (POPdiary) POPdiary.POPActivity;
		if( !activity.isFinishing() ) {
			if( changeWeek ) {
				activity.SetStartWeek();
				activity.UpdateCalendar();
			} else if( changeHoliday || changeCountry ) {
				activity.InitHolidays();
				activity.UpdateCalendar();
			} else if( changeLunar ){
				activity.InitLunar();
				activity.UpdateCalendar();
			} else if( changeBg ){
				activity.UpdateCalendar();
			}
		}
		finish();
	  	// Uses the fade-zoom exit animation in place of the default one.
	  	overridePendingTransition(0, R.anim.fade_zoom_out);
	}
	
	/**
	 * Click handler that saves and closes the same way as the back key.
	 */
	public void PrefsOnClick(View view) {
		SavePrefsCalendar();
	}
	
	@Override
	public void onBackPressed() {
		// super is not called, so the activity closes only through finish() inside
		// SavePrefsCalendar.
		SavePrefsCalendar();
    }

	// Google API
	static final int REQUEST_ACCOUNT_PICKER_CAL = 1000;
	/**
	 * These codes go to startActivityForResult and to the Play services error dialog, and
	 * onActivityResult switches on them.
	 */
	static final int REQUEST_AUTHORIZATION = 1001;
	static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;

	/**
	 * Static fields, set in onCreatePreferences and read in onPreferenceClick to get the new
	 * checked state.
	 */
	public static CheckBoxPreference pref_lunar, pref_holiday;

	/**
	 * The credential asks only for read-only Calendar access.
	 */
	private static final String[] SCOPES = {CalendarScopes.CALENDAR_READONLY};

	@Override
	protected void onResume() {
		super.onResume();
		Utils.onResumeLockState(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The fragment is itself the click listener for all five preferences and dispatches on the
	 * preference key.
	 */
	public static class PrefsCalendarFragment extends PreferenceFragmentCompat
            implements Preference.OnPreferenceClickListener {
		
		String nAccountName = null;
		/**
		 * nCredential must be set by googleCalendar before refreshResults, chooseAccount or the
		 * account-picker result uses it.
		 */
		GoogleAccountCredential nCredential;
		/**
		 * The dialogs are kept as fields so their dismiss listeners can read the chosen values.
		 */
		PrefsCalendarHolidaysDialog holidaysDialog;
		PrefsCalendarStartWeekDialog startWeekDialog;
		PrefsCalendarBgColorDialog bgColorDialog;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preference_calendar, rootKey);

            Preference pref_firstweek = findPreference("pref_cal_firstweek");
            Preference pref_holidayslist = findPreference("pref_cal_holidayslist");
            pref_lunar = findPreference("pref_cal_lunar");
            pref_holiday = findPreference("pref_cal_holiday");
            Preference pref_bgcolor = findPreference("pref_cal_bgcolor");

            // A checked state is only overwritten when the key was saved before. Otherwise the
            // default from the XML stays.
            if( Utils.pref.contains("LUNAR") ) {
                boolean val = Utils.pref.getBoolean("LUNAR", false);
                if( !val ) {
                    pref_lunar.setChecked(false);
                } else {
                    pref_lunar.setChecked(true);
                }
            }
            if( Utils.pref.contains("HOLIDAY") ) {
                boolean val = Utils.pref.getBoolean("HOLIDAY", false);
                if( !val ) {
                    pref_holiday.setChecked(false);
                } else {
                    pref_holiday.setChecked(true);
                }
            }

            pref_firstweek.setOnPreferenceClickListener(this);
            pref_lunar.setOnPreferenceClickListener(this);
            pref_holiday.setOnPreferenceClickListener(this);
            pref_holidayslist.setOnPreferenceClickListener(this);
            pref_bgcolor.setOnPreferenceClickListener(this);
        }

        @Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			setDivider(null);
	    	setDividerHeight(0);
	    	
	    	if( getView() != null ) {
	    		RecyclerView recyclerView = getListView(); // getListView 가 RecyclerView 리턴

                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
				recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.divider));
			}
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Keys must match those in preference_calendar. A key not listed here does nothing.
			switch( preference.getKey() ) {
				case "pref_cal_firstweek":
					// "Sunday" is used when no start week has been saved yet.
					String nStartWeek = Utils.pref.getString("startWeek", "Sunday");
					startWeekDialog = new PrefsCalendarStartWeekDialog(getActivity(), nStartWeek);
					startWeekDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// The dismiss listener runs on both done and cancel, so only a
							// finished dialog saves and sets the flag.
							if( startWeekDialog.isDone() ) {
                                String nWeek = startWeekDialog.getStartWeek();
                                Utils.savePrefs("startWeek", nWeek);
                                ((PrefsCalendar) getActivity()).changeWeek = true;
                            }
						}
					});
					startWeekDialog.show();
					break;
				case "pref_cal_holidayslist":
					int status = NetworkUtils.getConnectivityStatus(getActivity());
					// The list opens only on a Wi-Fi or mobile connection. Any other status shows
					// a toast instead.
					if( status != NetworkUtils.TYPE_WIFI && status != NetworkUtils.TYPE_MOBILE ) {
						Utils.showToast(getActivity(), getString(R.string.sync_15));
					} else {
						holidaysDialog = new PrefsCalendarHolidaysDialog(getActivity());
						holidaysDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// changeCountry is set only when the choice differs from the saved
								// list. googleCalendar still runs on every dismiss, even when the
								// choice is unchanged.
								String savedCountry = Utils.pref.getString("CountryList", "국가별 공휴일");
								String checkedCountry = holidaysDialog.getCheckedCountry();
								if( !savedCountry.equals(checkedCountry) ) {
									Utils.savePrefs("CountryList", checkedCountry);
									((PrefsCalendar) getActivity()).changeCountry = true;
								}
								googleCalendar();
                            }
						});
						holidaysDialog.show();
						Utils.callActivity = true;
					}
					break;
				case "pref_cal_lunar":
					// isChecked already holds the new state, because androidx toggles a
					// CheckBoxPreference before it calls the click listener.
					Utils.savePrefs("LUNAR", pref_lunar.isChecked());
					((PrefsCalendar) getActivity()).changeLunar = true;
					break;
				case "pref_cal_holiday":
				    Utils.savePrefs("HOLIDAY", pref_holiday.isChecked());
				    ((PrefsCalendar) getActivity()).changeHoliday = true;

					// The toast appears only when holidays are turned on.
					if( pref_holiday.isChecked() ) {
						Utils.showToast(getActivity(), getString(R.string.setting_60));
					}
					break;
				case "pref_cal_bgcolor":
					// "Bg" is the default, and the dialog checks its first radio button for it.
					String nBgType = Utils.pref.getString("calendarBgType", "Bg");
					bgColorDialog = new PrefsCalendarBgColorDialog(getActivity(), nBgType);
					bgColorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if( bgColorDialog.isDone() ) {
								Utils.savePrefs("calendarBgType", bgColorDialog.getBgType());
								((PrefsCalendar)getActivity()).changeBg = true;
							}
						}
					});
					bgColorDialog.show();
					break;
			}
			// Returning false leaves the click unconsumed, so the preference's default handling
			// still runs.
			return false;
		}

		/**
		 * Starts the activity from the fragment, so the result comes back to this fragment's
		 * onActivityResult. The animation argument animates the new screen in, while R.anim.hold
		 * keeps this screen in place.
		 */
		private void callActivityForResult( Intent intent, int code, int animation) {
			Utils.lockState2 = false;
			startActivityForResult(intent, code);
			getActivity().overridePendingTransition(animation, R.anim.hold);
			Utils.callActivity = true;
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// If Play services are not fixed, the check runs again and shows the dialog again when
			// still resolvable. If authorization is declined, the account picker opens again. If
			// the picker is cancelled or returns no name, the chain stops.
			switch(requestCode) {
			case REQUEST_GOOGLE_PLAY_SERVICES:
				if (resultCode != Activity.RESULT_OK) {
					isGooglePlayServicesAvailable();
				}
				break;
			case REQUEST_ACCOUNT_PICKER_CAL:
				if (resultCode == Activity.RESULT_OK && data != null &&
						data.getExtras() != null) {
					// The chosen account is saved so the next googleCalendar call builds its
					// credential with it, and the holiday request goes on with it now.
					String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					if (accountName != null) {
						nCredential.setSelectedAccountName(accountName);
						Utils.savePrefs("ACCOUNT_NAME", accountName);
						refreshResults();
					}
				}
				break;
			case REQUEST_AUTHORIZATION:
				if (resultCode != Activity.RESULT_OK) {
					chooseAccount();
				}
				break;
			}

			// lockState2 is cleared after every result, whatever the request code.
			Utils.lockState2 = false;
		}

		public void googleCalendar() {
			// The name is saved by the account-picker result. It is null until an account is
			// chosen, which makes refreshResults open the picker.
			nAccountName = Utils.pref.getString("ACCOUNT_NAME", null);
			nCredential = GoogleAccountCredential.usingOAuth2(getActivity(), Arrays.asList(SCOPES))
					.setBackOff(new ExponentialBackOff()).setSelectedAccountName(nAccountName);
			if( isGooglePlayServicesAvailable() ) {
				refreshResults();
			} else {
				Utils.showToast(getActivity(), getString(R.string.setting_61));
			}
		}
		
		/**
		 * With no account, the picker opens and its result calls back here. With an account and a
		 * network, the background task starts. Offline, a toast is shown.
		 */
		private void refreshResults() {
			if (nCredential.getSelectedAccountName() == null) {
				chooseAccount();
			} else {
				if (isDeviceOnline()) {
					new MakeRequestTask(nCredential).execute();
				} else {
					Utils.showToast(getActivity(), getString(R.string.sync_15));
				}
			}
		}
		
		private void chooseAccount() {
			Intent intent;
			int requestCode;
			// From API 23 the framework picker lists only "com.google" accounts. Older devices use
			// the credential's own picker. Both use one request code, so onActivityResult handles
			// either.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
				requestCode = REQUEST_ACCOUNT_PICKER_CAL;
			} else {
				intent = nCredential.newChooseAccountIntent();
				requestCode = REQUEST_ACCOUNT_PICKER_CAL;
			}
			callActivityForResult(intent, requestCode, 0);
		}
		
		private boolean isDeviceOnline() {
	        ConnectivityManager connMgr = 
	            (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	        // getActiveNetworkInfo returns null when there is no active network, so that case
	        // counts as offline.
	        return (networkInfo != null && networkInfo.isConnected());
	    }
		
		private boolean isGooglePlayServicesAvailable() {
	        final int connectionStatusCode =
	        		GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
	        // Any status other than success returns false. The dialog appears only when the user
	        // can resolve the error, and its result returns as REQUEST_GOOGLE_PLAY_SERVICES.
	        if (connectionStatusCode != ConnectionResult.SUCCESS) {
	        	if (GoogleApiAvailability.getInstance().isUserResolvableError(connectionStatusCode)) {
	        		showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
	        	}
	            return false;
	        } else {
	            return true;
	        }
	    }
		
		private void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
			GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), connectionStatusCode,
					REQUEST_GOOGLE_PLAY_SERVICES).show();
	    }

		/**
		 * Element 0, the segment before the first underscore of CountryList, is skipped. Each
		 * later element is parsed as an int: 0 to 36 add one calendar id, any other number adds
		 * nothing, and a non-number throws NumberFormatException. Example: "X_18_30" splits into
		 * ["X","18","30"] and gives the japanese and south_korea ids in that order. A list with no
		 * underscore gives an empty result.
		 */
		public ArrayList<String> getCountryUrl( String[] Country ) {
			ArrayList<String> list = new ArrayList<>();
			for( int index=1 ; index < Country.length ; index++ ) {
				switch (Integer.parseInt(Country[index])) {
					case 0 :
						list.add("en.australian#holiday@group.v.calendar.google.com");
						break;
					case 1 :
						list.add("de.austrian#holiday@group.v.calendar.google.com");
						break;
					case 2 :
						list.add("pt.brazilian#holiday@group.v.calendar.google.com");
						break;
					case 3 :
						list.add("en.canadian#holiday@group.v.calendar.google.com");
						break;
					case 4 :
						list.add("zh.china#holiday@group.v.calendar.google.com");
						break;
					case 5 :
						list.add("en.christian#holiday@group.v.calendar.google.com");
						break;
					case 6 :
						list.add("da.danish#holiday@group.v.calendar.google.com");
						break;
					case 7 :
						list.add("nl.dutch#holiday@group.v.calendar.google.com");
						break;
					case 8 :
						list.add("fi.finnish#holiday@group.v.calendar.google.com");
						break;
					case 9 :
						list.add("fr.french#holiday@group.v.calendar.google.com");
						break;
					case 10 :
						list.add("de.german#holiday@group.v.calendar.google.com");
						break;
					case 11 :
						list.add("el.greek#holiday@group.v.calendar.google.com");
						break;
					case 12 :
						list.add("en.hong_kong#holiday@group.v.calendar.google.com");
						break;
					case 13 :
						list.add("en.indian#holiday@group.v.calendar.google.com");
						break;
					case 14 :
						list.add("in.indonesian#holiday@group.v.calendar.google.com");
						break;
					case 15 :
						list.add("ga.irish#holiday@group.v.calendar.google.com");
						break;
					case 16 :
						list.add("en.islamic#holiday@group.v.calendar.google.com");
						break;
					case 17 :
						list.add("it.italian#holiday@group.v.calendar.google.com");
						break;
					case 18 :
						list.add("ja.japanese#holiday@group.v.calendar.google.com");
						break;
					case 19 :
						list.add("en.jewish#holiday@group.v.calendar.google.com");
						break;
					case 20 :
						list.add("ms.malaysia#holiday@group.v.calendar.google.com");
						break;
					case 21 :
						list.add("es.mexican#holiday@group.v.calendar.google.com");
						break;
					case 22 :
						list.add("en.new_zealand#holiday@group.v.calendar.google.com");
						break;
					case 23 :
						list.add("no.norwegian#holiday@group.v.calendar.google.com");
						break;
					case 24 :
						list.add("en.philippines#holiday@group.v.calendar.google.com");
						break;
					case 25 :
						list.add("pl.polish#holiday@group.v.calendar.google.com");
						break;
					case 26 :
						list.add("pt.portuguese#holiday@group.v.calendar.google.com");
						break;
					case 27 :
						list.add("ru.russian#holiday@group.v.calendar.google.com");
						break;
					case 28 :
						list.add("en.singapore#holiday@group.v.calendar.google.com");
						break;
					case 29 :
						list.add("en.sa#holiday@group.v.calendar.google.com");
						break;
					case 30 :
						list.add("ko.south_korea#holiday@group.v.calendar.google.com");
						break;
					case 31 :
						list.add("es.spain#holiday@group.v.calendar.google.com");
						break;
					case 32 :
						list.add("en.swedish#holiday@group.v.calendar.google.com");
						break;
					case 33 :
						list.add("zh_tw.taiwan#holiday@group.v.calendar.google.com");
						break;
					case 34 :
						list.add("en.uk#holiday@group.v.calendar.google.com");
						break;
					case 35 :
						list.add("en.usa#holiday@group.v.calendar.google.com");
						break;
					case 36 :
						list.add("vi.vietnamese#holiday@group.v.calendar.google.com");
						break;
					default :
						break;
				}
			}
			return list;
		}
		
		/**
		 * The constructor builds the Calendar client on the calling thread, doInBackground does
		 * the network work, and failures cancel the task so that onCancelled handles them on the
		 * main thread.
		 */
		private class MakeRequestTask extends AsyncTask<Void, Void, List<String>> {
			private Calendar nService = null;
			private Exception nLastError = null;
			
			public MakeRequestTask(GoogleAccountCredential credential) {
				HttpTransport transport = AndroidHttp.newCompatibleTransport();
				JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
				// The root URL comes from the "apiRootUrl" preference and falls back to the
				// library default.
				nService = new Calendar.Builder(transport, jsonFactory, credential)
						.setRootUrl(Utils.pref.getString("apiRootUrl", Calendar.DEFAULT_ROOT_URL))
						.setApplicationName("POPdiary")
						.build();
			}

			@Override
			protected void onPreExecute() {
			}
			
			@Override
			protected List<String> doInBackground(Void... params) {
				try {
					return getDataFromApi();
				} catch (Exception e) {
					// The exception is kept for onCancelled. After cancel(true), onPostExecute is
					// not called.
					nLastError = e;
					cancel(true);
					return null;
				}
			}
			
			private List<String> getDataFromApi() throws IOException {
				String calendarId;
				List<String> eventStrings = new ArrayList<>();
				List<Event> items;
				Events events;
				Event event;
				
				// The query starts at a fixed date and ends with the year after the current one.
				DateTime timeMin = DateTime.parseRfc3339("2015-01-01T00:00:00Z");
				DateTime timeMax = DateTime.parseRfc3339((java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 2) + "-01-01T00:00:00Z");
				
				String countryList = Utils.pref.getString("CountryList", "국가별 공휴일");
				// The list is split on underscores, and the leading segment is not a country code.
				String[] Country = countryList.split("\\_");
				ArrayList<String> nCalendarList = getCountryUrl(Country);
				
				String holidays;
				
				for(int index=0 ; index < nCalendarList.size() ; index++) {
					// Each result starts with Country[index+1], so list entry 0 is labelled with
					// the second segment.
					holidays = Country[index+1];
					
					if( index != 32 ) {
						calendarId = nCalendarList.get(index);
						// setSingleEvents(true) expands recurring events into single instances,
						// which the API requires for ordering by startTime.
						events = nService.events().list(calendarId)
								.setTimeMin(timeMin)
								.setTimeMax(timeMax)
								.setOrderBy("startTime")
								.setSingleEvents(true)
								.execute();
						items = events.getItems();
						
						for( int i=0 ; i < items.size() ; i++) {
							event = items.get(i);
							DateTime date = event.getStart().getDateTime();
							// All-day events carry only a date, so getDateTime is null and getDate
							// is used.
							if( date == null ) {
								date = event.getStart().getDate();
							}
							// The result looks like "18:<summary>_<date>:<summary>_<date>", with
							// one summary and date pair per event appended to the code.
							holidays += ":"+String.format("%s_%s", event.getSummary(), date);
						}
						eventStrings.add(holidays);
						// Each country's string is saved under its own code as the preference key.
						Utils.savePrefs(Country[index+1], holidays);
					}
				}
				return eventStrings;
			}

			@Override
			protected void onPostExecute(List<String> output) {
				if( output != null ) {
					int size = output.size();
				}
			}
			
			@Override
		    protected void onCancelled() {
				// These two error types get their own UI response. Any other failure, including a
				// parse error in the country list, shows a toast while this screen is open.
				if (nLastError != null) {
					if( nLastError instanceof GooglePlayServicesAvailabilityIOException) {
						showGooglePlayServicesAvailabilityErrorDialog(
								((GooglePlayServicesAvailabilityIOException) nLastError)
										.getConnectionStatusCode());
					} else if (nLastError instanceof UserRecoverableAuthIOException) {
						// The intent from the exception asks the user to grant access, and its
						// result returns as REQUEST_AUTHORIZATION.
						callActivityForResult(((UserRecoverableAuthIOException) nLastError).getIntent(), REQUEST_AUTHORIZATION, 0);
					} else if (isAdded()) {
						Utils.showToast(getActivity(), getString(R.string.setting_62));
					}
				}
		    }
		}
	}
	
}
