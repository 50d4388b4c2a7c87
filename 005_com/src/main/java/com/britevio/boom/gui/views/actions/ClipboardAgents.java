/*
 * Copies the selected agents to the system clipboard as tab-separated rows, with one line per
 * agent and every value wrapped in double quotes. Nothing is copied unless the first selected
 * element is an AgentCard.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.views.AgentOverviewTableProvider;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchWindow;

public class ClipboardAgents extends Action
{
  StructuredSelection m_sel = null;

  public ClipboardAgents(String name, StructuredSelection sel)
  {
    super(name);
    this.m_sel = sel;

    if ((sel == null) || (sel.size() == 0))
      setEnabled(false);
    else {
      // The accelerator is set only when something is selected.
      setAccelerator(262211);
    }
    // Errors while looking up images are ignored, so the action can still be built without an
    // active workbench window.
    try
    {
      IWorkbenchWindow window = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow();
      ISharedImages sharedImages = window.getWorkbench().getSharedImages();

      setImageDescriptor(sharedImages.getImageDescriptor("IMG_TOOL_COPY"));
      setDisabledImageDescriptor(sharedImages.getImageDescriptor("IMG_TOOL_COPY_DISABLED"));
    } catch (Throwable e) {
    }
  }

  public void run() {
    StringBuilder sb = new StringBuilder();
    // Only the first element decides whether anything is copied. Later elements are cast to
    // AgentCard one by one.
    Object obj = this.m_sel.getFirstElement();

    if ((obj instanceof AgentCard)) {
      Iterator it = this.m_sel.iterator();
      while (it.hasNext()) {
        // rowStart records the buffer length, so a row that throws partway through is cut back and
        // left out entirely.
        int rowStart = sb.length();
        try {
          AgentCard ac = (AgentCard)it.next();
          // Agents with this fixed ID, or whose OS text starts with "Requesting Agents", are left
          // out of the copy.
          if (("10000000-0000-0000-0000-000000000000".equals(ac.getAgentID())) || 
            (AgentOverviewTableProvider.getOS(ac).startsWith("Requesting Agents"))) {
            continue;
          }
          // The column order is state, label, OS, enabled flag, max severity, agent version, IP,
          // port, transport, host, node group count, last message, server and agent ID, making 14
          // columns.
          sb.append('"').append(ac.isOnline() ? "Up" : "Down").append('"').append('\t');
          sb.append('"').append(ac.getLabel()).append('"').append('\t');
          sb.append('"').append(AgentOverviewTableProvider.getOS(ac)).append('"').append('\t');
          sb.append('"').append(ac.isDisabled() ? "Disabled" : "Enabled").append('"').append('\t');
          sb.append('"').append(BMUI.getMaxSeverityString(ac)).append('"').append('\t');
          sb.append('"').append(Repository.getInstance().getAgentVersion(ac.getID())).append('"').append('\t');
          sb.append('"').append(ac.getAgentIP()).append('"').append('\t');
          sb.append('"').append(ac.getAgentPort()).append('"').append('\t');
          sb.append('"').append(AgentOverviewTableProvider.getTransport(ac)).append('"').append('\t');
          sb.append('"').append(ac.getAgentHost()).append('"').append('\t');
          sb.append('"').append(ac.getRelatedNodeGroupsList().size()).append('"').append('\t');
          sb.append('"').append(AgentOverviewTableProvider.getLastMessage(ac)).append('"').append('\t');
          sb.append('"').append(ac.getRelatedServer() == null ? "" : ac.getRelatedServer()).append('"').append('\t');
          sb.append('"').append(ac.getAgentID()).append('"');

          // A line break is added only when another element follows. If the last element is
          // skipped, the text ends with a break: for agents A and B with B skipped, the result is
          // A's row plus one break.
          if (it.hasNext())
            sb.append(String.format("%n", new Object[0]));
        }
        catch (Throwable e)
        {
          sb.setLength(rowStart);
        }
      }

      // The clipboard handle is disposed right after its contents are set.
      Clipboard clipboard = new Clipboard(Display.getCurrent());
      TextTransfer textTransfer = TextTransfer.getInstance();
      clipboard.setContents(new Object[] { sb.toString() }, new Transfer[] { textTransfer });
      clipboard.dispose();
    }
  }
}
