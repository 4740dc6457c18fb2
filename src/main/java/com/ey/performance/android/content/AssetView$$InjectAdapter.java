/*
 * Dagger adapter that fills the four @Inject fields of an existing AssetView. attach looks up a
 * binding for each dependency by its class-name key, getDependencies reports those bindings so the
 * graph links them, and injectMembers copies each binding's instance into the view. attach must
 * run before injectMembers, because the binding fields start as null.
 */
package com.ey.performance.android.content;

import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.utils.BitmapUtils;
import com.ey.performance.android.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Members injector for com.ey.performance.android.content.AssetView
 */
public final class AssetView$$InjectAdapter extends Binding<AssetView> implements MembersInjector<AssetView> {
	  private Binding<ThreadUtils> _threadUtils;
	  private Binding<MemoryManager> _memoryManager;
	  private Binding<BitmapUtils> _bitmapUtils;
	  private Binding<FolioViewModel> _folioViewModel;

	  public AssetView$$InjectAdapter() {
	    // With no provide key, this binding only injects members of an AssetView and never creates
	    // one; false marks it as not a singleton.
	    super(null, "members/com.ey.performance.android.content.AssetView", false, AssetView.class);
	  }

	  @SuppressWarnings("unchecked")
	  @Override public void attach(Linker linker) {
	    // AssetView.class is passed as the requester of each key.
	    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ey.performance.android.utils.concurrent.ThreadUtils", AssetView.class);
	    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.ey.performance.android.content.MemoryManager", AssetView.class);
	    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.ey.performance.android.utils.BitmapUtils", AssetView.class);
	    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.ey.performance.android.folioview.model.FolioViewModel", AssetView.class);
	  }

	  @Override public void getDependencies(Set<Binding<?>> injectedBindings,
	      Set<Binding<?>> injectableBindings) {
	    injectableBindings.add(_threadUtils);
	    injectableBindings.add(_memoryManager);
	    injectableBindings.add(_bitmapUtils);
	    injectableBindings.add(_folioViewModel);
	  }

	  /**
	   * AssetView calls this from its constructor before it reads _folioViewModel and
	   * _bitmapUtils, so those fields are set by then.
	   */
	  @Override public void injectMembers(AssetView object) {
	    object._threadUtils = _threadUtils.get();
	    object._memoryManager = _memoryManager.get();
	    object._bitmapUtils = _bitmapUtils.get();
	    object._folioViewModel = _folioViewModel.get();
	  }

}
