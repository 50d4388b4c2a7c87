/*
 * Asks the server, with an "ACKN_MSG" request, to close indications for the IDs of one event or of
 * every event left in an iterator, and then clears the selection and refreshes the table. The
 * action is enabled only when the user's rights for the chosen right number are at least OWNER; in
 * single-event mode the event must also exist and be in state '-'. Up to 10000 IDs are sent
 * synchronously and the outcome is logged, while larger batches run on a separate thread.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.log.RTLogger;
import com.britevio.shared.SEvent;
import com.britevio.shared.UserRight;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;

public class AcknowledgeAction extends Action {
    
    private TableViewer m_tv = null;
    private Iterator<SEvent> m_tv_iter = null;
    private SEvent m_se = null;
        
    /**
     * No viewer is stored in this mode, so run's refresh step meets a null viewer and its catch
     * block swallows the failure.
     */
    public AcknowledgeAction(SEvent se /*single*/, boolean isMaintenance) {
        super("Close");
        setText("Close Indication");
        setId("Close_Action");
        m_se = se;
        // isMaintenance picks which of two right numbers is checked against OWNER.
        int rightToCheck = isMaintenance ? 2016 : 1000;
        if ( (Repository.getInstance().getRights(rightToCheck) < UserRight.OWNER)
        || (m_se == null)
        || (m_se.getState() != '-')) {
            setEnabled(false);
        }
    }
    
    /**
     * The iterator is consumed once by run and then released; only a null iterator disables the
     * action here.
     */
    public AcknowledgeAction(TableViewer tv, Iterator<SEvent> tv_iter, boolean isMaintenance) {
        super("Close");
        setText("Close Indication");
        setId("Close_Action");
        m_tv = tv;
        m_tv_iter = tv_iter;
        int rightToCheck = isMaintenance ? 2016 : 1000;
        if ( (Repository.getInstance().getRights(rightToCheck) < UserRight.OWNER)
        || (m_tv_iter == null) )
        {
            setEnabled(false);
        }
    }
    
    public void run() {
        // run can be called directly rather than only from a menu, so the enablement decided in
        // the constructor is enforced again here.
        if (!isEnabled()) {
            return;
        }
        List<String> al = new LinkedList<String>();
        // The iterator takes precedence when both sources are set; with neither, an empty ID array
        // is still sent.
        if (m_tv_iter != null) {
            SEvent se = null;
            while (m_tv_iter.hasNext()) {
                se = m_tv_iter.next();
                al.add(se.getID());
            }  
        } else if (m_se != null) {
            al.add(m_se.getID());
        }
        ServerClient sc = new ServerClient("ACKN_MSG", null, al.toArray(new String[0]));
        // large requests run in a separate thread
        if (al.size() > 10000) {
            sc.start();
        } else {            
            sc.runInUIThread(null);
            if (sc.isSuccess()) {
                RTLogger.print(5, "ackn success");
            } else {
                RTLogger.print(5, "ackn failed");
            }
            al.clear();
        }
        // refresh the table
        try {
            m_tv.setSelection(StructuredSelection.EMPTY);
            m_tv.refresh();
            // References are dropped so the action no longer holds the events or the viewer after
            // one run.
            m_tv_iter = null; // be sure that tv_iter does not hold SEvents
            m_tv = null;
        } catch (Exception e) {
            // viewer may be unset or already disposed
        }
    }
}
