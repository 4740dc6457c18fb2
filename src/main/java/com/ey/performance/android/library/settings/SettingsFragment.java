package com.ey.performance.android.library.settings;

import android.app.FragmentManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.utils.FileUtils;
import com.ey.performance.android.utils.StorageLocation;
import com.ey.performance.android.utils.StorageUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SettingsFragment extends PreferenceFragment {

    // ------------------------------------------------------------------------
    // Settings service
    // ------------------------------------------------------------------------

    @Inject
    /* package */ SettingsService _settingsService;

    // ------------------------------------------------------------------------
    // Storage utilities
    // ------------------------------------------------------------------------

    @Inject
    /* package */ StorageUtils _storageUtils;

    @Inject
    /* package */ FileUtils _fileUtils;

    // ------------------------------------------------------------------------
    // Preferences
    // ------------------------------------------------------------------------

    /**
     * Analytics opt-in preference, removed when the opt-in dialog is not to be shown.
     */
    private Preference _analyticsEnabledPreference = null;

    /**
     * Storage location preference, used to enable/disable the preference,
     * clicking the preference item launches the {@link StorageSelectorFragment}.
     */
    private Preference _storageLocationPreference = null;

    // ------------------------------------------------------------------------
    // Signal handler
    // ------------------------------------------------------------------------

    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void value) {
            refreshUi();
        }
    };

    public SettingsFragment() {
        // Fields are filled in the constructor, so they are set before onCreate runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // Get the preferences that may need to be disabled or removed depending on runtime values.
        _analyticsEnabledPreference = findPreference(
                getResources().getString(R.string.settings_pref_key_analytics_enabled));
        _storageLocationPreference = findPreference(
            getResources().getString(R.string.settings_pref_key_storage));

        // If we should not show the user an opt in dialog (on start up of the application), remove the
        //  the toggle of that value from the user.
        Boolean showOptIn = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // A missing value counts as false and hides the analytics toggle.
        if (null == showOptIn || !showOptIn) {
            getPreferenceScreen().removePreference(_analyticsEnabledPreference);
        }

        // Only display the storage preference if there is an external storage to select, otherwise
        // don't display it.
        if (_storageUtils.getExternalStorageDirs().isEmpty()) {
            // The field still holds the removed preference, and refreshUi keeps updating that
            // object even though it is not shown.
            getPreferenceScreen().removePreference(_storageLocationPreference);
        }

        // Register for storage changed signals.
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
        // First refresh happens here, once the fragment is attached and its resources are
        // available.
        refreshUi();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == _storageLocationPreference) {
            FragmentManager fragmentManager = getFragmentManager();
            // The tag check prevents a second selector dialog on repeated clicks. Executing
            // pending transactions right away makes the new dialog findable by tag before the next
            // click.
            if (fragmentManager.findFragmentByTag("storageSelectorFragmentTag") == null) {
                StorageSelectorFragment storageSelector = new StorageSelectorFragment();
                storageSelector.show(getFragmentManager(), "storageSelectorFragmentTag");
                fragmentManager.executePendingTransactions();
            }
        }
        // Returning false lets default click handling continue for every preference.
        return false;
    }

    // ------------------------------------------------------------------------
    // Private methods
    // ------------------------------------------------------------------------

    private void refreshUi() {
        if (!isAdded()) {
            return; // Not attached.
        }

        StorageLocation currentLocation = _storageUtils.getLocation(
            _storageUtils.getSelectedLocationVolumeId());
        // Nothing is updated when the selected volume id maps to no location.
        if (currentLocation == null) {
            return;
        }

        // Update summary information.
        if (currentLocation.isInternal()) {
            _storageLocationPreference.setSummary(R.string.settings_storage_type_built_in_summary);
        } else if (currentLocation.canWrite()) {
            // The two parts of the readable size fill the two placeholders of the external summary
            // string.
            _storageLocationPreference.setSummary(String.format(
                getResources().getString(R.string.settings_storage_type_external_summary),
                    _fileUtils.getReadableFileSize(currentLocation.getTotalBytes()).first,
                    _fileUtils.getReadableFileSize(currentLocation.getTotalBytes()).second));
        } else {
            _storageLocationPreference.setSummary(R.string.settings_storage_type_read_only);
        }

        // Enable/disable settings.
        List<File> externalVolumes = _storageUtils.getExternalStorageDirs();
        // Null entries are dropped so only present volumes are counted.
        externalVolumes.removeAll(Collections.singleton(null));
        // Enabled when there is an external volume to pick, or when the current location is
        // external so the user can move back.
        _storageLocationPreference.setEnabled(
            externalVolumes.size() > 0 || !currentLocation.isInternal());
    }

}
