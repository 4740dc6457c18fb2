package com.ey.performance.android.utils;

import android.graphics.Point;
import android.graphics.Rect;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.foliomodel.HorizontalJustification;
import com.ey.performance.android.foliomodel.PdfAsset;
import com.ey.performance.android.foliomodel.ScalingBehavior;
import com.ey.performance.android.foliomodel.VerticalJustification;
import com.ey.performance.android.image.BitmapFactory;

public class PdfUtils
{
    public static boolean engraveRenderedDuration = false;

    public static boolean enableMuPDF = true;

	/**
	 * Calculate the final size of an image after it has been scaled ("size" * "scale")
	 */
	public static Dimension calScaledSize(Dimension size, double scale)
	{
		// Each side rounds half up, e.g. 1023x768 at 0.5 gives 512x384.
		return new Dimension((int) Math.round(size.width * scale), (int) Math.round(size.height * scale));
	}

	/**
	 * Returns where the scaled crop box sits in the window, or null after logging when either size
	 * is missing. Other scaling behaviours use scalingRatio on both axes, and unknown
	 * justifications centre.
	 */
	public static Rect calculateOverlayRect(Dimension windowSize, Dimension cropBoxSize, ScalingBehavior scalingBehavior,
                                            double scalingRatio, VerticalJustification verticalJustification,
                                            HorizontalJustification horizontalJustification)
	{
        Rect offsetRect = null;
        if (windowSize == null || windowSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset windowSize is null");
        }
		else if (cropBoxSize == null || cropBoxSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF,"PdfUtils.calculateCanvasOffset cropBoxSize is null");
        }
		else
		{
			double calculatedScalingRatioX = scalingRatio;
			double calculatedScalingRatioY = scalingRatio;

			// Calculate the appropriate scaling ratios, if needed
			if (scalingBehavior == ScalingBehavior.ISOMORPHIC)
			{
				// Fits inside while keeping the aspect ratio. Window 1000x600 and crop box 500x500
				// give 2.0 and 1.2, so both axes use 1.2 and the content is 600x600.
				double scalingRatioX = windowSize.width / (double) cropBoxSize.width;
				double scalingRatioY = windowSize.height / (double) cropBoxSize.height;
				calculatedScalingRatioX = Math.min(scalingRatioX, scalingRatioY);
				calculatedScalingRatioY = calculatedScalingRatioX;
			}
			else if (scalingBehavior == ScalingBehavior.ANISOMORPHIC)
			{
				// Each axis is scaled to fill the window on its own
				calculatedScalingRatioX = windowSize.width / (double) cropBoxSize.width;
				calculatedScalingRatioY = windowSize.height / (double) cropBoxSize.height;
			}

			// Now that the scaling ratios have been calculated, first check the width
			int currentWidth = (int) Math.round(cropBoxSize.width * calculatedScalingRatioX);
			// Clamped so the result never extends past the window, whatever ratio was passed in.
			currentWidth = (int) Math.min(currentWidth, windowSize.width);

			// Now calculate the height
			int currentHeight = (int) Math.round(cropBoxSize.height * calculatedScalingRatioY);
			currentHeight = (int) Math.min(currentHeight, windowSize.height);

			int offsetX = 0;
			int offsetY = 0;

			// Calculate the vertical starting point
			if (verticalJustification == VerticalJustification.TOP)
				offsetY = 0;
			else if (verticalJustification == VerticalJustification.BOTTOM)
				offsetY = windowSize.height - currentHeight;
			else
				offsetY = (windowSize.height - currentHeight) / 2;

			// Calculate the horizontal starting point
			if (horizontalJustification == HorizontalJustification.LEFT)
				offsetX = 0;
			else if (horizontalJustification == HorizontalJustification.RIGHT)
				offsetX = windowSize.width - currentWidth;
			else
				offsetX = (windowSize.width - currentWidth) / 2;

            // The 600x600 example centred in 1000x600 gives offsetX 200 and rect (200,0,800,600).
            // Odd leftovers round down through integer division.
            offsetRect = new Rect(offsetX,offsetY,offsetX + currentWidth,offsetY + currentHeight);
		}

        return offsetRect;
	}

	/*
	 * Specifically calculates the final source rect of the true overlay image, not the crop region, that needs to be blitted on the canvas.
	 * The source and dest rect should be the same width and height.
	 */
	public static Rect calculateOverlaySrcRectClippedToViewport(Dimension viewportSize, Dimension cropBoxSize, Rect cropRegion,
                                                                ScalingBehavior scalingBehavior, double scalingRatio, VerticalJustification verticalJustification,
                                                                HorizontalJustification horizontalJustification)
	{
        // Uses scalingRatio as given, without the per-behaviour ratio or the clamp applied in
        // calculateOverlayRect.
        int width = (int) Math.round(cropBoxSize.width * scalingRatio);
        int height = (int) Math.round(cropBoxSize.height * scalingRatio);

        Rect srcRect = new Rect(0, 0, width, height);

        // Moves the full-size rect to where the overlay sits in the viewport, so clipping happens
        // in viewport coordinates.
        Point offset = calculateOverlayOffset(viewportSize, cropBoxSize, scalingBehavior, scalingRatio, verticalJustification, horizontalJustification);
        if (offset != null)
            srcRect.offset(offset.x,offset.y);

		// Clip it against the canvas
		if (cropRegion != null && !cropRegion.isEmpty())
		{
			// intersect leaves srcRect unchanged when there is no overlap.
			srcRect.intersect(cropRegion);
		}

		if (offset != null)
		{
			// Offset the srcRect so it is within the rect of the bitmap
			int offsetLeft;
			// Converts back to coordinates relative to the overlay's top-left and keeps the
			// clipped size. Offset (200,0) and clip (300,100,500,400) give (100,100,300,400).
			if (srcRect.left >= offset.x)
				offsetLeft = srcRect.left - offset.x;
			else
				offsetLeft = srcRect.left;

			int offsetTop;
			if (srcRect.top >= offset.y)
				offsetTop = srcRect.top - offset.y;
			else
				offsetTop = srcRect.top;

            srcRect.set(offsetLeft, offsetTop, srcRect.width() + offsetLeft, srcRect.height() + offsetTop);
		}

		return srcRect;
	}

    private static Point calculateOverlayOffset(Dimension windowSize, Dimension cropBoxSize, ScalingBehavior scalingBehavior,
                                                       double scalingRatio, VerticalJustification verticalJustification,
                                                       HorizontalJustification horizontalJustification)
    {
        Rect offsetRect = calculateOverlayRect(windowSize, cropBoxSize, scalingBehavior, scalingRatio, verticalJustification, horizontalJustification);
        Point offset = offsetRect != null ? new Point(offsetRect.left,offsetRect.top) : null;
        return offset;
    }

	/**
	 * Largest factor that keeps the longer side within BitmapFactory.MAX_BITMAP_SIZE. With a limit
	 * of 2048, a 1000x500 asset gives 2.048.
	 */
	public static float calculateMaxAnchorScalingFactor(PdfAsset pdfAsset)
	{
		// default to 1.0 when there is no asset size
		float result = 1.0f;

		if (pdfAsset != null && !pdfAsset.size.isNull())
		{
			final int highestDimension = Math.max(pdfAsset.size.width, pdfAsset.size.height);
			result = (float) BitmapFactory.MAX_BITMAP_SIZE / highestDimension;
		}

		return result;
	}
}
