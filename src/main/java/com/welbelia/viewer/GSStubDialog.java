/*
 * Builds a title-less translucent dialog from the behaviorstub layout. Callers fill in its title,
 * content text and up to three buttons. Each setter makes its view visible, so any part that is
 * never set keeps the visibility the layout gives it. Before every show, the root view is resized
 * to the display's current width and height so the dialog covers the screen.
 */
package com.welbelia.viewer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class GSStubDialog extends Dialog
{

	public GSStubDialog(Context context)
	{
		super(context, R.style.Theme_Dialog_Translucent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The content is set in the constructor, so the setters and configChanged can find their
		// views as soon as the dialog exists, before show.
		setContentView(R.layout.behaviorstub);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void show()
	{
		configChanged();
		super.show();
	}

	/**
	 * The display size is read fresh on each call, so calling it again after a configuration
	 * change re-fits the root to the new width and height.
	 */
	public void configChanged(){
		Display display = getWindow().getWindowManager().getDefaultDisplay(); 
		View frame = findViewById(R.id.stub_root);
		ViewGroup.LayoutParams params = frame.getLayoutParams();
		params.width = display.getWidth();
		params.height = display.getHeight();
		frame.setLayoutParams(params);
		frame.forceLayout();	
	}

	public void setTitleText(CharSequence text){
		TextView titleView = (TextView) findViewById(R.id.stubTitleText);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(text);
	}

	public void setContentText(CharSequence text){
		TextView contentText = (TextView) findViewById(R.id.stubContentText);
		contentText.setVisibility(View.VISIBLE);
		contentText.setText(text);
	}

	/**
	 * Each button setter replaces any earlier listener on that button. Nothing here dismisses the
	 * dialog when the button is clicked; the handler gets the click.
	 */
	public void setLeftButtonDetails(CharSequence text, View.OnClickListener handler){
		Button button = (Button) findViewById(R.id.stubLeftButton);
		button.setVisibility(View.VISIBLE);
		button.setText(text);
		button.setOnClickListener(handler);

	}

	public void setCenterButtonDetails(CharSequence text, View.OnClickListener handler){
		Button button = (Button) findViewById(R.id.stubCenterButton);
		button.setVisibility(View.VISIBLE);
		button.setText(text);
		button.setOnClickListener(handler);
	}

	public void setRightButtonDetails(CharSequence text, View.OnClickListener handler){
		Button button = (Button) findViewById(R.id.stubRightButton);
		button.setVisibility(View.VISIBLE);
		button.setText(text);
		button.setOnClickListener(handler);
	}

}
