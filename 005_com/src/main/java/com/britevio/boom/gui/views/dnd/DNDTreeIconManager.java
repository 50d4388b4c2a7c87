/*
 * Sets leaf tree objects to the standard icon for their type and sets folder objects to the folder
 * type, for the policy, assignment, binary and action trees. Each restore method takes either a
 * TreeViewer, in which case it walks the matching list held by DNDShare and refreshes the viewer,
 * or a single tree object, which it resets directly. dndType first gates each method by containing
 * a category marker from DNDShare; in the policy and binary methods, exact values then pick the
 * viewer branch. The single shared instance is created on the first getInstance call.
 */
package com.britevio.boom.gui.views.dnd;

import com.britevio.boom.engine.BMUI;
import com.britevio.shared.Action;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;

public class DNDTreeIconManager 
{
	/**
	 * Created on first request and never reset; getInstance does no locking.
	 */
	private static DNDTreeIconManager m_instance = null;

	public static DNDTreeIconManager getInstance() 
	{
        if (m_instance == null)
		{
        	m_instance = new DNDTreeIconManager();
        }
        return m_instance;
    }
	
	/**
	 * With a TreeViewer, leaves in DNDShare's policy list are reset only when dndType equals
	 * DND_CUT_POLICY or DND_COPY_POLICY, and folders only when it equals DND_CUT_POLICY_FOLDER;
	 * any other value containing POLICY changes nothing in the viewer but still resets a single
	 * object passed in.
	 */
	public void restorePolicyTreeIcons(Object obj, String dndType) 
	{
		if(dndType != null && dndType.contains(DNDShare.POLICY))
		{
			if(obj instanceof TreeViewer)
			{
				TreeViewer treeViewer = (TreeViewer)obj;
				List<GroupTreeObject> list = DNDShare.getInstance().getDNDPolicyTreeObjects();
				
				if(dndType.equals(DNDShare.DND_CUT_POLICY) || dndType.equals(DNDShare.DND_COPY_POLICY))
				{
					// The viewer is refreshed only when the list has entries.
					if(list.size() >0)
					{
						for (int i = 0; i < list.size(); i++) 
						{
							Object o = list.get(i);
							if(o != null)
							{
								if(o instanceof GroupTreeObjectLast)
								{
									GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
									if(gtol != null)
									{
										// Unsubmitted leaves keep their icon; the empty statement
										// skips them.
										if(gtol instanceof GroupTreeObjectUnsubmitted);
										else
										{											
											String type = gtol.getTreeObject().getType();
											// Types other than type_mon and type_msg keep their
											// current icon.
											if(type.equals(BMUI.type_mon))
											{											
												gtol.setIcon("IMAGE_MON");
											}
											else if(type.equals(BMUI.type_msg))
											{
												gtol.setIcon("IMAGE_MSG");
											}
										}
									}
								}
							}
						}
						treeViewer.refresh();
					}
				}
				else if(dndType.equals(DNDShare.DND_CUT_POLICY_FOLDER))
				{
					if(list.size() >0)
					{
						for (int i = 0; i < list.size(); i++) 
						{
							Object o = list.get(i);
							if(o != null)
							{
								// Leaves are skipped, so only non-leaf entries have their type set
								// to type_folder.
								if(o instanceof GroupTreeObjectLast);
								else
								{
									GroupTreeObject gto = (GroupTreeObject) o;
									gto.setType(BMUI.type_folder);
								}
							}
						}
						treeViewer.refresh();
					}
				}
			}
			else if(obj instanceof GroupTreeObjectLast)
			{
				// A single leaf is reset without the unsubmitted check used in the list path, and
				// no viewer is refreshed.
				GroupTreeObjectLast gtol = (GroupTreeObjectLast)obj;
				String type = gtol.getTreeObject().getType();
				if(type.equals(BMUI.type_mon))
				{											
					gtol.setIcon("IMAGE_MON");
				}
				else if(type.equals(BMUI.type_msg))
				{
					gtol.setIcon("IMAGE_MSG");
				}
			}
			else if(obj instanceof GroupTreeObject)
			{
				GroupTreeObject gto = (GroupTreeObject) obj;
				gto.setType(BMUI.type_folder);
			}
		}
	}
	
	/**
	 * Same scheme as the policy method but with the link icon variants and a third case for
	 * type_assignment_bin; no exact dndType value is checked, so any value containing ASN resets
	 * leaves and folders alike.
	 */
	public void restoreAssignmentTreeIcons(Object obj, String dndType) 
	{
		if(dndType != null && dndType.contains(DNDShare.ASN))
		{
			if(obj instanceof TreeViewer)
			{
				TreeViewer treeViewer = (TreeViewer)obj;
				List<GroupTreeObject> list = DNDShare.getInstance().getDNDAsnTreeObjects();
				for (int i = 0; i < list.size(); i++) 
				{
					Object o = list.get(i);
					if(o != null)
					{
						if(o instanceof GroupTreeObjectLast)
						{
							GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
							String type = gtol.getTreeObject().getType();
							if(type.equals(BMUI.type_mon))
							{											
								gtol.setIcon("IMAGE_MON_LNK");
							}
							else if(type.equals(BMUI.type_msg))
							{
								gtol.setIcon("IMAGE_MSG_LNK");
							}
							else if(type.equals(BMUI.type_assignment_bin))
							{
								gtol.setIcon("IMAGE_PKG_LNK");
							}
						}
						else if (o instanceof GroupTreeObject)
						{
							GroupTreeObject gto = (GroupTreeObject) o;
							gto.setType(BMUI.type_folder);
						}
					}
				}
				if(list.size() >0)
				{
					treeViewer.refresh();
				}
			}
			else if (obj instanceof GroupTreeObjectLast)
			{
				GroupTreeObjectLast gtol = (GroupTreeObjectLast)obj;
				String type = gtol.getTreeObject().getType();
				if(type.equals(BMUI.type_mon))
				{											
					gtol.setIcon("IMAGE_MON_LNK");
				}
				else if(type.equals(BMUI.type_msg))
				{
					gtol.setIcon("IMAGE_MSG_LNK");
				}
				else if(type.equals(BMUI.type_assignment_bin))
				{
					gtol.setIcon("IMAGE_PKG_LNK");
				}
			}
			else if(obj instanceof GroupTreeObject)
			{
				GroupTreeObject gto = (GroupTreeObject) obj;
				gto.setType(BMUI.type_folder);
			}
		}
	}
	
	/**
	 * A null object returns at once; a single non-leaf object is ignored. The viewer path acts
	 * only for DND_CUT_BINARY_FILE, where every leaf gets the same file icon whatever its type,
	 * and the viewer is refreshed even when the list is empty.
	 */
	public void restoreBinaryTreeIcons(Object obj, String dndType) 
	{
		if(obj == null)
		{
			return;
		}
		if(dndType != null && dndType.contains(DNDShare.BINARY))
		{
			if (obj instanceof GroupTreeObjectLast)
			{
				GroupTreeObjectLast gtol = (GroupTreeObjectLast)obj;
				gtol.setIcon("IMG_OBJ_FILE");
			}
			else if(obj instanceof TreeViewer)
			{
				TreeViewer treeViewer = (TreeViewer)obj;
				List<GroupTreeObject> list = DNDShare.getInstance().getDNDBinaryObjects();				
				if(dndType.equals(DNDShare.DND_CUT_BINARY_FILE))
				{
					for (int i = 0; i < list.size(); i++) 
					{
						Object o = list.get(i);
						if(o != null)
						{
							if(o instanceof GroupTreeObjectLast)
							{
								GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
								gtol.setIcon("IMG_OBJ_FILE");
							}
						}
					}
					treeViewer.refresh();
				}
			}
		}
	}
	
	/**
	 * Each leaf's icon follows the Action it holds: m_serverAction true gives IMAGE_ACTION_SERVER,
	 * false gives IMAGE_ACTION; folders are left alone.
	 */
	public void restoreActionTreeIcons(Object obj, String dndType) 
	{
		if(dndType != null && dndType.contains(DNDShare.ACTION))
		{
			if(obj instanceof TreeViewer)
			{
				TreeViewer treeViewer = (TreeViewer)obj;
				List<GroupTreeObject> list = DNDShare.getInstance().getDNDActionTreeObjects();
				for (int i = 0; i < list.size(); i++)
				{
					Object o = list.get(i);
					if(o != null)
					{
						if(o instanceof GroupTreeObjectLast)
						{
							GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
							if(gtol != null)
							{
								if(gtol instanceof GroupTreeObjectUnsubmitted);
								else
								{									
									// The leaf's tree object must hold an Action, or the cast
									// throws a ClassCastException.
									Action action = (Action)gtol.getTreeObject().getObject();
	
									if(action.m_serverAction)
									{
										gtol.setIcon("IMAGE_ACTION_SERVER");
									}
									else
									{
										gtol.setIcon("IMAGE_ACTION");
									}
								}
							}
						}
					}
				}
				if(list.size() >0)
				{
					treeViewer.refresh();
				}
			}
			else if (obj instanceof GroupTreeObjectLast)
			{
				// Unlike the list path, a single unsubmitted leaf is not skipped here.
				GroupTreeObjectLast gtol = (GroupTreeObjectLast)obj;
				Action action = (Action)gtol.getTreeObject().getObject();

				if(action.m_serverAction)
				{
					gtol.setIcon("IMAGE_ACTION_SERVER");
				}
				else
				{
					gtol.setIcon("IMAGE_ACTION");
				}
			}
		}
	}
}
