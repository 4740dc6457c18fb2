/*
 * Maps an Operation field to a string column for ORMLite by storing the operation's id and, on
 * read, finding the operation again by that id. Reading passes the raw string from resultToSqlArg
 * to sqlArgToJava. That method tries the SectionDownload, SectionUpdate, FolioDownload and
 * FolioUpdate tables in that order and stops at the first match. Only operations that implement
 * Persistable are written with their id; every other value is stored as null. One shared instance
 * is handed out through getSingleton, and default values are rejected.
 */
package com.ey.performance.android.persistence.datatypes;

import com.ey.performance.android.library.operation.FolioDownload;
import com.ey.performance.android.library.operation.FolioUpdate;
import com.ey.performance.android.library.operation.Operation;
import com.ey.performance.android.library.operation.SectionDownload;
import com.ey.performance.android.library.operation.SectionUpdate;
import com.ey.performance.android.persistence.Persistable;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class OperationType extends BaseDataType
{
    private static final OperationType _singleton = new OperationType();
    private static final String[] _associatedClassNames = new String[] {"com.ey.performance.android.utils.operation.Operation"};

    private OperationType()
    {
        super(SqlType.STRING, new Class<?>[] { });
    }

    protected OperationType(SqlType sqlType, Class<?>[] classes)
    {
        super(sqlType, classes);
    }

    public static OperationType getSingleton()
    {
        return _singleton;
    }

    @Override
    public String[] getAssociatedClassNames()
    {
        return _associatedClassNames;
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object id, int columnPos) throws SQLException
    {
        // If none of the four tables holds the id, the field is set to null and no exception is
        // thrown. If the same id exists in several tables, the earliest table in this order wins.
        String id2 = (String) id;
        Operation operation = ((Operation)SectionDownload.getDao().queryForId(id2));
        if (operation == null)
        {
            operation = ((Operation)SectionUpdate.getDao().queryForId(id2));
            if (operation == null)
            {
                operation = ((Operation)FolioDownload.getDao().queryForId(id2));
                if (operation == null)
                {
                    operation = ((Operation)FolioUpdate.getDao().queryForId(id2));
                }
            }
        }

        return operation;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException
    {
        try
        {
            Operation operation = (Operation) javaObject;
            // instanceof is false for null, so a null operation also yields a null column. An
            // object that is not an Operation fails the cast and is wrapped in an SQLException.
            return ((operation instanceof Persistable) ? operation.getId() : null);
        }
        catch(Exception e)
        {
            throw SqlExceptionUtil.create("Could not serialize Operation: " + javaObject, e);
        }
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultString) throws SQLException
    {
        throw new SQLException("Default values for Operation types are not supported");
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException
    {
        return results.getString(columnPos);
    }

    @Override
    public boolean isValidForField(Field field)
    {
        // Only fields declared as Operation or one of its subtypes can use this persister.
        return Operation.class.isAssignableFrom(field.getType());
    }

    @Override
    public boolean isComparable()
    {
        return false;
    }

    @Override
    public boolean isAppropriateId()
    {
        return false;
    }

    @Override
    public Class<?> getPrimaryClass()
    {
        return Operation.class;
    }
}
