/*
 * Signs the user out, then brings the local folios' entitlement data in line with the signed-out
 * state. After logout, one of two paths runs, chosen by a settings flag. The content-viewer path
 * cancels downloads and drops folios that are not installed. The other path indexes folios by
 * product id and cancels paid downloads. If online, it rewrites each folio's entitlement fields
 * from a fresh entitlement list; offline or on an entitlement error, it only clears "integrator"
 * entitlements. The library model is persisted only when some folio reports a change.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.auth.AuthenticationProvider;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.entitlement.Entitlement;
import com.ey.performance.android.entitlement.EntitlementService;
import com.ey.performance.android.entitlement.exceptions.EntitlementException;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.vo.FolioDescriptor;
import com.ey.performance.android.persistence.PersistenceManager;
import com.ey.performance.android.utils.NetworkUtils;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignOut extends Operation<Void>{

    @Inject AuthenticationProvider _authenticationProvider;
    @Inject EntitlementService _entitlementService;
    @Inject LibraryModel _libraryModel;
    @Inject NetworkUtils _networkUtils;
    @Inject PersistenceManager _persistenceManager;
    @Inject SettingsService _settingsService;

    protected SignOut() {
        super(true);
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // The owner is set here, not in the constructor, because injected fields such as
        // _libraryModel are assigned only after construction and would still be null there.
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {
        Multimap<String, Folio> folioIndex;
        boolean hasFoliosChanged = false;

        // Logout runs first on both paths, so the entitlement fetch below is made after the
        // session has been ended.
        _authenticationProvider.logout();

        if (_settingsService.isAdobeContentViewer()) {
            doWorkForAdobeContentViewer();
        } else {

            // Get the full list of local folios.
            folioIndex = HashMultimap.create();
            // Folios with a null or empty product id never enter the index, so they are neither
            // cancelled nor updated on this path; the multimap keeps every folio when several
            // share one product id.
            for (Folio folio : _libraryModel.getFolios().values()) {
                if (!Strings.isNullOrEmpty(folio.getProductId())) {
                    folioIndex.put(folio.getProductId(), folio);

                    // If the folio is still downloading, cancel it.
                    if (!folio.isFree() && folio.isDownloading() && folio.getEntitlementType() != null) {
                        // Only a paid folio that is downloading and has an entitlement type is
                        // cancelled, and only when its current operation is a BaseFolioDownload.
                        final Operation operationCancel = folio.getCurrentStateChangingOperation();
                        if (operationCancel != null && operationCancel instanceof BaseFolioDownload) {
                            operationCancel.cancel();
                        }
                    }
                }
            }

            if (_networkUtils.isOnline()) {
                // Get the user's entitlements and update the folios in the library model.
                try {
                    List<Entitlement> entitlements = _entitlementService.getEntitlements();
                    if (entitlements != null) {
                        for (Entitlement entitlement : entitlements) {
                            // Guava's Multimap.get returns an empty collection, not null, for an
                            // unknown key, so the isEmpty check covers entitlements with no local
                            // folio.
                            Collection<Folio> folios = folioIndex.get(entitlement.productId);

                            if (!folios.isEmpty()) {
                                for (Folio folio : folios) {
                                    FolioDescriptor folioDescriptor = new FolioDescriptor();
                                    folioDescriptor.id = folio.getId();
                                    folioDescriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                                    folioDescriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                                    folioDescriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);

                                    // updateWith is evaluated before the flag so every folio is
                                    // updated; with the operands reversed, || would short-circuit
                                    // once the flag is true and later folios would be skipped.
                                    hasFoliosChanged = folio.updateWith(_key, folioDescriptor) || hasFoliosChanged;
                                }
                                // Removing matched ids leaves only unentitled folios for the loop
                                // below; a second entitlement with the same product id then finds
                                // an empty collection and reaches the error log.
                                folioIndex.removeAll(entitlement.productId);
                            } else {
                                DpsLog.e(DpsLogCategory.AUTHENTICATION, "A pending update for folio with product id %s" +
                                        "could not complete because the folio could not be found.",entitlement.productId);
                            }
                        }

                        // Folios without a matching entitlement lose their entitlement type.
                        for (Folio folio : folioIndex.values()) {
                            FolioDescriptor folioDescriptor = new FolioDescriptor();
                            folioDescriptor.id = folio.getId();
                            folioDescriptor.entitlementType = "";

                            hasFoliosChanged = folio.updateWith(_key, folioDescriptor) || hasFoliosChanged;
                        }

                        // The flag is reset after this persist so the check at the end of doWork
                        // does not persist the model a second time.
                        if (hasFoliosChanged) {
                            _libraryModel.persist();
                            // Already persisted; no second persist below.
                            hasFoliosChanged = false;
                        }
                    }
                } catch (EntitlementException e) {
                    DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "exception while trying to get entitlements.");
                    // Only folios still left in the index are checked here, and any change
                    // recorded earlier is kept.
                    hasFoliosChanged = clearIntegratorEntitlements(folioIndex.values()) || hasFoliosChanged;
                }

            } else {
                // With no network, no entitlement list can be fetched, so only integrator
                // entitlements are cleared.
                hasFoliosChanged = clearIntegratorEntitlements(folioIndex.values());
            }

            if (hasFoliosChanged) {
                _libraryModel.persist();
            }
        }
    }

    private void doWorkForAdobeContentViewer() throws Throwable {
        List<Folio> uninstalledFolios = new ArrayList<>();

        // Get the full list of local folios.
        for (Folio folio : _libraryModel.getFolios().values()) {
            // If it is still downloading, cancel it.
            final Operation folioOperation = folio.getCurrentStateChangingOperation();
            // instanceof is false for null, so folios with no current operation need no separate
            // check; unlike the other path, free and unentitled folios are cancelled too.
            if (folioOperation instanceof BaseFolioDownload) {
                folioOperation.cancel();
            }

            if (!folio.isInstalled()) {
                uninstalledFolios.add(folio);
            }
        }

        if (uninstalledFolios.size() > 0) {
            // Folios are removed before the model is persisted, so the saved model no longer lists
            // them; each removed folio's own data is unpersisted afterwards.
            _libraryModel.removeFolios(_key, uninstalledFolios);

            _libraryModel.persist();

            for (Folio folio : uninstalledFolios) {
                folio.unpersist();
            }
        }
    }

    /**
     * Clear any Integrator entitlements found.
     * @param folios the list of folios to evaluate for required updating
     * @return true if any Integrator entitlements were cleared
     */
    private boolean clearIntegratorEntitlements(final Collection<Folio> folios) {
        boolean modified = false;
        for (final Folio folio : folios) {
            // Calling equals on the literal makes a null entitlement type simply not match.
            if ("integrator".equals(folio.getEntitlementType())) {
                FolioDescriptor folioDescriptor = new FolioDescriptor();
                folioDescriptor.id = folio.getId();
                folioDescriptor.entitlementType = "";

                // As in doWork, updateWith runs before the || so that no folio is skipped once
                // modified is true.
                modified = folio.updateWith(_key, folioDescriptor) || modified;
            }
        }

        return modified;
    }
}
