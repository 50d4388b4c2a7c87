/*
 * Resolves each parameter with InetAddress and builds a text report with a header line and one
 * line per input. A failed input records its error message and does not stop the others.
 */
package com.britevio.agent.actions;

import java.net.InetAddress;

/**
 * Performs host -> IP lookup
 * 
 */
public class Lookup extends AbstractAction
{
    public static AbstractAction getInstance(String monitor, String[] parameters)
    {
        Lookup aa = new Lookup();
        aa.m_parameters = parameters;
        aa.m_monitor = monitor;
        return aa;
    }

    public String run(String[] parameters, int timeout)
    {
        if (parameters == null || parameters.length == 0)
            return "expects at least one parameter";

        StringBuffer sb = new StringBuffer("Lookup action\n");

        // Every input produces exactly one line, so the report lines follow the order of the
        // parameters.
        for (String hostOrIP : parameters)
        {
            String result = "Lookup failed";

            try
            {
                InetAddress ip = InetAddress.getByName(hostOrIP);

                result = ip.getHostAddress();

            } catch (Throwable e)
            {
                result = " Lookup Error - " + e.getMessage();
            }

            sb.append("Orig: ").append(hostOrIP).append("\tLookup: ").append(result).append('\n');
        }

        return sb.toString();
    }

    /**
     * Command-line arguments are resolved directly and the report is printed to standard output.
     */
    public static void main(String[] args)
    {
        Lookup rl = new Lookup();
        String out = rl.run(args, 300);

        System.out.println(out);
    }
}
