/*
 * Fills the injectable fields of an existing BaseFolioDownload through Dagger's runtime binding
 * API. attach resolves one binding for each field by its type key, plus a members binding for the
 * Operation superclass. getDependencies reports all of them as members-injection dependencies, so
 * the graph can link and check them. injectMembers then copies each binding's value into the
 * matching field and lets the superclass binding fill the fields Operation declares. attach must
 * run before the other two methods, because until then every binding field is null.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.analytics.TrackerService;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.distribution.DistributionService;
import com.ey.performance.android.foliomodel.parser.FolioXmlReader;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.library.preview.FolioPreviewProvider;
import com.ey.performance.android.logging.LoggingService;
import com.ey.performance.android.utils.AlertUtils;
import com.ey.performance.android.utils.FileUtils;
import com.ey.performance.android.utils.NetworkUtils;
import com.ey.performance.android.utils.NotificationHelper;
import com.ey.performance.android.utils.PreferencesService;
import com.ey.performance.android.utils.StorageUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.ey.performance.android.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Acts only as a members injector: the constructor passes null as the provide key, so this binding
 * never constructs a BaseFolioDownload itself.
 */
public final class BaseFolioDownload$$InjectAdapter extends Binding<BaseFolioDownload> implements MembersInjector<BaseFolioDownload> {
  private Binding<PersistenceUtils> _persistenceUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<DownloadManager> _downloadManager;
  private Binding<DistributionService> _distributionService;
  private Binding<NotificationHelper> _notificationHelper;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<TrackerService> _trackerService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<AlertUtils> _alertUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<StorageUtils> _storageUtils;
  private Binding<LoggingService> _loggingService;
  private Binding<PreferencesService> _preferencesService;
  private Binding<FolioPreviewProvider> _folioPreviewProvider;
  /**
   * Members binding for Operation, requested with a key prefixed by members/, so it fills
   * inherited fields of an object that already exists instead of providing a new one.
   */
  private Binding<Operation> supertype;

  public BaseFolioDownload$$InjectAdapter() {
    // The members/ prefix marks a members-only key, false marks the binding as not a singleton,
    // and the class is recorded as the one requiring it.
    super(null, "members/com.ey.performance.android.library.operation.BaseFolioDownload", false, BaseFolioDownload.class);
  }

  @Override public void attach(Linker linker) {
    // Each key is the fully qualified name of the field's declared type, and BaseFolioDownload is
    // passed as the requester, so an unresolved key is reported against this class.
    _persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("com.ey.performance.android.library.operation.PersistenceUtils", BaseFolioDownload.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.ey.performance.android.library.operation.OperationFactory", BaseFolioDownload.class);
    _downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.ey.performance.android.library.operation.DownloadManager", BaseFolioDownload.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.ey.performance.android.distribution.DistributionService", BaseFolioDownload.class);
    _notificationHelper = (Binding<NotificationHelper>) linker.requestBinding("com.ey.performance.android.utils.NotificationHelper", BaseFolioDownload.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.ey.performance.android.image.BitmapFactory", BaseFolioDownload.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.ey.performance.android.analytics.TrackerService", BaseFolioDownload.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", BaseFolioDownload.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.ey.performance.android.utils.NetworkUtils", BaseFolioDownload.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.ey.performance.android.utils.AlertUtils", BaseFolioDownload.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.ey.performance.android.utils.FileUtils", BaseFolioDownload.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.ey.performance.android.configuration.SettingsService", BaseFolioDownload.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.ey.performance.android.utils.factories.StreamFactory", BaseFolioDownload.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.ey.performance.android.foliomodel.parser.FolioXmlReader", BaseFolioDownload.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.ey.performance.android.utils.StorageUtils", BaseFolioDownload.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.ey.performance.android.logging.LoggingService", BaseFolioDownload.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ey.performance.android.utils.PreferencesService", BaseFolioDownload.class);
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.ey.performance.android.library.preview.FolioPreviewProvider", BaseFolioDownload.class);
    // The two extra flags let Operation be looked up even if it has no injectable members of its
    // own, and treat it as a library binding.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.ey.performance.android.library.operation.Operation", BaseFolioDownload.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All nineteen bindings go into the members-injection set and none into getBindings, because
    // this adapter only fills fields and never calls a constructor.
    injectMembersBindings.add(_persistenceUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_notificationHelper);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_folioPreviewProvider);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(BaseFolioDownload object) {
    // Fields are assigned in the order they are declared; each value comes from the binding
    // resolved in attach, so attach must have run first.
    object._persistenceUtils = _persistenceUtils.get();
    object._operationFactory = _operationFactory.get();
    object._downloadManager = _downloadManager.get();
    object._distributionService = _distributionService.get();
    object._notificationHelper = _notificationHelper.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._trackerService = _trackerService.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._alertUtils = _alertUtils.get();
    object._fileUtils = _fileUtils.get();
    object._settingsService = _settingsService.get();
    object._streamFactory = _streamFactory.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._storageUtils = _storageUtils.get();
    object._loggingService = _loggingService.get();
    object._preferencesService = _preferencesService.get();
    object._folioPreviewProvider = _folioPreviewProvider.get();
    // Runs last, after every field declared by BaseFolioDownload has been set, and hands the same
    // object to the Operation binding for the inherited fields.
    supertype.injectMembers(object);
  }
}
