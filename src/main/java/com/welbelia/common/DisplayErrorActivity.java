package com.welbelia.common;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the message of the error that ended the player, passed as the extra
 * "com.welbelia.common.ErrorMessage".
 */
public class DisplayErrorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView message = new TextView(this);
		// With no extra this is null, which a TextView shows as empty text.
		message.setText(getIntent().getStringExtra("com.welbelia.common.ErrorMessage"));
		setContentView(message);
	}
}
