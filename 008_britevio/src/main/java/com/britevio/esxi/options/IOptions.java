/*
 * Describes one command-line option and the ordered chain used to require it.
 */
package com.britevio.esxi.options;

import java.util.Map;

public interface IOptions
{
    String getShort();

    String getValue();

    String getDescription();

    boolean hasArg();

    Map<IOptions, IOptions> getTransitions();

    IOptions getStart();
}
