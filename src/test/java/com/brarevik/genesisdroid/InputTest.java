/*
 * Tests that the pad settings screens persist through EmulatorButtons. The config activities are
 * reached through SettingsActivity preference clicks, and the tests check key binding, dragging a
 * button and restoring defaults. The binding and drag tests also check that useDefaultInput was
 * stored as false.
 */
package com.brarevik.genesisdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
	/**
	 * Indexes into EmulatorButtons.NAMES: 4 is "A" and 7 is "Start".
	 */
	static final int A = 4, START = 7;

	static boolean useDefaultInput(Context context) {
		// Defaults to true here, so an assertFalse passes only when false was actually stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useDefaultInput", true);
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// dispatchTouchEvent delivers the event to the view's onTouchEvent.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void keyPressedAfterTappingButtonIsBound() {
		Intent intent = SettingsTest.click(SettingsTest.open(), "bntCustomKeys");
		KeyboardConfigActivity keys = Robolectric.buildActivity(KeyboardConfigActivity.class, intent).setup().get();
		keys.getListView().performItemClick(null, A, A);
		// onKeyDown is called directly, as a hardware key would reach the activity.
		keys.onKeyDown(KeyEvent.KEYCODE_X, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
		assertEquals(KeyEvent.KEYCODE_X, EmulatorButtons.getKey(keys, A));
		// The row is rebuilt by showKeys and shows the new key name.
		assertEquals("A: " + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_X), keys.getListView().getItemAtPosition(A));
		assertFalse(useDefaultInput(keys));
	}

	@Test
	public void draggedButtonIsStoredWhereLetGo() {
		Intent intent = SettingsTest.click(SettingsTest.open(), "bntInputPref");
		InputConfigActivity input = Robolectric.buildActivity(InputConfigActivity.class, intent).setup().get();
		// The content's only child is the drawn pad view.
		View pad = ((ViewGroup) input.findViewById(android.R.id.content)).getChildAt(0);
		float w = pad.getWidth(), h = pad.getHeight();
		// Touches Start's default place, 0.50 by 0.92. Index 7 is the highest, so Start wins where
		// circles overlap.
		touch(pad, MotionEvent.ACTION_DOWN, 0.50f * w, 0.92f * h);
		touch(pad, MotionEvent.ACTION_MOVE, 0.40f * w, 0.30f * h);
		touch(pad, MotionEvent.ACTION_UP, 0.40f * w, 0.30f * h);
		// The 0.01 tolerance covers float rounding in the pixel-to-fraction division.
		assertEquals(0.40f, EmulatorButtons.getX(input, START), 0.01f);
		assertEquals(0.30f, EmulatorButtons.getY(input, START), 0.01f);
		assertFalse(useDefaultInput(input));
	}

	@Test
	public void defaultInputButtonRestoresKeysAndPlaces() {
		Context context = RuntimeEnvironment.getApplication();
		// The default is read before setPlace replaces it, so the restore can be compared exactly.
		float x = EmulatorButtons.getX(context, START);
		EmulatorButtons.setKey(context, A, KeyEvent.KEYCODE_X);
		EmulatorButtons.setPlace(context, START, 0.1f, 0.1f);
		SettingsTest.click(SettingsTest.open(), "bntDefaultEmpty");
		assertEquals(KeyEvent.KEYCODE_A, EmulatorButtons.getKey(context, A));
		assertEquals(x, EmulatorButtons.getX(context, START), 0f);
		// The reset also shows its confirmation toast.
		assertEquals("تنظیمات پیش‌فرض دکمه‌ها بازگردانده شد", ShadowToast.getTextOfLatestToast());
	}
}
