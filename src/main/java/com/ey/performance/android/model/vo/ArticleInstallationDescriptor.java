/*
 * Extends article metadata with local install state; every added field starts null.
 */
package com.ey.performance.android.model.vo;

public class ArticleInstallationDescriptor extends ArticleDescriptor {
	public Boolean isInstalled = null;
	public Integer installedVersion = null;
	public String localStorageId = null;

}
