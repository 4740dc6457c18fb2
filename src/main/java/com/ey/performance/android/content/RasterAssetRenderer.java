/*
 * Produces a ref-counted bitmap for a raster asset by decoding the file at the asset's URI path
 * through the injected bitmap factory; the scheduler is only passed on to the base renderer.
 */
package com.ey.performance.android.content;

import com.ey.performance.android.foliomodel.RasterAsset;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.image.RefCountedBitmap;
import com.ey.performance.android.utils.concurrent.PrioritizedTaskScheduler;

public class RasterAssetRenderer extends AbstractRenderer
{
	private final RasterAsset _asset;
	private final BitmapFactory _bitmapFactory;

	public RasterAssetRenderer(RasterAsset asset, PrioritizedTaskScheduler<LoadPriority> scheduler,
			BitmapFactory bitmapFactory) {
		super(scheduler);
		_asset = asset;
		this._bitmapFactory = bitmapFactory;
	}

	@Override
	public RefCountedBitmap render() {
		// Nothing is cached here, so each call decodes the file again.
		return this._bitmapFactory.decodeFile(_asset.uri.getPath());
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + ", uri:" + _asset.uri; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
