package com.ey.performance.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * The answer is worked out once per process and kept in a static. Later calls return it and ignore
 * the context they pass.
 */
public class ConfigurationUtils
{
	private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
	private static Boolean _isDevelopmentBuild = null;

	public static boolean isDevelopmentBuild(Context context)
	{
		if (_isDevelopmentBuild == null)
		{
			try
			{
				Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;

				// Any signature matching the known hash or the debug certificate marks this as a development build
				if (signatures != null && signatures.length > 0)
				{
					for (Signature signature : signatures)
					{
						// Fast path for a known signature hash
						if (signature.hashCode() == 348984625)
						{
							_isDevelopmentBuild = true;
							break;
						}

						try
						{
							CertificateFactory cf = CertificateFactory.getInstance("X.509");
							X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
							if (cert.getSubjectX500Principal().equals(DEBUG_DN))
							{
								_isDevelopmentBuild = true;
								break;
							}
						}
						catch (CertificateException e)
						{
							// If there's any kind of issue, conservatively assume this isn't a debug version
						}
					}

					// No signature matched either check, so this is a release build.
					if (_isDevelopmentBuild == null)
					{
						_isDevelopmentBuild = false;
					}
				}
				else
				{
					// A package that reports no signatures at all is treated as a development
					// build.
					_isDevelopmentBuild = true;
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// this shouldn't be possible, but if it is, assume it's a release build for safety
				_isDevelopmentBuild = false;
			}
		}

		// Every branch above assigns the field, so unboxing here never sees null.
		return _isDevelopmentBuild;
	}
}
