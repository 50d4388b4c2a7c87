/*
 * Keeps the client's policy and assignment group trees in step with their XML files in the user
 * policies directory, the tree viewers, the server's power-group permissions, and a set of locally
 * created policies not yet sent to the server. getPolicyTree and getAsnTree load lazily and fall
 * back to an empty folder root. refreshTree and processResult reread the files into the existing
 * root objects, so the viewers keep the same input. Loading or refreshing the policy tree, and
 * refreshing the assignment tree, schedule permission commands with this object as post-processor.
 * postProcess merges the returned READ and MODIFY flags, which the isPermitted methods combine
 * with the user's rights.
 */
package com.britevio.boom.gui.policies;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.ICommandListener;
import com.britevio.boom.engine.JobManager;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClientBatch;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.utils.XMLTree;
import com.britevio.boom.gui.views.AssignmentListView;
import com.britevio.boom.gui.views.PolicyListView;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScGetAsnPermissionTree;
import com.britevio.ctrl.sc.in.ScGetPolicyPermissionTree;
import com.britevio.ctrl.sc.in.ScUpdatePolicy;
import com.britevio.log.RTLogger;
import com.britevio.shared.AbstractPolicy;
import com.britevio.shared.BM;
import com.britevio.shared.Condition;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.PolicyParsingException;
import com.britevio.shared.UserRight;
import com.britevio.shared.pg.IAssignmentTree;
import com.britevio.shared.pg.IPolicyTree;
import com.britevio.shared.pg.PGEntityAction;
import com.britevio.shared.pg.PGEntityPermissionFlag;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;
import com.britevio.shared.utils.TreeObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeItem;

public class PolicyManager implements ICmdPostProcess, ICommandListener, IPolicyTree, IAssignmentTree
{
  private static PolicyManager m_instance      = null;
  /**
   * While false, refreshTree returns the current root without rereading the file or touching the
   * viewer.
   */
  private boolean               m_isRefreshAllowed = true;
  private String                policyGroups = Repository.getUserPoliciesDirectory() + BM.PolicyGroups_xml;
  protected PolicyFactory       pf;
  private GroupTreeObject       m_root       = null;
  private String                assignmentGroups = Repository.getUserPoliciesDirectory() + "assignmentGroups.xml";
  private GroupTreeObject       m_assignment_root;
  private XMLTree               m_xt         = new XMLTree();
  /**
   * Maps each locally created, not yet submitted element to the path of the folder it belongs
   * under. refreshTree uses that path to re-attach the element after the tree is rebuilt from the
   * file. Being concurrent, the map can be updated while it is being iterated.
   */
  private Map <GroupTreeObjectUnsubmitted, String> m_notSubmittedElements = new ConcurrentHashMap <GroupTreeObjectUnsubmitted,String> ();
  /**
   * Attribute key under which updateUnsubmitted stores the new name of a renamed unsubmitted
   * element.
   */
  public static String                  CURRENT_NAME    = "CURRENT_NAME";
  public static String                  POLICIES_TREE_NAME = "Policies";

  /**
   * Creates the single instance on first call and also creates the user policies directory if it
   * is missing, so the XML files read and written later have a home.
   */
  public static PolicyManager getInstance()
  {
    if (m_instance == null)
    {
      m_instance = new PolicyManager();
      File f = new File(Repository.getUserPoliciesDirectory());
      if (!f.exists())
        f.mkdirs();
    }

    return m_instance;
  }

  /**
   * Private so instances come only from getInstance.
   */
  private PolicyManager()
  {
    m_instance = this;
  }

  /**
   * Parses the assignment groups file once and caches the result; later calls return the cached
   * root until processResult replaces its contents. Any failure is logged and yields an empty
   * folder named root instead of null. No permission fetch is scheduled here.
   */
  public GroupTreeObject getAsnTree()
  {
    if (m_assignment_root == null)
    {
      FileInputStream io = null;
      try
      {
        io = new FileInputStream(getAssignmentGroupsFilename());
        m_assignment_root = m_xt.parseXML(io, true);
      }
      catch (Throwable e)
      {
        RTLogger.print(4, "FNF ", e);
      }
      finally
      {
        // If opening the file failed, io is still null and the close call throws, which the empty
        // catch absorbs.
        try
        {
          io.close();
        }
        catch (Throwable e)
        {
        }

        if (m_assignment_root == null)
          m_assignment_root = new GroupTreeObject(new TreeObject("root", BMUI.type_folder, null));
      }
    }

    return m_assignment_root;
  }

  public String getAssignmentGroupsFilename()
  {
    return assignmentGroups;
  }

  /**
   * Does not reread the file; it fetches permissions, re-checks links and redraws the viewer. The
   * expanded nodes are captured first and reapplied after refresh(), so the user's open folders
   * survive the redraw.
   */
  public GroupTreeObject refreshAssignmentTree()
  {
    RTLogger.print(3, "Assignment groups refresh start");
    Object[] expanded = null;

    try
    {
      TreeViewer aTree = AssignmentListView.getInstance().getTreeViewer();
      if (aTree != null)
      {
        expanded = aTree.getExpandedElements();
      }
    }
    catch (Throwable e)
    {
    }

    // Asynchronous: the permission result arrives later through postProcess, which triggers a
    // second viewer refresh.
    scheduleGetAsnPowerGroupPermissions();

    try
    {
      TreeViewer aTree = AssignmentListView.getInstance().getTreeViewer();
      if (aTree != null)
      {
        checkLinks();
        aTree.refresh();
        
        if (expanded != null)
        {  
          for (int index = 0; index < expanded.length; index++)
          {
            aTree.setExpandedState(expanded[index], true);
          }
        }
      }
    }
    catch (Throwable e)
    {
    }

    RTLogger.print(3, "Assignment groups refresh finish");
    return m_assignment_root;
  }

  /**
   * Rereads the assignment groups file and swaps the children into the existing root object
   * instead of replacing it, so holders of the root (viewers, getAsnTree callers) see the new
   * content. On a missing file or parse error the current tree is left unchanged and only a log
   * entry is written.
   */
  public void processResult()
  {
    RTLogger.print(3, "Assignment groups processing started");

    FileInputStream io = null;
    try
    {
      io = new FileInputStream(getAssignmentGroupsFilename());

      GroupTreeObject root = m_xt.parseXML(io, true);

      if (m_assignment_root == null)
        m_assignment_root = new GroupTreeObject(new TreeObject("root", BMUI.type_folder, null));

      // clean() empties the root before the parsed children are added, so nodes removed from the
      // file disappear rather than accumulate.
      m_assignment_root.clean();
      m_assignment_root.addElements(root.getElements());

      RTLogger.print(3, "Assignment groups parsing finished");

      checkLinks();
    }
    catch (FileNotFoundException e)
    {
      RTLogger.print(2, "", e); // file not found
    }
    catch (Throwable e)
    {
      RTLogger.print(2, "", e);
    }
    finally
    {
      RTLogger.print(3, "Assignment groups processing finished");

      try
      {
        io.close();
      }
      catch (Throwable e)
      {
      }
    }
  }

  /**
   * Walks every leaf of the assignment tree and marks whether the thing it points at still exists.
   * Monitor and message links are checked by name and type against the policy tree. Package links
   * are checked against a group of the same name in the repository's binary tree. Leaves of any
   * other type are left untouched.
   */
  private void checkLinks()
  {
    List <GroupTreeObjectLast> elements = GroupTreeObject.collectElements(m_assignment_root);

    GroupTreeObject root_bin = Repository.getInstance().getBinaryTree();
    for (int i = 0; i < elements.size(); i++)
    {
      GroupTreeObjectLast gtol = elements.get(i);

      String type = gtol.getTreeObject().getType();

      if (type.equals(BMUI.type_mon) || type.equals(BMUI.type_msg))
      {
        // Loads the policy tree lazily. getPolicyTree always leaves m_root non-null, using an
        // empty root on failure.
        if (m_root == null)
          getPolicyTree();

        // When the policy tree could not be loaded, an empty tree is used and monitor and message
        // links are marked broken.
        if (m_root != null && m_root.findElement(gtol.getName(), type) == null)
        {
          gtol.setLinkOK(false);
          if (type.equals(BMUI.type_mon))
            gtol.setIcon("IMAGE_MON_LNK_BROKEN");
          else
            gtol.setIcon("IMAGE_MSG_LNK__BROKEN");
        }
        else
        {
          gtol.setLinkOK(true);
          if (type.equals(BMUI.type_mon))
            gtol.setIcon("IMAGE_MON_LNK");
          else
            gtol.setIcon("IMAGE_MSG_LNK");
        }
      }
      else if (type.equals(BMUI.type_assignment_bin))
      {
        // Only the first group with this name is looked up; any match counts as a valid link.
        GroupTreeObject gto_bin = root_bin.findFirstGroupByName(gtol.getName());

        if (gto_bin == null)
        {
          gtol.setLinkOK(false);
          gtol.setIcon("IMAGE_PKG_LNK_BROKEN");
        }
        else
        {
          gtol.setLinkOK(true);
          gtol.setIcon("IMAGE_PKG_LNK");
        }
      }
    }
  }

  public String getPolicyGroupsFilename()
  {
    return policyGroups;
  }

  /**
   * Lazy loader for the policy tree, also used by checkLinks and the permission checks. A fresh
   * XMLTree parser is created for each load. Permissions are scheduled only after a successful
   * parse. On failure an empty folder root is cached, so later calls do not retry the file; only
   * refreshTree reloads it.
   */
  public GroupTreeObject getPolicyTree()
  {
    if (m_root == null)
    {
      FileInputStream io = null;

      m_xt = new XMLTree();

      try
      {
        io = new FileInputStream(getPolicyGroupsFilename());
        m_root = m_xt.parseXML(io, true);

        scheduleGetPolicyPowerGroupPermissions();
      }
      catch (Throwable e)
      {
        RTLogger.print(2, "", e);
      }
      finally
      {
        // Ensures the assignment root is also non-null, so code that uses m_assignment_root
        // directly after a policy load, such as checkLinks, finds an object.
        if (m_assignment_root == null)
          m_assignment_root = new GroupTreeObject(new TreeObject("root", BMUI.type_folder, null));

        if (m_root == null)
          m_root = new GroupTreeObject(new TreeObject("root", BMUI.type_folder, null));

        try
        {
          io.close();
        }
        catch (Throwable e)
        {
        }
      }
    }

    return m_root;
  }

  /**
   * GET_POLICYTREEPERMISSIONS and GET_ASNTREEPERMISSIONS each trigger the matching permission
   * fetch; any other command is ignored.
   */
  @Override
  public void onCommand(String command, String action)
  {
    if ("GET_POLICYTREEPERMISSIONS".equals(command))
    {
      scheduleGetPolicyPowerGroupPermissions();
    }
    else if ("GET_ASNTREEPERMISSIONS".equals(command))
    {
      scheduleGetAsnPowerGroupPermissions();
    }
  }

  /**
   * Registers this manager as post-processor so the server's answer reaches postProcess, which
   * merges the permission attributes into the policy tree.
   */
  public void scheduleGetPolicyPowerGroupPermissions()
  {
    ScGetPolicyPermissionTree scgp = new ScGetPolicyPermissionTree(Repository.getInstance());
    scgp.addCmdPostProcess(this);
    JobManager.getInstance().schedule(scgp);
  }

  public void scheduleGetAsnPowerGroupPermissions()
  {
    ScGetAsnPermissionTree scAsn = new ScGetAsnPermissionTree(Repository.getInstance());
    scAsn.addCmdPostProcess(this);
    JobManager.getInstance().schedule(scAsn);
  }

  /**
   * Rebuilds the policy tree from its file while keeping the same root object, viewer state and
   * unsubmitted elements. Order matters: viewer state is read before clean() empties the old
   * nodes, unsubmitted elements are re-attached after the new ones are added, and the viewer is
   * refreshed last. Any parse failure is logged and leaves the previous content, then the viewer
   * is still refreshed and links are re-checked.
   */
  public GroupTreeObject refreshTree()
  {
    if (m_isRefreshAllowed == false)
    {
      return m_root;
    }

    FileInputStream io = null;
    Object[] expanded = null;
    TreeItem[] selected = null;

    try
    {
      io = new FileInputStream(getPolicyGroupsFilename());

      // Parses into a separate root first, so a parse error leaves m_root unchanged.
      GroupTreeObject root = m_xt.parseXML(io, true);

      if (m_root == null)
        m_root = new GroupTreeObject(new TreeObject("root", BMUI.type_folder, null));

      try
      {  
        // Sorting happens on the parsed tree before it is merged, so the viewer shows children in
        // sorted order.
        root.sortElementsRecursive();
        TreeViewer aTree = PolicyListView.getInstance().getTreeViewer();
        if (aTree != null)
        {
          expanded = aTree.getExpandedElements();
          try { selected = aTree.getTree().getSelection(); } catch (Throwable t) {}
        }
      }
      catch (Throwable t)
      {
      }

      m_root.clean();
      m_root.addElements(root.getElements());
        
      // Asynchronous; the permission flags are cleared and merged into the new nodes when the
      // answer arrives in postProcess.
      scheduleGetPolicyPowerGroupPermissions();
      
      if (hasUnsubmitted())
      {
        Iterator <GroupTreeObjectUnsubmitted> it = m_notSubmittedElements.keySet().iterator();
        while (it.hasNext())
        {
          GroupTreeObjectUnsubmitted o = it.next();
          String parentPath = m_notSubmittedElements.get(o);
          GroupTreeObject gtoParent = m_root.searchPath(parentPath, BMUI.type_folder);
          // walk up the stored path until an existing folder is found
          if (gtoParent == null)
          {
            // Drops the last path segment while a separator remains after the first character,
            // checking for a folder at each step. A path with segments A, B and C is tried as
            // A/B/C, then A/B, then A. When none exists the element falls back to the root.
            while (parentPath.indexOf(BM.GTO_PATH_SEPARATOR, 1) != -1 && gtoParent == null)
            {
              parentPath = parentPath.substring(0, parentPath.lastIndexOf(BM.GTO_PATH_SEPARATOR));
              gtoParent = m_root.searchPath(parentPath, BMUI.type_folder);
            }
          }
          if (gtoParent == null)
            gtoParent = m_root;
          
          // Stores the folder actually used, so the next refresh starts from a path that exists;
          // replacing the value of an existing key is allowed during this iteration.
          m_notSubmittedElements.put(o, gtoParent.getPath());
          gtoParent.addElement(o);
        }
      }
    }
    catch (Throwable e)
    {
      RTLogger.print(2, "", e);
    }
    finally
    {
      try
      {
        io.close();
      }
      catch (Throwable e)
      {
      }
    }

    try
    {
      TreeViewer aTree = PolicyListView.getInstance().getTreeViewer();
      if (aTree != null)
      {
        aTree.refresh();
        
        // With saved expansion the previous open folders and selection are restored. On a first
        // load with nothing expanded, the tree opens to level 2 instead.
        if (expanded != null && expanded.length > 0)
        {
          for (int index = 0; index < expanded.length; index++)
          {
            aTree.setExpandedState(expanded[index], true);
          }
          
          try
          {
            aTree.getTree().setSelection(selected);
          }
          catch (Throwable t)
          {            
          }
        }
        else
          aTree.expandToLevel(2);
      }
    }
    catch (Throwable e)
    {
    }

    // Runs after the policy tree is rebuilt, because monitor and message links in the assignment
    // tree are validated against it.
    checkLinks();

    return m_root;
  }

  /**
   * Returns null on any parse or I/O error instead of throwing; getMonitorPolicyThrowEx is the
   * variant that reports the cause.
   */
  public Policy getMonitorPolicy(File file)
  {
    PolicyFactory pf = new PolicyFactory();
    Policy ret = null;
    try
    {
      ret = pf.initPolicy(file);
    }
    catch (Throwable e)
    {
    }

    return ret;
  }

  public MsgPolicy getMessagePolicy(File file)
  {
    PolicyFactory pf = new PolicyFactory();

    MsgPolicy mp = null;
    try
    {
      mp = pf.initMsgPolicy(file);
    }
    catch (Throwable e)
    {
    }

    return mp;
  }

  /**
   * Propagates parse errors from the factory. It also throws when the policy parsed but some
   * conditions failed, via throwFailedConditions.
   */
  public Policy getMonitorPolicyThrowEx(File file) throws PolicyParsingException
  {
    PolicyFactory pf = new PolicyFactory();
    Policy p = null;
    p = pf.initPolicy(file);

    throwFailedConditions(p);

    return p;
  }

  public MsgPolicy getMessagePolicyThrowEx(File file) throws PolicyParsingException
  {
    PolicyFactory pf = new PolicyFactory();

    MsgPolicy mp = null;
    mp = pf.initMsgPolicy(file);

    throwFailedConditions(mp);

    return mp;
  }

  /**
   * Builds one message for all failed conditions and throws it; returns normally when none failed.
   * Each entry gives the stored id and description, with fallbacks when a property is missing. The
   * condition is then rebuilt to capture the exception text. Two failures give a header "2
   * conditions failed parsing", then two id/description lines, each followed by its exception
   * line.
   */
  public void throwFailedConditions(AbstractPolicy p) throws PolicyParsingException
  {
    if (p.getConditions().getFailedConditions().size() > 0)
    {
      StringBuffer sb = new StringBuffer();
      sb.append(p.getConditions().getFailedConditions().size()).append(" conditions failed parsing\n\n");

      for (Properties pr : p.getConditions().getFailedConditions())
      {
        sb.append("CONDITION_ID").append('=').append(pr.getProperty("CONDITION_ID", "id not found!")).append(' ');
        sb.append("C_DESCRIPTION").append('=').append(pr.getProperty("C_DESCRIPTION", "no description found")).append('\n');

        // The rebuild is done only to obtain the exception message; message policies use
        // MsgCondition and monitor policies use Condition.
        if (p instanceof MsgPolicy)
        {
          try
          {
            MsgCondition.getInstance(pr, 0, 0);
          }
          catch (Throwable e)
          {
            sb.append("Exception=").append(e.getMessage()).append("\n\n");
          }
        }
        else if (p instanceof Policy)
        {
          try
          {
            Condition.getInstance(pr, false);
          }
          catch (Throwable e)
          {
            sb.append("Exception=").append(e.getMessage()).append("\n\n");
          }
        }
      }

      throw new PolicyParsingException(sb.toString());
    }
  }

  /**
   * Sends DELETEPOLICY on the caller's batch with the name, the message type and an empty third
   * argument, and reports the batch's success flag.
   */
  public boolean deleteMessagePolicy(ServerClientBatch scBatch, String policyName)
  {
    scBatch.setCommand("DELETEPOLICY", null, new String[]
    { policyName, BMUI.type_msg, "" });

    Object res = scBatch.runBatch();

    if (scBatch.isSuccess())
    {
      RTLogger.print(3, "DELETEMSGPOLICY OK: " + res);
    }
    else
    {
      RTLogger.print(3, "DELETEMSGPOLICY Error: " + res);
    }

    return scBatch.isSuccess();
  }

  public boolean deleteMonitorPolicy(ServerClientBatch scBatch, String monitorName)
  {
    scBatch.setCommand("DELETEPOLICY", null, new String[]
    { monitorName, BMUI.type_mon, "" });

    Object res = scBatch.runBatch();

    if (scBatch.isSuccess())
    {
      RTLogger.print(3, "DELETEPOLICY OK: " + res);

    }
    else
    {
      RTLogger.print(3, "DELETEPOLICY Error: " + res);
    }

    return scBatch.isSuccess();
  }

  /**
   * Writes the changed policy to the user policies directory first, then sends UPDATEPOLICY with
   * its name, type, local file path and tree path. A policy of neither class is sent with an empty
   * type. The batch is returned so the caller can keep using the same connection.
   */
  public ServerClientBatch saveAbstractPolicyBatch(ServerClientBatch scBatch, AbstractPolicy pOld, AbstractPolicy pChanged, String fileName, String treePath)
  {
    PolicyFactory pf = new PolicyFactory();
    String filePath = Repository.getUserPoliciesDirectory() + fileName;
    pf.storePolicy(Repository.getUserPoliciesDirectory(), pChanged);

    String type = "";
    if (pChanged instanceof Policy)
    {
      type = BMUI.type_mon;
    }
    else if (pChanged instanceof MsgPolicy)
    {
      type = BMUI.type_msg;
    }

    // Without a caller-supplied batch, a new one is created and its socket opened here.
    if (scBatch == null)
    {
      scBatch = new ServerClientBatch("BATCH");
      scBatch.openSocket();
    }

    scBatch.setCommand("UPDATEPOLICY", null, new String[]
    { pChanged.getName(), type, filePath, treePath });

    Object res = scBatch.runBatch();

    if (scBatch.isSuccess())
    {
      RTLogger.print(3, "UPDATEPOLICY OK: " + res);

      // After a successful update, unsubmitted entries whose name equals the old or the new policy
      // name are removed, whatever their type, so a renamed policy leaves no stale entry.
      if (pOld != null)
      {
        Iterator <Map.Entry <GroupTreeObjectUnsubmitted, String>> it = m_notSubmittedElements.entrySet().iterator();
        while (it.hasNext())
        {
          Map.Entry <GroupTreeObjectUnsubmitted, String> en = it.next();
          if (en.getKey().getName().equals(pOld.getName()))
            it.remove();
        }
      }

      if (pChanged != null)
      {
        Iterator <Map.Entry <GroupTreeObjectUnsubmitted, String>> it = m_notSubmittedElements.entrySet().iterator();
        while (it.hasNext())
        {
          Map.Entry <GroupTreeObjectUnsubmitted, String> en = it.next();
          if (en.getKey().getName().equals(pChanged.getName()))
            it.remove();
        }
      }
    }
    else
    {
      RTLogger.print(3, "UPDATEPOLICY Error: " + res);
    }

    return scBatch;
  }

  /**
   * Matches by the element's name only; the first entry with that name returns true.
   */
  public boolean isUnsubmitted(String pName)
  {
    boolean b = false;

    Iterator <GroupTreeObjectUnsubmitted> it = m_notSubmittedElements.keySet().iterator();
    while (it.hasNext())
    {
      Object o = it.next();
      if (pName.equals(((GroupTreeObjectUnsubmitted) o).getName()))
      {
        return true;
      }
      if (o instanceof Policy)
      {
        Policy p = (Policy) o;
        if (pName.equals(p.getName()))
        {
          return true;
        }
      }
      else if (o instanceof MsgPolicy)
      {
        MsgPolicy p = (MsgPolicy) o;
        if (pName.equals(p.getName()))
        {
          return true;
        }
      }
    }

    return b;
  }

  public boolean hasUnsubmitted()
  {
    if (m_notSubmittedElements.size() > 0)
      return true;
    else
      return false;
  }

  /**
   * A null element is ignored. Adding an element already present replaces its stored parent path.
   */
  public void addUnsubmitted(GroupTreeObjectUnsubmitted newElement, String parentPath)
  {
    if (newElement != null)
      m_notSubmittedElements.put(newElement, parentPath);
  }

  public Map <GroupTreeObjectUnsubmitted, String> getUnsubmitted()
  {
    return m_notSubmittedElements;
  }

  /**
   * Only the first unsubmitted element with this type and comparable name is changed. The new name
   * goes into the CURRENT_NAME attribute, and the policy viewer is refreshed so the label updates.
   */
  public void updateUnsubmitted(String oldName, String newName, String type)
  {
    Iterator <GroupTreeObjectUnsubmitted> it = m_notSubmittedElements.keySet().iterator();
    while (it.hasNext())
    {
      GroupTreeObjectUnsubmitted gtoU = it.next();
      String parentPath = m_notSubmittedElements.get(gtoU);
      String polName = gtoU.getTreeObject().getComparableName();
      String polType = gtoU.getTreeObject().getType();

      if (type.equals(polType) && oldName.equals(polName))
      {
        gtoU.setAttribute(CURRENT_NAME, newName);
        m_notSubmittedElements.put(gtoU, parentPath);

        TreeViewer aTree = PolicyListView.getInstance().getTreeViewer();
        if (aTree != null)
          aTree.refresh();

        break;
      }
    }
  }

  /**
   * Removes at most one entry, the first whose tree object matches both type and comparable name.
   * postProcess calls this after a successful update.
   */
  public void removeUnsubmitted(String name, String type)
  {
    Iterator <GroupTreeObjectUnsubmitted> it = m_notSubmittedElements.keySet().iterator();
    while (it.hasNext())
    {
      Object o = it.next();
      GroupTreeObjectUnsubmitted gtoU = (GroupTreeObjectUnsubmitted) o;
      String tabname = gtoU.getTreeObject().getComparableName();
      String tabtype = gtoU.getTreeObject().getType();
      if (type.equals(tabtype) && name.equals(tabname))
      {
        m_notSubmittedElements.remove(o);
        break;
      }
    }
  }

  public void allowRefresh(boolean allowRefresh)
  {
    m_isRefreshAllowed = allowRefresh;
  }

  public boolean isRefreshAllowed()
  {
    return m_isRefreshAllowed;
  }

  /**
   * Handles three kinds of finished server commands; failed permission fetches are ignored and
   * leave the current flags in place.
   */
  @Override
  public void postProcess(ServerClient sc)
  {
    if (sc instanceof ScUpdatePolicy)
    {
      ScUpdatePolicy scUpdate = (ScUpdatePolicy) sc;

      if (scUpdate.isSuccess())
      {
        RTLogger.print(3, "UPDATEPOLICY OK: " + scUpdate.getPolicyName());

        removeUnsubmitted(scUpdate.getPolicyName(), scUpdate.getPolicyType());
      }
      else
      {
        RTLogger.print(3, "UPDATEPOLICY Error: " + scUpdate.getPolicyName(), scUpdate.getLastException());
      }
    }
    else if (sc instanceof ScGetPolicyPermissionTree)
    {
      if (sc.isSuccess())
      {
        // Clearing first ensures that flags the server no longer reports do not linger after the
        // merge.
        getPolicyTree().clearAttributesRecursive();
        getPolicyTree().mergeAttributesFromTree((GroupTreeObject) sc.getResultObject());
        
        // The viewer refresh is wrapped in a UIJob so it runs on the UI thread, as SWT requires
        // for widget access.
        UIJob job = new UIJob("POLTREEPermRfr") {
          @Override
          public IStatus runInUIThread(IProgressMonitor monitor)
          {
            TreeViewer aTree = PolicyListView.getInstance().getTreeViewer();
            if (aTree != null)
            {
              aTree.refresh();
            }
            
            return Status.OK_STATUS;
          }
        };

        UIJobManager.getInstance().schedule(job);
      }
    }
    else if (sc instanceof ScGetAsnPermissionTree)
    {
      if (sc.isSuccess())
      {
        m_assignment_root.clearAttributesRecursive();
        m_assignment_root.mergeAttributesFromTree((GroupTreeObject) sc.getResultObject());
        
        UIJob job = new UIJob("ASNTPEEPermRfr") {
          @Override
          public IStatus runInUIThread(IProgressMonitor monitor)
          {
            TreeViewer aTree = AssignmentListView.getInstance().getTreeViewer();
            if (aTree != null)
            {
              aTree.refresh();
            }
            
            return Status.OK_STATUS;
          }
        };

        UIJobManager.getInstance().schedule(job);
      }
    }
  }
  
  /**
   * Looks up the element by name and type; when no element is found, the decision rests on the
   * user's rights alone.
   */
  public boolean isPermittedPolicyRead(String name, String type)
  {
    GroupTreeObject policyGTOL = getPolicyTree().findElement(name, type);
            
    return isPermittedPolicyRead(policyGTOL);
  }

  public boolean isPermittedPolicyModify(String name, String type)
  {
    GroupTreeObject policyGTOL = getPolicyTree().findElement(name, type);
            
    return isPermittedPolicyModify(policyGTOL);
  }
  
  /**
   * Read permission is a precondition. The user's policy right must reach OWNER unless a MODIFY
   * flag found through findTopAttribute overrides it. RESTRICT denies even an owner, and any other
   * flag grants modify even below OWNER. A value that is not a flag name makes valueOf throw
   * IllegalArgumentException.
   */
  public boolean isPermittedPolicyModify(GroupTreeObject policyGTOL)
  {    
    if (!isPermittedPolicyRead(policyGTOL)) return false;
    
    boolean isPermitted = Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) >= UserRight.OWNER;
      
    Boolean byPowerGroup = null;
    if (policyGTOL != null)
    {
      String readAttribute = policyGTOL.findTopAttribute(PGEntityAction.MODIFY.name());
      if (readAttribute != null)
      {
        if (PGEntityPermissionFlag.RESTRICT == PGEntityPermissionFlag.valueOf(readAttribute))
          byPowerGroup = false;
        else
          byPowerGroup = true;
      }
    }
    
    return byPowerGroup == null ? isPermitted : byPowerGroup.booleanValue();
  }

  /**
   * The default is the user's policy right being at least GUEST. A READ flag found on the element
   * overrides it both ways: RESTRICT denies, any other flag permits.
   */
  public boolean isPermittedPolicyRead(GroupTreeObject policyGTOL)
  {
    boolean isPermitted = Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) >= UserRight.GUEST;
      
    Boolean byPowerGroup = null;
    if (policyGTOL != null)
    {
      String readAttribute = policyGTOL.findTopAttribute(PGEntityAction.READ.name());
      if (readAttribute != null)
      {
        if (PGEntityPermissionFlag.RESTRICT == PGEntityPermissionFlag.valueOf(readAttribute))
          byPowerGroup = false;
        else
          byPowerGroup = true;
      }
    }
    
    return byPowerGroup == null ? isPermitted : byPowerGroup.booleanValue();
  }

  /**
   * The node itself must pass isPermittedPolicyModify. Then each direct child is checked for its
   * own READ or MODIFY flag, and any RESTRICT on either denies the whole subtree.
   */
  public boolean isPermittedPolicyModifyRecursive(GroupTreeObject gto)
  {
    boolean isPermitted = isPermittedPolicyModify(gto);
    if (isPermitted)
    {
      java.util.List <GroupTreeObject> list = gto.getElements();
      if (list != null)
      {
        for (GroupTreeObject g : list)
        {
          String readPerm = g.getAttribute(PGEntityAction.READ.name());
          String modifyPerm = g.getAttribute(PGEntityAction.MODIFY.name());
          if (readPerm != null && PGEntityPermissionFlag.RESTRICT == PGEntityPermissionFlag.valueOf(readPerm) 
           || modifyPerm != null && PGEntityPermissionFlag.RESTRICT == PGEntityPermissionFlag.valueOf(modifyPerm))
          {
            return false;
          }

          // Only children that have elements are descended into, where the full check runs again.
          // A leaf is judged solely by its own flags above.
          if (g.hasElements())
          {
            isPermitted = isPermittedPolicyModifyRecursive(g);
            if (!isPermitted)
              return isPermitted;
          }            
        }
      }
    }

    return isPermitted;
  }
  
  /**
   * Same scheme as isPermittedPolicyModifyRecursive, applied to the assignment tree with
   * isPermittedPGAModify as the per-node test.
   */
  public boolean isPermittedPGAModifyRecursive(GroupTreeObject gto)
  {
    boolean isPermitted = isPermittedPGAModify(gto);    
    if (isPermitted)
    {
      java.util.List <GroupTreeObject> list = gto.getElements();
      
      if (list != null)
      {
        for (GroupTreeObject g : list)
        {
          String readPerm = g.getAttribute(PGEntityAction.READ.name());
          String modifyPerm = g.getAttribute(PGEntityAction.MODIFY.name());
          if (readPerm != null && PGEntityPermissionFlag.RESTRICT == PGEntityPermissionFlag.valueOf(readPerm)
           || modifyPerm != null && PGEntityPermissionFlag.RESTRICT == PGEntityPermissionFlag.valueOf(modifyPerm))
          {
            return false;
          }

          if (g.hasElements())
          {
            isPermitted = isPermittedPGAModifyRecursive(g);
            if (!isPermitted)
              return isPermitted;
          }
        }
      }
    }
    
    return isPermitted;
  }

  public boolean isPermittedPGAModify(String name)
  {
    GroupTreeObject asnGTO = getAsnTree().findElement(name, BMUI.type_assignment_pol);
            
    return isPermittedPGAModify(asnGTO);
  }
  
  /**
   * The user's assignment right must reach OWNER, unless a MODIFY flag found on the element
   * overrides it: RESTRICT denies, any other flag permits. There is no separate read precondition
   * here.
   */
  public boolean isPermittedPGAModify(GroupTreeObject asnGTO)
  {
    boolean isPermitted = Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) >= UserRight.OWNER;
      
    Boolean byPowerGroup = null;
    if (asnGTO != null)
    {
      String readAttribute = asnGTO.findTopAttribute(PGEntityAction.MODIFY.name());
      if (readAttribute != null)
      {
        if (PGEntityPermissionFlag.RESTRICT == PGEntityPermissionFlag.valueOf(readAttribute))
          byPowerGroup = false;
        else
          byPowerGroup = true;
      }
    }
    
    return byPowerGroup == null ? isPermitted : byPowerGroup.booleanValue();
  }
}
