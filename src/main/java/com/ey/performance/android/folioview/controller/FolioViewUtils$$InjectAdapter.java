/*
 * Supplies FolioViewUtils to the Dagger graph under its class-name key, building each instance
 * with the public no-argument constructor.
 */
package com.ey.performance.android.folioview.controller;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Injection adapter for {@link FolioViewUtils}.
 */
public final class FolioViewUtils$$InjectAdapter extends Binding<FolioViewUtils>
    implements Provider<FolioViewUtils> {

  public FolioViewUtils$$InjectAdapter() {
    super("com.ey.performance.android.folioview.controller.FolioViewUtils",
        "members/com.ey.performance.android.folioview.controller.FolioViewUtils",
        true, FolioViewUtils.class);
  }

  /**
   * No member fields are injected here, since the only injected field of FolioViewUtils is static.
   */
  @Override public FolioViewUtils get() {

    FolioViewUtils result    = new FolioViewUtils();


    return result;
  }

}
