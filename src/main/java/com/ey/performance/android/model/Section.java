/*
 * A section of a folio stored as a database row with a name, two preview paths and a folio link,
 * where the name and folio together form a unique combination. It loads its parts (articles and
 * other folio parts) and its folio from the database on first access. Updates from descriptors
 * need a modification key that the section or its folio accepts, and they mark the row as not
 * persisted. Sections sort by the lowest article index they hold. persist writes the section and
 * then each of its parts.
 */
package com.ey.performance.android.model;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.model.vo.SectionDescriptor;
import com.ey.performance.android.model.vo.SectionInstallationDescriptor;
import com.ey.performance.android.persistence.PersistenceManager;
import com.ey.performance.android.signal.collection.SignalingHashMap;
import com.ey.performance.android.signal.collection.SignalingMap;
import com.ey.performance.android.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Section extends ContentImpl<Section> implements PartGroup<Section>, Comparable<Section>
{
    @Inject
    static PersistenceManager _persistenceManager;
    /**
     * Cached DAO built on the first getDao call from the injected manager, so static injection
     * must have run before that first call.
     */
    static Dao<Section, String> _dao = null;

    public static Dao<Section, String> getDao() throws SQLException
    {
        if (_dao == null) {_dao = _persistenceManager.createDao(Section.class);}
        return _dao;
    }

    /**
     * Stays false until the parts have been loaded from the database, and also serves as the lock
     * object for that one-time load; the descriptor constructor sets it true, so such a section
     * never queries for parts.
     */
    private AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);
    private final SignalingHashMap<String, FolioPart<?>> _partsMap = new SignalingHashMap<String, FolioPart<?>>();
    /**
     * A value of -1 means no article has been added yet; compareTo treats -1 as "no articles".
     */
    private int _lowestArticleIndex = -1; // The lowest index of any of the articles in this section (used for sorting)

    @DatabaseField(columnName = "name", uniqueCombo = true) private String _name = null;
    @DatabaseField(columnName = "landscapePreview") private String _landscapePreview = null;
    @DatabaseField(columnName = "portraitPreview") private String _portraitPreview = null;

    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    /**
     * Together with the name this forms the unique key of the row; after a database read only its
     * local storage id is used, and _getFolio reloads the full folio by that id.
     */
    @DatabaseField(columnName = "folioId", foreign = true, uniqueCombo = true) private Folio _folio = null;

    /**
     * Used by the inject adapter and for rows read from the database; both load flags stay false,
     * so parts and folio are fetched lazily.
     */
    Section() { /* no-op */ }

    /**
     * @param sectionDescriptor The descriptor that has the defining characteristics of this section
     * @param folio The folio that this section belongs to
     */
    Section(SectionDescriptor sectionDescriptor, Folio folio)
    {
        super(NEW_INSTANCE);

        _folio = folio;

        _name = sectionDescriptor.name;
        _currentServerVersion = sectionDescriptor.serverVersion;

        // Set both flags because this section was built in memory, so nothing needs loading from
        // the database.
        _haveLoadedParts.set(true);
        _haveLoadedFolio.set(true);
    }

    @Override
    public void postConstruct()
    {
        this.addToCache(Section.class);
        super.postConstruct();
    }

    /**
     * The parts map is fetched before the write lock is taken, so any lazy load happens under its
     * own monitor. Parts are keyed by id, so a duplicate id replaces the earlier part. With
     * article indexes 5, then 3, then 7, the lowest index goes 5, then 3, and stays 3.
     */
    void addPart(FolioPart<?> part)
    {
        SignalingHashMap<String, FolioPart<?>> partsMap = _getPartsMap();
        _writeLock.lock();
        try
        {
            partsMap.put(part.getId(), part);

            if (part instanceof Article)
            {
                int articleIndex = ((Article) part).getIndex();
                if (_lowestArticleIndex == -1 || articleIndex < _lowestArticleIndex) {_lowestArticleIndex = articleIndex;}
            }
        }
        finally {_writeLock.unlock();}
    }

    /**
     * Returns true only if a part with the same id was present and has been removed.
     */
    boolean removePart(FolioPart<?> part)
    {
        SignalingHashMap<String, FolioPart<?>> partsMap = _getPartsMap();
        _writeLock.lock();
        try {return partsMap.remove(part.getId()) != null;}
        finally {_writeLock.unlock();}
    }

    /**
     * Only the server version is compared, and a null version in the descriptor means "leave as
     * is". Returns true exactly when the server version changed. The change signal is dispatched
     * after the lock is released, so listeners never run under it. If the names differ, the
     * exception leaves changes empty, so nothing is dispatched.
     */
    public boolean updateWith(ModificationKey modificationKey, SectionDescriptor sectionDescriptor)
    {
        boolean didUpdate = false;

        if (!validateKey(modificationKey)) {throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");}

        _writeLock.lock();

        List<PropertyChange<Section>> changes = new ArrayList<PropertyChange<Section>>();
        // The snapshot is taken before any field changes, so getCalculatedChanges can diff the
        // derived values against it.
        Queue<Object> calculatedPropertiesValues = getCalculatedPropertyValues();

        try
        {
            if (!_name.equals(sectionDescriptor.name)) {throw new IllegalArgumentException("A Section cannot be updated with an SectionDescriptor that has a different name");}

            if (sectionDescriptor.serverVersion != null && _currentServerVersion != sectionDescriptor.serverVersion)
            {
                changes.add(new PropertyChange<Section>(this, "currentServerVersion", _currentServerVersion, sectionDescriptor.serverVersion));
                _currentServerVersion = sectionDescriptor.serverVersion;
            }

            didUpdate = !changes.isEmpty();
            if (!changes.isEmpty())
            {
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(calculatedPropertiesValues));
            }
        }
        finally
        {
            _writeLock.unlock();
            if (!changes.isEmpty()) {_changedSignal.dispatch(changes);}
        }

        return changes.isEmpty() ? false : didUpdate;
    }

    /**
     * Runs updateWith first; a SectionInstallationDescriptor is passed where a SectionDescriptor
     * is expected. Each installation field is copied only when the descriptor value is non-null
     * and differs. These copies mark the row unpersisted but dispatch no change signal. Returns
     * true if either step changed anything.
     */
    public boolean updateInstallationWith(ModificationKey modificationKey, SectionInstallationDescriptor sectionInstallationDescriptor)
    {
        boolean didUpdate = false;

        if (!validateKey(modificationKey)) {throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");}
        if (sectionInstallationDescriptor == null) {throw new IllegalArgumentException("Input parameter can not be null");}

        didUpdate |= updateWith(modificationKey, sectionInstallationDescriptor);

        _writeLock.lock();

        try
        {
            if (sectionInstallationDescriptor.installedVersion != null && _installedVersion != sectionInstallationDescriptor.installedVersion)
            {
                _installedVersion = sectionInstallationDescriptor.installedVersion;
                _persisted.set(false);
                didUpdate = true;
            }

            if (sectionInstallationDescriptor.localStorageId != null && _localStorageId != sectionInstallationDescriptor.localStorageId)
            {
                _localStorageId = sectionInstallationDescriptor.localStorageId;
                _persisted.set(false);
                didUpdate = true;
            }

            if (sectionInstallationDescriptor.isInstalled != null && _isInstalled != sectionInstallationDescriptor.isInstalled)
            {
                _isInstalled = sectionInstallationDescriptor.isInstalled;
                _persisted.set(false);
                didUpdate = true;
            }
        }
        finally {_writeLock.unlock();}

        return didUpdate;
    }

    /**
     * Builds a snapshot of the name, versions, installed flag and storage id under the read lock,
     * and throws when the name is null.
     */
    public SectionInstallationDescriptor createSectionInstallationDescriptor()
    {
        _readLock.lock();
        try
        {
            if (_name == null) {throw new IllegalArgumentException("Invalid section becasue it's name is null");}

            SectionInstallationDescriptor descriptor = new SectionInstallationDescriptor();
            descriptor.name = _name;
            descriptor.serverVersion = _currentServerVersion;
            descriptor.installedVersion = _installedVersion;
            descriptor.isInstalled = _isInstalled;
            descriptor.localStorageId = _localStorageId;

            return descriptor;
        }
        finally {_readLock.unlock();}
    }

    public String getName()
    {
        _readLock.lock();
        try {return _name;}
        finally {_readLock.unlock();}
    }

    /**<code>SignalingHashMap&lt;String, FolioPart&lt;?>></code>**/
    public SignalingMap<String, FolioPart<?>> getPartsMap() {return _getPartsMap();}

    /**
     * Synchronizing on the flag makes only one thread run the load. The flag is set before the
     * queries run, so a failed query is logged and never retried, which can leave the map partial.
     * Both queries filter on this section and on its folio, which may itself be loaded here. The
     * live map is returned, not a copy.
     */
    private SignalingHashMap<String, FolioPart<?>> _getPartsMap()
    {
        synchronized (_haveLoadedParts)
        {
            if (!_haveLoadedParts.getAndSet(true))
            {
                try
                {
                    // Load this section's parts of the folio from the database on first access
                    for (Article article : Article.getDao().queryBuilder().where().eq("section", this).and().eq("folioId", _getFolio()).query())
                    {
                        _partsMap.put(article.getId(), article);
                        if (_lowestArticleIndex == -1 || article.getIndex() < _lowestArticleIndex) {_lowestArticleIndex = article.getIndex();}
                    }
                    // Other folio parts do not affect the lowest article index.
                    for (OtherFolioPart otherFolioPart : OtherFolioPart.getDao().queryBuilder().where().eq("section", this).and().eq("folioId", _getFolio()).query())
                    {
                        _partsMap.put(otherFolioPart.getId(), otherFolioPart);
                    }
                }
                catch (SQLException e) {DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");}
            }
        }

        _readLock.lock();
        try {return _partsMap;}
        finally {_readLock.unlock();}
    }

    /**
     * Sums the download size of every part and returns 0 when the section has no parts; the value
     * set is fetched before the read lock is taken.
     */
    @Override
    public long getDownloadSize()
    {
        long total = 0;
        Collection<FolioPart<?>> partValues = _getPartsMap().values();
        _readLock.lock();
        try
        {
            for(FolioPart<?> part : partValues)
            {
                total += part.getDownloadSize();
            }
            return total;
        }
        finally
        {
            _readLock.unlock();
        }

    }

    public Folio getFolio() {return _getFolio();}

    /**
     * On the first call, replaces the folio reference with the row fetched by its local storage
     * id. If that query fails, the error is logged, the old reference is kept and the flag stays
     * set.
     */
    protected Folio _getFolio()
    {
        synchronized (_haveLoadedFolio)
        {
            if (!_haveLoadedFolio.getAndSet(true))
            {
                try {_folio = Folio.getDao().queryForId(_folio.getLocalStorageId());}
                catch (SQLException e) {DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());}
            }
        }

        _readLock.lock();
        try {return _folio;}
        finally {_readLock.unlock();}
    }

    /**
     * Does not touch the load flag, so if the folio has not been loaded yet, the next _getFolio
     * call still reloads it by this folio's id.
     */
    public void associateFolio(Folio folio)
    {
        _folio = folio;
    }

    /**
     * Returns false when state-changing operations are not allowed, or when no part can update,
     * which includes a section with no parts. The parts may be lazily loaded while the read lock
     * is held.
     */
    @Override
    public boolean canUpdate()
    {
        _readLock.lock();
        try
        {
            if (!isNewStateChangingOperationAllowed()) {return false;}

            for (FolioPart<?> part : _getPartsMap().values())
            {
                if (part.canUpdate())
                {
                    return true;
                }
            }

            return false;
        }
        finally {_readLock.unlock();}
    }

    /**
     * Lowest indexes 2 and 5 give -1, and 5 and 2 give 1. Equal indexes, or two sections without
     * articles, give 0.
     */
    @Override
    public int compareTo(Section other)
    {
        if (_lowestArticleIndex > -1 && other._lowestArticleIndex > -1)
        {
            if (_lowestArticleIndex < other._lowestArticleIndex) {return -1;}
            if (_lowestArticleIndex > other._lowestArticleIndex) {return 1;}
        }
        else if (_lowestArticleIndex > -1) {return -1;} // Only this section has articles, so it goes first
        else if (other._lowestArticleIndex > -1) {return 1;}  // This section has no articles and the other one does. Force it to go later in the list.

        return 0;
    }

    /**
     * Accepts either this section's own key or its folio's key; the folio may be loaded to check
     * it.
     */
    @Override
    public boolean validateKey(ModificationKey modificationKey)
    {
        _readLock.lock();
        try {return super.validateKey(modificationKey) || _getFolio().validateKey(modificationKey);}
        finally {_readLock.unlock();}
    }

    /**
     * Gives the base class the shared static DAO.
     */
    @Override
    protected Dao<Section, String> getInternalDao() throws SQLException {return getDao();}

    /**
     * If the base persist throws, no part is persisted. If one part throws, the parts after it are
     * not persisted.
     */
    @Override
    public void persist() throws SQLException
    {
        ArrayList<FolioPart<?>> partsToPersist = null;
        _readLock.lock();
        try
        {
            super.persist();
            partsToPersist = new ArrayList<>(_getPartsMap().size());
            partsToPersist.addAll(_getPartsMap().values());
         }
        finally {_readLock.unlock();}

        // The parts are persisted from a copy, outside the lock
        for(FolioPart<?> part: partsToPersist)
        {
            part.persist();
        }
    }

    /**
     * Goes through getName, so it takes the read lock; a null name prints as "null".
     */
    @Override
    public String toString() {return "[Section " + this.getName() + "]";}
}
