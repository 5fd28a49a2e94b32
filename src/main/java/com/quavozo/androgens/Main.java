/*
 * Launcher entry that runs the inherited MainActivity startup unchanged, adding nothing.
 */
package com.quavozo.androgens;

import android.os.Bundle;

import com.brarevik.genesisdroid.MainActivity;

public class Main extends MainActivity {
	
    @Override
    public void onCreate(Bundle savedInstance) {
    	super.onCreate(savedInstance);
    }

}
