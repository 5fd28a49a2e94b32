/*
 * Hosts the settings screen built from the XML preference resource and wires click handlers that
 * open the input and keyboard configuration screens, reset input to defaults, guard the Game Genie
 * and autosave checkboxes, and pick a root folder through a file chooser. The chosen folder comes
 * back through onActivityResult, which uses _dirKeyChanging to know which preference key to store
 * and re-summarise. List preferences show their chosen entry as their summary: onStart fills them
 * in once, and the change listener registered in onCreate and removed in onDestroy keeps them
 * current.
 */
package com.brarevik.genesisdroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.almebex.sega.R;

import java.io.File;
import java.util.Map;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String LOG_TAG = "SettingsActivity";
	
	private ProgressDialog _progressDialog = null;
	/**
	 * Preference key that onActivityResult writes the chosen directory under; prefRootDir is the
	 * only value ever assigned here.
	 */
	private String _dirKeyChanging = "prefRomDir";	// Key of the Dir being changed

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate()");
		
		super.onCreate(savedInstanceState);
		
		//
		// Add the Preferences defined in XML file
		//
		addPreferencesFromResource(R.layout.settings);

		// Input Config Button
		Preference customPref = findPreference("bntInputPref");
		customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				try {
					Intent intent = new Intent(SettingsActivity.this, InputConfigActivity.class);
					// Request code 3; onActivityResult only logs it, so nothing from the input
					// screen is read back.
					startActivityForResult(intent, 3);
				} catch (Exception e) {
					Log.e(LOG_TAG, "EXCEPTION: " + e.toString());
				}
				return true;
			}
		});
		
		// Default empty Button
		customPref = findPreference("bntDefaultEmpty");
		customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Context applicationContext = SettingsActivity.this.getApplicationContext();
				SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
				SharedPreferences.Editor editor = mySharedPreferences.edit();
				// Commit writes synchronously, so the useDefaultInput flag is already stored when
				// resetInput runs.
				editor.putBoolean("useDefaultInput", true);
				editor.commit();
				EmulatorButtons.resetInput(SettingsActivity.this, applicationContext);
				return true;
			}
		});
		
		// Internal Keys Config Button
		customPref = findPreference("bntCustomKeys");
		customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				try {
					Intent intent = new Intent(SettingsActivity.this, KeyboardConfigActivity.class);
					// Request code 5 has no branch in onActivityResult, so its result only reaches
					// the first log line.
					startActivityForResult(intent, 5);
				} catch (Exception e) {
					Log.e(LOG_TAG, "EXCEPTION: " + e.toString());
				}
				return true;
			}
		});
		
		// Genie
		CheckBoxPreference cbp = (CheckBoxPreference) findPreference("useGameGenie");
		if (cbp != null) {
			cbp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					boolean checkValue = ((CheckBoxPreference)preference).isChecked();
					// Only turning the option on is checked; unchecking passes straight through.
					if (checkValue) {
						String ggFileName = Environment.getExternalStorageDirectory() + "/SegaGame/gg.rom";
						File gg_hack_file = new File(ggFileName);
						// When gg.rom is missing under SegaGame on external storage, an alert is
						// shown and the checkbox is forced back off.
						if (gg_hack_file.exists() == false) {
					        AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsActivity.this)
					            .setTitle("بازی پیدا نشد")
					            .setMessage("بازی مورد نظر یافت نشد")
					            .setPositiveButton("تایید", null)
					            ;
							dialog.show();

							((CheckBoxPreference)preference).setChecked(false);
						}
						
						
						Context applicationContext = SettingsActivity.this.getApplicationContext();
						SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
						// This check still runs when the file was missing, so both the alert and
						// the toast can appear; the stored autosave value defaults to false.
						boolean enableAutoSave = mySharedPreferences.getBoolean("enableAutosave", false);
						if(enableAutoSave == true){
							Toast.makeText(SettingsActivity.this.getApplicationContext(), "مشکلی پیش آمده", Toast.LENGTH_LONG).show();
						}
						
					
					}
					// Returning false leaves the click unconsumed, so the preference's default
					// click handling continues.
					return false;
				}
			});
		}
			
		// AutoSave
		cbp = (CheckBoxPreference) findPreference("enableAutosave");
		cbp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				boolean checkValue = ((CheckBoxPreference)preference).isChecked();
				if (checkValue) {	
						
					Context applicationContext = SettingsActivity.this.getApplicationContext();
					SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
					// Mirror of the Game Genie handler: enabling autosave while useGameGenie is
					// stored as true shows an error toast, but neither box is changed.
					boolean enableGameGenie = mySharedPreferences.getBoolean("useGameGenie", false);
					if(enableGameGenie == true){
						Toast.makeText(SettingsActivity.this.getApplicationContext(), "خطا !!", Toast.LENGTH_LONG).show();
					}
				}
				return false;
			}
		});
		
		// Root folder
		customPref = findPreference("prefRootDir");
		// The summary shows the current root folder at start; onActivityResult replaces it after a
		// new folder is chosen.
		customPref.setSummary(Preferences.getRootDir(getApplicationContext()));
		customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent myIntent = new Intent(SettingsActivity.this, FileChooser.class);
				// Extras ask FileChooser for a directory, starting at the current root, with an
				// empty extension filter.
				myIntent.putExtra("SelectDir", "true");
				myIntent.putExtra("StartDir", Preferences.getRootDir(getApplicationContext()));
				myIntent.putExtra("Extensions", "");
				startActivityForResult(myIntent, 6);
				// The result only arrives after this click returns, so setting the key after
				// startActivityForResult still happens before onActivityResult reads it.
				_dirKeyChanging = "prefRootDir";
				return true;
			}
		});
		// Registered so that later list changes update their summaries right away, until onDestroy.
		SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
		sp.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		Map<String, ?> entries = mySharedPreferences.getAll();

		// Walks every stored key rather than every preference, so a list preference with no stored
		// value keeps its XML summary; a stored list value shows as its display label from
		// getEntry.
		for (String key : entries.keySet()) {
			Preference pref = findPreference(key);
			if (pref instanceof ListPreference) {
				ListPreference listPref = (ListPreference) pref;
				pref.setSummary(listPref.getEntry());
			}
		}
	}

	@Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	/**
	 * Called for each committed change while registered; keys that are not list preferences on
	 * this screen leave summaries untouched.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}
	//
	// When the Android System calls us
	//
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "onActivityResult()");
		
		if (requestCode == 3) {
			Log.d(LOG_TAG, "onActivityResult(INPUT_CONFIG)");
		} else if (requestCode == 6) {
			Log.d(LOG_TAG, "onActivityResult(DIR_SELECT)");
			// The toast appears on every request 6 result, including one with no data, before the
			// directory is checked.
			Toast.makeText(getApplicationContext(),"لطفا یک بار از برنامه خارج شوید و دوباره برنامه را اجرا کنید", Toast.LENGTH_LONG).show();
			
			// data is null when the chooser finishes without a result intent; directory then stays
			// null and nothing is stored.
			String directory = data != null ? data.getStringExtra("DirSelected") : null;
			if(null!=directory) Log.d(LOG_TAG, "NewDir: " + directory + " @ Key: " + _dirKeyChanging);
			
			if (_dirKeyChanging != null && directory != null) {
				SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());				

				// Summary and stored value are updated together; the commit also notifies the
				// registered change listener.
				Preference keyPref = findPreference(_dirKeyChanging);
				keyPref.setSummary(directory);

				SharedPreferences.Editor editor = mySharedPreferences.edit();
				editor.putString(_dirKeyChanging, directory);
				editor.commit();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(LOG_TAG, "onKeyDown(" + keyCode + ")");
		boolean handled;
		//
		// Go Back
		//
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);
			finish();
			handled = true;
		} else {
			// Other keys fall through to the default activity handling.
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
}
