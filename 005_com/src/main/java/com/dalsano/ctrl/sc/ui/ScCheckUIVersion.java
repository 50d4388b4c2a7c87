package com.dalsano.ctrl.sc.ui;

import com.britevio.boom.engine.BMUI;
import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * ServerText check update command class.
 * Class call server CHECK_UPDATE function for UI version fild
 * 
 *
 */
public class ScCheckUIVersion extends ServerClient
{

    public ScCheckUIVersion(IServerAuth _a)
    {
        // BMUI.GUI_VERSION is stored as m_action, which runCommand sends as the second string
        // after the command name.
        super(_a);
        setCommand("CHECK_UPDATE", BMUI.GUI_VERSION);
    }

    /* (non-Javadoc)
     * @see com.britevio.ctrl.sc.ServerClient#getResultObject()
     */
    public String getResultObject()
    {
        // After runCommand the result always holds the first reply string.
        return (String)m_result;
    }

    /* (non-Javadoc)
     * @see com.britevio.ctrl.sc.ServerClient#runCommand(com.britevio.shared.io.SDataInputStream, com.britevio.shared.io.SDataOutputStream)
     */
    protected void runCommand(SDataInputStream in, SDataOutputStream out) throws IOException, InterruptedException
    {
        // put command
        out.writeUTF(m_command);
        // put jar version
        out.writeUTF(m_action);
        // The reply is two UTF strings, read in this order so the stream stays in step. Only the
        // first is kept as the result.
        m_result = in.readUTF();
        String ok = in.readUTF();

        boolean check = "T".equals(ok);
        // is OK finished
        isOKFinished = true;
    }

}
