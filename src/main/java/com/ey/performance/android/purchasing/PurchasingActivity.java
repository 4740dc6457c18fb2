/*
 * Base activity for screens that buy products; it forwards every activity result to the factory's
 * current purchasing service, which lets a blocked purchase call resume.
 */
package com.ey.performance.android.purchasing;

import android.content.Intent;

import com.ey.performance.android.utils.DpsFragmentActivity;

import javax.inject.Inject;

public abstract class PurchasingActivity extends DpsFragmentActivity {

    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Skips forwarding when the factory has no service.
        if (_purchasingServiceFactory.getPurchasingService() != null) {
            _purchasingServiceFactory.getPurchasingService().handleActivityResult(requestCode, resultCode, data);
        }
    }
}
