package com.telsavia.obsdroidcam;

import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ClassInstanceCache extends ClassCacheBase
{
    public static final ClassInstanceCache INSTANCE;

    /**
     * Weak keys let a Class be collected once nothing else refers to it. WeakHashMap is not
     * thread-safe, so every access goes through lock; its get also drops collected entries, so
     * readers under the shared read lock take the map's own monitor as well.
     */
    public static final WeakHashMap cache;

    public static final ReentrantReadWriteLock lock;
    static {
        INSTANCE = new ClassInstanceCache();
        lock = new ReentrantReadWriteLock();
        cache = new WeakHashMap();
    }

    /**
     * Fast path under the read lock; a miss falls through to create under the write lock.
     */
    @Override
    public ClassInstance lookup(final Class clazz) {
        ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
        readLock.lock();
        try {
            ClassInstance classInstance;
            synchronized (cache) {
                classInstance = (ClassInstance) cache.get(clazz);
            }
            if (classInstance != null)
                return classInstance;
        } finally {
            readLock.unlock();
        }
        int i;
        int j;
        ClassInstance classInstance;
        ReentrantReadWriteLock rwlock = lock;
        readLock = rwlock.readLock();
        // Release any read holds of this thread so the write lock can be taken
        if (rwlock.getWriteHoldCount() == 0)
            i = rwlock.getReadHoldCount();
        else
            i = 0;
        // ReentrantReadWriteLock cannot upgrade a read hold, so taking the write lock while
        // holding one deadlocks.
        for (j = 0; j < i; ++j) {
            readLock.unlock();
        }
        ReentrantReadWriteLock.WriteLock writeLock = rwlock.writeLock();
        writeLock.lock();
        try {
            // Another thread may have filled the entry while no lock was held.
            classInstance = (ClassInstance) cache.get(clazz);
            if (classInstance != null)
                return classInstance;
            classInstance = ClassInstanceFactory.create(clazz);
            cache.put(clazz, classInstance);
        } finally {
            // Downgrading is allowed, so the caller's read holds are restored before the write
            // lock goes.
            for (j = 0; j < i; ++j) {
                readLock.lock();
            }
            writeLock.unlock();
        }
        return classInstance;
    }
}
