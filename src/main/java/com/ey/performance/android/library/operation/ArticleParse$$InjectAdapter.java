package com.ey.performance.android.library.operation;

import com.ey.performance.android.foliomodel.parser.FolioXmlReader;
import com.ey.performance.android.logging.LoggingService;
import com.ey.performance.android.persistence.PersistenceManager;
import com.ey.performance.android.utils.FileUtils;
import com.ey.performance.android.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * The Dagger InjectAdapter for {@link ArticleParse}.
 *
 * @generated
 */
public final class ArticleParse$$InjectAdapter extends Binding<ArticleParse> implements MembersInjector<ArticleParse> {
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<LoggingService> _loggingService;
  private Binding<Operation> supertype;

  public ArticleParse$$InjectAdapter() {
    super(null, "members/com.ey.performance.android.library.operation.ArticleParse", false, ArticleParse.class);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.ey.performance.android.foliomodel.parser.FolioXmlReader", ArticleParse.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.ey.performance.android.utils.factories.StreamFactory", ArticleParse.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.ey.performance.android.utils.FileUtils", ArticleParse.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.ey.performance.android.persistence.PersistenceManager", ArticleParse.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.ey.performance.android.logging.LoggingService", ArticleParse.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/com.ey.performance.android.library.operation.Operation", ArticleParse.class, false, true);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    injectMembers.add(_folioXmlReader);
    injectMembers.add(_streamFactory);
    injectMembers.add(_fileUtils);
    injectMembers.add(_persistenceManager);
    injectMembers.add(_loggingService);
    injectMembers.add(supertype);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public void injectMembers(ArticleParse object) {
    object._folioXmlReader = _folioXmlReader.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    object._persistenceManager = _persistenceManager.get();
    object._loggingService = _loggingService.get();
    supertype.injectMembers(object);
  }
}
