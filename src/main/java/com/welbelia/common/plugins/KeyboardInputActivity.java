/*
 * Shows a full-screen, title-less screen that asks the user for one value and returns it to
 * whoever started it. The starting intent supplies the prompt text, an initial value and a numpad
 * flag that picks numeric or multi-line text input. done reads the edited text and sends it back
 * as the textValue extra with RESULT_OK, then closes.
 */
package com.welbelia.common.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welbelia.common.R;

public class KeyboardInputActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Android requires window features to be requested before setContentView, otherwise it
            // throws.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.keyboard_input);
            Intent i = getIntent();
            String prompt = i.getStringExtra("prompt");
            TextView tv1 = (TextView) findViewById(R.id.textView1);
            tv1.setText(prompt);
            EditText e1 = (EditText) findViewById(R.id.editText1);
            e1.setText(i.getStringExtra("initialValue"));
            // A missing numpad extra counts as false, giving multi-line text; true accepts signed
            // decimals such as -3.5.
            boolean numpad = i.getBooleanExtra("numpad", false);
            if(numpad) {
            	e1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            } else {
            	e1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }
            e1.requestFocus();
    }
	
	public void done(View v) {
		Intent result = new Intent();
		EditText t = (EditText) findViewById(R.id.editText1);
		String str = t.getText().toString();
		result.putExtra("textValue", str);
		// The caller receives this only if it launched the activity for a result.
		setResult(RESULT_OK, result);
		finish();
    }
}
