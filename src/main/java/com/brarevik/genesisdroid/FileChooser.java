/*
 * Browses folders one level at a time. show puts a folder in currentDir, sets it as the title, and
 * lists ".." followed by its subfolder names in sorted order. A tap on ".." climbs to the parent;
 * a tap on a name descends into that folder. The choose button returns currentDir.
 */
package com.brarevik.genesisdroid;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.almebex.sega.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder chooser: lists ".." and the folders of the folder shown, starting at the extra
 * StartDir, and returns the folder chosen as the extra DirSelected.
 */
public class FileChooser extends ListActivity {

	/**
	 * Set by show during onCreate, so it is in place before any tap or choose click.
	 */
	private File currentDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_chooser);
		findViewById(R.id.choose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("DirSelected", currentDir.getAbsolutePath());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		// The StartDir extra is required; a null string makes the File constructor throw
		// NullPointerException.
		show(new File(getIntent().getStringExtra("StartDir")));
	}

	private void show(File dir) {
		currentDir = dir;
		setTitle(dir.getAbsolutePath());
		ArrayList<String> names = new ArrayList<String>();
		// listFiles returns null for an unreadable path or one that is not a folder; only ".." is
		// shown then.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					names.add(child.getName());
				}
			}
		}
		// Sorting happens before ".." is inserted, so ".." always stays first. String order puts
		// uppercase before lowercase.
		Collections.sort(names);
		names.add(0, "..");
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String name = (String) l.getItemAtPosition(position);
		if (name.equals("..")) {
			File parent = currentDir.getParentFile();
			// At the filesystem root getParentFile is null, so the tap does nothing.
			if (parent != null) {
				show(parent);
			}
		} else {
			show(new File(currentDir, name));
		}
	}
}
