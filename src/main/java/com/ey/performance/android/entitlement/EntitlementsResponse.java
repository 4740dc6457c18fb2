package com.ey.performance.android.entitlement;

import java.util.ArrayList;
import java.util.List;

/**
 * The entitlements answer: the refreshed ticket and login state, the integrators and the entitlements.
 */
public class EntitlementsResponse {
    public TicketResponse ticketResponse = new TicketResponse();
    public List<IntegratorDetails> integrators = new ArrayList<IntegratorDetails>();
    public List<Entitlement> entitlements = new ArrayList<Entitlement>();
}
