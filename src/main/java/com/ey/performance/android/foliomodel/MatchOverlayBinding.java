/*
 * Binding described entirely by string fields: a target, an attribute and value to match, an
 * attribute to set, and values for the match and no-match cases.
 */
package com.ey.performance.android.foliomodel;

public class MatchOverlayBinding implements IOverlayBinding {
    public String target;
    public String attributeToMatch;
    public String valueToMatch;
    public String attributeToSet;
    public String valueToSetIfMatch;
    public String valueToSetIfNoMatch;
}
