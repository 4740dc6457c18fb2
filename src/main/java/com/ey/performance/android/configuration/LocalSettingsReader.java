package com.ey.performance.android.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.ey.performance.android.R;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.TargetDimension;
import com.ey.performance.android.utils.BaseXmlParser;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads settings from a bundled raw XML resource into a flat map. Keys are slash-separated tag
 * paths below the Android element.
 */
@Singleton
class LocalSettingsReader {
	private Context _context;
	
	@Inject
	public LocalSettingsReader(final Context context) {
		_context = context;
	}
	
	public Map<String, Object> getSettings() {
		// A new map is built on every call. If the file is missing or malformed, errors are only
		// logged and the map is returned empty or holding whatever was parsed before the failure.
		Map<String, Object> result = new HashMap<String, Object>();
		
		try {
			// Raw resource holding application-settings.xml
			AppSettingsXmlParser.parseAppSettingsXml(_context.getResources().openRawResource(R.raw.application_settings), result);
		} catch (Resources.NotFoundException e) {
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e);
		} catch (XmlPullParserException e) {
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
		}
		
		return result;
	}
	
	private static class AppSettingsXmlParser extends BaseXmlParser {
		public static void parseAppSettingsXml(final InputStream inputStream, final Map<String, Object> result) throws XmlPullParserException, IOException {
			final XmlPullParser parser = createParser(inputStream);
			// Moves to the root start tag so the loop below starts on an element.
			parser.nextTag();
			
			try {
				int parserEventType = parser.getEventType();
				// The loop stops at the first END_TAG seen here. The empty Settings branch lets
				// parser.next() step into its children, and skipTag or processAndroidTag must
				// leave the parser on their element's end tag.
				while (parserEventType != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						final String tagName = parser.getName();
						
						// Check the top-level tag we get given and then continue onto Android.
						// Anything other than the Settings and Android tags is skipped.
						if ("Settings".equals(tagName)) {
						}
						else if ("Android".equals(tagName)) {
							processAndroidTag(parser, result);
						}
						else {
							skipTag(parser);
						}
					}
					
					parserEventType = parser.next();
				}
			}
			finally {
				if (inputStream != null) {
					try { inputStream.close(); } catch(Exception e) {}
				}
			}
		}

		/**
		 * Processes all of the settings specific to Android.
		 * @param parser
		 * @param result
		 * @throws XmlPullParserException
		 * @throws IOException
		 */
		private static void processAndroidTag(XmlPullParser parser, final Map<String, Object> result) throws XmlPullParserException, IOException {
			parser.next();		// Skip the current Android tag.
			processSubTag(parser, result, "");
		}
		
		/**
		 * Handles recursively processing a tag and all of its (possibly nested) sub-tags.
		 * @param parser The current configuration parser.
		 * @param data The mapping that stores our retrieved settings.
		 * @param tagPrefix The path to this tag. Used for storing this setting in the data map.
		 * @throws XmlPullParserException
		 * @throws IOException
		 */
		private static void processSubTag(XmlPullParser parser, final Map<String, Object> data, final String tagPrefix) throws XmlPullParserException, IOException {
			// A tag with non-empty trimmed text is stored under prefix plus name. Otherwise its
			// children are read with prefix plus name plus "/". For example, Amazon under prefix
			// "Marketplace/" is keyed "Marketplace/Amazon".
			int parserEventType = parser.getEventType();
			
			while (parserEventType != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					final String tagName = parser.getName();
					
					// If we're processing the SupportedRenditions tag, "Rendition" is special and could appear multiple times.
					if (tagPrefix.startsWith("SupportedRenditions")) {
						if (tagName.equals("Rendition")) {
							processRenditionTag(parser, data);
						}
					}
					
					// Empty or whitespace-only text marks a container tag, which is then recursed
					// into.
					final String value = readXmlTextNoFail(parser).trim();
					
					// For a Marketplace, we basically just store the name of the marketplace as the value for that Marketplace key.
					if (tagPrefix.startsWith("Marketplace")) {
						// We honestly only care if this is one of the known marketplaces, and not just some random 3rd party value
						if (tagName.equals("GooglePlay") || tagName.equals("Amazon") || tagName.equals("Samsung")) {
							// Only these three names set Marketplace, and a later match overwrites
							// an earlier one.
							data.put("Marketplace", tagName);
						}
					}
					
					if (!Strings.isNullOrEmpty(value)) {
						data.put(tagPrefix.concat(tagName), value);
					}
					else {
						processSubTag(parser, data, tagPrefix.concat(tagName + "/"));
					}
				}
				
				parserEventType = parser.next();
			}
		}
		
		/**
		 * Handles parsing the attributes of a Rendition tag and storing those values into our parsed result collection.
		 * @param parser The current parser.
		 * @param result The data that will be queued up as the result of parsing this set of settings.
		 */
		private static void processRenditionTag(XmlPullParser parser, final Map<String, Object> result) {
			// Two attributes:  ShortEdge and LongEdge
			final String shortEdgeString = parser.getAttributeValue(null, "ShortEdge");
			final String longEdgeString = parser.getAttributeValue(null, "LongEdge");
			
			if (shortEdgeString == null || longEdgeString == null) {
				// if either of these are null, then we don't create a rendition
				return;
			}
			
			// Ints.tryParse returns null for text that is not an int, such as "12px" or
			// "3000000000", and the rendition is then dropped.
			final Integer shortEdge = Ints.tryParse(shortEdgeString);
			final Integer longEdge = Ints.tryParse(longEdgeString);
			
			if (shortEdge == null || longEdge == null) {
				// if either of these are null, then we don't create a rendition
				return;
			}
			
			// Created lazily, so the key is absent when no Rendition passes the checks above.
			Collection<TargetDimension> dimensionCollection = (Collection<TargetDimension>)result.get("SupportedRenditions");
			if (dimensionCollection == null) {
				dimensionCollection = new ArrayList<TargetDimension>();
				result.put("SupportedRenditions", dimensionCollection);
			}
			
			try {
				// Argument order is long edge then short edge, the reverse of the attribute order.
				// An IllegalArgumentException drops only this rendition.
				dimensionCollection.add(new TargetDimension(longEdge, shortEdge));
			}
			catch (IllegalArgumentException e) {
				DpsLog.e(DpsLogCategory.SETTINGS, e);
			}
		}
	}
}
