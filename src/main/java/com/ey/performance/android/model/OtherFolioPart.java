package com.ey.performance.android.model;

import com.ey.performance.android.model.vo.ArticleDescriptor;
import com.ey.performance.android.persistence.PersistenceManager;
import com.ey.performance.android.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;

import javax.inject.Inject;

/**
 * A folio part that is not an article, such as the shared HTMLResources. It is installed in the
 * folio root under its id, so a replacement reuses the directory.
 */
@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart>
{
    @Inject
    static PersistenceManager _persistenceManager;
    static Dao<OtherFolioPart, String> _dao = null;

    public static Dao<OtherFolioPart, String> getDao() throws SQLException
    {
        if (_dao == null) {_dao = _persistenceManager.createDao(OtherFolioPart.class);}
        return _dao;
    }

    OtherFolioPart() { /* no-op */ }

    OtherFolioPart(ArticleDescriptor descriptor, Folio folio)
    {
        super(descriptor, folio);
    }

    @Override
    public void postConstruct()
    {
        this.addToCache(OtherFolioPart.class);
        super.postConstruct();
    }

    /**
     * Used to move the installed files aside (a backup) before a replacement is downloaded.
     */
    public void setRoot(ModificationKey modificationKey, File root)
    {
        if (!validateKey(modificationKey)) {throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");}

        _writeLock.lock();
        try
        {
            _root = root;
            _persisted.set(false);
        }
        finally {_writeLock.unlock();}
    }

    @Override
    protected String getRootName() {return getId();}

    @Override
    protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException {return getDao();}

    @Override
    public String toString() {return "[OtherFolioPart " + getId() + "]";}
}
