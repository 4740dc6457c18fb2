package com.ey.performance.android.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Provide convenience methods to create the appropriate type of XmlPullParser
 */
public class PullParserFactory
{
	/**
	 * Created once on first request. Access is synchronized, so concurrent first calls share one
	 * instance.
	 */
	private static PullParserFactory _instance = null;
	
	private XmlPullParserFactory _factory = null;

	/**
	 * A failure to create the fallback factory is rethrown unchecked, so getInstance never returns
	 * null.
	 */
	private PullParserFactory()
	{
  		try
		{
			_factory = XmlPullParserFactory.newInstance();
		} 
  		catch (XmlPullParserException e)
		{
  			throw new RuntimeException(e);
		}
	}
	
	public static synchronized PullParserFactory getInstance()
	{
		if( _instance == null )
		{
			_instance = new PullParserFactory();
		}
		
		return _instance;
	}

	/**
	 * Returns a new parser on each call. The fallback factory is used only when the native parser
	 * throws AssertionError or returns null.
	 */
	public XmlPullParser buildParser()
	{
		XmlPullParser parser = null;

		try
		{
			/* Use the native parser if possible */
			try
			{
				parser = Xml.newPullParser();
			}
			catch (AssertionError err)
			{
				// No native parser available; fall back below.
			}

			// Use the default implementation of the parser if the native
			// one isn't available.
			if (parser == null)
			{
				parser = _factory.newPullParser();
			}
		}
		catch (XmlPullParserException e)
		{
			throw new RuntimeException(e);
		}

		return parser;
	}
}
