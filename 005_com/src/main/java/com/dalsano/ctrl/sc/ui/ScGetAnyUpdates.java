package com.dalsano.ctrl.sc.ui;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * ServerText check any updates command class.
 * Class call server GET_ANYUPDATE function for UI file name fild
 *
 *
 */
public class ScGetAnyUpdates extends ServerClient
{
    int version = 0;

    /**
     * The version goes out as a 4-byte int, not as a UTF string like the CHECK_UPDATE version.
     */
    public ScGetAnyUpdates(IServerAuth _a, int ver)
    {
        super(_a);
        version = ver;
        setCommand("GET_ANYUPDATE");
    }

    /* (non-Javadoc)
     * @see com.britevio.ctrl.sc.ServerClient#getResultObject()
     */
    public String getResultObject()
    {
        return (String)m_result;
    }

    /* (non-Javadoc)
     * @see com.britevio.ctrl.sc.ServerClient#runCommand(com.britevio.shared.io.SDataInputStream, com.britevio.shared.io.SDataOutputStream)
     */
    protected void runCommand(SDataInputStream in, SDataOutputStream out) throws IOException, InterruptedException
    {
        // Every Throwable, errors included, is caught rather than thrown. Callers then see
        // isOKFinished false and the exception message as the result, which may be null.
        try
        {
            // put command
            out.writeUTF("GET_ANYUPDATE");
            // put UI version
            out.writeInt(version);
            // server result
            m_result = in.readUTF();
            // is OK finished
            isOKFinished = true;
        }
        catch(Throwable e)
        {
            m_result = e.getMessage();
            isOKFinished = false;
        }
    }

}
