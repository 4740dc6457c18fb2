/*
 * ListView that shows library covers as rows of CoverGroups and pushes a column count, chosen from
 * its width in dp and the device orientation, into its CoverAdapter. At construction it injects
 * its services, reads spacing attributes and adds headers: an optional entitlement banner and a
 * top spacer. While it is attached, it listens to the library model so it can show or hide the
 * banner when the sign-in state changes.
 */
package com.ey.performance.android.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.model.PropertyChange;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.utils.AssetUtils;
import com.ey.performance.android.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * A ListView which displays panels of CoverViews. Each row is a CoverGroup (a subclass of
 * ViewGroup) holding a number of covers whose widths allow them to fit in the total width, so the
 * number of columns can vary with the measured width.
 */
public class CoverGridView extends ListView {

	@Inject
	LibraryModel _libraryModel;
	
	@Inject
	AssetUtils _assetUtils;

	@Inject
	DeviceUtils _deviceUtils;
	
	@Inject
	SettingsService _settingsService;
	
	private Context _context;
	private AttributeSet _attrs;
	private CoverAdapter _adapter;
	private int _verticalSpacing = 0;
	private int _horizontalSpacing = 0;
	private float _dpiMultiplier;
	private EntitlementBannerView _entitlementBanner;
	/**
	 * Boxed; canShowEntitlementBanner treats a null value like false, so the banner may still
	 * show.
	 */
	private Boolean _bannerAutoHide;
	/**
	 * Result of the asset check; when it is false, no banner view is created and
	 * _entitlementBanner stays null.
	 */
	private boolean _bannerAvailable = false;

	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
    	@Override
    	public void onDispatch(List<PropertyChange<LibraryModel>> value) {
    		for ( PropertyChange<LibraryModel> change : value) {
				// Only sign-in changes matter, and only when the wanted state differs from the
				// current visibility, so unrelated model changes post nothing.
				if (change.getPropertyName().equals("isSignedIn") && (canShowEntitlementBanner() != isShowingEntitlementBanner())) {
					// Posted so the visibility change runs on the UI thread; run() applies the
					// wanted state at that moment.
					CoverGridView.this.post(new Runnable() {
						@Override
						public void run() {
							if (!canShowEntitlementBanner())
								_entitlementBanner.setVisibility(View.GONE);
							else 
								_entitlementBanner.setVisibility(View.VISIBLE);
						}
					});
				}
			}
    	}
    };

	public CoverGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	    ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
		_context = context;
		_attrs = attrs;
		processAttributes();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Pixels per dp along x, from the physical xdpi over the 160 baseline; a 320 xdpi screen
		// gives 2.0.
		_dpiMultiplier = dm.xdpi / DisplayMetrics.DENSITY_DEFAULT;
		_libraryModel.getChangedSignal().add(_changeHandler);
	}

	public CoverGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	    ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
		_context = context;
		_attrs = attrs;
		processAttributes();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		_dpiMultiplier = dm.xdpi / DisplayMetrics.DENSITY_DEFAULT;
		_libraryModel.getChangedSignal().add(_changeHandler);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Signals hold each handler once, so adding it again after the constructor does nothing.
		_libraryModel.getChangedSignal().add(_changeHandler);
	}

	@Override
	protected void onDetachedFromWindow() {
		_libraryModel.getChangedSignal().remove(_changeHandler);
		super.onDetachedFromWindow();
	}

	private void processAttributes() {
		// Banner settings and spacing are read before addHeaders, because the banner check and the
		// spacer's height depend on them.
		_bannerAutoHide = _settingsService.getBoolean("AutoHideEntitlementBanner");
		_bannerAvailable = _assetUtils.evaluateBannerAvailability();
		TypedArray a = _context.obtainStyledAttributes(_attrs,
				R.styleable.CoverGridView);
		_horizontalSpacing = a.getDimensionPixelOffset(
				R.styleable.CoverGridView_horizontalSpacing, 0);
		_verticalSpacing = a.getDimensionPixelOffset(
				R.styleable.CoverGridView_verticalSpacing, 0);
		addHeaders();
		a.recycle();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// An adapter that is not a CoverAdapter is ignored entirely, and the previous adapter
		// stays in place.
		if (adapter instanceof CoverAdapter) {
			((CoverAdapter) adapter)
					.setSpacing(_horizontalSpacing, _verticalSpacing);
			super.setAdapter(adapter);
			_adapter = (CoverAdapter) adapter;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Example: 1080 px measured at 2.0 px per dp gives 540 dp; in portrait 512 <= 540 < 1024
		// picks 3 columns, and in landscape 500 <= 540 < 700 picks 4.
		float widthDpi = getMeasuredWidth() / _dpiMultiplier;

		// Pick the number of columns from the width in dp and the orientation
		if (_adapter != null) {
			if(_deviceUtils.getCurrentOrientation() == Orientation.PORTRAIT){			
				if (widthDpi < 300.0f) {
					_adapter.setNumColumns(1);
				} else if (widthDpi < 512.0f) {
					_adapter.setNumColumns(2);
				} else if (widthDpi < 1024.0f) {
					_adapter.setNumColumns(3);
				} else {
					_adapter.setNumColumns(4);
				}
			} 
			else {
				if (widthDpi < 400.0f) {
					_adapter.setNumColumns(2);
				} else if (widthDpi < 500.0f) {
					_adapter.setNumColumns(3);
				} else if (widthDpi < 700.0f) {
					_adapter.setNumColumns(4);
				} else if (widthDpi < 1024.0f) {
					_adapter.setNumColumns(5);
				} else {
					_adapter.setNumColumns(6);
				}
			}
		}		
	}

	private void addHeaders() {
		addEntitlementBanner();
		
		//Add spacing from top
		View space = new View(getContext());
		// A blank header row as tall as the vertical spacing, giving the first cover row the same
		// gap above it as the gap between rows.
		space.setLayoutParams(new AbsListView.LayoutParams
				(AbsListView.LayoutParams.MATCH_PARENT, _verticalSpacing)); 
		this.addHeaderView(space);
	}
	
	private void addEntitlementBanner() {
		if (entitlementBannerConfigured())
		{
			LayoutInflater li = (LayoutInflater)getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Inflated without a parent; the whole inflated view becomes the header, while only
			// the inner container's visibility is toggled.
			View v = li.inflate(R.layout.entitlement_banner, null);
			_entitlementBanner = (EntitlementBannerView)v.findViewById(R.id.entitlementBanner_container);
		
			// Starts hidden and is shown only if canShowEntitlementBanner allows it, the same rule
			// the signal handler applies later.
			_entitlementBanner.setVisibility(View.GONE);
			
			this.addHeaderView(v);

			if (canShowEntitlementBanner())
				_entitlementBanner.setVisibility(View.VISIBLE);
		}		
	}
	
	private boolean canShowEntitlementBanner() {
		// Shown when configured and either signed out or with auto-hide off or unset; for example,
		// signed in with auto-hide true hides it.
		return entitlementBannerConfigured() && (!_libraryModel.isSignedIn() ||
											  _bannerAutoHide == null || !_bannerAutoHide);
	}
	
	private boolean entitlementBannerConfigured() {
		return _bannerAvailable && !_settingsService.isAdobeContentViewer();
	}
	
	private boolean isShowingEntitlementBanner() {
		// Checking entitlementBannerConfigured first short-circuits before touching
		// _entitlementBanner, which is created only when the banner is configured.
		return entitlementBannerConfigured() && (_entitlementBanner.getVisibility() != View.GONE);
	}
}
