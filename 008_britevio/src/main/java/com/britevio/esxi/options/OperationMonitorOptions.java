/*
 * Lists the options of the monitor operation in the same shape as the connection options. The
 * required chain is MONITOR_TYPE, MONITOR_NAME, ENTITY_NAME, ENTITY_TYPE. ALL_INSTANCES and
 * PRINT_REFRESH_RATE are accepted but not required. CommandLineAnalyser checks this chain only
 * after the connection chain has passed, and only when the monitor operation was chosen.
 */
package com.britevio.esxi.options;

import com.britevio.esxi.types.MonitorType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum OperationMonitorOptions implements IOptions
{
    /**
     * The description embeds MonitorType.getDescription(), evaluated once when this enum class is
     * initialised.
     */
    MONITOR_TYPE("mt", "monitor_type", "Choose one of the following: "
            + MonitorType.getDescription(), true),
    MONITOR_NAME("mn", "monitor_name",
            "Choose an esxi performance monitor key key like cpu.usage.average ", true),
    ENTITY_NAME("en", "entity_name",
            "Choose an instance name for the used entity_type like an VM name", true),
    ENTITY_TYPE("et", "entity_type",
            "choose one of the esxi managed types like HostSystem or VirtualMachine", true),
    ALL_INSTANCES(
            "ai",
            "all_instances",
            "Choose all_instances if monitors are specific for instance e.g. for each cpu core. Default is aggrgated for all beside from disk and net",
            true),
    /**
     * Takes no value, so a parse records only whether it is present.
     */
    PRINT_REFRESH_RATE("prr", "print_refresh_rate", "print referesh rate(ms)", false);

    /**
     * Keyed by long name; its values back getAllTypes, so their order follows the hash map rather
     * than the declaration order.
     */
    private static Map<String, OperationMonitorOptions> types = new HashMap<String, OperationMonitorOptions>();
    static {
        for (OperationMonitorOptions opts : EnumSet.allOf(OperationMonitorOptions.class))
        {
            types.put(opts.getValue(), opts);
        }
    }

    private String  shortValue;
    private String  value;
    private String  description;
    private boolean arg;

    OperationMonitorOptions(String shortValue, String value, String description,
            boolean hasArg)
    {
        this.shortValue = shortValue;
        this.value = value;
        this.description = description;
        this.arg = hasArg;
    }

    public static Collection<OperationMonitorOptions> getAllTypes()
    {
        return types.values();
    }

    /**
     * Copies into a list typed as IOptions so it can be passed to OptionFactory.generateOptions.
     */
    public static List<IOptions> getAllOptions()
    {
        return new ArrayList<IOptions>(getAllTypes());
    }

    @Override
    public String getShort()
    {
        return shortValue;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getValue()
    {
        return value;
    }

    @Override
    public boolean hasArg()
    {
        return arg;
    }

    /**
     * Start state of the monitor chain, returned by any constant; CommandLineAnalyser stores it
     * under the monitor operation's key.
     */
    @Override
    public IOptions getStart()
    {
        return MONITOR_TYPE;
    }

    /**
     * Builds a fresh map on each call. ENTITY_TYPE maps to null to end the walk, so with all four
     * options present ConnectionAutomata returns true after four states.
     */
    @Override
    public Map<IOptions, IOptions> getTransitions()
    {
        Map<IOptions, IOptions> transitions = new HashMap<IOptions, IOptions>();
        transitions.put(OperationMonitorOptions.MONITOR_TYPE,
                OperationMonitorOptions.MONITOR_NAME);
        transitions.put(OperationMonitorOptions.MONITOR_NAME,
                OperationMonitorOptions.ENTITY_NAME);
        transitions.put(OperationMonitorOptions.ENTITY_NAME,
                OperationMonitorOptions.ENTITY_TYPE);
        transitions.put(OperationMonitorOptions.ENTITY_TYPE, null);
        return transitions;
    }

}
