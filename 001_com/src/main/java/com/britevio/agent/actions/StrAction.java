package com.britevio.agent.actions;

import com.britevio.ext.IAction;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Gives its parameters back as output, one line per parameter (a parameter holding line breaks
 * gives several lines), so a monitor can parse a text instead of a command's output.
 */
public class StrAction implements IAction
{
    /**
     * The lines of the latest run.
     */
    public ArrayList<String> m_result = new ArrayList<String>();

    public String run(String[] parameters, int timeout)
    {
        m_result = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (String parameter : parameters)
        {
            m_result.addAll(Arrays.asList(parameter.split("\r*\n")));
            sb.append(parameter).append('\n');
        }
        return sb.toString();
    }
}
