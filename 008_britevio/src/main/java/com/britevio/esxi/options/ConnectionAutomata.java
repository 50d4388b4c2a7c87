/*
 * Walks a chain of options through a parsed command line, checking that each one is present and,
 * if it takes an argument, that it has a value. The caller passes the start state and a transition
 * map. The walk stops either at the first failure, writing a message into the caller's buffer, or
 * at a null successor, which counts as success.
 */
package com.britevio.esxi.options;

import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionAutomata
{
    private static Logger logger = LoggerFactory.getLogger(ConnectionAutomata.class);

    public ConnectionAutomata()
    {

    }

    /**
     * Example with the monitor chain: if the command line holds monitor_type and monitor_name but
     * no entity_name, two states pass, then "Option entity_name is missing" is appended and the
     * method returns false. A state missing from the map gets null from get and ends the walk as
     * success.
     */
    public boolean processTransitions(CommandLine cml, StringBuilder errorText,
            Map<IOptions, IOptions> transitions, IOptions start)
    {
        IOptions current = start;
        if (logger.isDebugEnabled())
        {
            logger.debug("Start processing transitions with state " + current);
        }
        while (current != null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Process state " + current);
            }
            if (!cml.hasOption(current.getValue()))
            {
                // The message is appended rather than replacing the buffer, so any earlier text in
                // errorText stays in front of it.
                errorText.append("Option ");
                errorText.append(current.getValue());
                errorText.append(" is missing");
                logger.warn(errorText.toString());
                return false;
            }
            else
            {
                if (current.hasArg())
                {
                    // An option that takes an argument but has no value fails here, separately
                    // from the presence check.
                    if (cml.getOptionValue(current.getValue()) != null)
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("Option is allright " + current
                                    + "! Go to next state!");
                        }
                        current = transitions.get(current);
                    }
                    else
                    {
                        errorText.append("Value for option ");
                        errorText.append(current.getValue());
                        errorText.append(" is missing");
                        logger.warn(errorText.toString());
                        return false;
                    }
                }
                else
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Option is allright " + current
                                + "! Go to next state!");
                    }
                    current = transitions.get(current);
                }

            }
        }
        logger.info("All options successfully parsed");
        return true;
    }

}
