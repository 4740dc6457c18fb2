/*
 * Keeps a cover's picture, text and tap action in step with its folio. setFolio and setCoverWidth
 * size the preview view and then call loadPreview, which cancels any earlier request and asks the
 * preview provider for a portrait preview at that width. The done handler runs on the completing
 * thread, takes a reference and posts to the UI thread, where the bitmap is shown only if its
 * future is still _previewFuture. Changes to the folio and to its running download are heard
 * through one handler, which reposts updateText to the UI thread. These subscriptions exist only
 * while the view is attached to a window.
 */
package com.ey.performance.android.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.image.RefCountedBitmap;
import com.ey.performance.android.library.operation.FolioDownload;
import com.ey.performance.android.library.operation.FolioDownloadProgress;
import com.ey.performance.android.library.operation.FolioUpdate;
import com.ey.performance.android.library.operation.Operation;
import com.ey.performance.android.library.operation.OperationFactory;
import com.ey.performance.android.library.operation.OperationState;
import com.ey.performance.android.library.preview.FolioPreviewProvider;
import com.ey.performance.android.library.preview.PreviewDescriptor;
import com.ey.performance.android.library.preview.PreviewLoadPriority;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.purchasing.PurchasingActivity;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

/**
 * One cover in the library grid: the folio's portrait preview, as wide as the cover, with its title, number and
 * date, and state or price below. The selector drawable is drawn over the preview. Holds one reference to the preview
 * it shows and releases it when the preview is replaced. A tap runs the folio's next operation (cancel or retry a
 * download, update, view, purchase, download); a long press archives an installed folio.
 */
public class CoverView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener
{
	@Inject
	FolioPreviewProvider _previewProvider;
	@Inject
	OperationFactory _operationFactory;
	@Inject
	BackgroundExecutor _executor;

	private final Drawable _selector;
	private ImageView _previewView;
	private CoverTextView _titleView;
	private CoverTextView _subtitleView;
	private CoverTextView _stateView;

	private Folio _folio = null;
	/**
	 * True only while _folioChangeHandler is on the current folio's changed signal; it stays false
	 * while there is no folio.
	 */
	private boolean _listening = false;
	private int _coverWidth = 0;
	/**
	 * loadPreview requests nothing until this is set, and setting it does not start a request, so
	 * it must be set before setFolio or setCoverWidth for a preview to load.
	 */
	private PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
	// Touched on the UI thread only.
	private FolioPreviewProvider.RequestFuture _previewFuture = null;
	/**
	 * The one reference this view owns; showPreview releases it when it is replaced, including by
	 * null.
	 */
	private RefCountedBitmap _preview = null;
	// The download whose signals _folioChangeHandler is on; touched on the UI thread only.
	private Operation<?> _download = null;

	/**
	 * Runs on the thread that completed the request. The fulfiller releases the bitmap right after dispatch, so a
	 * reference is taken here and handed to the UI thread.
	 */
	private final Signal.Handler<FolioPreviewProvider.RequestFuture> _previewDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>()
	{
		@Override
		public void onDispatch(final FolioPreviewProvider.RequestFuture future)
		{
			// The handler takes itself off the signal first, so this future's done signal cannot
			// call it a second time.
			future.getDoneSignal().remove(this);
			// loadPreview cancels a request when it replaces it, so a cancelled future's bitmap is
			// never wanted.
			if (future.isCancelled())
			{
				return;
			}
			final RefCountedBitmap preview;
			try
			{
				preview = future.get();
			}
			catch (InterruptedException | ExecutionException e)
			{
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Cover preview [%s] failed.", future.getDescriptor());
				return;
			}
			// A null result leaves the cover blank, because loadPreview already cleared the old
			// preview.
			if (preview != null)
			{
				preview.retain();
				post(new Runnable()
				{
					@Override
					public void run()
					{
						// The reference taken above is either passed to showPreview, which owns it
						// from then on, or released here when loadPreview has replaced or cleared
						// the request since. A late result therefore neither shows on a reused
						// cover nor keeps its bitmap out of the pool.
						if (future == _previewFuture)
						{
							_previewFuture = null;
							showPreview(preview);
						}
						else
						{
							preview.release();
						}
					}
				});
			}
		}
	};

	/** Also hears the progress of the folio's download. */
	private final Signal.Handler _folioChangeHandler = new Signal.Handler()
	{
		@Override
		public void onDispatch(Object changes)
		{
			// Posting moves the text update to the UI thread, whichever thread dispatched the
			// change.
			post(new Runnable()
			{
				@Override
				public void run()
				{
					updateText();
				}
			});
		}
	};

	public CoverView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverView);
		_selector = a.getDrawable(R.styleable.CoverView_selector);
		a.recycle();
		// The selector is optional. Its callback lets the drawable's state changes invalidate this
		// view; verifyDrawable accepts it for the same purpose.
		if (_selector != null)
		{
			_selector.setCallback(this);
		}
		setOnClickListener(this);
		setOnLongClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		final Folio folio = _folio;
		// A tap on an incompatible folio does nothing; updateText shows the unsupported-version
		// message for it.
		if (folio == null || !folio.isCompatible())
		{
			return;
		}
		Operation<?> operation = null;
		final Operation<?> current = folio.getCurrentStateChangingOperation();
		// In this branch operation stays null, so start does nothing; the tap acts on the running
		// operation directly.
		if (folio.isDownloading())
		{
			// A stalled download or update is retried; a running download is cancelled (an update runs to its end).
			if (isStalled(current))
			{
				current.resume();
			}
			else if (current instanceof FolioDownload)
			{
				current.cancel();
			}
		}
		else if (folio.canUpdate())
		{
			// The branches follow the same order as updateText, so a tap does what the state label
			// offers.
			operation = _operationFactory.createFolioUpdate(folio);
		}
		else if (folio.isViewable())
		{
			operation = _operationFactory.createViewFolio(null, folio);
		}
		else if (folio.canPurchase() && getContext() instanceof PurchasingActivity)
		{
			operation = _operationFactory.createFolioPurchase(folio, (PurchasingActivity) getContext());
		}
		else if (folio.canDownload())
		{
			operation = _operationFactory.createFolioDownload(folio);
		}
		start(operation);
	}

	@Override
	public boolean onLongClick(View v)
	{
		final Folio folio = _folio;
		if (folio == null || !folio.canArchive())
		{
			// Returning false leaves the long press unconsumed.
			return false;
		}
		start(_operationFactory.createFolioArchive(folio));
		return true;
	}

	/**
	 * A failed or paused operation counts as stalled. onClick resumes it, and updateText shows the
	 * retry label for it.
	 */
	private static boolean isStalled(Operation<?> operation)
	{
		return operation.getState() == OperationState.FAILED || operation.isPaused();
	}

	/**
	 * A null operation is ignored. A double start is logged rather than thrown out of the click.
	 */
	private void start(Operation<?> operation)
	{
		try
		{
			if (operation != null)
			{
				operation.start(_executor);
			}
		}
		catch (Operation.DoubleStartException e)
		{
			DpsLog.w(DpsLogCategory.OPERATIONS, e, "Unexpected double start");
		}
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		_previewView = (ImageView) findViewById(R.id.cover_preview);
		_titleView = (CoverTextView) findViewById(R.id.cover_title);
		_subtitleView = (CoverTextView) findViewById(R.id.cover_subtitle);
		_stateView = (CoverTextView) findViewById(R.id.cover_state);
	}

	public void setLoadPriorityGenerator(PreviewLoadPriority.PreviewLoadPriorityGenerator generator)
	{
		_loadPriorityGenerator = generator;
	}

	/**
	 * Sets the folio to show, or null for an empty slot (hidden, keeping its size).
	 */
	public void setFolio(Folio folio)
	{
		setVisibility(folio == null ? View.INVISIBLE : View.VISIBLE);
		if (folio != _folio)
		{
			// Before _folio changes, the old folio's handler and any download subscription are
			// dropped. The new folio is then heard only if the view is already attached, which is
			// what a window token shows.
			listen(false);
			_folio = folio;
			listen(getWindowToken() != null);
			updatePreviewSize();
			loadPreview();
		}
		// This runs even when the folio is unchanged, so calling setFolio again with the same
		// folio refreshes the text.
		updateText();
	}

	/**
	 * Sets the width in pixels; the preview's height follows from the folio's target dimensions.
	 */
	public void setCoverWidth(int width)
	{
		// An unchanged width neither resizes nor re-requests the preview.
		if (width != _coverWidth)
		{
			_coverWidth = width;
			updatePreviewSize();
			loadPreview();
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Changes that happened while detached were not heard, so the text is rebuilt on attach.
		listen(true);
		updateText();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Unsubscribing on detach stops folio and download changes from being posted to a view
		// that is off screen.
		listen(false);
		super.onDetachedFromWindow();
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// The selector is drawn after the children, so it lies over the preview. Its bounds are
		// taken from the preview view on every draw, because updatePreviewSize can resize that
		// view.
		super.dispatchDraw(canvas);
		if (_selector != null)
		{
			_selector.setBounds(_previewView.getLeft(), _previewView.getTop(), _previewView.getRight(), _previewView.getBottom());
			_selector.draw(canvas);
		}
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// setState returns true only when the drawable's look changed, so the view is redrawn only
		// then.
		if (_selector != null && _selector.setState(getDrawableState()))
		{
			invalidate();
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who)
	{
		// Without this, invalidations that the selector sends through setCallback would be
		// ignored.
		return who == _selector || super.verifyDrawable(who);
	}

	private void listen(boolean listen)
	{
		// With no folio, there is no signal to add to or remove from.
		if (_folio != null && listen != _listening)
		{
			if (listen)
			{
				_folio.getChangedSignal().add(_folioChangeHandler);
			}
			else
			{
				_folio.getChangedSignal().remove(_folioChangeHandler);
			}
		}
		// Whenever listening stops, the download subscription goes too; only updateText starts it
		// again.
		_listening = listen && _folio != null;
		if (!_listening)
		{
			listenToDownload(null);
		}
	}

	/**
	 * The same handler goes on both the progress and the state signals. Passing another download
	 * moves it, and passing null only removes it.
	 */
	private void listenToDownload(Operation<?> download)
	{
		if (download != _download)
		{
			if (_download != null)
			{
				_download.getProgressSignal().remove(_folioChangeHandler);
				_download.getStateChangeSignal().remove(_folioChangeHandler);
			}
			_download = download;
			if (download != null)
			{
				download.getProgressSignal().add(_folioChangeHandler);
				download.getStateChangeSignal().add(_folioChangeHandler);
			}
		}
	}

	private void updatePreviewSize()
	{
		// Without a folio or a positive width, the layout params are left as they are.
		if (_folio != null && _coverWidth > 0)
		{
			final ViewGroup.LayoutParams params = _previewView.getLayoutParams();
			params.width = _coverWidth;
			// Changed in place: this runs inside CoverGroup's measure pass, which measures the cover next.
			params.height = new PreviewDescriptor(_folio, Orientation.PORTRAIT, _coverWidth).dimensions.height;
		}
	}

	/**
	 * Drops the current preview and request, and requests the preview for the current folio and width.
	 */
	private void loadPreview()
	{
		// cancel(false) does not stop a load already running. If it still completes, the done
		// handler sees the cancellation, or the identity check on the UI thread releases the
		// bitmap.
		if (_previewFuture != null)
		{
			_previewFuture.cancel(false);
			_previewFuture = null;
		}
		// Clearing first means a resized or different folio never shows the previous picture while
		// its own loads.
		showPreview(null);
		// A missing generator, folio or width leaves the cover blank with no request.
		if (_folio != null && _coverWidth > 0 && _loadPriorityGenerator != null)
		{
			_previewFuture = _previewProvider.getPreviewFuture(
					new PreviewDescriptor(_folio, Orientation.PORTRAIT, _coverWidth), _loadPriorityGenerator.getNext());
			// The handler goes on before submit, so even a completion right away is heard.
			_previewFuture.getDoneSignal().add(_previewDoneHandler);
			_previewProvider.submit(_previewFuture);
		}
	}

	private void showPreview(RefCountedBitmap preview)
	{
		// The ImageView is switched away from the old pixels before the old reference is released,
		// because a count of zero hands the bitmap back to the pool.
		final RefCountedBitmap previous = _preview;
		_preview = preview;
		_previewView.setImageBitmap(preview == null ? null : preview.getBitmap());
		if (previous != null)
		{
			previous.release();
		}
	}

	private void updateText()
	{
		final Folio folio = _folio;
		if (folio == null)
		{
			_titleView.setText(null);
			_subtitleView.setText(null);
			_stateView.setText(null);
			return;
		}
		_titleView.setText(folio.getMagazineTitle());
		// A null date gives a null string, so the subtitle falls back to the folio number alone.
		final String date = folio.getDate() == null ? null : DateFormat.getMediumDateFormat(getContext()).format(folio.getDate());
		// With number "7" and formatted date D, the subtitle is "7 · D". An empty number shows D
		// alone, and an empty date shows "7" alone.
		_subtitleView.setText(TextUtils.isEmpty(folio.getFolioNumber()) ? date
				: TextUtils.isEmpty(date) ? folio.getFolioNumber() : folio.getFolioNumber() + " \u00b7 " + date);

		// Covers are reused, so each pass starts from the default colour before choosing one.
		_stateView.setDefaultColor();
		if (!folio.isCompatible())
		{
			_stateView.setText(R.string.app_version_not_supported);
			_stateView.setDarkColor();
		}
		else if (folio.isDownloading())
		{
			// The cast assumes that the current operation of a downloading folio reports
			// FolioDownloadProgress.
			final Operation<FolioDownloadProgress> download = (Operation<FolioDownloadProgress>) folio.getCurrentStateChangingOperation();
			// The download's signals are followed only while the view listens, that is, while it
			// is attached and has a folio.
			listenToDownload(_listening ? download : null);
			// With 30 of 120 bytes downloaded, the text ends in " 25%", using integer division. A
			// total of zero leaves the percentage off.
			final FolioDownloadProgress progress = download.getProgress();
			// A stalled download shows the action label that a tap would retry, not a percentage.
			if (isStalled(download))
			{
				_stateView.setText(download instanceof FolioUpdate ? R.string.cover_state_update : R.string.cover_state_download);
				_stateView.setHighlightColor();
			}
			else
			{
				// An update counts its installed bytes twice, so its share is capped at 100.
				_stateView.setText(getResources().getString(R.string.folio_preview_downloading_folio) + (progress.getTotalBytes() > 0
						? " " + Math.min(100, 100 * progress.getBytesDownloaded() / progress.getTotalBytes()) + "%" : ""));
			}
		}
		else if (folio.canUpdate())
		{
			_stateView.setText(R.string.cover_state_update);
			_stateView.setHighlightColor();
		}
		else if (folio.isViewable())
		{
			_stateView.setText(R.string.cover_state_view);
			_stateView.setHighlightColor();
		}
		else if (folio.canPurchase())
		{
			_stateView.setText(folio.getPrice());
			_stateView.setHighlightColor();
		}
		else if (folio.canDownload())
		{
			// A downloadable free folio shows the free label in place of the download label.
			_stateView.setText(folio.isFree() ? R.string.folioFreeLabel : R.string.cover_state_download);
			_stateView.setHighlightColor();
		}
		else
		{
			// No action applies, so the state line is empty.
			_stateView.setText(null);
		}
	}
}
