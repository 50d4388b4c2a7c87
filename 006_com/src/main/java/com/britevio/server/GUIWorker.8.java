package com.britevio.server;

import com.britevio.ctrl.sc.CMD;
import com.britevio.log.RTLogger;
import com.britevio.shared.Assignment;
import com.britevio.shared.BM;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.pg.PGEntityAction;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Serves requests from one GUI connection. Every reply on the stream ends with a status string,
 * "T" on success and "F" on failure, which the client reads as the end of the response.
 */
public class GUIWorker extends CMDS implements Runnable {

  private final ServerEngine m_serverEngine;
  Socket m_socket;
  private String m_login;


  /**
   * Same wire format as processGetUpdatedMessagesEXT, but it always reads the default event
   * operations and writes each event with sendS rather than sendSv2.
   */
  @Deprecated
  private void processGetUpdatedMessages(final SDataOutputStream out, final String user) throws IOException {
    final Queue<SEventFwd> updatedMessagesQueue = m_serverEngine.getEventsRouter().getEventOperations().getClientProxyMgr().getActualUpdatedQ(user);
    if (updatedMessagesQueue != null && ! updatedMessagesQueue.isEmpty()) {
      // Each item on the stream is preceded by a "more follows" flag. An empty or absent queue is
      // sent as a single false.
      out.writeBoolean(updatedMessagesQueue.peek() != null);
      int i = 0;
      SEventFwd se;
      // At most 10000 events go out per call. Events beyond that stay in the queue for the next
      // request, and the flag after the 10000th is forced to false.
      while (i < 10000 && (se = updatedMessagesQueue.poll()) != null) {
        se.sendS(out);
        ++ i;
        // The item is polled before the flag is written, so this peek shows whether another item
        // is waiting.
        out.writeBoolean(updatedMessagesQueue.peek() != null && i < 10000);
      }
    } else {
      out.writeBoolean(false);
    }
    out.writeUTF("T");
  }

  /**
   * Drains the user's updated-event queue from the given event operations. It uses the same
   * flag-per-item framing as the deprecated variant.
   */
  private void processGetUpdatedMessagesEXT(final SDataOutputStream out, final String user, EventOperations eo) throws IOException {
    final Queue<SEventFwd> updatedMessagesQueue = eo.getClientProxyMgr().getActualUpdatedQ(user);
    if (updatedMessagesQueue != null && ! updatedMessagesQueue.isEmpty()) {
      out.writeBoolean(updatedMessagesQueue.peek() != null);
      int i = 0;
      SEventFwd se;
      while (i < 10000 && (se = updatedMessagesQueue.poll()) != null) {
        se.sendSv2(out);
        ++ i;
        out.writeBoolean(updatedMessagesQueue.peek() != null && i < 10000);
      }
    } else {
      out.writeBoolean(false);
    }
    out.writeUTF("T");
  }

  private void processGetArchivedMessages(final SDataOutputStream out, final String user, EventOperations eo) throws IOException {
    Queue<String> archivedMessagesQueue = eo.getClientProxyMgr().getActualArchivedQ(user);
    if (archivedMessagesQueue != null && ! archivedMessagesQueue.isEmpty()) {
      out.writeBoolean(archivedMessagesQueue.peek() != null);
      int i = 0;
      String id;
      // Archived IDs are short strings, so the per-call cap here is 50000 rather than 10000.
      while (i < 50000 && (id = archivedMessagesQueue.poll()) != null) {
        out.writeUTF(id);
        ++ i;
        out.writeBoolean(archivedMessagesQueue.peek() != null && i < 50000);
      }
    } else {
      out.writeBoolean(false);
    }
    out.writeUTF("T");
  }

  private void processGetAssignments(final SDataOutputStream out) throws IOException {
    final File assignmentGroups_xml = new File(m_serverEngine.getAssignmentRepository().getAssignmentGroupsFile());
    try (FileInputStream fis = new FileInputStream(assignmentGroups_xml)) {
      // The byte length is sent before the content so the client knows how many bytes to read. On
      // a RuntimeException the length goes out as 0 and the status is "F". IOException is not
      // caught and reaches the caller.
      out.writeLong(assignmentGroups_xml.length());
      out.writeFile(fis);
    } catch (RuntimeException e) {
      out.writeLong(0);
      out.writeUTF("F");
      return;
    }
    out.writeUTF("T");
  }

  private void processGetAgentCardList(final SDataOutputStream out, final SDataInputStream in) throws IOException {
    final String action = in.readUTF();
    // The request is a comma list, and spaces around commas are dropped. For example, "a1 , b2,c3"
    // gives ["a1", "b2", "c3"]. IDs that the repository does not know are skipped silently.
    final String[] ids = action.split ("\\s*,\\s*");
    final ArrayList<AgentCard> allAC = new ArrayList<>();
    for (String id : ids) {
      final AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(id);
      if (ac != null)
        allAC.add(ac);
    }

    // Only users with a node-group filter get this pass. It drops cards of agents that are not
    // visible to them.
    if (UserManager.getInstance().isUserNodeGroupFiltered(m_login)) {
      final GroupTreeObject nodeGroups = UserManager.getInstance().getNodeGroups(m_login);
      allAC.removeIf(ac -> ! UserManager.getInstance().isAgentVisible(m_login, ac.getAgentID(), nodeGroups));
    }

    final Iterator<AgentCard> it = allAC.iterator();
    // The count is written after filtering, so it matches the number of cards that follow.
    out.writeInt(allAC.size());
    while (it.hasNext()) {
      final AgentCard ac = it.next();
      ac.send(out);
    }
    allAC.clear();
    out.writeUTF("T");
  }

  private void processGetAgentCard(final SDataOutputStream out) throws IOException {
    final List<AgentCard> allAC = m_serverEngine.getAgentRepository().getAgentCards(m_login);
    final Iterator<AgentCard> it = allAC.iterator();
    out.writeInt(allAC.size());
    while (it.hasNext()) {
      final AgentCard ac = it.next();
      ac.send(out);
    }
    out.writeUTF("T");
  }

  private void processGetPending(final SDataOutputStream out) throws IOException {
    // Two minutes, in milliseconds. The timeout stays on the socket for every later read on this
    // connection, not just this request.
    m_socket.setSoTimeout(120_000);
    final GUIClientProxy cache = m_serverEngine.getEventsRouter().getEventOperations().getClientProxyMgr().getClientCache(m_login);
    if (cache != null) {
      final Queue<CMD> c = cache.getPending();
      // The size is fixed before sending because the client reads exactly that many commands. If
      // the queue shrinks meanwhile, a PING fills the slot so the count still holds.
      final int size = c.size();
      out.writeInt(size);
      for (int i = 0; i < size; ++ i) {
        final CMD cmd = c.peek();
        if (cmd != null) {
          cmd.send(out);
          // Polled only after send returns. If the write throws, the command stays queued and is
          // sent on the next request.
          c.poll();
        } else {
          (new CMD("PING")).send(out);
          RTLogger.print(5, "missing pending CMD. Login:" + m_login + " UIsocket-local-port:" + m_socket.getLocalPort());
        }
      }
      out.writeUTF("T");
      if (size > 0) {
        RTLogger.print(5, new StringBuilder("GETPENDING").append(" ").append(size).append(" ").append(m_login));
      }
    } else {
      out.writeInt(0);
      out.writeUTF("T");
    }
  }

  /**
   * Clears the pending queue in both the normal and the outage event operations. Errors in either
   * are ignored, so the client always gets "T".
   */
  private void processClearPending(final SDataOutputStream out) throws IOException {
    try {
      final GUIClientProxy cache = m_serverEngine.getEventsRouter().getEventOperations().getClientProxyMgr().getClientCache(m_login);
      if (cache != null)
        cache.getPending().clear();
    } catch (Throwable e2) {
      //NOSONAR
    }
    try {
      final GUIClientProxy cache = m_serverEngine.getEventsRouter().getEventOperationsOutage().getClientProxyMgr().getClientCache(m_login);
      if (cache != null)
        cache.getPending().clear();
    } catch (Throwable e2) {
      //NOSONAR
    }
    out.writeUTF("T");
  }

  private void processAssignmentTreeUpdate2(final SDataOutputStream out, final SDataInputStream in) throws IOException {
    // All records are read off the stream before any is applied, so an early error reply never
    // leaves unread input behind. Each record has four strings: parent path, new element or
    // target, action and type.
    final int size = in.readInt();
    final ArrayList<String> parameters = new ArrayList<>();
    final ArrayList<String[]> names = new ArrayList<>();
    for (int i = 0; i < size; ++ i) {
      final String treePathParent = in.readUTF();
      final String newElement = in.readUTF();
      final String action = in.readUTF();
      final String type = in.readUTF();
      parameters.add(treePathParent);
      // The flat list keeps the four strings per record in wire order so the same batch can be
      // sent on to slaves.
      parameters.add(newElement);
      parameters.add(action);
      parameters.add(type);
      names.add(new String[] {treePathParent, newElement, action, type});
    }
    final SAssignmentRepository sar = m_serverEngine.getAssignmentRepository();
    final AsnDbUpdate adu = new AsnDbUpdate();
    for (String[] arr : names) {
      final String treePathParent = arr[0];
      String newElement = arr[1];
      final String action = arr[2];
      String type = arr[3];
      // A cut image folder is handled as a plain folder, whose type is empty.
      if ("IMAGE_FOLDER_CUT".equals(type)) {
        type = "";
      }
      if (RTLogger.getCurrentLevel() >= 5) {
        RTLogger.print(5, "Action=" + action + " Parent=" + treePathParent + " new=" + newElement);
      }

      final GroupTreeObject root = sar.getAsnTree();
      try {
        if (action.equals(ACTION_ADD)) {
          // Lookup tries a plain folder first, then an assignment group with the same path.
          GroupTreeObject el = root.searchPath(treePathParent, "");
          if (el == null) {
            el = root.searchPath(treePathParent, "pga");
          }
          if (el == null) {
            out.writeUTF("Error creating Element. Parent not found: " + treePathParent);
            out.writeUTF("F");
            return;
          }
          if (!UserManager.getInstance().checkAsnTree(m_login, PGEntityAction.MODIFY, el.getPath())) {
            out.writeUTF("Insufficient rights. Operation not permitted.");
            out.writeUTF("F");
            return;
          }
          final String typeEL = el.getTreeObject().getType();
          if (newElement.contains(BM.GTO_PATH_SEPARATOR)) {
            // A name containing the path separator is built as a full path from the tree root, not
            // under the looked-up parent.
            GroupTreeObject.createPath(newElement, root);
            ServerEngine.getInstance().getAuditLog().logCreate(m_login, treePathParent + "/" + newElement);
          } else {
            String type1 = "";
            // Elements added directly under a top-level node become assignment groups.
            if (typeEL.equals("toplevel")) {
              type1 = "pga";
            }
            final GroupTreeObject newEl = new GroupTreeObject(new TreeObject(newElement, type1, null));
            el.addElement(newEl);
            ServerEngine.getInstance().getAuditLog().logCreate(m_login, newEl.getPath());
          }
        } else if (action.equals(ACTION_DEL) || action.equals(ACTION_DEL_and_UNDEPLOY)) {
          GroupTreeObject el = root.searchPath(treePathParent, "");
          if (el == null) {
            el = root.searchPath(treePathParent, "pga");
          }
          if (el == null) {
            out.writeUTF("Error deleting Assignment. Assignment group not found: " + treePathParent);
            out.writeUTF("F");
            return;
          }
          if (!UserManager.getInstance().checkAsnTree(m_login, PGEntityAction.MODIFY, el.getPath())) {
            out.writeUTF("Insufficient rights. Operation not permitted.");
            out.writeUTF("F");
            return;
          }
          // A plain delete passes true here and does not undeploy. Only ACTION_DEL_and_UNDEPLOY
          // passes false.
          final boolean dontUndeploy = !ACTION_DEL_and_UNDEPLOY.equals(action);
          final String nameEL = el.getName();
          final String typeEL = el.getType();
          // Descendants are captured before the element is unlinked, because they are used
          // afterwards to remove their assignments.
          final Map<GroupTreeObject, GroupTreeObject> children = el.getAllElementsMap();
          GroupTreeObject gtoParent = el.getParent();
          gtoParent.removeElement(el);
          ServerEngine.getInstance().getAuditLog().logDelete(m_login, treePathParent + "." + typeEL);
          if (typeEL.equals("pga")) {
            // Agents are read before the group's own assignment is deleted. Each policy or binary
            // leaf under the group is then removed for each of those agents.
            final List<String> impactedACs = sar.getAgentsAssigned(nameEL, typeEL);
            sar.deleteAssignment(adu, m_login, nameEL, typeEL, dontUndeploy);
            for (GroupTreeObject gto : children.keySet()) {
              if(gto instanceof GroupTreeObjectLast) {
                GroupTreeObjectLast policyOrbinary = (GroupTreeObjectLast)gto;
                for (String impactedAC : impactedACs) {
                  m_serverEngine.getAssignmentRepository().deleteAssignment(adu, m_login, policyOrbinary.getName(), policyOrbinary.getType(), impactedAC, dontUndeploy);
                }
              }
            }
          } else {
            for (GroupTreeObject groupTreeObject : children.keySet()) {
              sar.deleteAssignment(adu, m_login, groupTreeObject.getName(), groupTreeObject.getType(), dontUndeploy);
            }
          }
        } else if (action.equals(ACTION_RNM)) {
          GroupTreeObject el = root.searchPath(treePathParent, "");
          if (el == null) {
            el = root.searchPath(treePathParent, "pga");
          }
          if (el == null) {
            out.writeUTF("Error rename Assignment. Assignment not found: " + treePathParent);
            out.writeUTF("F");
            return;
          }
          if (!UserManager.getInstance().checkAsnTree(m_login, PGEntityAction.MODIFY, el.getPath())) {
            out.writeUTF("Insufficient rights. Operation not permitted.");
            out.writeUTF("F");
            return;
          }
          // The old name and type are kept because the repository rename needs the old name after
          // setName has run.
          final String nameEL = el.getName();
          final String typeEL = el.getType();
          el.setName(newElement);
          sar.renameAssignment(nameEL, newElement, m_login, typeEL);
          ServerEngine.getInstance().getAuditLog().logRename(m_login, treePathParent, el.getPath());
        } else if (action.equals(ACTION_COPY)) {
          GroupTreeObject el = root.searchPath(treePathParent, type);
          if (el == null) {
            out.writeUTF("Error copy. Assignment not found: " + treePathParent);
            out.writeUTF("F");
            return;
          }
          GroupTreeObject newFolder = root.searchPath(newElement, "");
          if (newFolder == null) {
            newFolder = root.searchPath(newElement, "pga");
          }
          if (newFolder == null) {
            out.writeUTF("Error linking. Target not found: " + newElement);
            out.writeUTF("F");
            return;
          }
          if (!UserManager.getInstance().checkAsnTree(m_login, PGEntityAction.MODIFY, el.getPath())) {
            out.writeUTF("Insufficient rights. Operation not permitted.");
            out.writeUTF("F");
            return;
          }
          if (!UserManager.getInstance().checkAsnTree(m_login, PGEntityAction.MODIFY, newFolder.getPath())) {
            out.writeUTF("Insufficient rights. Operation not permitted.");
            out.writeUTF("F");
            return;
          }

          try {
            final GroupTreeObject clone = el.clone();
            // If the target already holds an element with the same name and type, a folder is
            // added with the suffix "_Copy_" plus the current milliseconds. A leaf is not copied
            // at all, and no error is reported.
            if (newFolder.getChild(el.getName(), el.getType()) != null) {
              if(!(el instanceof GroupTreeObjectLast)) {
                clone.setName(clone.getName() + "_Copy_" + System.currentTimeMillis());
                newFolder.addElement(clone);
                ServerEngine.getInstance().getAuditLog().logCreate(m_login, clone.getPath());
              }
            } else {
              newFolder.addElement(clone);
              ServerEngine.getInstance().getAuditLog().logCreate(m_login, clone.getPath());
            }
          } catch (Throwable e) {
            RTLogger.print(5, "Copy error. ", e);
          }
        } else if (action.equals(ACTION_ADDLINK) || action.equals(ACTION_ADDLINK_noDeploy)) {
          GroupTreeObject newFolder = root.searchPath(newElement, "");
          if (newFolder == null) {
            newFolder = root.searchPath(newElement, "pga");
          }
          if (newFolder == null) {
            out.writeUTF("Error linking. Assignment group not found: " + newElement);
            out.writeUTF("F");
            return;
          }
          // A link target must lie inside an assignment group. Rights are checked on that group,
          // not on the folder.
          final GroupTreeObject assignmentGroup = newFolder.findFirstParent("pga");
          if (assignmentGroup == null) {
            out.writeUTF("Error linking. Assignment group not found: " + newElement);
            out.writeUTF("F");
            return;
          }
          if (!UserManager.getInstance().checkAsnTree(m_login, PGEntityAction.MODIFY, assignmentGroup.getPath())) {
            out.writeUTF("Insufficient rights. Operation not permitted.");
            out.writeUTF("F");
            return;
          }

          // The third slash-separated segment, index 2, picks the source tree. A path with fewer
          // segments throws and is caught by the outer handler.
          final String[] elem = treePathParent.split("/");
          String nameEL = null;
          String typeEL = null;
          if (elem[2].equalsIgnoreCase("Policies")) {
            final SPolicyRepository spr = ServerEngine.getInstance().getPolicyRepository();
            final GroupTreeObject rootPolicy = spr.getPolicyTree();
            final GroupTreeObject el = rootPolicy.searchPath(treePathParent, type);
            if (el != null) {
              nameEL = el.getName();
              typeEL = el.getTreeObject().getType();
              // Only policies of type mon and msg become leaf links. Folders, with an empty type,
              // are linked recursively. Other types add nothing.
              if (typeEL.equals("mon") || typeEL.equals("msg")) {
                final TreeObject to = new TreeObject(el.getName(), typeEL, null);
                try {
                  final GroupTreeObjectLast newEl = new GroupTreeObjectLast(to, treePathParent, null);
                  newFolder.addElement(newEl);
                  ServerEngine.getInstance().getAuditLog().logCreate(m_login, newEl.getPath() + "." + typeEL);
                } catch (RuntimeException e) {
                }
              } else if (typeEL.equalsIgnoreCase("")) {
                // Folder: link its content recursively
                GroupTreeObject newSubFolder = new GroupTreeObject(new TreeObject(el.getName(), typeEL, null));
                newSubFolder = processAssignmentTreeUpdateRecursive(sar, assignmentGroup, action, treePathParent, newSubFolder, el);
                try {
                  newFolder.addElement(newSubFolder);
                  ServerEngine.getInstance().getAuditLog().logCreate(m_login, newSubFolder.getPath());
                } catch (RuntimeException e) {
                }
              }
            } else {
              RTLogger.print(2, "Source not found: " + treePathParent);
            }
          } else if (elem[2].equalsIgnoreCase("Packages")) {
            final BinariesRepository spr = ServerEngine.getInstance().getBinariesRepository();
            final GroupTreeObject rootBinaries = spr.getTree();
            final GroupTreeObject el = rootBinaries.searchPath(treePathParent, type);
            if (el != null) {
              nameEL = el.getName();
              typeEL = el.getTreeObject().getType();
              final TreeObject to = new TreeObject(el.getName(), "pkg", null);
              GroupTreeObjectLast newEl = new GroupTreeObjectLast(to, treePathParent, null);
              newFolder.addElement(newEl);
              ServerEngine.getInstance().getAuditLog().logCreate(m_login, newEl.getPath() + "." + typeEL);
            } else {
              RTLogger.print(2, "Source not found: " + treePathParent);
            }
          }
          // Assignments are created only when a source was found. Each agent of the enclosing
          // group gets one, and this holds for both link actions.
          if (nameEL != null && typeEL != null) {
            final List<String> agents = sar.getAgentsAssigned(assignmentGroup.getName(), "pga");
            for (String agentID : agents) {
              final Assignment asn = Assignment.getInstance(agentID, nameEL, m_login, typeEL);
              sar.addAssignment(asn, true);
            }
          }
        } else if (action.equals(ACTION_MOVE)) {
          final GroupTreeObject el = root.searchPath(treePathParent, type);
          if (el == null) {
            out.writeUTF("Error: Element not found: " + treePathParent);
            out.writeUTF("F");
            return;
          }
          GroupTreeObject newFolder = root.searchPath(newElement, "");
          if (newFolder == null) {
            newFolder = root.searchPath(newElement, "pga");
          }
          if (newFolder == null) {
            out.writeUTF("Error: Path not found: " + newElement);
            out.writeUTF("F");
            return;
          }
          if (!UserManager.getInstance().checkAsnTree(m_login, PGEntityAction.MODIFY, el.getPath())) {
            out.writeUTF("Insufficient rights. Operation not permitted.");
            out.writeUTF("F");
            return;
          }
          if (!UserManager.getInstance().checkAsnTree(m_login, PGEntityAction.MODIFY, newFolder.getPath())) {
            out.writeUTF("Insufficient rights. Operation not permitted.");
            out.writeUTF("F");
            return;
          }
          // Removed before being added so that the element never has two parents. The audit log
          // records the move as a rename from the old path to the new one.
          el.getParent().removeElement(el);
          newFolder.addElement(el);

          ServerEngine.getInstance().getAuditLog().logRename(m_login, treePathParent, el.getPath());

        } else if (action.equals(ACTION_DELLINK) || action.equals(ACTION_DELLINK_noDeploy)) {
          final GroupTreeObject el = root.searchPath(treePathParent, type);
          if (el == null) {
            out.writeUTF("Error delete link. Element not found: " + treePathParent);
            out.writeUTF("F");
            return;
          }
          if (!UserManager.getInstance().checkAsnTree(m_login, PGEntityAction.MODIFY, el.getPath())) {
            out.writeUTF("Insufficient rights. Operation not permitted.");
            out.writeUTF("F");
            return;
          }
          final String nameEL = el.getName();
          final String typeEL = el.getTreeObject().getType();
          final GroupTreeObject gtoParent = el.getParent();
          gtoParent.removeElement(el);
          ServerEngine.getInstance().getAuditLog().logDelete(m_login, treePathParent + "." + typeEL);

          // ACTION_DELLINK_noDeploy removes only the tree link and keeps the assignments.
          if (action.equals(ACTION_DELLINK)) {
            sar.deleteAssignment(adu, m_login, nameEL, typeEL, true);
          }
        }

        for (SlaveServerCard ssc : m_serverEngine.getSlaves()) {
          // Slaves with scenario 1 or lower receive the batch's parameters as they were read.
          if (ssc.getScenario() <= 1) {
            final ServerClient sc = ssc.getServerClient();
            sc.start("ASSIGNMENTTREEUPDATE2", null, parameters.toArray(new String[] {}));
          }
        }
        m_serverEngine.getEventsRouter().addPendingToALL("GETASSIGNMENTS");
      } catch (RuntimeException e) {
        RTLogger.print(2, "Assignment tree update failed. Action=" + action + " TreePath=" + treePathParent + " Parameter=" + newElement);
        RTLogger.print(5, "", e);
      }
    }
    // The tree and the assignment changes collected in adu are saved only here, once the loop
    // ends.
    sar.saveTree();
    adu.saveDB(m_serverEngine);
    m_serverEngine.getAssignmentRepository().triggerDelayed(adu.getAllAssignmentIDs());
    // An empty message before "T" marks success. Error replies put their message in this slot and
    // end with "F".
    out.writeUTF("");
    out.writeUTF("T");
  }

}
