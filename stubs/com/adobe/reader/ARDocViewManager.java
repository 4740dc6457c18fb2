// Stand-in for ARDocViewManager of the native PDF library (package com.adobe.reader): the state of one open document,
// here the media boxes of its pages.
package com.adobe.reader;

import android.graphics.Rect;

import java.util.List;

public class ARDocViewManager
{
	private final List<Rect> _pageBoxes;

	ARDocViewManager(List<Rect> pageBoxes)
	{
		_pageBoxes = pageBoxes;
	}

	int getPageCount()
	{
		return _pageBoxes.size();
	}

	Rect getPageBox(int pageNum)
	{
		return new Rect(_pageBoxes.get(pageNum));
	}
}
