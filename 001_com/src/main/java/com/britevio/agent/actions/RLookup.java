/*
 * Resolves each parameter to an address and then asks for its host name, reporting one line per
 * input under a header. Any error is recorded on that input's line and the loop goes on.
 */
package com.britevio.agent.actions;

import java.net.InetAddress;

/**
 * Performs IP -> host lookup
 * 
 */
public class RLookup extends AbstractAction
{
    public static AbstractAction getInstance(String monitor, String[] parameters)
    {
        RLookup aa = new RLookup();
        aa.m_parameters = parameters;
        aa.m_monitor = monitor;
        return aa;
    }

    public String run(String[] parameters, int timeout)
    {
        if (parameters == null || parameters.length == 0)
            return "expects at least one parameter";

        StringBuffer sb = new StringBuffer("RLookup action\n");

        // Host names are accepted too. They are resolved forward first, and the resulting address
        // is then asked for its name.
        for (String hostOrIP : parameters)
        {
            String result = "RLookup failed";

            try
            {
                InetAddress ip = InetAddress.getByName(hostOrIP);

                // If the reverse lookup gives no name, getHostName returns the address text
                // instead of throwing, so that case is not reported as an error.
                result = ip.getHostName();

            } catch (Throwable e)
            {
                result = " RLookup Error - " + e.getMessage();
            }

            sb.append("Orig: ").append(hostOrIP).append("\tRLookup: ").append(result).append('\n');
        }

        return sb.toString();
    }

    /**
     * Takes addresses from the command line and prints the report to standard output.
     */
    public static void main(String[] args)
    {
        RLookup rl = new RLookup();
        String out = rl.run(args, 300);

        System.out.println(out);
    }
}
