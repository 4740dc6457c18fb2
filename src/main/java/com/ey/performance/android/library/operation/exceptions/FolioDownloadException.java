/*
 * Folio download failure whose user-facing message is chosen from its error code. Seven codes map
 * to string resources, and any other code yields null.
 */
package com.ey.performance.android.library.operation.exceptions;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.ViewerException;
import com.ey.performance.android.ViewerExceptionCode;

@SuppressWarnings("nls")
public class FolioDownloadException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public FolioDownloadException(ViewerExceptionCode code, String utilsErrorString)
	{
		super(code, utilsErrorString);
	}

	@Override
	public String getUserFacingErrorMessage()
	{
		String errorMessage = null;

		switch (getErrorCode())
		{
			case APP_VERSION_NOT_SUPPORTED:
				errorMessage = MainApplication.getResourceString(R.string.app_version_not_supported);
				break;
			case DOWNLOAD_VERIFICATION_FAILED:
				errorMessage = MainApplication.getResourceString(R.string.error_downloading_publication);
				break;
			case ENTITLEMENT_VERIFICATION_FAILED:
				errorMessage = MainApplication.getResourceString(R.string.error_entitlement);
				break;
			case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
				errorMessage = MainApplication.getResourceString(R.string.not_enough_space_on_device);
				break;
			case SD_FILESYSTEM_ERROR:
				errorMessage = MainApplication.getResourceString(R.string.sd_filesystem_error);
				break;
			// SD_FILESYSTEM_ERROR and EXTERNAL_STORAGE_ERROR map to different resources here,
			// while SectionDownloadException shows the external storage text for
			// SD_FILESYSTEM_ERROR.
			case EXTERNAL_STORAGE_ERROR:
				errorMessage = MainApplication.getResourceString(R.string.error_external_storage);
				break;
			case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
				errorMessage = MainApplication.getResourceString(R.string.folio_format_not_supported);
				break;
			// Unlisted codes give null rather than a generic text, so a caller that shows this
			// message has to check for null first.
			default:
				errorMessage = null;
				break;
		}
		return errorMessage;
	}

}
