/*
 * Names a section and its server version; both start null.
 */
package com.ey.performance.android.model.vo;

import java.io.Serializable;

public class SectionDescriptor implements Serializable {
	public String name = null;
	public Integer serverVersion = null;
}
