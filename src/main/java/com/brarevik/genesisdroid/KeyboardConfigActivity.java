/*
 * Lists one row per pad button as "Name: KEYCODE_…". A tap stores the row index in selected and
 * shows a toast asking for a key. The next key pressed, other than Back, is bound to that button
 * through EmulatorButtons.setKey, and the rows are rebuilt.
 */
package com.brarevik.genesisdroid;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * Internal keys config: lists each pad button with its key; the key pressed after a button is
 * tapped becomes that button's key.
 */
public class KeyboardConfigActivity extends ListActivity {

	/**
	 * -1 means no button is waiting for a key.
	 */
	private int selected = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showKeys();
	}

	private void showKeys() {
		String[] rows = new String[EmulatorButtons.NAMES.length];
		for (int i = 0; i < rows.length; i++) {
			// keyCodeToString gives names such as "KEYCODE_A".
			rows[i] = EmulatorButtons.NAMES[i] + ": "
					+ KeyEvent.keyCodeToString(EmulatorButtons.getKey(this, i));
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		selected = position;
		Toast.makeText(this, "کلید دکمه " + EmulatorButtons.NAMES[position] + " را فشار دهید",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is excluded so it can still leave the screen. With no button selected, keys take
		// the normal path.
		if (selected >= 0 && keyCode != KeyEvent.KEYCODE_BACK) {
			EmulatorButtons.setKey(this, selected, keyCode);
			// Cleared so later key presses are not bound again.
			selected = -1;
			showKeys();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
