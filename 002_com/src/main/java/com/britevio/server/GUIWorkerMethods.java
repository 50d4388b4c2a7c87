/*
 * Applies client edits to the policy tree (move, add, delete, rename) and builds filtered queries
 * over archived events. processPolicyTreeUpdateWithType reads four strings from the input stream
 * and finds the parent node. It checks MODIFY rights, changes the in-memory tree and keeps
 * assignment-tree links in step. It then saves both repositories, replays the request on slave
 * servers and queues a GETPOLICIES refresh. Each handled outcome writes a message followed by a
 * one-character status. getArchivedQuery copies only recognised filter clauses from a free-text
 * WHERE string into a prepared statement with bound values.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.server.utils.BkpFile;
import com.britevio.shared.BM;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.pg.PGEntityAction;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tied to one server engine and one login; the login drives every permission check and audit entry
 * made here.
 */
public class GUIWorkerMethods extends CMDS
{
  private static final String INSUFFICIENT_RIGHTS_OPERATION_NOT_PERMITTED = "Insufficient rights. Operation not permitted.";
  
  private static final String ELEMENT_NOT_FOUND = "Element not found";
  
  private static final String MOVE_TO_SUBTREE_OPERATION_NOT_PERMITTED = "Move element to subtree. Operation not permitted.";
  
  private static final String EMPTY = "";
  
  private ServerEngine m_serverEngine = null;
  
  private String m_login = null;
  
  public GUIWorkerMethods(ServerEngine serverEngine, String login)
  {
    this.m_serverEngine = serverEngine;
    this.m_login = login;
  }
  
  /**
   * Request fields are the parent path, an argument, the action and the parent type. The argument
   * is the target folder path for a move and a folder name or path for an add. For a delete, the
   * word "recursive" drops the whole subtree; any other value moves the children up. For a rename
   * it is the new name.
   */
  public void processPolicyTreeUpdateWithType(SDataOutputStream out, SDataInputStream in)
    throws IOException, FileNotFoundException
  {
    String treePathParent = in.readUTF();
    String newElement = in.readUTF();
    String action = in.readUTF();
    String treePathParentType = in.readUTF();
    String result = "Unexpected Exception";
    // Stays 'T' unless the RuntimeException handler runs or a naming conflict is found.
    char isOK = 'T';
    SPolicyRepository spr = ServerEngine.getInstance().getPolicyRepository();
    SAssignmentRepository sar = this.m_serverEngine.getAssignmentRepository();
    String directory = SPolicyRepository.getPolicyDir();
    // Gathers database changes from deleteAssignment; they are written in one go by saveDB after
    // the tree work.
    AsnDbUpdate adu = new AsnDbUpdate();
    GroupTreeObject root = spr.getPolicyTree();
    try
    {
      GroupTreeObject el = root.searchPath(treePathParent, treePathParentType);
      if (el == null)
      {
        out.writeUTF("Element not found: " + treePathParent);
        out.writeUTF("F");
        return;
      }
      if (!UserManager.getInstance().checkPolicy(this.m_login, PGEntityAction.MODIFY, el.getPath(), el.getType()))
      {
        out.writeUTF("Insufficient rights. Operation not permitted.");
        out.writeUTF("F");
        return;
      }
      String oldPath;
      GroupTreeObject targetFolder;
      if (action.equals(CMDS.ACTION_MOVE))
      {
        // A match inside el's own subtree means the target lies under el, so the move is refused.
        GroupTreeObject subFolder = el.searchPath(newElement, "");
        if (subFolder != null)
        {
          out.writeUTF("Move element to subtree. Operation not permitted.");
          out.writeUTF("F");
          return;
        }
        oldPath = el.getPath();
        targetFolder = root.searchPath(newElement, "");
        if (targetFolder == null)
        {
          out.writeUTF("Element not found: " + newElement);
          out.writeUTF("F");
          return;
        }
        if (!UserManager.getInstance().checkPolicy(this.m_login, PGEntityAction.MODIFY, targetFolder.getPath(), targetFolder.getType()))
        {
          out.writeUTF("Insufficient rights. Operation not permitted.");
          out.writeUTF("F");
          return;
        }
        // The old parent is kept so el can be put back when adding fails or the target already has
        // a child with the same name and type; the tree is restored before the exception leaves.
        GroupTreeObject parent = el.getParent();
        el.getParent().removeElement(el);
        if (targetFolder.getChild(el.getName(), el.getType()) == null) {
          try
          {
            targetFolder.addElement(el);
          }
          catch (Throwable e)
          {
            parent.addElement(el);
            throw e;
          }
        } else {
          parent.addElement(el);
          throw new RuntimeException("Conflict found");
        }
        // A move is audited as a rename from the old full path to the new one.
        ServerEngine.getInstance().getAuditLog().logRename(this.m_login, oldPath, el.getPath());
        
        GroupTreeObject gto = null;
        // El is found again after the move: a leaf by name and type, a folder by its new path.
        // Links are rewritten and assignments saved only when it is found.
        if ((el instanceof GroupTreeObjectLast)) {
          gto = spr.getPolicyTree().findElement(el.getName(), el.getTreeObject().getType());
        } else {
          gto = root.searchPath(el.getPath(), "");
        }
        if (gto != null)
        {
          updatingAsnLinks(el, oldPath, sar.getAsnTree());
          sar.saveTree();
          
          this.m_serverEngine.getEventsRouter().addPendingToALL("GETASSIGNMENTS");
        }
      }
      else if (action.equals(CMDS.ACTION_ADD))
      {
        // An argument containing the path separator is a full path: rights are checked on it and
        // createPath builds any missing folders from the root. Otherwise one untyped folder is
        // added under el.
        if (newElement.indexOf(BM.GTO_PATH_SEPARATOR) != -1)
        {
          if (!UserManager.getInstance().checkPolicy(this.m_login, PGEntityAction.MODIFY, newElement, ""))
          {
            out.writeUTF("Insufficient rights. Operation not permitted.");
            out.writeUTF("F");
            return;
          }
          GroupTreeObject.createPath(newElement, root);
          ServerEngine.getInstance().getAuditLog().logCreate(this.m_login, newElement);
        }
        else
        {
          GroupTreeObject newEl = new GroupTreeObject(new TreeObject(newElement, "", null));
          el.addElement(newEl);
          ServerEngine.getInstance().getAuditLog().logCreate(this.m_login, newEl.getPath());
        }
      }
      else if ((action.equals(CMDS.ACTION_DEL)) || (action.equals(CMDS.ACTION_DEL_and_UNDEPLOY)))
      {
        // Plain DEL passes true here, so assignments are deleted without undeploying.
        boolean dontUndeploy = !CMDS.ACTION_DEL_and_UNDEPLOY.equals(action);
        GroupTreeObject gtoParent = el.getParent();
        oldPath = el.getPath();
        String newPath = el.getParent().getPath();
        // Leaves are collected before any change; the assignment tree is saved only when el had at
        // least one leaf.
        List<GroupTreeObjectLast> aList = el.getAllGTOLs();
        Iterator<GroupTreeObjectLast> it2 = aList.iterator();
        boolean saveSAR = it2.hasNext();
        boolean hasNameConflict = false;
        // A non-recursive delete moves el's children into its parent. Any child name already
        // present there aborts with "Conflict found", which the handler turns into an "F" reply.
        if (!newElement.equals("recursive"))
        {
          List<GroupTreeObject> children = el.getElements();
          hasNameConflict = hasNamingConflicts(gtoParent, children);
          if (hasNameConflict)
          {
            saveSAR = false;
            isOK = 'F';
            throw new RuntimeException("Conflict found");
          }
        }
        while (it2.hasNext())
        {
          GroupTreeObjectLast gtol = it2.next();
          List<GroupTreeObjectLast> links = new ArrayList();
          if (newElement.equals("recursive"))
          {
            RTLogger.print(3, "PolicyPath: oldPath=" + oldPath + "/" + gtol.getName());
            // Recursive: assignment links naming the leaf under the old folder path are detached
            // from the assignment tree.
            links = sar.getAsnTree().findLinksByName(oldPath + "/" + gtol.getName());
            Iterator<GroupTreeObjectLast> it3 = links.iterator();
            while (it3.hasNext())
            {
              GroupTreeObjectLast gtol_link = it3.next();
              gtol_link.getParent().removeElement(gtol_link);
              RTLogger.print(3, "delete link=" + gtol_link.getLinkedPath());
            }
          }
          else if (!hasNameConflict)
          {
            links = sar.getAsnTree().findLinksByName(gtol.getPath());
            Iterator<GroupTreeObjectLast> it3 = links.iterator();
            while (it3.hasNext())
            {
              GroupTreeObjectLast gtol_link = it3.next();
              RTLogger.print(3, "PolicyPath: oldPath=" + gtol_link.getLinkedPath());
              
              // Non-recursive: links are moved up one level by string replacement, e.g. oldPath
              // "A/B", newPath "A": "A/B/p" becomes "A/p".
              gtol_link.setLinkedPath(gtol_link.getLinkedPath().replace(oldPath + "/", newPath + "/"));
              RTLogger.print(3, "update_link newPath=" + gtol_link.getLinkedPath());
            }
          }
        }
        // Recursive: each leaf's .mon.xml or .msg.xml file in the policy directory is backed up
        // with BkpFile.move and deleted if still present. Its assignments are deleted and it is
        // removed from the repository's known monitors or message policies.
        if (newElement.equals("recursive"))
        {
          List<GroupTreeObjectLast> al = el.getAllGTOLs();
          Iterator<GroupTreeObjectLast> it = al.iterator();
          while (it.hasNext())
          {
            GroupTreeObjectLast gtol = it.next();
            String elemType = gtol.getTreeObject().getType();
            if (elemType.equals("mon"))
            {
              String filename = gtol.getName() + ".mon" + ".xml";
              String fileNameFull = directory + File.separator + filename;
              File f = new File(fileNameFull);
              BkpFile.move(f);
              if (f.exists()) {
                f.delete();
              }
            }
            else if (elemType.equals("msg"))
            {
              String filename = gtol.getName() + ".msg" + ".xml";
              String fileNameFull = directory + File.separator + filename;
              File f = new File(fileNameFull);
              BkpFile.move(f);
              if (f.exists()) {
                f.delete();
              }
            }
            el.getPath();
            gtoParent.removeElement(el);
            ServerEngine.getInstance().getAuditLog().logDelete(this.m_login, gtol.getName());
            sar.deleteAssignment(adu, this.m_login, gtol.getName(), elemType, dontUndeploy);
            if (elemType.equals("mon")) {
              this.m_serverEngine.getPolicyRepository().removeFromKnownMonitors(gtol.getName(), false);
            } else if (elemType.equals("msg")) {
              this.m_serverEngine.getPolicyRepository().removeFromKnownMsgPolicies(gtol.getName(), false);
            }
          }
          // The path is read while el is still attached, so the audit records its location before
          // removal.
          String pt = el.getPath();
          gtoParent.removeElement(el);
          ServerEngine.getInstance().getAuditLog().logDelete(this.m_login, pt);
        }
        else if (!hasNameConflict)
        {
          String pt = el.getPath();
          gtoParent.removeElement(el);
          ServerEngine.getInstance().getAuditLog().logDelete(this.m_login, pt);
          
          // Children are reattached to the former parent, flattening one level; name clashes were
          // ruled out above.
          List<GroupTreeObject> al = el.getElements();
          gtoParent.addElements(al);
        }
        if (saveSAR)
        {
          sar.saveTree();
          this.m_serverEngine.getEventsRouter().addPendingToALL("GETASSIGNMENTS");
        }
      }
      else if (action.equals(CMDS.ACTION_RNM))
      {
        // The audit pairs the old bare name with the new full path.
        String oldPt = el.getName();
        el.setName(newElement);
        ServerEngine.getInstance().getAuditLog().logRename(this.m_login, oldPt, el.getPath());
      }
      // Runs after every branch that did not return or throw, including an action that matches
      // none of them.
      spr.saveTree();
      adu.saveDB(this.m_serverEngine);
      // Slaves with scenario 1 or lower get the same four arguments as a POLICYTREEUPDATE2
      // request.
      for (SlaveServerCard ssc : this.m_serverEngine.getSlaves()) {
        if (ssc.getScenario() <= 1)
        {
          ServerClientQ sc = ssc.getServerClient();
          
          sc.start("POLICYTREEUPDATE2", null, new String[] { treePathParent, newElement, action, treePathParentType });
        }
      }
      this.m_serverEngine.getEventsRouter().addPendingToALL("GETPOLICIES");
    }
    catch (RuntimeException e)
    {
      RTLogger.print(5, "error updating tree ", e);
      
      result = "Processing failed. Action=" + action + " TreePath=" + treePathParent + " Parameter=" + newElement;
      isOK = 'F';
    }
    out.writeUTF(result);
    out.writeUTF("" + isOK);
  }
  
  /**
   * True on the first element whose name already names a child of the destination; an empty list
   * gives false.
   */
  private boolean hasNamingConflicts(GroupTreeObject destinationGTO, List<GroupTreeObject> elements)
  {
    boolean hasConflict = false;
    for (int ii = 0; ii < elements.size(); ii++)
    {
      GroupTreeObject groupTreeObject = elements.get(ii);
      String name = groupTreeObject.getName();
      if (destinationGTO.getFirstChild(name) != null)
      {
        hasConflict = true;
        break;
      }
    }
    return hasConflict;
  }
  
  /**
   * A leaf's links found under oldPath get its new path. For a folder, the method recurses with
   * oldPath extended by each child's name. E.g. folder "X/F" with leaf p rebuilds "X/F/p" as the
   * lookup key.
   */
  private void updatingAsnLinks(GroupTreeObject el, String oldPath, GroupTreeObject root_asnTree)
  {
    if ((el instanceof GroupTreeObjectLast))
    {
      List<GroupTreeObjectLast> al = root_asnTree.findLinksByName(oldPath);
      String newPath = el.getPath();
      RTLogger.print(3, "" + al);
      Iterator<GroupTreeObjectLast> it = al.iterator();
      while (it.hasNext())
      {
        GroupTreeObjectLast gtol_link = it.next();
        gtol_link.setLinkedPath(newPath);
      }
    }
    else
    {
      List<GroupTreeObject> elements = el.getElements();
      for (int i = 0; i < elements.size(); i++)
      {
        GroupTreeObject gto = elements.get(i);
        updatingAsnLinks(gto, oldPath + "/" + gto.getName(), root_asnTree);
      }
    }
  }
  
  /**
   * STIME must be at least from and below limit. The severity clause is copied literally, and only
   * when it holds just digits, commas, hyphens and spaces; the six text filters become bound LIKE
   * parameters.
   */
  public PreparedStatement getArchivedQuery(String where, long from, long limit)
    throws SQLException
  {
    ArrayList<Object> values = new ArrayList();
    String sql = "SELECT EVENTS_A.*, EVENTS_EXT_A.* FROM EVENTS_A LEFT JOIN EVENTS_EXT_A ON EVENTS_A.ID=EVENTS_EXT_A.ID_E WHERE STIME >= ? AND STIME < ? ";
    values.add(Long.valueOf(from));
    values.add(Long.valueOf(limit));
    
    Pattern pSeverities = Pattern.compile("(AND EVENTS_A.SEVERITY IN \\([\\d\\,\\- ]+\\))");
    Matcher matcher = pSeverities.matcher(where);
    if (matcher.find()) {
      sql = sql + matcher.group(1);
    }
    sql = extractFilter("EVENTS_A.NODE", where, values, sql);
    sql = extractFilter("EVENTS_A.AGENTNODE", where, values, sql);
    sql = extractFilter("EVENTS_A.MSGGRP", where, values, sql);
    sql = extractFilter("EVENTS_A.APPLICATION", where, values, sql);
    sql = extractFilter("EVENTS_A.OBJECT", where, values, sql);
    sql = extractFilter("EVENTS_A.MSGTEXT", where, values, sql);
    
    // forward-only, read-only result set
    PreparedStatement ps = ServerEngine.getInstance().getDB().getConnectorArchive().getConnection().prepareStatement(sql, 1003, 1007);
    
    // Archive queries may run up to 600 seconds.
    ps.setQueryTimeout(600);
    // Values are bound in the order added: from, limit, then each filter found, matching the
    // placeholder order.
    ServerEngine.getInstance().getDB().getConnectorArchive().fillValues(values.toArray(), ps);
    return ps;
  }
  
  /**
   * Only the first "AND keyword LIKE '%…%'" with no quote inside is taken. E.g. "AND EVENTS_A.NODE
   * LIKE '%web%'" appends " AND EVENTS_A.NODE LIKE ?" and binds "%web%", wildcards kept. No match
   * leaves sql unchanged.
   */
  private String extractFilter(String keyword, String where, ArrayList<Object> values, String sql)
  {
    Pattern pNode = Pattern.compile("AND " + keyword + " LIKE '(%[^']+%)'");
    Matcher m = pNode.matcher(where);
    if (m.find())
    {
      sql = sql + " AND " + keyword + " LIKE ?";
      values.add(m.group(1));
    }
    return sql;
  }
}
