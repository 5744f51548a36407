package com.welbelia.common;

import android.content.Context;
import android.content.res.AssetManager;

/**
 * The AssetHelper that GSPlayerActivity uses from Android 2.0 (Eclair) on.
 */
public class EclairAssetHelper extends AssetHelper {

	/**
	 * Adds nothing to AssetHelper; all three arguments go straight to the base class.
	 */
	public EclairAssetHelper(Context context, AssetManager assetManager, boolean useAssetManagerForGames)
	{
		super(context, assetManager, useAssetManagerForGames);
	}
}
