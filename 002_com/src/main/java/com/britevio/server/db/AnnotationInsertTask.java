/*
 * Runnable that saves the shared annotation map to the database through the server engine's DB,
 * logging the map size and elapsed time. A static read-write lock serializes runs across all
 * instances: a run that finds the write lock already held returns at once, so overlapping
 * scheduled runs are skipped rather than queued.
 */
package com.britevio.server.db;

import com.britevio.log.RTLogger;
import com.britevio.server.ServerEngine;
import com.britevio.shared.Annotation;
import com.britevio.shared.utils.HashMapMap;

import java.util.concurrent.locks.ReentrantReadWriteLock;

//класс, периодически загружающий в базу аннотации
public class AnnotationInsertTask implements Runnable
{
    static public ReentrantReadWriteLock m_lock = 
            new ReentrantReadWriteLock();
    
    protected HashMapMap<String, Annotation> m_mainMap = null;

    public AnnotationInsertTask(HashMapMap<String, Annotation> mainMap)
    {
        m_mainMap = mainMap;
    }
    
    @Override
    public void run()
    {
        if(m_lock.isWriteLocked())
            return;   //ждать нечего, выходим из задачи
        
        m_lock.writeLock().lock();
        try {
            RTLogger.print(5, "AnnotationInsertTask started");
            int size = m_mainMap.size();
            long start = System.currentTimeMillis();
            ServerEngine.getInstance().getDB().saveAnnotations(m_mainMap);
            // Elapsed time is whole seconds by integer division, so a save that takes 1999 ms logs
            // 1sec.
            RTLogger.print(5, "AnnotationInsertTask finished. Size:" + size 
                    + ", " + (System.currentTimeMillis() - start) / 1000 + "sec");
        }
        catch(Throwable e){
            RTLogger.print(5, "AnnotationInsertTask error: "+e.getMessage());
        }
        finally{
            m_lock.writeLock().unlock();
        }
    }
}
