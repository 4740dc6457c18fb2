package com.ey.performance.android.configuration;

import com.ey.performance.android.configuration.exceptions.ConfigParserException;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.utils.BaseXmlParser;
import com.ey.performance.android.utils.UriUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Handles parsing of configuration service XML data.
 */
@Singleton
class ConfigXmlParser extends BaseXmlParser {
	/** We don't support API versions less than this one. */
	private int _minimumSupportedApiVersion = 1;
	
	/** We don't support API versions larger than this one. */
	private int _maximumSupportedApiVersion = 2;
	
	/**
	 * Versions accepted by parseApis run from _minimumSupportedApiVersion to
	 * _maximumSupportedApiVersion inclusive, that is 1 to 2.
	 */
	@Inject
	public ConfigXmlParser() {
	}
	
	/**
	 * Parses viewer endpoints out of whatever XML data is contained in the inputStream.
	 * @param inputStream The XML that should be parsed.
	 * @return A mapping of endpoints retrieved.
	 * @throws ConfigParserException
	 */
	public Map<String, String> parseViewerRoles(InputStream inputStream) throws ConfigParserException {
		// Always closes inputStream. IO and pull-parser errors are wrapped in
		// ConfigParserException. Keys from a later apis or endpoints element overwrite earlier
		// keys with the same name.
		final Map<String, String> result = new HashMap<String, String>();
		
		try {
			final XmlPullParser parser = createParser(inputStream);
			
			parser.nextTag();
			// The root element must be result; anything else throws, which surfaces as
			// ConfigParserException.
			parser.require(XmlPullParser.START_TAG, null, "result");

			// Each branch consumes its element through its end tag, so the END_TAG that stops this
			// loop is the root's.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				
				final String tagName = parser.getName();
				if (tagName.equals("apis")) {
					result.putAll(parseApis(parser));
				}
				else if (tagName.equals("endpoints")) {
					result.putAll(parseEndpoints(parser));
				}
				else {
					DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", tagName);
					skipTag(parser);
				}
			}
		}
		catch (IOException e) {
			throw new ConfigParserException(e);
		} catch (XmlPullParserException e) {
			throw new ConfigParserException(e);
		} finally {
			if (inputStream != null) {
				// Close errors are ignored so they cannot replace the parse result or the
				// exception already in flight.
				try { inputStream.close(); } catch(Exception e) {}
			}
		}
		
		return result;
	}

	/**
	 * Parses all {@code<endpoints>} tags, returning a map containing all of the parsed key-value pairs.
	 * @param parser
	 * @return A mapping of all of the parsed endpoint keys and values.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException {
		// The child element name is the key and its text is the value. A repeated name keeps the
		// last value.
		Map<String, String> result = new HashMap<String, String>();
		
		parser.require(XmlPullParser.START_TAG, null, "endpoints");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			// Each endpoint is represented as <endpointName>description</endpointName>
			result.put(parser.getName(), readXmlTextNoFail(parser));
		}
		
		return result;
	}

	/**
	 * Parses all {@code<apis>} tags, returning a map containing all of the parsed key-value pairs.
	 * @param parser
	 * @return A mapping of all of the parsed apis keys and values.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private Map<String, String> parseApis(XmlPullParser parser) throws XmlPullParserException, IOException, ConfigParserException {
		// Starting at 0 means any version that passes the minimum check beats it.
		int highestPriorityApiVersion = 0;
		String serviceAuthUrl = null;
		Map<String, String> result = new HashMap<String, String>();
		
		parser.require(XmlPullParser.START_TAG, null, "apis");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			} 
			
			final String tagName = parser.getName();
			if (tagName.equals("api")) {
				final String versionString = parser.getAttributeValue(null, "version");
				// Stays -1 when the attribute is missing or non-numeric (parseInt throws
				// NumberFormatException for null too), so the tag is skipped as unsupported.
				int apiVersion = -1;
				try {
					apiVersion = Integer.parseInt(versionString);
				}
				catch (NumberFormatException e) {
					DpsLog.w(DpsLogCategory.CONFIG, "Unable to interpret API version of: %s", versionString);
				}
				
				// If we don't support this version, then skip it.
				// We also skip versions where we already have a higher-priority API in hand.
				if (_minimumSupportedApiVersion > apiVersion) {
					DpsLog.w(DpsLogCategory.CONFIG, "Received unsupported API version of: %s", versionString);
					skipTag(parser);
					continue;
				}
				else if (apiVersion <= highestPriorityApiVersion || apiVersion > _maximumSupportedApiVersion) {
					skipTag(parser);
					continue;
				}
				
				serviceAuthUrl = parseApi(parser);
				// Advances even when parseApi returns null, so lower versions that follow are
				// still skipped.
				highestPriorityApiVersion = apiVersion;
			}
			else {
				DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", tagName);
				skipTag(parser);
			}
		}
		
		// The version is written only together with the URL; version 2 is stored as "2".
		if (!Strings.isNullOrEmpty(serviceAuthUrl)) {
			result.put("external_signin", serviceAuthUrl);
			result.put("external_signin_version", Integer.toString(highestPriorityApiVersion));
		}
		else {
			DpsLog.e(DpsLogCategory.CONFIG, "Parsed apis element but was unable to retrieve a serviceAuthUrl.");
		}
		
		return result;
	}
	
	/**
	 * Parses all {@code<api>} tags, returning a serviceAuthUrl string value.
	 * @param parser
	 * @return The serviceAuthUrl parsed from this api tag.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private static String parseApi(XmlPullParser parser) throws XmlPullParserException, IOException {
		String serviceHost = null;
		String servicePath = null;
		String serviceAuthUrl = null;

		parser.require(XmlPullParser.START_TAG, null, "api");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			final String tagName = parser.getName();
			if (tagName.equals("serviceHost")) {
				serviceHost = readXmlTextNoFail(parser);
			}
			else if (tagName.equals("servicePath")) {
				servicePath = readXmlTextNoFail(parser);
			}
			else if (tagName.equals("serviceAuthURL")) {
				serviceAuthUrl = readXmlTextNoFail(parser);
			}
			else {
				DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", tagName);
				skipTag(parser);
			}
		}
		
		// serviceAuthURL takes precedence. Otherwise host and path are combined, with a missing
		// path treated as empty. Without a host the result can be null.
		if (Strings.isNullOrEmpty(serviceAuthUrl) && !Strings.isNullOrEmpty(serviceHost)) {
			serviceAuthUrl = UriUtils.combinePathParts(serviceHost, Strings.nullToEmpty(servicePath));
		}
		
		return serviceAuthUrl;
	}
}
