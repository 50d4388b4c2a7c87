package com.britevio.agent.da;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * Provides abstract deviation analyzing interface.
 * <p/>
 * Allows calculate of normalized population deviation in streamed population collection.
 */
public interface IDeviationAnalyzer {
    /**
     * Property naming the directory that holds the DA_<monitor>.properties files.
     */
    static final String DA_WDIR = "DA_WDIR";
    /**
     * Auto-save limit on the absolute returned distance; 0 or absent disables saving.
     */
    static final String SAVE_THRESHOLD="DA_SAVE_THRESHOLD";

    /**
     * Initializes DA analyzer sets working dir location, autoSave params.
     *
     * @param config DA settings
     */
    void setConfig(Properties config);

    /**
     * Initializes DA analyzer: loads saved previous state
     */
    void init() throws IOException;

    /**
     * Do dataset config initialization
     *
     * @param monitor associates with dataset
     * @param config  being assigned
     */
    void setSeriesDefaultConfig(String monitor, DaConfig config);

    /**
     * Do dataset config initialization.
     *
     * @param object  associates with dataset, pass null for aggregated/general values
     * @param monitor associates with dataset
     * @param config  being assigned
     */
    void setSeriesConfig(String monitor, String object, DaConfig config);

    /**
     * Returns default config of the monitor
     *
     * @param monitorName associates with dataset
     */
    DaConfig getDefaultConfig(String monitorName);

    /**
     * Returns the live datasets of the monitor in a new list, or an empty list if the monitor has
     * none.
     */
    List<DaConfig> getConfigs(String monitorName);

    /**
     * Returns config of the objectName for monitor (null for aggregated/general values)
     */
    DaConfig getConfig(String monitorName, String objectName);

    /**
     * Updates the dataset and returns the calculated normalized deviation for the given value.
     *
     * @param monitorName associates with dataset
     * @param object      associates with dataset
     * @param value       being analyzed
     * @return NaN result means error during the calculation and may be caused by <code>value</code> being
     *         NaN, Inf or the weight/residual is out of range.
     */
    double process(String monitorName, String object, double value);

    /**
     * Saves every monitor that has a default config or any dataset.
     */
    void saveState() throws IOException;

    /**
     * Overwrites that monitor's properties file with its current default and datasets.
     */
    void saveState(String monitorName) throws IOException;

    /**
     * Merges the file into existing datasets without clearing others; an unreadable file is
     * skipped.
     */
    void loadState(String monitorName) throws IOException;

    /**
     * Creates the dataset, seeded from the monitor default, if it does not exist yet.
     */
    DeviationAnalyzer.DataSet getDataSet(String monitor, String object);
}
