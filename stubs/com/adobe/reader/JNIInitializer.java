// Stand-in for com.adobe.reader.JNIInitializer, which loads the Adobe Reader SDK's libAdobeReader.so. The stand-in
// SDK is plain Java, so there is nothing to load.
package com.adobe.reader;

public final class JNIInitializer
{
	private JNIInitializer()
	{
	}

	public static boolean ensureInit(String soPath)
	{
		return true;
	}
}
