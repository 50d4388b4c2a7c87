/*
 * Shows an Eclipse view with one table row per stored indication group, listing host, source and
 * active and closed counts, plus a footer with the totals. Its context menu and double-click start
 * actions on the short keys of the selected rows. Each bulk action reads the ids from
 * DiskEventStorage, sends them to the server in batches of 10000, and polls the static
 * confirmation maps every 500 ms. It then updates the local storage only when every sent id has
 * been confirmed. The constructor must set the static instance before createPartControl runs,
 * because building the menu goes through getInstance(); refresh() later fills and enables the
 * table, which starts empty and disabled.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.DSRow;
import com.britevio.boom.engine.DSRowSorter;
import com.britevio.boom.engine.DiskEventStorage;
import com.britevio.boom.engine.DiskEventStorageTableProvider;
import com.britevio.boom.engine.GuiClient;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.ctrl.sc.in.ScDeleteIndications;
import com.britevio.log.RTLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class CleaningModeView extends ViewPart implements IDoubleClickListener
{
      /**
       * The four column titles double as sort identifiers: sortListener passes a clicked column's
       * text to DSRowSorter.setConfig and compares it with COLUMN_ACTIVE and COLUMN_CLOSED, so
       * renaming a title changes how that column sorts.
       */
      public static final String             COLUMN_CLOSED         = "Closed";
      public static final String             COLUMN_ACTIVE         = "Active";
      public static final String             COLUMN_SOURCE         = "Source";
      public static final String             COLUMN_HOST           = "Host";

      public static final String             ID                    = "com.britevio.boom.gui.views.cleaningmodeview";

      protected STreeViewer                  m_treeViewer;

      public Shell                           m_parentShell         = null;

      /**
       * Holds the most recently constructed view; the constructor overwrites it, and
       * createContentMenu reaches the view's site through it.
       */
      public static CleaningModeView         m_instance            = null;

      public TableViewer                     m_tableViewer         = null;

      /**
       * One object serves as both content and label provider; it also supplies the footer totals
       * and the element list that refresh() passes as input.
       */
      private DiskEventStorageTableProvider  m_dstp;
      /**
       * Installed both as the viewer's sorter and as its element comparer, so sorting and hash
       * lookup of rows go through the same DSRowSorter.
       */
      private DSRowSorter                    m_sorter;

      private GUIDisplayElements             m_gui                 = null;

      private Composite                      m_mainComp            = null;

      private Composite                      m_footerComp          = null;
      private Text                           m_activeCountField    = null;
      private Text                           m_closedCountField    = null;

      public static CleaningModeView getInstance()
      {
            return m_instance;
      }

      public CleaningModeView()
      {
            m_instance = this;
      }
      // This is a callback that will allow us
      // to create the viewer and initialize it.
      public void createPartControl(Composite parent)
      {
            // Kept in a public field so other code can parent dialogs on this view's shell.
            m_parentShell = parent.getShell();

            setTitleImage(BMUI.IMAGE_INDICATIONS);

            m_gui = new GUIDisplayElements();

            m_mainComp = new Composite(parent, SWT.NONE);
            GridLayout gl = new GridLayout(1, false);
            gl.horizontalSpacing = 0;
            gl.verticalSpacing = 0;
            gl.marginWidth = 0;
            gl.marginHeight = 0;
            m_mainComp.setLayout(gl);
            m_mainComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

            // create the table
            int style = SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL
                  | SWT.VIRTUAL | SWT.FULL_SELECTION;
            // SWT.VIRTUAL lets the table create items only as rows become visible, and SWT.MULTI
            // allows the multi-row selections that the menu actions work on.
            final Table table = new Table(m_mainComp, style);

            TableColumn col1 = new TableColumn(table, SWT.LEFT);
            col1.setText(COLUMN_HOST);
            col1.setWidth(150);
            // Every column gets the same listener, which works out which column was clicked from
            // the event widget.
            col1.addListener(SWT.Selection, sortListener);
            col1.setMoveable(true);

            TableColumn col2 = new TableColumn(table, SWT.LEFT);
            col2.setText(COLUMN_SOURCE);
            col2.setWidth(200);
            col2.addListener(SWT.Selection, sortListener);
            col2.setMoveable(true);

            TableColumn col3 = new TableColumn(table, SWT.LEFT);
            col3.setText(COLUMN_ACTIVE);
            col3.setWidth(70);
            // pack() resizes the column to fit its header and content, so the 70-pixel width set
            // just before is replaced.
            col3.pack();
            col3.addListener(SWT.Selection, sortListener);
            col3.setMoveable(true);

            TableColumn col4 = new TableColumn(table, SWT.LEFT);
            col4.setText(COLUMN_CLOSED);
            col4.setWidth(70);
            col4.pack();
            col4.addListener(SWT.Selection, sortListener);
            col4.setMoveable(true);

            // Host is marked as the sort column from the start, so the first click on Host counts
            // as a click on the current column and flips the direction.
            table.setSortColumn(col1);
            table.setHeaderVisible(true);
            table.setLinesVisible(true);

            GridData gd = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_FILL
                  | GridData.HORIZONTAL_ALIGN_FILL);
            gd.heightHint = 450;
            table.setLayoutData(gd);

            m_tableViewer = new TableViewer(table);
            // Stores a back-reference to this view on the viewer under the key "SUMMARY".
            m_tableViewer.setData("SUMMARY", this);

            m_dstp = new DiskEventStorageTableProvider();
            m_tableViewer.setContentProvider(m_dstp);
            m_sorter = new DSRowSorter();
            m_tableViewer.setSorter(m_sorter);
            m_tableViewer.setComparer(m_sorter);
            // With hash lookup on, the viewer maps elements to items through the comparer set
            // above, so DSRow equality is decided by DSRowSorter.
            m_tableViewer.setUseHashlookup(true);

            m_tableViewer.setLabelProvider(m_dstp);
            // The table starts with no input and disabled; refresh() supplies the rows and enables
            // it unless a new connection is in progress.
            m_tableViewer.setInput(null);
            m_tableViewer.getTable().setEnabled(false);

            m_tableViewer.addDoubleClickListener(this);

            table.setBackground(BMUI.color_lightYellow);
            table.setForeground(BMUI.color_black);

            // Called after the viewer exists, because the context menu is attached to the viewer's
            // control.
            createContentMenu();

            // Registers the viewer with the repository's event provider under addTableToRefresh.
            Repository.getEventProvider().addTableToRefresh(m_tableViewer);

            m_footerComp = new Composite(m_mainComp, SWT.NONE);
            gl = new GridLayout(4, false);
            m_footerComp.setLayout(gl);
            m_footerComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
            // The footer grid has four columns to hold the two captioned read-only fields side by
            // side.
            m_activeCountField = m_gui
                  .addTextReadOnlyNoBorder(m_footerComp, "Total Active: ", "", 1, 1, 1, 1, null);
            m_closedCountField = m_gui.addTextReadOnlyNoBorder(m_footerComp, "Total Closed: ", "",
                  1, 1, 10, 1, null);
            ((GridData) m_closedCountField.getLayoutData()).horizontalIndent = 1;
      }

      // Sorts the table by the clicked column; count columns start descending.
      public Listener sortListener = new Listener()
                                   {
                                         // Worked example: with Host sorted SWT.UP, clicking
                                         // Source keeps SWT.UP, clicking Active switches to
                                         // SWT.DOWN, and clicking Active again toggles to SWT.UP.
                                         // A direction other than SWT.UP, such as SWT.NONE before
                                         // any sort, toggles to SWT.UP.
                                         public void handleEvent(Event e)
                                         {
                                               // determine new sort column and direction
                                               if (e.type == SWT.Selection)
                                               {
                                                     TableColumn sortColumn = m_tableViewer
                                                           .getTable().getSortColumn();
                                                     TableColumn currentColumn = (TableColumn) e.widget;
                                                     int dir = m_tableViewer.getTable()
                                                           .getSortDirection();
                                                     if (sortColumn == currentColumn)
                                                     {
                                                           dir = dir == SWT.UP ? SWT.DOWN
                                                                 : SWT.UP;
                                                     } else
                                                     {
                                                           m_tableViewer.getTable().setSortColumn(
                                                                 currentColumn);
                                                           if (COLUMN_ACTIVE.equals(currentColumn
                                                                 .getText())
                                                              || COLUMN_CLOSED.equals(currentColumn
                                                                    .getText()))
                                                           {
                                                                 dir = SWT.DOWN;
                                                           }
                                                     }
                                                     // configure the sorter
                                                     String sortIdentifier = currentColumn
                                                           .getText();
                                                     // The sorter is configured before the refresh below,
                                                     // so the rows are reordered with the new column and
                                                     // direction.
                                                     m_sorter.setConfig(sortIdentifier, dir);
                                                     m_tableViewer.getTable().setSortDirection(
                                                           dir);
                                                     // keep the current selection
                                                     ISelection sel = m_tableViewer
                                                           .getSelection();
                                                     // refresh sorter
                                                     if (m_tableViewer.getSorter() != m_sorter)
                                                          m_tableViewer.setSorter(m_sorter);
                                                     else m_tableViewer.refresh(true, false);

                                                     // Restores the selection taken before the refresh,
                                                     // with reveal set to false so the table does not
                                                     // scroll to it.
                                                     m_tableViewer.setSelection(sel, false);
                                               }
                                         }
                                   };

      public void createContentMenu()
      {
            // Remove-all stays off while the menu is created and registered, then is turned on, so
            // the listener below rebuilds the items each time the menu opens.
            MenuManager menuMgr = new MenuManager("#PopupMenu");
            menuMgr.setRemoveAllWhenShown(false);
            Menu menu = menuMgr.createContextMenu(m_tableViewer.getControl());
            m_tableViewer.getControl().setMenu(menu);

            // Registering with the workbench site allows contributions from elsewhere to be added
            // to this menu.
            getInstance().getSite().registerContextMenu(menuMgr, m_tableViewer);
            menuMgr.setRemoveAllWhenShown(true);

            menuMgr.addMenuListener(new IMenuListener()
                  {
                        public void menuAboutToShow(IMenuManager manager)
                        {
                              try
                              {
                                    // A selection that is not a StructuredSelection fails this
                                    // cast; the RuntimeException is caught below and logged, and
                                    // the menu is then left without items.
                                    StructuredSelection ssel = (StructuredSelection) m_tableViewer
                                          .getSelection();
                                    // The four indication actions appear only when rows are
                                    // selected; Reconnect is added in every case.
                                    if (!ssel.isEmpty())
                                    {
                                          manager.add(new LoadIndications(ssel));
                                          manager.add(new Separator());
                                          manager.add(new CloseIndications(ssel));
                                          manager.add(new ArchiveIndications(ssel));
                                          manager.add(new Separator());
                                          manager.add(new DeleteIndications(ssel));
                                    }
                                    manager.add(new Reconnect());
                              } catch (RuntimeException e)
                              {
                                    RTLogger.print(4, "MM11", e);
                              }
                        }
                  });
      }

      public void refresh()
      {
            // Replaces the viewer input with a fresh element list from the provider, so the rows
            // and then the footer totals come from current storage.
            m_tableViewer.setInput(m_dstp.getElements(null));
            // Keeps the table disabled while GuiClient reports a new connection, so no action can
            // start on rows that are still being loaded.
            m_tableViewer.getTable().setEnabled(!GuiClient.getInstance().m_isnewConnect);
            updateFooter();
      }

      public void updateFooter()
      {
            m_activeCountField.setText(m_dstp.getActiveCount());
            m_closedCountField.setText(m_dstp.getClosedCount());

            // Packing the footer lets it fit count texts of new length.
            m_footerComp.pack();
      }

      public void setFocus()
      {
            try
            {
                  // Any failure while moving focus, such as a disposed control, is swallowed.
                  m_tableViewer.getControl().setFocus();
            } catch (Throwable e)
            {
            }
      }

      @Override
      public void doubleClick(DoubleClickEvent event)
      {
            // The cast assumes the viewer gives a structured selection, which a TableViewer does.
            ISelection iSelect = event.getViewer().getSelection();
            IStructuredSelection iStructuredSelection = (IStructuredSelection) iSelect;
            // The action is run directly, so its enabled state is not checked; with an empty
            // selection m_elements stays null and run() returns at once.
            LoadIndications la = new LoadIndications(iStructuredSelection);
            la.run();
      }

      /**
       * Loads the stored indications for the selected rows into the message browsers.
       */
      public class LoadIndications extends Action
      {
            private List<String> m_elements = null;

            public LoadIndications(IStructuredSelection ssel)
            {
                  super("LoadIndications");
                  setId("LoadIndications");
                  setText("Load Indications (Selected)");

                  // An empty selection leaves the action disabled with m_elements null, which
                  // run() treats as nothing to do.
                  if (ssel == null || ssel.isEmpty())
                  {
                        setEnabled(false);
                        return;
                  }

                  m_elements = new ArrayList<String>();
                  Iterator it = ssel.iterator();
                  while (it.hasNext())
                  {
                        Object o = it.next();
                        // Non-DSRow elements are skipped; a selection made only of them gives an
                        // enabled action with an empty list, and run() then does nothing.
                        if (o != null && (o instanceof DSRow))
                        {
                              DSRow ti = (DSRow) o;
                              m_elements.add(ti.getKeyShort());
                        }
                  }
            }

            @Override
            public void run()
            {
                  if (m_elements == null || m_elements.size() == 0)
                        return;

                  // Empties the submit event storage before loading, then loads the storages of
                  // the selected short keys and refreshes the message browsers.
                  Repository.getEventStorageSubmit().removeAll();

                  DiskEventStorage.loadStorages(m_elements);

                  GuiClient.getInstance().refreshMessageBrowsers();
            }
      }

      /**
       * Closes the selected groups' active indications by sending their ids as ACKN_MSG requests,
       * waiting for close confirmations, and then moving the group from active to closed storage.
       */
      public class CloseIndications extends Action
      {
            private List<String> m_elements = null;

            public CloseIndications(StructuredSelection ssel)
            {
                  super("CloseIndications");
                  setId("CloseIndications");
                  setText("Close Active Indications (Selected)");

                  if (ssel == null || ssel.isEmpty())
                  {
                        setEnabled(false);
                        return;
                  }

                  m_elements = new ArrayList<String>();
                  Iterator it = ssel.iterator();
                  while (it.hasNext())
                  {
                        Object o = it.next();
                        if (o != null && (o instanceof DSRow))
                        {
                              DSRow ti = (DSRow) o;
                              m_elements.add(ti.getKeyShort());
                        }
                  }
            }

            @Override
            public void run()
            {
                  if (m_elements == null || m_elements.size() == 0)
                        return;

                  // The maximum is four steps per key, matching the four count increments per key
                  // below. Example: two keys give a maximum of 8, and a fully confirmed first key
                  // takes the bar to 4. A key skipped for missing confirmations stops at 3, so the
                  // next key starts at 4.
                  ProgressDialog pd = new ProgressDialog("Closing indications", "", 0,
                        m_elements.size() * 4);
                  // Opening without blocking returns at once, so the loop below runs while the
                  // dialog stays on screen.
                  pd.setBlockOnOpen(false);
                  pd.open();

                  int count = 0;

                  try
                  {
                        Iterator<String> it = m_elements.iterator();
                        while (it.hasNext())
                        {
                              String shortKey = it.next();

                              pd.setProgress("loading indications for: " + shortKey, ++count);

                              // Only the active storage is read, since only active indications can
                              // be closed.
                              List<String> ids = DiskEventStorage.getActiveStorage()
                                    .loadIDs(shortKey);

                              pd.setProgress("sending indications for: " + shortKey, ++count);

                              // send the ids in batches of at most 10000
                              List<String> limited10T = new ArrayList<String>(10000);
                              Iterator<String> itt2 = ids.iterator();
                              while (itt2.hasNext())
                              {
                                    String id = itt2.next();

                                    // Example: 25000 ids are sent as two full batches of 10000
                                    // inside the loop and a last batch of 5000 after it.
                                    limited10T.add(id);

                                    if (limited10T.size() >= 10000)
                                    {
                                          // The batch is copied into an array before clear()
                                          // reuses the list for the next batch.
                                          ServerClient sc = new ServerClient("ACKN_MSG", null,
                                                limited10T.toArray(new String[0]));
                                          sc.runInUIThread(null);

                                          limited10T.clear();
                                    }
                              }
                              if (limited10T.size() > 0)
                              {
                                    ServerClient sc = new ServerClient("ACKN_MSG", null,
                                          limited10T.toArray(new String[0]));
                                    sc.runInUIThread(null);

                                    limited10T.clear();
                              }
                              // Third step of the key, shown as waiting for confirmation.
                              count++;
                              final int waitingNum = count;

                              pd.setProgress("waiting confirmation for: " + shortKey + " - "
                                    + ids.size(), waitingNum);

                              // The original id count is kept here because the wait loop below
                              // removes ids from the list until it is empty, and the cache update
                              // needs the original count.
                              final int size = ids.size();

                              // wait until every id is confirmed as closed, or until 60 s (the
                              // console's server read timeout) pass without a new confirmation
                              int idle = 0;
                              while (ids.size() > 0 && idle < 120)
                              {
                                    try
                                    {
                                          // Polls every 500 ms and drops each id once it appears
                                          // among the keys of m_closedEvents. The loop ends when
                                          // every sent id has been confirmed or after 120 rounds in
                                          // a row that confirm none; an interrupt skips that round.
                                          Thread.sleep(500);

                                          // A round counts as idle only when it confirms no id;
                                          // any confirmation resets the counter, so the 120-round
                                          // limit runs from the last confirmation, not from the
                                          // start.
                                          int left = ids.size();
                                          ids.removeAll(DiskEventStorage.m_closedEvents.keySet());
                                          idle = (ids.size() < left) ? 0 : idle + 1;

                                          pd.setProgress("waiting confirmation for: " + shortKey
                                                + " - " + ids.size(), waitingNum);
                                    } catch (InterruptedException e)
                                    {
                                    }
                              }

                              // ids the server never confirmed stay active: the cache is left as is
                              if (ids.size() > 0)
                                    continue;

                              pd.setProgress("updating cache: " + shortKey, ++count);

                              // Moves the key's entries from active to closed storage, passing the
                              // number of ids that were sent and confirmed.
                              DiskEventStorage.moveActiveToClosed(shortKey, size);
                        }
                  } finally
                  {
                        // The dialog is closed even when a step throws, and any error while
                        // closing is swallowed so it cannot hide the original exception.
                        try
                        {
                              pd.close();
                        } catch (Throwable t)
                        {
                        }
                  }
            }
      }

      /**
       * Archives the selected groups' closed indications by sending their ids as ARCH_MSG
       * requests, waiting for archive confirmations, and then cleaning the key from closed
       * storage.
       */
      public class ArchiveIndications extends Action
      {
            private List<String> m_elements = null;

            public ArchiveIndications(StructuredSelection ssel)
            {
                  super("ArchiveIndications");
                  setId("ArchiveIndications");
                  setText("Archive Closed Indications (Selected)");

                  if (ssel == null || ssel.isEmpty())
                  {
                        setEnabled(false);
                        return;
                  }

                  m_elements = new ArrayList<String>();
                  Iterator it = ssel.iterator();
                  while (it.hasNext())
                  {
                        Object o = it.next();
                        if (o != null && (o instanceof DSRow))
                        {
                              DSRow ti = (DSRow) o;
                              m_elements.add(ti.getKeyShort());
                        }
                  }
            }

            @Override
            public void run()
            {
                  if (m_elements == null || m_elements.size() == 0)
                        return;

                  ProgressDialog pd = new ProgressDialog("Archiving indications", "", 0,
                        m_elements.size() * 4);
                  pd.setBlockOnOpen(false);
                  pd.open();

                  int count = 0;

                  try
                  {
                        Iterator<String> it = m_elements.iterator();
                        while (it.hasNext())
                        {
                              String shortKey = it.next();

                              pd.setProgress("loading indications for: " + shortKey, ++count);
                              // Only the closed storage is read, so active indications of the same
                              // key are not archived.
                              List<String> ids = DiskEventStorage.getClosedStorage().loadIDs(
                                    shortKey);

                              pd.setProgress("sending indications for: " + shortKey, ++count);

                              // send the ids in batches of at most 10000
                              List<String> limited10T = new ArrayList<String>(10000);
                              // Batches at most 10000 ids per ARCH_MSG request in the same way as
                              // CloseIndications.
                              Iterator<String> itt2 = ids.iterator();
                              while (itt2.hasNext())
                              {
                                    String id = itt2.next();

                                    limited10T.add(id);

                                    if (limited10T.size() >= 10000)
                                    {
                                          ServerClient sc = new ServerClient("ARCH_MSG", null,
                                                limited10T.toArray(new String[0]));
                                          sc.runInUIThread(null);

                                          limited10T.clear();
                                    }
                              }
                              if (limited10T.size() > 0)
                              {
                                    ServerClient sc = new ServerClient("ARCH_MSG", null,
                                          limited10T.toArray(new String[0]));
                                    sc.runInUIThread(null);

                                    limited10T.clear();
                              }

                              // Third progress step; like CloseIndications, the bar shows four
                              // steps per key.
                              count++;
                              final int waitingNum = count;

                              pd.setProgress("waiting confirmation for: " + shortKey + " - "
                                    + ids.size(), waitingNum);

                              // wait until every id is confirmed as archived, or until 60 s pass
                              // without a new confirmation
                              int idle = 0;
                              while (ids.size() > 0 && idle < 120)
                              {
                                    try
                                    {
                                          Thread.sleep(500);

                                          int left = ids.size();
                                          // Confirmations are looked up in m_archivedEvents,
                                          // unlike the close action, which uses m_closedEvents.
                                          ids.removeAll(DiskEventStorage.m_archivedEvents.keySet());
                                          idle = (ids.size() < left) ? 0 : idle + 1;

                                          pd.setProgress("waiting confirmation for: " + shortKey
                                                + " - " + ids.size(), waitingNum);
                                    } catch (InterruptedException e)
                                    {
                                    }
                              }

                              // ids the server never confirmed stay closed: the cache is left as is
                              if (ids.size() > 0)
                                    continue;

                              pd.setProgress("updating cache: " + shortKey, ++count);

                              // Runs only after every sent id is confirmed, and drops the key from
                              // closed storage.
                              DiskEventStorage.getClosedStorage().clean(shortKey);
                        }
                  } finally
                  {
                        try
                        {
                              pd.close();
                        } catch (Throwable t)
                        {
                        }
                  }
            }
      }

      /**
       * Deletes every stored indication of the selected groups, both closed and active, through
       * ScDeleteIndications requests.
       */
      public class DeleteIndications extends Action
      {
            private List<String> m_elements = null;

            public DeleteIndications(StructuredSelection ssel)
            {
                  super("DeleteIndications");
                  setId("DeleteIndications");
                  setText("Delete All Indications (Selected)");

                  if (ssel == null || ssel.isEmpty())
                  {
                        setEnabled(false);
                        return;
                  }

                  m_elements = new ArrayList<String>();
                  Iterator it = ssel.iterator();
                  while (it.hasNext())
                  {
                        Object o = it.next();
                        if (o != null && (o instanceof DSRow))
                        {
                              DSRow ti = (DSRow) o;
                              m_elements.add(ti.getKeyShort());
                        }
                  }
            }

            @Override
            public void run()
            {
                  if (m_elements == null || m_elements.size() == 0)
                        return;

                  // As in the other actions, the bar allows four steps per key; the title shown is
                  // the same as the archive action's.
                  ProgressDialog pd = new ProgressDialog("Archiving indications", "", 0,
                        m_elements.size() * 4);
                  pd.setBlockOnOpen(false);
                  pd.open();

                  int count = 0;

                  try
                  {
                        Iterator<String> it = m_elements.iterator();
                        while (it.hasNext())
                        {
                              String shortKey = it.next();

                              pd.setProgress("loading indications for: " + shortKey, ++count);

                              // The closed ids come first and the active ids are appended to the
                              // same list, so one set of batches covers both storages.
                              List<String> ids = DiskEventStorage.getClosedStorage().loadIDs(
                                    shortKey);
                              ids.addAll(DiskEventStorage.getActiveStorage().loadIDs(shortKey));

                              pd.setProgress("sending indications for: " + shortKey, ++count);

                              // send the ids in batches of at most 10000
                              List<String> limited10T = new ArrayList<String>(10000);
                              Iterator<String> itt2 = ids.iterator();
                              while (itt2.hasNext())
                              {
                                    String id = itt2.next();

                                    limited10T.add(id);

                                    if (limited10T.size() >= 10000)
                                    {
                                          // Unlike the close and archive actions, each batch is
                                          // sent by running an ScDeleteIndications built on the
                                          // repository instance, not through ServerClient.
                                          ScDeleteIndications sc = new ScDeleteIndications(
                                                Repository.getInstance(), limited10T
                                                      .toArray(new String[0]));
                                          sc.run();

                                          limited10T.clear();
                                    }
                              }
                              if (limited10T.size() > 0)
                              {
                                    ScDeleteIndications sc = new ScDeleteIndications(
                                          Repository.getInstance(),
                                          limited10T.toArray(new String[0]));
                                    sc.run();

                                    limited10T.clear();
                              }

                              count++;
                              final int waitingNum = count;

                              pd.setProgress("waiting confirmation for: " + shortKey + " - "
                                    + ids.size(), waitingNum);

                              // wait until every id is confirmed as archived or closed, or 60 s pass
                              // without a new confirmation
                              int idle = 0;
                              while (ids.size() > 0 && idle < 120)
                              {
                                    try
                                    {
                                          Thread.sleep(500);

                                          int left = ids.size();
                                          // A deleted id counts as confirmed when it appears among
                                          // the keys of either m_archivedEvents or m_closedEvents;
                                          // both removals happen before the size is compared with
                                          // the count from the start of the round.
                                          ids.removeAll(DiskEventStorage.m_archivedEvents.keySet());
                                          ids.removeAll(DiskEventStorage.m_closedEvents.keySet());
                                          idle = (ids.size() < left) ? 0 : idle + 1;

                                          pd.setProgress("waiting confirmation for: " + shortKey
                                                + " - " + ids.size(), waitingNum);
                                    } catch (InterruptedException e)
                                    {
                                    }
                              }

                              // ids the server never confirmed stay stored: the cache is left as is
                              if (ids.size() > 0)
                                    continue;

                              pd.setProgress("updating cache: " + shortKey, ++count);

                              // Runs only after every sent id has been confirmed, and cleans the
                              // closed and active storages for the key.
                              DiskEventStorage.getClosedStorage().clean(shortKey);
                              DiskEventStorage.getActiveStorage().clean(shortKey);
                        }
                  } finally
                  {
                        try
                        {
                              pd.close();
                        } catch (Throwable t)
                        {
                        }
                  }
            }
      }

      /**
       * Offered in every context menu, even with nothing selected; it stops the GUI client and,
       * after a pause, calls GuiClient.getInstance() again.
       */
      public class Reconnect extends Action
      {
            public Reconnect()
            {
                  super("Reconnect");
                  setId("Reconnect");
                  setText("Reload all Indications");
            }

            @Override
            public void run()
            {
                  // Stops the client before the pause, so the later getInstance() call is made on
                  // a stopped client.
                  GuiClient.getInstance().stopClient();

                  try
                  {
                        // A three-second pause on the calling thread; an interrupt only shortens
                        // it.
                        Thread.sleep(3000);
                  } catch (InterruptedException e)
                  {
                  }

                  // The return value is not used; this call is the only step after the pause.
                  GuiClient.getInstance();
            }
      }
}
