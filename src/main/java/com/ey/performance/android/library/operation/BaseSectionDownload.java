/*
 * Downloads all folio parts of one section as a single operation that can be paused, resumed,
 * cancelled and suspended. doWork queues the uninstalled parts, then loops: processQueue moves
 * parts into a bounded active collection and starts or adopts their part operations, and the
 * worker waits until the part-done handler records the result, re-queues failures and wakes it.
 * Part progress reaches a shared per-content map that turns absolute part figures into
 * section-wide deltas. Queue contents are serialized into a database column and lazily restored on
 * first access, and the section fails once any part has failed twice.
 */
package com.ey.performance.android.library.operation;

import android.util.Base64;

import com.ey.performance.android.ViewerExceptionCode;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.library.operation.exceptions.OperationException;
import com.ey.performance.android.library.operation.exceptions.PartDownloadException;
import com.ey.performance.android.library.operation.exceptions.SectionDownloadException;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Content;
import com.ey.performance.android.model.FolioPart;
import com.ey.performance.android.model.OtherFolioPart;
import com.ey.performance.android.model.Section;
import com.ey.performance.android.model.vo.DownloadPriority;
import com.ey.performance.android.persistence.Persistable;
import com.ey.performance.android.persistence.PersistenceManager;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.signal.collection.SignalingMap;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public abstract class BaseSectionDownload<T>
   extends Operation<BaseSectionDownload.Progress>
   implements Persistable
{
   // ************************************************************************************************
   // INNER CLASSES
   // ************************************************************************************************

   public static class Progress
      extends PartDownload.Progress
   {
      /**
       * A lazy in-memory mapping of each part Content to its latest progress. It is static so that
       * all section downloads share the same part progress values.
       */
      protected static final Map<Content<?>, PartDownload.Progress> _partProgressMap = new ConcurrentHashMap<>();
      protected Section _section;

      /**
       * The byte counters start at zero, and the creators that need other values,
       * createQueuesAndProgress and clone, set them directly afterwards.
       */
      public Progress(Section section, long totalBytes)
      {
         super(totalBytes, null);
         _section = section;
      }

      /**
       * This method updates the progress by keeping track of the progress values for the
       * parts as they come in and updating the progress as a whole based on the part progresses.
       * In the case that some or all of the part's download progresses decrease then we account
       * for the decrease by just subtracting the previous part progress value from the new part
       * progress value.  In the case that a part's download progress has increased then we adjust normally.
       *
       * @param partProgress the latest progress of a part
       * @return this progress
       */
      protected synchronized Progress updateWith(PartDownload.Progress partProgress)
      {
         PartDownload.Progress prgDownload = partProgress;
         // This is the last snapshot stored for the part's content; when there is none, this is
         // the first report and its full values count as new bytes.
         PartDownload.Progress prevPartProgress = _partProgressMap.get(prgDownload.getContent());
         long bytesDownloaded = prgDownload.getBytesDownloaded();
         long bytesValidated = prgDownload.getBytesValidated();
         long bytesExtracted = prgDownload.getBytesExtracted();

         // If there was a previous part progress then subtract those values first since we are
         // replacing them with the newly provided values.
         if (prevPartProgress != null)
         {
            // Worked example: a stored snapshot with 300 bytes downloaded and a new report of 500
            // add only 200 to the section total, while a new report of 250 gives -50 and lowers
            // the total.
            bytesDownloaded -= prevPartProgress.getBytesDownloaded();
            bytesValidated -= prevPartProgress.getBytesValidated();
            bytesExtracted -= prevPartProgress.getBytesExtracted();
         }

         // If the bytes downloaded has decreased then log it.
         if (bytesDownloaded < 0)
         {
            DpsLog.i(DpsLogCategory.DOWNLOAD,
               "Progress for part [%s] is decreasing from %d to %d",
               prgDownload.getContent(), prevPartProgress.getBytesDownloaded(), bytesDownloaded);
         }

         // The stored clone becomes the baseline for the next delta. Because the map is static,
         // when one part reports to two section downloads, whichever calls updateWith first takes
         // the whole delta and the other sees zero.
         _partProgressMap.put(prgDownload.getContent(), prgDownload.clone());
         // These adds happen under this method's monitor, so concurrent part reports cannot
         // interleave their read-modify-write of the counters.
         _bytesDownloaded += bytesDownloaded;
         _bytesValidated += bytesValidated;
         _bytesExtracted += bytesExtracted;

         return this;
      }

      @Override
      public Progress clone()
      {
         // Only the section, the total and the three counters are copied; the part map is static
         // and is shared rather than copied.
         Progress other = new Progress(_section, _totalBytes);
         other._bytesDownloaded = _bytesDownloaded;
         other._bytesValidated = _bytesValidated;
         other._bytesExtracted = _bytesExtracted;
         return other;
      }
   }

   /**
    * Orders the download queue so that poll returns the most urgent part first, with a negative
    * result meaning a goes before b.
    */
   private final class FolioPartComparator
      implements Comparator<FolioPart<?>>
   {
      @Override
      public int compare(FolioPart<?> a, FolioPart<?> b)
      {
         int result = 0; // assume they are equal

         if (a != b)
         {
            // Null parts sort after every non-null part.
            if (a == null)
            {
               result = 1;
            }
            else if (b == null)
            {
               result = -1;
            }
            else if (a == _prioritizedArticle)
            {
               // Matching the prioritized article by identity wins over every later rule.
               result = -1;
            }
            else if (b == _prioritizedArticle)
            {
               result = 1;
            }
            else
            {
               DownloadPriority priorityA = a.getDownloadPriority();
               DownloadPriority priorityB = b.getDownloadPriority();

               // At this point a higher DownloadPriority ordinal goes first.
               if (priorityA.ordinal() > priorityB.ordinal())
               {
                  result = -1;
               }
               else if (priorityA.ordinal() < priorityB.ordinal())
               {
                  result = 1;
               }
               else if (a instanceof OtherFolioPart &&
                  !(b instanceof OtherFolioPart))
               {
                  // At equal priority, OtherFolioPart instances come before all other parts, and
                  // two of them compare as equal.
                  result = -1;
               }
               else if (!(a instanceof OtherFolioPart) &&
                  b instanceof OtherFolioPart)
               {
                  result = 1;
               }
               else if (a instanceof OtherFolioPart &&
                  b instanceof OtherFolioPart)
               {
                  // Two other parts are treated as equal.
               }
               else
               {

                  // The remaining parts are ordered by article index around a target: the
                  // prioritized article's index, or 0 when none is set. Non-article parts get
                  // Integer.MAX_VALUE and so land at the far end of the indexes above the target.
                  int targetIndex = (_prioritizedArticle != null) ? _prioritizedArticle.getIndex() : 0;
                  int indexA = (a instanceof Article) ? ((Article)a).getIndex() : Integer.MAX_VALUE;
                  int indexB = (b instanceof Article) ? ((Article)b).getIndex() : Integer.MAX_VALUE;

                  // The target comes first, then indexes above it in ascending order, then indexes
                  // below it in descending order. With target 5, the indexes 3, 7, 1, 5, 6 come
                  // out as 5, 6, 7, 3, 1; two equal indexes compare as 0.
                  if (indexA == targetIndex)
                  {
                     result = -1;
                  }
                  else if (indexB == targetIndex)
                  {
                     result = 1;
                  }
                  else if (indexA >= targetIndex && indexB < targetIndex)
                  {
                     result = -1;
                  }
                  else if (indexB >= targetIndex && indexA < targetIndex)
                  {
                     result = 1;
                  }
                  else if (indexA > targetIndex && indexB > targetIndex)
                  {
                     if (indexA < indexB)
                     {
                        result = -1;
                     }
                     else if (indexB < indexA)
                     {
                        result = 1;
                     }
                  }
                  else if (indexA < targetIndex && indexB < targetIndex)
                  {
                     if (indexA > indexB)
                     {
                        result = -1;
                     }
                     else if (indexB > indexA)
                     {
                        result = 1;
                     }
                  }
               }
            }
         }

         return result;
      }
   }

   /**
    * Holds, for one part, its latest failed operation and how often it has failed. The count
    * starts at 1 because an entry is only created on a first failure.
    */
   private class OperationFailure
   {
      public Operation<PartDownload.Progress> lastFailedOperation;
      public int numberOfFailures = 1;
   }

   // ************************************************************************************************
   // FIELDS
   // ************************************************************************************************

   @Inject
   PersistenceUtils _persistenceUtils;

   @Inject
   OperationFactory _operationFactory;

   @Inject
   BackgroundExecutor _executor;

   @Inject
   SignalFactory _signalFactory;

   @Inject
   FolioViewModel _folioViewModel;

   @Inject
   static PersistenceManager _persistenceManager;

   /**
    * This is the concurrency cap read by processQueue. The capacity of the active collection is
    * taken from it once, in the constructor, so later changes to this field never resize that
    * collection.
    */
   protected int NUM_SIMULTANEOUS_PART_DOWNLOADS = 4;

   /**
    * Reports are ignored unless this section is ACTIVE. Because the map baseline is then left
    * untouched, the skipped bytes come back in the next delta that is processed.
    */
   protected Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
   {
      @Override
      public void onDispatch(Operation<PartDownload.Progress> operation)
      {
         if (getState() == OperationState.ACTIVE)
         {
            synchronized (_progressLock)
            {
               // getProgress may build the progress lazily here, and the updated object is then
               // published through updateProgress while still under _progressLock.
               updateProgress(getProgress().updateWith(operation.getProgress()));
            }
         }
      }
   };

   /**
    * Runs when a part operation is removed, whatever its outcome; the parameter is that part
    * operation, not only failed ones.
    */
   protected Signal.Handler<Operation<PartDownload.Progress>> _partDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
   {
      @Override
      public void onDispatch(Operation<PartDownload.Progress> lastFailedOperation)
      {
         synchronized (_workLock)
         {
            // After this section is cancelled, only bookkeeping is done: the part leaves the
            // active collection and the waiting worker is woken. Nothing is persisted, and
            // notifyOthersPartDone is not called.
            if (getState() == OperationState.CANCELLED)
            {
               synchronized (_activeDownloads)
               {
                  if (_activeDownloads.remove(((PartDownload)lastFailedOperation).getPart()))
                  {
                     // Start the next one...
                     doMoreWork();
                  }
               }
               return;
            }

            // A suspended part is not removed from the active collection below, so it stays there
            // for a later resume.
            boolean suspended = lastFailedOperation.getState().equals(OperationState.SUSPENDED);
            // Detaching both handlers stops further signals from an operation that has finished
            // with this section.
            lastFailedOperation.getProgressSignal().remove(_partProgressHandler);
            lastFailedOperation.getRemovedSignal().remove(_partDoneHandler);
            // The operation's owner is cast to FolioPart and used as the key in the queue, the
            // active collection and the failure map.
            FolioPart<?> key = (FolioPart<?>)lastFailedOperation.getOwner();
            boolean success = false;

            // Only FAILED counts as a failure; every other end state, SUSPENDED included, takes
            // the success path and clears the part's failure record.
            if (lastFailedOperation.getState() == OperationState.FAILED)
            {
               success = false;
            }
            else
            {
               success = true;
            }

            // When the prioritized article finishes, the cap is set back to 4.
            if (key == _prioritizedArticle)
            {
               NUM_SIMULTANEOUS_PART_DOWNLOADS = 4;
            }

            // A first failure creates an entry with count 1, and the next failure of the same part
            // raises it to 2, which sectionConsideredFailed treats as fatal for the section.
            if (!success)
            {
               OperationFailure failure = _failedParts.get(key);

               if (failure == null)
               {
                  failure = new OperationFailure();
                  failure.lastFailedOperation = lastFailedOperation;
                  _failedParts.put(key, failure);
               }
               else
               {
                  failure.lastFailedOperation = lastFailedOperation;
                  failure.numberOfFailures++;
               }
            }
            else
            {
               _failedParts.remove(key);
            }

            synchronized (_activeDownloads)
            {
               if (!success)
               {
                  // A failed part goes back into the priority queue, where the comparator decides
                  // when it is retried.
                  _downloadQueue.add(key);
               }
               else
               {
                  DpsLog.d(DpsLogCategory.DOWNLOAD, "Part(%s) download completed.", key);
               }

               // Removing the part frees a slot, and doMoreWork wakes doWork so processQueue can
               // fill that slot.
               if (!suspended && _activeDownloads.remove(key))
               {
                  // Start the next one...
                  doMoreWork();
               }
               else
               {
                  String message = "PartDownload completed but was unable to be removed from activeDownload collection.";
                  DpsLog.e(DpsLogCategory.DOWNLOAD, message);
               }
            }

         }

         // The queue state is saved after each part finishes, but not after a part is cancelled or
         // suspended.
         if (lastFailedOperation.getState() != OperationState.CANCELLED &&
             lastFailedOperation.getState() != OperationState.SUSPENDED)
         {
            try
            {
               persist();
            }
            catch (SQLException e)
            {
               DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem persisting the sectiondownload [%s]", this);
            }
         }

         notifyOthersPartDone();
      }
   };

   /**
    * Called at the end of each part-done dispatch unless the section itself is cancelled. This
    * version does nothing, so subclasses can override it to react.
    */
   protected void notifyOthersPartDone()
   {

   }

   // ************************************************************************************************
   // PROPERTIES
   // ************************************************************************************************

   @DatabaseField(columnName = "serializedPersistenceData")
   protected String _serializedPersistenceData;
   /**
    * Makes the createOrUpdate in persist and the delete in unpersist run one at a time, since both
    * run as background tasks.
    */
   private final Object _persistenceLock = new Object();
   /**
    * While this is false, _getSection refetches the section from the database by its local storage
    * id.
    */
   protected AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
   /**
    * getAndSet in unpersist lets the delete be queued only once and keeps persist from writing
    * afterwards.
    */
   protected AtomicBoolean _unpersisted = new AtomicBoolean(false); // set once the database entry has been removed
   /**
    * Holds the parts waiting to download, in FolioPartComparator order; access goes through its
    * own monitor.
    */
   protected final PriorityQueue<FolioPart<?>> _downloadQueue;
   /**
    * Holds the parts whose part operation is running or pending. The collection is bounded by the
    * cap taken at construction, and most access happens under its monitor.
    */
   protected final Collection<FolioPart<?>> _activeDownloads;
   /**
    * Maps each part to its failure record. The map is only changed under _workLock, by the
    * part-done handler and by resume.
    */
   private final Map<FolioPart<?>, OperationFailure> _failedParts = new HashMap<FolioPart<?>, OperationFailure>();
   /**
    * When this is set, the article is polled before every other part and its index becomes the
    * pivot used to order the other articles.
    */
   protected Article _prioritizedArticle = null;
   /**
    * Whether the queues have been restored from the serialized persistence data.
    */
   private final AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);

   @DatabaseField(columnName = "sectionId", foreign = true)
   private Section _section;

   /**
    * This is the monitor that doWork waits on and doMoreWork notifies; it also guards changes to
    * _failedParts.
    */
   private final Object _workLock = new Object();

   // ************************************************************************************************
   // CONSTRUCTOR
   // ************************************************************************************************

   BaseSectionDownload()
   {
      super(true);
      // These flags are read by the Operation base. Because failure is not terminal,
      // triggerCompletion keeps the saved row when the section fails.
      _isCancelable = true;
      _isPausable = true;
      _isDeterminate = true;
      _isFailureTerminal = false;
      // The initial capacity of 100 is only a sizing hint, since PriorityQueue grows past it.
      _downloadQueue = new PriorityQueue<FolioPart<?>>(100, new FolioPartComparator());
      // This uses the value 4, so the ArrayBlockingQueue holds at most four parts and add throws
      // IllegalStateException once it is full.
      _activeDownloads = new ArrayBlockingQueue<FolioPart<?>>(NUM_SIMULTANEOUS_PART_DOWNLOADS);
   }

   // ************************************************************************************************
   // PUBLIC API
   // ************************************************************************************************

   @Override
   public Progress getProgress()
   {
      // On first access this builds the queues and the progress from the current part states.
      // createQueuesAndProgress stores the new progress through updateProgress, and the getter
      // then reads it back from super.
      synchronized (_progressLock)
      {
         if (super.getProgress() == null)
         {
            // Build the queues and the initial progress lazily
            createQueuesAndProgress();
            // Attach the section to the newly created progress.
            ((Progress) super.getProgress())._section = _getSection();
         }
         return (Progress)super.getProgress();
      }
   }

   @Override
   public boolean pause()
   {
      boolean success = false;
      // The active part operations are paused only when the base class accepts the pause.
      if (super.pause())
      {
         DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] SectionDownload w/ id: %s, %d active part", getId(), _activeDownloads.size());

         // Now that the public api is blocked, go through the active downloads and pause them...
         synchronized (_activeDownloads)
         {
            Iterator<FolioPart<?>> itrActiveDnwlds = _activeDownloads.iterator();

            while (itrActiveDnwlds.hasNext())
            {
               FolioPart<?> folioPart = itrActiveDnwlds.next();
               Operation<?> op = folioPart.getCurrentStateChangingOperation();
               if (op != null)
               {
                  op.pause();
               }
            }
         }

         success = true;
         // The queue state is written only if this operation has already started.
         persistIfStarted();
      }
      return success;
   }

   @Override
   public boolean resume()
   {
      boolean success;
      if (super.resume())
      {
         synchronized (_workLock)
         {
            // Clearing the failure records gives every part a fresh failure count after a resume.
            _failedParts.clear();
         }

         synchronized (_activeDownloads)
         {
            // Each active part is dropped if it is already installed, started anew if it has no
            // operation, or re-watched and resumed otherwise.
            for (FolioPart<?> key : _getActiveDownloads())
            {
               // Verify to make sure it wasn't complete... this is checked
               // on insertion into active downloads but sometimes things can change during a pause.
               if (!key.isInstalled())
               {
                  Operation<?> pd = key.getCurrentStateChangingOperation();
                  if (pd == null)
                  {
                     // Technically this shouldn't normally happen... technically...
                     startDownload(key);
                  }
                  else
                  {
                     // The progress and done handlers are attached again so the resumed operation
                     // reports to this section.
                     watchOperation(pd);
                     pd.resume();
                  }
               }
               else
               {
                  // It's complete, so go ahead and remove it from the active downloads...
                  _getActiveDownloads().remove(key);
               }
            }
         }

         success = true;
         persistIfStarted();

         // This wakes the worker so processQueue can refill any slots freed above.
         doMoreWork();
      }
      else
      {
         success = false;
      }

      return success;
   }

   @Override
   public boolean cancel()
   {
      boolean success = false;
      if (super.cancel())
      {
         // Now that the public api is blocked, go through the active downloads and cancel them...
         synchronized (_activeDownloads)
         {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[CANCEL] SectionDownload w/ id: %s, %d active part", getId(), _activeDownloads.size());
            // Each active part's operation is cancelled, and the part-done handler then removes
            // the part and wakes the worker.
            for (FolioPart<?> key : _activeDownloads)
            {
               Operation<?> pd = key.getCurrentStateChangingOperation();
               if (pd != null)
               {
                  pd.cancel();
               }
            }

            success = true;
         }
      }

      return success;
   }

   @Override
   public boolean suspend()
   {
      boolean success = false;
      if (super.suspend())
      {
         // Now that the public api is blocked, go through the active downloads and suspend them...
         synchronized (_activeDownloads)
         {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[SUSPEND] SectionDownload w/ id: %s, %d active part", getId(), _activeDownloads.size());

            // Each active part's operation is suspended, and the part-done handler then leaves the
            // part in the active collection.
            for (FolioPart<?> key : _activeDownloads)
            {
               Operation<?> pd = key.getCurrentStateChangingOperation();
               if (pd != null)
               {
                  pd.suspend();
               }
            }
            success = true;
         }
      }
      return success;
   }

   @Override
   public void doWork()
      throws Throwable
   {
      // Start by doing a validation check on the section present
      if ((getSection()) == null)
      {
         throw new IllegalStateException("setSection was never called for SectionDownload");
      }

      // Next, make sure the queues and progress are initialized...
      if (_getDownloadQueue().size() == 0 && _activeDownloads.size() == 0)
      {
         // _getDownloadQueue first restores any serialized queues, so the queues are rebuilt from
         // the section's parts only when nothing was restored.
         createQueuesAndProgress();
      }

      // This is a subclass hook that runs once, before any part is started.
      preDownloadSection();

      // The loop ends only when both collections are empty. Each pass fills free slots, waits for
      // a part to finish, and then checks for interruption and failure.
      while (true)
      {
         // Technically if the downloadQueue and active downloads are both empty then we should be done with all the work!
         synchronized (_activeDownloads)
         {
            // The lock order is _activeDownloads before _downloadQueue, the same as in persist and
            // loadSerializedPersistenceData.
            synchronized (_downloadQueue)
            {
               if (_downloadQueue.size() == 0 && _activeDownloads.size() == 0)
               {
                  break;
               }
            }
         }

         synchronized (_workLock)
         {
            // processQueue takes _workLock again, which works because Java monitors are reentrant.
            processQueue();

            if (_getActiveDownloads().size() > 0)
            {
               // wait releases _workLock so the part-done handler can take it and notify. A wakeup
               // with nothing done just repeats the loop's checks.
               _workLock.wait();
            }
         }

         // Now that we're not waiting, check for interruptions.
         checkForInterruption();

         // Then check to see if the section has failed before looking for new parts to download.
         checkForFailure();
      }

      // This is reached only once every part is handled, and it marks the section installed for
      // this operation's key.
      _getSection().setInstalled(_key, true);
   }

   public void setSection(Section s)
   {
      // Setting the flag keeps _getSection from refetching, and the section becomes the owner of
      // this operation.
      _section = s;
      _haveLoadedSection.set(true);
      setOwner(_section);
   }

   public Section getSection()
   {
      return _getSection();
   }

   public void persist()
      throws SQLException
   {
      // After unpersist has run, nothing is written. The write is done by a background task, so
      // this method returns before the row is stored.
      if (!_unpersisted.get())
      {
         _executor.execute(new Runnable()
         {
            @Override
            public void run()
            {
               synchronized (_activeDownloads)
               {
                  synchronized (_downloadQueue)
                  {
                     // Empty queues are not written, so the row keeps its last snapshot.
                     if (_getDownloadQueue().size() > 0 || _activeDownloads.size() > 0)
                     {
                        DpsLog.d(
                           DpsLogCategory.DOWNLOAD,
                           "now persisting PartDownload w/id: %s and section: %s",
                           getId(), getSection());

                        // The order matters: index 0 is the waiting queue and index 1 the active
                        // collection, the same order loadSerializedPersistenceData reads them
                        // back.
                        List<Collection<FolioPart<?>>> collectionsList = new ArrayList<Collection<FolioPart<?>>>(2);

                        collectionsList.add(0, _downloadQueue);
                        collectionsList.add(1, _activeDownloads);
                        try
                        {
                           // If serialization fails, the previous string stays in the field and
                           // the row is still written with it.
                           _serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(
                              collectionsList);
                        }
                        catch (IOException e)
                        {
                           DpsLog.e(
                              DpsLogCategory.DOWNLOAD,
                              e, "There was a problem serializing the FolioPart collections for sectiondownload [%s]",
                              BaseSectionDownload.this);
                        }

                        // Serialize database writes with unpersist().
                        synchronized (_persistenceLock)
                        {
                           try
                           {
                              // The cast to T relies on getInternalDao returning the DAO for this
                              // subclass's own type.
                              getInternalDao().createOrUpdate((T)BaseSectionDownload.this);
                           }
                           catch (SQLException e)
                           {
                              DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist SectionDownload.");
                           }
                        }
                     }
                  }
               }
            }
         });
      }
   }

   public void unpersist()
      throws SQLException
   {
      // getAndSet queues the delete at most once, however many times unpersist is called.
      if (!_unpersisted.getAndSet(true))
      {
         _executor.execute(new Runnable()
         {
            @Override
            public void run()
            {
               synchronized (_persistenceLock)
               {
                  try
                  {
                     getInternalDao().delete((T)BaseSectionDownload.this);
                  }
                  catch (SQLException e)
                  {
                     DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist SectionDownload.");
                  }
               }
            }
         });
      }
   }

   // ************************************************************************************************
   // PROTECTED API
   // ************************************************************************************************

   protected Section _getSection()
   {
      synchronized (_haveLoadedSection)
      {
         // The refetch is tried at most once, because the flag is set before the query. After a
         // failed query, the existing _section object is returned and must be non-null for the id
         // lookup.
         if (!_haveLoadedSection.getAndSet(true))
         {
            try
            {
               setSection((Section) Section.getDao().queryForId(_section.getLocalStorageId()));
            }
            catch (SQLException e)
            {
               DpsLog.e(
                  DpsLogCategory.DOWNLOAD,
                  "Database exception when getting section, sectionId = %s",
                  _section.getLocalStorageId());
            }
         }
      }
      return _section;
   }

   protected abstract void preDownloadSection();

   protected void createQueuesAndProgress()
   {
      // Example: an installed part of 100 bytes plus a part of 200 bytes with a 50-byte temp file
      // give a total of 300, with 150 downloaded and 100 validated and 100 extracted.
      long downloadSize = 0;
      long bytesDownloaded = 0;
      long bytesValidated = 0;
      long bytesExtracted = 0;
      SignalingMap<String, FolioPart<?>> parts = getSection().getPartsMap();

      synchronized (_downloadQueue)
      {
         for (FolioPart<?> part : parts.values())
         {
            downloadSize += part.getDownloadSize();
            if (part.isInstalled())
            {
               bytesDownloaded += part.getDownloadSize();
               bytesValidated += part.getDownloadSize();
               bytesExtracted += part.getDownloadSize();
            }
            else
            {
               // Partial progress is credited only when the installed version is above -1;
               // otherwise the part's baseline entry is removed.
               if (part.getInstalledVersion() > -1)
               {
                  // An existing PartDownload is adopted: its progress seeds the totals and the
                  // baseline, and the handlers are attached so it reports to this section.
                  if (part.getCurrentStateChangingOperation() != null && part.getCurrentStateChangingOperation() instanceof PartDownload)
                  {
                     PartDownload partDownload = (PartDownload)part.getCurrentStateChangingOperation();
                     PartDownload.Progress prgDownload = partDownload.getProgress();
                     bytesDownloaded += prgDownload.getBytesDownloaded();
                     bytesValidated += prgDownload.getBytesValidated();
                     bytesExtracted += prgDownload.getBytesExtracted();
                     Progress._partProgressMap.put(prgDownload.getContent(), prgDownload.clone());
                     partDownload.getProgressSignal().add(_partProgressHandler);
                     partDownload.getRemovedSignal().add(_partDoneHandler);
                  }
                  else
                  {
                     try
                     {
                        // The part is reassociated with this section when it points elsewhere,
                        // before its temp file for this key is read.
                        if (part.getSection() != _getSection())
                        {
                           part.associateSection(_getSection(), true);
                        }
                        File file = part.getTempFile(_key);
                        // Only downloaded bytes are credited from the temp file; the validated and
                        // extracted counts stay at zero for this part.
                        long curTempSize = file.length();
                        bytesDownloaded += curTempSize;
                        PartDownload.Progress prgPartDownload = new PartDownload.Progress(part);
                        prgPartDownload._bytesDownloaded = curTempSize;
                        Progress._partProgressMap.put(part, prgPartDownload);
                     }
                     catch (Exception e)
                     {
                        // Any exception here is only logged, and the part is still queued below.
                        DpsLog.e(DpsLogCategory.DOWNLOAD, e);
                     }
                  }
               }
               else
               {
                  // The part has no installed version, so drop any stale progress entry.
                  Progress._partProgressMap.remove(part);
               }

               // Since we're not already doing stuff we'll go ahead and insert the part into the download queue (it might
               // also already exist if we've been paused and this is a resume)
               if (!_getDownloadQueue().contains(part) && !_activeDownloads.contains(part))
               {
                  // A part restored into the active collection is not queued a second time.
                  _getDownloadQueue().add(part);
               }
            }
         }
      }

      // The total covers every part, installed or not, so the progress fraction counts installed
      // parts as already done.
      Progress newProgress = new Progress(_getSection(), downloadSize);
      newProgress._bytesDownloaded = bytesDownloaded;
      newProgress._bytesValidated = bytesValidated;
      newProgress._bytesExtracted = bytesExtracted;
      updateProgress(newProgress);
   }

   @Override
   protected void cleanUp()
   {
      // Resets the section's installed version for this operation's key to -1.
      _getSection().setInstalledVersion(_key, -1);
   }

   @Override
   protected void triggerCompletion(boolean success)
      throws OperationException
   {
      // let super do it's thing...
      super.triggerCompletion(success);

      // The saved row is deleted unless the section ends FAILED with a non-terminal failure; in
      // that case the serialized queues stay in the database.
      if (success || getState() != OperationState.FAILED || isFailureTerminal())
      {
         // Remove any saved state for the operation from the database.
         try
         {
            unpersist();
         }
         catch (SQLException e)
         {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
         }
      }
   }

   /**
    * Supplies the DAO for the concrete type T that persist and unpersist use.
    */
   public abstract Dao<T, String> getInternalDao() throws SQLException;

   protected PriorityQueue<FolioPart<?>> _getDownloadQueue()
   {
      // Every read of the queue first triggers the one-time restore, and the monitor below covers
      // only the return, not the caller's later use.
      loadSerializedPersistenceData();

      synchronized (_downloadQueue)
      {
         return _downloadQueue;
      }
   }

   protected Collection<FolioPart<?>> _getActiveDownloads()
   {
      loadSerializedPersistenceData();

      synchronized (_activeDownloads)
      {
         return _activeDownloads;
      }
   }

   /**
    * Runs its body only once per instance, because the flag is set before reading, so a failed
    * read is never retried.
    */
   private void loadSerializedPersistenceData()
   {
      synchronized (_haveLoadedQueues)
      {
         if (!_haveLoadedQueues.getAndSet(true))
         {
            synchronized (_activeDownloads)
            {
               synchronized (_downloadQueue)
               {
                  // Repopulate the queues from the serialized data only if they are still empty.
                  if (_serializedPersistenceData != null &&
                     _serializedPersistenceData.length() > 0 &&
                     _downloadQueue.size() == 0 &&
                     _activeDownloads.size() == 0)
                  {
                     try
                     {
                        // Flag 0 is Base64.DEFAULT, the same encoding the string is expected to
                        // use.
                        byte[] persisted = Base64.decode(_serializedPersistenceData, 0);
                        ObjectInputStream input =
                           new ObjectInputStream(
                              new ByteArrayInputStream(persisted));
                        Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>()
                        {
                           @Override
                           public FolioPart<?> queryForId(String id)
                              throws SQLException
                           {
                              return FolioPart.queryForId(id);
                           }
                        };
                        // Reads the two collections in the order persist wrote them, resolving
                        // each part by its id.
                        _persistenceUtils.readPersistedObjectCollection(
                           input,
                           _downloadQueue,
                           queryable);
                        _persistenceUtils.readPersistedObjectCollection(
                           input,
                           _activeDownloads,
                           queryable);

                        input.close();
                     }
                     catch (StreamCorruptedException e)
                     {
                        DpsLog.w(DpsLogCategory.DATABASE,
                           e,
                           "Unable to read persisted data for sectiondownload [%s]", this);
                     }
                     catch (IOException e)
                     {
                        DpsLog.e(DpsLogCategory.DATABASE,
                           e,
                           "Unable to read persisted data for sectiondownload [%s]", this);
                     }
                     catch (SQLException e)
                     {
                        DpsLog.w(DpsLogCategory.DATABASE,
                           e,
                           "Unable to read persisted data for sectiondownload [%s]", this);
                     }
                  }
               }
            }
         }
      }
   }

   // ************************************************************************************************
   // PRIVATE API
   // ************************************************************************************************

   private synchronized void checkForFailure()
      throws Throwable
   {
      // A FAILED state here means the operation was failed elsewhere while this thread still runs,
      // so the loop is stopped with an exception.
      if (getState() == OperationState.FAILED)
      {
         throw new IllegalStateException("SectionDownload appears to have failed but the thread is still executing!");
      }

      // The section is marked FAILED, and a SectionDownloadException carrying every failed part's
      // last error is thrown.
      if (_failedParts.size() != 0 && sectionConsideredFailed())
      {
         setState(OperationState.FAILED);
         throw getError(_failedParts.values());
      }
   }

   private boolean sectionConsideredFailed()
   {
      boolean result = false;

      // The section fails once any part has failed at least twice; for example counts of 1, 1, 2
      // fail it, while 1, 1, 1 do not.
      int maxFailures = 0;
      for (OperationFailure failure : _failedParts.values())
      {
         maxFailures = Math.max(maxFailures, failure.numberOfFailures);
      }
      if (maxFailures >= 2)
      {
         result = true;
      }
      return result;
   }

   private SectionDownloadException getError(Collection<OperationFailure> failures)
   {
      // Collects the last throwable of every part still recorded as failed, in the map's iteration
      // order.
      List<Throwable> failure = new ArrayList<Throwable>();
      for (OperationFailure opFailure : failures)
      {
         failure.add(opFailure.lastFailedOperation.getThrowable());
      }
      return new SectionDownloadException("Download of " + _getSection() + " failed", failure);

   }

   /**
    * This is responsible for continuing the section download if it is eligible to continue.  The goal is that if the current
    * downloads are fewer than the concurrency limit and the operation is active and there is work left to do then continue.
    *
    * @throws PartDownloadException if a part already has an operation in an unexpected state
    */
   private void processQueue()
      throws PartDownloadException
   {
      synchronized (_workLock)
      {
         synchronized (_activeDownloads)
         {
            // Short circuiting... if we have already reached the concurrency limit then we don't want to continue.  Also, if we have been signaled
            // to no longer continue, then we shall not.  In addition, if the download has decided that it should no longer continue (since it will be failed) then we shouldn't (probably) either.
            int drainCount = NUM_SIMULTANEOUS_PART_DOWNLOADS;
            while (isActive() &&
               _activeDownloads.size() < drainCount &&
               !sectionConsideredFailed())
            {
               final FolioPart<?> key;

               synchronized (_downloadQueue)
               {
                  key = _downloadQueue.poll();
               }

               // If the key is null then we have exhausted the download queue and shall return.
               if (key == null)
               {
                  // Returning here skips the persist call at the end of the method.
                  return;
               }

               // Ignore if there's already an active download for that part
               if (!_activeDownloads.contains(key))
               {
                  Operation<?> pd = key.getCurrentStateChangingOperation();
                  if (pd == null)
                  {
                     // There is no operation on the FolioPart so we have to start the download...
                     _activeDownloads.add(key);
                     startDownload(key);

                  }
                  else if (pd instanceof PartDownload)
                  {
                     OperationState partDownloadState = pd.getState();

                     // There is already an existing part download so we don't want to start another one, but we will want to add the download too the active download
                     // collection and we must wire up the progress handler...
                     if (partDownloadState == OperationState.INITIALIZED)
                     {
                        // An operation that has never started is watched and then started on the
                        // shared executor.
                        _activeDownloads.add(key);
                        try
                        {
                           watchOperation(pd);
                           pd.start(_executor);
                        }
                        catch (DoubleStartException e)
                        {
                           DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unexpected DoubleStartException encountered.");
                        }
                     }
                     else if (partDownloadState == OperationState.PAUSED ||
                        partDownloadState == OperationState.ACTIVE)
                     {
                        // A paused or active operation is adopted and resumed instead of being
                        // replaced.
                        _activeDownloads.add(key);
                        watchOperation(pd);
                        pd.resume();
                     }
                     else if (partDownloadState == OperationState.CANCELLED ||
                        partDownloadState == OperationState.SUSPENDED)
                     {
                        // A cancelled or suspended operation still holds the part, so a fresh
                        // download starts only when that operation signals its removal.
                        _activeDownloads.add(key);
                        ((PartDownload)pd).getRemovedSignal().add(new Signal.Handler<Operation<PartDownload.Progress>>()
                        {
                           @Override
                           public void onDispatch(Operation<PartDownload.Progress> operation)
                           {
                              startDownload(key);
                           }
                        });
                     }
                     else
                     {
                        // Any other state aborts the pass with an exception, leaving the part in
                        // the active collection.
                        throw new PartDownloadException(ViewerExceptionCode.INVALID_OPERATION_STATE, "A download for " + key + " already exists and seems to be in an Illegal state: " +
                           pd.getState());
                     }
                  }
                  else
                  {
                     // A state-changing operation that is not a PartDownload also aborts the pass.
                     throw new PartDownloadException(
                        ViewerExceptionCode.INVALID_OPERATION_STATE,
                        "There is already a stateChangingOperation assocaited with " + key);
                  }
               }
            }
         }
      }
      try
      {
         // The queue state is saved after each pass that ends without running out of queued parts.
         persist();
      }
      catch (SQLException e)
      {
         DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem persisting sectiondownload [%s]", this);
      }
   }

   private void startDownload(FolioPart<?> key)
   {
      // The handlers are attached before start, so no signal from the new operation is missed.
      Operation<?> op = _operationFactory.createPartDownload(key);

      try
      {
         watchOperation(op);
         op.start(_executor);
      }
      catch (DoubleStartException e)
      {
         DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unexpected DoubleStartException encountered.");
      }
   }

   /**
    * Operations that are not PartDownloads get no handlers, so their completion never wakes the
    * worker.
    */
   private void watchOperation(Operation<?> operation)
   {
      // We add a bit of knowledge about PartDownload's to be aware of progress signaling.
      if (operation instanceof PartDownload)
      {
         ((PartDownload)operation).getProgressSignal().add(_partProgressHandler);
         ((PartDownload)operation).getRemovedSignal().add(_partDoneHandler);
      }
   }

   private void doMoreWork()
   {
      synchronized (_workLock)
      {
         // notify wakes a single waiter, and in this class only doWork waits on this monitor.
         _workLock.notify();
      }
   }

   private void persistIfStarted()
   {
      // A pause or resume before the first start writes no row.
      if (_started.get())
      {
         // Persist the section download!
         try
         {
            persist();
         }
         catch (SQLException e)
         {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
         }
      }
   }
}
