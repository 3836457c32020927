/*
 * Drives ExpiringCache with a loader that never finishes on its own: each load's callback is kept
 * in loads, so a test decides when and how a load ends and counts how many loads the cache
 * started. Callbacks from collect record each outcome in delivered, with "failed" for a failure.
 * The tests cover one shared load per key, failures that reach every waiter and are not cached, a
 * miss arriving while a failure is still being delivered, and expiry.
 */
package com.estimote.coresdk.common.cache;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class ExpiringCacheTest {

    private final List<ExpiringCache.Callback<String>> loads = new ArrayList<>();
    private final List<String> delivered = new ArrayList<>();
    /**
     * The loader only records the callback, so every get stays pending until a test completes
     * loads.get(i) itself.
     */
    private final ExpiringCache<String, String> cache = new ExpiringCache<>((key, callback) -> loads.add(callback));

    private ExpiringCache.Callback<String> collect() {
        return new ExpiringCache.Callback<String>() {
            @Override public void onSuccess(String data) { delivered.add(data); }
            @Override public void onFailure() { delivered.add("failed"); }
        };
    }

    @Test
    public void sharesOneLoadPerKeyThenServesFromCache() {
        cache.get("a", collect());
        cache.get("a", collect());
        assertEquals(1, loads.size());
        loads.get(0).onSuccess("value");
        // Both waiters joined the single load, so one success feeds both of them.
        assertEquals(List.of("value", "value"), delivered);
        // The third get is answered from the stored value without starting a load.
        cache.get("a", collect());
        assertEquals(1, loads.size());
        assertEquals(3, delivered.size());
    }

    @Test
    public void failedLoadTellsEveryWaiterAndLoadsAgainNextTime() {
        cache.get("a", collect());
        cache.get("a", collect());
        loads.get(0).onFailure();
        assertEquals(List.of("failed", "failed"), delivered);
        // The failure was not stored, so the next get starts a second load.
        cache.get("a", collect());
        assertEquals(2, loads.size());
    }

    @Test
    public void aMissJoiningAsTheLoadEndsStartsOverInsteadOfWaitingForever() throws Exception {
        CountDownLatch notifying = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        cache.get("a", new ExpiringCache.Callback<String>() {
            @Override public void onSuccess(String data) { }
            @Override public void onFailure() {
                notifying.countDown();
                try { release.await(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            }
        });
        Thread loader = new Thread(() -> loads.get(0).onFailure());
        loader.start();
        // The loader thread is now blocked inside the first waiter's onFailure, in the middle of
        // notifying.
        notifying.await();
        Thread late = new Thread(() -> cache.get("a", collect()));
        late.start();
        // Spins until the late get parks in a wait, so it has reached the cache while the ending
        // load is still notifying; only then is the first callback released.
        while (late.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        release.countDown();
        loader.join();
        late.join();
        // A second load shows the late miss started its own load; had it waited on the finished
        // one, late.join would never return.
        assertEquals(2, loads.size());
    }

    @Test
    public void expiredEntriesAreLoadedAgain() throws Exception {
        cache.get("a", collect());
        loads.get(0).onSuccess("value");
        // Reflection sets maxAgeMillis to -1, so the age of any stored entry exceeds it and
        // purgeExpired drops it.
        java.lang.reflect.Field maxAge = ExpiringCache.class.getDeclaredField("maxAgeMillis");
        maxAge.setAccessible(true);
        maxAge.setLong(cache, -1);
        cache.purgeExpired();
        cache.get("a", collect());
        assertEquals(2, loads.size());
    }
}
