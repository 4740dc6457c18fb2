/*
 * Supplies the objects every part of the app shares, all derived from the one MainApplication
 * passed to the constructor or built here. The application is bound as itself, as Application and
 * as Context. Resources, the connectivity service and the graph are read from it on each request.
 * Singletons are kept for the authentication provider, the download manager, a scheduled executor
 * and the image loader. Two methods take parameters the graph resolves, one of them as providers.
 * complete = false lets those parameters be bound in other modules.
 */
package com.ey.performance.android;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.ey.performance.android.analytics.overlays.OverlayStartTracker;
import com.ey.performance.android.analytics.overlays.OverlayTracker;
import com.ey.performance.android.analytics.overlays.VideoOverlayTracker;
import com.ey.performance.android.auth.AuthenticationFragment;
import com.ey.performance.android.auth.AuthenticationProvider;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.content.AssetView;
import com.ey.performance.android.content.CrossfadeView;
import com.ey.performance.android.content.HtmlAssetView;
import com.ey.performance.android.content.MediaPlaybackManager;
import com.ey.performance.android.content.MemoryManager;
import com.ey.performance.android.content.overlays.AnimatorSetFactory;
import com.ey.performance.android.content.overlays.BackgroundAudioService;
import com.ey.performance.android.content.overlays.CrossfadeOverlayView;
import com.ey.performance.android.content.overlays.CustomVideoControls;
import com.ey.performance.android.content.overlays.FullscreenCustomVideoControls;
import com.ey.performance.android.content.overlays.FullscreenVideoActivity;
import com.ey.performance.android.content.overlays.ImageOverlayView;
import com.ey.performance.android.content.overlays.ImagePanOverlayView;
import com.ey.performance.android.content.overlays.ScrollableFrameOverlayView;
import com.ey.performance.android.content.overlays.SlideshowAnimator;
import com.ey.performance.android.content.overlays.VideoOverlayView;
import com.ey.performance.android.content.overlays.binding.OverlayActionTasks;
import com.ey.performance.android.content.overlays.binding.OverlayBindingActionService;
import com.ey.performance.android.content.overlays.web.WebOverlayView;
import com.ey.performance.android.distribution.DistributionService;
import com.ey.performance.android.entitlement.EntitlementService;
import com.ey.performance.android.folioview.FolioActivity;
import com.ey.performance.android.folioview.controller.ArticleContentViewController;
import com.ey.performance.android.folioview.controller.ArticleViewController;
import com.ey.performance.android.folioview.controller.FolioViewController;
import com.ey.performance.android.folioview.controller.FolioViewUtils;
import com.ey.performance.android.folioview.model.VideoOverlayViewModel;
import com.ey.performance.android.folioview.toc.TocListAdapter;
import com.ey.performance.android.folioview.toc.TocListItemView;
import com.ey.performance.android.folioview.toc.TocListView;
import com.ey.performance.android.folioview.view.ArticleInfoView;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.jsapi.JsApiMediator;
import com.ey.performance.android.jsapi.LibraryApiMediator;
import com.ey.performance.android.jsapi.ReadingApiMediator;
import com.ey.performance.android.library.CoverGridView;
import com.ey.performance.android.library.CoverView;
import com.ey.performance.android.library.EntitlementBannerView;
import com.ey.performance.android.library.HtmlLibraryView;
import com.ey.performance.android.library.model.LibraryViewModel;
import com.ey.performance.android.library.operation.ArticleParse;
import com.ey.performance.android.library.operation.BaseFolioDownload;
import com.ey.performance.android.library.operation.BaseSectionDownload;
import com.ey.performance.android.library.operation.DownloadManager;
import com.ey.performance.android.library.operation.FolioArchive;
import com.ey.performance.android.library.operation.FolioDownload;
import com.ey.performance.android.library.operation.FolioParse;
import com.ey.performance.android.library.operation.FolioPurchase;
import com.ey.performance.android.library.operation.FolioUpdate;
import com.ey.performance.android.library.operation.GetFolioInfo;
import com.ey.performance.android.library.operation.LibraryUpdate;
import com.ey.performance.android.library.operation.LoadPreview;
import com.ey.performance.android.library.operation.PartDownload;
import com.ey.performance.android.library.operation.RegisterReceipt;
import com.ey.performance.android.library.operation.SectionDownload;
import com.ey.performance.android.library.operation.SectionUpdate;
import com.ey.performance.android.library.operation.SignIn;
import com.ey.performance.android.library.operation.SignOut;
import com.ey.performance.android.library.operation.StackDownloadManager;
import com.ey.performance.android.library.operation.Subscribe;
import com.ey.performance.android.library.operation.ViewFolio;
import com.ey.performance.android.library.settings.SettingsFragment;
import com.ey.performance.android.library.settings.StorageSelectorFragment;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.FolioFactory;
import com.ey.performance.android.model.OtherFolioPart;
import com.ey.performance.android.model.Section;
import com.ey.performance.android.model.Subscription;
import com.ey.performance.android.pdf.MuPdfLibrary;
import com.ey.performance.android.pdf.PdfManager;
import com.ey.performance.android.persistence.UpgradeHelper;
import com.ey.performance.android.placeholder.SdcardBrowserActivity;
import com.ey.performance.android.signal.collection.SignalingArrayList;
import com.ey.performance.android.signal.collection.SignalingHashMap;
import com.ey.performance.android.utils.ExternalIntentHandler;
import com.ey.performance.android.utils.StorageLocation;
import com.ey.performance.android.utils.concurrent.ThreadUtils;
import com.ey.performance.android.webview.DpsWebViewClient;
import com.ey.performance.android.webview.DpsWebViewGestureListener;
import com.ey.performance.android.webview.DpsWebViewJavascriptInterface;
import com.ey.performance.android.webview.InAppBrowserFragment;
import com.ey.performance.android.webview.JavascriptEventToViewerGesture;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * The application's Dagger module: binds the platform objects, the interfaces and the classes that cannot be
 * built by injection. "injects" lists every runtime class that is member-injected (ObjectGraph.inject uses
 * the runtime class) or got from the graph (UpgradeHelper by the app, FolioFactory by tests). Its adapter,
 * ApplicationModule$$ModuleAdapter, reads this annotation and must name every @Provides method here.
 */
@Module(
	injects = {
		UpgradeHelper.class,
		NativeLibraryFragment.class, HtmlLibraryFragment.class, LibraryActivity.class,
		AuthenticationFragment.class, SdcardBrowserActivity.class, BitmapFactory.class,
		LibraryViewModel.class, CoverGridView.class, EntitlementBannerView.class, HtmlLibraryView.class,
		StackDownloadManager.class, SettingsFragment.class, StorageSelectorFragment.class,
		MediaPlaybackManager.class, MemoryManager.class, PdfManager.class, AssetView.class, CrossfadeView.class, HtmlAssetView.class,
		ImageOverlayView.class, CrossfadeOverlayView.class, WebOverlayView.class, FullscreenVideoActivity.class,
		BackgroundAudioService.class, SlideshowAnimator.class, ImagePanOverlayView.class, CustomVideoControls.class,
		FullscreenCustomVideoControls.class, VideoOverlayView.class, ScrollableFrameOverlayView.class,
		OverlayBindingActionService.class, OverlayActionTasks.ParallelActionTask.class,
		OverlayActionTasks.OpenLinkActionTask.class,
		FolioActivity.class, ArticleContentViewController.class, CoverView.class, VideoOverlayViewModel.class,
		TocListItemView.class, TocListAdapter.class, TocListView.class, ArticleInfoView.class,
		FolioViewController.class, ArticleViewController.class,
		JsApiMediator.class, LibraryApiMediator.class, ReadingApiMediator.class, ExternalIntentHandler.class,
		StorageLocation.class, InAppBrowserFragment.class, DpsWebViewJavascriptInterface.class,
		DpsWebViewGestureListener.class, DpsWebViewClient.class, JavascriptEventToViewerGesture.class,
		OverlayTracker.class, OverlayStartTracker.class, VideoOverlayTracker.class,
		FolioFactory.class, Folio.class, Article.class, OtherFolioPart.class, Section.class, Subscription.class,
		LibraryUpdate.class, GetFolioInfo.class, SignIn.class, SignOut.class, Subscribe.class, FolioDownload.class,
		FolioUpdate.class, FolioPurchase.class, RegisterReceipt.class, FolioArchive.class, LoadPreview.class,
		ViewFolio.class, SectionDownload.class, SectionUpdate.class, PartDownload.class, FolioParse.class,
		ArticleParse.class
	},
	staticInjections = {
		BaseFolioDownload.class, BaseSectionDownload.class, FolioArchive.class, Section.class, Subscription.class,
		SignalingArrayList.class, SignalingHashMap.class, BitmapFactory.class, FolioViewUtils.class,
		MuPdfLibrary.class, Folio.class, Article.class, OtherFolioPart.class
	},
	complete = false,
	library = true)
public class ApplicationModule {
	// Set once in the constructor; every provider method returns it or reads from it.
	private final MainApplication _application;

	public ApplicationModule(MainApplication application) {
		_application = application;
	}

	@Provides
	MainApplication provideMainApplication() {
		// The three methods return the same object, so a request for MainApplication, Application
		// or Context all get the instance passed in, even though none of these bindings is scoped.
		return _application;
	}

	@Provides
	Application provideApplication() {
		return _application;
	}

	@Provides
	Context provideContext() {
		return _application;
	}

	@Provides
	Resources provideResources() {
		// Unscoped, so each injection reads the application's resources at that moment rather than
		// keeping the first result.
		return _application.getResources();
	}

	@Provides
	ConnectivityManager provideConnectivityManager() {
		// getSystemService returns Object, so the result is cast to the type this binding
		// promises; unscoped, so the lookup is repeated for each injection.
		return (ConnectivityManager) _application.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Read when asked for, so it is only asked for after MainApplication has stored the graph.
	 */
	@Provides
	ObjectGraph provideObjectGraph() {
		// Unscoped on purpose, so each request reads what the application currently holds rather
		// than a value fixed at first use.
		return _application.getApplicationGraph();
	}

	/**
	 * Without an AccountId the viewer signs in through the distribution service, otherwise through the
	 * publisher's entitlement service. Only the chosen service is created.
	 */
	@Provides
	@Singleton
	AuthenticationProvider provideAuthenticationProvider(SettingsService settingsService,
			Provider<DistributionService> distributionService, Provider<EntitlementService> entitlementService) {
		// When isAdobeContentViewer() returns true the provider gives DistributionService,
		// otherwise EntitlementService. Because of @Singleton the choice is made on the first
		// request only, and later changes to that setting do not switch the provider already given
		// out.
		return settingsService.isAdobeContentViewer() ? distributionService.get() : entitlementService.get();
	}

	@Provides
	@Singleton
	DownloadManager provideDownloadManager(StackDownloadManager downloadManager) {
		// Binds the DownloadManager interface to the StackDownloadManager instance the graph
		// builds; @Singleton keeps the first one returned, so every DownloadManager injection gets
		// that same object.
		return downloadManager;
	}

	@Provides
	@Singleton
	ScheduledExecutorService provideScheduledExecutorService() {
		// One thread runs all scheduled tasks one after another, and as a singleton it is shared
		// by every class that injects the executor. A task that blocks therefore delays the tasks
		// scheduled after it.
		return Executors.newSingleThreadScheduledExecutor(ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
	}

	/**
	 * The shared loader, initialised on first use with images kept in the disk cache (LoadPreview reads
	 * downloaded previews from it).
	 */
	@Provides
	@Singleton
	ImageLoader provideImageLoader() {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// ImageLoader.getInstance is process-wide. If something else already initialised it, its
		// configuration is kept and the disk-cache default below is not applied.
		if (!imageLoader.isInited()) {
			// The builder takes the application as its Context; the default display options apply
			// to display calls that pass no options of their own.
			imageLoader.init(new ImageLoaderConfiguration.Builder(_application)
					.defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheOnDisk(true).build()).build());
		}
		return imageLoader;
	}

	@Provides
	AnimatorSetFactory provideAnimatorSetFactory() {
		// Unscoped, so each injection point gets its own factory.
		return new AnimatorSetFactory();
	}
}
