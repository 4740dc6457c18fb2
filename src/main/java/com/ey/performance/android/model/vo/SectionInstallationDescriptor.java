/*
 * Adds local install state to section metadata; all fields start null.
 */
package com.ey.performance.android.model.vo;

public class SectionInstallationDescriptor extends SectionDescriptor {
	public Boolean isInstalled = null;
	public Integer installedVersion = null;
	public String localStorageId = null;
}
