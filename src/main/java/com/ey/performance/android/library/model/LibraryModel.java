package com.ey.performance.android.library.model;

import com.ey.performance.android.auth.AuthenticationProvider;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.library.operation.LibraryUpdate;
import com.ey.performance.android.library.operation.Operation;
import com.ey.performance.android.library.operation.OperationFactory;
import com.ey.performance.android.library.operation.OperationOwner;
import com.ey.performance.android.library.operation.SignIn;
import com.ey.performance.android.library.operation.SignOut;
import com.ey.performance.android.library.operation.Subscribe;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.FolioFactory;
import com.ey.performance.android.model.PropertyChange;
import com.ey.performance.android.model.Subscription;
import com.ey.performance.android.persistence.PersistenceManager;
import com.ey.performance.android.purchasing.PurchasingService;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.signal.collection.SignalingHashMap;
import com.ey.performance.android.signal.collection.SignalingMap;
import com.ey.performance.android.utils.AssetUtils;
import com.ey.performance.android.utils.ModificationKey;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The LibraryModel is a singleton shared within the whole application. It keeps
 * track of the state of the Library. You may register for changes from this
 * object and react to them accordingly. It also allows you to trigger
 * operations.
 * The LibraryModel maintains all persisted state for folios and subscriptions.
 * Changes to folios, subscriptions and the server last modified date require the
 * modification key held by the current state changing operation.
 */
@Singleton
public class LibraryModel implements OperationOwner {

    /**
     * Checked by identity in validateKey, never by equality. It is replaced when the
     * state-changing operation completes, so a key handed out earlier stops validating.
     */
    protected ModificationKey _modificationKey = new ModificationKey();
    /**
     * All Operations in progress are stored in this.
     */
    protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    /**
     * At most one state-changing operation at a time. registerOperation throws if a second one is
     * registered, and operationComplete clears this field.
     */
    protected Operation<?> _currentStateChangingOperation = null;

    /**
     * Each flag is also the lock for its lazy load. The flag's monitor is taken before the model's
     * monitor.
     */
    private AtomicBoolean _haveLoadedFolios = new AtomicBoolean(false);
    protected AtomicBoolean _haveLoadedSubscriptions = new AtomicBoolean(false);

    /**
     * All Folios are stored here.
     */
    private final SignalingHashMap<String, Folio> _folios = new SignalingHashMap<String, Folio>();
    /**
     * All stored & expired Subscriptions are cached in here.
     */
    private final SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _subscriptions = new SignalingHashMap<Subscription.SubscriptionHashKey, Subscription>();
    /**
     * This is the last modified date the we've received from the server.
     */
    private String _serverLastModifiedDate = null;

    /**
     * If the user is currently subscribed, the active subscription appears
     * here.
     */
    private Subscription _activeSubscription = null;

    /**
     * Starts a sign out once the cancelled update has been removed.
     */
    private final Signal.Handler<Operation<Void>> _chainedSignOutHandler = new Signal.Handler<Operation<Void>>() {
        // Runs once, after the cancelled LibraryUpdate has been removed. _signOut checks for a
        // current state-changing operation again, so if one was registered in between, no sign out
        // starts.
        public void onDispatch(Operation<Void> source) {
            _signOut();
        }
    };
    /**
     * A handler that listens for changes on the active subscription.
     * If the endDate property changes, isCurrentlySubscribed is refreshed.
     */
    private final Signal.Handler<java.util.List<PropertyChange<Subscription>>> _subscriptionChangedHandler = new Signal.Handler<java.util.List<PropertyChange<Subscription>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Subscription>> status) {
            // Every "endDate" entry in the batch triggers a refresh, so two such entries refresh
            // twice.
            for (PropertyChange<Subscription> prop : status) {
                if (prop.getPropertyName().equals("endDate")) {
                    refreshIsCurrentlySubscribed();
                }
            }
        }

    };
    /**
     * Listens to the AuthenticationProvider to see if the user has signed in or signed
     * out. This can potentially happen outside of a normal signIn
     * signOut process.
     */
    private final Signal.Handler<Boolean> _authenticationChangedHandler = new Signal.Handler<Boolean>() {
        // The old value is reported as the negation of the new one, assuming every dispatch is a
        // flip.
        @Override
        public void onDispatch(Boolean status) {
            /* Update any isAuthenticated related properties here */
            _changedSignal.dispatch(PropertyChange.createList((LibraryModel) LibraryModel.this, "isSignedIn", !status, status));
        }

    };

    /**
     * This signal indicates whenever the model is changed.
     */
    private final SignalFactory.SignalImpl<java.util.List<PropertyChange<LibraryModel>>> _changedSignal;

    @Inject
    AssetUtils _assetUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    FolioFactory _folioFactory;

    final AuthenticationProvider _authenticationProvider;

    /**
     * Injectable
     *
     * @param signalFactory
     * @param authenticationProvider
     */
    @Inject
    public LibraryModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider) {
        // Created before the authentication handler is added, because that handler dispatches on
        // this signal. The @Inject fields are still null at this point because they are set after
        // construction.
        _changedSignal = signalFactory.createSignal();
        _authenticationProvider = authenticationProvider;
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
    }

    /**
     * Return the signaling folios map.
     *
     * @return
     */
    public SignalingMap<String, Folio> getFolios() {
        // On failure the in-memory map is returned as it stands, which may be empty or partly
        // loaded.
        try {
            return _getFolios();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
        }
        return _folios;
    }

    /**
     * Private method to load folios from the database
     *
     * @return
     * @throws SQLException
     */
    private SignalingHashMap<String, Folio> _getFolios() throws SQLException {
        synchronized (_haveLoadedFolios) {
            // The flag is set before loading, so a failed load is never retried and later calls
            // return whatever was loaded.
            if (!_haveLoadedFolios.getAndSet(true)) {
                synchronized (LibraryModel.this) {
                    try {
                        for (Folio folio : Folio.getDao()) {
                            // Only folios marked to persist or with an installed version (anything
                            // above -1) are kept. All others are unpersisted instead of loaded.
                            if (folio.shouldPersist() || folio.getInstalledVersion() > -1) {
                                _folios.put(folio.getId(), folio);
                            } else {
                                folio.unpersist();
                            }
                        }
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                    }
                }
            }
            return _folios;
        }
    }

    /**
     * Get the subscription signaling hash map.
     *
     * @return
     */
    public SignalingMap<Subscription.SubscriptionHashKey, Subscription> getSubscriptions() {
        return _getSubscriptions();
    }

    /**
     * Private method to load subscriptions from the database.
     *
     * @return
     */
    private SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _getSubscriptions() {
        synchronized (_haveLoadedSubscriptions) {
            if (!_haveLoadedSubscriptions.getAndSet(true)) {
                try {
                    synchronized (LibraryModel.this) {
                        for (Subscription subscription : Subscription.getDao()) {
                            _subscriptions.put(subscription.getHashKey(), subscription);
                        }
                        // Reentrant: refreshIsCurrentlySubscribed calls _getSubscriptions again.
                        // The flag is already true, so that call returns the map without loading a
                        // second time.
                        refreshIsCurrentlySubscribed();
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                }
            }
            // Returned even if the database read failed, so callers cannot tell an empty store
            // from a failed load.
            return _subscriptions;
        }
    }

    /**
     * A signal for changed to the library.
     *
     * @return
     */
    public Signal<java.util.List<PropertyChange<LibraryModel>>> getChangedSignal() {
        return _changedSignal;
    }

    /*
     * FLAT ACTIONS (these are allowed external to the model but must supply the modificationKey)
     */
    /**
     * Populate an accumulated list of folios and then make all the changes
     * at once.
     *
     * @param folios
     */
    public void addFolios(ModificationKey key, java.util.List<Folio> folios) {
        // The key must be the exact instance given to the current state-changing operation.
        if (validateKey(key)) {
            try {
                // Folios are keyed by id, so with duplicate ids the last one in the list wins.
                // They are applied in one putAll call so listeners see a single batch.
                Map<String, Folio> newFolios = new HashMap<String, Folio>();
                for (Folio folio : folios) {
                    newFolios.put(folio.getId(), folio);
                }
                // Loading from the database first keeps the stored folios from later overwriting
                // the ones added here.
                SignalingHashMap<String, Folio> _folios = _getFolios();
                synchronized (LibraryModel.this) {
                    _folios.putAll(newFolios);
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
            }
        } else {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
    }

    /**
     * Populate an accumulated list of folios that need to be removed
     *
     * @param key
     * @param folios
     */
    public void removeFolios(ModificationKey key, java.util.List<Folio> folios) {
        // If the model's key fails, every folio in the list must accept the key. With an empty
        // list the loop does nothing, keyIsValid stays false, and the call throws.
        boolean keyIsValid = validateKey(key);
        if (!keyIsValid) {
            // Without the model's key, every folio must accept the key
            for (Folio folio : folios) {
                keyIsValid = folio.validateKey(key);
                if (!keyIsValid) {
                    break;
                }
            }
        }
        if (keyIsValid) {
            try {
                java.util.List<String> folioIdsToRemove = new java.util.ArrayList<String>();
                for (Folio folio : folios) {
                    folioIdsToRemove.add(folio.getId());
                }
                SignalingHashMap<String, Folio> _folios = _getFolios();
                synchronized (LibraryModel.this) {
                    // Removal is by id only, so any folio with a matching id is removed, even if
                    // it is a different instance.
                    _folios.removeAll(folioIdsToRemove);
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
            }
        } else {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
    }

    /**
     * Populate an accumulated list of subscriptions and then make all the changes
     * at once.
     *
     * @param subscriptions
     */
    public void addSubscriptions(ModificationKey key, java.util.List<Subscription> subscriptions) {
        if (validateKey(key)) {
            Map<Subscription.SubscriptionHashKey, Subscription> newSubscriptions = new HashMap<Subscription.SubscriptionHashKey, Subscription>();
            for (Subscription subscription : subscriptions) {
                newSubscriptions.put(subscription.getHashKey(), subscription);
            }
            SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _subscriptions = _getSubscriptions();
            synchronized (LibraryModel.this) {
                _subscriptions.putAll(newSubscriptions);
                // Run under the model's lock so the active subscription matches the map just
                // changed.
                refreshIsCurrentlySubscribed();
            }
        } else {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
    }

    /**
     * Populate an accumulated list of subscriptions that need to be removed
     *
     * @param key
     * @param subscriptions
     */
    public void removeSubscriptions(ModificationKey key, java.util.List<Subscription> subscriptions) {
        if (validateKey(key)) {
            java.util.List<Subscription.SubscriptionHashKey> subscriptionIdsToRemove = new java.util.ArrayList<Subscription.SubscriptionHashKey>();
            for (Subscription subscription : subscriptions) {
                subscriptionIdsToRemove.add(subscription.getHashKey());
            }
            SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _subscriptions = _getSubscriptions();
            synchronized (LibraryModel.this) {
                _subscriptions.removeAll(subscriptionIdsToRemove);
                refreshIsCurrentlySubscribed();
            }
        } else {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
    }

    /**
     * UPDATE
     */
    public LibraryUpdate update() {
        // Returns null while another state-changing operation is in progress, and also if start
        // throws.
        if (getCurrentStateChangingOperation() == null) {
            final LibraryUpdate libraryUpdate = _operationFactory.createUpdate(this);
            try {
                libraryUpdate.start(_executor);
                return libraryUpdate;
            } catch (Operation.DoubleStartException ex) {
                // This will never happen, if it does you've done two async
                // operations on the same instance of an operation
                DpsLog.w(DpsLogCategory.MODEL, ex, "Unexpected double start");
            }
        }
        return null;
    }

    /**
     * SIGN IN
     *
     * @param email
     * @param password
     */
    public SignIn signIn(String email, String password) {
        if (getCurrentStateChangingOperation() == null) {
            final SignIn signIn = _operationFactory.createSignIn(email, password, null);
            try {
                signIn.start(_executor);
                return signIn;
            } catch (Operation.DoubleStartException ex) {
                // This will never happen, if it does you've done two async
                // operations on the same instance of an operation
                DpsLog.w(DpsLogCategory.MODEL, ex, "Unexpected double start");
            }
        }
        return null;
    }

    /**
     * SIGN OUT
     */
    public SignOut signOut() {
        // Returns null both when a sign out is chained behind an update and when any other
        // state-changing operation is running. In the second case nothing is started.
        Operation<?> currentOperation = getCurrentStateChangingOperation();
        if (currentOperation == null) {
            return _signOut();
        } else if (currentOperation instanceof LibraryUpdate) {
            // If our update has an update in progress we'll chain off of
            // that...
            ((LibraryUpdate) currentOperation).getRemovedSignal().addOnce(_chainedSignOutHandler);
            // and immediate cancel it.
            currentOperation.cancel();
        }
        return null;
    }

    /**
     * SIGN OUT (private version)
     */
    private SignOut _signOut() {
        if (getCurrentStateChangingOperation() == null) {
            final SignOut signOut = _operationFactory.createSignOut();
            try {
                signOut.start(_executor);
                return signOut;
            } catch (Operation.DoubleStartException ex) {
                // This will never happen, if it does you've done two async
                // operations on the same instance of an operation
                DpsLog.w(DpsLogCategory.MODEL, ex, "Unexpected double start");
            }
        }
        return null;
    }

    /**
     * SUBSCRIBE
     */
    public Subscribe subscribe(String bundleName, PurchasingService.PurchaseResponse response) {
        if (getCurrentStateChangingOperation() == null) {
            final Subscribe subscribe = _operationFactory.createSubscribe(this, bundleName, response);
            try {
                subscribe.start(_executor);
            } catch (Operation.DoubleStartException ex) {
                // This will never happen, if it does you've done two async
                // operations on the same instance of an operation
                DpsLog.w(DpsLogCategory.MODEL, ex, "Unexpected double start");
            }
            return subscribe;
        }
        return null;
    }

    /**
     * Synchronized because _modificationKey is replaced in operationComplete.
     */
    public synchronized boolean validateKey(ModificationKey key) {
        return (key == _modificationKey);
    }

    public synchronized Operation<?> getCurrentStateChangingOperation() {
        return _currentStateChangingOperation;
    }

    /*
     * INTERFACE (OperationOwner)
     */
    @Override
    public synchronized void registerOperation(Operation<?> operation) {
        // Dispatch happens while the model's monitor is held, because the method is synchronized.
        java.util.List<PropertyChange<LibraryModel>> changes = null;
        // If the op is changing state, store it as current
        if (operation.isStateChanging()) {
            if (_currentStateChangingOperation != null) {
                throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
            }
            // Only the state-changing operation receives the key.
            _currentStateChangingOperation = operation;
            _currentStateChangingOperation.provideKey(_modificationKey);
            changes = PropertyChange.createList(this, "currentStateChangingOperation", null, _currentStateChangingOperation);
        }
        // Added to the map before the change is dispatched, so listeners already find the
        // operation in _currentOperations.
        _currentOperations.put(operation.getId(), operation);
        if (changes != null) {
            _changedSignal.dispatch(changes);
        }
    }

    @Override
    public synchronized void operationComplete(Operation<?> operation) {
        _currentOperations.remove(operation.getId());
        // Non-state-changing operations are only removed from the map. The key survives their
        // completion.
        if (_currentStateChangingOperation == operation) {
            _currentStateChangingOperation = null;
            // When the state-changing operation completes, replace the modification key.
            // One and done.
            _modificationKey = new ModificationKey();
            List<PropertyChange<LibraryModel>> changes = PropertyChange.createList(this,
                    "currentStateChangingOperation",
                    operation,
                    null);
            _changedSignal.dispatch(changes);
        }
    }

    /**
     * Get the last time the server was updated.
     *
     * @return
     */
    public synchronized String getServerLastModifiedDate() {
        return _serverLastModifiedDate;
    }

    /**
     * Set the server last modified date.
     *
     * @param key
     * @param value
     */
    public void setServerLastModifiedDate(ModificationKey key, String value) {
        // Validation and assignment take the lock separately, so the key can be replaced between
        // them.
        if (validateKey(key)) {
            synchronized (LibraryModel.this) {
                _serverLastModifiedDate = value;
            }
        } else {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
    }

    /**
     * Return if the user is signed in or not.
     */
    public boolean isSignedIn() {
        return _authenticationProvider.isAuthenticated();
    }

    /**
     * Return if the user is currently subscribed or not.
     */
    public boolean isCurrentlySubscribed() {
        // Triggers the lazy load, which also refreshes _activeSubscription.
        if (!_haveLoadedSubscriptions.get()) {
            _getSubscriptions();
        }
        return _activeSubscription != null;
    }

    /**
     * This method should be called whenever an update comes in To ensure that
     * isSubscribed is in sync
     */
    private void refreshIsCurrentlySubscribed() {
        // The active subscription is the first one with no end date in the map's iteration order.
        // When several qualify, which one is chosen depends on the hash order.
        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptions = _getSubscriptions();
        boolean isSubscribed = false;
        boolean hasChanged = false;
        synchronized (LibraryModel.this) {
            for (Subscription subscription : subscriptions.values()) {
                if (subscription.getEndDate() == null) {
                    isSubscribed = true;
                    // Moves the endDate listener from the previously active subscription to the
                    // new one, so only one subscription is observed at a time.
                    if (_activeSubscription != subscription) {
                        hasChanged = true;
                        if (_activeSubscription != null) {
                            _activeSubscription.getChangedSignal().remove(_subscriptionChangedHandler);
                        }
                        _activeSubscription = subscription;
                        _activeSubscription.getChangedSignal().add(_subscriptionChangedHandler);
                    }
                    break;
                }
            }
            // If it's not subscribed and it was previously active, null out the
            // reference and set the hasChanged flag
            if (!isSubscribed && _activeSubscription != null) {
                hasChanged = true;
                _activeSubscription.getChangedSignal().remove(_subscriptionChangedHandler);
                _activeSubscription = null;
            }
        }
        // Outside of the synchronized block, dispatch if the subscription state has changed
        if (hasChanged) {
            // Dispatched outside the lock. The old value is derived as the negation of the new
            // one.
            _changedSignal.dispatch(PropertyChange.createList(this, "isCurrentlySubscribed", !isSubscribed, isSubscribed));
        }
    }

    /**
     * Persist the state of the library to the database
     */
    public void persist() {
        // Loads subscriptions and folios first if needed, then persists subscriptions before
        // folios. The first SQLException skips everything after it.
        try {
            SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptionsRef = _getSubscriptions();
            for (Subscription subscription : subscriptionsRef.values()) {
                subscription.persist();
            }
            SignalingHashMap<String, Folio> foliosRef = _getFolios();
            for (Folio folio : foliosRef.values()) {
                folio.persist();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist LibraryModel state to database");
        }
    }
}
