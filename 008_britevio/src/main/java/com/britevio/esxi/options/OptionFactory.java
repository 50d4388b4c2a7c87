/*
 * Converts IOptions descriptions into commons-cli Option objects, either as an Options set for
 * parsing and help or as an OptionGroup.
 */
package com.britevio.esxi.options;

import java.util.Collection;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class OptionFactory
{

    public static Options generateOptions(Collection<IOptions> options)
    {
        Options opts = new Options();
        for (IOptions option : options)
        {
            Option opt = null;
            // Without a short name, the long name is used as the option's only name.
            if (option.getShort() != null)
            {
                opt = new Option(option.getShort(), option.getValue(), option.hasArg(),
                        option.getDescription());
            }
            else
            {
                opt = new Option(option.getValue(), option.hasArg(),
                        option.getDescription());
            }
            opts.addOption(opt);
        }
        return opts;
    }

    /**
     * Options in an OptionGroup are mutually exclusive when parsed, so at most one of the given
     * options may appear.
     */
    public static OptionGroup generateGroup(Collection<IOptions> ioptions)
    {
        OptionGroup group = new OptionGroup();
        Options opts = generateOptions(ioptions);
        Collection<Option> coll = opts.getOptions();
        for (Option opt : coll)
        {
            group.addOption(opt);
        }
        return group;
    }
}
