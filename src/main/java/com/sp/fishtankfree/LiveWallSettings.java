/*
 * The settings screen that the wallpaper picker opens. It stores every preference into the shared
 * preferences that LiveWallService reads, so each change reaches a running engine at once.
 */
package com.sp.fishtankfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class LiveWallSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(LiveWallService.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.fishtankfree_settings);
	}
}
