package com.britevio.boom.gui.policies;

import com.britevio.boom.gui.utils.IColorer;
import com.britevio.shared.utils.GroupTreeObject;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Label provider for the tree view of the agent inventory
 */
public class AgentInventoryLabelProvider extends ViewLabelProvider {

	/**
	 * The second argument of ViewLabelProvider is always null for this tree.
	 */
	public AgentInventoryLabelProvider(IColorer colorer){
		super(colorer, null);
	}
	
	/**
	 * Returns an image for the given object in the inventory tree
	 * 
	 * @param obj
	 * @return Image for the object
	 */
	public Image getImage(Object obj) {
		if (obj instanceof GroupTreeObject) {
			GroupTreeObject gto = (GroupTreeObject) obj;
			// Groups with children use the default image, leaves get a file icon
			if(gto.hasElements() == true)
				return super.getImage(obj);
			else
				return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
		}
			
		return super.getImage(obj);
	}
	
	/**
	* Returns an displayed name for the given object in the inventory tree
	* 
	* @param obj
	* @return String representing name of object
	*/
	public String getText(Object obj) {
		String res = "";

		if (obj instanceof GroupTreeObject) {
			GroupTreeObject gto = (GroupTreeObject) obj;
			// A group whose parent is named "root" is the top node and always reads "Inventory";
			// every group shown must have a parent.
			if (gto.getParent().getName().equals("root")) {
				return "Inventory";
			}
			String name = gto.getName();
			Object object= gto.getTreeObject().getObject();
			// A group holding a value reads as "name = value", e.g. "cpu = 4".
			if(object !=null)
				res = name +" = "+object;
			else
				res = name;
		} else {
			// Concatenating with the empty string turns a null element into "null".
			res = res + obj;
		}
		
		return res;
	}
}
