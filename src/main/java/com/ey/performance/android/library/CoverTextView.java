/*
 * A TextView that takes its typeface and three text colors from XML attributes when inflated, and
 * lets callers switch the displayed color among them later. Both constructors run
 * processAttributes, which loads the font asset, resolves the default, highlight and dark colors
 * into fields and applies the default one. setDefaultColor, setHighlightColor and setDarkColor
 * then just reapply one stored color.
 */
package com.ey.performance.android.library;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ey.performance.android.R;

public class CoverTextView extends TextView
{
    /**
     * Resolved color values, filled once during construction; the three setters only read them.
     */
    private int _defaultColor;
    private int _highlightColor;
    private int _darkColor;

    public CoverTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        processAttributes(context, attrs);
    }

    public CoverTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        processAttributes(context, attrs);
    }

    private void processAttributes(Context context, AttributeSet attrs)
    {
        Resources res = context.getResources();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CoverTextView);

        // The attribute holds a bare file name: Roboto-Regular, which is also the fallback when
        // the attribute is absent, resolves to the asset fonts/Roboto-Regular.ttf.
        String fontTypeFileName = typedArray.getString(R.styleable.CoverTextView_font);
        if (fontTypeFileName == null) {
            fontTypeFileName = "Roboto-Regular";
        }
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontTypeFileName + ".ttf");
        if (typeface != null) {
            setTypeface(typeface);
        }

        // Each color attribute is read as a resource id, falls back to the given color resource
        // when absent, and is then resolved through Resources.
        _defaultColor = res.getColor(typedArray.getResourceId(R.styleable.CoverTextView_defaultColor, R.color.cover_text_default));
        _highlightColor = res.getColor(typedArray.getResourceId(R.styleable.CoverTextView_highlightColor, android.R.color.holo_blue_bright));
        _darkColor = res.getColor(typedArray.getResourceId(R.styleable.CoverTextView_darkColor, R.color.cover_text_dark));

        setDefaultColor();

        // Recycling comes after the last read because the TypedArray can't be used once returned.
        typedArray.recycle();
    }

    public void setDefaultColor()
    {
        setTextColor(_defaultColor);
    }

    public void setHighlightColor()
    {
        setTextColor(_highlightColor);
    }

    public void setDarkColor()
    {
        setTextColor(_darkColor);
    }
}
