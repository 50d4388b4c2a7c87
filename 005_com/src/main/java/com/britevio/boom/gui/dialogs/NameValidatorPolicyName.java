/*
 * Validates a proposed policy name. Null or empty input is rejected first, then the inherited
 * file-name check runs, then the policy tree is searched for the name under the monitor and
 * indication types. A returned message means rejection and null means acceptance. A private helper
 * lists unsubmitted tree entries whose current-name attribute equals a given name.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Validator for policy name: rejects empty names and names that conflict
 * with an existing monitor or indication policy
 */
public class NameValidatorPolicyName extends NameValidatorFile {
	@Override
	public String isValid(String s) {
		// Null is tested before length, so a missing name gets the empty-name message instead of a
		// NullPointerException.
		if (s == null || s.length() == 0) {
			return "Empty policy name is not allowed";
		}
		// Any error from the inherited check is returned unchanged, skipping the tree lookup.
		String error = super.isValid(s);
		if (error == null) {
			// check for name collision in the policy tree
			GroupTreeObjectLast gto_mon = PolicyManager.getInstance().getPolicyTree().findElement(s, BMUI.type_mon);
			GroupTreeObjectLast gto_msg = PolicyManager.getInstance().getPolicyTree().findElement(s, BMUI.type_msg);
			// Monitor conflicts are checked first, so a name under both types reports only the
			// monitor path.
			if (gto_mon != null) {
				return "Policy name conflicts with Monitor Policy: " + gto_mon.getPath();
			}
			else if (gto_msg != null) {
				return "Policy name conflicts with Indication Policy: " + gto_msg.getPath();
			}
			return null;
		}
		return error;
	}

	private List<GroupTreeObject> findUnsubmittedItemByName(GroupTreeObject gto, String name) {
		List<GroupTreeObject> list = new LinkedList<GroupTreeObject>();
		Iterator<GroupTreeObject> it = gto.getAllElements().iterator();
		while (it.hasNext()) {
			GroupTreeObject o = it.next();
			if (o instanceof GroupTreeObjectUnsubmitted) {
				try {
					// An exception while reading this attribute skips the entry rather than
					// failing the search.
					String currentName = o.getAttributes().get(PolicyManager
						.CURRENT_NAME);
					if (currentName != null && currentName.equals(name)) {
						list.add(o);
					}
				}
				catch (Exception e) {
					// entries whose name cannot be read are skipped
				}
			}
			else {
				o.hasElements();
			}
		}
		return list;
	}
}
