// Stand-in for the Amazon in-app purchasing SDK's SubscriptionPeriod; only the members the app calls.
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod {

    private final Date _startDate;
    private final Date _endDate;

    public SubscriptionPeriod(Date startDate, Date endDate) {
        _startDate = startDate;
        _endDate = endDate;
    }

    public Date getStartDate() { return _startDate; }
    public Date getEndDate() { return _endDate; }
}
