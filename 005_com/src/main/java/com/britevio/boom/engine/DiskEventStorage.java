package com.britevio.boom.engine;

import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.log.RTLogger;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Events Data-Storage. This class maintains active and closed indications storages
 */
public class DiskEventStorage {
    /**
     * Key prefixes. Each is two characters, which DSRow strips from a full key.
     */
    public static final String ACTIVE = "A_";
    public static final String CLOSED = "C_";
    /**
     * cleanDisk deletes only files that carry this storage's prefix and this suffix.
     */
    private static final String FILETYPE  = ".tmp";

    public String                                  m_type                     = CLOSED; // ACTIVE || CLOSED
    public Map<String, File>                       m_hostPolicy_File_map      = new ConcurrentHashMap<String, File>();
    public Map<String,Collection<SEventFwd>>       m_hostPolicy_Collection_map= new ConcurrentHashMap<String,Collection<SEventFwd>>();
    public Map<String,Long>                        m_hostPolicy_COUNT_map     = new ConcurrentHashMap<String,Long>();

    /**
     * Rebuilt on every getElements call. The returned array is a snapshot of it.
     */
    public static Map<String, DSRow>               m_rows    = new HashMap<String, DSRow>();   //.  DSTable;

    // static collections contains handled closed indications keys
    public static Map<String, Object>              m_archivedEvents = new ConcurrentHashMap<String, Object>();
    public static Map<String, Object>              m_closedEvents   = new ConcurrentHashMap<String, Object>();

    public static DiskEventStorage                 m_active   = new DiskEventStorage(ACTIVE);
    public static DiskEventStorage                 m_closed   = new DiskEventStorage(CLOSED);
    /**
     * Null means no keys are loaded. loadStorages(null) reuses the last list.
     */
    public static List<String>                     m_loadedShortKeys = null;                     //. contain list of loaded key-= node:source

    private static IEventProvider                  m_eventStorage = EventStorage.getInstance();


    static public DiskEventStorage getActiveStorage(){
        return m_active;
    }

    static public DiskEventStorage getClosedStorage(){
        return m_closed;
    }


    /**
     * Expected to be ACTIVE or CLOSED. It prefixes every key and file name of this storage.
     */
    public DiskEventStorage(String activeOrClosed) {
        m_type = activeOrClosed;
    }

    /**
     * Get All Nodes,sources and their indications counters
     */
    static public Object[] getElements() {
        // collect active counters first, then add closed counters
        m_rows.clear();
        // Active rows come first, so the closed counters below merge into the row with the same
        // short key instead of creating a second row.
        Iterator<Map.Entry<String,Long>> it =  getActiveStorage().m_hostPolicy_COUNT_map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            DSRow row = new DSRow(entry.getKey());
            row.setActiveCount(entry.getValue());
            m_rows.put(row.getKeyShort(), row);
        }

        // now scroll closed counters and append to this
        it =  getClosedStorage().m_hostPolicy_COUNT_map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            DSRow row = new DSRow(entry.getKey());
            String shortKey = row.getKeyShort();
            DSRow rowInMap = m_rows.get(shortKey);
            if (rowInMap != null) {
                rowInMap.setClosedCount(entry.getValue());
            }
            else {
                row.setClosedCount(entry.getValue());
                m_rows.put(row.getKeyShort(), row);
            }
        }
        return m_rows.values().toArray();
    }

    /**
     * clean storage
     */
    public void cleanDisk(){
        // get files in tmp
        File dir    = new File(Repository.getUserTmpDirectory() + "/");
        File[] files = dir.listFiles(new FilenameFilter (){
            @Override
            public boolean accept(File dir, String name) {
                if (name.startsWith(m_type) && name.endsWith(FILETYPE)) {
                    return true;
                }
                return false;
            }
        });

        // listFiles returns null when the directory is missing or cannot be read.
        if (files == null) {
            return;
        }

        for (int i=0; i< files.length; i++) {
            File f = files[i];
            f.delete();
        }
    }

    /**
     * clear memory caches
     */
    public void clearCache(){
        m_hostPolicy_Collection_map.clear();
        m_hostPolicy_COUNT_map.clear();
        m_hostPolicy_File_map.clear();
    }

    /**
     * Placeholder value for the id sets, since ConcurrentHashMap does not accept null values.
     */
    public static final Object nothing = new Object();

    /**
     * flush added events from this storage to disk (from memory)
     */
    public void flush(){
        // Each host|source batch is written out and its in-memory list cleared. Counters are left
        // alone, so they keep counting events already on disk.
        Iterator<Map.Entry<String, Collection<SEventFwd>>> it = m_hostPolicy_Collection_map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Collection<SEventFwd>> en = it.next();

            String key = en.getKey();
            Collection<SEventFwd> col = en.getValue();

            if (col == null || col.size() == 0) {
                continue;
            }

            // The first flush for a key creates the file with append off, truncating any leftover
            // file of that name. Later flushes append.
            File storage = m_hostPolicy_File_map.get(key);

            // if storage for this host|policy is not exist - create it
            if (storage == null) {
                storage = getDefaultFile(key);
                // The file is recorded before writing, so even after a failed write the next flush
                // takes the append path.
                m_hostPolicy_File_map.put(key, storage);

                try (FileOutputStream fos = new FileOutputStream(storage, false)) {
                    BufferedOutputStream bos  = new BufferedOutputStream(fos);
                    SDataOutputStream    sdos = new SDataOutputStream(bos, 2);

                    Iterator<SEventFwd> it2 = col.iterator();
                    while (it2.hasNext()) {
                        SEventFwd se = it2.next();
                        se.sendSv2(sdos);
                    }

                    // The list is cleared only after every event is written. On an exception the
                    // events stay in memory and are written again on the next flush.
                    col.clear(); // clear sent indications
                    sdos.close();
                }
                catch(Throwable e) {
                    RTLogger.print(3, "MM01", e);
                }

                continue;
            }

            // host|policy storage already exists - appending to it
            try (FileOutputStream fos = new FileOutputStream(storage, true)) {
                BufferedOutputStream bos  = new BufferedOutputStream(fos);
                SDataOutputStream    sdos = new SDataOutputStream(bos, 2);

                Iterator<SEventFwd> it2 = col.iterator();
                while (it2.hasNext()) {
                    SEventFwd se = it2.next();
                    se.sendSv2(sdos);
                }

                col.clear(); // clear sent indications
                sdos.close();
            }
            catch(Throwable e) {
                RTLogger.print(3, "MM02", e);
            }
        }
    }

    /**
     * get file with indications dump by key(Node:Source)
     */
    public File getDefaultFile(String key) {
        // Example: key "A_node1:disk" becomes "A_node1_disk.tmp" in the user tmp directory.
        return new File(Repository.getUserTmpDirectory() + "/" + key.replace(':', '_') + FILETYPE);
    }

    /*
     * Closed events and Archived events must be already in memory - so
     * then any acknowledged event is coming from disk, we can to mark each acknowledged event as CLOSED or ARCHIVED
     */

    public static void addClosed(String id) {
        // The id is marked closed even when the counters below are not changed.
        m_closedEvents.put(id, DiskEventStorage.nothing);
         // update counters for active and closed
        try {
            SEventFwd se =(SEventFwd) m_eventStorage.getEvent(id);
            if (se == null)
                return;

            String key = getActiveStorage().getKey(se);
            Long oldA  = getActiveStorage().m_hostPolicy_COUNT_map.get(key);
            // With no active count to take from, the closed count is not raised either. This keeps
            // the sum of both counters unchanged.
            if(oldA == null || oldA <= 0)
                return;

            getActiveStorage().m_hostPolicy_COUNT_map.put(key, new Long(oldA-1));

            key = getClosedStorage().getKey(se);
            Long oldC = getClosedStorage().m_hostPolicy_COUNT_map.get(key);
            if (oldC == null)
                oldC = 0L;

            getClosedStorage().m_hostPolicy_COUNT_map.put(key, new Long(oldC+1));
        }
        catch (Throwable e) {
            RTLogger.print(3, "MM03", e);
        }
    }

    /**
     * Unlike addClosed, exceptions from getEvent reach the caller here.
     */
    public static void addArchived(String id) {
        m_archivedEvents.put(id, DiskEventStorage.nothing);
        // update counter for closed
        SEventFwd se =(SEventFwd) m_eventStorage.getEvent(id);
        if (se == null)
            return;

        String key = getClosedStorage().getKey(se);
        Long oldC = getClosedStorage().m_hostPolicy_COUNT_map.get(key);
        // The count never goes below zero, and a missing count stays missing.
        if(oldC == null || oldC <= 0)
           return;

        getClosedStorage().m_hostPolicy_COUNT_map.put(key, new Long(oldC-1));
    }

    /**
     * clear active and closed events cache
     */
    public static void clearAllCache(){
        m_closedEvents.clear();
        m_archivedEvents.clear();
        getActiveStorage().clearCache();
        getClosedStorage().clearCache();
    }
    /**
     * clear data-storage on disk
     */
    public static void clearAllDisk(){
        getActiveStorage().cleanDisk();
        getClosedStorage().cleanDisk();
    }

    /**
     * clear all
     */
    public static void clearAll(){
        // Loaded keys are forgotten so that a later loadStorages(null) does nothing.
        m_loadedShortKeys = null;
        clearAllCache();
        clearAllDisk();
    }

    public void addEvents(SEventFwd se) {
        String key       = getKey(se);

        Collection<SEventFwd> collection = m_hostPolicy_Collection_map.get(key);
        // A new list resets the counter to 1, overwriting any count set by loadStorages or
        // addClosed.
        if (collection == null) {
            collection = new LinkedList<SEventFwd>();
            m_hostPolicy_Collection_map.put(key, collection);
            m_hostPolicy_COUNT_map.put(key, 1L);
        }
        else {
           Long counter = m_hostPolicy_COUNT_map.get(key);
           counter++;
           m_hostPolicy_COUNT_map.put(key, counter);
        }
        collection.add(se);
    }

    /**
     * get short unique key (source+host) for specified event
     */
    public String getShortKey(SEventFwd se) {
        // Same as getKey but without the type prefix.
        StringBuffer sb = new StringBuffer();
        String[] arr    = se.getSource().split(":");
        sb.append(se.getNode()).append(":");

        if (arr.length == 3) { // we need to generate proper separation between sources with same host
           sb.append(arr[1]);
        }
        else {
           sb.append(arr[0]);
        }

        return sb.toString();
    }

    /**
     * get unique key (source+host) for specified event
     */
    public String getKey(SEventFwd se) {
        StringBuffer sb = new StringBuffer();
        String[] arr    = se.getSource().split(":");

        sb.append(m_type);
        sb.append(se.getNode()).append(":");

        // Example: source "x:y:z" gives "y", while "x" or "x:y" gives "x". With node "n1" and the
        // active type the key is "A_n1:y".
        if (arr.length == 3) { // we need to generate proper separation between sources with same host
           sb.append(arr[1]);
        }
        else {
           sb.append(arr[0]);
        }

        return sb.toString();
    }

    /**
     * load events storages (keys) to memory
     */
    public static void loadStorages(List<String> shortKeys) {
        // A null argument reuses the previous list.
        if (shortKeys != null) {
            m_loadedShortKeys = shortKeys;
        }

        if (m_loadedShortKeys == null) {
            return;
        }

        Iterator<String> it = m_loadedShortKeys.iterator();
        while (it.hasNext()) {
            // Map sizes are taken before loading, and the growth after loading becomes the
            // counter. Example: active 10 before and 25 after sets the active count to 15.
            int active = m_eventStorage.getActiveMap().size();
            int closed = m_eventStorage.getClosedMap().size();

            String skey = it.next();

            // events can be contain same key! first we need to fill to active list, and all active events add to Acknowledge
            //. at the final for each EventProvider will check if Acknowledged is in MemDB and move to proper collection
            getActiveStorage().loadEventStorage(skey);
            getClosedStorage().loadEventStorage(skey);

            // all events with same host policy are already in EventStorage
            Repository.getEventStorageSubmit().fillTable(); // notify about updates

            // update short key - active
            getActiveStorage().m_hostPolicy_COUNT_map.put( ACTIVE + skey, (long)(m_eventStorage.getActiveMap().size() - active) );
            Long l = getClosedStorage().m_hostPolicy_COUNT_map.get(CLOSED + skey);

            Long nnew = (long)(m_eventStorage.getClosedMap().size() - closed);
            getClosedStorage().m_hostPolicy_COUNT_map.put(CLOSED + skey, nnew);
        }
    }

    /**
     * from SEventStorageSubmit we can get request to make active archive file as closed
     */
    public static void moveActiveToClosed(String shortKey, long count) {
        try {
            String activeKey  = ACTIVE + shortKey;
            // The active file is appended to the closed file for the same short key and then
            // deleted. All active entries for the key are dropped.
            File   source     = getActiveStorage().m_hostPolicy_File_map.get(activeKey);

            String closedKey    = CLOSED + shortKey;
            File   destination  = getClosedStorage().getDefaultFile(closedKey);

            FileUtils.appendFile(source, destination);

            source.delete();

            //.. remove clean from active storage
            getActiveStorage().m_hostPolicy_COUNT_map.remove(activeKey);
            getActiveStorage().m_hostPolicy_Collection_map.remove(activeKey);
            getActiveStorage().m_hostPolicy_File_map.remove(activeKey);

            //.. update closed. if file list is hidden - we must add file to list,but not to update counter
            Long prev = getClosedStorage().m_hostPolicy_COUNT_map.get(closedKey);
            // The destination is always recorded, so the closed storage loads and appends to it.
            getClosedStorage().m_hostPolicy_File_map.put(closedKey, destination);
            if (prev == null) {
                prev = 0L;
            }
            if (m_loadedShortKeys == null || !m_loadedShortKeys.contains(shortKey)) {
               prev += count;
               getClosedStorage().m_hostPolicy_COUNT_map.put(closedKey, prev);
            }
        }
        catch (Throwable e) {
            RTLogger.print(3, "MM04", e);
        }
    }

    /**
     * load specified data-storage to memory
     */
    private void loadEventStorage(String skey) {
        String fullKey = m_type + skey;
        load(fullKey, skey);
    }

    private void load(String fullKey, String shortKey) {
        // A missing count defaults to 1. It only sets the progress dialog's maximum.
        Long count = m_hostPolicy_COUNT_map.get(fullKey);
        if (count == null)
           count = 1L;

        File evfile = m_hostPolicy_File_map.get(fullKey);
        // Without a file nothing is loaded and no dialog opens.
        if (evfile == null) {
           return;
        }
        int intCount = count.intValue();
        ProgressDialog pd = new ProgressDialog("Loading indications", fullKey, 0, intCount);
        pd.setBlockOnOpen(false);
        pd.open();

        FileInputStream    fis  = null;
        SDataInputStream   sdis = null;

        try {
            fis     = new FileInputStream(evfile);
            BufferedInputStream bis = new BufferedInputStream(fis);
            sdis    = new SDataInputStream(bis);

            int n = 0;
            // Records are read until the stream reports no bytes left.
            while (sdis.available() > 0) {
                SEventFwd ev = new SEventFwd();
                ev.readSv2(sdis);
                n++;

                pd.setProgress(fullKey + ": " + n, n);

                boolean isClosed   = DiskEventStorage.m_closedEvents.containsKey(ev.getID());
                boolean isArchived = DiskEventStorage.m_archivedEvents.containsKey(ev.getID());

                // Routing rules. An active event that is neither closed nor archived stays active.
                // A closed but not archived event becomes acknowledged. An archived event is
                // dropped. Any other state becomes acknowledged unless archived.
                if ('-' == ev.getState()) {
                    // active events that are neither closed nor archived stay active
                    if (!isClosed && !isArchived) {
                        Repository.getEventStorageSubmit().addEvent(ev);
                        continue;
                    }

                    // closed but not archived - shown as acknowledged
                    if (isClosed && !isArchived) {
                        Repository.getEventStorageSubmit().addAcknowledgedInitial(ev);
                    }
                    continue;
                }

                // acknowledged serving
                if (!isArchived) {
                    Repository.getEventStorageSubmit().addAcknowledgedInitial(ev);
                }
            }
        }
        catch(FileNotFoundException e) {
            RTLogger.print(3, "MM05", e);
        }
        catch(Throwable e) {
            RTLogger.print(3, "MM06", e);
        }
        finally{
            // Each close is guarded on its own, so a null stream from a failed open does not skip
            // the others.
            try {
                pd.close();
            }
            catch(Throwable e){};

            try {
                sdis.close();
            }
            catch(Throwable e){};

            try {
                fis.close();
            }
            catch(Throwable e){};
        }
    }

    /**
     * load id's of disk indications
     */
    public List<String> loadIDs(String shortKey) {
        // Empty when there is no file. On a read error it holds the ids read so far.
        List<String> list = new LinkedList<String>();

        String fullKey = m_type + shortKey;

        File evfile = m_hostPolicy_File_map.get(fullKey);
        if (evfile == null) {
           return list;
        }

        FileInputStream    fis  = null;
        SDataInputStream   sdis = null;

        try {
            fis     = new FileInputStream(evfile);
            BufferedInputStream bis = new BufferedInputStream(fis);
            sdis    = new SDataInputStream(bis);

            // One event object is reused for every record.
            SEventFwd ev = new SEventFwd();
            while (sdis.available() > 0) {
                ev.readSv2(sdis);
                list.add(ev.getID());
            }
        }
        catch(FileNotFoundException e) {
            RTLogger.print(3, "MM07", e);
        }
        catch(Throwable e) {
            RTLogger.print(3, "MM08", e);
        }
        finally{
            try {
                sdis.close();
            }
            catch(Throwable e){};

            try {
                fis.close();
            }
            catch(Throwable e){};
        }
        return list;
    }

    /**
     * Remove file with specified key
     */
    public void clean(String shortKey) {
        // Affects only this storage's prefix. The other storage keeps its entries and file for the
        // same short key.
        String key = m_type + shortKey;
        m_hostPolicy_Collection_map.remove(key);
        m_hostPolicy_COUNT_map.remove(key);
        File f = m_hostPolicy_File_map.remove(key);
        if (f != null) {
            f.delete();
        }
    }
}
