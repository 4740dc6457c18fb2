/*
 * Holds shared reading state: the current folio, its anchor scale, the orientation, a cache of
 * overlay view models and the fullscreen video overlay. Switching to a different folio clears
 * cached overlays and scroll listeners, then notifies listeners through a change signal. Scalar
 * accessors synchronize on the instance, while the overlay cache has its own monitor, so
 * getOverlay does not contend with them.
 */
package com.ey.performance.android.folioview.model;

import com.ey.performance.android.content.overlays.binding.OverlayBindingActionService;
import com.ey.performance.android.foliomodel.Overlay;
import com.ey.performance.android.foliomodel.SupportedOrientations;
import com.ey.performance.android.foliomodel.VideoOverlay;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.signal.ChangeSignalMessage;
import com.ey.performance.android.signal.SignalFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
* Singleton.
*/
@Singleton
public class FolioViewModel {

  private OverlayBindingActionService _bindingService;
  private volatile Folio _currentFolio = null;
  private volatile float _currentFolioAnchorScale = 1.0f;
  private volatile Orientation _currentOrientation = null;
  /**
   * Keyed by overlay and emptied whenever the current folio is replaced by a different one.
   */
  private final Map<Overlay, ContentViewModel<?>> _currentOverlays = new HashMap<Overlay, ContentViewModel<?>>();
  private VideoOverlayViewModel _fullscreenVideoOverlay = null;
  private SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> _currentFolioChangedSignal = null;

  @Inject
  public FolioViewModel(OverlayBindingActionService bindingService, SignalFactory signalFactory) {
    _bindingService = bindingService;
    _currentFolioChangedSignal = signalFactory.createSignal();
  }

  public synchronized void setCurrentFolio(Folio folio) {
    // The binding service is told on every call, even when the folio is unchanged.
    _bindingService.setCurrentFolio(folio);
    // If the folio isn't the same, recreate everything
    synchronized(_currentOverlays) {
      // Clean-up runs only when moving away from a different, non-null folio; setting the same
      // folio, or the first folio, keeps the cached overlays and listeners.
      if(_currentFolio != null && _currentFolio != folio) {
        // clean-up ScrollPositionChangedSignals when a Folio closes
        _currentFolio.getScrollPositionChangedSignal().removeAll();
        for( Article article : _currentFolio.getArticles() ) {
          article.getScrollPositionChangedSignal().removeAll();
        }
        _currentOverlays.clear();
      }
    }

    ChangeSignalMessage<Folio> msg = null;
    // A message is built for any change, including null to a folio, and carries the old and new
    // values; setting the same folio again dispatches nothing.
    if( _currentFolio != folio ) {
      msg = new ChangeSignalMessage<Folio>(_currentFolio, folio, this);
    }

    _currentFolio = folio;
    // Scale returns to 1 even when the same folio is set again.
    _currentFolioAnchorScale = 1.0f;

    if( msg != null ) {
      // Dispatch runs while this instance's monitor is still held.
      _currentFolioChangedSignal.dispatch(msg);
    }
  }

  public synchronized Folio getCurrentFolio() {
    return _currentFolio;
  }

  public synchronized void setCurrentFolioAnchorScale(float scale) {
    _currentFolioAnchorScale = scale;
  }

  public synchronized float getCurrentFolioAnchorScale() {
    return _currentFolioAnchorScale;
  }

  public synchronized void setCurrentOrientation(Orientation orientation) {
    _currentOrientation = orientation;
  }

  public synchronized Orientation getCurrentOrientation() {
    return _currentOrientation;
  }

  public ContentViewModel<?> getOverlay(Overlay overlay, Article article) {
    synchronized(_currentOverlays) {
      ContentViewModel<?> vm = _currentOverlays.get(overlay);
      // Only video overlays get a view model; any other overlay type is not cached and yields
      // null.
      if(vm == null) {
        if(overlay instanceof VideoOverlay) {
          vm = new VideoOverlayViewModel((VideoOverlay)overlay, article);
          _currentOverlays.put(overlay, vm);
        }
      }
      return vm;
    }
  }

  public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel vm) {
    _fullscreenVideoOverlay = vm;
  }

  public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
    return _fullscreenVideoOverlay;
  }

  /**
   * Requires a current folio, since it reads that folio's orientations directly.
   */
  public SupportedOrientations getOrientationToRequest() {
    return _currentFolio.getSupportedOrientations();
  }

  public SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> getCurrentFolioChangedSignal() {
    return _currentFolioChangedSignal;
  }
}
