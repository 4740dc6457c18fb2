package com.ey.performance.android.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser {

    /**
     * The pattern letter Z expects an offset without a colon, such as +0100. The overridden parse
     * normalises other forms before parsing.
     */
    private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) {
        @Override
        public Date parse(String dateStr, ParsePosition pos) {
            // A trailing Z becomes GMT. For example, "2008-12-15T12:00:00Z" becomes
            // "2008-12-15T12:00:00GMT", which Z accepts when parsing.
            if (dateStr.endsWith("Z")) {
                return super.parse(dateStr.substring(0, dateStr.length() - 1) + "GMT", pos);
            } else {
                // Removes the colon only when exactly two digits end the string. For example,
                // "+01:00" becomes "+0100", while the colons in the time are left alone.
                return super.parse(dateStr.replaceFirst(":(?=[0-9]{2}$)", ""), pos);
            }
        }
    };

    protected static XmlPullParser createParser(InputStream in)
            throws XmlPullParserException {
        XmlPullParser parser = PullParserFactory.getInstance().buildParser();
        // With namespaces off, tag names keep any prefix exactly as written.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect the encoding from the stream.
        parser.setInput(in, null);
        return parser;
    }

    protected static String readXmlText(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        String result = null;
        // Returns null when the next event is not text, as for an empty element. The parser is
        // then left on that END_TAG. After text, nextTag moves to the closing tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    protected static String readXmlTextNoFail(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        String result = readXmlText(parser);
        if (result == null) {
            result = ""; //$NON-NLS-1$
        }
        return result;
    }

    protected static int readTextAsInt(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // Missing text gives 0. Non-numeric text throws NumberFormatException.
        return convertToInt(readXmlText(parser));
    }

    protected static boolean readTextAsBoolean(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        return convertToBoolean(readXmlText(parser));
    }

    protected static boolean readTextAsBoolean(XmlPullParser parser, boolean defaultValue)
            throws XmlPullParserException, IOException {
        return convertToBoolean(readXmlText(parser), defaultValue);
    }

    /** current tag will be end-tag */
    protected static void skipTag(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // The parser must be on a START_TAG. For example, with <a><b/></a>: b's start makes depth
        // 2, b's end makes 1, and a's end makes 0.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }

    /**
     * Convert given String to long.
     *
     * @param value
     * @param defaultValue
     *            in case value is null
     * @return long from given string or defaultValue if value is null
     */
    public static long convertToLong(String value, long defaultValue) {
        // Only null falls back to the default. An empty or non-numeric string throws
        // NumberFormatException.
        return value != null ? Long.parseLong(value) : defaultValue;
    }

    /**
     * Convert given String to int.
     *
     * @param value
     * @param defaultValue
     *            in case value is null
     * @return int from given string or defaultValue if value is null
     */
    public static int convertToInt(String value, int defaultValue) {
        return value != null ? Integer.parseInt(value) : defaultValue;
    }

    /**
     * Convert given String to int.
     *
     * @param value
     * @return int from given string or 0 if value is null
     */
    public static int convertToInt(String value) {
        return convertToInt(value, 0);
    }

    /**
     * Convert given String to boolean.
     *
     * @param value
     * @return boolean Assume value is only "true" or "false" and no other
     *         devil-e.g. like 1, "trUe", or T <br>
     *         if value is null "false" is returned.
     */
    public static boolean convertToBoolean(String value) {
        return convertToBoolean(value, false);
    }

    /**
     * Convert given String to boolean.
     *
     * @param value
     * @param defaultValue
     *            in case value is null
     * @return boolean Assume value is only "true" or "false" and no other
     *         devil-e.g. like 1, "trUe", or T <br>
     *         if value is null defaultValue is returned.
     */
    public static boolean convertToBoolean(String value, boolean defaultValue) {
        // Case-sensitive: only exactly "true" gives true, so "TRUE" and "1" give false.
        return value != null ? value.equals("true") : defaultValue;
    }

    /**
     * Parses the date string with given format.
     * 
     * @param dateString
     *            Date-String may contain a literal time zone indicator. For
     *            example: {@code 2008-12-15T12:00:00+00:00}
     * @return date, or null if dateString is null or empty
     * @throws ParseException
     *             if dateString does not match the pattern
     */
    public static Date parseDateString(String dateString)
            throws ParseException {
        // Null and empty strings return null without reaching the parser.
        if (dateString == null || dateString.isEmpty()) {
            return null;
        }
        // DateFormat.parse(String) calls the overridden parse(String, ParsePosition), so
        // normalisation applies here. It throws ParseException when nothing can be parsed.
        synchronized (_dateParser) {
            return _dateParser.parse(dateString);
        }
    }
}
