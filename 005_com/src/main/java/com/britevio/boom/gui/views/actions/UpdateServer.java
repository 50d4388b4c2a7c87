/*
 * Turns edits of the policy, assignment and action trees into server requests. Policy-tree calls
 * build a ScPolicyTreeUpdate job chosen by the action, schedule it through JobManager and return
 * true at once, without waiting. Assignment- and action-tree calls run the request before
 * returning, either with one client run in the UI thread or with a command on a ServerClientBatch.
 * They store the reply text in m_resultString and return the client's success flag. All methods
 * are synchronized on the instance, so m_resultString holds the reply of the last completed call.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.JobManager;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClientBatch;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScPolicyTreeUpdate_Add;
import com.britevio.ctrl.sc.in.ScPolicyTreeUpdate_Delete;
import com.britevio.ctrl.sc.in.ScPolicyTreeUpdate_DeleteRecursive;
import com.britevio.ctrl.sc.in.ScPolicyTreeUpdate_Move;
import com.britevio.ctrl.sc.in.ScPolicyTreeUpdate_Rename;
import com.britevio.log.RTLogger;
import com.britevio.shared.sc.CMDS;

import java.util.List;

public class UpdateServer {
	public static String ACTION_DELACTION = "del_action";
	/**
	 * Only assignment- and action-tree calls replace this text; policy-tree calls leave it
	 * unchanged.
	 */
	public String m_resultString = "Unknown error.";

	public UpdateServer(){
	}

	/**
	 * The result is always true, because the job is only scheduled here and its outcome is not
	 * awaited.
	 */
	public synchronized boolean syncWithServer(String treePath, String newElement, String action, String type){
		boolean isOK = true;
		RTLogger.print(5, "Updating server policyTree: Action="+action+" PATH="+treePath+" {"+newElement+"}");
		ServerClient sc = null;
		if(action.equals(CMDS.ACTION_DEL)) {
			// For deletes, newElement must not be null: the value "nonrecursive" deletes a single
			// node, and any other value deletes recursively.
			if(newElement.equals("nonrecursive"))
				sc = new ScPolicyTreeUpdate_Delete(Repository.getInstance(), treePath, type);
			else
				sc = new ScPolicyTreeUpdate_DeleteRecursive(Repository.getInstance(), treePath, type);
		}
		else
			if(action.equals(CMDS.ACTION_ADD)) {
				sc = new ScPolicyTreeUpdate_Add(Repository.getInstance(), treePath, newElement, type);
			}
			else
				if(action.equals(CMDS.ACTION_RNM)) {
					sc = new ScPolicyTreeUpdate_Rename(Repository.getInstance(), treePath, newElement, type);
				}

		JobManager.getInstance().schedule(sc);
		return isOK;
	}

	/**
	 * Unlike the overload above, this one also treats ACTION_DEL_and_UNDEPLOY as a delete and
	 * handles ACTION_MOVE, but has no rename branch.
	 */
	public synchronized boolean syncWithServer(ServerClientBatch scBatch, String treePath, String newElement, String action, String type){
		boolean isOK = true;
		RTLogger.print(5, "Updating server policyTree: Action="+action+" PATH="+treePath+" {"+newElement+"}");
		ServerClient sc = null;
		if (action.equals(CMDS.ACTION_DEL_and_UNDEPLOY) || action.equals(CMDS.ACTION_DEL)) {
			if(newElement.equals("nonrecursive"))
				sc = new ScPolicyTreeUpdate_Delete(Repository.getInstance(), treePath, type);
			else
				sc = new ScPolicyTreeUpdate_DeleteRecursive(Repository.getInstance(), treePath, type);
		} else if (action.equals(CMDS.ACTION_MOVE)) {
			sc = new ScPolicyTreeUpdate_Move(Repository.getInstance(), treePath, newElement, type);
		} else
			if(action.equals(CMDS.ACTION_ADD))
				sc = new ScPolicyTreeUpdate_Add(Repository.getInstance(), treePath, newElement, type);

		JobManager.getInstance().schedule(sc);
		return isOK;
	}

	public synchronized boolean syncAsnWithServer(String treePath, String newElement, String action, String type){
		boolean isOK = false;
		RTLogger.print(5, "Updating server assignmentTree: Action="+action+" PATH="+treePath+" {"+newElement+"}");
		com.britevio.boom.engine.ServerClient sc = com.britevio.boom.engine.ServerClient.updateAssignmentTree(treePath, newElement, action, type);
		sc.runInUIThread(null);
		// The reply object is cast to String, so the client must return text here.
		m_resultString = (String)sc.getResultObject();
		isOK = sc.isSuccess();
		return isOK;
	}

	public synchronized boolean syncAsnWithServer(ServerClientBatch scBatch, String treePath, String newElement, String action, String type){
		boolean isOK = false;
		RTLogger.print(5, "Updating server assignmentTree: Action="+action+" PATH="+treePath+" {"+newElement+"}");
		// The four values go in the order path, element, action, type; runBatch executes the
		// command and returns the reply.
		scBatch.setCommand("ASSIGNMENTTREEUPDATE2", null, new String[] {treePath, newElement, action, type} );
		m_resultString = (String)scBatch.runBatch();
		isOK = scBatch.isSuccess();
		return isOK;
	}

	@Deprecated
	public synchronized boolean syncAsnWithServer(List<String> arr){
		boolean isOK = false;
		RTLogger.print(5, "Updating server assignmentTree BatcH arr="+arr);
		com.britevio.boom.engine.ServerClient sc = com.britevio.boom.engine.ServerClient.updateAssignmentTree(arr.toArray(new String[0]));
		sc.runInUIThread(null);
		//Check for Fail
		m_resultString = (String)sc.getResultObject();
		// Success here means the reply text contains no character with code 70.
		isOK = ((String)sc.getResultObject()).indexOf(70) == -1;
		return isOK;
	}



	/**
	 * params[0] names the group or action; a rename also reads the new name from params[1]. An
	 * unrecognised action creates no client, returns false and leaves m_resultString unchanged.
	 */
	public synchronized boolean syncWithActionServer(String action, String[] params){
		boolean isOK = false;
		com.britevio.boom.engine.ServerClient sc = null;

		RTLogger.print(5, "Updating server actionTree: Action="+action);
		if(action.equals(CMDS.ACTION_ADD)){
			sc = com.britevio.boom.engine.ServerClient.addGrp(params[0]);
		}
		else
			if(action.equals(CMDS.ACTION_RNM)){
				sc = com.britevio.boom.engine.ServerClient.renameActionGrp(params[0], params[1]);
			}
			else
				if(action.equals(CMDS.ACTION_DEL)){
					sc = com.britevio.boom.engine.ServerClient.deleteActionGrp(params[0]);
				}
				else
					if(action.equals(ACTION_DELACTION)){
						sc = com.britevio.boom.engine.ServerClient.deleteAction(params[0]);
					}

		if(sc != null){
			sc.runInUIThread(null);
			m_resultString = (String)sc.getResultObject();
			isOK = sc.isSuccess();
		}

		return isOK;
	}

	public synchronized boolean syncWithActionServer(ServerClientBatch scBatch, String action, String[] params){
		boolean isOK = true;
		RTLogger.print(5, "Updating server actionTree: Action="+action);
		// Each branch only sets the batch command, with the same action mapping as the overload
		// above.
		if(action.equals(CMDS.ACTION_ADD)){
			scBatch.setCommand("UPDATEACTIONTREE", "ADD_GRP", new String[] {params[0]} );
		}
		else
			if(action.equals(CMDS.ACTION_RNM)){
				scBatch.setCommand("UPDATEACTIONTREE", "RENAME_GRP", new String[] {params[0], params[1]} );
			}
			else
				if(action.equals(CMDS.ACTION_DEL)){
					scBatch.setCommand("UPDATEACTIONTREE", "DELETE_GRP", new String[] {params[0]} );
				}
				else
					if(action.equals(ACTION_DELACTION)){
						scBatch.setCommand("UPDATEACTIONTREE", "DELETE", new String[] {params[0]} );
					}

		// runBatch is called whatever the action was, and its success flag replaces the initial
		// true.
		m_resultString = (String)scBatch.runBatch();
		isOK = scBatch.isSuccess();
		return isOK;
	}
}
