// Part of the stand-in for the native PDF library (package com.adobe.reader) and MuPDF: reads the page tree of an
// uncompressed PDF file plainly (/Root -> /Pages -> /Kids, /MediaBox inherited down the tree). No rendering.
package com.adobe.reader;

import android.graphics.Rect;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PdfFile
{
	private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
	private static final Pattern ROOT = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R");
	private static final Pattern PAGES = Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R");
	private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
	private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
	private static final Pattern MEDIA_BOX = Pattern.compile(
			"/MediaBox\\s*\\[\\s*([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s*\\]");

	private PdfFile()
	{
	}

	/**
	 * @return the media box of every page, in page order, in PDF units.
	 * @throws IOException if the file cannot be read or has no readable page tree.
	 */
	public static List<Rect> readPageBoxes(String path) throws IOException
	{
		final RandomAccessFile file = new RandomAccessFile(new File(path), "r");
		final byte[] data;
		try
		{
			data = new byte[(int) file.length()];
			file.readFully(data);
		}
		finally
		{
			file.close();
		}
		final String text = new String(data, "ISO-8859-1");
		if (!text.startsWith("%PDF"))
		{
			throw new IOException("Not a PDF file: " + path);
		}
		final Map<String, String> objects = new HashMap<String, String>();
		final Matcher object = OBJECT.matcher(text);
		while (object.find())
		{
			objects.put(object.group(1), object.group(2));
		}
		final Matcher root = ROOT.matcher(text);
		final Matcher pages = root.find() && objects.containsKey(root.group(1)) ? PAGES.matcher(objects.get(root.group(1))) : null;
		if (pages == null || !pages.find())
		{
			throw new IOException("No page tree in " + path);
		}
		final List<Rect> boxes = new ArrayList<Rect>();
		addPages(objects, pages.group(1), null, boxes, 0);
		return boxes;
	}

	private static void addPages(Map<String, String> objects, String id, Rect inherited, List<Rect> boxes, int depth)
			throws IOException
	{
		final String body = objects.get(id);
		if (body == null || depth > 64)
		{
			throw new IOException("Broken page tree at object " + id);
		}
		final Matcher box = MEDIA_BOX.matcher(body);
		final Rect mediaBox = box.find() ? new Rect(Math.round(Float.parseFloat(box.group(1))),
				Math.round(Float.parseFloat(box.group(2))), Math.round(Float.parseFloat(box.group(3))),
				Math.round(Float.parseFloat(box.group(4)))) : inherited;
		final Matcher kids = KIDS.matcher(body);
		if (kids.find())
		{
			final Matcher ref = REF.matcher(kids.group(1));
			while (ref.find())
			{
				addPages(objects, ref.group(1), mediaBox, boxes, depth + 1);
			}
		}
		else if (mediaBox == null)
		{
			throw new IOException("Page without /MediaBox: object " + id);
		}
		else
		{
			// Only width and height are kept: the box is moved to the origin, so a /MediaBox of
			// [10 10 622 802] gives 0 0 612 792, dropping the offset that PDF places the page area
			// by.
			boxes.add(new Rect(0, 0, mediaBox.width(), mediaBox.height()));
		}
	}
}
