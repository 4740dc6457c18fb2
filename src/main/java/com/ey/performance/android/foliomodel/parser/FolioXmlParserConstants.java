package com.ey.performance.android.foliomodel.parser;

import com.ey.performance.android.utils.Version;

/**
 * FolioXmlParser related constant values.
 *
 */
final class FolioXmlParserConstants {

    /**
     * Target viewer version assumed for folios that don't declare one in their attributes.
     */
    static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);
}
