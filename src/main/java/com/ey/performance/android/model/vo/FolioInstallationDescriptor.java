/*
 * Adds local install state to folio metadata. It also adds separate article and section
 * installation lists, which start empty and are distinct from the inherited descriptor lists.
 */
package com.ey.performance.android.model.vo;

import java.util.ArrayList;
import java.util.List;

public class FolioInstallationDescriptor extends FolioDescriptor {

	public Boolean isInstalled = null;
	public Integer installedVersion = null;
	public String localStorageId = null;
	
	public List<ArticleInstallationDescriptor> articleInstallationDescriptors = new ArrayList<ArticleInstallationDescriptor>();
	public List<SectionInstallationDescriptor> sectionInstallationDescriptors = new ArrayList<SectionInstallationDescriptor>();
}
