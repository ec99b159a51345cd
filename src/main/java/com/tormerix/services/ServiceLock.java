package com.tormerix.services;

/**
 * One caller at a time uses the PIN pad and scanner: the thread that takes the lock may take it again (the
 * binders nest their calls); any other thread is refused until the holder frees it.
 */
public class ServiceLock {
    private static Thread holder;

    public static synchronized boolean getService() {
        if (holder != null && holder != Thread.currentThread() && holder.isAlive()) {
            return false;
        }
        holder = Thread.currentThread();
        return true;
    }

    /** Frees the lock if this thread holds it. */
    public static synchronized void freeService() {
        if (holder == Thread.currentThread()) {
            holder = null;
        }
    }
}
