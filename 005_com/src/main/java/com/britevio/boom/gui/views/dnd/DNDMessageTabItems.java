/*
 * Lets the user drag a tab from one messages folder to another, using text transfer with move as
 * the only operation. The drag source records the selected tab in the static m_draggingItem, which
 * the drop target of the receiving folder reads, since the text payload carries only the tab
 * title. On a drop into a different folder, a new SimTab or MessageBrowserTab is built in the
 * receiving folder. It copies column order, column widths matched by title, filters, sorter and
 * renamed state from the old tab. When the drag ends as a move, the source side disposes the old
 * tab; addDNDSupport wires both listeners onto m_folder.
 */
package com.britevio.boom.gui.views.dnd;

import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.gui.settings.UISettings;
import com.britevio.boom.gui.views.MessageBrowserTab;
import com.britevio.boom.gui.views.MessagesView;
import com.britevio.boom.gui.views.MessagesViewFolder;
import com.britevio.boom.gui.views.actions.ViewFilterAction;
import com.britevio.boom.gui.views.sim.SimTab;
import com.britevio.boom.gui.views.sim.ViewActiveMessagesAction;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 *
 * Class used to create and handle the CTabItems used for displaying the events
 *
 */
public class DNDMessageTabItems
{
	/**
	 * Folder used as both drag source and drop target; tabs created by a drop are placed in it.
	 */
	public CTabFolder m_folder = null;
	public Display m_display = null;
	public int m_cTabIndex = -1;
	/**
	 * Static so listeners on different folder instances share it. It is set in dragStart of the
	 * source folder, read in drop of the target folder, and cleared in dragFinished.
	 */
	public static CTabItem m_draggingItem = null;

	/*************************************************************************
	 * Constructor
	 *************************************************************************/
	public DNDMessageTabItems(CTabFolder folder, Display display)
	{
		m_folder = folder;
		m_display = display;
	}

	/*************************************************************************
	 * Add the DragSource- and the DropTarget listeners to enable DND support
	 *************************************************************************/
	public void addDNDSupport()
	{
		Transfer[] types = new Transfer[] {TextTransfer.getInstance()};
		// Move is the only allowed operation, so a finished drag with DROP_MOVE means the tab now
		// exists in the other folder.
		int operations = DND.DROP_MOVE;

	    //Create the Drag Source
		DragSource source = new DragSource(m_folder, operations);
	    source.setTransfer(types);
	    source.addDragListener (new DragSourceListener()
	    {
	    	// Per-listener reference to the dragged tab, kept so dragFinished disposes the tab
	    	// taken at dragStart even though the static field is cleared there.
	    	CTabItem cTabItem;

		    public void dragStart(DragSourceEvent event)
		    {
		    	//enable DragSource only when there is at least one tab
		        event.doit = !(m_folder.getItemCount() == 0);
		        // getSelection gives null when no tab is selected, which cancels the drag below.
		        cTabItem = m_folder.getSelection();
		        m_draggingItem = cTabItem;

		        // check if user is allowed to reorder tabs
		        if (m_draggingItem != null)
		        {
		        	// This overrides the item-count result, so with a selected tab the drag
		        	// depends only on the move-tab setting.
		        	event.doit = UISettings.getInstance().IB_canMoveTab();;
		        }
		        else
		        {
		        	event.doit = false;
		        }
		    }
		    // The data is the tab title; the drop side finds the tab through the static reference,
		    // not through this text.
		    public void dragSetData (DragSourceEvent event)
		    {
		    	//set the text of CTabItem as the DragSource data
		        event.data = m_draggingItem.getText();
		    }
		    public void dragFinished(DragSourceEvent event)
		    {
		        // Any other detail, such as a drop refused with DROP_NONE, keeps the original tab.
		        if (event.detail == DND.DROP_MOVE)
		        {
		            cTabItem.dispose(); //get rid of the tab when it gets dropped
		        }
		        m_draggingItem = null;
		    }
	    });

	    //create the DropTarget
	    DropTarget target = new DropTarget(m_folder, operations);
	    target.setTransfer(types);
	    target.addDropListener(new DropTargetAdapter()
	    {
	    	public void drop(DropTargetEvent event)
	        {
		        // Null data refuses the drop with DROP_NONE, so the source keeps its tab.
		        if (event.data == null)
		        {
		            event.detail = DND.DROP_NONE;
		            return;
		        }

		        // check if user is allowed to reorder tabs
		        if (!UISettings.getInstance().IB_canMoveTab())
	        	{
		        	return;
	        	}

		        // A drop with no recorded dragged tab does nothing.
		        if (m_draggingItem != null)
		        {
		        	MessagesViewFolder sourceFolder = null;
			        if (m_draggingItem instanceof MessageBrowserTab)
			        {
				        MessageBrowserTab tab = (MessageBrowserTab)m_draggingItem;
				        sourceFolder = (MessagesViewFolder) tab.getParent();
			        }
			        else if (m_draggingItem instanceof SimTab)
			        {
				        SimTab tab = (SimTab)m_draggingItem;
				        sourceFolder = (MessagesViewFolder) tab.getParent();
			        }

			        //check where the drop target is
			        DropTarget dt = (DropTarget) (event.getSource ());
			        // The event source is this folder's own DropTarget, so its control is the
			        // receiving folder, cast to MessagesViewFolder.
			        MessagesViewFolder targetFolder = (MessagesViewFolder)dt.getControl();
			        MessagesView targetView = targetFolder.getView();

			        // Dropping onto the folder the tab came from is refused with DROP_NONE, so
			        // dragFinished does not dispose the tab.
			        if(sourceFolder.equals(targetFolder))
			        {
			        	event.detail = DND.DROP_NONE;
			        	return;
			        }

			        if (m_draggingItem instanceof SimTab)
			        {
			        	SimTab simTab_old = (SimTab) m_draggingItem;
			        	// The copy is created in the receiving folder m_folder; the old tab
			        	// remains until dragFinished disposes it.
			        	SimTab simTab_new = new SimTab(m_folder, SWT.CLOSE, simTab_old.getText());

			        	// remember old renamed state
		    			if ((simTab_old.getData() != null) && (simTab_old.getData().equals(MessagesView.RENAMED)))
			        	{
			        		simTab_new.setData(MessagesView.RENAMED);
			        	}

			        	TableViewer tv_indications_old = simTab_old.getTableViewerMessageBrowser();
		        		TableViewer tv_indications_new = simTab_new.getTableViewerMessageBrowser();
						// For each of the three tables, column order is copied by index and widths
						// are copied by column title through setColumWidth.
						tv_indications_new.getTable().setColumnOrder(tv_indications_old.getTable().getColumnOrder());
						setColumWidth(tv_indications_old.getTable(), tv_indications_new.getTable());
			        	ViewerFilter[] fvList1 = tv_indications_old.getFilters();
			        	for (int index = 0; index < fvList1.length; index++)
			        	{
			        		ViewerFilter f = fvList1[index];
			        		EventFilter ef = (EventFilter)f;
			        		// The existing filter object is pointed at the new viewer and reused
			        		// rather than copied, so it no longer refers to the old table.
			        		ef.m_tv = tv_indications_new;
			        		ViewFilterAction.addFilter(simTab_new, tv_indications_new, ef);
			        	}
			        	ViewerSorter sorter1 = tv_indications_old.getSorter();
				        ViewFilterAction.addSorter(tv_indications_new, sorter1);

				        TableViewer tv_filteredGrps_old = simTab_old.getTableViewerGroupFiltered();
		        		TableViewer tv_filteredGrps_new = simTab_new.getTableViewerGroupFiltered();
		        		tv_filteredGrps_new.getTable().setColumnOrder(tv_filteredGrps_old.getTable().getColumnOrder());
		        		setColumWidth(tv_filteredGrps_old.getTable(), tv_filteredGrps_new.getTable());
			        	ViewerFilter[] fvList2 = tv_filteredGrps_old.getFilters();
			        	for (int index = 0; index < fvList2.length; index++)
			        	{
			        		ViewerFilter f = fvList2[index];
			        		EventFilter ef = (EventFilter)f;
			        		ef.m_tv = tv_filteredGrps_new;
			        		ViewFilterAction.addFilter(simTab_new, tv_filteredGrps_new, ef);
			        	}
			        	ViewerSorter sorter2 = tv_filteredGrps_old.getSorter();
				        ViewFilterAction.addSorter(tv_filteredGrps_new, sorter2);

				        TableViewer tv_uniqueMessages_old = simTab_old.getTableViewerUniqueMessages();
		        		TableViewer tv_uniqueMessages_new = simTab_new.getTableViewerUniqueMessages();
		        		tv_uniqueMessages_new.getTable().setColumnOrder(tv_uniqueMessages_old.getTable().getColumnOrder());
		        		setColumWidth(tv_uniqueMessages_old.getTable(), tv_uniqueMessages_new.getTable());
			        	ViewerFilter[] fvList3 = tv_uniqueMessages_old.getFilters();
			        	for (int index = 0; index < fvList3.length; index++)
			        	{
			        		ViewerFilter f = fvList3[index];
			        		EventFilter ef = (EventFilter)f;
			        		ef.m_tv = tv_uniqueMessages_new;
			        		ViewFilterAction.addFilter(simTab_new, tv_uniqueMessages_new, ef);
			        	}
			        	ViewerSorter sorter3 = tv_uniqueMessages_old.getSorter();
				        ViewFilterAction.addSorter(tv_uniqueMessages_new, sorter3);

				        m_folder.setSelection(simTab_new);
				        m_folder.setFocus();

				        // check if current tab has show active or all
				        boolean showActive = simTab_old.m_showActive;
				        // The old tab's show-active state is carried over by running the switch
				        // action on the new indications table only when that state was off.
				        if (!showActive)
				        {
				        	ViewActiveMessagesAction switchAction = new ViewActiveMessagesAction(simTab_new, tv_indications_new, true);
				        	switchAction.run();
				        }

				        // A SimTab is fully handled here, so the MessageBrowserTab branch below
				        // never sees one.
				        return;
			        }


			        if (m_draggingItem instanceof MessageBrowserTab)
			        {
				        MessageBrowserTab tab = (MessageBrowserTab)m_draggingItem;
				        MessageBrowserTab mtb = null;

				        // create a new MessageBrowserTab from the dragged tab
				        int type = tab.getEventProvider().getType();
				        // Provider type 1 tabs are not moved: the drop is refused and the source
				        // tab stays. Type 0 is rebuilt with the target view's site, the old style,
				        // title, show-active flag and tab types, and appended at the current item
				        // count.
				        if (1 == type)
				        {
				        	event.detail = DND.DROP_NONE;
				        	return;
				        }
				        else if (type == 0)
				        {
				        	mtb = new MessageBrowserTab(	targetView.getSite(),
				        									m_folder,
				        									tab.getStyle(),
				        									m_folder.getItemCount(),
				        									tab.getText(),
				        									tab.getEventProvider().isShowActive(),
				        									tab.getType(), tab.m_predefinedOrUserTab);
				        }

				        if ((tab.getData() != null) && (tab.getData().equals(MessagesView.RENAMED)))
			        	{
			        		mtb.setData(MessagesView.RENAMED);
			        	}

				        Table table_old = tab.getTableViewer().getTable();
				        Table table_new = mtb.getTableViewer().getTable();
				        table_new.setColumnOrder(table_old.getColumnOrder());
				        setColumWidth(table_old, table_new);
				        ViewerFilter[] fvList = tab.tableViewer.getFilters();
				        for (int index = 0; index < fvList.length; index++)
				        {
				        	ViewerFilter f = fvList[index];
				        	EventFilter ef = (EventFilter)f;
				        	// As with the SimTab tables, each filter is pointed at the new viewer
				        	// before being added to it.
				        	ef.m_tv = mtb.tableViewer;
				        	ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
				        }
				       	ViewerSorter sorter = tab.tableViewer.getSorter();
				        ViewFilterAction.addSorter(mtb.tableViewer, sorter);
				        m_folder.setSelection(mtb);
				        m_folder.setFocus();

				        UISettings settings = UISettings.getInstance();
				        // Settings are stored and reloaded only after a MessageBrowserTab move;
				        // the SimTab path returns before this.
				        settings.storeAndReload();
			        }
		        }
	        }

		    // Widths are matched by header text, not by index. For example, old columns "Time"=120
		    // and "Text"=300 give the new "Text" column a width of 300 wherever it sits. New
		    // columns missing from the old table keep their width, and duplicate titles in the old
		    // table keep the last width seen.
		    public void setColumWidth(Table tbl_old, Table tbl_new)
		    {
				Map<String, Integer> oldSettings = new HashMap<String, Integer>();
				for (int i = 0; i < tbl_old.getColumnCount(); i++)
				{
					TableColumn col = tbl_old.getColumn(i);
					oldSettings.put(col.getText(), col.getWidth());
				}
				for (int i = 0; i < tbl_new.getColumnCount(); i++)
				{
					TableColumn col = tbl_new.getColumn(i);
					if (oldSettings.containsKey(col.getText()))
					{
						col.setWidth(oldSettings.get(col.getText()).intValue());
					}
				}
		    }
	    });
	}
}
