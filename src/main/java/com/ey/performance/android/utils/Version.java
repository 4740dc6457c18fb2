/*
 * Holds a three-part major.minor.revision version that compares field by field, parses from dotted
 * strings, and prints in full or compact form. Serialization writes a leading format number and
 * then the three ints, and reading consumes them in the same order.
 */
package com.ey.performance.android.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

public class Version implements Serializable, Comparable<Version>
{
	private static final long serialVersionUID = 1L;

	/**
	 * The backslash makes the split happen on a literal dot instead of the regex any-character
	 * dot.
	 */
	private static final Pattern _versionParsePattern = Pattern.compile("\\.");
	private int _major, _minor, _revision;

	public Version()
	{
		this(0, 0, 0);
	}

	public Version(int major, int minor)
	{
		this(major, minor, 0);
	}

	public Version(int major, int minor, int revision)
	{
		_major = major;
		_minor = minor;
		_revision = revision;
	}

	public int getMajor() { return _major; }
	public int getMinor() { return _minor; }
	public int getRevision() { return _revision; }

	@Override
	public boolean equals(Object rhsObject)
	{
		boolean ret = false;
		if (rhsObject instanceof Version)
		{
			Version rhs = (Version)rhsObject;
			ret = ((rhs == this) ||
				(_major == rhs._major && _minor == rhs._minor && _revision == rhs._revision));
		}

		return ret;
	}

	@Override
	public int hashCode()
	{
		int ret = _major;
		// For example, 1.2.3 hashes to (1*37+2)*37+3 = 1446.
		ret = ret * 37 + _minor;
		ret = ret * 37 + _revision;

		return ret;
	}

	// Always returns Major.Minor.Revision in N.N.N format.
	@SuppressLint("DefaultLocale")
	@Override
	public String toString()
	{
		return String.format("%d.%d.%d", _major, _minor, _revision);
	}

	// Returns minimum number of fields in N.N.N format. Omits zeros as necessary.
	public String toCompactString()
	{
		// For example, 2.0.0 gives "2", 2.1.0 gives "2.1", and 2.0.3 gives "2.0.3".
		String ret = String.valueOf(_major);
		if (_minor != 0 || _revision != 0)
		{
			ret += "." + _minor;
			if (_revision != 0)
			{
				ret += "." + _revision;
			}
		}

		return ret;
	}

	public static Version fromString(String s)
	{
		Version ret = new Version();
		// An empty string splits into one empty part that fails to parse, leaving 0.0.0; "1.x.3"
		// gives 1.0.0, and parts after the third are ignored.
		String[] parts = _versionParsePattern.split(s);
		try
		{
			if (parts.length > 0)
			{
				ret._major = Integer.parseInt(parts[0]);
				if (parts.length > 1)
				{
					ret._minor = Integer.parseInt(parts[1]);
					if (parts.length > 2)
					{
						ret._revision = Integer.parseInt(parts[2]);
					}
				}
			}
		}
		catch(NumberFormatException e)
		{
			// Ignore. Keeps the fields parsed so far; the rest stay 0.
		}
		return ret;
	}

	@Override
	public int compareTo(Version rhs)
	{
		if (this._major != rhs._major)
		{
			// Returns a difference, so only its sign matters; for example, 2.x against 5.x yields
			// -3.
			return this._major - rhs._major;
		}
		if (this._minor != rhs._minor)
		{
			return this._minor - rhs._minor;
		}
		return this._revision - rhs._revision;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// readObject must consume this long and the three ints in exactly this order.
		final long FIELDS_VERSION = 1;
		out.writeLong(FIELDS_VERSION);
		out.writeInt(_major);
		out.writeInt(_minor);
		out.writeInt(_revision);
	}

	private void readObject( ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Fields version, currently unused.
		in.readLong();
		_major = in.readInt();
		_minor = in.readInt();
		_revision = in.readInt();
	}
}
