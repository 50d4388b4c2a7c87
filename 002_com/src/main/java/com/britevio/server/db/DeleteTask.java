/*
 * Runnable that asks the given DB to archive messages, guarded by a static read-write lock shared
 * by all instances, so a run is skipped while another holds the write lock. Failures are only
 * logged.
 */
package com.britevio.server.db;

import com.britevio.log.RTLogger;

import java.util.concurrent.locks.ReentrantReadWriteLock;

//класс, периодически архивирующий сообщения в базе
public class DeleteTask implements Runnable
{
    private DB m_db = null;
    static public ReentrantReadWriteLock m_lock = 
            new ReentrantReadWriteLock();
    
    public DeleteTask(DB db)
    {
        m_db = db;
    }
    
    
    @Override
    public void run()
    {
        if(m_lock.isWriteLocked())
            return;   //ждать нечего, выходим из задачи
        
        m_lock.writeLock().lock();
        try {
            m_db.archiveMessages();
        }
        catch(Throwable e){
            RTLogger.print(5, "DeleteTask error: "+e.getMessage());
        }
        finally{
            m_lock.writeLock().unlock();
        }
    }
}
