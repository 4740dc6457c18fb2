/*
 * Base for persisted content items: it keeps version and install state, file locations and the
 * operations working on the item, stored as ORMLite columns and guarded by one read-write lock.
 * Setters require the caller to present the current ModificationKey. registerOperation hands that
 * key to the state-changing operation and operationComplete replaces it, so keys held from before
 * are then refused. Each change clears _persisted, and persist writes only while it is clear and
 * the row has not been deleted. Changes go out through _changedSignal as PropertyChange lists that
 * include the derived canDownload, canArchive and canUpdate flags, found by snapshotting them
 * before a change and comparing after.
 */
package com.ey.performance.android.model;

import android.content.Context;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.library.operation.Operation;
import com.ey.performance.android.persistence.ModelObjectCache;
import com.ey.performance.android.persistence.PersistenceManager;
import com.ey.performance.android.persistence.PostConstruct;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.signal.collection.SignalingHashMap;
import com.ey.performance.android.signal.collection.SignalingMap;
import com.ey.performance.android.utils.FileUtils;
import com.ey.performance.android.utils.ModificationKey;
import com.ey.performance.android.utils.StorageLocation;
import com.ey.performance.android.utils.StorageUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentImpl<T> implements Content<T>, PostConstruct {

	/**
	 * Passing NEW_INSTANCE selects the public constructor for a brand-new item. The package
	 * constructor without arguments is the one used for rows loaded from the database.
	 */
	protected static class NewInstanceKey { }

	public static final NewInstanceKey NEW_INSTANCE = new NewInstanceKey();

	@Inject PersistenceManager _persistenceManager;
	@Inject SignalFactory _signalFactory;
	@Inject BackgroundExecutor _executor;
	@Inject FileUtils _fileUtils;
	@Inject StorageUtils _storageUtils;

	/**
	 * Created in postConstruct from the injected factory. Until then it is null, and any setter
	 * that dispatches changes would throw a NullPointerException, so postConstruct must run after
	 * injection and before any change.
	 */
	protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

	@DatabaseField(columnName="volumeId")
	protected String _volumeId;

	// key that must be presented to modify this item; replaced when a state changing operation completes
	protected ModificationKey modificationKey = new ModificationKey();

	/**
	 * Reads take the read lock and changes take the write lock. Because the lock is reentrant, a
	 * thread holding the write lock can still call the getters and the can* checks, as
	 * registerOperation and the setters do when they snapshot the derived values.
	 */
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();

	/**
	 * Maps operation id to each attached operation, state-changing or not. getCurrentOperations
	 * hands out this live map itself.
	 */
	protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

	/**
	 * -1 means no known version. markForDeletion resets it to -1, and canUpdate needs both
	 * versions set and different.
	 */
	@DatabaseField(columnName="currentServerVersion")
	protected int _currentServerVersion = -1;
	@DatabaseField(columnName="installedVersion")
	protected int _installedVersion = -1;
	@DatabaseField(columnName="isInstalled")
	protected boolean _isInstalled = false;
	@DatabaseField(columnName="shouldPersist")
	protected boolean _shouldPersist = true;

	/**
	 * Stays false for rows loaded from the database, where ORMLite fills the foreign field with an
	 * object carrying only its id. The first call to _getCurrentStateChangingOperation then swaps
	 * in the full operation.
	 */
	private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
	@DatabaseField(columnName="currentStateChangingOperation", foreign = true )
	protected Operation<?> _currentStateChangingOperation = null;
	@DatabaseField(columnName="tempFile", dataType = DataType.SERIALIZABLE)
	protected File _tempFile = null;
	@DatabaseField(columnName="localRoot", dataType = DataType.SERIALIZABLE)
	protected File _root = null;

	// tracks whether the current state has been written to the database
	protected final AtomicBoolean _persisted = new AtomicBoolean(false);
	// tracks if we're unpersisted or in the middle of a background unpersist
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
	/**
	 * Set by postConstruct; shouldPostConstruct returns its negation, so the step is reported as
	 * pending only until it has run once.
	 */
	private boolean _hasPostConstructed ;

	@DatabaseField(id=true, columnName="localStorageId")
	protected String _localStorageId;
	
	/**
	 * Used for rows loaded from the database. _haveLoadedCurrentStateChangingOperation stays
	 * false, so the stored operation is resolved lazily.
	 */
	ContentImpl(){
		_hasPostConstructed = false;
		
		// loaded from the database, so already persisted
		_persisted.set(true);
	}

	public ContentImpl(NewInstanceKey key){
		_hasPostConstructed = false;
		// new instances get a random GUID
		_localStorageId = UUID.randomUUID().toString();
		
		// nothing to load for the current state changing op because we're being created
		_haveLoadedCurrentStateChangingOperation.set(true);
		
		// we need to force persistence because we've just been created
		_persisted.set(false);
	}

	@Override
	public void postConstruct() {
		_hasPostConstructed = true;
		_changedSignal = _signalFactory.createSignal();
	}

	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}

	/**
	 * Puts this instance in the DAO's object cache under its local storage id through
	 * ModelObjectCache.silentPut. A SQLException from getInternalDao is only logged.
	 */
	protected void addToCache(Class<T> clazz){

		try {
			((ModelObjectCache)this.getInternalDao().getObjectCache()).silentPut(clazz, _localStorageId, this.getTyped());
		} catch (SQLException e) {
			// Not expected to happen, so it is only logged.
			DpsLog.e(DpsLogCategory.DATABASE, e,"The was a problem adding an [%s] to the database cache", this);
		}

	}
	
	/**
	 * The lock only guards reading the field reference; callers get the live map, not a copy.
	 */
	public SignalingMap<String, Operation<?>> getCurrentOperations() {


		_readLock.lock();
		try {
			return _currentOperations;
		} finally {
			_readLock.unlock();
		}
	}

	public Operation<?> getCurrentStateChangingOperation() {
		return this._getCurrentStateChangingOperation();
	}

	protected Operation<?> _getCurrentStateChangingOperation() {		


		// Synchronizing on the flag lets one thread at a time run the load. getAndSet(true) marks
		// the load as done before it runs, so a failed load is not retried and the field keeps
		// what it held. If the lookup returns null, the item ends up with no current operation.
		synchronized (_haveLoadedCurrentStateChangingOperation) {
			// if we haven't yet loaded our current state changing operation from the database,
			// do so here.
			if (!_haveLoadedCurrentStateChangingOperation.getAndSet(true)) {
				// load operation from database
				try {
					if(_currentStateChangingOperation != null){
						// Replaces the id-only object with the stored operation, then makes this
						// item its owner and tracks it in _currentOperations like a registered
						// one.
						_currentStateChangingOperation = Operation.getOperationById(this, _currentStateChangingOperation.getId());
						// if its loaded, there needs to be a valid owner reference
						if (_currentStateChangingOperation != null) {
							_currentStateChangingOperation.setOwner(this);
							_currentOperations.put(_currentStateChangingOperation.getId(), _currentStateChangingOperation);
						}
					}
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE,  e, "Unable to load [%s] from the database", this);
				}
			}
		}
		_readLock.lock();
		try {
			return _currentStateChangingOperation;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	public void registerOperation(Operation<?> operation) {
		Queue<Object> old = null;
		List<PropertyChange<T>> changes = null;
		_writeLock.lock();
		try {
			old = this.getCalculatedPropertyValues();
			if (operation.isStateChanging() ){
				Operation<?> currentOperation = _getCurrentStateChangingOperation();
				// Another operation is refused only if it differs by equals and both ids differ.
				// For example, a current id "a" and a new id "b" throws, re-registering id "a"
				// passes, and a current operation with a null id never blocks.
				if(currentOperation != null && !currentOperation.equals(operation)  && currentOperation.getId()!= null && !currentOperation.getId().equals(operation.getId()) ){
					throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");		

				}


				// Reference check: registering the same instance again keeps the slot, sends no
				// change and skips the save, but the operation still gets the key below.
				if(_getCurrentStateChangingOperation() != operation){
					_currentStateChangingOperation = operation;
					_persisted.set(false);
					changes = PropertyChange.createList(this,"currentStateChangingOperation" , null, this._getCurrentStateChangingOperation());

				}

				operation.provideKey(modificationKey );
				// while we're locked, this is the first state change operation so we need to persist that fact
				if (changes != null) {
					// persist takes the read lock, so the executor thread waits until this write
					// lock is released and then saves the finished state.
					backgroundPersist();
				}

			}
			// Operations that do not change state are only tracked here; they get no key, trigger
			// no save and send no change.
			_currentOperations.put(operation.getId(), operation);

		} finally {
			_writeLock.unlock();
			if (changes != null) {
				changes.addAll(getCalculatedChanges(old));
				_changedSignal.dispatch(changes);
			}
		}


	}
	
	/**
	 * Runs persist on the injected executor. The FutureTask is not kept, so callers never wait for
	 * the save, and a SQLException is only logged.
	 */
	private void backgroundPersist() {
		FutureTask<Void> saveTask = new FutureTask<Void>(
				new Runnable() {
					@Override
					public void run() {
						try {
							persist();
						} catch (SQLException e) {
							DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", ContentImpl.this);
						}
					}
				}
				, null);
		
		_executor.execute(saveTask);
	}

	@Override
	public void operationComplete(Operation<?> operation) {
		Queue<Object> old = null;
		List<PropertyChange<T>> changes = null;

		// we need to hold the write lock to make this operation atomic
		_writeLock.lock();
		try {
			old = this.getCalculatedPropertyValues();
			_currentOperations.remove(operation.getId());
			// Identity comparison: only the exact instance held in the slot clears it.
			if (_getCurrentStateChangingOperation() == operation) {
				_currentStateChangingOperation = null;
				// changed something, so not persisted
				_persisted.set(false);

				// changed a state change operation, so to invalidate anyone looking at the model before it can update
				modificationKey = new ModificationKey();

				changes = PropertyChange.createList(this, "currentStateChangingOperation", operation , null);
			}
		}
		finally {
			_writeLock.unlock();
			if (changes != null) {

				changes.addAll(getCalculatedChanges(old));
				_changedSignal.dispatch(changes);
			}
		}	
		
		try {
			persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
		}
	}


	public int getCurrentServerVersion() {
		_readLock.lock();
		try {
			return _currentServerVersion;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * The key is checked before locking. Setting the server version to -1 makes canUpdate false,
	 * and a currentServerVersion change is dispatched every time, even when the version was
	 * already -1.
	 */
	public void markForDeletion( ModificationKey key) {
		boolean valid = validateKey(key);
		
		if (!valid) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		

		_writeLock.lock();
		Queue<Object> old = null;
		int oldServerVersion = _currentServerVersion;
		try {
			old = this.getCalculatedPropertyValues();
			_currentServerVersion = -1;
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
			List<PropertyChange<T>> changes = PropertyChange.createList(this, "currentServerVersion", oldServerVersion ,  _currentServerVersion);
			changes.addAll(getCalculatedChanges(old));
			_changedSignal.dispatch(changes);
		}
	}

	public int getInstalledVersion() {
		_readLock.lock();
		try {
			return _installedVersion;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isInstalled() {
		_readLock.lock();
		try {
			return _isInstalled;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean shouldPersist(){
		_readLock.lock();
		try{
			return _shouldPersist;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean canDownload() {
		// Asked before taking the read lock because it may load the current operation from the
		// database. Example: no current operation, not installed and installed version -1 gives
		// true; any state-changing operation in progress gives false.
		boolean newAllowed = this.isNewStateChangingOperationAllowed();
		boolean canDownload = false;
		
		_readLock.lock();
		try {
			if (newAllowed) {
				canDownload = (!_isInstalled) && (_installedVersion == -1);
			}
		} finally {
			_readLock.unlock();
		}
		
		return canDownload;
	}

	public boolean canArchive() {
		boolean canArchive = false;
		boolean newAllowed = this.isNewStateChangingOperationAllowed();
		_readLock.lock();
		try {
			if (newAllowed) {
				canArchive = _isInstalled;
			}
		} finally {
			_readLock.unlock();
		}
		
		return canArchive;
	}
	
	public boolean canUpdate() {
		boolean canUpdate = false;
		boolean newAllowed = this.isNewStateChangingOperationAllowed();
		_readLock.lock();
		try {
			if (newAllowed) {
				// Example: installed version 3 and server version 5 gives true; a server version
				// of -1 after markForDeletion, or an installed version of -1, gives false.
				canUpdate = (_installedVersion > -1)
						&& (_currentServerVersion != -1)
						&& (_installedVersion != _currentServerVersion);
			}
		} finally {
			_readLock.unlock();
		}
		
		return canUpdate;
	}
	
	/**
	 * Does nothing and dispatches nothing when the version is unchanged. Otherwise it records the
	 * change plus any derived changes and marks the item unsaved; it does not save, so a later
	 * persist call writes the value.
	 */
	public void setInstalledVersion(ModificationKey key, int installedVersion) {
		boolean valid = validateKey(key);

		if (!valid) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		Queue<Object> old = null;
		List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
		_writeLock.lock();
		
		try {
			if (_installedVersion != installedVersion) {
				
				old = this.getCalculatedPropertyValues();

				changes.add(new PropertyChange<T>(this, "installedVersion", 
						this._installedVersion, installedVersion));
				_installedVersion = installedVersion;
				_persisted.set(false);
				
				changes.addAll(getCalculatedChanges(old));
			}			
		} finally {
			_writeLock.unlock();
			if (changes.size() > 0) {
				_changedSignal.dispatch(changes);
			}			
		}


	}

	public void setInstalled(ModificationKey key, boolean installed) {
		boolean valid = validateKey(key);
		
		if (!valid) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		
		List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
		_writeLock.lock();
		try {
			if (_isInstalled != installed) {
				Queue<Object> old = this.getCalculatedPropertyValues();

				changes.add(new PropertyChange<T>(this, "isInstalled",
						this._isInstalled, installed));

				_isInstalled = installed;
				_persisted.set(false);

				changes.addAll(getCalculatedChanges(old));
			}
		} finally {
			_writeLock.unlock();
			if (changes.size() > 0) {
				_changedSignal.dispatch(changes);
			}
		}

	}
	
	public void setShouldPersist(ModificationKey key ,  boolean shouldPersist) {
		boolean valid = validateKey(key);
		
		if (!valid) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		
		// Compared before locking, and no change is dispatched for this field.
		if (_shouldPersist != shouldPersist) {

			_writeLock.lock();
			try {

				_shouldPersist = shouldPersist;
				_persisted.set(false);
			} finally {
				_writeLock.unlock();
			}
		}
	}

	

	public File getTempFile(ModificationKey key) throws IOException {
		_writeLock.lock();
		try {
			boolean valid = this.validateKey(key);
			if (!valid) {
				throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
			}
			// A new file is made when none is recorded or the recorded one has been deleted.
			// File.createTempFile creates it empty in the app cache directory with the local
			// storage id as prefix, and an IOException from it propagates. The new path is stored,
			// so the item is marked unsaved.
			if ((_tempFile == null) || (!_tempFile.exists())) {

				// get a location that makes sense
				Context c = MainApplication.getAppContext();
				File cacheRoot = c.getCacheDir();
				_tempFile = File.createTempFile(_localStorageId, "temp_folio", cacheRoot);
				_persisted.set(false);
			}		

			return _tempFile;
		} finally {
			_writeLock.unlock();

		}
	}


	/**
	 * Without a volume id, the root is built under the selected storage location on each call and
	 * not stored. With one, it is built once under that volume, stored and marked for saving. It
	 * returns null when the storage location or its directory is missing. Example: volume "v1" and
	 * id "abc" yields _fileUtils.createFile on v1's directory and "abc".
	 */
	public File getRoot() {
		// locks internally 
		File root = null;
		_writeLock.lock();
		try {
			if (_root == null) {
				File externalDir = null;
				if (_volumeId == null) {
					StorageLocation storage =  _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
					if (storage != null) { 
						externalDir = storage.getFile();
						if (externalDir != null) {
							// no volume chosen yet, so the root under the selected volume isn't kept
							return _fileUtils.createFile(externalDir, this.getLocalStorageId());
						}
					}
				} else {
					// we have a volume ID
					StorageLocation storage = _storageUtils.getLocation(_volumeId);
					if (storage != null) { 
						externalDir = storage.getFile();
						if (externalDir != null) {
							// the root is a volume and some - probably unique - local ID 
							_root = _fileUtils.createFile(externalDir, this.getLocalStorageId());
							_persisted.set(false);
						}
					}
				}

			}
			root = _root;
		} finally {
			_writeLock.unlock();
		}


		return root;
	}

	@Override
	public String getLocalStorageId() {
		_readLock.lock();
		try {
			return _localStorageId;
		} finally {
			_readLock.unlock();
		}
	}

	public void setVolumeId(ModificationKey key, String volumeId) {
		boolean valid = validateKey(key);
		
		if (!valid) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		
		_writeLock.lock();
		try {

			// Guava's null-safe equality check. Clearing _root makes getRoot rebuild it under the
			// new volume, and no change is dispatched.
			if (!Objects.equal(volumeId, _volumeId)) {
				_volumeId = volumeId;
				_root = null;
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}			

	}

	public String getVolumeId() {
		_readLock.lock();
		try {
			return _volumeId;
		} finally {
			_readLock.unlock();
		}
	}

	public Signal<List<PropertyChange<T>>> getChangedSignal() {
		return _changedSignal;
	}

	/**
	 * May trigger the lazy database load of the current operation.
	 */
	public boolean isNewStateChangingOperationAllowed() {

		return _getCurrentStateChangingOperation() == null;
	}

	/**
	 * Order matters: getCalculatedChanges pops the values as download, archive, update, so a new
	 * derived property must be added in both places at the same position.
	 */
	protected Queue<Object> getCalculatedPropertyValues() {
		// This is opportunity to make this more efficient. We could pre-calculate
		// count+types and store in array, reuse array for results. But with only
		// 3 calculated properties, that seems premature.
		Queue<Object> queue = new LinkedList<Object>();
		queue.add(this.canDownload());
		queue.add(this.canArchive());
		queue.add(this.canUpdate());
		return queue;
	}
	/**
	 * Pops the three old values in order and compares each with the current one; the
	 * Boolean-to-boolean comparison unboxes, so values are compared. Fewer than three values
	 * throws IllegalArgumentException. Example: if canDownload was true and registering a
	 * state-changing operation makes it false, the result holds one canDownload change from true
	 * to false.
	 */
	protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValues) {
		List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
		// go into the old values and generate changes
		// if the old value and the new value are the same, no change is generated
		
		
		if (oldValues.peek() != null){
			Object Oldcandownload;
			Boolean canDownload = (Boolean)(Oldcandownload = oldValues.remove());
			if ( canDownload!= canDownload() ){
				changes.add(new PropertyChange<T >(this, "canDownload", Oldcandownload , canDownload() ));
			}
		} else {
			throw new IllegalArgumentException("The provided oldValues appears to be malformed");
		}
		if (oldValues.peek() != null){
			Object OldCanArchive ;
			Boolean canArchive = (Boolean)(OldCanArchive = oldValues.remove());
			if ( canArchive!= canArchive() ){
				changes.add(new PropertyChange<T >(this, "canArchive", OldCanArchive , canArchive() ));
			}
		}else {
			throw new IllegalArgumentException("The provided oldValues appears to be malformed");
		}
		if (oldValues.peek()!= null){
			Object OldCanUpdate;
			Boolean canArchive = (Boolean)(OldCanUpdate = oldValues.remove());
			if ( canArchive!= canUpdate() ){
				changes.add(new PropertyChange<T >(this, "canUpdate" ,OldCanUpdate , canUpdate() ));
			}
		}else {
			throw new IllegalArgumentException("The provided oldValues appears to be malformed");
		}
		
		return changes;
	}

	/**
	 * Null maps to false for booleans and to -1 for numbers, the same defaults the fields use for
	 * unknown.
	 */
	protected boolean safeAssign(Boolean b) {
		return (b != null) ? b : false;
	}
	protected int safeAssign(Integer i) {
		return (i != null) ? i : -1;
	}
	protected long safeAssign(Long l) {
		return (l != null) ? l.longValue() : -1;
	}


	/**
	 * Identity check against the current key. This class only ever assigns new instances to it, so
	 * a null key fails, and a key replaced by operationComplete no longer matches.
	 */
	public boolean validateKey(ModificationKey key) {
		_readLock.lock();
		try {
			return key == modificationKey;
		} finally {
			_readLock.unlock();
		}
	}

	@SuppressWarnings("unchecked")
	private T getTyped() {
		return (T)this;
	}

	
	
	public void persist() throws SQLException {
		_readLock.lock();
		try {
			// getAndSet(true) lets only one caller write a pending change even under the shared
			// read lock. The flag is set before the write, so if createOrUpdate throws, the item
			// stays marked saved until the next change. After unpersist nothing is written.
			if ((!_persisted.getAndSet(true)) && !_unpersisted.get()) {
				Dao<T, String> dao = getInternalDao();
				dao.createOrUpdate(getTyped());
			}
		} finally {
			_readLock.unlock();
		}
	}
	
	public void unpersist() throws SQLException {
		_writeLock.lock();
		try {
			// Deletes the row only once. The persisted flag is then set, so later persist calls
			// write nothing, and _unpersisted also blocks them.
			if (!_unpersisted.getAndSet(true)) {
				Dao<T, String> dao = getInternalDao();
				dao.delete(getTyped());
				
				// mark as persisted so nothing writes this item back
				_persisted.set(true);
			}
		} finally {
			_writeLock.unlock();
		}		
	}
	
	/**
	 * Subclasses supply the DAO keyed by the String local storage id, used for saving, deleting
	 * and the object cache.
	 */
	protected abstract Dao<T, String> getInternalDao() throws SQLException;
}
