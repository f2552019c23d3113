/*
 * Displays the static showhelp layout; it reads no extras and keeps no state.
 */
package com.fenrilio.cuplatform;

import android.app.Activity;
import android.os.Bundle;

public class ShowHelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showhelp);
	}
}
