package com.fentetec.gson;

/**
 * Interface that defines the gson cache operations.
 */
interface Cache<K, V> {
    public void addElement(K key, V value);
    public V getElement(K key);
    /**
     * Takes the entry for key out of the cache and returns a V.
     */
    public V removeElement(K key);
}
