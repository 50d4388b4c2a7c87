/*
 * Builds a tab that shows similar events in three stacked panes: cluster patterns at the top, the
 * events of the selected clusters in the middle, and events that belong to no larger cluster at
 * the bottom. A ClusterProvider built on the shared event storage reports progress, cluster
 * updates and filters back to the tab. A daemon thread waits until the server is online, then
 * registers that provider for event updates and starts clustering in the current active or closed
 * mode. Each provider callback is moved onto the UI thread as a UIJob. That job refreshes the
 * three panes, the summary count, the title and the colours, and disposing the tab tears all of
 * this down.
 */
package com.britevio.boom.gui.views.sim;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.EventStorage;
import com.britevio.boom.engine.IEventProvider;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.settings.UISettings;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.MessageBrowserTab;
import com.britevio.boom.gui.views.SimilarView;
import com.britevio.boom.gui.views.actions.AcknowledgeAction;
import com.britevio.boom.gui.views.actions.ArchiveMessagesAction;
import com.britevio.boom.gui.views.actions.ReopenMessagesAction;
import com.britevio.boom.gui.views.actions.ViewFilterAction;
import com.britevio.boom.sim.ClusterProvider;
import com.britevio.boom.sim.ClusterUpdateListener;
import com.britevio.boom.sim.FilterProvider;
import com.britevio.boom.sim.ProgressListener;
import com.britevio.boom.sim.cluster.Cluster;
import com.britevio.boom.sim.cluster.ClusterElement;
import com.britevio.log.RTLogger;
import com.britevio.shared.SEvent;
import com.britevio.shared.Severity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbenchPartSite;

public class SimTab extends CTabItem implements ProgressListener, ClusterUpdateListener, FilterProvider, DisposeListener {

	/**
	 * Holds the most recently constructed tab. The key listener and menu actions pass the
	 * enclosing instance.
	 */
	private static SimTab									m_tab								= null;

	public IndicationPatternTableViewer		indicationPatternTableViewer		= null;

	private IEventProvider								m_eventStorage						= null;
	private ClusterProvider								m_clusterProvider					= null;
	private ClusterPatternProvider				m_clusterPatternProvider			= null;
	private GUIDisplayElements						m_gui								= null;
	protected Label												m_totalGroupsCountLabel				= null;

	protected Button											m_groupSeverityCheckBox				= null;
	protected ClusterPatternSorter				m_clusterPatternSorter				= null;

	private MessageBrowserTab							m_filteredGroupMessageBrowserTab	= null;
	private MessageBrowserTab							m_uniqueMessageBrowserTab			= null;

	private ClusteredIndicationTableBrowserProvider			m_indicationBrowserProvider			= null;
	private ClusteredIndicationTableBrowserProvider			m_uniqueIndicationBrowserProvider	= null;

	private ClusterPatternLabelProvider						m_clusterPatternLabelProvider		= null;

	/**
	 * True shows active events and false shows closed ones; the title, the colours, the
	 * context-menu actions and the cluster provider all read this flag.
	 */
	public boolean											m_showActive						= true;

	private ProgressDialog									m_progressDialog					= null;
	private Composite m_summaryComp = null;
	
	/**
	 * Static, so one flag is shared by every instance. It is set when a waiting thread starts and
	 * cleared only after that thread's UI job has registered the provider and switched the view
	 * without throwing. While it is set, the context menu offers just the switch action.
	 */
	private static final AtomicBoolean m_clusteringInProgress = new AtomicBoolean(false);
	private TableColumn m_clusterSeverityColumn = null;
	/**
	 * Filled by createTableColumn with the per-severity columns; the Group by Severity checkbox
	 * hides or shows them as a set.
	 */
	private List<TableColumn> m_severityColumns = new ArrayList<TableColumn>();
	/**
	 * Clusters with at least this many elements go to the pattern table and are counted in the
	 * summary. Clusters with at most one element go to the unique-messages pane instead.
	 */
	private static final int MIN_ELEMENTS_IN_CLUSTERS = 2;

	public SimTab(final CTabFolder parent, int style, String titleIfnecessary) {
		super(parent, style);
		m_tab = this;
		m_showActive = true;
		if (titleIfnecessary != null) {
			setText(titleIfnecessary);
		} else {
			setText("Similar Indications ");
		}

		checkTitle();
		m_gui = new GUIDisplayElements();
		m_eventStorage = EventStorage.getInstance();
		// The sorter and the cluster provider must exist before the pattern table is built,
		// because createSimmilarIndiTable attaches both to its viewer.
		m_clusterPatternSorter = new ClusterPatternSorter(0, SWT.DOWN);

		m_clusterProvider = new ClusterProvider(m_eventStorage);
		m_clusterProvider.addProgressListener(this);
		m_clusterProvider.setFilterProvider(this);
		m_clusterProvider.addUpdateListener(this);

		this.addDisposeListener(this);

		// The sash lays out its children in the order the three create calls below add them, so
		// the weights 35/35/30 apply to patterns, related and unique in that order.
		SashForm sash = new SashForm(parent, SWT.VERTICAL);

		// table with similar indications
		createSimmilarIndiTable(sash);

		// table with filtered related indications
		createGroupFilteredTable(sash);

		// table with all unique messages
		createUniqueMessagesTable(sash);

		sash.setWeights(new int[] { 35, 35, 30 });

		setControl(sash);

		// Clustering does not start here; it begins only once the waiting thread sees the server
		// online.
		createThreadToWaitUtilServerIsOnline();
	}
	
	private void createThreadToWaitUtilServerIsOnline() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// Marks clustering as in progress while polling, so the context menu stays
					// reduced until the first switch succeeds.
					m_clusteringInProgress.set(true);
					while (!Repository.getInstance().isServerOnline()) {
						// Ends the wait without scheduling anything if the tab is closed while the
						// server is still offline.
						if (SimTab.this.isDisposed()) {
							return;
						}
						Thread.sleep(1000L);
					}
					UIJob uij = new UIJob("Initialize Sim Tab" + System.currentTimeMillis()) {
						@Override
						public IStatus runInUIThread(IProgressMonitor monitor) {
							// The tab can be disposed between scheduling and running;
							// widgetDisposed sets m_clusterProvider to null, which this check also
							// catches.
							if (SimTab.this.isDisposed() || m_clusterProvider == null) {
								return Status.OK_STATUS;
							}
							try {
								// register cluster provider for event updates
								m_eventStorage.registerSEventUpdateLitener(m_clusterProvider);
								switchClusterViewTo(m_showActive);
								m_clusteringInProgress.set(false);
							} catch (Throwable e) {
							}
							return Status.OK_STATUS;
						}
					};
					UIJobManager.getInstance().schedule(uij);
				} catch (InterruptedException e) {
				}
			}
		});
		// A daemon thread does not keep the JVM alive if the application exits while still
		// polling.
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * Stores the mode and passes it to the cluster provider; the panes catch up when the provider
	 * later reports clustersUpdated.
	 */
	public void switchClusterViewTo(boolean active) {
		m_showActive = active;
		m_clusterProvider.setProcessActive(m_showActive);
	}
	

	private void createUniqueMessagesTable(Composite comp) {
		CTabFolder ctf = new CTabFolder(comp, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		ctf.setSimple(false);
		ctf.setBorderVisible(false);
		ctf.setBackground(BMUI.color_unknown);
		
		m_uniqueIndicationBrowserProvider = new ClusteredIndicationTableBrowserProvider();

		// The pane gets its own CTabFolder; its provider is filled in clustersUpdated with
		// clusters of at most one element.
		m_uniqueMessageBrowserTab = new MessageBrowserTab(SimilarView.getInstance().getSite(), ctf, 0, 1,
				"Unique ", true, m_uniqueIndicationBrowserProvider, EventStorage.getInstance(),
				MessageBrowserTab.SIM_TAB, null);
		ctf.setSelection(m_uniqueMessageBrowserTab);
	}

	/**
	 * This table contains the indications of the clusters selected in the pattern table
	 * 
	 * @param comp
	 */
	private void createGroupFilteredTable(Composite comp) {
		CTabFolder ctf = new CTabFolder(comp, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		ctf.setSimple(false);
		ctf.setBorderVisible(false);
		ctf.setBackground(BMUI.color_unknown);
		
		m_indicationBrowserProvider = new ClusteredIndicationTableBrowserProvider();

		// The related-indications pane shows whatever clusters setTableSelection pushes in from
		// the pattern table's selection.
		m_filteredGroupMessageBrowserTab = new MessageBrowserTab(SimilarView.getInstance().getSite(), ctf, 0, 1,
				"Related Indications ", true, m_indicationBrowserProvider, EventStorage.getInstance(),
				MessageBrowserTab.SIM_TAB, null);
		ctf.setSelection(m_filteredGroupMessageBrowserTab);

	}

	public void createSimmilarIndiTable(Composite parent) {
		
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1,false);
		gl.marginWidth=0;
		gl.marginHeight=0;
		comp.setLayout(gl);
		comp.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,2,1));
		
		m_groupSeverityCheckBox = m_gui.addCheckbox(comp, null, " Group by Severity", true, 1, 1, 5, null);
		((GridData)m_groupSeverityCheckBox.getLayoutData()).horizontalIndent = 5;
		m_groupSeverityCheckBox.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The provider is told first, then the columns are swapped. Checked hides each
				// per-severity column (width 0, not resizable) and shows the single Severity
				// column at 50. Unchecked does the reverse.
				m_clusterProvider.setGroupBySeverity(m_groupSeverityCheckBox.getSelection());
				
				if (m_groupSeverityCheckBox.getSelection()) {
					for (TableColumn column: m_severityColumns) {
						column.setWidth(0);
						column.setResizable(false);
					}
					m_clusterSeverityColumn.setWidth(50);
					m_clusterSeverityColumn.setResizable(true);
				} else {
					for (TableColumn column: m_severityColumns) {
						column.setWidth(50);
						column.setResizable(true);
					}
					m_clusterSeverityColumn.setWidth(0);
					m_clusterSeverityColumn.setResizable(false);
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// table with simmilar indications

		Table tbl = new Table(comp, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.VIRTUAL);

		tbl.setHeaderVisible(true);
		tbl.setLinesVisible(true);
		m_clusterPatternLabelProvider = new ClusterPatternLabelProvider();

		// fixed columns, created directly here
		this.createTableColumn(tbl, ClusterTableColumnConstants.COUNT_COLUMN_INDEX, "Count", 75, groupPatternSortListener);
		// Kept in a field so the checkbox listener can show or hide this column; it starts 20
		// wide.
		m_clusterSeverityColumn = this.createTableColumn(tbl, ClusterTableColumnConstants.GROUP_SEVERITY_COLUMN_INDEX, "Severity", 20, groupPatternSortListener);
		
		// columns for each severity that will be disabled or enabled, depending if groupBySeverity is checked or not
		this.createTableColumn(tbl, ClusterTableColumnConstants.SEVERITY_UNKNOWN_STR_COLUMN_INDEX, null, 0, groupPatternSortListener);
		this.createTableColumn(tbl, ClusterTableColumnConstants.SEVERITY_NORMAL_STR_COLUMN_INDEX, null, 0, groupPatternSortListener);
		this.createTableColumn(tbl, ClusterTableColumnConstants.SEVERITY_WARNING_STR_COLUMN_INDEX, null, 0, groupPatternSortListener);
		this.createTableColumn(tbl, ClusterTableColumnConstants.SEVERITY_MINOR_STR_COLUMN_INDEX, null, 0, groupPatternSortListener);
		this.createTableColumn(tbl, ClusterTableColumnConstants.SEVERITY_MAJOR_STR_COLUMN_INDEX, null, 0, groupPatternSortListener);
		this.createTableColumn(tbl, ClusterTableColumnConstants.SEVERITY_CRITICAL_STR_COLUMN_INDEX, null, 0, groupPatternSortListener);
		
		this.createTableColumn(tbl, ClusterTableColumnConstants.DUPLICATES_COLUMN_INDEX, "Duplicates", 50, groupPatternSortListener);
		this.createTableColumn(tbl, ClusterTableColumnConstants.DISTINCT_AGENTS_COLUMN_INDEX, "Distinct Agents", 50, groupPatternSortListener);
		this.createTableColumn(tbl, ClusterTableColumnConstants.MIN_SERVER_TIME_COLUMN_INDEX, "Min Server Time", 150, groupPatternSortListener);
		this.createTableColumn(tbl, ClusterTableColumnConstants.MAX_SERVER_TIME_COLUMN_INDEX, "Max Server Time", 150, groupPatternSortListener);
		this.createTableColumn(tbl, ClusterTableColumnConstants.PATTERN_COLUMN_INDEX, "Pattern", 1500, groupPatternSortListener);
		GridData data0 = new GridData(SWT.FILL, SWT.FILL, true, true);
		data0.heightHint = 450;
		tbl.setLayoutData(data0);
		m_clusterPatternProvider = new ClusterPatternProvider();

		indicationPatternTableViewer = new IndicationPatternTableViewer(tbl);
		// Hash lookup speeds up finding rows by element; this relies on Cluster's equals and
		// hashCode.
		indicationPatternTableViewer.setUseHashlookup(true);
		indicationPatternTableViewer.setSorter(m_clusterPatternSorter);
		// The cluster provider is notified when the viewer's filters change.
		indicationPatternTableViewer.addFilterChangeListener(m_clusterProvider);
		indicationPatternTableViewer.setContentProvider(m_clusterPatternProvider);
		indicationPatternTableViewer.setLabelProvider(m_clusterPatternLabelProvider);
		
		indicationPatternTableViewer.getControl().addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
				// A plain s or S key press (Ctrl not held) builds and runs the same
				// ViewActiveMessagesAction that the context menu lists first, with the current
				// mode.
				if ((e.character == 's' || e.character == 'S') && (e.stateMask & SWT.CTRL) == 0) {
					ViewActiveMessagesAction switchAction = new ViewActiveMessagesAction(SimTab.this,
							indicationPatternTableViewer, m_showActive);
					switchAction.run();
				}
			}
		});

		indicationPatternTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {

				// Every selection change replaces the related pane's input with the selected
				// clusters.
				StructuredSelection ssel = (StructuredSelection) indicationPatternTableViewer.getSelection();

				setTableSelection(ssel);
			}
		});

		// Input is not set yet; clustersUpdated supplies the cluster list later.
		indicationPatternTableViewer.refresh();

		createSummary(comp);
		
		createContentMenu();

	}
	
	/**
	 * Returns the created column. Its index is stored as data under ColumnIndex, which the sort
	 * listener reads back to configure the sorter.
	 */
	private TableColumn createTableColumn(Table tbl, int columnIndex, String name, int width, Listener groupPatternSortListener) {
		TableColumn column = new TableColumn(tbl, SWT.LEFT, columnIndex);
		// For a column in the severity index range, the severity used is the column index minus 2.
		// For example, a column at index 5 takes the image and name for severity 3, and the null
		// name passed in is overwritten.
		if (columnIndex >= ClusterTableColumnConstants.SEVERITY_UNKNOWN_STR_COLUMN_INDEX &&  columnIndex <= ClusterTableColumnConstants.SEVERITY_CRITICAL_STR_COLUMN_INDEX) {
			m_severityColumns.add(column);
			Image image = m_clusterPatternLabelProvider.getSeverityImage(columnIndex - 2);
			column.setImage(image);
			name = Severity.getSeverity(columnIndex - 2);
		}
		column.setData("COL_DEFAULT_NAME", name);
		column.setData("ColumnIndex", Integer.valueOf(columnIndex));
		column.setText(name);
		column.setToolTipText(name);
		column.setWidth(width);
		column.addListener(SWT.Selection, groupPatternSortListener);
		column.setMoveable(true);
		// Zero-width columns cannot be resized, so a user cannot drag a hidden severity column
		// back into view.
		column.setResizable(width>0);
		
		return column;
	}
	
	public void createSummary(Composite parent) {
		
		// Only the first call builds the composite, and it needs a real parent. Later calls, such
		// as createSummary(null) from clustersUpdated, only update the label.
		if(m_summaryComp==null) {
			m_summaryComp = new Composite(parent, SWT.NONE);
			GridLayout gl = new GridLayout(2,false);
			gl.marginHeight = 0;
			gl.marginBottom = 5;
			m_summaryComp.setLayout(gl);
			m_summaryComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			m_totalGroupsCountLabel = new Label(m_summaryComp,SWT.NONE);
			m_totalGroupsCountLabel.setLayoutData(new GridData());
		}

		int count = 0;
		if (m_clusterProvider != null) {
			// Stays 0 once widgetDisposed has set the provider to null, so the label reads Total:
			// 0 instead of failing.
			count = m_clusterProvider.getClusterCountWithMinXElements(MIN_ELEMENTS_IN_CLUSTERS);
		}

		m_totalGroupsCountLabel.setText("Total:  " + count);
		
		
		m_summaryComp.pack();
	}

	public Listener groupPatternSortListener = new Listener() {
		public void handleEvent(Event e) {
			// Sorting can be turned off in the settings, and then header clicks are ignored.
			if (!UISettings.getInstance().IB_canSortTable()) {
				return;
			}

			// determine new sort column and direction
			if (e.type == SWT.Selection) {
				TableColumn sortColumn = indicationPatternTableViewer.getTable().getSortColumn();
				TableColumn currentColumn = (TableColumn) e.widget;
				int dir = indicationPatternTableViewer.getTable().getSortDirection();
				if (sortColumn == currentColumn) {
					// Clicking the current sort column flips the direction (UP becomes DOWN, DOWN
					// becomes UP). Clicking any other column makes it the sort column and always
					// starts at UP.
					dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
				} else {
					indicationPatternTableViewer.getTable().setSortColumn(currentColumn);
					dir = SWT.UP;
				}
				// sort the data based on column and direction
				Integer columnIndex = (Integer) currentColumn.getData("ColumnIndex");

				m_clusterPatternSorter.setConfig(columnIndex.intValue(), dir);

				// update data displayed in table
				indicationPatternTableViewer.getTable().setSortDirection(dir);

				// setSorter re-sorts on its own when the sorter changes; otherwise the same sorter
				// needs an explicit refresh to apply its new configuration.
				if (indicationPatternTableViewer.getSorter() != m_clusterPatternSorter) {
					indicationPatternTableViewer.setSorter(m_clusterPatternSorter);
				} else {
					indicationPatternTableViewer.refresh(true, false);
				}

				UISettings.getInstance().storeAndReload();
			}
		}
	};

	public void createContentMenu() {
		try {

			MenuManager menuMgr = new MenuManager("#PopupMenu");
			// The menu is created and registered with the site first; remove-all-when-shown is
			// switched on after that so the listener rebuilds the items on every opening.
			menuMgr.setRemoveAllWhenShown(false);
			Menu menu = menuMgr.createContextMenu(this.indicationPatternTableViewer.getControl());
			indicationPatternTableViewer.getControl().setMenu(menu);
			// register the context menu with the site
			IWorkbenchPartSite site = SimilarView.getInstance().getSite();
			site.registerContextMenu(menuMgr, indicationPatternTableViewer);

			// rebuild the menu each time it is shown
			menuMgr.setRemoveAllWhenShown(true);
			menuMgr.addMenuListener(new IMenuListener() {

				public void menuAboutToShow(IMenuManager manager) {
					try {

						ViewActiveMessagesAction switchAction = new ViewActiveMessagesAction(SimTab.this,
								indicationPatternTableViewer, m_showActive);
						switchAction.setEnabled(true);
						manager.add(switchAction);
						
						if (!m_clusteringInProgress.get()) { // no sub menu items if the the clusterer is currently on
							// selections are based on the table row items only!
							StructuredSelection ssel = (StructuredSelection) indicationPatternTableViewer.getSelection();

							// Collects the events of every element of every selected cluster,
							// using each cluster's element copy. A selection of three clusters
							// with 4, 2 and 5 elements gives 11 events.
							List<SEvent> events = new ArrayList<SEvent>();
							
							Iterator<Cluster> iterator = ssel.iterator();
							while (iterator.hasNext()) {
								Cluster cluster = iterator.next();
								List<ClusterElement> elements = cluster.getElementsCopy();
								for (ClusterElement element: elements) {
									events.add(element.getEvent());
								}
							}
							if (events.size()>0) {
								manager.add(new Separator());
								
								// Active mode offers acknowledge and archive; closed mode offers
								// archive and reopen. Each action gets a fresh iterator because
								// one iterator can be walked only once.
								if (m_showActive) {
									manager.add(new AcknowledgeAction(m_filteredGroupMessageBrowserTab.tableViewer,
											events.iterator(), isOutage()));
									manager.add(new ArchiveMessagesAction(null, m_filteredGroupMessageBrowserTab.tableViewer,
											events.iterator(), isOutage()));
								} else {
									manager.add(new ArchiveMessagesAction(null, m_filteredGroupMessageBrowserTab.tableViewer,
											events.iterator(), isOutage()));
									manager.add(new ReopenMessagesAction(null, m_filteredGroupMessageBrowserTab.tableViewer,
											events.iterator(), isOutage()));
								}
							}
							
							manager.add(new Separator());

							// create new filter menu item
							ViewFilterAction newFilterAction = new ViewFilterAction(SimTab.this,
									m_filteredGroupMessageBrowserTab,
									indicationPatternTableViewer, null, null, false, getText());
							manager.add(newFilterAction);

							// get a list of all filter
							Iterator<EventFilter> it = ViewFilterAction.getActiveFiltersIterator(indicationPatternTableViewer);

							// create filter menu item for each current
							// filter
							while (it.hasNext()) {
								EventFilter ef = it.next();
								ViewFilterAction action = new ViewFilterAction(SimTab.this, m_filteredGroupMessageBrowserTab,
										indicationPatternTableViewer, ef, ef.getLabelOrName(), ef.m_isActive, SimTab.this
												.getText());
								manager.add(action);
							}
						}
					} catch (RuntimeException e) {
						// enabling contexmenus can raise unpredictable error
						// situations
						RTLogger.print(4, "", e);
					}
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void checkTitle() {
		try {
			String title = getText();
			// Removing both markers before appending keeps them from piling up. Similar
			// Indications [Active] in closed mode becomes Similar Indications [Closed].
			title = title.replace("[Active]", "");
			title = title.replace("[Closed]", "");

			if (m_showActive) {
				title += "[Active]";
			} else {
				title += "[Closed]";
			}
			setText(title);
			setFont(BMUI.font_arial8_bold);
			// In the constructor this runs before the viewer exists, so this check throws and is
			// swallowed. The title and font are already set by then, but the filter image is not.
			if (indicationPatternTableViewer.getFilters() != null
					&& indicationPatternTableViewer.getFilters().length > 0) {
				setImage(BMUI.IMAGE_FILTERED);
			} else {
				setImage(null);
			}
		} catch (Throwable e) {
			// may be not initialized yet, no issue
		}

	}

	
	public void setColors() {
		if (indicationPatternTableViewer == null || indicationPatternTableViewer.getTable() == null
				|| indicationPatternTableViewer.getTable().isDisposed()) {
			return;
		} else {
			
			
			// Index 0 asks the settings for the normal background, once for active and once for
			// closed; the current mode picks which one is applied.
			Color bgColor_tableNormalActive = UISettings.getInstance().getIB_BackgroundColors(0, true);
			Color bgColor_tableNormalClosed = UISettings.getInstance().getIB_BackgroundColors(0, false);
			
			if (m_showActive) {
				indicationPatternTableViewer.getTable().setBackground(bgColor_tableNormalActive);
			} else {
				indicationPatternTableViewer.getTable().setBackground(bgColor_tableNormalClosed);
			}

			indicationPatternTableViewer.getTable().setForeground(BMUI.color_black);
		}
	}

	public void taskStarted(final String taskName, final int maxValue) {
		UIJob uij = new UIJob("Create progress bar: " + taskName + " " + System.nanoTime()) {
			@Override
			public IStatus runInUIThread(final IProgressMonitor monitor) {
				try {
					// Any dialog still open from an earlier task is closed first, so only one
					// progress dialog is tracked at a time.
					if (m_progressDialog != null && m_progressDialog.getShell() != null
							&& m_progressDialog.getShell().isDisposed() == false) {
						m_progressDialog.close();
						m_progressDialog = null;
					}

					m_progressDialog = new ProgressDialog(taskName, "Processing...", 0, maxValue);
					// Non-blocking open lets this UI job return while the dialog stays visible.
					m_progressDialog.setBlockOnOpen(false);
					m_progressDialog.open();
					
				} catch (Throwable e) {
				}
				return Status.OK_STATUS;
			}
		};
		UIJobManager.getInstance().schedule(uij);
	}

	public void progressMade(final String taskName, final int currentValue, final int maxValue) {
		UIJob uij = new UIJob("Update progress bar: " + taskName) {
			@Override
			public IStatus runInUIThread(final IProgressMonitor monitor) {
				try {
					// Updates arriving while no dialog is open are dropped.
					if (m_progressDialog != null && m_progressDialog.getShell() != null
							&& m_progressDialog.getShell().isDisposed() == false) {

						m_progressDialog.setProgress(taskName, currentValue);
					}
				} catch (Throwable e) {
				}
				return Status.OK_STATUS;
			}
		};
		UIJobManager.getInstance().schedule(uij);
	}

	public void taskFinished(final String taskName) {
		UIJob uij = new UIJob("Dispose progress bar" + taskName + " " + System.nanoTime()) {
			@Override
			public IStatus runInUIThread(final IProgressMonitor monitor) {
				try {
					if (m_progressDialog != null && m_progressDialog.getShell() != null
							&& m_progressDialog.getShell().isDisposed() == false) {
						m_progressDialog.close();
						m_progressDialog = null;
					}
				} catch (Throwable e) {
				}
				return Status.OK_STATUS;
			}
		};
		UIJobManager.getInstance().schedule(uij);

	}

	public void clustersUpdated() {
		UIJob uij = new UIJob("Refresh clusters view") {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				try {
					// Both message providers first get the current mode so their panes' titles and
					// colours match the pattern table.
					m_indicationBrowserProvider.setShowActive(m_showActive);
					m_filteredGroupMessageBrowserTab.checkTitle();
					m_filteredGroupMessageBrowserTab.setColors();
					
					m_uniqueIndicationBrowserProvider.setShowActive(m_showActive);
					m_uniqueMessageBrowserTab.checkTitle();
					m_uniqueMessageBrowserTab.setColors();
					
					createSummary(null);
					
					checkTitle();
					
					setColors();

					// Resetting the input from the provider replaces the whole row set with the
					// current clusters of two or more elements.
					indicationPatternTableViewer.setInput(m_clusterProvider.getClustersWithMinXElements(MIN_ELEMENTS_IN_CLUSTERS));

					m_filteredGroupMessageBrowserTab.tableViewer.refresh();
					
					// The selection is read after the new input is set, so the related pane's
					// provider gets the clusters still selected in the refreshed table.
					StructuredSelection ssel = (StructuredSelection) indicationPatternTableViewer.getSelection();
					m_indicationBrowserProvider.setSelected(ssel.toList());
					
					// Clusters of at most one element are both the selection and the input of the
					// unique pane, so the whole set is shown.
					List<Cluster> uniqueClusters = m_clusterProvider.getClustersWithMaxXElements(1);
					m_uniqueIndicationBrowserProvider.setSelected(uniqueClusters);
					m_uniqueMessageBrowserTab.tableViewer.setInput(uniqueClusters);

					m_filteredGroupMessageBrowserTab.createSummary();
					m_uniqueMessageBrowserTab.createSummary();
					// Called a second time at the end, after the new input, so the count reflects
					// this update.
					createSummary(null);

				} catch (Throwable e) {
					RTLogger.print(4, "", e);
				}
				return Status.OK_STATUS;
			}
		};
		
		try {
			UIJobManager.getInstance().schedule(uij);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
	}

	/**
	 * Push ssel contents to messages table
	 * 
	 * @param ssel
	 */
	public void setTableSelection(StructuredSelection ssel) {
			// The same list goes to the pane's input and to its provider's selection, and the
			// pane's summary is rebuilt afterwards.
			this.m_filteredGroupMessageBrowserTab.tableViewer.setInput(ssel.toList());
			this.m_indicationBrowserProvider.setSelected(ssel.toList());
			this.m_filteredGroupMessageBrowserTab.createSummary();
	}
	
	/**
	 * Delegates to ViewFilterAction on the pattern viewer, the same source the context menu uses
	 * for its filter items.
	 */
	public Iterator<EventFilter> getActiveFiltersIterator() {
		return ViewFilterAction.getActiveFiltersIterator(indicationPatternTableViewer);
	}


	public TableViewer getTableViewerMessageBrowser() {
		return indicationPatternTableViewer;
	}

	public TableViewer getTableViewerGroupFiltered() {
		return m_filteredGroupMessageBrowserTab.getTableViewer();
	}

	public TableViewer getTableViewerUniqueMessages() {
		return m_uniqueMessageBrowserTab.getTableViewer();
	}

	public void widgetDisposed(DisposeEvent e) {
		// Unregistered first so the storage stops calling the provider while the panes below are
		// torn down.
		m_eventStorage.unregisterSEventUpdateLitener(m_clusterProvider);
		// Each step has its own try block so a failure in one does not skip the others.
		try {
			m_filteredGroupMessageBrowserTab.dispose();
		} catch (Throwable e1) {
		}
		try {
			m_uniqueMessageBrowserTab.dispose();
		} catch (Throwable e1) {
		}
		try {
			m_uniqueIndicationBrowserProvider.dispose();
		} catch (Throwable e1) {
		}
		
		try {
			indicationPatternTableViewer.resetFilters();
		} catch (Throwable e1) {
		}
		try {
			indicationPatternTableViewer.getTable().dispose();
		} catch (Throwable e1) {
		}
		try {
			m_clusterProvider.dispose();
		} catch (Throwable e1) {
		}
		// Nulling the provider lets a pending initialisation job and later createSummary calls see
		// that the tab is gone.
		m_clusterProvider = null;
		try {
			getControl().dispose();
		} catch (Throwable e1) {
		}
		try {
			dispose();
		} catch (Throwable e1) {
		}
		
		// Closes any progress dialog left open by a task that was still running when the tab
		// closed.
		taskFinished("Dispose");
	}

	private class ClusterPatternProvider implements IStructuredContentProvider {

		public void dispose() {

		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		}

		public Object[] getElements(Object inputElement) {
			Object[] res = null;

			// Only a List input yields rows; any other input, including null, returns null.
			if (inputElement != null && inputElement instanceof List) {
				List list = (List) inputElement;
				res = list.toArray();
			}

			return res;
		}
	}
	
	/**
	 * checks if the event storage is of the outage type
	 * 
	 * @return
	 */
	public boolean isOutage() {
		// The doc comment above treats storage type 1 as the outage type; a null storage counts as
		// not outage.
		if(m_eventStorage!=null && m_eventStorage.getType()==1) {
			return true;
		}
		return false;
	}
}
