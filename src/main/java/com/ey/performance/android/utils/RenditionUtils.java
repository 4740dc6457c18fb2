package com.ey.performance.android.utils;

import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.foliomodel.SupportedOrientations;
import com.ey.performance.android.foliomodel.TargetDimension;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Used for evaluating and selecting folio renditions.
 */
@Singleton
public class RenditionUtils {
	// Injected dependencies
	@Inject DeviceUtils _deviceUtils;
	@Inject LibraryModel _libraryModel;
	@Inject FolioDescriptorUtils _folioDescriptorUtils;

	@Inject
	public RenditionUtils() {
	}

	/**
	 * Filter the supplied set of folios by selected rendition.  The following logic is used:
	 * RULE 1: If any rendition is viewable, keep it.  If multiple renditions are viewable,
	 *    the first one found is kept.
	 * RULE 2: Otherwise,  select folio that is a best match with system orientation
	 *   2.1. Prefer exact fits.
	 *   2.2. Prefer renditions at least as large as the display space.
	 *   2.3. Prefer bigger renditions over smaller ones.
	 *   2.4. Prefer the smaller letterbox area.
	 *   2.5. Prefer renditions with the earlier date.
	 * @param folios  Current set of folioDescriptors
	 * @return List of folios  Filtered set of folioDescriptors
	 */

	public List<FolioDescriptor> filterFolioByRenditions(List<FolioDescriptor> folios) {
		// Holds one winner per folio key; the returned values come out in HashMap order, not input
		// order. An empty input list gives an empty list.
		Map<String,FolioDescriptor> bestRendition = new HashMap<String, FolioDescriptor>();

		Dimension portraitDisplaySpace = _deviceUtils.getPortraitDisplaySpace();
		Dimension landscapeDisplaySpace = _deviceUtils.getLandscapeDisplaySpace();
		// Display spaces and orientation are read once, so every comparison in this pass uses the
		// same values.
		final Orientation currentOrientation = _deviceUtils.getDefaultOrientation();

		for (final FolioDescriptor folio: folios) {
			String folioId = folio.issueId;
			// Stage folios are keyed by issue ID and subpath
			if (_folioDescriptorUtils.isStage(folio)) {
				folioId += "_" + folio.subpath;
			}

			// The first rendition seen for a key is kept until a later one beats it.
			FolioDescriptor existingRendition = bestRendition.get(folioId);
			if (existingRendition == null) {
				bestRendition.put(folioId, folio);
			} else {
				// RULE 1: viewable folios always win
				if (_folioDescriptorUtils.isViewable(existingRendition)) continue;
				// A viewable newcomer replaces a non-viewable one. Once a viewable rendition is
				// stored it is never replaced, so the first viewable one wins.
				if (_folioDescriptorUtils.isViewable(folio)) {
					bestRendition.put(folioId, folio);
					continue;
				}
				int cmp = compareFolioRenditions(
						folio, existingRendition,
						portraitDisplaySpace, landscapeDisplaySpace,
						currentOrientation
						);
				// Only a strictly better match replaces the stored one. Ties fall through to the
				// date rule, and an undated or equal-dated tie keeps the existing one.
				if (cmp > 0) {
					bestRendition.put(folioId, folio);
				} else if (cmp == 0) {
					Date date = folio.date;
					Date existingDate = existingRendition.date;

					// RULE 2.5: prefer dated renditions, and the earlier date among them
					if ((date != null && existingDate == null)
						|| (date != null && existingDate != null && date.before(existingDate))) {
						bestRendition.put(folioId, folio);
					}
				}
			}
		}
		return new ArrayList<FolioDescriptor>(bestRendition.values());
	}

	/**
	 * Returns the numeric value of the number of pixels for the folio.
	 * @param folio Folio descriptor for the folio to process
	 * @return The number of pixels in the folio
	 */
	protected Integer getFolioPixelCount(FolioDescriptor folio) {
		// Used only to rank renditions under rule 2.3; for example 768 x 1024 gives 786432.
		TargetDimension dims = folio.targetDimensions;
		return dims.narrowDimension * dims.wideDimension;
	}

	/**
	 * Check for folio rendition being at least as large as the screen size.
	 *
	 * @param portraitDisplaySpace the size of the portrait orientation
	 * @param landscapeDisplaySpace the size of the landscape orientation
	 * @return a map indicating if the folio is larger than display space, for both portrait and landscape
	 */
	protected Map<Orientation, Integer> largerThanDisplaySpace(FolioDescriptor folio,
			Dimension portraitDisplaySpace,
			Dimension landscapeDisplaySpace)
	{
		// Each entry is 1 when the rendition covers that orientation's display space in both axes,
		// else 0, so totals range from 0 to 2. A null orientation setting counts as supporting
		// both.
		Map<Orientation, Integer> map = new HashMap<Orientation, Integer>();
		map.put(Orientation.LANDSCAPE, 0);
		map.put(Orientation.PORTRAIT, 0);
		SupportedOrientations supportedOrientations = _folioDescriptorUtils.evaluateSupportedOrientations(folio);
		TargetDimension targetDimensions = folio.targetDimensions;
		// Portrait compares narrow with display width and wide with height; the landscape check
		// below swaps the axes.
		if ((supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH
				|| supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) &&
				(targetDimensions.narrowDimension >= portraitDisplaySpace.width &&
				targetDimensions.wideDimension >= portraitDisplaySpace.height)) {
			map.put(Orientation.PORTRAIT, 1);
		}
		if ((supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH
				|| supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) &&
				(targetDimensions.narrowDimension >= landscapeDisplaySpace.height &&
				targetDimensions.wideDimension >= landscapeDisplaySpace.width)) {
			map.put(Orientation.LANDSCAPE, 1);
		}
		return map;
	}

	/**
	 * Returns the screen area left unfilled, per orientation, when the rendition is scaled to fit
	 * the display with its aspect ratio kept.
	 */
	protected Map<Orientation, Integer> getFolioLetterBoxArea(
			FolioDescriptor folio,
			Dimension portraitDisplaySpace,
			Dimension landscapeDisplaySpace)
	{
		Map<Orientation, Integer> map = new HashMap<Orientation, Integer>();
		// Orientations the folio does not support keep MAX_VALUE, so they lose to any supported
		// orientation when letterbox areas are compared.
		map.put(Orientation.LANDSCAPE, Integer.MAX_VALUE);
		map.put(Orientation.PORTRAIT, Integer.MAX_VALUE);

		SupportedOrientations supportedOrientations = _folioDescriptorUtils.evaluateSupportedOrientations(folio);
		TargetDimension targetDimensions = folio.targetDimensions;

		if (supportedOrientations == null ||
				supportedOrientations == SupportedOrientations.BOTH ||
				supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
			// Try to fill height dimension
			int scale = portraitDisplaySpace.height;
			// Example: portrait display 800 x 1280, folio 768 x 1024. Filling the height needs 960
			// wide, more than 800, so width fill scales the long side to 1066 (truncated) and
			// leaves 800 * (1280 - 1066) = 171200.
			int stretchDim = (int) ((float) targetDimensions.narrowDimension * scale / targetDimensions.wideDimension);
			int letterBoxArea;
			if (stretchDim > portraitDisplaySpace.width) {
				// Width fill
				scale = portraitDisplaySpace.width;
				stretchDim = (int) ((float) targetDimensions.wideDimension * scale / targetDimensions.narrowDimension);
				letterBoxArea = scale * (portraitDisplaySpace.height - stretchDim);
			} else {
				letterBoxArea = scale * (portraitDisplaySpace.width - stretchDim);
			}
			map.put(Orientation.PORTRAIT, letterBoxArea);
		}

		if (supportedOrientations == null ||
				supportedOrientations == SupportedOrientations.BOTH ||
				supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
			// Try to fill height dimension
			int scale = landscapeDisplaySpace.height;
			// Same scheme with the axes swapped: on a 1280 x 800 landscape display the same folio
			// fills the height at 1066 wide, leaving 800 * (1280 - 1066) = 171200.
			int stretchDim = (int) ((float) targetDimensions.wideDimension * scale / targetDimensions.narrowDimension);
			int letterBoxArea;
			if (stretchDim > landscapeDisplaySpace.width) {
				// Width fill
				scale = landscapeDisplaySpace.width;
				stretchDim = (int) ((float) targetDimensions.narrowDimension * scale / targetDimensions.wideDimension);
				letterBoxArea = scale * (landscapeDisplaySpace.height - stretchDim);
			} else {
				letterBoxArea = scale * (landscapeDisplaySpace.width - stretchDim);
			}
			map.put(Orientation.LANDSCAPE, letterBoxArea);
		}
		return map;
	}

	/**
	 * Check the folio rendition against the current system orientation
	 * @param folio Folio to process
	 * @param portraitDisplaySpace the size of the portrait orientation
	 * @param landscapeDisplaySpace the size of the landscape orientation
	 * @param currentOrientation the current system orientation
	 * @return a map indicating to success of matching for both portrait and landscape.
	 * 1 is only a match, 2 is an exact match to the current system orientation
	 */
	protected Map<Orientation, Integer> matchDisplaySpace(
			FolioDescriptor folio,
			Dimension portraitDisplaySpace,
			Dimension landscapeDisplaySpace,
			Orientation currentOrientation)
	{
		// Totals range from 0 to 3, so an exact fit in the current orientation (2) outranks a fit
		// only in the other one (1).
		Map<Orientation, Integer> map = new HashMap<Orientation, Integer>();
		map.put(Orientation.LANDSCAPE, 0);
		map.put(Orientation.PORTRAIT, 0);
		SupportedOrientations supportedOrientations = _folioDescriptorUtils.evaluateSupportedOrientations(folio);
		TargetDimension targetDimensions = folio.targetDimensions;
		if ((supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH
				|| supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) &&
				(targetDimensions.narrowDimension == portraitDisplaySpace.width &&
				targetDimensions.wideDimension == portraitDisplaySpace.height)) {
			map.put(Orientation.PORTRAIT, (currentOrientation == Orientation.PORTRAIT) ? 2 : 1);
		}
		if ((supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH
				|| supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) &&
				(targetDimensions.narrowDimension == landscapeDisplaySpace.height &&
				targetDimensions.wideDimension == landscapeDisplaySpace.width)) {
			map.put(Orientation.LANDSCAPE, (currentOrientation == Orientation.LANDSCAPE) ? 2 : 1);
		}
		return map;
	}

	/**
	 * Compares two folio descriptors for determining which more closely matches the current system.
	 * Returns 0 for equivalent matches, positive for the first arg considered better and negative
	 * for the second arg being preferred.
	 * @param folio1 Folio #1 to compare
	 * @param folio2 Folio #2  to compare
	 * @param currentOrientation The system orientation
	 * @return an integer representing the preferred match
	 */
	protected int compareFolioRenditions(FolioDescriptor folio1, FolioDescriptor folio2,
			Dimension portraitDisplaySpace,
			Dimension landscapeDisplaySpace,
			Orientation currentOrientation)
	{
		// RULE 2.1
		Map<Orientation, Integer> matchPixels1 = matchDisplaySpace(folio1, portraitDisplaySpace, landscapeDisplaySpace, currentOrientation);
		Integer matchPixels11 = matchPixels1.get(Orientation.PORTRAIT);
		Integer matchPixels12 = matchPixels1.get(Orientation.LANDSCAPE);
		// Unboxing cannot hit null, because each helper always fills both orientation keys.
		Integer matchPixels1Total = matchPixels11 + matchPixels12;

		Map<Orientation, Integer> matchPixels2 = matchDisplaySpace(folio2, portraitDisplaySpace, landscapeDisplaySpace, currentOrientation);
		Integer matchPixels21 = matchPixels2.get(Orientation.PORTRAIT);
		Integer matchPixels22 = matchPixels2.get(Orientation.LANDSCAPE);
		Integer matchPixels2Total = matchPixels21 + matchPixels22;

		// Any exact fit on either side decides the comparison here; the size and letterbox rules
		// are not consulted.
		if (matchPixels1Total > 0 || matchPixels2Total > 0) {
			return matchPixels1Total.compareTo(matchPixels2Total);
		}

		// RULE 2.2
		Map<Orientation, Integer> largerThanDisplayPixels1 = largerThanDisplaySpace(folio1, portraitDisplaySpace, landscapeDisplaySpace);
		Integer largerThanDisplayPixels11 = largerThanDisplayPixels1.get(Orientation.PORTRAIT);
		Integer largerThanDisplayPixels12 = largerThanDisplayPixels1.get(Orientation.LANDSCAPE);
		Integer largerThanDisplayPixels1Total = largerThanDisplayPixels11 +largerThanDisplayPixels12;

		Map<Orientation, Integer> largerThanDisplayPixels2 = largerThanDisplaySpace(folio2, portraitDisplaySpace, landscapeDisplaySpace);
		Integer largerThanDisplayPixels21 = largerThanDisplayPixels2.get(Orientation.PORTRAIT);
		Integer largerThanDisplayPixels22 = largerThanDisplayPixels2.get(Orientation.LANDSCAPE);
		Integer largerThanDisplayPixels2Total = largerThanDisplayPixels21 + largerThanDisplayPixels22;

		// The product is zero exactly when at least one folio covers no display space. When both
		// cover some, coverage counts are not compared and rule 2.4 decides.
		if (largerThanDisplayPixels1Total * largerThanDisplayPixels2Total == 0) {
			// At least one is smaller than the display space
			if (!largerThanDisplayPixels1Total.equals(largerThanDisplayPixels2Total)) {
				return largerThanDisplayPixels1Total.compareTo(largerThanDisplayPixels2Total);
			}

			// RULE 2.3
			return getFolioPixelCount(folio1).compareTo(getFolioPixelCount(folio2));
		} else {
			// RULE 2.4
			// Both rendition will cause letterbox, choose the one with the smallest letterbox
			// (orientationLetterBoxArea)
			Orientation[] priorityOrientations = new Orientation[] {currentOrientation,
				(currentOrientation == Orientation.PORTRAIT) ? Orientation.LANDSCAPE : Orientation.PORTRAIT};
			// The current orientation is compared first; the other orientation only breaks ties.
			Map<Orientation, Integer> letterBoxArea1 = getFolioLetterBoxArea(folio1, portraitDisplaySpace, landscapeDisplaySpace);
			Map<Orientation, Integer> letterBoxArea2 = getFolioLetterBoxArea(folio2, portraitDisplaySpace, landscapeDisplaySpace);
			// Return the reverse since these are all letterbox areas and the smaller one is better
			for (Orientation o: priorityOrientations) {
				int result = -letterBoxArea1.get(o).compareTo(letterBoxArea2.get(o));
				if (result != 0) return result;
			}
			// Equal letterbox areas in both orientations return 0, leaving the caller's date rule
			// to decide.
			return 0;
		}
	}
}
