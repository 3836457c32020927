package com.estimote.coresdk.common.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A cache that loads values on demand and expires them after a while.
 */
public class ExpiringCache<K, V> {

    /**
     * pendingLoads holds callers waiting on an in-flight load per key, so later misses for that
     * key join it instead of calling the loader again.
     */
    private ConcurrentHashMap<K, CacheEntry<K,V>> entries = new ConcurrentHashMap<K,CacheEntry<K,V>>();
    private ConcurrentHashMap<K, Waiters<V>> pendingLoads = new ConcurrentHashMap<K,Waiters<V>>();
    private Loader<K,V> loader;

    private Long lastPurgeTime;

    /**
     * Expiration is based on two parameters:
     * - time since values were loaded for the first time,
     * - time since values were accessed for the last time.
     * At most every purgeIntervalMillis a purge checks if any entry
     * should expire. If current time minus its load time is greater than maxAgeMillis,
     * then the entry is removed from the cache. If current time minus its last access time is
     * greater than idleTimeoutMillis, then the entry is removed from the cache.
     *
     * Purge check is done during reads.
     */
    private long purgeIntervalMillis = TimeUnit.SECONDS.toMillis(30);
    /**
     * With these defaults an entry loaded at 0 and read at 1 min expires after 4 min without
     * another read, and after 10 min in any case. Purges run only inside get, at most every 30 s.
     */
    private long idleTimeoutMillis = TimeUnit.MINUTES.toMillis(3);
    private long maxAgeMillis = TimeUnit.MINUTES.toMillis(10);

    public ExpiringCache(Loader<K, V> loader) {
        this.loader = loader;
    }

    /**
     * Keys are collected first and removed afterwards; removing through keySet also drops the
     * entries.
     */
    public void purgeExpired() {
        HashSet<K> expiredKeys = new HashSet<K>();
        long now = System.currentTimeMillis();
        for (CacheEntry<K, V> entry : entries.values()) {
            Long timeSinceLastAccess = null;
            if (entry.lastAccessTime != null) {
                timeSinceLastAccess = now - entry.lastAccessTime;
            }
            long age = now - entry.loadedTime;
            // An entry never read after loading expires only by max age.
            boolean idleTimeExpired = timeSinceLastAccess != null && timeSinceLastAccess > idleTimeoutMillis;
            boolean maxAgeExpired = age > maxAgeMillis;
            if (idleTimeExpired || maxAgeExpired) {
                expiredKeys.add(entry.key);
            }
        }
        entries.keySet().removeAll(expiredKeys);
    }

    public void get(K key, Callback<V> callback) {
        CacheEntry<K,V> entry = entries.get(key);
        long now = System.currentTimeMillis();
        if (lastPurgeTime == null || now - lastPurgeTime > purgeIntervalMillis) {
            purgeExpired();
            lastPurgeTime = now;
        }

        // On a hit the callback runs synchronously on the caller's thread, before the access time
        // is updated.
        if (entry != null) {
            callback.onSuccess(entry.value);
            entry.lastAccessTime = System.currentTimeMillis();
        } else {
            Waiters<V> waiters = pendingLoads.get(key);
            if (waiters == null) {
                waiters = new Waiters<V>(Collections.synchronizedList(new
                        ArrayList<Callback<V>>()));
                final Waiters<V> currentWAiters = waiters;
                currentWAiters.callbacks.add(callback);
                Callback<V> loaderCallback = new Callback<V>() {
                    @Override
                    public void onSuccess(V data) {
                        // The entry is stored before waiters are notified, so a callback that
                        // calls get again hits the cache.
                        CacheEntry<K, V> newEntry = new CacheEntry<K, V>();
                        newEntry.key = key;
                        newEntry.value = data;
                        long now = System.currentTimeMillis();
                        newEntry.loadedTime = now;
                        entries.put(key, newEntry);
                        // The write lock keeps new joiners from adding callbacks while the list is
                        // iterated.
                        currentWAiters.lock.writeLock().lock();
                        try {
                            for (Callback<V> callback : currentWAiters.callbacks) {
                                callback.onSuccess(data);
                            }
                            pendingLoads.remove(key);
                        } finally {
                            currentWAiters.lock.writeLock().unlock();
                        }
                    }

                    @Override
                    public void onFailure() {
                        currentWAiters.lock.writeLock().lock();
                        try {
                            for (Callback<V> callback : currentWAiters.callbacks) {
                                callback.onFailure();
                            }
                            pendingLoads.remove(key);
                        } finally {
                            currentWAiters.lock.writeLock().unlock();
                        }
                    }
                };
                // Registered before loading, so a loader that completes synchronously removes it
                // afterwards rather than leaving it behind. When another miss registered first,
                // this call joins that load instead.
                if (pendingLoads.putIfAbsent(key, currentWAiters) == null) {
                    loader.load(key, loaderCallback);
                } else {
                    get(key, callback);
                }
            } else {
                boolean joined;
                waiters.lock.writeLock().lock();
                try {
                    // A load that ended since the lookup above has dropped these waiters, so the
                    // call starts over.
                    joined = pendingLoads.get(key) == waiters;
                    if (joined) {
                        waiters.callbacks.add(callback);
                    }
                } finally {
                    waiters.lock.writeLock().unlock();
                }
                if (!joined) {
                    get(key, callback);
                }
            }
        }
    }

    public interface Loader<K, V> {
        void load(K key, Callback<V> callback);
    }

    public interface Callback<V> {
        void onSuccess(V data);
        void onFailure();
    }

    /**
     * Equality and hash depend only on the callbacks list, not the lock.
     */
    private static class Waiters<V> {

        public final List<Callback<V>> callbacks;
        public final ReadWriteLock lock;

        public Waiters(List<Callback<V>> callbacks) {
            this.callbacks = callbacks;
            lock = new ReentrantReadWriteLock();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Waiters waiters = (Waiters) o;

            if (callbacks != null ? !callbacks.equals(waiters.callbacks) : waiters.callbacks != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return callbacks != null ? callbacks.hashCode() : 0;
        }
    }

    private static class CacheEntry<K, V> {

        K key;
        V value;
        /**
         * Set once on load; lastAccessTime stays null until the first hit.
         */
        long loadedTime;
        /**
         * Last access time can be null if elements were not yet accessed.
         */
        Long lastAccessTime;
    }
}
