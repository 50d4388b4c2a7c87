/*
 * Buffers performance values per class, object and host, and flushes a class's buffered values as
 * PerfAgt records once that class's submit time has passed. Each addValue call records the
 * smallest interval seen for the class and finds or creates the field map for its PerfObject key.
 * It then checks the class's next submit time, and when that time has passed, every buffer whose
 * class name matches is packed into a record, enqueued and cleared. The new value is stored only
 * after that flush, so it waits for the next round.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.shared.CFI;
import com.dalsano.netty.service.events.PerfAgt;
import com.dalsano.netty.service.events.PerfAgt.PerfValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class PerfDataCollection {
  /**
   * Keyed by class, object and host; each inner map keeps one value per field name, so a field
   * added twice within an interval keeps only the later value.
   */
  private Map<PerfObject, Map<String, Double>> m_storage = new ConcurrentHashMap<>(100);
  
  private Map<String, Long> m_nextSubmit = new ConcurrentHashMap<String, Long>();
  private Map<String, Long> m_intervals = new ConcurrentHashMap<String, Long>();
  
  private String agentHostname;
  
  public PerfDataCollection(String agentHostname) {
    this.agentHostname = agentHostname;
  }
  
  public void addValue(CFI cfi, String object, double value) {
    addValue(cfi, object, null, value);
  }
  
  public void addValue(CFI cfi, String object, String hostname, double value) {
    // An empty object name becomes null, so both give the same storage key and no OBJECT field is
    // sent.
    if (object != null && object.length() == 0) {
      object = null;
    }
    
    // ak je to nova classa pre zbieranie dat tak tej pisem interval
    long ms = cfi.m_interval * 1000L;
    
    if (!m_intervals.containsKey(cfi.m_class)) {
      m_intervals.put(cfi.m_class, ms);
      RTLogger.print(2, "PERFDATA collection add class " + cfi.m_class + " interval: " + cfi.m_interval + " sec.");
    } else {
      long stored = m_intervals.get(cfi.m_class);
      // The interval can only shrink: 60 s then 30 s stores 30000 ms, but 30 s then 60 s keeps
      // 30000 ms.
      if (stored > ms) {
        m_intervals.put(cfi.m_class, ms);
        RTLogger.print(2, "PERFDATA collection CHANGED class " + cfi.m_class + " interval: " + cfi.m_interval + " sec.");
      }
    }
    
    
    // vytvorim perf na ukladanie
    PerfObject po = new PerfObject(cfi.m_class, object, hostname);
    
    Map<String, Double> fields = m_storage.get(po);
    if (fields == null) {
      fields = new HashMap<>(3);
      m_storage.put(po, fields);
    }
    
    // ak ulozene atributy sa daju poslat tak posielam
    Long nextSubmit = m_nextSubmit.get(cfi.m_class);
    if (nextSubmit == null) {
      // The first value for a class only schedules its first submit; nothing is sent on that call.
      nextSubmit = System.currentTimeMillis() + m_intervals.get(cfi.m_class);
      m_nextSubmit.put(cfi.m_class, nextSubmit);      
    } else {
      long ct = System.currentTimeMillis();
      
      if (nextSubmit < ct) {
        // tu musim poslat informacie z class a naplnit m_nextSubmit
        long interval = m_intervals.get(cfi.m_class);
        // Skips every missed slot so the next submit lies in the future: with interval 60000,
        // nextSubmit 1000 and ct 131000, behind is 2 and the new time is 1000 + 3*60000 = 181000;
        // the interval test avoids division by zero.
        long behind = interval > 0 ? (ct - nextSubmit) / interval : 0;
        m_nextSubmit.put(cfi.m_class, nextSubmit + (behind + 1) * interval);
        
        
        
        // Class names match case-insensitively here, although m_intervals and m_nextSubmit use
        // exact names.
        for (PerfObject pp : m_storage.keySet()) {
          if (pp.getClassName().equalsIgnoreCase(cfi.m_class)) {
            Map<String, Double> fieldsToSend = m_storage.get(pp);
            
            if (fieldsToSend != null && !fieldsToSend.isEmpty()) {
              // The record is stamped with the due time that just passed, not the current time.
              PerfAgt rec = new PerfAgt(pp.getClassName(), nextSubmit);

              // poslem host
              PerfValue val = new PerfValue("HOST", "VARCHAR", 255, pp.getHost() == null ? agentHostname : pp.getHost());
              // HOST falls back to the agent's own hostname when the value was added without one.
              rec.getRecordSet().put(val.getFieldName(), val);
              if (pp.getObject() != null) {
                val = new PerfValue("OBJECT", "VARCHAR", 255, pp.getObject());
                rec.getRecordSet().put(val.getFieldName(), val);
              }
              
              // poslem CFI hodnoty
              for (Entry<String, Double> entry : fieldsToSend.entrySet()) {
                val = new PerfValue(entry.getKey(), "DOUBLE", 0, "" + entry.getValue());
                rec.getRecordSet().put(val.getFieldName(), val);
              }
              
              // poslem
              getSubmitter().enqueuePerfRecord(rec);
              
              // Clearing keeps the key, so the buffer is reused, and empty buffers are skipped on
              // later flushes.
              fieldsToSend.clear();      
            }
          }
        }
      }
    }
    
    // ulozim hodnotu
    fields.put(cfi.m_filed, value);
  }
  
  public Map<PerfObject, Map<String, Double>> getStorage() {
    return m_storage;
  }
  
  /**
   * Each call builds a new SendPerfToServer; no submitter is kept.
   */
  public SendPerfToServer getSubmitter() {
    return new SendPerfToServer();
  }
}
