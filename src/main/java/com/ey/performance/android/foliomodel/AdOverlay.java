/*
 * Ad overlay model holding the provider, slot name, keyword sets and key/value pairs as public
 * mutable fields.
 */
package com.ey.performance.android.foliomodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdOverlay extends Overlay {
    public String provider = "";
    public String slotName = "";
    /**
     * Linked sets keep keywords in insertion order and drop duplicates; the map below also
     * preserves insertion order.
     */
    public Set<String> keywords = new LinkedHashSet<String>();
    public Set<String> blockingKeywords = new LinkedHashSet<String>();
    public Map<String, String> keyValues = new LinkedHashMap<String, String>();

    public AdOverlay(String id)
    {
    	super(id);
    }
}
