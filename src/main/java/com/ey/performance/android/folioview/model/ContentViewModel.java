/*
 * Base for per-overlay view state: it holds a non-null overlay model and its article, injects a
 * SignalFactory, and gives subclasses read and write locks drawn from one shared lock.
 */
package com.ey.performance.android.folioview.model;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentViewModel<T> {
  public enum DispatchChange {
    YES,
    NO
  }

  @Inject
  SignalFactory _signalFactory;

  /**
   * Both locks come from this one lock, so readers run together but block while a writer holds it.
   */
  protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
  protected final Lock _writeLock = _lock.writeLock();
  protected final Lock _readLock = _lock.readLock();

  public final T model;
  public final Article article;

  public ContentViewModel(T overlay, Article article) {
    if (overlay == null)
      throw new IllegalArgumentException("Overlay must not be null");

    model = overlay;
    this.article = article;
    // Injection happens here so subclass field initializers, which run after this constructor
    // returns, can already use _signalFactory.
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }
}
