package com.ey.performance.android.library.operation;

import android.util.Base64;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.model.Content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Turns collections and maps of Content into Base64 strings of local storage ids. It turns those
 * ids back into objects through a Queryable.
 */
@Singleton
public class PersistenceUtils
{	
	@Inject
	public PersistenceUtils()
	{
		
	}
	
	
	
	/**
	 * This reads references from an ObjectInputStream and de-serializes it as a collection of Objects
	 * 
	 * @param objectInputStream - a stream pointing to a set of serialized objects content
	 * @param destination - the collection where the found objects should be placed
	 * @param retrieveFrom - Object to query for the object - used to query sqlite database
	 * @throws java.sql.SQLException 
	 * @throws java.io.IOException 
	 */
	public <T> void readPersistedObjectCollection(ObjectInputStream objectInputStream, Collection<T> destination, Queryable<T> retrieveFrom) throws IOException, SQLException
	{
		// Reads one block as written per collection by writeObjectCollectionsForPersistence: an
		// int count, then that many UTF ids. Call it once per collection, in write order.
		int objectCount = objectInputStream.readInt();

		for (int index = 0; index < objectCount; index++)
		{
			String localIdentifier =	objectInputStream.readUTF();
			
			
			
			// An id that resolves to null is logged and skipped. destination can then gain fewer
			// items than objectCount.
			T object = retrieveFrom.queryForId(localIdentifier);
			
			if (object!=null) {
				destination.add(object);
			} else {
				DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: "+localIdentifier);
			}
		}	
	}

	
	/**
	 * Generate a serialized representation of a collection of content
	 * @param contentCollection - a set of collections of Content which should be serialized
	 * @return - a String containing a captured object
	 */
	public String writeObjectCollectionsForPersistence(Iterable<? extends Collection<? extends Content<?>>> contentCollection) throws IOException
	{		
		ByteArrayOutputStream byteArrayOutputStream = null;
		
		String data = null;
		
		try
		{	
			// A temporary place to hold the output
			byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			
			// Each collection is written as its int size followed by its ids. The number of
			// collections is not written, so the reader must already know it.
			for (Collection<? extends Content<?>> content : contentCollection)
			{
				// Locking the collection keeps the size and the ids written from it consistent, as
				// long as other writers lock the same object.
				synchronized (content)
				{
					// Example: [a, b] and [] give int 2, "a", "b", int 0.
					objectOutputStream.writeInt(content.size());
		
					for (Content<?> item : content)
					{
						objectOutputStream.writeUTF(item.getLocalStorageId());
					}
				}	
			}
			
			// Closing flushes the ObjectOutputStream's buffered block data. Taking the bytes
			// before this would lose the tail.
			objectOutputStream.close();
			
			// Android's Base64.DEFAULT wraps lines, so the string contains newlines.
			data = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
		}
		catch (IOException e)
		{
			// The exception is logged and not rethrown, so the caller gets null.
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
		}
		finally
		{
			try
			{
				byteArrayOutputStream.close();
			}
			catch (IOException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
			}
		}
		
		return(data);	
	}

	
	
	
	
	/**
	 * This will read a map of arrays/localIDs from an ObjectInputStream and de-serialize it as a map of Objects
	 * 
	 * @param objectInputStream - a stream pointing to a set of serialized objects content
	 * @param destination - the map where the content objects should be placed
	 * @param retrieveFrom - Object to query for the object - used to query sqlite database
	 * @throws java.sql.SQLException 
	 * @throws java.io.IOException 
	 */
	public <T> void readPersistedObjectMap(ObjectInputStream objectInputStream, Map<String, ArrayList<T>> destination, Queryable<T> retrieveFrom) throws IOException, SQLException
	{
		// How many in the bundle
		int bundleCount = objectInputStream.readInt();
		
		// Stream layout: bundle count, then for each bundle its size, its key and its ids. The
		// size comes before the key. If a key appears twice, only its last bundle is kept.
		for (int bundle = 0; bundle < bundleCount; bundle++)
		{
			// Get count of elements in bundle
			int objectCount =	objectInputStream.readInt();
			
			// Get the key of the bundle
			String articleId = objectInputStream.readUTF();
			
			// Create a new bundle of articles
			ArrayList<T> articleBundle = new ArrayList<T>();
			
			// For each object in the bundle
			for (int index = 0; index < objectCount; index++)
			{			
				String identifier =	objectInputStream.readUTF();
				
				T object = retrieveFrom.queryForId(identifier);
				
				if (object!=null) {
					articleBundle.add(object);
				} else {
					DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: "+identifier);
				}
			}	
			
			// Put each bundle into the map
			destination.put(articleId, articleBundle);
		}
	}
	
	/**
	 * Generate a single string from a map of string and object collections.
	 * @param contentCollection - a map of collections of Content which should be serialized
	 * @return - a String containing a captured object
	 */
	public String writeObjectMapForPersistence(Map<String, ? extends Collection<? extends Content<?>>> contentCollection) throws IOException
	{
		ByteArrayOutputStream byteArrayOutputStream = null;
		
		String data = null;
		
		try
		{
			// A temporary place to hold the output
			byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			
			
			// Example: {"k": [x, y]} gives int 1, int 2, "k", "x", "y".
			objectOutputStream.writeInt(contentCollection.size());
			
			// Each entry is written as its size, its key and the ids of its content
			for (Map.Entry<String, ? extends Collection<? extends Content<?>>> bundle : contentCollection.entrySet())
			{
				Collection<? extends Content<?>> content = bundle.getValue();
				
				synchronized (content)
				{
					objectOutputStream.writeInt(content.size());
					objectOutputStream.writeUTF(bundle.getKey());
		
					for (Content<?> item : content)
					{
						objectOutputStream.writeUTF(item.getLocalStorageId());
					}
				}	
			}
			
			objectOutputStream.close();
			
			data = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
		}
		catch (IOException e)
		{
			// The exception is logged and not rethrown, so the caller gets null.
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
		}
		finally
		{
			try
			{
				byteArrayOutputStream.close();
			}
			catch (IOException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
			}
		}
		
		return(data);

	}
	
	
	

	/**
	 * This reads an object from an ObjectInputStream and de-serializes it as a Serializable object
	 * 
	 * @param objectInputStream - the object input stream containing the serialized object
	 * @return - a de-serialized object
	 * @throws java.io.IOException 
	 */
	public Object readPersistedObject(ObjectInputStream objectInputStream) throws IOException
	{
		Object persistedObject = null;
					
		try
		{
			// Read request from array input stream
			persistedObject = objectInputStream.readObject();	
			
			// A stored null and a ClassNotFoundException both come back as null. The caller cannot
			// tell them apart.
			if (persistedObject==null) {
				DpsLog.e(DpsLogCategory.DATABASE, "Read object return null");
			}
		}
		catch (ClassNotFoundException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, "ClassNotFoundException: There was a problem de-serializing the content ");
		}
		
		return(persistedObject);
	}
	
	/**
	 * Generate a serialized representation of an object
	 * @param object - the object which should be converted to serialized content
	 * @return - a String containing a captured object
	 */
	public <T> String writeObjectForPersistence(T object) throws IOException
	{
		String data = null;

		try
		{	
			// A temporary place to hold the output
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
	
			// Write out the object
			objectOutputStream.writeObject(object);
			
			// Close before taking the bytes, so buffered block data is flushed.
			objectOutputStream.close();
	
			// Get string representation
			data = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
			
			// Clean up
			byteArrayOutputStream.close();
		}
		catch (IOException e)
		{
			// A NotSerializableException is an IOException, so an unserializable object also
			// yields null.
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the content");
		}
		
		return(data);	
	}

}
