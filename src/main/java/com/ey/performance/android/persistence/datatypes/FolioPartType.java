/*
 * Maps a FolioPart field to a string column for ORMLite by storing the part's local storage id
 * and, on read, looking the part up again by that id. Writing goes through javaToSqlArg. Reading
 * goes through resultToSqlArg, which takes the raw string, and then sqlArgToJava, which queries
 * the Article table first and the OtherFolioPart table second. One shared instance is handed out
 * through getSingleton, and default values from field annotations are rejected.
 */
package com.ey.performance.android.persistence.datatypes;

import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.FolioPart;
import com.ey.performance.android.model.OtherFolioPart;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class FolioPartType extends BaseDataType
{
    /**
     * The single instance returned by getSingleton. The private constructor gives it
     * SqlType.STRING as the column type and registers no classes for automatic matching.
     */
    private static final FolioPartType _singleton = new FolioPartType();
    private static final String[] _associatedClassNames = new String[] {FolioPart.class.getName()};

    private FolioPartType()
    {
        super(SqlType.STRING, new Class<?>[] { });
    }

    protected FolioPartType(SqlType sqlType, Class<?>[] classes)
    {
        super(sqlType, classes);
    }

    public static FolioPartType getSingleton()
    {
        return _singleton;
    }

    @Override
    public String[] getAssociatedClassNames()
    {
        return _associatedClassNames;
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object localStorageId, int columnPos) throws SQLException
    {
        // The lookup order matters. An id found in both tables resolves to the Article, and an id
        // found in neither ends in an SQLException rather than a null field.
        String localStorageId2 = (String) localStorageId;
        FolioPart folioPart = ((FolioPart)Article.getDao().queryForId(localStorageId2));
        if (folioPart == null)
        {
            folioPart = ((FolioPart)OtherFolioPart.getDao().queryForId(localStorageId2));
            if (folioPart == null)
            {
                throw new SQLException("Could not find FolioPart for id: " + localStorageId2);
            }
        }

        return folioPart;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException
    {
        try
        {
            // A null part is stored as a null column. A value that is not a FolioPart fails the
            // cast and is rethrown as an SQLException.
            FolioPart folioPart = (FolioPart) javaObject;
            return ((folioPart == null) ? null : folioPart.getLocalStorageId());
        }
        catch(Exception e)
        {
            throw SqlExceptionUtil.create("Could not serialize FolioPart: " + javaObject, e);
        }
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultString) throws SQLException
    {
        throw new SQLException("Default values for FolioPart types are not supported");
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException
    {
        return results.getString(columnPos);
    }

    @Override
    public boolean isValidForField(Field field)
    {
        // Only fields declared as FolioPart or one of its subtypes can use this persister.
        return FolioPart.class.isAssignableFrom(field.getType());
    }

    @Override
    public boolean isComparable()
    {
        return true;
    }

    @Override
    public boolean isAppropriateId()
    {
        return false;
    }

    @Override
    public Class<?> getPrimaryClass()
    {
        return FolioPart.class;
    }
}
