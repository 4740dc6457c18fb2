package com.ey.performance.android.model;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.model.vo.ArticleDescriptor;
import com.ey.performance.android.model.vo.ArticleInstallationDescriptor;
import com.ey.performance.android.model.vo.DownloadPriority;
import com.ey.performance.android.utils.ModificationKey;
import com.google.common.base.Objects;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A downloadable piece of a folio (an article or another part such as HTMLResources), belonging to
 * one folio and at most one section. Rows live in the article and otherfoliopart tables.
 */
public abstract class FolioPart<T> extends ContentImpl<T>
{
    @DatabaseField(columnName = "id") protected String _id = null;

    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    @DatabaseField(columnName = "folioId", foreign = true) protected Folio _folio = null;

    private AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
    @DatabaseField(columnName = "section", foreign = true) protected Section _section = null;

    @DatabaseField(columnName = "downloadSize") protected long _downloadSize = 0;
    @DatabaseField(columnName = "uncompressedSize") protected long _uncompressedSize = 0;
    @DatabaseField(columnName = "md5") protected String _md5 = null;
    @DatabaseField(columnName = "downloadPriority") protected DownloadPriority _downloadPriority = null;

    /**
     * Download location on the server; not stored, the folio manifest refreshes it.
     */
    protected String _serverId = null;

    FolioPart() { /* no-op */ }

    /**
     * Stores the folio without registering the part with it; see associateFolio.
     */
    FolioPart(ArticleDescriptor descriptor, Folio folio)
    {
        super(NEW_INSTANCE);
        _folio = folio;
        _haveLoadedFolio.set(true);
        _haveLoadedSection.set(true);
        _id = descriptor.id;
        _root = descriptor.root;
        applyPartDescriptor(descriptor, null);
    }

    /**
     * Looks in the article table, then in the otherfoliopart table; null if neither has the id.
     */
    public static FolioPart<?> queryForId(String localStorageId) throws SQLException
    {
        FolioPart<?> part = Article.getDao().queryForId(localStorageId);
        return (part != null) ? part : OtherFolioPart.getDao().queryForId(localStorageId);
    }

    /**
     * Returns newValue and records a change when it is set and differs; null leaves the old value.
     */
    protected <V> V update(List<PropertyChange<T>> changes, String name, V oldValue, V newValue)
    {
        if (newValue == null || Objects.equal(oldValue, newValue)) {return oldValue;}
        if (changes != null) {changes.add(new PropertyChange<T>(this, name, oldValue, newValue));}
        return newValue;
    }

    private void applyPartDescriptor(ArticleDescriptor d, List<PropertyChange<T>> changes)
    {
        _serverId = update(changes, "serverId", _serverId, d.serverId);
        _currentServerVersion = update(changes, "currentServerVersion", _currentServerVersion, d.serverVersion);
        _downloadSize = update(changes, "downloadSize", _downloadSize, d.downloadSize);
        _uncompressedSize = update(changes, "uncompressedSize", _uncompressedSize, d.uncompressedSize);
        _md5 = update(changes, "md5", _md5, d.md5);
        _downloadPriority = update(changes, "downloadPriority", _downloadPriority, d.downloadPriority);
    }

    /**
     * Called under the write lock by updateWith; subclasses add their own fields.
     */
    protected void applyDescriptor(ArticleDescriptor descriptor, List<PropertyChange<T>> changes)
    {
        applyPartDescriptor(descriptor, changes);
    }

    /**
     * Null descriptor fields leave the values unchanged. Throws on a rejected key or another id.
     */
    public boolean updateWith(ModificationKey modificationKey, ArticleDescriptor descriptor)
    {
        if (!validateKey(modificationKey)) {throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");}

        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        _writeLock.lock();
        try
        {
            if (descriptor.id != null && !descriptor.id.equals(_id)) {throw new IllegalArgumentException("A FolioPart cannot be updated with an ArticleDescriptor that has a different id");}

            Queue<Object> calculatedPropertiesValues = getCalculatedPropertyValues();
            applyDescriptor(descriptor, changes);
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
        return !changes.isEmpty();
    }

    /**
     * Subclasses add their own fields.
     */
    protected void fillDescriptor(ArticleDescriptor d)
    {
        d.id = _id;
        d.serverId = _serverId;
        d.serverVersion = _currentServerVersion;
        d.downloadSize = _downloadSize;
        d.uncompressedSize = _uncompressedSize;
        d.md5 = _md5;
        d.downloadPriority = _downloadPriority;
        Section section = _getSection();
        d.section = (section != null) ? section.getName() : null;
    }

    /**
     * With withInstallationState false, the descriptor creates a fresh copy of this part (new local
     * id, nothing installed), as a replacement for an update.
     */
    public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean withInstallationState)
    {
        ArticleInstallationDescriptor descriptor = new ArticleInstallationDescriptor();
        _readLock.lock();
        try
        {
            fillDescriptor(descriptor);
            if (withInstallationState)
            {
                descriptor.isInstalled = _isInstalled;
                descriptor.installedVersion = _installedVersion;
                descriptor.localStorageId = _localStorageId;
            }
            return descriptor;
        }
        finally {_readLock.unlock();}
    }

    public String getId()
    {
        _readLock.lock();
        try {return _id;}
        finally {_readLock.unlock();}
    }

    public String getServerId()
    {
        _readLock.lock();
        try {return _serverId;}
        finally {_readLock.unlock();}
    }

    public String getMd5()
    {
        _readLock.lock();
        try {return _md5;}
        finally {_readLock.unlock();}
    }

    @Override
    public long getDownloadSize()
    {
        _readLock.lock();
        try {return _downloadSize;}
        finally {_readLock.unlock();}
    }

    /**
     * MEDIUM when the manifest gave none.
     */
    public DownloadPriority getDownloadPriority()
    {
        _readLock.lock();
        try {return (_downloadPriority != null) ? _downloadPriority : DownloadPriority.MEDIUM;}
        finally {_readLock.unlock();}
    }

    public Folio getFolio() {return _getFolio();}

    protected Folio _getFolio()
    {
        synchronized (_haveLoadedFolio)
        {
            if (!_haveLoadedFolio.getAndSet(true) && _folio != null)
            {
                try {_folio = Folio.getDao().queryForId(_folio.getLocalStorageId());}
                catch (SQLException e) {DpsLog.e(DpsLogCategory.DATABASE, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());}
            }
        }

        _readLock.lock();
        try {return _folio;}
        finally {_readLock.unlock();}
    }

    public Section getSection() {return _getSection();}

    protected Section _getSection()
    {
        synchronized (_haveLoadedSection)
        {
            if (!_haveLoadedSection.getAndSet(true) && _section != null)
            {
                try {_section = Section.getDao().queryForId(_section.getLocalStorageId());}
                catch (SQLException e) {DpsLog.e(DpsLogCategory.DATABASE, e, "Database exception when getting section, sectionId = %s", _section.getLocalStorageId());}
            }
        }

        _readLock.lock();
        try {return _section;}
        finally {_readLock.unlock();}
    }

    /**
     * Points the part at the folio and adds it to the folio's parts (and article list).
     */
    public void associateFolio(Folio folio)
    {
        _writeLock.lock();
        try
        {
            if (_getFolio() != folio) {_persisted.set(false);}
            _folio = folio;
        }
        finally {_writeLock.unlock();}
        folio.addPart(this);
    }

    /**
     * With updateSections, the part also moves from its previous section's parts to the new one's.
     */
    public void associateSection(Section section, boolean updateSections)
    {
        Section oldSection = _getSection();
        _writeLock.lock();
        try
        {
            if (oldSection != section)
            {
                _section = section;
                _persisted.set(false);
            }
        }
        finally {_writeLock.unlock();}

        if (updateSections)
        {
            if (oldSection != null && oldSection != section) {oldSection.removePart(this);}
            section.addPart(this);
        }
    }

    /**
     * Detaches the part from its section and folio. Its files stay where they are: the root is kept
     * so they can still be found and removed.
     */
    public void orphan()
    {
        File root = getRoot();
        Section section = _getSection();
        Folio folio = _getFolio();
        if (section != null) {section.removePart(this);}
        if (folio != null) {folio.removePart(this);}

        _writeLock.lock();
        try
        {
            _root = root;
            _section = null;
            _folio = null;
            _persisted.set(false);
        }
        finally {_writeLock.unlock();}
    }

    /**
     * Name of the directory under the folio root; the local id keeps replaced parts apart.
     */
    protected String getRootName() {return getLocalStorageId();}

    /**
     * A set root (descriptor, backup or orphan), else a directory in the folio's root.
     */
    @Override
    public File getRoot()
    {
        _readLock.lock();
        try
        {
            if (_root != null) {return _root;}
        }
        finally {_readLock.unlock();}

        Folio folio = _getFolio();
        File folioRoot = (folio != null) ? folio.getRoot() : null;
        return (folioRoot != null) ? new File(folioRoot, getRootName()) : null;
    }

    /**
     * Also accepts the keys of the section's and the folio's operations.
     */
    @Override
    public boolean validateKey(ModificationKey modificationKey)
    {
        if (super.validateKey(modificationKey)) {return true;}
        Section section = _getSection();
        if (section != null) {return section.validateKey(modificationKey);}
        Folio folio = _getFolio();
        return folio != null && folio.validateKey(modificationKey);
    }
}
