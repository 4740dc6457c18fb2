// Stand-in for JNIInitializer of the native PDF library (package com.adobe.reader), which loads that library. The
// stand-in is plain Java, so there is nothing to load.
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
