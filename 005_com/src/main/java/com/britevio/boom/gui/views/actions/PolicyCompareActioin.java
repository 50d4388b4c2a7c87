/*
 * Fetches two policies from the Repository by name and type and opens a PolicyCompareTab on both
 * files. Before opening, the first file is parsed with PolicyFactory, as a message policy when its
 * type is "msg" and as a general policy otherwise. A PolicyParsingException is shown in an error
 * dialog, and the compare tab is not opened.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.views.PolicyCompareTab;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.PolicyParsingException;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class PolicyCompareActioin extends Action {

    private String m_policy1name = null;
    private String m_policy2name = null;
	private String m_type1 = null;
	private String m_type2 = null;

	public PolicyCompareActioin(String policy1Name, String type1, String policy2name, String type2) {
		m_policy1name = policy1Name;
		m_policy2name = policy2name;
		m_type1 = type1;
		m_type2 = type2;
        setText("Compare Policies");
        // The id includes both policy names, so each compared pair has its own id.
        setId("ComparePolicies_" + policy1Name + "_" + policy2name);
	}
	
	@Override
	public void run() {
		try {
			File	file1 = Repository.getInstance().fetchFile(m_policy1name, m_type1);
			File	file2 = Repository.getInstance().fetchFile(m_policy2name, m_type2);

			// Parsing the first file here lets a parse failure reach the error dialog below before
			// the compare tab is built.
			PolicyFactory pf = new PolicyFactory();
	    	if(m_type1.equals("msg")) {
	    		pf.initMsgPolicy(file1);
	    	} else {
	    		pf.initPolicy(file1);
	    	}

			PolicyCompareTab compare = new PolicyCompareTab(Display.getCurrent().getActiveShell(), file1, file2, m_policy1name, m_policy2name, true);
        	compare.open();

		} catch (PolicyParsingException e) {
			e.printStackTrace();
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "Compare Policies", "Could not parse policy " + m_policy1name + ": " + e.getMessage());
		}
	}

}
