package com.dalsano.ctrl.sc.ui;

import com.britevio.boom.engine.Repository;
import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.log.RTLogger;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.File;
import java.io.IOException;

/**
 * ServerText process update command class.
 * Class call server PROCESS_UPDATE function for load UI from server
 * 
 *
 */
public class ScProcessUIUpdate extends ServerClient
{
    public ScProcessUIUpdate(IServerAuth _a)
    {
        super(_a);
        setCommand("PROCESS_UPDATE");
    }

    /* (non-Javadoc)
     * @see com.britevio.ctrl.sc.ServerClient#runCommand(com.britevio.shared.io.SDataInputStream, com.britevio.shared.io.SDataOutputStream)
     */
    protected void runCommand(SDataInputStream in, SDataOutputStream out) throws IOException, InterruptedException
    {
        // put command
        out.writeUTF(m_command);
        // server result -- file name
        String fname = in.readUTF();
        // server result -- file size
        long len = in.readLong();
        // if file size == zero
        if(len ==0L)
        {
            // A zero size means the file is missing. In that case no file bytes or closing message
            // are read.
            m_result = "Update failed. File not found on the server.";
            RTLogger.print(1, new StringBuffer().append(m_result));
            isOKFinished = false;
        }
        else
        {
            // determine a file name to store on the JAR application place
            String baseDir = Repository.m_pluginFile.getParentFile().getCanonicalPath();
            // The trailing separator stops a sibling folder from passing the prefix check: base
            // /app/lib must not accept /app/lib2/x.jar.
            String basePrefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
            // Canonical form resolves ".." and links, so a server name like "../x.jar" lands
            // outside the base folder and is rejected below.
            String target = new File(baseDir, fname).getCanonicalPath();
            if(!target.startsWith(basePrefix))
            {
                m_result = "Update failed. Invalid file name received from the server.";
                RTLogger.print(1, new StringBuffer().append(m_result));
                isOKFinished = false;
                return;
            }
            // The file is written to the checked absolute path, beside the plugin file. The file
            // bytes come first on the stream, then the closing result message.
            fname = target;
            // get file on the server
            in.readFile(fname);
            // show message
            RTLogger.print(1, new StringBuffer("Update GUI file stored: ").append(fname));
            // is OK finished
            isOKFinished = true;
            // result message
            m_result = in.readUTF();
        }
    }

}
