package com.ey.performance.android.library.operation;

import com.ey.performance.android.ViewerExceptionCode;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.library.operation.exceptions.OperationException;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.Section;
import com.ey.performance.android.persistence.PostConstruct;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.ModificationKey;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Operation is the base class for all operations within the app. An operation
 * is generally anything that can be performed asynchronously and as such are
 * generally used on file downloads and updates or disk access, etc.
 * 
 * @param <T>
 *            Indicates the type of progress reported by the operation
 */
public class Operation<T> implements PostConstruct, Runnable {

	/**
	 * Queries the database to extract an operation that corresponds to a given
	 * id.
	 * 
	 * @param id
	 *            A String representing the id of the operation.
	 * @return An Operation object extracted from the database, or null if none
	 *         exist.
	 * @throws SQLException
	 */
	public static Operation<?> getOperationById(OperationOwner owner, String id)
			throws SQLException {
		// Lookup order matters because the first table holding the id wins.
		Operation<?> operation = null;

		if (owner instanceof Folio) {
			operation = FolioDownload.getDao().queryForId(id);
			if (operation != null) {
				return operation;
			}

			operation = FolioUpdate.getDao().queryForId(id);
			if (operation != null) {
				return operation;
			}

			operation = FolioArchive.getDao().queryForId(id);
			if (operation != null) {
				return operation;
			}

			DpsLog
					.w(DpsLogCategory.DATABASE,
							"Unable to load Operation associated with Folio [%s]",
							id);
		} else if (owner instanceof Section) {
			operation = SectionDownload.getDao().queryForId(id);
			if (operation != null) {
				return operation;
			}

			operation = SectionUpdate.getDao().queryForId(id);
			if (operation != null) {
				return operation;
			}

			DpsLog
					.w(DpsLogCategory.DATABASE,
							"Unable to load Operation associated with Section [%s]",
							id);
		}

		// Also reached, without a warning, for a null owner or for an owner that is neither a
		// Folio nor a Section.
		return null;
	}

	@Inject
	BackgroundExecutor _executor;

	
	protected OperationOwner _owner;

	/* ============================ */
	/* = NON-SERIALIZED VARIABLES = */
	/* ============================ */

	/** A latch used to ignore new activities before completion */
	private CountDownLatch _latch = new CountDownLatch(1);

	/** A boolean to let us know if this has been started */
	protected AtomicBoolean _started = new AtomicBoolean(false);

	private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
	private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
	private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
	private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;

	@Inject
	SignalFactory _signalFactory;

	@Inject
	OperationManager _operationManager;

	/* ======================== */
	/* = DATABASE PERSISTENCE = */
	/* ======================== */
	private boolean _hasPostConstructed = false;

	/**
	 * This method signals that content has been loaded and handles registration
	 * with the operation manager.
	 */
	public void postConstruct() {
		_hasPostConstructed = true;

		if (isActive()) {
			// An operation found ACTIVE here is demoted to PAUSED, and no listener hears of it
			// because the state-change signal is not created yet.
			_state = OperationState.PAUSED;
		}
		_workDoneSignal = _signalFactory.createSignal();
		_removedSignal = _signalFactory.createSignal();
		_progressSignal = _signalFactory.createSignal();
		_stateChangeSignal = _signalFactory.createSignal();

		// Signals are created before registration so the manager never sees them null.
		_operationManager.registerOperation(this);
	}

	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}

	// Identifiers and Routing

	// A serialized ID representing this operation
	@DatabaseField(columnName = "id", id = true)
	private String _id = null;

	/**
	 * Sets the owner of this Operation.
	 * 
	 * @param owner
	 *            The OperationOwner object to be assigned.
	 */
	public void setOwner(OperationOwner owner) {
		// A null owner is ignored and any previous owner is kept.
		if (owner != null) {
			_owner = owner;
			_owner.registerOperation(this);
		}
	}

	// Operation status management

	/** An object used to lock operational properties of this object */
	private Object _stateLock = new Object();

	@DatabaseField(columnName = "state")
	// A serialized representation of the current state for this operation
	private OperationState _state = OperationState.INITIALIZED;

	// The error of a failed run; kept in memory only
	private Throwable _throwable = null;

	protected T _progress = null;

	@DatabaseField(columnName = "isCancelable")
	protected boolean _isCancelable = false;

	@DatabaseField(columnName = "isPausable")
	protected boolean _isPausable = false;

	@DatabaseField(columnName = "isDeterminate")
	protected boolean _isDeterminate = false;

	// Determines whether a failure ends the operation (cleanup and
	// completion) or leaves it to be retried.
	@DatabaseField(columnName = "isFailureTerminal")
	protected boolean _isFailureTerminal = true;

	protected ModificationKey _key = null;

	protected final Object _idLock = new Object();
	protected final Object _throwableLock = new Object();
	protected final Object _progressLock = new Object();

	protected final Object _isFailureTerminalLock = new Object();

	@DatabaseField(columnName = "isStateChanging")
	private boolean _isStateChanging;

	public Operation() {
	}

	protected Operation(boolean isStateChanging) {
		_isStateChanging = isStateChanging;
	}

	/**
	 * This method starts the task.
	 * 
	 * @param executor
	 *            The Executor object used to start the operation.
	 * 
	 * @throws DoubleStartException
	 */
	public void start(Executor executor) throws DoubleStartException {
		// getAndSet makes a second start fail even when two threads race.
		if (_started.getAndSet(true)) {
			throw new DoubleStartException(
					"An Operation can't be started more than once");
		} else {
			executor.execute(this);
		}
	}

	/**
	 * This is the main function that routes the execution of this operation
	 * (does some bookkeeping) and then calls {@code doWork} Errors from within
	 * doWork are reported through this function.
	 * 
	 * This is the function that needs to be Executed by an executor.
	 * 
	 */
	public void run() {

		// Allow other objects to track this in process.
		Thread currentThread = Thread.currentThread();
		String priorName = currentThread.getName();
		// Names the thread after the operation, for example "LoadPreview@1b2c3d", so it can be
		// spotted in thread dumps. The previous name is restored at the end of run.
		currentThread.setName(this.getClass().getSimpleName() + "@"
				+ Integer.toHexString(hashCode()));
		// Set here too so that triggerCompletion fires the work-done signal when run is called
		// directly instead of through start.
		_started.set(true);

		try {
			// Report the initial state of the operation (default =
			// INITIALIZED). Cancellation of this operation can occur before
			// this point, so don't set the state blindly.
			if (!compareAndSetState(OperationState.INITIALIZED,
					OperationState.ACTIVE)) {
				// Cancelled, suspended or paused before becoming active:
				// throw or wait accordingly.
				checkForInterruption();
			}

			// Wrap our operations here.
			doWork();

			// Report the state of the operation has been completed.
			if (!compareAndSetState(OperationState.ACTIVE,
					OperationState.COMPLETED)) {
				// This probably shouldn't happen but we'll check just in
				// case.
				checkForInterruption();
				compareAndSetState(OperationState.ACTIVE,
						OperationState.COMPLETED);
			}
		} catch (SuspensionException e) {
			// This handler must come before the CancellationException handler because
			// SuspensionException subclasses it.
			setState(OperationState.SUSPENDED);
		} catch (PausedException e) {
			// The operation stays PAUSED; resume starts the work again.
			_started.set(false);
			currentThread.setName(priorName);
			return;
		} catch (CancellationException e) {
			// On the off chance doWork didn't catch a cancellation
			setState(OperationState.CANCELLED);
		} catch (Throwable e) {
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
			synchronized (_throwableLock) {
				_throwable = e;
			}
			setState(OperationState.FAILED);
			// A non-terminal failure skips cleanUp so the operation can still be retried through
			// resume.
			if (isFailureTerminal()) {
				cleanUp();
			}
		}

		try {
			// This also resets _started, which is what lets resume restart the operation.
			triggerCompletion(false);
		} catch (OperationException e) {
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
		}

		currentThread.setName(priorName);
	}

	/**
	 * There are a variety of situations that cause an operation to "complete"
	 * (normal finish, error, cancelled). This function will report the
	 * completion to the owner and the operation manager.
	 * 
	 * @param force
	 *            true forces the operation to be reported as complete, false
	 *            skips reporting if the operation failed and the failure is
	 *            not terminal.
	 * @throws OperationException
	 */
	protected void triggerCompletion(boolean force) throws OperationException {
		// The work-done signal fires at most once per start. A latch already at zero while started
		// means completion was reported twice.
		if (_started.getAndSet(false)) {
			if (_latch.getCount() == 0) {
				throw new OperationException(
						ViewerExceptionCode.DOUBLE_COMPLETION,
						"triggerCompletion has already been called!");
			}

			_latch.countDown();
			_workDoneSignal.dispatch(this);
		}

		// Example: a FAILED run with isFailureTerminal false signals work done but is not removed
		// from the owner or the manager, so it stays retryable.
		if (force || getState() != OperationState.FAILED
				|| isFailureTerminal()) {
			_owner.operationComplete(this);
			_operationManager.operationComplete(this);
			_removedSignal.dispatch(this);
		}
	}

	public static class DoubleStartException extends Exception {
		private static final long serialVersionUID = 8758051277016709586L;

		public DoubleStartException(String message) {
			super(message);
		}
	}

	/**
	 * This is function does the work of the operation. It should should not
	 * implement it's own error handling. If an error occurs it should throw an
	 * Exception.
	 * @throws Throwable 
	 */
	protected void doWork() throws Throwable {
		// NOTE: This is very intentionally blank.

		// Unimplemented operations instances are pointless so a subclass should
		// always implement this.

		// This function does not define the work done by doWork. It merely
		// serves as a way to wrap operations while contained inside the base
		// class's run method.
	}

	/**
	 * This function checks if the operation was cancelled or paused, and then
	 * throws/waits accordingly.
	 * 
	 * @throws InterruptedException
	 */
	protected synchronized void checkForInterruption(
			boolean treatPausedAsException) throws InterruptedException {
		if (wasInterrupted()) {
			if (!isPaused()) {
				if (isCancelled()) {
					// Cancellation always runs cleanUp before the exception leaves.
					cleanUp();
					throw new CancellationException();
				} else {
					throw new SuspensionException();
				}
			} else {
				try {
					if (treatPausedAsException) {
						// PausedException is not an InterruptedException, so it passes through the
						// catch below unchanged.
						throw new PausedException();
					} else {
						waitForResume();
					}
				} catch (InterruptedException e) {
					// When woken by cancel or suspend, this turns the wake-up into the matching
					// exception. Any other interruption is rethrown.
					if (isCancelled()) {
						cleanUp();
						throw new CancellationException();
					} else if (isSuspended()) {
						throw new SuspensionException();
					} else {
						throw e;
					}
				}
			}
		}
	}

	protected void checkForInterruption() throws InterruptedException {
		checkForInterruption(false);
	}

	protected boolean wasInterrupted() {
		synchronized (_stateLock) {
			// Only these three states count as interruptions, so FAILED and COMPLETED do not.
			return (_state == OperationState.PAUSED
					|| _state == OperationState.CANCELLED || _state == OperationState.SUSPENDED);
		}
	}

	/**
	 * This function will halt execution until resume is called, or throw if
	 * the operation is cancelled or suspended meanwhile.
	 * 
	 * @throws InterruptedException
	 */
	protected void waitForResume() throws InterruptedException {
		// wait() requires the caller to hold this object's monitor, which the synchronized
		// checkForInterruption provides. resume, cancel and suspend wake it with notifyAll.
		while (getState() == OperationState.PAUSED) {
			wait();
			// The state is re-checked after every wake-up, while a resume leaves the loop through
			// the while test.
			synchronized (_stateLock) {
				if (_state == OperationState.CANCELLED
						|| _state == OperationState.SUSPENDED) {
					throw new InterruptedException(
							"Operation was halted via cancel or suspend");
				}
			}
		}
	}

	protected void updateProgress(T progress) {
		synchronized (_progressLock) {
			setProgress(progress);
			// Nothing is dispatched before postConstruct, while the signal is still null.
			if (_progressSignal != null) {
				_progressSignal.dispatch(this);
			}
		}
	}

	protected void setProgress(T progress) {
		synchronized (_progressLock) {
			_progress = progress;
		}
	}

	/**
	 * If the work of this operation has failed and the client chooses not to
	 * retry, this cleanup operation can be called to do additional work to the
	 * degree needed to produce a stable state (all Uploads complete or failed
	 * for example).
	 * 
	 */
	protected void cleanUp() {

	}

	/**
	 * This function compares against an existing state value and mutates the
	 * state if it matches
	 * 
	 * @param expect
	 * @param state
	 * @return true if the state was changed
	 */
	public boolean compareAndSetState(OperationState expect,
			OperationState state) {
		synchronized (_stateLock) {
			// The check and the set happen in one lock hold, and setState re-enters the same lock.
			if (_state.equals(expect)) {
				setState(state);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * This function pauses the operation. This is a user initiated request as
	 * such if the operation cannot be paused we just ignore it.
	 * 
	 * @return The status of the pause
	 */
	public boolean pause() {
		synchronized (_stateLock) {
			// Pausing when already paused, we'll just say that, sure, that
			// worked out ok.
			if (_state.equals(OperationState.PAUSED)) {
				// Repeated pause requests succeed without firing a state change.
				return true;
			}

			// Either this can't be paused or is no longer running
			if (!_isPausable) {
				return false;
			}
			// Only INITIALIZED or ACTIVE operations can pause. Finished, failed, cancelled or
			// suspended ones refuse.
			if (!_state.equals(OperationState.ACTIVE)
					&& !_state.equals(OperationState.INITIALIZED)) {
				return false;
			}

			setState(OperationState.PAUSED);
			return true;
		}
	}

	/**
	 * This function resumes an operation that was previously paused. If
	 * operation was paused or running notifies the threads waiting on this to
	 * come back online.
	 * 
	 * @return The status of the resume
	 */
	public boolean resume() {
		boolean result;
		// The lock order is this object first, then _stateLock. notifyAll needs this object's
		// monitor to wake a thread in waitForResume.
		synchronized (this) {
			synchronized (_stateLock) {
				if (_state.equals(OperationState.PAUSED)) {
					setState(OperationState.ACTIVE);
					notifyAll();
					result = true;
				} else {
					result = false;
				}
			}
		}

		// Check to see if we're already started or if we've made ourselves
		// restartable
		if (!_started.get()) {
			// Not being started means no run is in progress, for example after a completed run or
			// a non-terminal failed one. The fresh latch lets the next completion count down
			// again.
			try {
				setState(OperationState.ACTIVE);
				// Reset our error and latch
				_throwable = null;
				_latch = new CountDownLatch(1);

				start(_executor);
				result = true;
			} catch (DoubleStartException e) {
				DpsLog
						.w(DpsLogCategory.OPERATIONS,
								e,
								"Tried to start this operation [%s], but it was already started.",
								this);
			}
		}

		return result;
	}

	// Aborting an operation
	/**
	 * This function cancels an operation. If the operation cannot be cancelled,
	 * we just ignore it and return false.
	 * 
	 * @see Operation#_isCancelable
	 * 
	 * @return The status of the abort
	 */
	public boolean cancel() {
		// Either this can't be cancelled or is no longer running. This function
		// needs to return true if the operation remains in a "cancelled" state.
		if (!_isCancelable) {
			return false;
		}

		boolean wasFailed;
		boolean wasCancelled;

		synchronized (_stateLock) {
			// Both flags are read in the same lock hold as the state change, so only the first
			// cancel performs the cleanup below.
			wasFailed = _state == OperationState.FAILED;
			wasCancelled = _state == OperationState.CANCELLED;
			if (_state == OperationState.COMPLETED) {
				return false;
			}
			setState(OperationState.CANCELLED);
		}

		if ((!_started.get() || wasFailed) && !wasCancelled) {
			// If this operation hasn't started or has failed, it can't reach
			// completion on its own.
			cleanUp();

			try {
				// Completion is forced because a FAILED, non-terminal operation would otherwise
				// not be removed.
				triggerCompletion(true);
			} catch (OperationException e) {
				DpsLog.e(DpsLogCategory.OPERATIONS, e);
			}
		} else {
			// This probably was interrupted while downloading,
			// tap waiters to stop them
			synchronized (this) {
				// Wakes a thread paused in waitForResume so that it sees CANCELLED and throws.
				notifyAll();
			}
		}

		return true;
	}

	public boolean suspend() {
		// Suspension always succeeds, whatever the current state.
		setState(OperationState.SUSPENDED);

		synchronized (this) {
			notifyAll();
		}

		if (_started.get()) {
			// A running operation reports its own completion when it stops.
			return true;
		}

		// Operate on a separate thread so we don't suspend the calling thread
		_executor.execute(new Runnable() {
			public void run() {
				// For suspension, we always force this work to completion.
				try {
					triggerCompletion(true);
				} catch (OperationException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e);
				}
			}
		});

		return true;
	}

	/**
	 * Returns the unique ID representing this operation.
	 * 
	 * @return A unique string representing this operation
	 */
	public String getId() {
		synchronized (_idLock) {
			return _id;
		}
	}

	public void setId(String id) {
		synchronized (_idLock) {
			_id = id;
		}
	}

	/**
	 * Retrieves the owner of this Operation.
	 * 
	 * @return The OperationOwner object that has been assigned to this
	 *         Operation
	 */
	public OperationOwner getOwner() {
		return _owner;
	}

	/**
	 * Get the state of this operation
	 * 
	 * @return The state of this object
	 */
	public OperationState getState() {
		synchronized (_stateLock) {
			return _state;
		}
	}

	/**
	 * Function to set the state
	 * 
	 * @param state
	 * @returns the previous state of the operation
	 */
	protected OperationState setState(OperationState state) {
		synchronized (_stateLock) {
			OperationState previousState = _state;
			// Setting the same state again changes nothing and dispatches nothing. Listeners run
			// while _stateLock is held.
			if (!_state.equals(state)) {
				_state = state;
				if (_stateChangeSignal != null) {
					_stateChangeSignal.dispatch(this);
				}
			}
			// Returns the state from before the call, even when it is unchanged.
			return previousState;
		}
	}

	public boolean isActive() {
		return getState() == OperationState.ACTIVE;
	}

	public boolean isCancelled() {
		return getState() == OperationState.CANCELLED;
	}

	public boolean isPaused() {
		return getState() == OperationState.PAUSED;
	}

	public boolean isSuspended() {
		return getState() == OperationState.SUSPENDED;
	}

	/**
	 * This depends on OperationState declaration order, so COMPLETED and every constant declared
	 * after it count as done.
	 */
	public boolean isDone() {
		// Instances where the completion signal needs to be triggered instead
		// of this running out are cancellations and Suspensions.
		return getState().compareTo(OperationState.COMPLETED) >= 0;
	}

	public boolean isCancelable() {
		return _isCancelable;
	}

	public boolean isPausable() {
		return _isPausable;
	}

	public boolean isDeterminate() {
		return _isDeterminate;
	}

	public boolean isFailureTerminal() {
		synchronized (_isFailureTerminalLock) {
			return _isFailureTerminal;
		}
	}

	/**
	 * Get the current progress of this operation, if this call returns null the
	 * operation doesn't have any progress update implementations (it may still
	 * be running).
	 * 
	 * @return The current progress of this operation or null if the operation
	 *         doesn't generate progress.
	 */
	public T getProgress() {
		synchronized (_progressLock) {
			return _progress;
		}
	}

	/**
	 * Returns details about an error when the operation is in the failure
	 * state.
	 * 
	 * @return A Throwable object indicating the error or NULL if there is no
	 *         error
	 */
	public Throwable getThrowable() {
		synchronized (_throwableLock) {
			return _throwable;
		}
	}

	/** @returns whether this operation is changing the state of the flow */
	public boolean isStateChanging() {
		return _isStateChanging;
	}

	public Signal<Operation<T>> getWorkDoneSignal() {
		return _workDoneSignal;
	}

	public Signal<Operation<T>> getStateChangeSignal() {
		return _stateChangeSignal;
	}

	public Signal<Operation<T>> getRemovedSignal() {
		return _removedSignal;
	}

	public Signal<Operation<T>> getProgressSignal() {
		return _progressSignal;
	}

	public static class SuspensionException extends CancellationException {
		private static final long serialVersionUID = 1L;
	}

	public static class PausedException extends CancellationException {
		private static final long serialVersionUID = 1L;
	}

	public void provideKey(ModificationKey key) {
		_key = key;
	}
}
