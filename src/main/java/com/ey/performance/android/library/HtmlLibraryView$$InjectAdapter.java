/*
 * Dagger binding that fills the WebViewUtils and ExternalIntentHandler fields of an
 * HtmlLibraryView built by layout inflation. attach looks up both dependencies through the Linker,
 * getDependencies reports them for graph validation, and injectMembers assigns each resolved
 * instance. The graph never creates the view itself, because the provide key passed to the
 * superclass is null.
 */
package com.ey.performance.android.library;

import com.ey.performance.android.utils.ExternalIntentHandler;
import com.ey.performance.android.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@code @com.ey.performance.android.library.HtmlLibraryView} for use by {@code ObjectGraph}.
 */
public final class HtmlLibraryView$$InjectAdapter extends Binding<HtmlLibraryView> implements MembersInjector<HtmlLibraryView>
{

  private Binding<WebViewUtils> _webViewUtils;

  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public HtmlLibraryView$$InjectAdapter()
  {
    super(null, "members/com.ey.performance.android.library.HtmlLibraryView", NOT_SINGLETON, HtmlLibraryView.class);
  }

  @Override
  public void attach(Linker linker)
  {
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.ey.performance.android.web.WebViewUtils", HtmlLibraryView.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.ey.performance.android.utils.ExternalIntentHandler", HtmlLibraryView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings)
  {
    injectBindings.add(_webViewUtils);
    injectBindings.add(_externalIntentHandler);
  }

  @Override
  public void injectMembers(HtmlLibraryView object)
  {
    // Writes the view's package-private fields directly, which works because this adapter is in
    // the same package.
    object._webViewUtils = _webViewUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }
}
