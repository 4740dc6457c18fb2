/*
 * Holds one article's stored metadata as database columns, plus its in-memory manifest values and
 * reading state. Values arrive through applyArticleDescriptor, from the constructor or from
 * applyDescriptor, and go back out through fillDescriptor. Getters read under the inherited read
 * lock. The viewed pages and the scroll position change under the write lock and clear the
 * inherited _persisted flag. The named anchor uses the object's own monitor instead of those locks
 * and is handed out once.
 */
package com.ey.performance.android.model;

import android.net.Uri;

import com.ey.performance.android.foliomodel.LayoutType;
import com.ey.performance.android.foliomodel.SupportedOrientations;
import com.ey.performance.android.foliomodel.TargetDimension;
import com.ey.performance.android.foliomodel.Tile;
import com.ey.performance.android.model.vo.ArticleDescriptor;
import com.ey.performance.android.persistence.PersistenceManager;
import com.ey.performance.android.signal.ChangeSignalMessage;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.Version;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * One article of a folio. The manifest values (tiles, layout policies) are not stored: they are set
 * when the article's own Folio.xml has been parsed (isArticleManifestLoaded).
 */
@DatabaseTable
public class Article extends FolioPart<Article>
{
    /**
     * Set by static injection, so it must be in place before the first getDao call.
     */
    @Inject
    static PersistenceManager _persistenceManager;
    /**
     * Shared by all articles; created on the first getDao call and reused after.
     */
    static Dao<Article, String> _dao = null;

    /**
     * Lets static lookups and getInternalDao share one DAO built by the persistence manager.
     */
    public static Dao<Article, String> getDao() throws SQLException
    {
        if (_dao == null) {_dao = _persistenceManager.createDao(Article.class);}
        return _dao;
    }

    /**
     * Stored as a serialized object. Null means no position was ever set, which getScrollPosition
     * reports as BEGINNING.
     */
    @DatabaseField(columnName = "articleScrollPosition", dataType = DataType.SERIALIZABLE) private ScrollPosition _scrollPosition = null;
    @DatabaseField(columnName = "orientations") private SupportedOrientations _orientations = null;
    @DatabaseField(columnName = "title") private String _title = null;
    @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING) private String _description = null;
    @DatabaseField(columnName = "author") private String _author = null;
    @DatabaseField(columnName = "kicker") private String _kicker = null;
    @DatabaseField(columnName = "hasPhoto") private boolean _hasPhoto = false;
    @DatabaseField(columnName = "hasVideo") private boolean _hasVideo = false;
    @DatabaseField(columnName = "hasAudio") private boolean _hasAudio = false;
    @DatabaseField(columnName = "hasSlideshow") private boolean _hasSlideshow = false;
    @DatabaseField(columnName = "isAdvertisement") private boolean _isAdvertisement = false;
    @DatabaseField(columnName = "hideFromToc") private boolean _hideFromToc = false;
    @DatabaseField(columnName = "portraitPages") private int _portraitPages = -1;
    @DatabaseField(columnName = "landscapePages") private int _landscapePages = -1;
    @DatabaseField(columnName = "portraitSmoothScrolling") private boolean _portraitSmoothScrolling = false;
    @DatabaseField(columnName = "landscapeSmoothScrolling") private boolean _landscapeSmoothScrolling = false;
    @DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE) private TargetDimension _targetDimensions = null;
    @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE) private Version _formatVersion = null;
    @DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE) private Version _targetViewerVersion = null;
    @DatabaseField(columnName = "portraitThumbnail") private String _portraitThumbnail = null;
    @DatabaseField(columnName = "landscapeThumbnail") private String _landscapeThumbnail = null;
    @DatabaseField(columnName = "tocThumbnail") private String _tocThumbnail = null;
    @DatabaseField(columnName = "lastUpdated") private Date _lastUpdated = null;
    @DatabaseField(columnName = "alwaysDisplayOverlays") private boolean _alwaysDisplayOverlays = false;
    @DatabaseField(columnName = "enableZooming") private boolean _enableZooming = false;
    /**
     * The viewed pages, for analytics, as comma separated page numbers.
     */
    @DatabaseField(columnName = "collectionData", dataType = DataType.LONG_STRING) private String _collectionData = null;
    /**
     * Folio sorts its article list by this value, ascending, or descending for right binding.
     */
    @DatabaseField(columnName = "index") private int _index = -1;
    @DatabaseField(columnName = "isTrustedContent") private boolean _isTrustedContent = false;

    /**
     * Not a column. An article read back from the database starts false and turns true only when a
     * descriptor carrying tiles is applied again.
     */
    private boolean _isArticleManifestLoaded = false;
    private List<Tile> _portraitTiles = null;
    private List<Tile> _landscapeTiles = null;
    private LayoutType _portraitLayoutPolicy = null;
    private LayoutType _landscapeLayoutPolicy = null;
    /**
     * Decoded from _collectionData on the first getPagesViewed call; null means not yet decoded.
     */
    private BitSet _pagesViewed = null;
    /**
     * Held only until the next getAndResetNamedAnchor call takes it.
     */
    private String _namedAnchor = null;

    /**
     * Created in postConstruct, so it is null until that has run.
     */
    private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

    /**
     * Used for rows read from the database: no descriptor is applied, and fields come from the
     * columns.
     */
    Article() { /* no-op */ }

    Article(ArticleDescriptor descriptor, Folio folio)
    {
        super(descriptor, folio);
        // Passes null as the change list, unlike applyDescriptor, which collects the changes for
        // its caller.
        applyArticleDescriptor(descriptor, null);
    }

    @Override
    public void postConstruct()
    {
        // Registers this instance in the Article cache before the inherited setup runs; the scroll
        // signal is created last.
        this.addToCache(Article.class);
        super.postConstruct();
        _scrollPositionChangedSignal = _signalFactory.createSignal();
    }

    @Override
    protected void applyDescriptor(ArticleDescriptor descriptor, List<PropertyChange<Article>> changes)
    {
        // Inherited fields first, then the article fields, both into the same change list.
        super.applyDescriptor(descriptor, changes);
        applyArticleDescriptor(descriptor, changes);
    }

    /**
     * Tiles come only from the article's own Folio.xml, so their presence marks the manifest as
     * loaded.
     */
    private void applyArticleDescriptor(ArticleDescriptor d, List<PropertyChange<Article>> changes)
    {
        // Each field takes its value through update, which receives the field name, the current
        // value and the descriptor's value, along with the change list.
        _orientations = update(changes, "orientations", _orientations, d.orientations);
        _title = update(changes, "title", _title, d.title);
        _description = update(changes, "description", _description, d.description);
        _author = update(changes, "author", _author, d.author);
        _kicker = update(changes, "kicker", _kicker, d.kicker);
        _hasPhoto = update(changes, "hasPhoto", _hasPhoto, d.hasPhoto);
        _hasVideo = update(changes, "hasVideo", _hasVideo, d.hasVideo);
        _hasAudio = update(changes, "hasAudio", _hasAudio, d.hasAudio);
        _hasSlideshow = update(changes, "hasSlideshow", _hasSlideshow, d.hasSlideshow);
        _isAdvertisement = update(changes, "isAdvertisement", _isAdvertisement, d.isAdvertisement);
        _hideFromToc = update(changes, "hideFromToc", _hideFromToc, d.hideFromToc);
        _portraitPages = update(changes, "portraitPages", _portraitPages, d.portraitPages);
        _landscapePages = update(changes, "landscapePages", _landscapePages, d.landscapePages);
        _portraitSmoothScrolling = update(changes, "portraitSmoothScrolling", _portraitSmoothScrolling, d.isPortraitSmoothscrolling);
        _landscapeSmoothScrolling = update(changes, "landscapeSmoothScrolling", _landscapeSmoothScrolling, d.isLandscapeSmoothscrolling);
        _targetDimensions = update(changes, "targetDimensions", _targetDimensions, d.targetDimensions);
        _formatVersion = update(changes, "formatVersion", _formatVersion, d.formatVersion);
        _targetViewerVersion = update(changes, "targetViewerVersion", _targetViewerVersion, d.targetViewerVersion);
        _portraitThumbnail = update(changes, "portraitThumbnail", _portraitThumbnail, d.portraitThumbnail);
        _landscapeThumbnail = update(changes, "landscapeThumbnail", _landscapeThumbnail, d.landscapeThumbnail);
        _tocThumbnail = update(changes, "tocThumbnail", _tocThumbnail, d.tocThumbnail);
        _lastUpdated = update(changes, "lastUpdated", _lastUpdated, d.lastUpdated);
        _alwaysDisplayOverlays = update(changes, "alwaysDisplayOverlays", _alwaysDisplayOverlays, d.alwaysDisplayOverlays);
        _enableZooming = update(changes, "enableZooming", _enableZooming, d.enableZooming);
        _index = update(changes, "index", _index, d.index);
        _isTrustedContent = update(changes, "isTrustedContent", _isTrustedContent, d.isTrustedContent);
        // Layout policies and tiles are set here but fillDescriptor never copies them back, so
        // they live only in memory.
        _portraitLayoutPolicy = update(changes, "portraitLayoutPolicy", _portraitLayoutPolicy, d.portraitLayoutPolicy);
        _landscapeLayoutPolicy = update(changes, "landscapeLayoutPolicy", _landscapeLayoutPolicy, d.landscapeLayoutPolicy);
        _portraitTiles = update(changes, "portraitTiles", _portraitTiles, d.portraitTiles);
        _landscapeTiles = update(changes, "landscapeTiles", _landscapeTiles, d.landscapeTiles);
        // The flag only moves from false to true here; a descriptor with no tiles, such as one
        // from the library listing, leaves it as it was.
        if (d.portraitTiles != null || d.landscapeTiles != null)
        {
            _isArticleManifestLoaded = update(changes, "isArticleManifestLoaded", _isArticleManifestLoaded, true);
        }
    }

    /**
     * Copies only column-backed fields. Tiles, layout policies, the loaded flag, scroll position
     * and collection data are not put into the descriptor.
     */
    @Override
    protected void fillDescriptor(ArticleDescriptor d)
    {
        super.fillDescriptor(d);
        d.orientations = _orientations;
        d.title = _title;
        d.description = _description;
        d.author = _author;
        d.kicker = _kicker;
        d.hasPhoto = _hasPhoto;
        d.hasVideo = _hasVideo;
        d.hasAudio = _hasAudio;
        d.hasSlideshow = _hasSlideshow;
        d.isAdvertisement = _isAdvertisement;
        d.hideFromToc = _hideFromToc;
        d.portraitPages = _portraitPages;
        d.landscapePages = _landscapePages;
        d.isPortraitSmoothscrolling = _portraitSmoothScrolling;
        d.isLandscapeSmoothscrolling = _landscapeSmoothScrolling;
        d.targetDimensions = _targetDimensions;
        d.formatVersion = _formatVersion;
        d.targetViewerVersion = _targetViewerVersion;
        d.portraitThumbnail = _portraitThumbnail;
        d.landscapeThumbnail = _landscapeThumbnail;
        d.tocThumbnail = _tocThumbnail;
        d.lastUpdated = _lastUpdated;
        d.alwaysDisplayOverlays = _alwaysDisplayOverlays;
        d.enableZooming = _enableZooming;
        d.index = _index;
        d.isTrustedContent = _isTrustedContent;
    }

    public boolean isArticleManifestLoaded()
    {
        _readLock.lock();
        try {return _isArticleManifestLoaded;}
        finally {_readLock.unlock();}
    }

    public int getIndex()
    {
        _readLock.lock();
        try {return _index;}
        finally {_readLock.unlock();}
    }

    public String getTitle()
    {
        _readLock.lock();
        try {return _title;}
        finally {_readLock.unlock();}
    }

    public String getDescription()
    {
        _readLock.lock();
        try {return _description;}
        finally {_readLock.unlock();}
    }

    public String getAuthor()
    {
        _readLock.lock();
        try {return _author;}
        finally {_readLock.unlock();}
    }

    public String getKicker()
    {
        _readLock.lock();
        try {return _kicker;}
        finally {_readLock.unlock();}
    }

    public boolean isAdvertisement()
    {
        _readLock.lock();
        try {return _isAdvertisement;}
        finally {_readLock.unlock();}
    }

    public boolean hideFromToc()
    {
        _readLock.lock();
        try {return _hideFromToc;}
        finally {_readLock.unlock();}
    }

    public boolean isTrustedContent()
    {
        _readLock.lock();
        try {return _isTrustedContent;}
        finally {_readLock.unlock();}
    }

    public boolean isPortraitSmoothscrolling()
    {
        _readLock.lock();
        try {return _portraitSmoothScrolling;}
        finally {_readLock.unlock();}
    }

    public boolean isLandscapeSmoothscrolling()
    {
        _readLock.lock();
        try {return _landscapeSmoothScrolling;}
        finally {_readLock.unlock();}
    }

    /**
     * Null until the article manifest is parsed.
     */
    public List<Tile> getPortraitTiles()
    {
        _readLock.lock();
        try {return _portraitTiles;}
        finally {_readLock.unlock();}
    }

    public List<Tile> getLandscapeTiles()
    {
        _readLock.lock();
        try {return _landscapeTiles;}
        finally {_readLock.unlock();}
    }

    public LayoutType getPortraitLayoutPolicy()
    {
        _readLock.lock();
        try {return _portraitLayoutPolicy;}
        finally {_readLock.unlock();}
    }

    public LayoutType getLandscapeLayoutPolicy()
    {
        _readLock.lock();
        try {return _landscapeLayoutPolicy;}
        finally {_readLock.unlock();}
    }

    /**
     * -1 when unset; the tile count applies then.
     */
    public int getPortraitPages()
    {
        _readLock.lock();
        try {return _portraitPages;}
        finally {_readLock.unlock();}
    }

    public int getLandscapePages()
    {
        _readLock.lock();
        try {return _landscapePages;}
        finally {_readLock.unlock();}
    }

    public SupportedOrientations getOrientations()
    {
        _readLock.lock();
        try {return _orientations;}
        finally {_readLock.unlock();}
    }

    public TargetDimension getTargetDimensions()
    {
        _readLock.lock();
        try {return _targetDimensions;}
        finally {_readLock.unlock();}
    }

    /**
     * A file Uri; a relative thumbnail path is taken from the article root. Null if there is none.
     */
    public Uri getTocThumbnail()
    {
        String thumbnail;
        _readLock.lock();
        try {thumbnail = _tocThumbnail;}
        finally {_readLock.unlock();}

        // An empty path counts as no thumbnail, the same as null.
        if (thumbnail == null || thumbnail.length() == 0) {return null;}
        File file = new File(thumbnail);
        return Uri.fromFile(file.isAbsolute() ? file : new File(getRoot(), thumbnail));
    }

    /**
     * The live set of viewed pages; after changing it, call pagesViewedWasModified to have it
     * stored.
     */
    public BitSet getPagesViewed()
    {
        // Takes the write lock, not the read lock, because the first call builds the set and
        // stores it.
        _writeLock.lock();
        try
        {
            if (_pagesViewed == null)
            {
                _pagesViewed = new BitSet();
                if (_collectionData != null && _collectionData.length() > 0)
                {
                    // For example, "0,3,7" sets bits 0, 3 and 7. A non-numeric or empty entry, as
                    // in "1,,2", throws NumberFormatException out of the getter.
                    for (String page : _collectionData.split(",")) {_pagesViewed.set(Integer.parseInt(page));}
                }
            }
            return _pagesViewed;
        }
        finally {_writeLock.unlock();}
    }

    public void pagesViewedWasModified()
    {
        // Called before taking the lock because getPagesViewed takes the write lock itself. It
        // also decodes the stored data if the set was never read.
        BitSet pagesViewed = getPagesViewed();
        _writeLock.lock();
        try
        {
            StringBuilder data = new StringBuilder();
            // Walks set bits in ascending order, so bits 7, 0 and 3 encode as "0,3,7", the same
            // form getPagesViewed parses. An empty set stores "".
            for (int page = pagesViewed.nextSetBit(0); page >= 0; page = pagesViewed.nextSetBit(page + 1))
            {
                if (data.length() > 0) {data.append(',');}
                data.append(page);
            }
            _collectionData = data.toString();
            // Clears the inherited flag, as the other state changes in this class do, so the new
            // data is treated as not yet persisted.
            _persisted.set(false);
        }
        finally {_writeLock.unlock();}
    }

    /**
     * BEGINNING until a position is set.
     */
    public ScrollPosition getScrollPosition()
    {
        _readLock.lock();
        try {return (_scrollPosition != null) ? _scrollPosition : ScrollPosition.BEGINNING;}
        finally {_readLock.unlock();}
    }

    /**
     * An equal position is ignored unless forced. Listeners get the sender, so they can skip their
     * own changes.
     */
    public void setScrollPosition(ScrollPosition scrollPosition, Object sender, boolean force)
    {
        // getScrollPosition takes the read lock, so it is called before the write lock is held.
        // Its value becomes the old position in the message.
        ScrollPosition oldPosition = getScrollPosition();
        _writeLock.lock();
        try
        {
            // scrollPosition must not be null, since equals is called on it. Returning here still
            // unlocks through finally.
            if (!force && scrollPosition.equals(oldPosition)) {return;}
            _scrollPosition = scrollPosition;
            _persisted.set(false);
        }
        finally {_writeLock.unlock();}
        // Dispatched after the lock is released, and also when force stores an equal position.
        _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, scrollPosition, sender));
    }

    public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {return _scrollPositionChangedSignal;}

    /**
     * Synchronized on the object monitor, apart from the read and write locks used by the other
     * members.
     */
    public synchronized void setNamedAnchor(String namedAnchor) {_namedAnchor = namedAnchor;}

    /**
     * Hands the anchor out once: a second call returns null until setNamedAnchor runs again.
     */
    public synchronized String getAndResetNamedAnchor()
    {
        String namedAnchor = _namedAnchor;
        _namedAnchor = null;
        return namedAnchor;
    }

    /**
     * Routes the inherited persistence code to the shared static DAO.
     */
    @Override
    protected Dao<Article, String> getInternalDao() throws SQLException {return getDao();}

    @Override
    public String toString() {return "[Article " + getId() + "]";}
}
