/*
 * Lists the connection options, each with a short name, a long name, a help description and
 * whether it takes a value. Its transition map defines the required chain USER, PASSWORD, URL,
 * HOSTNAME, OPERATION. IGNORECERT and PROPERTY_FILE are outside the chain, so they are accepted
 * but never required.
 */
package com.britevio.esxi.options;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum ConnectionOptions implements IOptions
{
    USER("u", "user", "esxi user which has read priviliges on the esxi host.", true),
    PASSWORD("p", "password", "password of the esxi user.", true),
    URL("url", "url", "URL to to esxi host sdk like https://hostname/sdk/", true),
    HOSTNAME("host", "hostname", "Name of the esxi host to monitor", true),
    IGNORECERT(
            "ic",
            "ignorecert",
            "Use this option if you want to ignore the certificates from the esxi system",
            false),
    OPERATION("op", "operation", "Choose one of the following available ops: perf_info, monitor", true),
    PROPERTY_FILE("pf", "property_file", "Specify the name of the property file with options", true);

    /**
     * Keyed by long name; its values back getAllTypes, so their order follows the hash map rather
     * than the declaration order.
     */
    private static Map<String, ConnectionOptions> types = new HashMap<String, ConnectionOptions>();
    static {
        for (ConnectionOptions opts : EnumSet.allOf(ConnectionOptions.class))
        {
            types.put(opts.getValue(), opts);
        }
    }

    private String  shortValue;
    private String  value;
    private String  description;
    private boolean arg;

    ConnectionOptions(String shortValue, String value, String description, boolean hasArg)
    {
        this.shortValue = shortValue;
        this.value = value;
        this.description = description;
        this.arg = hasArg;
    }

    public static Collection<ConnectionOptions> getAllTypes()
    {
        return types.values();
    }

    /**
     * Copies into a list typed as IOptions, because a Collection of ConnectionOptions is not
     * accepted where OptionFactory expects a Collection of IOptions.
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
    public String getValue()
    {
        return value;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public boolean hasArg()
    {
        return arg;
    }

    /**
     * Returns USER whatever constant it is called on.
     */
    @Override
    public IOptions getStart()
    {
        return USER;
    }

    /**
     * Builds a new map on each call. OPERATION maps to null, which ends the walk in
     * ConnectionAutomata.
     */
    @Override
    public Map<IOptions, IOptions> getTransitions()
    {
        Map<IOptions, IOptions> transitions = new HashMap<IOptions, IOptions>();
        transitions.put(ConnectionOptions.USER, ConnectionOptions.PASSWORD);
        transitions.put(ConnectionOptions.PASSWORD, ConnectionOptions.URL);
        transitions.put(ConnectionOptions.URL, ConnectionOptions.HOSTNAME);
        transitions.put(ConnectionOptions.HOSTNAME, ConnectionOptions.OPERATION);
        transitions.put(ConnectionOptions.OPERATION, null);
        return transitions;
    }
}
