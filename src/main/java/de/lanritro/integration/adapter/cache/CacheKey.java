package de.lanritro.integration.adapter.cache;

import java.io.Serializable;

/**
 * Class as key in the constituent memory cache unit {@link AdapterMissHandler}.
 */
public class CacheKey implements Serializable
{
	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = -5294168066539550659L;

	/**
	 * Initializes the key with collection ID and file name.
	 * 
	 * @param coll Collection ID
	 * @param docid File name
	 */
	public CacheKey(String coll, String docid)
	{
		// Null arguments fail here, and the setters below store values without interning them.
		collectionId = coll.intern();
		fileName = docid.intern();
	}

	/**
	 * Returns the string representation of the key.
	 * 
	 */
	@Override
	public String toString()
	{
		return collectionId + ":" + fileName;
	}

	/**
	 * Compares this CacheKey with another object for equality.
	 * 
	 * @param obj The object to compare this CacheKey against.
	 * @return <code>true</code> if the given object represents a CacheKey object equivalent to this CacheKey, <code>false</code> otherwise
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof CacheKey)
		{
			CacheKey ck = (CacheKey) obj;
			// Strings are compared with equals, so keys stay equal even when they were not built
			// through this constructor.
			return ((ck.collectionId.equals(collectionId)) && (ck.fileName.equals(fileName)));
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns a hash code value for the object, which is the bit-wise exclusive-or of the string representation of collection ID and file name.
	 */
	@Override
	public int hashCode()
	{
		// Swapped values give the same hash, and equal collection and file names give 0, for
		// example "a" and "a".
		return collectionId.hashCode() ^ fileName.hashCode();
	}

	/**
	 * Returns the collection ID
	 */
	public String getCollectionId()
	{
		return collectionId;
	}

	/**
	 * Sets the collection ID
	 */
	public void setCollectionId(String collectionId)
	{
		this.collectionId = collectionId;
	}

	/**
	 * Returns the file name.
	 */
	public String getFileName()
	{
		return fileName;
	}

	/**
	 * Sets the file name.
	 */
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	private String collectionId;
	private String fileName;
}
