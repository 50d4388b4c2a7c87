/*
 * Runs as a thread that hands a list of strings to an event processor, either to acknowledge them
 * under an operator name or to archive them; which one depends on the constructor used. All jobs
 * share one static lock, so their run bodies execute one at a time across instances.
 * RuntimeExceptions are logged, and the finally block always releases the lock.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class EventBatchJob extends Thread
{
  List<String> m_elements = new ArrayList<String>();
  String m_operator = null;
  int mode = 1; // 1=ACK, 2=ARCHIVE
  boolean m_deleteOnly = false;
  IEventProcessor m_eo = null;

  /**
   * Only the write lock is taken in this class, so here it works like a plain mutex between jobs.
   */
  private static ReadWriteLock m_lock = new ReentrantReadWriteLock();

  public EventBatchJob(IEventProcessor eo, List<String> array, boolean deleteOnly)
  {
    setName("ArchivingDB");
    m_elements = array;
    mode = 2;
    m_deleteOnly = deleteOnly;
    m_eo = eo;
  }

  public EventBatchJob(IEventProcessor eo, List<String> array, String operator, boolean deleteOnly)
  {
    setName("ClosingDB");
    m_elements = array;
    m_operator = operator;
    mode = 1;
    m_deleteOnly = deleteOnly;
    m_eo = eo;
  }

  @Override
  public void run()
  {
    m_lock.writeLock().lock();
    try
    {
      if (mode == 1)// ACK
      {
        m_eo.acknowledge2(m_elements, m_operator);
      }
      else
        // ARC
      {
        m_eo.archive2(m_elements, m_deleteOnly);
      }
    }
    catch (RuntimeException e)
    {
      RTLogger.print(1, "error batch event processing.", e);
    }
    finally
    {
      m_lock.writeLock().unlock();
    }
  }
}
