/*
 * Shows an article's kicker, title, author and description, and tracks that article's download
 * with a status label and a progress bar. setArticle fills the text views and, if a part download
 * is already running, attaches handlers and replays its state and progress.
 * setDistanceFromFocusArticle(0) schedules a 300 ms dwell task that waits for the article's
 * download, prioritizes it inside the folio download and may resume a paused or failed folio
 * download. Any other distance calls removeContent, which cancels that task and detaches the
 * handlers. Label changes made from signal handlers go through post() so they run on the view's UI
 * thread.
 */
package com.ey.performance.android.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.widget.ProgressBar;
import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.ViewerException;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.library.operation.BaseFolioDownload;
import com.ey.performance.android.library.operation.FolioDownload;
import com.ey.performance.android.library.operation.FolioDownloadProgress;
import com.ey.performance.android.library.operation.Operation;
import com.ey.performance.android.library.operation.OperationState;
import com.ey.performance.android.library.operation.PartDownload;
import com.ey.performance.android.library.operation.PartDownload.Progress;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.PropertyChange;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.utils.AlertUtils;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class ArticleInfoView extends LinearLayout
{
    /**
     * Injected from the application graph during construction; runs the delayed dwell task.
     */
    @Inject ScheduledExecutorService _executor;
    @Inject AlertUtils _alertUtils;

    private TextView _downloadState;
    private ProgressBar _progressBar;
    /**
     * Last whole percentage shown by the progress handler, which acts only when the new value
     * differs; 0 means nothing has been shown yet, so the first change also swaps the label for
     * the bar.
     */
    private int _downloadPercent = 0;
    private Article _article;
    /**
     * Handle of the latest dwell task; each focus overwrites it, so removeContent can cancel only
     * the most recent one.
     */
    ScheduledFuture<?> _future;
    /**
     * Field initializers run after the LinearLayout constructor returns, so getResources() is
     * usable here.
     */
    final String WAITING_TO_DOWNLOAD = getResources().getString(R.string.article_download_wait);
    final String INITIALIZE_DOWNLOAD = getResources().getString(R.string.article_download_initialize);
    private final DpsLogCategory LOG_CAT = DpsLogCategory.FOLIO_VIEW;

    public ArticleInfoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Both constructors inject, so the injected fields are set before setArticle or
        // setDistanceFromFocusArticle can run.
        bootstrapInjection(context);
    }

    public ArticleInfoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        bootstrapInjection(context);
    }

    private void bootstrapInjection(Context context)
    {
        // The application context has to be a MainApplication; any other type makes this cast
        // throw ClassCastException.
        MainApplication app = (MainApplication) context
                .getApplicationContext();
        app.getApplicationGraph().inject(this);
    }

    /**
     * Must run before setDistanceFromFocusArticle or removeContent, which read _article, and after
     * the child views exist, since initContentView looks them up by id.
     */
    public void setArticle(Article article)
    {
        _article = article;
        initContentView();
    }

    private void initContentView()
    {
        _downloadState = (TextView) findViewById(R.id.article_download_state);
        _progressBar = (ProgressBar) findViewById(R.id.article_download_progress);
        // set article kicker
        ((TextView)findViewById(R.id.article_kicker)).setText(_article.getKicker());
        // set article title
        ((TextView)findViewById(R.id.article_title)).setText(_article.getTitle());
        // set article author
        ((TextView)findViewById(R.id.article_authorV)).setText(_article.getAuthor());
        // set article description
        ((TextView)findViewById(R.id.articleDesctiption)).setText(_article.getDescription());

        // For a download already in progress, the state and progress handlers are called once
        // directly so the label and bar reflect it without waiting for the next signal.
        Operation op = _article.getCurrentStateChangingOperation();
        if (op instanceof PartDownload) {
            // read existing partDownload operation
            addSignalHandlers((PartDownload)op);
            _articleDownloadStateChangeHandler.onDispatch((PartDownload)op);
            _articleDownloadProgressHandler.onDispatch((PartDownload)op);
        }

        DpsLog.d(LOG_CAT, "==============================================");
        DpsLog.d(LOG_CAT, "| article: %s", _article);
        DpsLog.d(LOG_CAT, "| kicker: %s", _article.getKicker());
        DpsLog.d(LOG_CAT, "| title: %s", _article.getTitle());
        DpsLog.d(LOG_CAT, "| author: %s", _article.getAuthor());
        DpsLog.d(LOG_CAT, "| desc: %s", _article.getDescription());
        DpsLog.d(LOG_CAT, "==============================================");
    }

    /**
     * cancel(false) drops a pending dwell task but lets one that is already running finish.
     * Afterwards the part-download, article change and folio done handlers are detached.
     */
    public void removeContent()
    {
        // _future stays null until the view has been focused at least once.
        if (_future != null) {
            _future.cancel(false);
        }
        // Detaches the handler that the dwell task registers while it waits for a download
        // operation to appear.
        _article.getChangedSignal().remove(_articleChangeHandler);
        Operation op = _article.getCurrentStateChangingOperation();
        if (op instanceof PartDownload) {
            // remove all handlers
            removeSignalHandlers((PartDownload)op);
        }
        removeFolioDownloadDoneHandler();
    }

    /**
     * Does nothing unless the article has a folio whose current operation is a BaseFolioDownload.
     */
    private void removeFolioDownloadDoneHandler()
    {
        Folio folio = _article.getFolio();
        if (folio != null) {
            Operation<?> folioOp = folio.getCurrentStateChangingOperation();
            if (folioOp instanceof BaseFolioDownload) {
                ((BaseFolioDownload)folioOp).getWorkDoneSignal()
                    .remove(_folioDownloadDoneHandler);
            }
        }
    }

    /**
     * Only 0 marks the focused article; any other value, such as 1 for a neighbouring page or a
     * negative one, tears down through removeContent.
     */
    public void setDistanceFromFocusArticle(int distanceFromFocusArticle)
    {
        if (distanceFromFocusArticle == 0) {
            // start downloading if the article is the focused article
            _future = _executor.schedule(_dwellingRunnable, 300, TimeUnit.MILLISECONDS);
            // Handlers are attached right away so an existing download's progress is shown before
            // the dwell task runs.
            Operation op = _article.getCurrentStateChangingOperation();
            if (op instanceof PartDownload) {
                addSignalHandlers((PartDownload)op);
            }
        } else {
            // remove all handlers
            removeContent();
        }
    }

    /**
     * Runs on the executor thread 300 ms after focus. It first registers the change handler so a
     * PartDownload created later is caught; if an active PartDownload (neither suspended nor
     * cancelled) already exists, the handler is taken off again and the state handler is replayed.
     * Otherwise the waiting text is posted to the UI thread.
     */
    Runnable _dwellingRunnable  = new Runnable()
    {
        public void run()
        {
            _article.getChangedSignal().add(_articleChangeHandler);
            Operation op = _article.getCurrentStateChangingOperation();
            if (op instanceof PartDownload && !op.isSuspended() && !op.isCancelled()) {
                _article.getChangedSignal().remove(_articleChangeHandler);
                addSignalHandlers((PartDownload)op);
                _articleDownloadStateChangeHandler.onDispatch((PartDownload)op);
            } else {
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _downloadState.setText(WAITING_TO_DOWNLOAD);
                        _downloadState.setVisibility(View.VISIBLE);
                    }
                });
            }

            // download the article or resume the suspended folio download
            Folio folio = _article.getFolio();
            // Relies on the article having a folio at this point.
            final Operation folioOp = folio.getCurrentStateChangingOperation();
            // The done handler is registered here so a failed folio download can put its message
            // in this view's label, and the article is moved up in the folio download's order on
            // every dwell.
            if (folioOp instanceof FolioDownload) {
                ((FolioDownload)folioOp).getWorkDoneSignal().add(_folioDownloadDoneHandler);
                ((FolioDownload)folioOp).prioritizeArticle(_article);
                // Only PAUSED or FAILED folio downloads are restarted, through AlertUtils: the
                // first runnable resumes the operation, the second hides the status label; which
                // one runs is decided inside AlertUtils.
                if (folioOp.getState() == OperationState.PAUSED || folioOp.getState() == OperationState.FAILED) {
                    _alertUtils.warnUserIfMeteredConnectionBeforeDownload(
                            new Runnable() {
                                                @Override
                                                public void run()
                                                {
                                                    folioOp.resume();
                                                }
                            },
                            new Runnable() {
                                                @Override
                                                public void run()
                                                {
                                                    _downloadState.setVisibility(View.INVISIBLE);
                                                }
                            });

                }
            } else {
                DpsLog.e(LOG_CAT, "Folio download cannot be null unless ArticleInfoView is alive. %s, %s", _article.getId(), folioOp);
            }

        }
    };

    /**
     * Changes the label only for a FAILED folio download whose throwable is a ViewerException with
     * a non-null user-facing message; every other outcome leaves it unchanged.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {

        @Override
        public void onDispatch(Operation<FolioDownloadProgress> folioDownload)
        {
            if (folioDownload.getState() == OperationState.FAILED) {
                Throwable throwable = folioDownload.getThrowable();
                if (throwable instanceof ViewerException) {
                    final String msg = ((ViewerException) throwable).getUserFacingErrorMessage();
                    if (msg != null) {
                        post(new Runnable() {
                            @Override
                            public void run()
                            {
                                _downloadState.setText(msg);
                                _downloadState.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        }
    };

    private Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {

        @Override
        public void onDispatch(Operation<PartDownload.Progress> partDownload)
        {
            Progress progress = partDownload.getProgress();
            int currentProgress;
            // Integer math truncates: 512 of 2048 bytes gives 51200 / 2048 = 25.
            currentProgress = (int) (progress.getBytesDownloaded() * 100 / progress.getTotalBytes());
            if (currentProgress != _downloadPercent) {
                // The label is hidden and the bar shown on the first change away from 0, or
                // whenever the label is still visible, for example after the waiting text.
                if (_downloadPercent == 0 || _downloadState.getVisibility() == View.VISIBLE) {
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _downloadState.setVisibility(View.INVISIBLE);
                            _progressBar.setVisibility(View.VISIBLE);
                        }
                    });
                }
                _downloadPercent = currentProgress;
                // Reaching 100 switches the bar to indeterminate instead of showing a full bar.
                if (currentProgress < 100) {
                    _progressBar.setIndeterminate(false);
                    _progressBar.setProgress(currentProgress);
                } else {
                    _progressBar.setIndeterminate(true);
                }
            }
        }
    };

    private final Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadStateChangeHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {

        @Override
        public void onDispatch(Operation<Progress> partDownload)
        {
            DpsLog.d(LOG_CAT, "article (%s) download state is %s", _article, partDownload.getState().toString());
            // Only a FAILED state carrying a ViewerException updates the label; other states are
            // just logged.
            if (partDownload.getState() == OperationState.FAILED) {
                Throwable throwable = partDownload.getThrowable();
                if (throwable instanceof ViewerException) {
                    final String msg = ((ViewerException) throwable).getUserFacingErrorMessage();
                    post(new Runnable() {
                        @Override
                        public void run()
                        {
                            _downloadState.setText(msg);
                            _downloadState.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        };
    };

    /**
     * Fires when the part download's removed signal dispatches; detaches the three part-download
     * handlers and the folio done handler so no further updates reach this view.
     */
    private Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>(){

        @Override
        public void onDispatch(Operation<Progress> partDownload)
        {
            removeSignalHandlers((PartDownload)partDownload);
            DpsLog.d(LOG_CAT, "article (%s) download is done", _article);
            removeFolioDownloadDoneHandler();
        }
    };

    /**
     * Registered by the dwell task while no active PartDownload exists. A change named
     * "currentStateChangingOperation" whose new value is a PartDownload attaches the download
     * handlers, posts the initializing text and removes this handler, so it reacts once. Other
     * properties, or a new operation that is not a PartDownload, are ignored.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Article>> signal)
        {
            for (PropertyChange<Article> propertyChange : signal)
            {
                if (propertyChange.getPropertyName().equals("currentStateChangingOperation")) {
                    Operation<?> newOp = (Operation<?>) propertyChange.getNewValue();
                    if (newOp instanceof PartDownload) {
                        addSignalHandlers((PartDownload)newOp);
                        post(new Runnable() {

                            @Override
                            public void run()
                            {
                                _downloadState.setText(INITIALIZE_DOWNLOAD);
                                _downloadState.setVisibility(View.VISIBLE);
                            }
                        });
                        _article.getChangedSignal().remove(_articleChangeHandler);
                        DpsLog.d(LOG_CAT, "article (%s) download operation is initiated.", _article);
                    }
                }
            }
        }
    };

    /**
     * The same three handler instances are passed to removeSignalHandlers later, so these fields
     * must keep pointing at the registered objects for removal to match.
     */
    private void addSignalHandlers(PartDownload op)
    {
        op.getStateChangeSignal().add(_articleDownloadStateChangeHandler);
        op.getProgressSignal().add(_articleDownloadProgressHandler);
        op.getRemovedSignal().add(_articleDownloadDoneHandler);
    }

    private void removeSignalHandlers(PartDownload op)
    {
        op.getStateChangeSignal().remove(_articleDownloadStateChangeHandler);
        op.getProgressSignal().remove(_articleDownloadProgressHandler);
        op.getRemovedSignal().remove(_articleDownloadDoneHandler);
    }


}
