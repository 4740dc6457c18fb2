package com.ey.performance.android.entitlement;

/**
 * Ticket and login state from an entitlement server answer. A null ticket keeps the current one.
 */
public class TicketResponse {
    public String ticket = null;
    public boolean isLoggedIn = false;
}
