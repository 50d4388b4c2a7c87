/*
 * Imports policies from user-chosen files, converting each with PolicyConvereter and adding the
 * results as unsubmitted entries under one parent group in a tree viewer. run asks for the files
 * and a deduplication mode. For each file it builds the main policy plus any further policies the
 * converter holds in m_REST, showing a progress dialog for those extras. createAndDisplay turns
 * one converter into either a message policy or a monitor policy, gives it at least one condition,
 * and makes its name unique with a suffix. It then adds the entry to the tree, opens an editor
 * tab, and registers it with the policy manager. A failure in one file or one extra policy is
 * reported, and the loop continues with the next.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ImportMPIPropertiesDialog;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.views.PolicyView;
import com.britevio.boom.omu.PolicyConvereter;
import com.britevio.log.RTLogger;
import com.britevio.log.SALogger;
import com.britevio.shared.Condition;
import com.britevio.shared.Conditions;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgConditions;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;
import com.britevio.shared.utils.TreeObject;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

//import old-style policies dialog action (TreeViewer)
public class ImportOVPolicy extends Action {
    /**
     * Static, so every instance reopens the dialog from here; it stores the value returned by the
     * file dialog's open.
     */
    private static String m_lastDirSelected = null;
    TreeViewer m_treeViewer = null;
    private GroupTreeObject m_parent = null;

    public ImportOVPolicy(TreeViewer treeViewer, GroupTreeObject parent) {
        super("Import Other");
        setText("Import Other");
        setId("Import_Other");

        setImageDescriptor(BMUI.IMAGE_DESCR_IMPORT);
        m_parent = parent;
        m_treeViewer = treeViewer;

        if(Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.OWNER) {
            setEnabled(false);
        }
    }

    public void run() {
        Shell parentShell = m_treeViewer.getControl().getShell();

        FileDialog fd = new FileDialog(parentShell, SWT.MULTI);
        fd.setText("Select a policy file");
        if(m_lastDirSelected != null)
            fd.setFilterPath(m_lastDirSelected);
        fd.setFilterExtensions(new String[] {"*.dat", "*.data", "*.*"});
        String fileFIRST = fd.open();
        String[] fnames = fd.getFileNames();
        String path = fd.getFilterPath();
        if(fnames == null || fnames.length == 0)
            return;
        // store the most recent documents path
        m_lastDirSelected = fileFIRST;
        // This default is replaced by the dialog's choice before any file is read.
        int deduplicationMode = 2;
        // Immport properties dialog
        ImportMPIPropertiesDialog dialog = new ImportMPIPropertiesDialog(Display.getCurrent().getActiveShell());
        dialog.setBlockOnOpen(true);
        int res1 = dialog.open();
        // A return code of 1 is the JFace cancel code and ends the import before any file is
        // touched.
        if(res1 == 1)
            return;
        deduplicationMode = dialog.getdedupFlag();

        RTLogger.print(3, "Import Policies started (Import Other)");
        // One logger is shared by the converters of every file in this run.
        SALogger logger = new SALogger(Repository.getUserDirectory(), "BoomPolicyConverter_", 3, 10L);
        for(int i = 0; i < fnames.length; i++) {
            String pName = path + File.separator + fnames[i];
            try {
                File pg = new File(pName);
                PolicyConvereter pc = new PolicyConvereter(logger, deduplicationMode);
                pc.readFile(pg);

                // For "abc_cpu.dat" the prefix is "abc"; a name without an underscore keeps the
                // blank prefix.
                int indexOf = pg.getName().indexOf("_"); //  xxx_*.dat where xxx is the spi
                String spiName = ""; // assign blank name ...for the importde older policy
                if(indexOf != -1)
                    spiName = pg.getName().substring(0, indexOf);

                // One timestamp per file, so the main policy and all extras from that file share
                // the same suffix.
                String time = "" + System.currentTimeMillis();

                createAndDisplay(pc, spiName, time); // main policy

                // m_REST holds one converter per additional policy found in the same file.
                if(pc.m_REST.size() > 0) {
                    ProgressDialog pd = new ProgressDialog("   Import Policies " + fnames[i], "", 0, pc.m_REST.size());
                    pd.setBlockOnOpen(false);
                    pd.open();
                    int processingNumber = 0;
                    Object name = null;
                    try {
                        for(int j = 0; j < pc.m_REST.size(); j++) {
                            // Set before the lookup, so the error message still has a label if
                            // reading the converter or its monitor list throws.
                            name = "policy #" + j;
                            try {
                                PolicyConvereter pc2 = pc.m_REST.get(j);
                                name = pc2.m_monitor.get(0);
                                pd.setProgress("Processing " + name, ++processingNumber);
                                createAndDisplay(pc2, spiName, time);
                            } catch(Throwable e) {
                                new ShowMessageBox("Import failed", "Can't import Policy " + name, SWT.ICON_ERROR);
                                continue;
                            }
                        }
                    } finally {
                        try {
                            pd.close();
                        } catch(Throwable e) {
                        }
                    }
                }
                // The expanded elements are saved before refresh and re-expanded afterwards; an
                // element that fails is ignored.
                Object[] expanded = m_treeViewer.getExpandedElements();
                m_treeViewer.refresh();
                for(int index = 0; index < expanded.length; index++) {
                    try {
                        if(!m_treeViewer.getExpandedState(expanded[index]))
                            m_treeViewer.setExpandedState(expanded[index], true);
                    } catch(Exception e) {
                    }
                }
            } catch(Throwable e) {
                RTLogger.print(5, "Error import Policy.", e);
                logger.print(1, "Error processing file " + pName);
                new ShowMessageBox("Import failed", "Error processing file " + pName, SWT.ICON_ERROR);
                continue;
            }
        }
        // After all files, the parent is expanded one level so the new entries are visible.
        m_treeViewer.expandToLevel(m_parent, 1);
        RTLogger.print(3, "Import Policies finished (Import Other)");
    }

    /**
     * A non-null name from createMsgPolicy selects the message-policy path; otherwise the
     * converter is read as a monitor policy.
     */
    private void createAndDisplay(PolicyConvereter pc, String spiName, String suffix) {
        MsgPolicy mp = pc.createMsgPolicy(spiName);
        if(mp.getName() != null) {
            MsgConditions mcs = pc.createMsgConditions(mp);
            if(mcs.getConditionList().size() == 0) {
                // do not allow policies without conditions, add one dummy condition.:
                MsgCondition mc = MsgCondition.getNew(0);
                mc.setStopEvaluation(true);
                mcs.addCondition(mc);
            }
            mp.setConditions(mcs);
            // For example, "cpu" with suffix "1234" becomes "cpu_1234"; the tree node below takes
            // this final name.
            mp.setName(mp.getName() + "_" + suffix);// make the name unique
            GroupTreeObjectUnsubmitted gtol = new GroupTreeObjectUnsubmitted(new TreeObject(mp.getName(), BMUI.type_msg, mp), null, "IMAGE_MSG");
            // The node is added to the parent's children before the tab opens and before it is
            // registered under the parent's path.
            m_parent.addElement(gtol);
            PolicyView.showNewPolicyTab(mp, m_treeViewer, gtol, false);
            PolicyManager.getInstance().addUnsubmitted(gtol, m_parent.getPath());
        } else {
            Policy p = pc.createPolicy(spiName);
            Conditions cnds = pc.createConditions(p);
            if(cnds.getConditionList().size() == 0) {
                // do not allow policies without conditions, add one dummy condition.:
                Condition c = Condition.getNew(0);

                // MAXTHRESHOLD policies get threshold and reset 1.0; every other type gets -1.0.
                if(p.getType().equals("MAXTHRESHOLD")) {
                    c.setThreshold(1.0); // never match 
                    c.setReset(1.0);     // never clear
                } else {
                    c.setThreshold(-1.0); // never match
                    c.setReset(-1.0);     // never clear
                }
                c.setHelptext("Imported trigger policy. This condition will never match.");
                c.setSetText("Trigger policy <$NAME>");
                cnds.addCondition(c);
            }
            p.setConditions(cnds);
            p.setName(p.getName() + "_" + suffix);// make the name unique
            GroupTreeObjectUnsubmitted gtol = new GroupTreeObjectUnsubmitted(new TreeObject(p.getName(), BMUI.type_mon, p), null, "IMAGE_MON");
            m_parent.addElement(gtol);
            PolicyView.showNewPolicyTab(p, m_treeViewer, gtol, false);
            PolicyManager.getInstance().addUnsubmitted(gtol, m_parent.getPath());
        }
    }
}
