/*
 * Models one folio of the library: its stored fields, its sections keyed by name, and its parts
 * keyed by id, with Articles also kept in a list sorted by index. A folio built from a
 * FolioDescriptor gets its fields, children and sort at once. One read as a database row fills its
 * maps through loadParts the first time sections, parts or articles are requested. Mutators that
 * take a ModificationKey throw on a key validateKey refuses, change fields under the inherited
 * write lock, clear _persisted, and dispatch PropertyChange lists on the changed signal after
 * unlocking, including changes to the calculated canPurchase. persist and unpersist carry the
 * children along with the folio row.
 */
package com.ey.performance.android.model;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.foliomodel.SupportedOrientations;
import com.ey.performance.android.foliomodel.TargetDimension;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.library.operation.BaseFolioDownload;
import com.ey.performance.android.model.vo.ArticleDescriptor;
import com.ey.performance.android.model.vo.FolioDescriptor;
import com.ey.performance.android.model.vo.SectionDescriptor;
import com.ey.performance.android.persistence.PersistenceManager;
import com.ey.performance.android.signal.ChangeSignalMessage;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.signal.collection.SignalingArrayList;
import com.ey.performance.android.signal.collection.SignalingHashMap;
import com.ey.performance.android.signal.collection.SignalingMap;
import com.ey.performance.android.utils.ModificationKey;
import com.ey.performance.android.utils.Version;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * One issue of the library. The server id (getId) keys the library; localStorageId is the row key.
 * Sections and parts are built from the descriptor lists, or loaded from the database on first access.
 */
@DatabaseTable
public class Folio extends ContentImpl<Folio> implements PartGroup<Folio>
{
    /**
     * Set by static injection; getDao needs it before its first call.
     */
    @Inject static PersistenceManager _persistenceManager;
    /**
     * Shared by all folios, created on the first getDao call.
     */
    static Dao<Folio, String> _dao = null;

    public static Dao<Folio, String> getDao() throws SQLException
    {
        if (_dao == null) {_dao = _persistenceManager.createDao(Folio.class);}
        return _dao;
    }

    /**
     * Ascending stack index; descending for right-binding folios, whose first article is last.
     */
    public static class ArticleComparatorByIndex implements Comparator<Article>
    {
        private final boolean _isRightBinding;

        public ArticleComparatorByIndex(boolean isRightBinding) {_isRightBinding = isRightBinding;}

        @Override
        public int compare(Article a, Article b)
        {
            // Equal indexes compare as 0. For example, indexes 2 and 5 give -1, which right
            // binding flips to 1, so 5 sorts first.
            int result = a.getIndex() < b.getIndex() ? -1 : (a.getIndex() == b.getIndex() ? 0 : 1);
            return _isRightBinding ? -result : result;
        }
    }

    /**
     * Dispatches the reorder signal when sorting changed the order.
     */
    private static class ArticleList extends SignalingArrayList<Article>
    {
        void sortByIndex(boolean isRightBinding)
        {
            // Keeps the previous order so the signal fires only on a real change; sorting an
            // already sorted list dispatches nothing.
            List<Article> before = new ArrayList<Article>(this);
            // Collections.sort is stable, so articles with equal indexes keep their insertion
            // order.
            Collections.sort(this, new ArticleComparatorByIndex(isRightBinding));
            if (!before.equals(this)) {_reorderSignal.dispatch(new ArrayList<Article>(this));}
        }
    }

    /**
     * Consulted by validateKey, so it must be injected before any keyed mutator is called.
     */
    @Inject LibraryModel _libraryModel;
    @Inject FolioFactory _folioFactory;

    @DatabaseField(columnName = "id") private String _id;
    @DatabaseField(columnName = "productId") private String _productId;
    @DatabaseField(columnName = "issueId") private String _issueId;
    @DatabaseField(columnName = "magazineTitle") private String _magazineTitle;
    @DatabaseField(columnName = "folioNumber") private String _folioNumber;
    @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING) private String _description;
    @DatabaseField(columnName = "storeDescription", dataType = DataType.LONG_STRING) private String _storeDescription;
    @DatabaseField(columnName = "filter") private String _filter;
    @DatabaseField(columnName = "subpath") private String _subpath;
    @DatabaseField(columnName = "date") private Date _date;
    @DatabaseField(columnName = "isFree") private boolean _isFree;
    @DatabaseField(columnName = "isRightBinding") private boolean _isRightBinding;
    @DatabaseField(columnName = "isViewable") private boolean _isViewable;
    @DatabaseField(columnName = "downloadSize") private long _downloadSize;
    @DatabaseField(columnName = "price") private String _price;
    @DatabaseField(columnName = "priceAmountMicros") private String _priceAmountMicros;
    @DatabaseField(columnName = "priceCurrencyCode") private String _priceCurrencyCode;
    @DatabaseField(columnName = "entitlementType") private String _entitlementType;
    @DatabaseField(columnName = "downloadEntitlementType") private String _downloadEntitlementType;
    @DatabaseField(columnName = "subscriberId") private String _subscriberId;
    @DatabaseField(columnName = "subscriberType") private String _subscriberType;
    @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE) private Version _formatVersion;
    @DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE) private Version _targetViewerVersion;
    @DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE) private TargetDimension _targetDimensions;
    @DatabaseField(columnName = "orientation") private SupportedOrientations _supportedOrientations;
    /**
     * Stays -1 until a descriptor sends a version. DiskPreviewCache treats a cached preview as
     * stale when its saved version differs from this value.
     */
    @DatabaseField(columnName = "landscapePreviewVersion") private int _landscapePreviewVersion = -1;
    @DatabaseField(columnName = "portraitPreviewVersion") private int _portraitPreviewVersion = -1;
    /**
     * Defaults to BEGINNING for a new folio; the getter also maps a stored null to BEGINNING.
     */
    @DatabaseField(columnName = "scrollPosition", dataType = DataType.SERIALIZABLE) private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

    /**
     * Held only in memory and written only through its setter.
     */
    private Dimension _scaleHtmlArticlesToFillDimension;
    private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

    /**
     * False for database rows until sections and parts are loaded on first access.
     */
    private final AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);
    /**
     * Keyed by section name.
     */
    private final SignalingHashMap<String, Section> _sections = new SignalingHashMap<String, Section>();
    /**
     * Keyed by part id; holds Articles and other parts alike.
     */
    private final SignalingHashMap<String, FolioPart<?>> _partsMap = new SignalingHashMap<String, FolioPart<?>>();
    /**
     * Holds only the Article parts, kept in ArticleComparatorByIndex order.
     */
    private final ArticleList _articles = new ArticleList();

    /**
     * For rows read from the database. _haveLoadedParts stays false, so the maps are filled on
     * first access.
     */
    Folio() { /* database rows */ }

    Folio(FolioDescriptor descriptor, FolioFactory folioFactory)
    {
        super(NEW_INSTANCE);
        // Set here because applyChildren below creates sections and parts through it.
        _folioFactory = folioFactory;
        // Marked loaded first. applyChildren calls _getSections, and loadParts would otherwise
        // query the database for a folio that has no rows yet.
        _haveLoadedParts.set(true);
        // The change list is thrown away, so a new folio dispatches no change signal.
        applyFields(descriptor, new ArrayList<PropertyChange<Folio>>());
        // Children are applied with the inherited modificationKey field.
        applyChildren(modificationKey, descriptor);
        // Sorted once all articles are in, so the order is right before anyone reads the list.
        sortArticles();
    }

    @Override
    public void postConstruct()
    {
        // Registers this instance in the Folio cache before the inherited setup; the scroll signal
        // is created after it.
        this.addToCache(Folio.class);
        super.postConstruct();
        _scrollPositionChangedSignal = _signalFactory.createSignal();
    }

    /**
     * Null descriptor fields leave the folio unchanged; "" clears a string. Sections and parts are
     * merged by name and id. Throws on a rejected key or a different id.
     */
    public boolean updateWith(ModificationKey key, FolioDescriptor descriptor)
    {
        if (!validateKey(key)) {throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");}
        // A null descriptor id passes this check, so a descriptor without an id can update any
        // folio.
        if (descriptor.id != null && !descriptor.id.equals(getId())) {throw new IllegalArgumentException("A Folio cannot be updated with a FolioDescriptor that has a different id");}

        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        _writeLock.lock();
        try
        {
            // Calculated values are captured before the fields change, so getCalculatedChanges can
            // report, for example, canPurchase turning false when an entitlement type arrives.
            Queue<Object> old = getCalculatedPropertyValues();
            applyFields(descriptor, changes);
            if (!changes.isEmpty())
            {
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(old));
            }
        }
        finally
        {
            _writeLock.unlock();
            // In finally, after unlocking, so listeners run without the write lock held. If
            // applyFields throws, the changes collected so far are still dispatched.
            if (!changes.isEmpty()) {_changedSignal.dispatch(changes);}
        }

        // Children are updated outside the folio's write lock; applyChildren locks only around its
        // map puts.
        boolean childrenChanged = applyChildren(key, descriptor);
        // A changed binding direction reverses the order too.
        if (_haveLoadedParts.get()) {sortArticles();}
        // True when any field or any section or part changed.
        return childrenChanged || !changes.isEmpty();
    }

    private void applyFields(FolioDescriptor d, List<PropertyChange<Folio>> changes)
    {
        // updateWith has already rejected a different non-null id, so this only fills an empty id,
        // as in the constructor.
        _id = merge(changes, "id", _id, d.id);
        _productId = merge(changes, "productId", _productId, d.productId);
        _issueId = merge(changes, "issueId", _issueId, d.issueId);
        _magazineTitle = merge(changes, "magazineTitle", _magazineTitle, d.magazineTitle);
        _folioNumber = merge(changes, "folioNumber", _folioNumber, d.folioNumber);
        _description = merge(changes, "description", _description, d.description);
        _storeDescription = merge(changes, "storeDescription", _storeDescription, d.storeDescription);
        _filter = merge(changes, "filter", _filter, d.filter);
        _subpath = merge(changes, "subpath", _subpath, d.subpath);
        _date = merge(changes, "date", _date, d.date);
        _isFree = merge(changes, "isFree", _isFree, d.isFree);
        _isRightBinding = merge(changes, "isRightBinding", _isRightBinding, d.isRightBinding);
        _downloadSize = merge(changes, "downloadSize", _downloadSize, d.downloadSize);
        // _currentServerVersion and _root are inherited fields, merged the same way as the others.
        _currentServerVersion = merge(changes, "currentServerVersion", _currentServerVersion, d.serverVersion);
        _price = merge(changes, "price", _price, d.price);
        _priceAmountMicros = merge(changes, "priceAmountMicros", _priceAmountMicros, d.priceAmountMicros);
        _priceCurrencyCode = merge(changes, "priceCurrencyCode", _priceCurrencyCode, d.priceCurrencyCode);
        _entitlementType = merge(changes, "entitlementType", _entitlementType, d.entitlementType);
        _subscriberId = merge(changes, "subscriberId", _subscriberId, d.subscriberId);
        _subscriberType = merge(changes, "subscriberType", _subscriberType, d.subscriberType);
        _formatVersion = merge(changes, "formatVersion", _formatVersion, d.formatVersion);
        _targetViewerVersion = merge(changes, "targetViewerVersion", _targetViewerVersion, d.targetViewerVersion);
        _targetDimensions = merge(changes, "targetDimensions", _targetDimensions, d.targetDimensions);
        _supportedOrientations = merge(changes, "supportedOrientations", _supportedOrientations, d.orientation);
        _landscapePreviewVersion = merge(changes, "landscapePreviewVersion", _landscapePreviewVersion, d.landscapePreviewVersion);
        _portraitPreviewVersion = merge(changes, "portraitPreviewVersion", _portraitPreviewVersion, d.portraitPreviewVersion);
        _root = merge(changes, "root", _root, d.root);
    }

    private <V> V merge(List<PropertyChange<Folio>> changes, String name, V oldValue, V newValue)
    {
        // For example, price "1.99" to "2.99" adds one PropertyChange, while "2.99" to null or to
        // "2.99" adds none and keeps the old value.
        if (newValue == null || newValue.equals(oldValue)) {return oldValue;}
        changes.add(new PropertyChange<Folio>(this, name, oldValue, newValue));
        return newValue;
    }

    /**
     * Creates missing sections and parts through the factory and updates existing ones. The part
     * type is chosen by id: the shared HTMLResources part is an OtherFolioPart, the rest are Articles.
     */
    private boolean applyChildren(ModificationKey key, FolioDescriptor descriptor)
    {
        boolean changed = false;
        // With both lists empty it returns before _getSections, so a database row is not loaded
        // just for this.
        if (descriptor.sectionDescriptors.isEmpty() && descriptor.articleDescriptors.isEmpty()) {return false;}
        SignalingHashMap<String, Section> sections = _getSections();
        SignalingHashMap<String, FolioPart<?>> parts = _getPartsMap();
        for (SectionDescriptor sectionDescriptor : descriptor.sectionDescriptors)
        {
            Section section = sections.get(sectionDescriptor.name);
            // |= keeps changed true once any child has reported a change.
            if (section != null) {changed |= section.updateWith(key, sectionDescriptor);}
            else
            {
                // The factory runs outside the write lock; only the map put is locked.
                section = _folioFactory.createSection(sectionDescriptor, this);
                _writeLock.lock();
                try {sections.put(sectionDescriptor.name, section);}
                finally {_writeLock.unlock();}
                changed = true;
            }
        }
        for (ArticleDescriptor articleDescriptor : descriptor.articleDescriptors)
        {
            FolioPart<?> part = parts.get(articleDescriptor.id);
            if (part != null) {changed |= part.updateWith(key, articleDescriptor);}
            else
            {
                // The match ignores case, so "htmlresources" also becomes an OtherFolioPart.
                part = "HTMLResources".equalsIgnoreCase(articleDescriptor.id) ? _folioFactory.createOtherFolioPart(articleDescriptor, this) : _folioFactory.createArticle(articleDescriptor, this);
                _writeLock.lock();
                try {putPart(part);}
                finally {_writeLock.unlock();}
                changed = true;
            }
            // A null or unknown section name leaves the part's section as it was.
            Section section = articleDescriptor.section == null ? null : sections.get(articleDescriptor.section);
            if (section != null && part.getSection() != section)
            {
                part.associateSection(section, true);
                changed = true;
            }
        }
        // Also true when only a section link was set.
        return changed;
    }

    private void putPart(FolioPart<?> part)
    {
        // A part with the same id replaces the earlier map entry. The article list skips an
        // article it already contains, so no duplicate is added.
        _partsMap.put(part.getId(), part);
        if (part instanceof Article && !_articles.contains(part)) {_articles.add((Article) part);}
    }

    private void sortArticles()
    {
        // Sorted under the folio's write lock, so readers holding the read lock never see the list
        // mid-sort.
        _writeLock.lock();
        try {_articles.sortByIndex(_isRightBinding);}
        finally {_writeLock.unlock();}
    }

    /**
     * Registers a part in the parts map and, for an Article, in the sorted article list.
     */
    void addPart(FolioPart<?> part)
    {
        // Called only for its side effect: it runs loadParts, so a database folio's maps are
        // filled before the new part joins them.
        _getPartsMap();
        _writeLock.lock();
        try {putPart(part);}
        finally {_writeLock.unlock();}
        // Re-sorted after each add; this dispatches the reorder signal if the new article changed
        // the order.
        sortArticles();
    }

    /**
     * Removes the part from the map only if its id still maps to it, and from the article list.
     */
    boolean removePart(FolioPart<?> part)
    {
        SignalingHashMap<String, FolioPart<?>> parts = _getPartsMap();
        _writeLock.lock();
        try
        {
            boolean removed = false;
            // For example, if part A with id "x" was replaced in the map by B, removing A leaves B
            // in the map but still takes A out of the article list.
            if (parts.get(part.getId()) == part) {removed = parts.remove(part.getId()) != null;}
            // _articles.remove runs every time, so the result is true if either collection held
            // the part.
            return _articles.remove(part) || removed;
        }
        finally {_writeLock.unlock();}
    }

    /**
     * Loads the sections of this folio, and their parts, on the first call only. A database error
     * is logged and not retried.
     */
    private void loadParts()
    {
        // Synchronized on the flag, so a second caller waits until loading ends instead of seeing
        // half-filled maps.
        synchronized (_haveLoadedParts)
        {
            // Fast path once loaded.
            if (_haveLoadedParts.get()) {return;}
            _writeLock.lock();
            try
            {
                // getAndSet marks loading as done before the query. A database failure is
                // therefore not retried, and the folio keeps whatever maps it has.
                if (!_haveLoadedParts.getAndSet(true))
                {
                    try
                    {
                        for (Section section : Section.getDao().queryForEq("folioId", this))
                        {
                            _sections.put(section.getName(), section);
                            // Parts come from each section's own parts map, so a part with no
                            // section is not loaded here.
                            for (FolioPart<?> part : section.getPartsMap().values()) {putPart(part);}
                        }
                    }
                    catch (SQLException e) {DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");}
                    // Runs once after all parts are in, so the reorder signal fires at most once
                    // per load.
                    sortArticles();
                }
            }
            finally {_writeLock.unlock();}
        }
    }

    private SignalingHashMap<String, Section> _getSections()
    {
        // Loads first, so a database folio never hands out its maps before its children are read.
        loadParts();
        _readLock.lock();
        // The read lock covers only reading the field; the map itself is returned live.
        try {return _sections;}
        finally {_readLock.unlock();}
    }

    private SignalingHashMap<String, FolioPart<?>> _getPartsMap()
    {
        loadParts();
        _readLock.lock();
        try {return _partsMap;}
        finally {_readLock.unlock();}
    }

    /**<code>SignalingHashMap&lt;String, Section></code> keyed by section name**/
    public SignalingMap<String, Section> getSections() {return _getSections();}

    @Override
    public SignalingMap<String, FolioPart<?>> getPartsMap() {return _getPartsMap();}

    /**
     * The live list of articles, kept sorted by ArticleComparatorByIndex.
     */
    public SignalingArrayList<Article> getArticles()
    {
        // Same lazy load as the maps; callers get the live sorted list.
        loadParts();
        _readLock.lock();
        try {return _articles;}
        finally {_readLock.unlock();}
    }

    public ScrollPosition getScrollPosition()
    {
        _readLock.lock();
        try {return _scrollPosition == null ? ScrollPosition.BEGINNING : _scrollPosition;}
        finally {_readLock.unlock();}
    }

    /**
     * An equal position is ignored unless force is set. Listeners get the sender, so they can skip
     * their own changes.
     */
    public void setScrollPosition(ScrollPosition scrollPosition, Object sender, boolean force)
    {
        // The equality check runs before the write lock, on a value read under the read lock. A
        // null position passes the check and is stored, and the getter then reports BEGINNING.
        ScrollPosition old = getScrollPosition();
        if (!force && old.equals(scrollPosition)) {return;}
        _writeLock.lock();
        try
        {
            _scrollPosition = scrollPosition;
            _persisted.set(false);
        }
        finally {_writeLock.unlock();}
        // Dispatched after unlocking, and also when force stores an equal position.
        _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(old, scrollPosition, sender));
    }

    public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {return _scrollPositionChangedSignal;}

    public void setViewable(ModificationKey key, boolean viewable)
    {
        if (!validateKey(key)) {throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");}
        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        _writeLock.lock();
        try
        {
            // An unchanged value dispatches nothing.
            if (_isViewable != viewable)
            {
                // Captured before the change, since making the folio viewable may change the
                // calculated values.
                Queue<Object> old = getCalculatedPropertyValues();
                changes.add(new PropertyChange<Folio>(this, "isViewable", _isViewable, viewable));
                _isViewable = viewable;
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(old));
            }
        }
        finally
        {
            _writeLock.unlock();
            if (!changes.isEmpty()) {_changedSignal.dispatch(changes);}
        }
    }

    public void setDownloadEntitlementType(ModificationKey key, String downloadEntitlementType)
    {
        if (!validateKey(key)) {throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");}
        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        _writeLock.lock();
        try
        {
            // Objects.equal is null-safe, so null is a valid new value here and clears the type,
            // unlike a null in updateWith.
            if (!Objects.equal(_downloadEntitlementType, downloadEntitlementType))
            {
                changes.add(new PropertyChange<Folio>(this, "downloadEntitlementType", _downloadEntitlementType, downloadEntitlementType));
                _downloadEntitlementType = downloadEntitlementType;
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
            if (!changes.isEmpty()) {_changedSignal.dispatch(changes);}
        }
    }

    /**
     * Deletes the local files and marks the folio, its sections and its parts not installed. The
     * folio is no longer viewable, and the next download picks its storage volume again.
     */
    public void reset(ModificationKey key)
    {
        if (!validateKey(key)) {throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");}

        File root = getRoot();
        // A missing or null root skips the delete, but the reset of children and flags still runs.
        if (root != null && root.exists()) {_fileUtils.recursiveDelete(root, null);}
        // Iterates over a copy of the values, so the loop is not disturbed if the map changes
        // meanwhile.
        for (Section section : new ArrayList<Section>(_getSections().values()))
        {
            section.setInstalled(key, false);
            section.setInstalledVersion(key, -1);
        }
        for (FolioPart<?> part : new ArrayList<FolioPart<?>>(_getPartsMap().values()))
        {
            // A partly downloaded temp file of a part is removed too.
            if (part._tempFile != null) {part._tempFile.delete();}
            part.setInstalled(key, false);
            part.setInstalledVersion(key, -1);
        }

        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        _writeLock.lock();
        try
        {
            Queue<Object> old = getCalculatedPropertyValues();
            // Change entries are added only for values that differ, but all fields below are reset
            // regardless.
            if (_isInstalled) {changes.add(new PropertyChange<Folio>(this, "isInstalled", true, false));}
            if (_installedVersion != -1) {changes.add(new PropertyChange<Folio>(this, "installedVersion", _installedVersion, -1));}
            if (_isViewable) {changes.add(new PropertyChange<Folio>(this, "isViewable", true, false));}
            _isInstalled = false;
            _installedVersion = -1;
            _isViewable = false;
            // No PropertyChange is added for _root or _volumeId.
            _root = null;
            _volumeId = null;
            _persisted.set(false);
            changes.addAll(getCalculatedChanges(old));
        }
        finally
        {
            _writeLock.unlock();
            if (!changes.isEmpty()) {_changedSignal.dispatch(changes);}
        }
    }

    public void setScaleHtmlArticlesToFillDimension(Dimension dimension)
    {
        _writeLock.lock();
        try {_scaleHtmlArticlesToFillDimension = dimension;}
        finally {_writeLock.unlock();}
    }

    /**
     * Purchasable when not free, not entitled, priced and with no operation running.
     */
    public boolean canPurchase()
    {
        // Computed outside the read lock; the check then reads the pricing fields under it.
        boolean newAllowed = isNewStateChangingOperationAllowed();
        _readLock.lock();
        // For example, a folio that is not free, has a null or "" entitlement type and a price of
        // "1.99" is purchasable while no operation is running.
        try {return newAllowed && !_isFree && Strings.isNullOrEmpty(_entitlementType) && !Strings.isNullOrEmpty(_price);}
        finally {_readLock.unlock();}
    }

    /**
     * True only while the current state-changing operation is a BaseFolioDownload.
     */
    public boolean isDownloading() {return getCurrentStateChangingOperation() instanceof BaseFolioDownload;}

    public boolean isCompatible()
    {
        Version target = getTargetViewerVersion();
        // A null target counts as compatible. A target equal to or older than VIEWER_VERSION is
        // compatible; a newer one is not.
        return target == null || target.compareTo(MainApplication.VIEWER_VERSION) <= 0;
    }

    /**
     * A non-empty subpath marks the folio as a stage folio.
     */
    public boolean isStage() {return !Strings.isNullOrEmpty(getSubpath());}

    /**
     * Appends canPurchase after the inherited values; getCalculatedChanges consumes it last.
     */
    @Override
    protected Queue<Object> getCalculatedPropertyValues()
    {
        Queue<Object> values = super.getCalculatedPropertyValues();
        values.add(canPurchase());
        return values;
    }

    @Override
    protected List<PropertyChange<Folio>> getCalculatedChanges(Queue<Object> oldValues)
    {
        // super must take exactly its own values off the queue for the next entry to be the
        // canPurchase value.
        List<PropertyChange<Folio>> changes = super.getCalculatedChanges(oldValues);
        Object oldCanPurchase = oldValues.remove();
        // canPurchase is computed again for the new value, both for the comparison and for the
        // change entry.
        if (!oldCanPurchase.equals(canPurchase())) {changes.add(new PropertyChange<Folio>(this, "canPurchase", oldCanPurchase, canPurchase()));}
        return changes;
    }

    public String getId() {_readLock.lock(); try {return _id;} finally {_readLock.unlock();}}
    public String getProductId() {_readLock.lock(); try {return _productId;} finally {_readLock.unlock();}}
    public String getIssueId() {_readLock.lock(); try {return _issueId;} finally {_readLock.unlock();}}
    public String getMagazineTitle() {_readLock.lock(); try {return _magazineTitle;} finally {_readLock.unlock();}}
    public String getFolioNumber() {_readLock.lock(); try {return _folioNumber;} finally {_readLock.unlock();}}
    public String getDescription() {_readLock.lock(); try {return _description;} finally {_readLock.unlock();}}
    public String getStoreDescription() {_readLock.lock(); try {return _storeDescription;} finally {_readLock.unlock();}}
    public String getFilter() {_readLock.lock(); try {return _filter;} finally {_readLock.unlock();}}
    public String getSubpath() {_readLock.lock(); try {return _subpath;} finally {_readLock.unlock();}}
    public Date getDate() {_readLock.lock(); try {return _date;} finally {_readLock.unlock();}}
    public boolean isFree() {_readLock.lock(); try {return _isFree;} finally {_readLock.unlock();}}
    public boolean isRightBinding() {_readLock.lock(); try {return _isRightBinding;} finally {_readLock.unlock();}}
    public boolean isViewable() {_readLock.lock(); try {return _isViewable;} finally {_readLock.unlock();}}
    @Override
    public long getDownloadSize() {_readLock.lock(); try {return _downloadSize;} finally {_readLock.unlock();}}
    public String getPrice() {_readLock.lock(); try {return _price;} finally {_readLock.unlock();}}
    public String getPriceAmountMicros() {_readLock.lock(); try {return _priceAmountMicros;} finally {_readLock.unlock();}}
    public String getPriceCurrencyCode() {_readLock.lock(); try {return _priceCurrencyCode;} finally {_readLock.unlock();}}
    public String getEntitlementType() {_readLock.lock(); try {return _entitlementType;} finally {_readLock.unlock();}}
    public String getDownloadEntitlementType() {_readLock.lock(); try {return _downloadEntitlementType;} finally {_readLock.unlock();}}
    public String getSubscriberId() {_readLock.lock(); try {return _subscriberId;} finally {_readLock.unlock();}}
    public String getSubscriberType() {_readLock.lock(); try {return _subscriberType;} finally {_readLock.unlock();}}
    public Version getFormatVersion() {_readLock.lock(); try {return _formatVersion;} finally {_readLock.unlock();}}
    public Version getTargetViewerVersion() {_readLock.lock(); try {return _targetViewerVersion;} finally {_readLock.unlock();}}
    public TargetDimension getTargetDimensions() {_readLock.lock(); try {return _targetDimensions;} finally {_readLock.unlock();}}
    public SupportedOrientations getSupportedOrientations() {_readLock.lock(); try {return _supportedOrientations;} finally {_readLock.unlock();}}
    public int getLandscapePreviewVersion() {_readLock.lock(); try {return _landscapePreviewVersion;} finally {_readLock.unlock();}}
    public int getPortraitPreviewVersion() {_readLock.lock(); try {return _portraitPreviewVersion;} finally {_readLock.unlock();}}

    /**
     * The library operation's key is accepted too, so library updates can modify every folio.
     */
    @Override
    public boolean validateKey(ModificationKey key) {return super.validateKey(key) || _libraryModel.validateKey(key);}

    /**
     * Routes the inherited persistence code to the shared static DAO.
     */
    @Override
    protected Dao<Folio, String> getInternalDao() throws SQLException {return getDao();}

    /**
     * Writes the folio row, then the loaded sections and parts.
     */
    @Override
    public void persist() throws SQLException
    {
        // The folio row is written first, then the children.
        super.persist();
        // A folio whose parts were never loaded writes only its own row; its children stay as
        // stored.
        if (!_haveLoadedParts.get()) {return;}
        List<Section> sections;
        List<FolioPart<?>> parts;
        _readLock.lock();
        try
        {
            // Copies are taken under the read lock and persisted outside it, so child writes do
            // not hold the folio's lock.
            sections = new ArrayList<Section>(_sections.values());
            parts = new ArrayList<FolioPart<?>>(_partsMap.values());
        }
        finally {_readLock.unlock();}
        for (Section section : sections) {section.persist();}
        for (FolioPart<?> part : parts) {part.persist();}
    }

    /**
     * Deletes the sections and parts, then the folio row.
     */
    @Override
    public void unpersist() throws SQLException
    {
        // Unlike persist, this loads the children first so none are left behind. Children are
        // deleted before the folio row.
        for (Section section : new ArrayList<Section>(_getSections().values())) {section.unpersist();}
        for (FolioPart<?> part : new ArrayList<FolioPart<?>>(_getPartsMap().values())) {part.unpersist();}
        super.unpersist();
    }

    /**
     * Prints the server id, for example "[Folio f1]".
     */
    @Override
    public String toString() {return "[Folio " + getId() + "]";}
}
