/*
 * Parses esxitop's arguments and checks that the required options are present. The constructor
 * registers each operation's option set and the start state of its check chain. analyseOptions
 * parses the arguments against the merged connection and operation options, then walks the
 * connection chain and, when the chosen operation has a registered chain, walks that as well. The
 * parsed CommandLine kept in m_parsedCommandLine is what the getters read, so they depend on
 * analyseOptions having run first. On failure, help text goes to the writer the caller supplied.
 */
package com.britevio.esxi.options;

import com.britevio.esxi.connection.ConnectionAttributes;
import com.britevio.esxi.types.CLIOpts;
import com.britevio.esxi.types.Operation;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;

public class CommandLineAnalyser
{
    private CommandLine             m_parsedCommandLine;
    private String[]                m_args;
    private Properties              m_props;
    /**
     * Connection options, built once per instance from the ConnectionOptions constants; used both
     * for parsing and for the basic help text.
     */
    private Options                 m_connectOpts      = OptionFactory
                                                               .generateOptions(ConnectionOptions
                                                                       .getAllOptions());
    /**
     * Option sets per operation, keyed by the operation's string value; the constructor registers
     * only the monitor operation.
     */
    private Map<String, Options>    m_operationOptions = new HashMap<String, Options>();
    /**
     * Start state of each operation's check chain, using the same keys as m_operationOptions; an
     * operation with no entry skips the second check.
     */
    private Map<String, IOptions>   m_iopts            = new HashMap<String, IOptions>();

    /**
     * props may be null; when it is given, analyseOptions passes it to the parser as a further
     * source of option values.
     */
    public CommandLineAnalyser(String[] argsToParse, Properties props)
    {
        m_operationOptions.put(Operation.MONITOR.getValue(),
                OptionFactory.generateOptions(OperationMonitorOptions.getAllOptions()));
        m_iopts.put(Operation.MONITOR.getValue(),
                OperationMonitorOptions.MONITOR_TYPE.getStart());
        m_args = argsToParse;
        m_props = props;
    }

    public Options getConnectionOptions()
    {
        return m_connectOpts;
    }

    public Options getOptions(String name)
    {
        return m_operationOptions.get(name);
    }

    /**
     * Builds a fresh merged Options from the connection set and every registered operation set, so
     * that one parse accepts all of them.
     */
    public Options getAllOptions()
    {
        Options opts = new Options();
        Collection<Option> optionCol = m_connectOpts.getOptions();
        addOption(opts, optionCol);
        Set<String> keys = m_operationOptions.keySet();
        for (String key : keys)
        {
            Options temp = m_operationOptions.get(key);
            addOption(opts, temp.getOptions());
        }
        return opts;
    }

    private Options addOption(Options opts, Collection<Option> col)
    {
        if (col != null)
        {
            for (Option temp : col)
            {
                opts.addOption(temp);
            }
        }
        return opts;
    }

    public boolean analyseOptions(PrintWriter helpText)
    {
        Parser parser = new GnuParser();
        try
        {
            // The three-argument parse lets the parser fill options from props as well as from the
            // arguments.
            m_parsedCommandLine = (m_props != null ? parser.parse(getAllOptions(),
                    getArgs(), m_props) : parser.parse(getAllOptions(), getArgs()));
            ConnectionAutomata automat = new ConnectionAutomata();
            StringBuilder errorText = new StringBuilder();
            // The connection chain runs from USER through PASSWORD, URL and HOSTNAME to OPERATION.
            // getTransitions returns the same map whichever constant it is called on, so USER
            // serves only as a handle.
            if (automat.processTransitions(m_parsedCommandLine, errorText,
                    ConnectionOptions.USER.getTransitions(),
                    ConnectionOptions.USER.getStart()))
            {
                String operation = m_parsedCommandLine
                        .getOptionValue(ConnectionOptions.OPERATION.getValue());
                // A null lookup means the operation value has no registered chain, which is any
                // value other than the one stored for Operation.MONITOR. It counts as success
                // because there is nothing further to check.
                IOptions start = m_iopts.get(operation);
                if (start == null)
                {
                    return true;
                }
                else
                {
                    // errorText is shared with the first walk; that walk succeeded and appended
                    // nothing, so the buffer now collects only the monitor failure for the footer.
                    if (automat.processTransitions(m_parsedCommandLine, errorText,
                            start.getTransitions(), start))
                    {
                        return true;
                    }
                    else
                    {
                        helpText.println(getMonitorHelpText(errorText.toString()));
                        helpText.flush();
                        return false;
                    }
                }
            }
            else
            {
                helpText.println(getBasicHelpText(errorText.toString()));
                helpText.flush();
                return false;
            }
        }
        catch (ParseException e)
        {
            // Parsing failed before any chain ran, so the help has no footer and the parser's
            // message is printed after it.
            helpText.println(getBasicHelpText(""));
            helpText.println(e.getMessage());
            helpText.flush();
            return false;
        }
    }

    /**
     * Renders help for opts into a string: usage line "esxitop [options]", 80 columns wide, left
     * pad 5, description pad 10, with the header above the options and the footer below them.
     */
    private String getHelpText(Options opts, String header, String footer)
    {
        StringBuilder builder = new StringBuilder();
        StringWriter helpWriter = new StringWriter();
        PrintWriter pw = new PrintWriter(helpWriter);
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(pw, 80, "esxitop [options]", header, opts, 5, 10, footer);
        builder.append(helpWriter.toString());
        try
        {
            if (helpWriter != null)
            {
                helpWriter.close();
                helpWriter = null;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        if (pw != null)
        {
            pw.close();
            pw = null;
        }
        return builder.toString();
    }

    public String getBasicHelpText(String footer)
    {
        return getHelpText(m_connectOpts, "\nrequired options", footer);
    }

    public String getMonitorHelpText(String footer)
    {
        return getHelpText(m_operationOptions.get(Operation.MONITOR.getValue()),
                "\n options neede for operation " + Operation.MONITOR, footer);
    }

    /**
     * Wraps the last parsed command line; before analyseOptions has run, that is null.
     */
    public ConnectionAttributes getConnectionAttributes()
    {
        return new ConnectionAttributes(m_parsedCommandLine);
    }

    public String getAttributeValue(CLIOpts attr)
    {
        return getAttributeValue(attr.getValue());
    }

    /**
     * Returns null when nothing has been parsed yet or when the option is absent.
     */
    public String getAttributeValue(String attr)
    {
        if (m_parsedCommandLine != null)
        {
            return m_parsedCommandLine.getOptionValue(attr);
        }
        return null;
    }

    /**
     * Returns null when the operation option is absent and no properties were given. When
     * properties were given, the lookup still runs, because the parser can fill the option from
     * them.
     */
    public Operation getOperation()
    {
        if (!m_parsedCommandLine.hasOption(CLIOpts.OPERATION.getValue())
                && m_props == null)
        {
            return null;
        }
        else
        {
            if (getAttributeValue(CLIOpts.OPERATION) != null)
            {
                return Operation.get(getAttributeValue(CLIOpts.OPERATION));
            }
        }
        return null;
    }

    public String[] getArgs()
    {
        return m_args;
    }
}
