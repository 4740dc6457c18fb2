package com.ey.performance.android.entitlement;

/**
 * An integrator's details from the entitlements answer; only the auth token is used.
 */
public class IntegratorDetails {
    public String authToken = null;
}
