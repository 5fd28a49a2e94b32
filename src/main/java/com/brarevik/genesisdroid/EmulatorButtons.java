/*
 * Keeps each pad button's key code and on-screen place in the default SharedPreferences, under
 * names made of "key", "x" or "y" plus the button's name. When nothing is stored, the value comes
 * from default arrays indexed by the same button number. NAMES, DEFAULT_KEYS, DEFAULT_X and
 * DEFAULT_Y must stay the same length and order, because one index reads from all of them. Both
 * setters commit at once and clear useDefaultInput. resetInput rewrites every default only while
 * that flag is set.
 */
package com.brarevik.genesisdroid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * The Sega pad's buttons: each one's key and its place on the screen (fractions of the screen's
 * width and height), kept in the default SharedPreferences.
 */
public class EmulatorButtons {
	/**
	 * The index into this array is the button number that every method here takes. Index 4 is "A"
	 * and index 7 is "Start".
	 */
	public static final String[] NAMES = { "Up", "Down", "Left", "Right", "A", "B", "C", "Start" };
	private static final int[] DEFAULT_KEYS = { KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
			KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_A,
			KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_ENTER };
	/**
	 * Places are fractions of the view size. For example, Start at 0.50, 0.92 is centred across
	 * the screen and near the bottom.
	 */
	private static final float[] DEFAULT_X = { 0.15f, 0.15f, 0.05f, 0.25f, 0.70f, 0.80f, 0.90f, 0.50f };
	private static final float[] DEFAULT_Y = { 0.62f, 0.88f, 0.75f, 0.75f, 0.85f, 0.75f, 0.65f, 0.92f };

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static int getKey(Context context, int button) {
		// Button 4 reads "keyA" and falls back to KEYCODE_A. An index outside 0..7 throws
		// ArrayIndexOutOfBoundsException.
		return prefs(context).getInt("key" + NAMES[button], DEFAULT_KEYS[button]);
	}

	public static float getX(Context context, int button) {
		return prefs(context).getFloat("x" + NAMES[button], DEFAULT_X[button]);
	}

	public static float getY(Context context, int button) {
		return prefs(context).getFloat("y" + NAMES[button], DEFAULT_Y[button]);
	}

	public static void setKey(Context context, int button, int keyCode) {
		// commit writes before it returns, so a getKey right after sees the new key. Clearing
		// useDefaultInput stops resetInput from overwriting the custom binding.
		prefs(context).edit().putInt("key" + NAMES[button], keyCode)
				.putBoolean("useDefaultInput", false).commit();
	}

	public static void setPlace(Context context, int button, float x, float y) {
		prefs(context).edit().putFloat("x" + NAMES[button], x).putFloat("y" + NAMES[button], y)
				.putBoolean("useDefaultInput", false).commit();
	}

	/**
	 * Writes every button's default key and place back when useDefaultInput is set.
	 */
	public static void resetInput(Activity activity, Context context) {
		// An unset flag reads as false here, so nothing is reset.
		if (!prefs(context).getBoolean("useDefaultInput", false)) {
			return;
		}
		SharedPreferences.Editor editor = prefs(context).edit();
		// One editor and one commit cover all 24 values, 8 buttons times key, x and y.
		for (int i = 0; i < NAMES.length; i++) {
			editor.putInt("key" + NAMES[i], DEFAULT_KEYS[i]);
			editor.putFloat("x" + NAMES[i], DEFAULT_X[i]);
			editor.putFloat("y" + NAMES[i], DEFAULT_Y[i]);
		}
		editor.commit();
		Toast.makeText(activity, "تنظیمات پیش‌فرض دکمه‌ها بازگردانده شد", Toast.LENGTH_SHORT).show();
	}
}
