package com.ey.performance.android.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.common.base.Strings;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public final class UriUtils {
	public static final Uri stringToAndroidUri(String uri) {
		return Uri.parse(uri);
	}

	public static final URI stringToJavaUri(String uri) throws URISyntaxException {
		Uri u = stringToAndroidUri(uri);

		String scheme = u.getScheme();
		String fragment = u.getFragment();
		URI ret;

		// Opaque URIs such as mailto:x keep their scheme-specific part. The multi-argument URI
		// constructors take decoded parts and re-quote illegal characters.
		if (u.isOpaque())
		{
			ret = new URI(scheme, u.getSchemeSpecificPart(), fragment);
		} else {
			ret = new URI(scheme, u.getAuthority(), u.getPath(), u.getQuery(), fragment);
		}
		return ret;
	}

	/**
	 * Resolves the specified relative URI against this URI. If this URI is in "file" scheme, then the relative
	 * URI will be a sub-folder (relative path).
	 */
	public static final Uri resolveUri( Uri baseUri, String relativeUriString )
	{
		Uri relativeUri = stringToAndroidUri(relativeUriString);
		// A relative string that has its own scheme is returned as parsed.
		if (!relativeUri.isAbsolute())
		{
			Uri.Builder builder = baseUri.buildUpon();
			builder.appendEncodedPath(relativeUri.getEncodedPath());
			String fragment = relativeUri.getEncodedFragment();

			// baseUri must have a scheme. For a file base, "doc.pdf#12" goes to the builder branch
			// and ends up with fragment "12".
			if (baseUri.getScheme().equalsIgnoreCase("file") && (fragment == null || !relativeUriString.matches("^.*.[pP][dD][fF]#[0-9]+$")))
			{
				// File URIs are resolved by appending the relative string as is; only PDF page
				// URIs of the form file.pdf#N are built with a separate fragment below.
				relativeUri = Uri.withAppendedPath(baseUri, relativeUriString);
			}
			else
			{
				if (fragment != null)
				{
					builder.encodedFragment(relativeUri.getEncodedFragment());
				}
				String query = relativeUri.getEncodedQuery();
				if (query != null)
				{
					builder.encodedQuery(relativeUri.getEncodedQuery());
				}

				relativeUri = builder.build();
			}
		}

		return relativeUri;
	}

	/**
	 * Converts a file URI to a File. If a URI is an [absolute] file URI, returns the equivalent File;
	 * otherwise, throws an {@link IllegalArgumentException}.
	 *
	 * @param uri The file URI to be converted to a File; may not be {@code null}.
	 * @return The File equivalent of the specified URI.
	 * @throws NullPointerException if {@code uri} is {@code null}.
	 * @throws IllegalArgumentException if the specified URI is not an absolute file URI.
	 * @see #isFileUri(Uri)
	 * @see #isResolvableUri(Uri, NetworkUtils)
	 */
	public static File fileFromUri(Uri uri) {
		if (uri == null)
			throw new NullPointerException("URI must not be null.");

		// Relative URIs and URIs without the file scheme are rejected with
		// IllegalArgumentException.
		if (uri.isRelative() || !isFileUri(uri))
			throw new IllegalArgumentException("The URI must be an absolute file URI.");
		// getPath is decoded, so %20 becomes a space in the File path.
		return new File(uri.getPath());
	}

	/**
	 * Returns a value indicating whether the URI is a file URI, that is, a URI with
	 * "file" scheme (case insensitive).
	 */
	public static boolean isFileUri(Uri uri) {
		return "file".equalsIgnoreCase(uri.getScheme());
	}

	/**
	 * Returns a value indicating whether the URI is a HTTP or HTTPs URI
	 */
	public static boolean isHttpUri(Uri uri) {

		return ("http".equalsIgnoreCase(uri.getScheme())||"https".equalsIgnoreCase(uri.getScheme()));
	}

	/**
	 * Determines whether the URI can be resolved (resource can be accessed). If the URI is a file
	 * and does not exist (file or directory), the method returns <see langword="false"/>. If the
	 * URI is not a file and a network connection is not currently available, the method also
	 * returns <see langword="false"/>.
	 * @param uri The URI whose resolvability is to be checked.
	 * @param networkUtils To determine if a network interface is currently connected or not.
	 * @return <see langword="true"/> if the URI points to an existing file or network resource;
	 *         otherwise, <see langword="false"/>. The value is never <see langword="null"/>.
	 */
	public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils) {
		// && binds tighter than ||. Schemes other than file and http(s), such as content:, count
		// as resolvable without any check.
		return isFileUri(uri) && fileFromUri(uri).exists() ||
				!isFileUri(uri) && (!isHttpUri(uri) ||  networkUtils.isOnline());
	}

	public static boolean isUriValid(String uriString)
	{
		if (Strings.isNullOrEmpty(uriString)) return false;

		Uri u = UriUtils.stringToAndroidUri(uriString);
		// Only a scheme is required. "x:y" is valid and "foo/bar" is not.
		if (u != null && u.getScheme() != null)
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean isFileUriValid(String uriString)
	{
		if (Strings.isNullOrEmpty(uriString)) return false;

		try
		{
			File folder = UriUtils.fileFromUri(UriUtils.stringToAndroidUri(uriString));
			// Returns true whenever fileFromUri returns. false comes only from a caught exception.
			if (folder != null)
			{
				return true;
			}
			
		} catch(Exception e) {
			// Not an absolute file URI.
		}
		
		return false;
	}
	
	/**
	 * Joins two strings together and ensures they are separated by a single slash.
	 * If part1 contains a trailing forward slash and part2 is a leading forward slash, the results should contain only one.
	 * So UriUtils.combinePathParts("/data", "some.mry") becomes "/data/some.mry".
	 * UriUtils.combinePathParts("/data/", "/some.mry") also becomes "/data/some.mry".
	 * Since we always use forward slash, if neither side contains a slash then we will add one for readability.
	 * The file may not actually exist.
	 * @param part1 First half
	 * @param part2 Second half
	 * @return Combined result.
	 */
	public static String combinePathParts(String part1, String part2)
	{
		String fullPath;
		// Null parts throw NullPointerException. An empty part1 with "a" gives "/a".
		if ((part1.endsWith("/") && !part2.startsWith("/")) ||
				(!part1.endsWith("/") && part2.startsWith("/")))
		{
			fullPath = part1 + part2;
		}
		else if (part1.endsWith("/") && part2.startsWith("/"))
		{
			fullPath = part1 + part2.substring(1);
		}
		else
		{
			fullPath = part1 + "/" + part2;
		}
		return fullPath;
	}


	/**
	 * Returns the Multipurpose Internet Mail Extensions (MIME) type for a URI, based on the
	 * extension of the URI.
	 *
	 * @param uri The URI whose MIME type is to be returned.
	 * @return The MIME type of the URI. The value may be {@code null} if no matching MIME type was
	 *		found.
	 */
	public static String getMimeType(Uri uri) {
		// MimeTypeMap strips the query and fragment before taking the extension.
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		return (extension != null) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
	}
}
