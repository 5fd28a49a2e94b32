/*
 * Opening screen with two buttons, each starting another activity. btnGames starts TabPager and
 * btnSettings starts SettingsActivity.
 */
package com.brarevik.genesisdroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.almebex.sega.R;
import com.almebex.sega.TabPager;

/**
 * The first screen: one button opens the game catalogue, the other the settings.
 */
public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		findViewById(R.id.btnGames).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The intents carry no extras; the target activity loads everything itself.
				startActivity(new Intent(MainActivity.this, TabPager.class));
			}
		});
		findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, SettingsActivity.class));
			}
		});
	}
}
