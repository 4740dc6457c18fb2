/*
 * Shows a dialog that lists storage locations as radio-button rows and saves the row the user taps
 * as the selected location in StorageUtils. Dependencies are injected from the application graph
 * when the fragment is constructed. Between onCreate and onDestroy the fragment listens to the
 * storage-changed signal. It reloads the list on that signal and once the activity is created;
 * each reload fetches on the background executor and hands the list to the adapter on the UI
 * thread.
 */
package com.ey.performance.android.library.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.utils.FileUtils;
import com.ey.performance.android.utils.PreferencesService;
import com.ey.performance.android.utils.StorageLocation;
import com.ey.performance.android.utils.StorageUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener {
	@Inject BackgroundExecutor  _executor;
	@Inject FileUtils           _fileUtils;
	@Inject PreferencesService  _preferencesService;
	@Inject StorageUtils 		_storageUtils;

	/**
	 * Null until the first background load delivers a list, and the adapter reports zero rows
	 * while it is null; it is only written on the UI thread.
	 */
	private List<StorageLocation> _locations;
    /**
     * Held in a field so that the same instance can be removed in onDestroy; it reloads the list
     * whenever storage changes.
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            refreshUi();
        }
    };

	public StorageSelectorFragment() {
		// Fields are filled here rather than in onCreate, so they are already set when onCreate
		// registers on the signal.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Paired with the removal in onDestroy; without that removal the signal would keep calling
        // refreshUi after the fragment is gone.
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
	}

    @Override
    public void onDestroy() {
        _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
        super.onDestroy();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        // First load of the list; the signal handler only covers later changes.
        refreshUi();
    }
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
        ListView _listView = (ListView)LayoutInflater.from(getActivity()).inflate(R.layout.fragment_storageselector, null);
        _listView.setAdapter(_storageAdapter);
        _listView.setOnItemClickListener(this);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose_storage);
        builder.setView(_listView);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        
    	return dialog;
    }
    
    @Override
    public void onItemClick(AdapterView<?> a, View v, int pos, long id)
    {
    	StorageLocation loc = (StorageLocation)_storageAdapter.getItem(pos);
    	
    	// Choosing internal storage clears the stored volume id and capacity to null; an external
    	// choice stores that location's volume id and total bytes.
    	if(loc.isInternal()) {
    		_storageUtils.setSelectedLocationVolumeId(null);
    		_storageUtils.setSelectedLocationCapacity(null);
    	}
    	else
    	{
    		_storageUtils.setSelectedLocationVolumeId(loc.getVolumeId());
    		_storageUtils.setSelectedLocationCapacity(loc.getTotalBytes());
    	}
    	
    	dismiss();
    }
    
	BaseAdapter _storageAdapter = new BaseAdapter() {

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
			// a row is first inflated.
			if(convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_storage, parent,false);
				
				viewHolder = new ViewHolder();
				viewHolder.titleView = (TextView)convertView.findViewById(R.id.titleTextView);
				viewHolder.sizeView = (TextView)convertView.findViewById(R.id.sizeTextView);
				viewHolder.radioButton = (RadioButton)convertView.findViewById(R.id.radioButton);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			StorageLocation loc = (StorageLocation) getItem(pos);	
			
			if(loc.isInternal())
			{
				viewHolder.titleView.setText(R.string.storage_internal);
			}
			else
			{
				// The two parts returned by getReadableFileSize fill the template's two
				// placeholders, with the conversion called once per part.
				viewHolder.titleView.setText(String.format(getResources().getString(R.string.external_storage_name_template), _fileUtils.getReadableFileSize(loc.getTotalBytes()).first, _fileUtils.getReadableFileSize(loc.getTotalBytes()).second));
			}
			
			// Read-only locations show a fixed label and are dimmed to 40% opacity; isEnabled
			// below also makes them unclickable.
			if(loc.canWrite())
			{
				viewHolder.sizeView.setText(String.format(getResources().getString(R.string.external_storage_free_template), _fileUtils.getReadableFileSize(loc.getFreeBytes()).first, _fileUtils.getReadableFileSize(loc.getFreeBytes()).second));
			    convertView.setAlpha(1.0f);
			}
			else
			{
				viewHolder.sizeView.setText(getResources().getString(R.string.external_storage_free_read_only));
				convertView.setAlpha(0.4f);
			}
			
			
			// Objects.equal counts two nulls as equal, so a location whose volume id is null is
			// checked while no external volume is selected.
			if(Objects.equal(loc.getVolumeId(), _storageUtils.getSelectedLocationVolumeId()))
			{
				viewHolder.radioButton.setChecked(true);
			}
			else
			{
				viewHolder.radioButton.setChecked(false);
			}
			
			return convertView;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public Object getItem(int pos) {
			return _locations.get(pos);
		}

		@Override
		public int getCount() {
			return(_locations == null) ? 0 : _locations.size();
		}

		@Override
		public boolean isEnabled(int position) {
			// Disabled rows do not reach onItemClick, so only writable locations can be selected.
			return ((StorageLocation)getItem(position)).canWrite();
		}
	};
	
    /**
     * Called from onActivityCreated and from the storage-changed handler; each call starts its own
     * background fetch.
     */
    private void refreshUi() {
    	
        // getLocations runs on the background executor. Storing the list and notifyDataSetChanged
        // are posted to the UI thread.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<StorageLocation> locations = _storageUtils.getLocations();

                // If the fragment is no longer added, getActivity() may be null, so the UI update
                // is skipped and the new list is dropped.
                if(isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Swapping the list on the UI thread keeps getCount and getItem, which
                            // the ListView calls there, consistent with the notification that
                            // follows.
                            _locations = locations;
                            _storageAdapter.notifyDataSetChanged();
                        }

                    });
                }
            }
        });
    }
    
	/**
	 * Caches the three child views of one list row and is stored as that row's tag.
	 */
	class ViewHolder {
		TextView titleView;
		TextView sizeView;
		RadioButton radioButton;
	}
}
