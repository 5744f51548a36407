/*
 * Supplies placeholder banner views. Each call builds a new RelativeLayout in the current player
 * activity, gives it a fixed drawable chosen by banner kind, and sizes it to fill its parent.
 * Nothing is kept between calls, so cleanup has nothing to release.
 */
package com.welbelia.viewer;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.welbelia.common.GSBannerAdProvider;
import com.welbelia.common.GSPlayerActivity;

public class GSBannerAdStub extends GSBannerAdProvider
{

	@Override
	public View getBanner(int kind)
	{
		// The cast requires the current player activity to be a GSViewerPlayerActivity; any other
		// activity makes it throw ClassCastException.
		GSViewerPlayerActivity parentActivity = (GSViewerPlayerActivity) GSPlayerActivity.Instance;
		
		RelativeLayout bannerContainer = new RelativeLayout(parentActivity);
		
		// Kinds 0 and 1 get the horizontal image and kinds 2 and 3 the block image. Any other kind
		// returns a container with no background.
		switch (kind){
			case 0:
			case 1:
				{
					Drawable logo = parentActivity.getResources().getDrawable(R.drawable.horizontalbannerad);
					bannerContainer.setBackgroundDrawable(logo);
				}
				break;
			case 2:
			case 3:
				{
					Drawable logo = parentActivity.getResources().getDrawable(R.drawable.blockbannerad);
					bannerContainer.setBackgroundDrawable(logo);
				}
				break;
		}
		// Make the container size the full area of the enclosing frame
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		bannerContainer.setLayoutParams(params);
		// Force layout to make sure the layout has been computed.
		bannerContainer.forceLayout();
		return bannerContainer;
	}

	@Override
	public void cleanupBanner()
	{
	}

}
