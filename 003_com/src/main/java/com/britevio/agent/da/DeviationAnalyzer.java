/*
 * Keeps a running mean and standard deviation per monitor and object, and returns how many
 * standard deviations each new value lies from that mean. process sends a series through
 * SeriesAlgorithm, which stores raw values until initialThreshold of them have arrived, and then
 * through IncrementalWeightedAlgorithm, which updates the mean and deviation in place. All state
 * lives in DataSet objects held in a two-level map, and a per-monitor default config is copied
 * into each set created after it is registered. saveState writes one properties file per monitor
 * under workingDir, and init or loadState reads them back, so setConfig must run before init to
 * choose the directory.
 */
package com.britevio.agent.da;

import com.britevio.log.RTLogger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviationAnalyzer implements IDeviationAnalyzer {

    /* algorithms implementation */
    static final SeriesAlgorithm series = new SeriesAlgorithm();
    /**
     * Neither algorithm has fields; all state they touch is in the DataSet passed in, so one
     * shared instance serves every analyzer.
     */
    static final IncrementalWeightedAlgorithm increment = new IncrementalWeightedAlgorithm();

    /* data monitor -> object -> dataset */
    private ConcurrentHashMap<String, Map<String, DataSet>> data = new ConcurrentHashMap<>();
    /* data monitor -> default cfg */
    private ConcurrentHashMap<String, DaConfig> monitorCfg = new ConcurrentHashMap<>();
    /* Working Directory */
    private String workingDir = "DeviationAnalyzer";
    /* AutoSave threshold for the absolute deviation */
    private double autoSaveThreshold;



    /**
     * Keys are built as prefix plus suffix, for example "DA.default.average" for a monitor default
     * or "DA.3.stdDev" for the object numbered 3.
     */
    private static final String WEIGHT_SUFFIX = ".weight";
    private static final String COUNT_LIMIT_SUFFIX = ".maxCount";
    private static final String AVERAGE_SUFFIX = ".average";
    private static final String COUNT_SUFFIX = ".count";
    private static final String STDDEV_SUFFIX = ".stdDev";

    private static final String GLOBAL_PREFIX = "DA";
    /**
     * "DA.object.<n>" maps an index to an object name; index 0 stands for the null object.
     */
    private static final String OBJ_ID_PREFIX = GLOBAL_PREFIX + ".object.";
    private static final String MONITOR = GLOBAL_PREFIX + ".monitor";
    private static final String DEFAULT = GLOBAL_PREFIX + ".default";


    public void setConfig(Properties config) {
        if (config.containsKey(DA_WDIR)) {
            this.workingDir = config.getProperty(DA_WDIR);
        }
        // A missing threshold gives 0, which turns auto-save off; a non-numeric value makes
        // parseDouble throw.
        this.autoSaveThreshold = Double.parseDouble(config.getProperty(SAVE_THRESHOLD, "0"));
    }

    public void init() throws IOException {
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(".properties") && file.isFile();
            }
        };
        // listFiles returns null when the directory does not exist, so a first run loads nothing;
        // every .properties file there is loaded, whatever its name.
        File[] propFiles = new File(workingDir).listFiles(filter);
        if (propFiles != null) {
            for (File f : propFiles) {
                loadState(f);
            }
        }
    }

    public double process(String monitorName, String object, double value) {
        DataSet ds = getDataSet(monitorName, object);

        double dist;
        // With the default threshold of 10, the first 10 values of a new set go to the series
        // algorithm; a set given a config through setCfg already has count at the threshold and
        // skips this phase.
        if (ds.count < ds.initialThreshold) {
            dist = series.process(ds, value);
        } else {
            dist = increment.process(ds, value);
            //if deviation above threshold, save state
            if (autoSaveThreshold > 0 && Math.abs(dist) > autoSaveThreshold) {
                try {
                    saveState(monitorName);
                } catch (Throwable e) {
                    RTLogger.print(4, "DAerror 102", e);
                }
            }
        }
        return dist;
    }

    public void setSeriesDefaultConfig(String monitor, DaConfig config) {
        try {
            // Storing a copy means later changes to the caller's object do not alter the default;
            // sets that already exist are not updated.
            config = config.clone();
            config.objectName = null;
        } catch (CloneNotSupportedException e) {
            //should not happen
            assert (false);
        }
        monitorCfg.put(monitor, config);
    }

    public void setSeriesConfig(String monitorName, String object, DaConfig config) {
        getDataSet(monitorName, object).setCfg(config);
    }

    public DaConfig getDefaultConfig(String monitorName) {
        return monitorCfg.get(monitorName);
    }

    @Override
    public List<DaConfig> getConfigs(String monitorName) {
        ArrayList<DaConfig> res = new ArrayList<>();
        Map<String, DataSet> map = data.get(monitorName);
        if (map != null) {
            // The list is new, but its elements are the live DataSet objects, so changing them
            // changes the analyzer's state.
            res.addAll(map.values());
        }
        return res;
    }

    public DaConfig getConfig(String monitorName, String object) {
        Map<String, DataSet> map = data.get(monitorName);
        if (map == null) {
            return null;
        }
        // Unlike getDataSet, this never creates a set and returns null for an unknown monitor or
        // object.
        return map.get(object);
    }

    /**
     * Creates the inner map and the set on first use; a new set takes the monitor's default config
     * if one exists, otherwise it starts at count 0 and learns through the series algorithm.
     */
    public DataSet getDataSet(String monitor, String object) {
        Map<String, DataSet> map = data.get(monitor);
        if (map == null) {
            map = new HashMap<>();
            data.put(monitor, map);
        }
        DataSet ds = map.get(object);
        if (ds == null) {
            ds = new DataSet(monitor, object);
            DaConfig conf = monitorCfg.get(monitor);
            if (conf != null) {
                ds.setCfg(conf);
            }
            map.put(object, ds);
        }
        return ds;
    }


    /**
     * Only the five numeric fields are written; the raw value buffer and initialThreshold are not
     * saved.
     */
    private void saveConfig(Properties p, String prefix, DaConfig cfg) {
        p.setProperty(prefix + WEIGHT_SUFFIX, "" + cfg.weight);
        p.setProperty(prefix + COUNT_LIMIT_SUFFIX, "" + cfg.maxCount);
        p.setProperty(prefix + AVERAGE_SUFFIX, "" + cfg.average);
        p.setProperty(prefix + COUNT_SUFFIX, "" + cfg.count);
        p.setProperty(prefix + STDDEV_SUFFIX, "" + cfg.stdDev);
    }

    public void loadState(File f) throws IOException {
        // An unreadable file is skipped without an error.
        if (f.canRead()) {
            Properties p = new Properties();
            try (InputStream is = new FileInputStream(f)) {
                p.load(is);
            }
            String monitorName = p.getProperty(MONITOR);
            DaConfig defCfg = new DaConfig();
            // The default config is registered only when the file holds at least one default key.
            if (readConfig(p, DEFAULT, defCfg)) {
                monitorCfg.put(monitorName, defCfg);
            }
            //load all objects
            Pattern objId = Pattern.compile(OBJ_ID_PREFIX + "(\\d+)");
            Iterator<Object> it = p.keySet().iterator();
            Object k;
            while (it.hasNext()) {
                k = it.next();
                // Properties can hold non-string entries if filled through the map methods; those
                // are ignored.
                if (!(k instanceof String && p.get(k) instanceof String)) {
                    continue;
                }
                String key = (String) k;
                Matcher m = objId.matcher(key);
                if (m.matches()) {
                    int id = Integer.parseInt(m.group(1));
                    // Index 0 is the null object, saved with the text "null", so its value is not
                    // used as a name.
                    String objectName = (id == 0) ? null : p.getProperty(key);
                    // readConfig writes into the live dataset directly. The values of a set saved
                    // while still learning are not stored, so such a set learns again from the start.
                    DataSet cfg = getDataSet(monitorName, objectName);
                    readConfig(p, GLOBAL_PREFIX + "." + id, cfg);
                    if (cfg.count < cfg.initialThreshold) {
                        cfg.count = 0;
                    }
                }
            }
        }
    }

    public void loadState(String monitorName) throws IOException {
        // Uses the same file name that saveState writes, DA_<monitor>.properties.
        loadState(new File(workingDir, GLOBAL_PREFIX + "_" + monitorName + ".properties"));
    }

    public void saveState(String monitorName) throws IOException {
        File f = new File(workingDir, GLOBAL_PREFIX + "_" + monitorName + ".properties");
        // Creates workingDir if it is missing; the file itself is overwritten on each save.
        f.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(f)) {
            Properties p = new Properties();
            DaConfig defCfg = monitorCfg.get(monitorName);
            if (defCfg != null) {
                saveConfig(p, DEFAULT, defCfg);
            }
            Map<String, DataSet> map = data.get(monitorName);
            if (map != null) {
                int i = 0;
                // Object indexes are assigned from 1 in map iteration order on each save, so the
                // same object may get a different number in the next file.
                for (Map.Entry<String, DataSet> e : map.entrySet()) {
                    String prefix = GLOBAL_PREFIX;
                    if (e.getKey() != null) {
                        i++;
                        p.setProperty(OBJ_ID_PREFIX + i, e.getKey());
                        prefix = prefix + "." + i;
                    } else {
                        p.setProperty(OBJ_ID_PREFIX + "0", "null");
                        prefix = prefix + ".0";
                    }
                    saveConfig(p, prefix, e.getValue());

                }
            }
            // The monitor name is stored in the file so loadState does not depend on the file
            // name.
            p.setProperty(MONITOR, monitorName);
            p.store(os, "DeviationAnalyzer configuration for " + monitorName);
            os.flush();
        }
    }

    public void saveState() throws IOException {
        // The sorted set merges monitors that have only a default config with those that have only
        // data, giving one file per monitor.
        TreeSet<String> monitors = new TreeSet<>();
        monitors.addAll(monitorCfg.keySet());
        monitors.addAll(data.keySet());
        for (String mon : monitors) {
            saveState(mon);
        }
    }

    // ========================= HELPER METHODS ===============================

    private boolean readConfig(Properties p, String prefix, DaConfig cfg) {
        // Returns true if any of the five keys is present; fields whose key is missing keep their
        // current values.
        boolean success = false;
        String key = prefix + WEIGHT_SUFFIX;
        if (p.containsKey(key)){
            cfg.weight = Double.parseDouble(p.getProperty(key));
            success = true;
        }
        key = prefix + COUNT_LIMIT_SUFFIX;
        if (p.containsKey(key)){
            // The value is narrowed to int, so a saved default maxCount of Long.MAX_VALUE comes
            // back as Integer.MAX_VALUE.
            cfg.maxCount = (int)Double.parseDouble(p.getProperty(key));
            success = true;
        }
        key = prefix + AVERAGE_SUFFIX;
        if (p.containsKey(key)){
            cfg.average = Double.parseDouble(p.getProperty(key));
            success = true;
        }
        key = prefix + COUNT_SUFFIX;
        if (p.containsKey(key)){
            cfg.count = (int)Double.parseDouble(p.getProperty(key));
            success = true;
        }
        key = prefix + STDDEV_SUFFIX;
        if (p.containsKey(key)){
            cfg.stdDev = Double.parseDouble(p.getProperty(key));
            success = true;
        }
        return success;
    }


    // ============================== HELPER CLASSES ===============================

    public static class DataSet extends DaConfig implements Serializable {

        /**
         * Raw values buffered during learning; null before the first value and again once the
         * buffer is full.
         */
        double[] initialValues;
        public int initialThreshold = 10;

        public DataSet(String monitorName, String object) {
            this.monitorName = monitorName;
            this.objectName = object;
        }

        /**
         * Raising count to initialThreshold (e.g. 0 becomes 10) sends the next value straight to
         * the incremental algorithm, using the given average and stdDev as its starting point.
         */
        public void setCfg(DaConfig newCfg) {
            this.average = newCfg.average;
            this.count = newCfg.count;
            this.stdDev = newCfg.stdDev;
            this.maxCount = newCfg.maxCount;
            this.weight = newCfg.weight;
            if (count < initialThreshold) {
                count = initialThreshold;
            }
            initialValues = null;
        }
    }

    /**
     * Returns the distance of the value from the average in units of the standard deviation
     * (0 if the deviation is 0).
     */
    static double distance(DaConfig stat, double value) {
        // For example average 10, stdDev 2 and value 14 give 2.0.
        return Double.compare(0, stat.stdDev) == 0 ? 0 : (value - stat.average) / stat.stdDev;
    }

    interface VarianceAlgorithm {
        double process(DataSet stat, double value);
    }

    // ================ ALGORITHMS IMPLEMENTATION

    /**
     * Series algorithm uses an bounded array of requested limit for historical data storage.
     * <p/>
     * Used until the data set reaches its initial threshold.
     */
    static class SeriesAlgorithm implements VarianceAlgorithm {
        public double process(DataSet stat, double value) {
            if (stat.initialValues == null) {
                // The buffer may only be created for an empty set, and count must stay below its
                // length.
                assert (stat.count == 0);
                stat.initialValues = new double[stat.initialThreshold];
            }
            assert (stat.count < stat.initialValues.length);

            //Store Values
            stat.initialValues[(int) stat.count++] = value;
            // One value gives an average but no deviation, so stdDev is left as it was and the
            // distance is 0.
            if (stat.count == 1) {
                stat.average = value;
                return 0;
            }

            //Calculate AVG
            double sum = 0;
            for (int i = 0; i < stat.count; i++) {
                sum += stat.initialValues[i];
            }
            double mean = sum / stat.count;

            //Calculate StdDev
            double var;
            sum = 0;
            for (int i = 0; i < stat.count; i++) {
                var = (stat.initialValues[i] - mean);
                sum += var * var;
            }
            stat.average = mean;
            // Sample deviation divided by count - 1; values 2 and 4 give mean 3, sum of squares 2,
            // stdDev about 1.414, and a distance for 4 of about 0.707.
            stat.stdDev = Math.sqrt(sum / (stat.count - 1));

            // Once full, count equals initialThreshold, so process switches this set to the
            // incremental algorithm from the next value on.
            if (stat.initialValues.length == stat.count) {
                stat.initialValues = null;
            }
            return distance(stat, value);
        }
    }

    /**
     * Provides incremental weighted mean and deviation algorithm (Welford-like).
     * <p/>
     * The weight is DataSet.weight if positive, otherwise the current count.
     * DataSet.count is incremented up to the maxCount limit.
     */
    static class IncrementalWeightedAlgorithm implements VarianceAlgorithm {

        public strictfp double process(DataSet stat, double value) {
            double count = stat.count;
            //cfg was not set yet, this is new config
            if (count <= 0) {
                // A non-positive count is raised to initialThreshold before use.
                count = stat.count = stat.initialThreshold;
            }

            //count up to maxCount
            if (stat.count < stat.maxCount) {
                // The stored count stops at maxCount, while the local count used below always
                // grows by one.
                stat.count++;
            }
            count++;

            //Find current weight based on count and weight info
            double weight = (stat.weight > 0) ? stat.weight : count;
            // Rebuilds the weighted sum of squared deviations from the stored stdDev, undoing the
            // count / (count - 1) correction applied on the previous update.
            double qDev = weight * stat.stdDev * stat.stdDev * (1 - 1 / count);

            weight++;

            //Calculate mean
            double q = value - stat.average, r = q / weight;
            qDev += q * (value - stat.average - r);
            stat.stdDev = Math.sqrt((qDev / weight) * (count / (count - 1)));
            stat.average += r;

            return distance(stat, value);
        }
    }

}
