package com.evvera.backgroundsync;

import java.util.SortedMap;

/**
 * A storage location to persist key/value pairs.
 */
public interface KeyValueStorage {
    /**
     * Puts a entry in the storage using as unique key a generated identifier
     * The generated identifier should be unique in practice but
     * can not be grantee to be unique in all scenarios.
     * @param value the value to store
     * @return the unique key used to store the value
     */
    public String putStringValueWithGeneratedKey(String value);

    /**
     * Stores the value under the given key, replacing any existing entry, and returns that same
     * key.
     */
    public String putStringValue(String key, String value);

    /**
     * Obtains the number of elements stored in the storage.
     * @return the number of elements.
     */
    public int getNumberElements();

    /**
     * Returns every entry, ordered by key.
     */
    public SortedMap<String, String> getAllSorted();

    /**
     * Removes an entry from the storage with specified key
     * if such entry exists and has not been removed by another thread or process at the time of invocation.
     * @param key the key to remove.
     */
    public void removeEntry(String key);

    /**
     * Obtains the name of the storage
     * @return the storage name
     */
    public String getName();

    /**
     * Clears the storage, removing any entry if present.
     */
    public void clear();


}
