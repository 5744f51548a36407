/*
 * Lists the games stored under the external games directory and opens the chosen one in
 * GSViewerPlayerActivity. onResume rebuilds the table each time: every entry that contains a
 * game.gameproj gives a clickable row, followed by a faded white divider row. When no row is
 * added, the screen switches to the no-games layout, and the next rebuild restores the list layout
 * first. Clearing deletes every entry in that directory and rebuilds. The lifecycle callbacks pass
 * each event to GSViewerMetricsWrapper.
 */
package com.welbelia.viewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.welbelia.common.AssetHelper;
import com.welbelia.common.ExternalFileHelper;

import java.io.File;

public class GSViewerRecentGamesActivity extends Activity {

	/**
	 * Resolves paths under the external games directory and loads the screenshots.
	 */
	private AssetHelper _assetHelper;
	/**
	 * Screen density, the factor from dp to pixels used by toPixel.
	 */
	private float       _scale;
	private TableLayout _recentGamesTable;
	
	private View.OnTouchListener _rowOnTouchListener;

	/**
	 * Rounds to the nearest pixel: at density 0.75, 10 dp is 7.5, plus 0.5 gives 8, where plain
	 * truncation would give 7.
	 */
	private int toPixel(int dp) {
		return (int)(dp * _scale + 0.5f);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		GSViewerMetricsWrapper.onCreate(this);
		
		_scale = this.getResources().getDisplayMetrics().density;
		
		// Android requires window features before setContentView, so this stays above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		_assetHelper = new AssetHelper(this, this.getAssets(), false);
		
		this.setContentView(R.layout.recent);
		
		_recentGamesTable = (TableLayout)this.findViewById(R.id.RecentGamesTable);
		
		// One listener shared by all rows; it returns false so the click still reaches the row's
		// OnClickListener. Press paints grey 116 and release, outside or cancel sets grey 58.
		_rowOnTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.rgb(116, 116, 116));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.rgb(58, 58, 58));
					break;
				}
				return false;
			}
		};
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		GSViewerMetricsWrapper.onRestart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GSViewerMetricsWrapper.onStop(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		GSViewerMetricsWrapper.onDestroy(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		GSViewerMetricsWrapper.onResume(this);
		// Rebuilding on every resume picks up games added or removed while this screen was hidden.
		buildRecentGamesList();
	}

	public void recentGamesBack(View view) {
		finish();
	}

	public void viewGame(String game) {
		Intent intent = new Intent(this, GSViewerPlayerActivity.class);
		// The relative "title/game.gameproj" path is turned into an external file path;
		// useAssetManager false tells the player to read it from there.
		intent.putExtra("game", _assetHelper.getExternalFile(game).getPath());
		intent.putExtra("useAssetManager", false);
		startActivityForResult(intent, 1);
	}

	public void showRecentGameList(View view) {
	}

	private void buildRecentGamesList() {
		// The no-games layout may have replaced the list since; show the list again.
		if (findViewById(R.id.RecentGamesTable) == null) {
			setContentView(R.layout.recent);
			_recentGamesTable = (TableLayout)this.findViewById(R.id.RecentGamesTable);
		}
		// Clears old rows so repeated resumes don't duplicate them.
		_recentGamesTable.removeAllViews();

		File gamesDir = _assetHelper.getExternalFile("");
		// listFiles returns null if the directory is missing or unreadable, leaving the table
		// empty.
		File[] gameDirs = gamesDir.listFiles();
		if (gameDirs != null) {
			for (File gameDir : gameDirs) {
				File gameproj = new File(gameDir, "game.gameproj");
				// exists is true for a file or a directory, and game.gameproj is used as a
				// directory later (its screenshot.png); entries without it are skipped.
				if (gameproj.exists()) {
					String gameTitle = gameDir.getName();
					addGameRow(gameTitle);
				}
			}
		}

		// Any game adds two children (a row and a divider), so zero children means no games. The
		// layout switch replaces the table until the list is rebuilt.
		if (_recentGamesTable.getChildCount() == 0) {
			setContentView(R.layout.recent_no_games);
		}
	}

	private void addGameRow(final String gameTitle) {
		// The same params are used for both the game row and its divider.
		final TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);

		final int rowHeight = toPixel(80);
		
		TableRow row = new TableRow(this);
		row.setClickable(true);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				viewGame(gameTitle + "/game.gameproj");
			}
		});
		row.setOnTouchListener(_rowOnTouchListener);
		row.setMinimumHeight(rowHeight);

		ImageView img = new ImageView(this);
		Bitmap b = _assetHelper.getAssetBitmap(gameTitle + "/game.gameproj/screenshot.png");
		// Games without a screenshot fall back to the bundled default image.
		if (b == null) {
			b = ((BitmapDrawable)this.getResources().getDrawable(R.drawable.recentitem_screenshot_default)).getBitmap();
		}
		img.setImageBitmap(b);
		img.setAdjustViewBounds(true);
		// With adjustViewBounds, the screenshot keeps its aspect ratio and is capped at the 80 dp
		// row height.
		img.setMaxHeight(rowHeight);
		img.setPadding(toPixel(10), toPixel(2), toPixel(10), toPixel(2));

		TextView title = new TextView(this);
		// setTextSize(float) takes sp, while the padding below is in raw pixels, not dp.
		title.setTextSize(20);
		title.setText(gameTitle);
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setPadding(5,2,2,2);

		ImageView arrow = new ImageView(this);
		b = ((BitmapDrawable)this.getResources().getDrawable(R.drawable.recentitem_arrow_off)).getBitmap();
		arrow.setImageBitmap(b);
		arrow.setPadding(5,5,5,5);

		row.addView(img, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT, 0.0f));
		// The title alone has weight 1, so it takes the width left after the screenshot and the
		// arrow.
		row.addView(title, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT, 1.0f));
		row.addView(arrow, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT, 0.0f));

		_recentGamesTable.addView(row, rowParams);

		// The divider is a white line whose two 40 dp ends fade from transparent at the edge to
		// opaque white, with a solid white middle between them.
		TableRow divider = new TableRow(this);
		divider.setClickable(false);

		final int gradientWidth = toPixel(40);
		int[] colors = {
				Color.argb(0, 255, 255, 255),
				Color.argb(255, 255, 255, 255)
		};
		GradientDrawable lg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
		lg.setSize(gradientWidth, 1);
		View lgView = new View(this);
		lgView.setBackgroundDrawable(lg);

		View cView = new View(this);
		cView.setBackgroundColor(Color.WHITE);

		GradientDrawable rg = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
		rg.setSize(gradientWidth, 1);
		View rgView = new View(this);
		rgView.setBackgroundDrawable(rg);

		LinearLayout ll = new LinearLayout(this);
		final TableRow.LayoutParams llParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
		final LinearLayout.LayoutParams gParam = new LinearLayout.LayoutParams(gradientWidth, LinearLayout.LayoutParams.MATCH_PARENT, 0);
		// Weight 1 lets the white centre fill the space between the two fixed-width gradients.
		final LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		ll.addView(lgView, gParam);
		ll.addView(cView, lParam);
		ll.addView(rgView, gParam);
		divider.addView(ll, llParams);

		_recentGamesTable.addView(divider, rowParams);
	}

	public void recentGamesClear(View view) {
		// Deletes every entry in the games directory, not only game folders; if all deletes
		// succeed, the rebuild then shows the no-games layout.
		File gamesDir = _assetHelper.getExternalFile("");
		File[] files = gamesDir.listFiles();
		if (files != null) {
			for (File f : files) {
				ExternalFileHelper.deleteFile(f);
			}
		}
		buildRecentGamesList();
	}

	public void showHome(View view) {
		// Starts the home screen without finishing this one, so it stays on the back stack.
		Intent intent = new Intent(this, GSViewerActivity.class);
		startActivity(intent);
	}

	public void showInstructions(View view) {
		Intent intent = new Intent(this, GSViewerInstructionsActivity.class);
		startActivity(intent);
	}
}
