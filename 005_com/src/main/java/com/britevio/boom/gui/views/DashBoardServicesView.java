/*
 * Shows every service from the shared ServiceDashBoardProvider as a clickable tile in a wrapping
 * row inside a vertical scroller, with a button bar below for adding, uploading, downloading,
 * switching and deleting role-specific dashboard configurations. createPartControl builds the
 * widgets once after checking the user's rights for VIEW_ID, then refresh disposes and rebuilds
 * the tiles from the provider's map. The view registers itself with the provider as an
 * IRefreshable and unregisters in dispose. Pressing a tile sets a StructuredSelection holding its
 * ServiceDashBoard; setSelection marks the service objects, repaints and notifies listeners, and
 * the context-menu actions then read getSelection.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServiceDashBoard;
import com.britevio.boom.engine.ServiceDashBoardProvider;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.EventFilterServiceDialog;
import com.britevio.boom.gui.dialogs.IRefreshable;
import com.britevio.boom.gui.dialogs.SelectDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.ShowSimpleDialog;
import com.britevio.boom.gui.utils.BLabelServiceController;
import com.britevio.boom.gui.utils.BLabelServiceOverview;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.actions.AddServiceAction;
import com.britevio.shared.UserRight;
import com.britevio.shared.UserRole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.part.ViewPart;

public class DashBoardServicesView extends ViewPart implements MouseListener,
		IRefreshable, SelectionListener, ISelectionProvider {

	/**
	 * Label text shown whenever no role-specific configuration is loaded.
	 */
	private static final String GLOBAL = "GLOBAL";

	/**
	 * Used to find and hide this view on the page and as the plugin id in logged statuses.
	 */
	public static final String ID = "com.britevio.boom.gui.views.dashboardcustomerview";

	private static DashBoardServicesView m_instance = null;

	/**
	 * Set only when the rights check passes; stopDashboard disposes all of its children.
	 */
	private Composite parent = null;

	private ScrolledComposite m_sc = null;

	/**
	 * Key passed to Repository.getRights to decide whether the view may be shown and which buttons
	 * work.
	 */
	public static int VIEW_ID = 2001;

	/**
	 * widgetSelected reads the clicked button's data as a String and matches it against these
	 * keys.
	 */
	private static String ADD_BUTTON = "ADD_BUTTON";

	private static String UPLOAD_BUTTON = "UPLOAD_BUTTON";

	private static String DOWNLOAD_BUTTON = "DOWNLOAD_BUTTON";

	private static String DOWNLOAD_FOR_ROLE_BUTTON = "DOWNLOAD_FOR_ROLE_BUTTON";

	private static String DELETE_FOR_ROLE_BUTTON = "DELETE_FOR_ROLE_BUTTON";
	
	/**
	 * Duplicates are rejected on add, and refresh clears the whole list, so listeners must
	 * register again after each refresh.
	 */
	private List<ISelectionChangedListener> m_selectionListeners = new ArrayList<ISelectionChangedListener>();

	/**
	 * Null means nothing is selected; getSelection returns this as is, so every caller checks for
	 * null.
	 */
	private ISelection m_selected = null;

	/**
	 * Static and keyed by service ID so Edit reactivates an already open dialog instead of opening
	 * a second one for the same service.
	 */
	public static HashMap<String, EventFilterServiceDialog> m_openEFSDialogs = new HashMap<String, EventFilterServiceDialog>();

	private Label m_currentURLabel;

	/**
	 * Fetched once when the view object is constructed; all later calls go to this same provider.
	 */
	private ServiceDashBoardProvider m_serviceProvider = Repository
			.getInstance().getServiceDashBoardProvider();

	public static DashBoardServicesView getInstance() {
		return m_instance;
	}

	public DashBoardServicesView() {
		// Each new view replaces the static instance, so getInstance returns the latest one, or
		// null before any view is built and after it is closed.
		m_instance = this;
	}

	/**
	 * With rights at or below DISABLED only a notice and a Close button are built and the method
	 * returns early, leaving parent, m_sc and mainComp null.
	 */
	public void createPartControl(final Composite parent) {

		if (Repository.getInstance().getRights(VIEW_ID) <= UserRight.DISABLED) {
			parent.setLayout(new GridLayout(2, false));
			Label l = new Label(parent, SWT.NONE);
			l.setText(" Insufficient rights.");
			l.setForeground(BMUI.color_critical);
			Button close = new Button(parent, SWT.PUSH);
			close.setText("Close");
			close.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {

				}

				public void widgetSelected(SelectionEvent e) {
					getSite().getPage().hideView(
							getSite().getPage().findView(ID));
				}

			});

			// Besides the Close button, a job on the UI job manager hides the view on its own.
			UIJob uiJob = new UIJob("Close View" + ID) {
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {

					getSite().getPage()
							.hideView(getSite().getPage().findView(ID));

					return Status.OK_STATUS;
				}
			};
			Repository.getUIJobManager().schedule(uiJob);

			return;
		}

		// Kept for stopDashboard and as the shell owner for dialogs.
		this.parent = parent;

		Composite compositeInView = new Composite(parent, SWT.NONE);
		compositeInView.setLayout(new GridLayout());
		compositeInView.setBackground(BMUI.color_white);

		// Only vertical scrolling; expanding horizontally makes the content follow the scroller
		// width, and the resize listener below recomputes the minimum height for that width so
		// tiles rewrap.
		m_sc = new ScrolledComposite(compositeInView, SWT.V_SCROLL);
		m_sc.setAlwaysShowScrollBars(false);
		m_sc.setExpandHorizontal(true);
		m_sc.setExpandVertical(true);

		GridLayout gridLayout = new GridLayout(1, false);
		m_sc.setLayout(gridLayout);
		GridData gd_m_sc = new GridData(SWT.FILL, SWT.FILL, true, true);
		m_sc.setLayoutData(gd_m_sc);

		// mainComp must exist before it is set as the scroller content further down.
		createMainComponent();

		GUIDisplayElements gui = new GUIDisplayElements();

		/* Just a line */
		{
			Composite compLine = new Composite(compositeInView, SWT.NONE);
			GridLayout gl = new GridLayout(1, false);
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			compLine.setLayout(gl);
			compLine.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,
					false, 1, 1));

			Label line = new Label(compLine, 259);
			line.setForeground(BMUI.color_darkGrey2);
			line.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,
					false, 2, 1));
		}
		/* Just a line */

		/* Just Buttons */
		{
			Composite btnComp = new Composite(compositeInView, SWT.NONE);
			GridLayout gl = new GridLayout(6, false);
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			btnComp.setLayout(gl);
			btnComp.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false,
					false, 1, 1));

			Button add_btn = gui.addButton(btnComp, ADD_BUTTON, "Add Service",
					true, this);
			// Add and Upload are enabled only while the provider allows local changes.
			add_btn.setEnabled(m_serviceProvider.isLocalChangesAllowed());
			add_btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,
					false));

			Button upload_btn = gui.addButton(btnComp, UPLOAD_BUTTON,
					"Upload to Server", true, this);
			upload_btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP,
					true, false));
			upload_btn.setEnabled(m_serviceProvider.isLocalChangesAllowed());

			int rights = Repository.getInstance().getRights(VIEW_ID);
			
			// For example, a right value between UNKNOWN and OWNER, exclusive, disables Upload
			// even when local changes are allowed.
			if ((rights > UserRight.UNKNOWN) && (rights < UserRight.OWNER)) {
				upload_btn.setEnabled(false);
			}

			Button download_btn = gui.addButton(btnComp, DOWNLOAD_BUTTON,
					"Download from Server", true, this);
			download_btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP,
					true, false));

			Button download_FU_btn = gui.addButton(btnComp,
					DOWNLOAD_FOR_ROLE_BUTTON, "Switch ...", true, this);
			download_FU_btn.setLayoutData(new GridData(SWT.FILL,
					SWT.TOP, true, false));
			download_FU_btn
					.setToolTipText("Load UserRole-specific dashboard configuration");

			// Kept as a field because refresh enables it only when a role-specific configuration
			// is current.
			m_delete_FU_btn = gui.addButton(btnComp, DELETE_FOR_ROLE_BUTTON,
					"Delete ...", false, this);
			m_delete_FU_btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP,
					true, false));
			m_delete_FU_btn
					.setToolTipText("Delete UserRole-specific dashborad configuration");

			m_currentURLabel = new Label(btnComp, SWT.NONE);
			m_currentURLabel.setText(GLOBAL);

			// Role switching is only offered with full rights
			if (rights != UserRight.OWNER) {
				download_FU_btn.setVisible(false);
				m_currentURLabel.setVisible(false);
			}
		}
		/* Just Buttons */

		m_sc.setContent(mainComp);
		m_sc.addControlListener(new ControlAdapter() {

			// Passing the client width with no height hint gives the height the wrapped rows need
			// at that width.
			@Override
			public void controlResized(final ControlEvent e) {
				Rectangle r = m_sc.getClientArea();
				m_sc.setMinSize(mainComp.computeSize(r.width, -1));
			}

		});

		// Builds the first set of tiles before the view becomes the site's selection provider.
		refresh();

		IWorkbenchPartSite part = getSite();
		part.setSelectionProvider(this);

		m_serviceProvider.addRefreshable(this);
	}

	private Composite mainComp;
	private Button m_delete_FU_btn;

	/**
	 * Reuses mainComp while it is alive and otherwise creates it inside m_sc, so m_sc must already
	 * exist.
	 */
	private void createMainComponent() {
		if ((mainComp == null) || mainComp.isDisposed()) {
			mainComp = new Composite(m_sc, SWT.NONE);
		}
		mainComp.setBackground(BMUI.color_white);
	}

	public void startDashBoard() {
		refresh();
	}

	/**
	 * Disposes the entire view content, not just the tiles, and ignores any error; clearing the
	 * selection afterwards also resets every service's selected flag and notifies listeners with
	 * an empty selection.
	 */
	public void stopDashboard() {
		try {
			Control[] children = parent.getChildren();
			for (int i = 0; i < children.length; i++) {
				children[i].dispose();
			}
		} catch (Throwable e) {
		}
		setSelection(null);
	}

	/**
	 * Becomes false once stopDashboard or closing the view has disposed the scroller.
	 */
	public boolean isVisible() {
		return !m_sc.isDisposed();
	}

	/**
	 * Disposes all tiles, rebuilds them from the provider and resets the role label and delete
	 * button. Failures are logged unless m_sc is disposed; in that case a RuntimeException
	 * reports the dead widget.
	 */
	public void refresh() {
		try {
			if ((m_sc != null) && !m_sc.isDisposed()) {
				m_sc.getVerticalBar().getThumb();
				m_sc.getVerticalBar().getSelection();
			}
			if ((mainComp != null) && !mainComp.isDisposed()) {
				// Only the tiles are disposed; mainComp itself stays, so it remains the scroller's
				// content.
				Control[] children = mainComp.getChildren();
				for (Control control : children) {
					control.dispose();
				}
			} else {
				createMainComponent();
			}
			createMainComponent();
			m_selectionListeners.clear();
			dataLoaded();
			m_delete_FU_btn.setEnabled(false);
			// A null role ID stands for the global configuration.
			if (m_serviceProvider.getCurrentUserRole() == null) {
				m_currentURLabel.setText(GLOBAL);
			} else {
				UserRole ur = Repository.getInstance().getUserManager()
						.getRoleByID(m_serviceProvider.getCurrentUserRole());
				// If the role ID is unknown to the user manager, the label keeps its previous text
				// and Delete stays disabled.
				if (ur != null) {
					m_currentURLabel.setText("Current UserRole: "
							+ ur.getName());
					// The label's grandparent is compositeInView; laying it out again lets a
					// longer role name fit.
					m_currentURLabel.getParent().getParent()
							.layout(true, true);
					m_delete_FU_btn.setEnabled(true);
				}
			}

		} catch (Throwable e) {
			if ((m_sc != null) && m_sc.isDisposed()) {
				throw new RuntimeException("Widget disposed");
			}
			Activator.getDefault().getLog().log(
					new Status(IStatus.ERROR, ID, "Dashboard refresh failed", e));
		}
	}

	/**
	 * Copies the map's values and sorts them by ServiceDashBoard's natural ordering, so tile order
	 * does not depend on map iteration order. The RowLayout is set after the tiles exist, then the
	 * scroller's minimum size is updated for the current width.
	 */
	private void dataLoaded() {
		Map<String, ServiceDashBoard> map = m_serviceProvider.getServices();
		List<ServiceDashBoard> services = new ArrayList<ServiceDashBoard>(
				map.values());
		Collections.sort(services);

		Iterator<ServiceDashBoard> it = services.iterator();

		ServiceDashBoard serv = null;
		while (it.hasNext()) {
			serv = it.next();
			createServiceCompositeOverview(mainComp, serv);
		}

		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
		layout.wrap = true;
		mainComp.setLayout(layout);
		mainComp.pack();

		Point computeSize = mainComp.computeSize(-1, -1, true);
		computeSize.y += 40;

		Rectangle r = m_sc.getClientArea();
		m_sc.setMinSize(mainComp.computeSize(r.width, -1));
	}

	/**
	 * Each tile resets the static scale shared by all tiles to 1, gets this view as mouse listener
	 * and its own context menu.
	 */
	private void createServiceCompositeOverview(Composite parent,
			ServiceDashBoard service) {

		BLabelServiceOverview cl = new BLabelServiceOverview(parent, SWT.NONE, service);
		BLabelServiceOverview.m_scale = 1f;
		
		cl.setBackground(BMUI.color_critical);
		cl.addMouseListener(this);

		createContentMenu(cl);
	}

	public void setFocus() {

	}

	@Override
	public void dispose() {
		// Unregisters from the provider first so it no longer calls back into this view, and
		// clears the static instance only if no newer view has replaced it.
		m_serviceProvider.removeRefreshable(this);
		if (m_instance == this)
			m_instance = null;
		stopDashboard();
		super.dispose();
	}

	/**
	 * Opens the messages of the double-clicked tile's service.
	 */
	public void mouseDoubleClick(MouseEvent e) {
		if (e.getSource() instanceof BLabelServiceOverview) {
			BLabelServiceOverview labelServiceOverview = (BLabelServiceOverview) e.getSource();

			MessagesView.showMessages(labelServiceOverview.getService());
		}

	}

	/**
	 * Selects the pressed tile's service, so the context-menu actions, which read getSelection,
	 * work on the last pressed tile.
	 */
	public void mouseDown(MouseEvent e) {
		if (e.getSource() instanceof BLabelServiceOverview) {
			BLabelServiceOverview labelServiceOverview = (BLabelServiceOverview) e.getSource();
			ServiceDashBoard sdb = labelServiceOverview.getService();
			ISelection selected = new StructuredSelection(sdb);
			setSelection(selected);
		}

	}

	public void mouseUp(MouseEvent e) {

	}

	public void widgetDefaultSelected(SelectionEvent e) {

	}

	/**
	 * Dispatches on the clicked button's data key; whatever branch runs, the provider is refreshed
	 * at the end.
	 */
	public void widgetSelected(SelectionEvent e) {

		// Some button clicked
		if (e.getSource() instanceof Button) {
			Button b = (Button) e.getSource();
			String name = (String) b.getData();

			// Looked up for every button, though only the role-switch branch uses it.
			String loggedUserRoleID = Repository.getInstance().getUserManager()
					.getUserByLoginName(Repository.m_user).m_roleID;

			if (name.equals(ADD_BUTTON)) {
				AddServiceAction addService = new AddServiceAction(
						parent.getShell(), m_serviceProvider,
						Repository.getEventProvider(),
						Repository.getEventsSummary());
				addService.run();
			} else if (name.equals(UPLOAD_BUTTON)) {
				// Uploading is followed by a load so the view shows the server's state.
				m_serviceProvider.uploadToServer();
				m_serviceProvider.loadFromServer();
			} else if (name.equals(DOWNLOAD_BUTTON)) {
				m_serviceProvider.loadFromServer();
			} else if (name.equals(DOWNLOAD_FOR_ROLE_BUTTON)) {
				List<UserRole> list = Repository.getInstance().getUserManager()
						.getRoleList();
				Collections.sort(list, new Comparator<UserRole>() {

					// Sorts roles by name ignoring case, so "alpha" comes before "Beta".
					public int compare(UserRole o1, UserRole o2) {
						return ((o1 == null) ? 0 : o1.getName()
								.compareToIgnoreCase(o2.getName()));
					}

				});
				SelectDialog sd = new SelectDialog(parent.getShell(),
						list.toArray(), "Select User role", null);
				sd.setBlockOnOpen(true);
				int res = sd.open();
				// Zero is the OK result of the blocking dialog; cancelling loads nothing.
				if (res == 0) {
					UserRole ur = (UserRole) sd.getResult();
					// Choosing the logged-in user's own role loads with null, the same as no role,
					// so the label shows GLOBAL again.
					if (ur.getID().equals(loggedUserRoleID)) {
						m_serviceProvider.loadFromServer(null);
					} else {
						m_serviceProvider.loadFromServer(ur.getID());
					}
				}
			} else if (DELETE_FOR_ROLE_BUTTON.equals(name)) {
				String currentUserRole = m_serviceProvider.getCurrentUserRole();
				if (currentUserRole != null) {
					ShowSimpleDialog sd = new ShowSimpleDialog(getSite()
							.getShell(), "Delete dashboard configuration",
							"Are you sure you want to delete dashboard configuration\nfor "
									+ m_currentURLabel.getText(), "Delete",
							"Cancel");
					if (sd.open() == 0) {
						// Deletes the current role's configuration, then loads that role again
						// from the server.
						m_serviceProvider.deleteDashBoard();
						m_serviceProvider.loadFromServer(currentUserRole);
					}
				} else {
					// Without a current role there is only the global configuration, which this
					// button refuses to delete.
					new ShowMessageBox("Error",
							"You can't delete GLOBAL dashboard configuration",
							SWT.ERROR);
				}
			}

			m_serviceProvider.refresh();
		}
	}

	/**
	 * The menu is emptied and rebuilt each time it opens, so every item's text and enabled state
	 * reflect the selection and rights at that moment. A RuntimeException while adding items is
	 * caught, leaving only the items added before it.
	 */
	public void createContentMenu(BLabelServiceController ctrl) {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		final Menu menu = menuMgr.createContextMenu((Control) ctrl);
		ctrl.setMenu(menu);

		// Registering with the site lets workbench contributions be added to this menu.
		getSite().registerContextMenu(menuMgr, this);

		// Captured once when the menu is created, so a rename shows only after the tiles are
		// rebuilt.
		String name = "Service: " + ctrl.getService().getName();

		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				try {
					manager.add(new Action() {

						@Override
						public String getText() {
							return "Refresh";
						}

						public boolean isEnabled() {
							return true;
						}

						public ImageDescriptor getImageDescriptor() {
							return BMUI.IMAGE_DESCR_REFRESH;
						}
						

						public void run() {
							m_serviceProvider.refresh();
						}
					});

					// A disabled item that only shows which service the menu belongs to.
					manager.add(new Action() {

						public boolean isEnabled() {
							return false;
						}
						
						@Override
						public String getText() {
							return name;
						}
						
					});

					manager.add(new Separator());

					manager.add(new Action() {

						public boolean isEnabled() {
							// Enabled only when the rights for RIGHT_INDICATION are above
							// DISABLED.
							if (Repository.getInstance().getRights(UserRight.RIGHT_INDICATION) > UserRight.DISABLED) {
								return true;
							}
							return false;
						}

						public String getText() {
							return "Show Indications";
						}

						public ImageDescriptor getImageDescriptor() {
							return BMUI.IMAGE_DESC_INDICATIONS;
						}

						public void run() {

							StructuredSelection sel = (StructuredSelection) getSelection();
							if (sel != null && !sel.isEmpty()) {
								ServiceDashBoard sdb = (ServiceDashBoard) sel
										.getFirstElement();

								MessagesView.showMessages(sdb);
								
							}

						}
					});

					manager.add(new Action() {
						public String getText() {
							return "Edit";
						}

						public boolean isEnabled() {
							return m_serviceProvider.isLocalChangesAllowed();
						}

						public void run() {
							StructuredSelection sel = (StructuredSelection) getSelection();
							if (sel != null && !sel.isEmpty()) {
								ServiceDashBoard sdb = (ServiceDashBoard) sel
										.getFirstElement();

								// At most one edit dialog per service ID: an open one is
								// activated, otherwise a new one is opened and recorded.
								if (m_openEFSDialogs.containsKey(sdb.getID())) {
									EventFilterServiceDialog efsd = m_openEFSDialogs
											.get(sdb.getID());
									efsd.m_shell.setActive();
								} else {
									EventFilterServiceDialog efsd = new EventFilterServiceDialog(
											"  Service: " + sdb.getName(), sdb,
											m_serviceProvider, false, Repository
													.getEventProvider(),
											Repository.getEventsSummary());
									efsd.open();
									m_openEFSDialogs.put(sdb.getID(), efsd);
								}

							}
						}
					});

					manager.add(new Action() {

						@Override
						public String getText() {
							// The label follows the selected service: a global-only service reads
							// "Delete Item on Server", anything else, including no selection,
							// "Delete Local Item".
							StructuredSelection sel = (StructuredSelection) getSelection();
							if (sel != null && !sel.isEmpty()) {
								ServiceDashBoard sdb = (ServiceDashBoard) sel
										.getFirstElement();
								if (sdb.isGlobalOnly()) {
									return "Delete Item on Server";
								}
							}
							return "Delete Local Item";
						}

						public ImageDescriptor getImageDescriptor() {
							 ISharedImages sharedImages = Activator.getDefault().getWorkbench()
							 .getActiveWorkbenchWindow().getWorkbench().getSharedImages();
							 return sharedImages.getImageDescriptor(
									 ISharedImages.IMG_TOOL_DELETE);
						}
						
						public ImageDescriptor getDisabledImageDescriptor() {
							ISharedImages sharedImages = Activator.getDefault()
									.getWorkbench()
									.getActiveWorkbenchWindow().getWorkbench()
									.getSharedImages();
							return sharedImages
									.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED);
						}

						public boolean isEnabled() {
							return m_serviceProvider.isLocalChangesAllowed();
						}

						public void run() {
							StructuredSelection sel = (StructuredSelection) getSelection();
							if (sel != null && !sel.isEmpty()) {
								ServiceDashBoard sdb = (ServiceDashBoard) sel
										.getFirstElement();

								String msg = "LOCAL Instance";
								if (sdb.isGlobalOnly()) {
									msg = "GLOBAL Instance";
								}

								boolean value = MessageDialog.openQuestion(
										parent.getShell(), "  Delete " + msg,
										"Do you want to delete the " + msg
												+ " of the Service '"
												+ sdb.getName() + "'?");
								// After removal only the file matching the service's scope is
								// saved, then the provider reloads and refreshes so the tiles are
								// rebuilt.
								if (value) {
									m_serviceProvider.removeService(sdb.getID());

									if (sdb.isGlobalOnly()) {
										m_serviceProvider.saveGlobalFile();
									} else {
										m_serviceProvider.saveLocalFile();
									}

									m_serviceProvider.reload();
									m_serviceProvider.refresh();
								}
							}
						}

					});

				} catch (RuntimeException e) {

				}
			}
		});

	}

	/**
	 * A listener added twice is kept once.
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		if (!m_selectionListeners.contains(listener)) {
			m_selectionListeners.add(listener);
		}
	}

	public ISelection getSelection() {
		return m_selected;
	}

	public void removeSelectionChangedListener(
			ISelectionChangedListener listener) {
		m_selectionListeners.remove(listener);
	}

	/**
	 * Clears the selected flag on every service, then sets it on each ServiceDashBoard in a
	 * structured selection; other element types are ignored.
	 */
	public void setSelection(ISelection selection) {

		Iterator<Map.Entry<String, ServiceDashBoard>> entryIterator = m_serviceProvider
				.getServices().entrySet().iterator();
		while (entryIterator.hasNext()) {
			Map.Entry<String, ServiceDashBoard> entry = entryIterator.next();
			entry.getValue().setSelected(false);
		}

		m_selected = selection;

		if (m_selected != null && !m_selected.isEmpty()
				&& selection instanceof StructuredSelection) {

			StructuredSelection ss = (StructuredSelection) selection;
			Iterator<Object> it = ss.iterator();
			while (it.hasNext()) {
				Object obj = it.next();

				if (obj != null && obj instanceof ServiceDashBoard) {
					ServiceDashBoard sm = (ServiceDashBoard) obj;
					sm.setSelected(true);
				}
			}
		}

		if (m_sc != null && !m_sc.isDisposed()) {
			Composite content = (Composite) m_sc.getContent();

			if (content != null && !content.isDisposed()) {
				// The final true repaints the children too, so every tile redraws with its new
				// selected state.
				content.redraw(0, 0, content.getBounds().width,
						content.getBounds().height, true);
			}
		}

		// A null selection is reported to listeners as an empty structured selection.
		SelectionChangedEvent event = new SelectionChangedEvent(this,
				(selection == null) ? StructuredSelection.EMPTY : selection);
		// Iterates over a copy so listeners may add or remove listeners while being notified.
		for (ISelectionChangedListener l : new ArrayList<ISelectionChangedListener>(
				m_selectionListeners)) {
			l.selectionChanged(event);
		}

	}

}
