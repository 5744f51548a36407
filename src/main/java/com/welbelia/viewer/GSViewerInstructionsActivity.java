/*
 * Shows instructions as pages in a ViewAnimator, with bullet images marking the current page. The
 * previous, next and direct-page handlers all go through instructionsN, which switches the bullets
 * and the displayed child together. The menu handlers open the other viewer screens, and each
 * lifecycle step is reported to GSViewerMetricsWrapper.
 */
package com.welbelia.viewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ViewAnimator;

public class GSViewerInstructionsActivity extends Activity
{

	private ViewAnimator _instructionsView;
	private Drawable _bulletOff;
	private Drawable _bulletOn;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GSViewerMetricsWrapper.onCreate(this);
		// The two bullet drawables are loaded once, and the same instances are set on whichever
		// bullet changes state.
		_bulletOff = getResources().getDrawable(R.drawable.bullet_off);
		_bulletOn = getResources().getDrawable(R.drawable.bullet_on);
		// Must precede setContentView, which comes on the next line.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.instructions);
		_instructionsView = (ViewAnimator) findViewById(R.id.InstructionsViewAnimator);
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		GSViewerMetricsWrapper.onRestart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		GSViewerMetricsWrapper.onResume(this);
	}

	@Override
	protected void onStop(){
		super.onStop();
		GSViewerMetricsWrapper.onStop(this);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		GSViewerMetricsWrapper.onDestroy(this);
	}

	//
	// EVENT HANDLERS
	//

	public void showHome(View view){
		// Starts GSViewerActivity with no intent flags; this activity is not finished.
		startActivity(new Intent(this, GSViewerActivity.class));
	}

	/**
	 * Already on the instructions screen, so there is nothing to do.
	 */
	public void showInstructions(View view){
	}

	public void showRecentGameList(View view){
		startActivity(new Intent(this, GSViewerRecentGamesActivity.class));
	}

	public void instructionsDone(View view){
		finish();
	}

	public void instructionsPrev(View view){
		// Does nothing on page 0; paging does not wrap around.
		if (_instructionsView.getDisplayedChild() > 0){
			instructionsN(_instructionsView.getDisplayedChild() - 1);
		}
	}

	public void instructionsNext(View view){
		// The upper bound comes from the animator's actual child count, not from the number of
		// bullet ids.
		if (_instructionsView.getDisplayedChild() < _instructionsView.getChildCount() - 1){
			instructionsN(_instructionsView.getDisplayedChild() + 1);
		}
	}

	public void instructions0(View view) {
		instructionsN(0);
	}

	public void instructions1(View view) {
		instructionsN(1);
	}

	public void instructions2(View view) {
		instructionsN(2);
	}

	public void instructions3(View view) {
		instructionsN(3);
	}

	public void instructions4(View view) {
		instructionsN(4);
	}

	public void instructions5(View view) {
		instructionsN(5);
	}

	/**
	 * Reads the current page before switching so that its bullet can be turned off. In both
	 * switches, any page outside 1 to 5 maps to the page-0 bullet.
	 */
	private void instructionsN(int nextPage){
		int page = _instructionsView.getDisplayedChild();
		int oldButtonId;

		switch (page){
			case 1:
				oldButtonId = R.id.Instructions1Button;
				break;
			case 2:
				oldButtonId = R.id.Instructions2Button;
				break;
			case 3:
				oldButtonId = R.id.Instructions3Button;
				break;
			case 4:
				oldButtonId = R.id.Instructions4Button;
				break;
			case 5:
				oldButtonId = R.id.Instructions5Button;
				break;
			default:
				oldButtonId = R.id.Instructions0Button;
				break;
		}

		ImageView oldButton = (ImageView) findViewById(oldButtonId);

		int nextButtonId;

		switch (nextPage){
			case 1:
				nextButtonId = R.id.Instructions1Button;
				break;
			case 2:
				nextButtonId = R.id.Instructions2Button;
				break;
			case 3:
				nextButtonId = R.id.Instructions3Button;
				break;
			case 4:
				nextButtonId = R.id.Instructions4Button;
				break;
			case 5:
				nextButtonId = R.id.Instructions5Button;
				break;
			default:
				nextButtonId = R.id.Instructions0Button;
				break;
		}

		ImageView nextButton = (ImageView) findViewById(nextButtonId);

		// Off is set before on, so when nextPage equals the current page that bullet ends up lit.
		oldButton.setImageDrawable(_bulletOff);
		nextButton.setImageDrawable(_bulletOn);
		_instructionsView.setDisplayedChild(nextPage);
	}

}
