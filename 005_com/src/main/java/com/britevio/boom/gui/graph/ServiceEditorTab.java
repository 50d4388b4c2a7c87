/*
 * Provides an editor tab that shows the service map as a Zest graph and lets the user change it
 * from a context menu, the keyboard or three buttons. The cube is built by createCube, which loads
 * the saved layout through init and then appends one node per dashboard service. createGraph then
 * draws that cube. Menu actions and key shortcuts edit the shared m_gcube and m_graph in place.
 * The buttons store and upload the cube, reload it from the server, or swap in a provider for
 * another user role, then rebuild the cube and the graph from it.
 */
package com.britevio.boom.gui.graph;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServiceDashBoard;
import com.britevio.boom.engine.ServiceDashBoardProvider;
import com.britevio.boom.gui.dialogs.SelectDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.DashBoardServicesView;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.UserRole;
import com.britevio.shared.space.GCube;
import com.britevio.shared.space.Node;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.layouts.LayoutAlgorithm;

public class ServiceEditorTab extends ServiceTab implements KeyListener
{
    /**
     * The trailing spaces make the label's preferred width, computed when the layout first runs,
     * wide enough for the later "Current User role: ..." text set by widgetSelected.
     */
    private static final String GLOBAL = "GLOBAL                                                  ";

    private static String UPLOAD_BUTTON = "UPLOAD_BUTTON";

    private static String DOWNLOAD_BUTTON = "DOWNLOAD_BUTTON";

    private static String DOWNLOAD_FOR_ROLE_BUTTON = "DOWNLOAD_FOR_ROLE_BUTTON";

    private Label m_currentURLabel;

    /**
     * Provider for the global service set; kept so that choosing the user's own role can restore
     * it after m_serviceProvider was switched to a role-specific provider.
     */
    private ServiceDashBoardProvider m_serviceProviderOrig = new ServiceDashBoardProvider();

    /**
     * Provider that createCube, init and the buttons use; widgetSelected replaces it when another
     * user role is chosen.
     */
    private ServiceDashBoardProvider m_serviceProvider = m_serviceProviderOrig;

    private Composite graphComp;

    private Composite btnComp;

    /**
     * Optional; when set, a successful upload asks this view to recreate its cube.
     */
    private NodeGroupsView m_parentTreeView = null;

    public ServiceEditorTab(CTabFolder parent, int style, GCube cube) {
        super(parent, style);
        m_instance = this;
        m_parent = parent;
        m_gcube = cube;
        comp = new Composite(parent, SWT.BORDER);
        GridLayout gridLayout = new GridLayout();
        gridLayout.horizontalSpacing = 0;
        gridLayout.verticalSpacing = 0;
        comp.setLayout(gridLayout);

        // When no cube is passed in, one is built from the provider's saved cube file plus its
        // current services.
        if (m_gcube == null) {
            m_gcube = createCube(m_gcube);
        }

        // graphComp must exist before createGraph runs, because the graph is created inside it.
        graphComp = new Composite(comp, SWT.NONE);
        graphComp.setLayout(gridLayout);
        GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1);
        graphComp.setLayoutData(gridData);

        createGraph();

        // * create Button Panel
        GUIDisplayElements gui = new GUIDisplayElements();
        btnComp = new Composite(comp, SWT.NONE);

        GridLayout gl = new GridLayout(4, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        btnComp.setLayout(gl);
        btnComp.setLayoutData(new GridData(SWT.LEFT, GridData.FILL, false, false, 1, 1));

        Button upload_btn = gui.addButton(btnComp, UPLOAD_BUTTON, "Upload to the Server", true, this);
        upload_btn.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));
        // The upload button starts enabled only if the provider allows local changes, and is then
        // disabled for any known right below OWNER.
        upload_btn.setEnabled(this.m_serviceProvider.isLocalChangesAllowed());

        int rights = Repository.getInstance().getRights(DashBoardServicesView.VIEW_ID);
        if (rights > UserRight.UNKNOWN && rights < UserRight.OWNER) {
            upload_btn.setEnabled(false);
        }

        Button download_btn = gui.addButton(btnComp, DOWNLOAD_BUTTON, "Download from Server", true, this);
        download_btn.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));

        Button download_FU_btn = gui.addButton(btnComp, DOWNLOAD_FOR_ROLE_BUTTON, "Switch User role...", true, this);
        download_FU_btn.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));
        m_currentURLabel = new Label(btnComp, SWT.NONE);
        m_currentURLabel.setText(GLOBAL);

        // Switching roles is offered only to owners; for any other right the button and its label
        // are hidden.
        if (rights != UserRight.OWNER) {
            download_FU_btn.setVisible(false);
            m_currentURLabel.setVisible(false);
        }

        setText(" Edit ");
        setControl(comp);
    }

    public void setParentTreeView(NodeGroupsView tree) {
        m_parentTreeView = tree;
    }

    /*
     * (non-Javadoc)
     * @see com.britevio.boom.gui.graph.ServiceTab#createGraph()
     */
    @Override
    public void createGraph() {
        // The first call creates the graph, its listeners and its popup menu. Later calls, made
        // after a download or a role switch, reuse the widget and only install a fresh tree layout
        // bound to the current cube. The graph stays hidden while GraphUtils fills it and is shown
        // again before the layout is applied.
        if (m_graph == null) {
            m_graph = new Graph(graphComp, SWT.NONE);
            m_graph.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
            m_graph.setVisible(false);
            m_graph.setConnectionStyle(4);
            LayoutAlgorithm layout = new BTreeLayout2(m_gcube);
            m_graph.setLayoutAlgorithm(layout, true);
            // listeners
            m_graph.addSelectionListener(this);
            m_graph.addMouseListener(this);
            m_graph.addKeyListener(this);
            // popup menu
            addContentMenu();
        } else {
            m_graph.setVisible(false);
            LayoutAlgorithm layout = new BTreeLayout2(m_gcube);
            m_graph.setLayoutAlgorithm(layout, true);
        }
        // fill the graph with data
        GraphUtils.initGraph(m_graph, m_gcube);
        m_graph.setVisible(true);
        m_graph.applyLayout();
    }

    @Override
    public void addContentMenu() {
        // setRemoveAllWhenShown(true) empties the menu before each display, so menuAboutToShow
        // rebuilds the entries every time from the current selection.
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        Menu menu = menuMgr.createContextMenu(m_graph);
        m_graph.setMenu(menu);
        NodeGroupsView.getInstance().getSite().registerContextMenu(menuMgr, this);
        // Be notified that the menu is about to be shown so we can decide what to enable/disable
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                try {
                    manager.add(new ZoomAction2(m_graph, "-50%", 1.5));
                    manager.add(new ZoomAction2(m_graph, "+50%", 1.5));
                    manager.add(new ZoomAction2(m_graph, "-100%", 2));
                    manager.add(new ZoomAction2(m_graph, "+100%", 2));
                    manager.add(new Separator());
                    // Layout zooms scale the stored width and height, for example a width of 1000
                    // becomes 660 for "Layout -50%" and 2000 for "Layout +100%".
                    manager.add(new ZoomAction(m_graph, "Layout -50%", (int) (m_width * 0.66), (int) (m_height / 1.5), m_instance));
                    manager.add(new ZoomAction(m_graph, "Layout +50%", (int) (m_width * 1.5), (int) (m_height * 1.5), m_instance));
                    manager.add(new ZoomAction(m_graph, "Layout -100%", (int) (m_width * 0.5), m_height / 2, m_instance));
                    manager.add(new ZoomAction(m_graph, "Layout +100%", m_width * 2, m_height * 2, m_instance));

                    manager.add(new Separator());
                    manager.add(new Action() {
                        public String getText() {
                            return "Refresh";
                        }

                        @Override
                        public ImageDescriptor getImageDescriptor() {
                            return BMUI.IMAGE_DESCR_REFRESH;
                        }

                        @Override
                        public void run() {
                            m_graph.applyLayout();
                            m_graph.redraw();
                        }
                    });

                    // With one selected item, a connection gets link and filter actions and a node
                    // gets add, edit, delete and shift actions. With two selected nodes, a link
                    // action is offered. Any other selection gets only the zoom and refresh
                    // entries.
                    List selection = m_graph.getSelection();
                    if (selection.size() == 1) {
                        Object sel = selection.get(0);
                        if (sel instanceof GraphConnection) {
                            GraphConnection conn = (GraphConnection) sel;
                            manager.add(new MapDeleteLinkAction(m_graph, m_gcube, conn));
                            manager.add(new MapAddFFilterAction(m_graph, m_gcube, conn));
                            manager.add(new MapDeleteFilterAction(m_graph, m_gcube, conn));
                        } else if (sel instanceof GraphNode) {
                            GraphNode node = (GraphNode) sel;
                            manager.add(new MapSelectChildren(m_graph, node));
                            manager.add(new Separator());
                            Node parent = null;
                            // Any failure reading or casting the node's data leaves parent null,
                            // so the icon action is skipped and null is passed to the remaining
                            // node actions.
                            try {
                                parent = (Node) node.getData();
                            } catch (Throwable e) {
                                parent = null;
                            }
                            // Custom icons are offered only for nodes whose type is empty, "min"
                            // or "max".
                            if (parent != null && ("".equals(parent.getType())
                                                    || "min".equals(parent.getType())
                                                    || "max".equals(parent.getType()))) {
                                manager.add(new AddCustomizedIcon(m_graph, node, parent));
                            }
                            manager.add(new MapAddAction(m_graph, m_gcube, node, parent, Node.MAX_SERVICE, "Add Maximum"));
                            manager.add(new MapAddAction(m_graph, m_gcube, node, parent, Node.MIN_SERVICE, "Add Minimum"));
                            manager.add(new MapAddAction(m_graph, m_gcube, node, parent, BMUI.type_folder, "Add Folder"));
                            manager.add(new MapEditLabelAction(m_graph, m_gcube, node, parent));
                            manager.add(new MapDeleteAction(m_graph, m_gcube, node, parent));
                            manager.add(new MapShiftXAction(m_graph, m_gcube, node, parent, 1));
                            manager.add(new MapShiftXAction(m_graph, m_gcube, node, parent, -1));
                            manager.add(new MapShiftYAction(m_graph, m_gcube, node, parent, 1));
                            manager.add(new MapShiftYAction(m_graph, m_gcube, node, parent, -1));
                        }
                    } else if (selection.size() == 2) {
                        Object sel1 = selection.get(0);
                        Object sel2 = selection.get(1);
                        if (sel1 instanceof GraphNode && sel2 instanceof GraphNode) {
                            GraphNode gn1 = (GraphNode) sel1;
                            GraphNode gn2 = (GraphNode) sel2;
                            Object n1 = gn1.getData();
                            Object n2 = gn2.getData();
                            // Both nodes need data, and neither may be a separator, before a link
                            // action is added; the cast to Node assumes any other data is a Node.
                            if (n1 != null && n2 != null) {
                                // we can't add a link for separators
                                boolean skip = n1 instanceof com.britevio.shared.space.Separator
                                        || n2 instanceof com.britevio.shared.space.Separator;
                                if (!skip) {
                                    manager.add(new MapLinkAction(m_graph, m_gcube, gn1, gn2, (Node) n1, (Node) n2));
                                }
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    // An error here is logged and the menu shows whatever entries were added
                    // before it.
                    RTLogger.print(5, "Error creating context menu", e);
                }
            }
        });
    }

    /**
     * Clears the cube and refills it in place, so callers that ignore the return value still see
     * the new content in m_gcube. Services are appended in one row below the loaded slices, at y =
     * getRealSlices(), with x counting from 0. For example, with three services and 4 real slices
     * they land at (0,4), (1,4) and (2,4). Each node has type "service" and carries its
     * ServiceDashBoard as its object.
     */
    private GCube createCube(GCube cube) {
        if (cube == null) {
            cube = new GCube(true);
        }
        cube.clear();
        init(cube);

        Map<String, ServiceDashBoard> services = m_serviceProvider.getServices();
        Iterator<Map.Entry<String, ServiceDashBoard>> its = services.entrySet().iterator();
        int x = -1;
        int y = cube.getRealSlices();
        while (its.hasNext()) {
            ServiceDashBoard sdb = its.next().getValue();
            Node node = new Node(cube, sdb.getID(), ++x, y, 0, sdb.getName(), "service");
            node.setObject(sdb);
            cube.addNode(node);
        }
        return cube;
    }

    /**
     * A cube file that is missing, unreadable or empty yields a cube holding only the
     * "servicesROOT" root; otherwise the saved layout is loaded from the file.
     */
    protected void init(GCube cube) {
        File cubeFile = m_serviceProvider.getCubeFile();
        if (!cubeFile.exists() || !cubeFile.canRead() || cubeFile.length() <= 0) {
            Node root = new Node(cube, "servicesROOT", 0, 0, 0, "Services", "root");
            cube.addRoot(root);
        } else {
            cube.loadXML(cubeFile);
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
     */
    public void keyPressed(KeyEvent ke) {
    }

    /**
     * Keyboard shortcuts reuse the menu actions and run them at once. On one selected connection,
     * Delete removes the link. On one selected node, the arrow keys shift it, Ctrl+Down selects
     * its children and Delete removes it. With two selected nodes, Space links them.
     */
    public void keyReleased(KeyEvent ke) {
        Object obj = ke.getSource();
        if (obj instanceof Graph) {
            List selection = m_graph.getSelection();
            if (selection.size() == 1) {
                Object sel = selection.get(0);
                if (sel instanceof GraphConnection) {
                    GraphConnection conn = (GraphConnection) sel;
                    if (ke.character == SWT.DEL) {
                        Action a = new MapDeleteLinkAction(m_graph, m_gcube, conn);
                        a.run();
                    }
                } else if (sel instanceof GraphNode) {
                    GraphNode node = (GraphNode) sel;
                    if (ke.keyCode == SWT.ARROW_LEFT) {
                        Action a = new MapShiftXAction(m_graph, m_gcube, node, (Node) node.getData(), -1);
                        a.run();
                    } else if (ke.keyCode == SWT.ARROW_RIGHT) {
                        Action a = new MapShiftXAction(m_graph, m_gcube, node, (Node) node.getData(), 1);
                        a.run();
                    } else if (ke.keyCode == SWT.ARROW_DOWN) {
                        // stateMask must equal CTRL exactly, so Ctrl combined with another
                        // modifier shifts the node down instead of selecting children.
                        if (ke.stateMask == SWT.CTRL) {
                            Action a = new MapSelectChildren(m_graph, node);
                            a.run();
                        } else {
                            Action a = new MapShiftYAction(m_graph, m_gcube, node, (Node) node.getData(), 1);
                            a.run();
                        }
                    } else if (ke.keyCode == SWT.ARROW_UP) {
                        Action a = new MapShiftYAction(m_graph, m_gcube, node, (Node) node.getData(), -1);
                        a.run();
                    } else if (ke.character == SWT.DEL) {
                        Node data = null;
                        // The node may already be disposed, for example by an earlier action; its
                        // data is then left null and the delete action still runs.
                        if (node != null && !node.isDisposed()) {
                            data = (Node) node.getData();
                        }
                        // node could not exist already
                        new MapDeleteAction(m_graph, m_gcube, node, data).run();
                    }
                }
            } else if (selection.size() == 2) {
                Object sel1 = selection.get(0);
                Object sel2 = selection.get(1);
                if (sel1 instanceof GraphNode && sel2 instanceof GraphNode) {
                    if (ke.character == ' ') {
                        GraphNode gn1 = (GraphNode) sel1;
                        GraphNode gn2 = (GraphNode) sel2;
                        Object n1 = gn1.getData();
                        Object n2 = gn2.getData();
                        // Unlike the menu, this path checks that both data objects are Nodes, so
                        // separators are excluded only if they are not Node instances.
                        if (n1 instanceof Node && n2 instanceof Node) {
                            Action a = new MapLinkAction(m_graph, m_gcube, gn1, gn2, (Node) n1, (Node) n2);
                            a.run();
                        }
                    }
                }

            }
        }
    }

    public void widgetSelected(SelectionEvent e) {
        if (e.widget instanceof Button) {
            Button b = (Button) e.widget;
            // Buttons are told apart by the name stored as their widget data.
            String name = (String) b.getData();
            if (name.equals(UPLOAD_BUTTON)) {
                try {
                    // Nodes of type "service", "efg" and "agt" are not written to the cube file;
                    // "service" nodes are recreated from the provider by createCube on every
                    // rebuild.
                    List<String> exceptTypes = new ArrayList<String>();
                    exceptTypes.add("service");
                    exceptTypes.add("efg");
                    exceptTypes.add("agt");
                    // save intermediate file
                    m_gcube.storeXML(this.m_serviceProvider.getCubeFile().getCanonicalPath(), exceptTypes);
                    this.m_serviceProvider.uploadCubeToServer();
                    if (m_parentTreeView != null)
                        m_parentTreeView.recreateCubeForAll();
                } catch (Throwable e1) {
                    new ShowMessageBox("Server update", "Can't save intermediate config. Upload is canceled", SWT.ICON_ERROR);
                }
            } else if (name.equals(DOWNLOAD_BUTTON)) {
                // Download refreshes both the cube file and the service list from the server, then
                // empties the graph and rebuilds the cube and the graph from the new data.
                this.m_serviceProvider.loadCubeFromServer();
                this.m_serviceProvider.loadFromServer();
                m_graph.clean();
                createCube(m_gcube);
                createGraph();
            } else if (name.equals(DOWNLOAD_FOR_ROLE_BUTTON)) {
                List<UserRole> list = Repository.getInstance().getUserManager().getRoleList();
                // select user role
                SelectDialog sd = new SelectDialog(m_parent.getShell(), list.toArray(), "Select User role", null);
                sd.setBlockOnOpen(true);
                int res = sd.open();
                if (res == Dialog.OK) {
                    UserRole ur = (UserRole) sd.getResult();
                    String currentID = Repository.getInstance().getUserManager().getUserByLoginName(Repository.m_user).m_roleID;
                    // Picking the logged-in user's own role restores the global provider without
                    // reloading it. Any other role gets a new provider for that role, loaded from
                    // the server. In both cases the graph is then rebuilt from the chosen
                    // provider.
                    if (ur.getID().equals(currentID)) {
                        this.m_serviceProvider = m_serviceProviderOrig;
                        m_currentURLabel.setText(GLOBAL);
                    } else {
                        this.m_serviceProvider = new ServiceDashBoardProvider(ur.getID());
                        this.m_serviceProvider.loadCubeFromServer();
                        this.m_serviceProvider.loadFromServer();
                        m_currentURLabel.setText("Current User role: " + ur.getName());
                    }
                    m_graph.clean();
                    createCube(m_gcube);
                    createGraph();
                }
            }
        }
    }
}
