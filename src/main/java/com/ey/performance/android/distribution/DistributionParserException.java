/*
 * Checked exception for distribution parsing failures that logs its message or cause as an error
 * under the DISTRIBUTION category when constructed.
 */
package com.ey.performance.android.distribution;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;

public class DistributionParserException extends Exception {

    private static final long serialVersionUID = 3086534210562855238L;

    public DistributionParserException(String msg) {
        super(msg);
        DpsLog.e(DpsLogCategory.DISTRIBUTION, msg);
    }

    public DistributionParserException(Throwable t) {
        super(t);
        DpsLog.e(DpsLogCategory.DISTRIBUTION, t);
    }
}
