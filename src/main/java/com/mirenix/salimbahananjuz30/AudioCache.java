/*
 * Declares the cache operations a bound client calls: reading and updating per-key records
 * (availability, status, size, path and name), deleting an entry by URI, and registering the
 * listener that hears of status changes.
 */
package com.mirenix.salimbahananjuz30;

/**
 * The audio cache as a bound client sees it, through ServiceBinder.getService().
 */
public interface AudioCache {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemName(String key);

    void setItemAvailability(String key, boolean availability);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemSize(String key, int size);

    void setItemStatusAndSize(String key, int size, CacheItem.Status status);

    boolean deleteItem(String uri);

    void setStatusListener(StatusListener listener);
}
