package com.ey.performance.android.distribution;

import com.ey.performance.android.model.vo.FolioDescriptor;

/**
 * Answer of the catalog (entitlement verification) request: the folio's download details and the nonce
 * to report with issueDownloadComplete.
 */
public class EntitlementVerificationResponse {
	public FolioDescriptor folioDescriptor = null;
	public String downloadCompleteNonce = null;
}
