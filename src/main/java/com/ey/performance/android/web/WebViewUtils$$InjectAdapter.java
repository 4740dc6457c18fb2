/*
 * Dagger binding that provides WebViewUtils as a singleton by calling its no-argument constructor.
 */
package com.ey.performance.android.web;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils> implements Provider<WebViewUtils> {
  public WebViewUtils$$InjectAdapter() {
    // The third argument marks the binding as a singleton.
    super("com.ey.performance.android.web.WebViewUtils", "members/com.ey.performance.android.web.WebViewUtils", true, WebViewUtils.class);
  }

  @Override
  public WebViewUtils get() {
    return new WebViewUtils();
  }

}
