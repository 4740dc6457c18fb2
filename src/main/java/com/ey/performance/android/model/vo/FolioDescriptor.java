/*
 * Holds the metadata of one folio as public fields, mostly null until set. The article and section
 * lists start empty rather than null, so callers can add to them without a null check.
 */
package com.ey.performance.android.model.vo;

import com.ey.performance.android.foliomodel.SupportedOrientations;
import com.ey.performance.android.foliomodel.TargetDimension;
import com.ey.performance.android.model.DistributionState;
import com.ey.performance.android.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FolioDescriptor implements Serializable {
	public String id = null;
	public Version formatVersion = null;
	public Version targetViewerVersion = null;
	public SupportedOrientations orientation = null;
	public Boolean isRightBinding = null;
	public TargetDimension targetDimensions = null;
	public Date date = null;
	public Date lastUpdated = null;
	public File root = null;
	public List<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();
	public List<SectionDescriptor> sectionDescriptors = new ArrayList<SectionDescriptor>();
	/**
	 * With no initializer, this field still defaults to null, like the explicit nulls around it.
	 */
	public Long downloadSize;
	public String magazineTitle = null;
	public String folioNumber = null;
	public String description = null;
	public String storeDescription = null;
	public String issueTitle = null;
	public String subpath = null;
	public String filter = null;
	public Date coverDate = null;
	public String productId = null;
	public Boolean isFree = null;
	public Integer serverVersion = null;
	public Boolean hasSections = null;
	public DistributionState distributionState = null;
	public Integer landscapePreviewVersion = null;
	public Integer portraitPreviewVersion = null;
	/**
	 * Unlike the Boolean fields, this primitive cannot be unset; it reads false until assigned.
	 */
	public boolean updateOnly = false;

	//folio related variables
    public String issueId = null;
    /**
     * Price values are held as strings, so any arithmetic on them needs parsing first.
     */
    public String price = null;
    public String priceAmountMicros = null;
    public String priceCurrencyCode = null;
    public String entitlementType = null;
    public String subscriberId = null;
    public String subscriberType = null;
}
