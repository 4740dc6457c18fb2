/*
 * Dagger binding that fills the WebViewUtils field of an EntitlementBannerView created by layout
 * inflation. attach resolves the dependency through the Linker, getDependencies reports it for
 * graph validation, and injectMembers copies the resolved instance into the view. attach must run
 * first, or injectMembers dereferences a null binding.
 */
package com.ey.performance.android.library;

import com.ey.performance.android.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@code @com.ey.performance.android.library.EntitlementBannerView} for use by {@code ObjectGraph}.
 */
public final class EntitlementBannerView$$InjectAdapter extends Binding<EntitlementBannerView> implements MembersInjector<EntitlementBannerView>
{

  private Binding<WebViewUtils> _webViewUtils;

  public EntitlementBannerView$$InjectAdapter()
  {
    // A null provide key means the graph only injects into existing views and never constructs
    // one.
    super(null, "members/com.ey.performance.android.library.EntitlementBannerView", NOT_SINGLETON, EntitlementBannerView.class);
  }

  @Override
  public void attach(Linker linker)
  {
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.ey.performance.android.web.WebViewUtils", EntitlementBannerView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings)
  {
    injectBindings.add(_webViewUtils);
  }

  @Override
  public void injectMembers(EntitlementBannerView object)
  {
    object._webViewUtils = _webViewUtils.get();
  }
}
