/*
 * Robolectric tests of SettingsActivity. They cover the root-folder round trip through
 * FileChooser, including a cancelled result, and the game genie needing gg.rom. They also cover
 * the game genie and autosave warning against each other, and Back finishing with OK. open and
 * click are shared with InputTest.
 */
package com.brarevik.genesisdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	static SettingsActivity open() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/** Clicks the preference as its list row would and returns the activity it starts, if any. */
	static Intent click(SettingsActivity settings, String key) {
		// performClick on the screen follows the same path as a tap on the preference's row.
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
		// Null when the click started no activity.
		return shadowOf(settings).getNextStartedActivity();
	}

	static void setPref(String key, boolean value) {
		// commit writes at once, so an activity opened next reads the value.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(key, value).commit();
	}

	@Test
	public void rootFolderIsChosenInFileChooserAndStored() {
		Context context = RuntimeEnvironment.getApplication();
		String root = Preferences.getRootDir(context);
		// Creating Roms gives the chooser one subfolder to list at position 1, after "..".
		new File(root, "Roms").mkdirs();
		SettingsActivity settings = open();
		Intent chooserIntent = click(settings, "prefRootDir");
		assertEquals(FileChooser.class.getName(), chooserIntent.getComponent().getClassName());
		assertEquals(root, chooserIntent.getStringExtra("StartDir"));

		FileChooser chooser = Robolectric.buildActivity(FileChooser.class, chooserIntent).setup().get();
		ListView list = chooser.getListView();
		// Position 0 is always "..".
		assertEquals("Roms", list.getItemAtPosition(1));
		list.performItemClick(null, 1, 1);
		// Roms is empty, so only ".." is left.
		assertEquals(1, list.getAdapter().getCount());
		chooser.findViewById(com.almebex.sega.R.id.choose).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		Intent chosen = shadowOf(chooser).getResultIntent();
		assertEquals(root + "/Roms", chosen.getStringExtra("DirSelected"));

		// A cancelled result must leave the root unchanged. An OK result stores the chosen folder
		// and shows it as the summary.
		shadowOf(settings).receiveResult(chooserIntent, Activity.RESULT_CANCELED, null);
		assertEquals(root, Preferences.getRootDir(context));
		shadowOf(settings).receiveResult(chooserIntent, Activity.RESULT_OK, chosen);
		assertEquals(root + "/Roms", Preferences.getRootDir(context));
		assertEquals(root + "/Roms", settings.findPreference("prefRootDir").getSummary());
	}

	@Test
	public void gameGenieWithoutRomShowsDialogAndStaysUnchecked() {
		// Precondition: no gg.rom in the default root, so the missing-game dialog is expected.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "SegaGame/gg.rom").exists());
		SettingsActivity settings = open();
		click(settings, "useGameGenie");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("بازی پیدا نشد", shadowOf(dialog).getTitle());
		assertFalse(((CheckBoxPreference) settings.findPreference("useGameGenie")).isChecked());
	}

	@Test
	public void gameGenieAndAutosaveTogetherWarn() {
		// Each direction of the conflict is checked with a fresh activity.
		setPref("enableAutosave", true);
		click(open(), "useGameGenie");
		assertEquals("مشکلی پیش آمده", ShadowToast.getTextOfLatestToast());

		setPref("enableAutosave", false);
		setPref("useGameGenie", true);
		click(open(), "enableAutosave");
		assertEquals("خطا !!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backFinishesWithOk() {
		SettingsActivity settings = open();
		// Back must finish the activity with RESULT_OK.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}
}
