/*
 * Routes string commands to the listeners stored for each command name. addCmdListener and
 * registerCmd4Listeners store listeners through a ConcurrentHashMapMap, removeCmdListener drops
 * one listener from the command's map, and informCmdListeners calls onCommand on every listener
 * key found for that command.
 */
package com.britevio.boom.engine;

import com.britevio.log.RTLogger;
import com.britevio.shared.utils.ConcurrentHashMapMap;

import java.util.Map;

/**
 * All Commands from menus are Routed from menu to listeners by CmdRouter
 */
public class CmdRouter {
    /**
     * No-op listener that registerCmd4Listeners stores, so a registered command runs no real
     * handler.
     */
    private ICommandListener m_nullCmdListener = new ICommandListener() {
        @Override
        public void onCommand(String cmd, String arg1) {}
    };

    private ConcurrentHashMapMap<String, ICommandListener> m_cmdListener = new ConcurrentHashMapMap<String, ICommandListener>();

    public void registerCmd4Listeners(String cmd) {
        m_cmdListener.putV(cmd, m_nullCmdListener);
    }

    public void addCmdListener(String cmd, ICommandListener cl) {
        m_cmdListener.putV(cmd, cl);
        RTLogger.print(2, "CmdRouter +" + cmd);
    }

    public void removeCmdListener(String cmd, ICommandListener cl) {
        Map<ICommandListener, Object> map = m_cmdListener.getHashMap(cmd);
        if (map != null) {
            map.remove(cl);
        }
    }

    /**
     * Returns true whenever getHashMap yields a map for cmd, even one that removals have left
     * empty.
     */
    public boolean informCmdListeners(String cmd, String arg1) {
        Map<ICommandListener, Object> map = m_cmdListener.getHashMap(cmd);
        boolean isRegistered = false;
        if (map != null) {
            isRegistered = true;
            for (ICommandListener l : map.keySet()) {
                l.onCommand(cmd, arg1);
            }
        }
        return isRegistered;
    }
}
