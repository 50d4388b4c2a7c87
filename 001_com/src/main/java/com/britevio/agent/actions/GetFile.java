/*
 * Reads a text file named by the first parameter and returns its contents, or a one-line error
 * message. A relative path is resolved against the current working directory. Any path whose
 * canonical form falls outside that directory is reported as not found.
 */
package com.britevio.agent.actions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class GetFile extends AbstractAction
{
    public static AbstractAction getInstance(String monitor, String[] parameters)
    {
        GetFile aa = new GetFile();
        aa.m_parameters = parameters;
        aa.m_monitor = monitor;
        return aa;
    }

    public String run(String[] parameters, int timeout)
    {
        if (parameters == null || parameters.length == 0)
            return "Empty parameters submitted.\nUsage: param1=<FilePath> relative to Agent's root directory";

        String filename = parameters[0];
        File f;
        try
        {
            // Canonical forms resolve ".." and symbolic links before the check. With base /agent,
            // "../etc/x" becomes /etc/x and fails. Path.startsWith compares whole name elements,
            // so /agent2 is not inside /agent.
            File base = new File("").getAbsoluteFile().getCanonicalFile();
            File requested = new File(filename);
            if (!requested.isAbsolute())
                requested = new File(base, filename);
            f = requested.getCanonicalFile();
            if (!f.toPath().startsWith(base.toPath()))
                return "File not found: " + filename;
        } catch (IOException e)
        {
            return "Error reading file: " + e.getMessage();
        }

        // Directories and unreadable files get the same message as missing ones.
        if (!f.isFile() || !f.canRead())
            return "File not found: " + filename;

        try (FileInputStream fis = new FileInputStream(f))
        {
            StringBuffer sb = new StringBuffer();
            // Decodes with the platform default charset, 1024 characters at a time, until end of
            // stream.
            InputStreamReader reader = new InputStreamReader(fis);
            char[] buff = new char[1024];
            int ri = -1;
            while ((ri = reader.read(buff)) != -1)
            {
                sb.append(buff, 0, ri);
            }

            return sb.toString();
        } catch (Throwable e)
        {
            return "Error reading file: " + e.getMessage();
        }
    }
}
