/*
 * Holds one static, reentrant read/write lock shared across the process; the class cannot be
 * instantiated.
 */
package com.dalsano;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SharedLocks {

    private SharedLocks() { }

    public static final ReadWriteLock agentTsFileLock = new ReentrantReadWriteLock();
}
