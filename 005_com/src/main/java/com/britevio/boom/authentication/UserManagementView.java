/*
 * Eclipse workbench view for managing users and roles: the left pane is a filterable,
 * drag-and-drop tree of roles and users taken from the user manager, and the right pane is a tab
 * folder showing the selected role. Rights are checked when the part is created: OWNER gets an
 * editable view, rights below GUEST get a message and the view is closed, and anything in between
 * builds the same view read-only. Tree selection drives the role tab. If the tab has unsaved
 * edits, a Save/No/Cancel dialog decides whether to save, discard or stay. When the selection has
 * to go back, the selection listener is detached so restoring it does not re-enter the handler.
 */
package com.britevio.boom.authentication;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.dialogs.IRefreshable;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.utils.FilterComposite_UserManagement;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.views.StyledTreeLabelProvider;
import com.britevio.boom.gui.views.actions.AddRoleAction;
import com.britevio.boom.gui.views.actions.AddUserAction;
import com.britevio.boom.gui.views.actions.ChangeUserStatus;
import com.britevio.boom.gui.views.actions.DeleteRoleAction;
import com.britevio.boom.gui.views.actions.DeleteUserAction;
import com.britevio.boom.gui.views.actions.EditUserAction;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.boom.gui.views.actions.RefreshUserRoleTabAction;
import com.britevio.boom.gui.views.actions.RenameRoleAction;
import com.britevio.boom.gui.views.actions.SendForceExitAction;
import com.britevio.boom.gui.views.actions.SendMessageAction;
import com.britevio.log.RTLogger;
import com.britevio.shared.User;
import com.britevio.shared.UserRight;
import com.britevio.shared.UserRole;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.part.ViewPart;

/**
 * The view registers itself as the tree's double-click and selection listener and with the user
 * manager as a user tree listener, so one instance handles all of these callbacks.
 */
public class UserManagementView extends ViewPart implements IDoubleClickListener, ISelectionChangedListener, IRefreshable {
   
    /**
     * Key passed to Repository.getRights to look up the current user's right for this view.
     */
    public static final int VIEW_ID = 1004;
    public static final String ID = "com.britevio.boom.authentication.usermanagementview";
    
    /**
     * Set by each constructor call, so getInstance returns the most recently constructed view;
     * setFocus refreshes through it.
     */
    private static UserManagementView m_instance = null;

    /**
     * Reloaded each time the context menu is shown and handed to the add-user and edit-user
     * actions.
     */
    public List<UserRole> m_roleList = null;
    /**
     * Role shown in the right-hand tab; it starts as the administrator role and changes only when
     * the selection moves to a different role and no unsaved edits block it, or after the save
     * dialog answers Save or No.
     */
    private UserRole m_selectedRole = null;
    
    public Composite m_parent = null;
    public TreeViewer m_treeViewer;
    private Composite m_rightFrame = null;
    private Composite m_leftFrame = null;
    public CTabFolder m_folder = null;
    public UserRoleTab m_userRoleTab = null;
    /**
     * Tree node matching the current role; the selection is put back here when the save dialog is
     * cancelled or saving fails.
     */
    public GroupTreeObject m_currTreeSel = null;
    /**
     * Stays true unless the rights are exactly OWNER, and is passed to every UserRoleTab this view
     * creates.
     */
    public boolean m_readOnly = true;

    public UserManagementView() {
            m_instance = this;
    }

    public static UserManagementView getInstance() { 
            return m_instance;
    }

    @Override
    public void createPartControl(Composite parent) {
        setTitleImage(BMUI.IMAGE_USERS);

        // getRights is called once per comparison; a value equal to GUEST or between GUEST and
        // OWNER falls through both branches and builds the normal UI with m_readOnly still true.
        if (Repository.getInstance().getRights(VIEW_ID) == UserRight.OWNER) {
            m_readOnly = false; 
        } else if (Repository.getInstance().getRights(VIEW_ID) < UserRight.GUEST) {
            // Besides the label and the Close button, a UI job hides the view on its own; the
            // early return leaves m_parent, m_treeViewer and m_folder null.
            parent.setLayout(new GridLayout(2, false));
            Label l = new Label(parent, SWT.NONE);
            l.setText(" Insufficient rights.");
            l.setForeground(BMUI.color_critical);
            
            Button close = new Button(parent, SWT.PUSH);
            close.setText("Close");
            close.addSelectionListener(new SelectionListener() {
                @Override public void widgetDefaultSelected(SelectionEvent e) {}
                @Override
                public void widgetSelected(SelectionEvent e) {
                        getSite().getPage().hideView(
                            getSite().getPage().findView(UserManagementView.ID));
                }
            });

            UIJob uiJob = new UIJob("Close Viewcom.britevio.boom.authentication.usermanagementview") {
                @Override
                public IStatus runInUIThread(IProgressMonitor monitor) {
                        getSite().getPage().hideView(
                                    getSite().getPage().findView(UserManagementView.ID));
                        return Status.OK_STATUS;
                }
            };
            Repository.getUIJobManager().schedule(uiJob);
            return;
        }

        m_parent = parent;

        // Left frame holds the user tree and right frame the role tab; the 1:3 weights set at the
        // end give the tree a quarter of the width.
        SashForm compMain = new SashForm(m_parent, SWT.HORIZONTAL);
        compMain.setLayout(new FillLayout());

        m_leftFrame = new Composite(compMain, SWT.TOP);
        m_leftFrame.setLayout(new FillLayout());
        m_leftFrame.setBackground(BMUI.color_grey);

        m_rightFrame = new Composite(compMain, SWT.TOP);
        m_rightFrame.setLayout(new FillLayout());
        m_rightFrame.setBackground(BMUI.color_grey);

        // Both are loaded before createUserTree, which uses m_selectedRole to find the initial
        // tree node.
        m_roleList = Repository.getInstance().getUserManager().getRoleList(); 
        m_selectedRole = Repository.getInstance().getUserManager().getRoleByName(UserManager.ADMINISTRATOR);

        createUserTree();
        
        createRoleCTabItem();

        compMain.setWeights(new int[] { 1, 3 });
    }

    /**
     * Filter composite is created before the tree, so in the one-column grid it sits above it and
     * receives the finished viewer at the end.
     */
    public void createUserTree() {
        Composite comp = new Composite(m_leftFrame, SWT.NONE);
        GridLayout gl = new GridLayout(1, false);
        gl.marginWidth = 0;
        comp.setLayout(gl);
        comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        FilterComposite_UserManagement filterComp = new FilterComposite_UserManagement(comp);

        m_treeViewer = new STreeViewer(comp, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        m_treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        m_treeViewer.setContentProvider(new ViewContentProvider());
        m_treeViewer.setLabelProvider(new StyledTreeLabelProvider());
        // Registers this view with the user manager as a user tree listener.
        Repository.getInstance().getUserManager().addUserTreeListener(this);

        GroupTreeObject userTreeRoot = Repository.getInstance().getUserManager().getUserTree();
        m_treeViewer.setInput(userTreeRoot);
        m_treeViewer.expandAll();

        m_treeViewer.addDoubleClickListener(this);
        m_treeViewer.addSelectionChangedListener(this);

        Transfer[] types = new Transfer[] { LocalSelectionTransfer.getTransfer() };
        // Drag and drop both use DROP_MOVE with the local selection transfer, so nodes are moved
        // within this tree.
        m_treeViewer.addDragSupport(DND.DROP_MOVE, types, new DNDSourceTreeProcessor(m_treeViewer));
        m_treeViewer.addDropSupport(DND.DROP_MOVE, types, new DNDTargetTreeProcessor(m_treeViewer));

        IWorkbenchPartSite part = getSite();
        // Making the tree the site's selection provider exposes its selection to the workbench and
        // to contributions on the registered context menu.
        part.setSelectionProvider(m_treeViewer);
        
        createContentMenu();
        
        filterComp.setTreeViewer(m_treeViewer);
        
        // Initial selection is the first group named after the administrator role; if the root or
        // role is missing it stays null and setTreeSelection does nothing.
        if (userTreeRoot != null && m_selectedRole != null) {
        	m_currTreeSel = userTreeRoot.findFirstGroupByName(m_selectedRole.getName());
        }
        // Listener is detached so this programmatic selection does not run selectionChanged, which
        // could open the save dialog.
        m_treeViewer.removeSelectionChangedListener(this);
        setTreeSelection(m_currTreeSel);
        m_treeViewer.addSelectionChangedListener(this);
    }
    
    /**
     * The folder starts with a single UserRoleTab for m_selectedRole at index getItemCount, which
     * is 0 here.
     */
    public void createRoleCTabItem() {
        m_folder = new CTabFolder(m_rightFrame, SWT.NONE);
        m_folder.setSimple(false);
        m_folder.setMinimizeVisible(false);
        m_folder.setMaximizeVisible(false);
        m_folder.setBorderVisible(true);
        m_folder.setBackground(BMUI.color_unknown);

        m_userRoleTab = new UserRoleTab(m_folder, m_selectedRole, SWT.NONE, m_folder.getItemCount(), m_readOnly);
        m_folder.setSelection(m_userRoleTab);
    }

    /**
     * Remove-all is off while the menu is created and registered, then turned on, so each time the
     * menu opens it is cleared and rebuilt by the listener below from the current selection.
     */
    public void createContentMenu() {
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        menuMgr.setRemoveAllWhenShown(false);
        Menu menu = menuMgr.createContextMenu(m_treeViewer.getControl());
        m_treeViewer.getControl().setMenu(menu);
        getSite().registerContextMenu(menuMgr, m_treeViewer);
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                // Refresh and Add Role always come first and expand/collapse always comes last;
                // the selection-dependent actions go in between.
                try {
                    manager.add(new RefreshUserRoleTabAction());
                    manager.add(new Separator());
                    manager.add(new AddRoleAction(m_treeViewer));
                    StructuredSelection ssel = (StructuredSelection) m_treeViewer.getSelection();
                    if (!ssel.isEmpty()) {
                        List<User> usersSelected = new ArrayList<User>();
                        List<String> roles = new ArrayList<String>();
                        GroupTreeObject gto = null;
                        // User nodes go into usersSelected, except the admin login (case ignored);
                        // other nodes whose trimmed name is not the administrator role go into
                        // roles. Leaf nodes are read as GroupTreeObject here, so
                        // GroupTreeObjectLast must be a GroupTreeObject subtype.
                        for (Iterator<GroupTreeObject> it = ssel.iterator(); it.hasNext();) {
                            gto = it.next();
                            if (gto.getTreeObject() != null && gto.getTreeObject() instanceof UserTreeObject) {
                                UserTreeObject uto = (UserTreeObject) gto.getTreeObject();
                                if (!uto.m_user.m_loginName.equalsIgnoreCase(UserManager.ADMIN)) {
                                    usersSelected.add(uto.m_user);
                                }
                            } else if (!gto.getName().trim().equals(UserManager.ADMINISTRATOR)) {
                                roles.add(gto.getName());
                            }
                        }

                        Object o = ssel.getFirstElement();
                        // Reloaded so the add-user and edit-user dialogs offer the current roles.
                        m_roleList = Repository.getInstance().getUserManager().getRoleList(); 

                        if (ssel.size() == 1) {
                            // GroupTreeObjectLast is excluded because it also passes instanceof
                            // GroupTreeObject; this branch handles role nodes only.
                            if (o instanceof GroupTreeObject && !(o instanceof GroupTreeObjectLast)) {
                                gto = (GroupTreeObject) o;
                                RenameRoleAction renameRoleAction = new RenameRoleAction(m_treeViewer, m_parent.getShell(), gto);
                                manager.add(renameRoleAction);
                                DeleteRoleAction deleteRoleAction = new DeleteRoleAction(m_treeViewer, gto);
                                manager.add(deleteRoleAction);
                                // The administrator role still shows Rename and Delete, but both
                                // are disabled.
                                if (gto.getName().trim().equals(UserManager.ADMINISTRATOR)) {
                                    renameRoleAction.setEnabled(false);
                                    deleteRoleAction.setEnabled(false);
                                }
                                manager.add(new Separator());
                                // Adds a user into the selected role.
                                manager.add(new AddUserAction(m_treeViewer, m_parent.getShell(), gto, m_roleList));
                            } else if (o instanceof GroupTreeObjectLast) {
                                GroupTreeObjectLast gtoLast = (GroupTreeObjectLast) o;
                                String login = null;
                                User user = null;
                                if (gtoLast.getTreeObject() instanceof UserTreeObject) {
                                    UserTreeObject uto = (UserTreeObject) gtoLast.getTreeObject();
                                    user = uto.m_user;
                                    login = user.m_loginName;
                                }
                                // A leaf without a user object returns here, so the menu shows
                                // only Refresh and Add Role and skips the trailing expand/collapse
                                // items.
                                if (login == null) { return; }

                                manager.add(new Separator());
                                // For a user node, Add User targets the user's parent role.
                                manager.add(new AddUserAction(m_treeViewer, m_parent.getShell(), gtoLast.getParent(), m_roleList));
                                manager.add(new EditUserAction(m_treeViewer, m_parent.getShell(), gtoLast, m_roleList));
                                ChangeUserStatus changeUserStatus = new ChangeUserStatus(m_treeViewer, gtoLast); 
                                manager.add(changeUserStatus);
                                // The admin login cannot have its status changed or be deleted;
                                // both actions are shown but disabled.
                                if (login.equalsIgnoreCase(UserManager.ADMIN)) {
                                    changeUserStatus.setEnabled(false);
                                }
                                // Delete gets usersSelected rather than the clicked node; for a
                                // lone admin selection that list is empty, because the loop above
                                // left admin out.
                                DeleteUserAction deleteUserAction = new DeleteUserAction(m_treeViewer, usersSelected);
                                manager.add(deleteUserAction);

                                if (login.equalsIgnoreCase(UserManager.ADMIN)) {
                                    deleteUserAction.setEnabled(false);
                                }

                                // Send Message and Force Exit appear only for an active user.
                                if (user != null && user.isActive()) {
                                    manager.add(new Separator());
                                    SendMessageAction sma = new SendMessageAction(login);
                                    manager.add(sma);
                                    SendForceExitAction sfe = new SendForceExitAction(login);
                                    manager.add(sfe);
                                }
                            }
                        } else { //multiple selections
                            // With several nodes selected, user actions appear only if at least
                            // one non-admin user is among them; the two ChangeUserStatus actions
                            // differ only in the flag 1 or 0.
                            if (usersSelected.size() > 0) {
                                manager.add(new Separator());
                                ChangeUserStatus changeUserStatus1 = new ChangeUserStatus(m_treeViewer, usersSelected, 1);
                                manager.add(changeUserStatus1);
                                ChangeUserStatus changeUserStatus2 = new ChangeUserStatus(m_treeViewer, usersSelected, 0);
                                manager.add(changeUserStatus2);
                        
                                DeleteUserAction deleteUserAction = new DeleteUserAction(m_treeViewer, usersSelected);
                                manager.add(deleteUserAction);

                                // Builds a comma-joined list of active logins; for active users u1
                                // and u2 the buffer is "u1,u2," and subSequence drops the last
                                // comma to give "u1,u2".
                                StringBuffer sb = new StringBuffer();
                                for (Iterator<User> itu = usersSelected.iterator(); itu.hasNext();) {
                                    User us = itu.next();
                                    if (us.isActive()) {
                                        sb.append(us.m_loginName);
                                        sb.append(',');
                                    }
                                }
                                // If none of the selected users is active, the buffer is empty and
                                // no messaging actions are added.
                                if (sb.length() > 0) {
                                    SendMessageAction sma = new SendMessageAction(
                                        sb.subSequence(0, sb.length()-1).toString()); 
                                    manager.add(sma);
                                    SendForceExitAction sfe = new SendForceExitAction(
                                        sb.subSequence(0, sb.length()-1).toString());
                                    manager.add(sfe);
                                }
                            }
                        }
                    }

                    manager.add(new Separator());
                    manager.add(new ExpandCollapseAction(m_treeViewer, "ExpandAll"));
                    manager.add(new ExpandCollapseAction(m_treeViewer, "CollapseAll"));
                } catch (RuntimeException e) {
                        RTLogger.print(5,
                                "Error creating context menu" + e);
                }
            }
        });
    }

    /**
     * Looks the role up again by name, so callers get the user manager's current object;
     * m_selectedRole must not be null.
     */
    public UserRole getSelectedRole() {
        return Repository.getInstance().getUserManager().getRoleByName(m_selectedRole.getName());
    }

    /**
     * Every tab whose text matches the name, ignoring case, is disposed, so more than one tab can
     * close.
     */
    public void closeTab(String name) {
        CTabItem[] list = m_folder.getItems();
        for (int index = 0; index < list.length; index++) {
            CTabItem cTab = list[index];
            if (name.equalsIgnoreCase(cTab.getText().toString())) {
                cTab.dispose();
            }
        }
    }

    /**
     * A live tab is reused and a null role leaves it unchanged. If the tab is gone but the folder
     * is alive, a new tab is created with the given role, even a null one.
     */
    public void refreshRoleTab(UserRole role) {
        if (m_userRoleTab != null && !m_userRoleTab.isDisposed()) {
            if (role != null) {
                m_userRoleTab.setData(UserRoleTab.ROLE_NAME, role.getName());
                m_userRoleTab.setUserRole(role);
                m_userRoleTab.refreshTab();
            }
        } else if (m_folder != null && !m_folder.isDisposed()) {
            m_userRoleTab = new UserRoleTab(m_folder, role, SWT.NONE, m_folder.getItemCount(), m_readOnly);
        }
    }

    /**
     * A null node is ignored; callers that must not trigger selectionChanged detach the listener
     * around this call.
     */
    public void setTreeSelection(GroupTreeObject gto) {
        if (gto == null) { return; }
        m_treeViewer.setSelection(new StructuredSelection(gto));
        m_treeViewer.refresh();
    }

    @Override
    public void setFocus() {
        // Focuses the tree and refreshes through the static instance; any Throwable is swallowed,
        // which also covers the insufficient-rights case where the tree was never created.
        try {
                m_treeViewer.getControl().setFocus();
                m_instance.refresh();
        } catch (Throwable t) {
                // nothing to do
        }
    }

    @Override
    public void doubleClick(DoubleClickEvent event) {
        // A user leaf opens the edit-user action at once. A group toggles: collapseToLevel with -1
        // collapses all levels, while expand opens just one level.
        ISelection iSelect = event.getViewer().getSelection();
        Object obj = ((IStructuredSelection) iSelect).getFirstElement();
        if (obj instanceof GroupTreeObjectLast) {
            GroupTreeObjectLast gtoLast = (GroupTreeObjectLast) obj;
            EditUserAction eua = new EditUserAction(m_treeViewer, m_parent.getShell(), gtoLast, m_roleList);
            eua.run();
        } else if (obj instanceof GroupTreeObject) {
            if (m_treeViewer.getExpandedState(obj)) {
                m_treeViewer.collapseToLevel(obj, -1);
            } else {
                m_treeViewer.expandToLevel(obj, 1);
            }
        }
    }

    @Override
    public void selectionChanged(SelectionChangedEvent event) {
        // Only events from a TreeViewer are handled; the first selected element decides the role,
        // even in a multiple selection.
        if (event.getSource() instanceof TreeViewer) {
            Object obj = ((IStructuredSelection) event.getSelection()).getFirstElement();
            if (obj instanceof GroupTreeObjectLast) {
                GroupTreeObjectLast gtoLast = (GroupTreeObjectLast) obj;
                // A leaf's tree object is cast to UserTreeObject, and its role name picks the role
                // to show.
                User user = ((UserTreeObject) gtoLast.getTreeObject()).getUserObject();
                // Selecting a user of the role already shown changes nothing, not even
                // m_currTreeSel.
                if (m_selectedRole != null && user.m_roleName.equals(m_selectedRole.getName())) { return; }
                // Unsaved edits in the role tab defer the switch to the save dialog; otherwise the
                // selection, role and tab are updated at once.
                if (UserRoleTab.getInstance() != null && UserRoleTab.getInstance().isDirty()) {
                    UserRole newSelectedRole = Repository.getInstance().getUserManager().getRoleByName(user.m_roleName);
                    openSaveDialog(gtoLast, newSelectedRole);
                } else {
                    m_currTreeSel = gtoLast;
                    m_selectedRole = Repository.getInstance().getUserManager().getRoleByName(user.m_roleName);
                    refreshRoleTab(m_selectedRole);
                }
            } else {
                if (obj instanceof GroupTreeObject) {
                    GroupTreeObject gto = (GroupTreeObject) obj;
                    UserRole newSelectedRole = Repository.getInstance().getUserManager().getRoleByName(gto.getName());
                    // Roles are compared by name, so reselecting the same role group does nothing.
                    if (newSelectedRole.getName().equals(m_selectedRole.getName())) { return; }
                    if (UserRoleTab.getInstance() != null && UserRoleTab.getInstance().isDirty()) {
                        openSaveDialog(gto, newSelectedRole);
                    } else {
                        m_currTreeSel = gto;
                        m_selectedRole = newSelectedRole;
                        refreshRoleTab(m_selectedRole);
                    }
                }
            }
        }
    }

    /**
     * The dialog blocks until closed. For Save, the tab is saved before any state changes; if
     * saving throws, m_currTreeSel still holds the old node, and the tree is put back there
     * without calling selectionChanged. For No, undo(false) discards the edits before switching
     * roles.
     */
    public void openSaveDialog(GroupTreeObject curSelectedGto, UserRole newSelectedRole) {
        SaveDialog dialog = new SaveDialog(m_folder.getShell(), m_selectedRole.getName());
        dialog.setBlockOnOpen(true);
        dialog.open();
        String action = dialog.getCloseType();
        if (action.equals(SaveDialog.YES)) {
            try {
                m_userRoleTab.save();
                m_currTreeSel = curSelectedGto;
                m_selectedRole = newSelectedRole;
                m_userRoleTab.clearPowerGroups();
                refreshRoleTab(m_selectedRole);
            } catch (Exception e) {
                MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", e.getMessage());
                m_treeViewer.removeSelectionChangedListener(this); //dont change selection
                setTreeSelection(m_currTreeSel);
                m_treeViewer.addSelectionChangedListener(this);
            }
        } else if (action.equals(SaveDialog.NO)) {
            m_userRoleTab.undo(false);
            m_currTreeSel = curSelectedGto;
            m_selectedRole = newSelectedRole;
            refreshRoleTab(m_selectedRole);
        } else if (action.equals(SaveDialog.CANCEL)) {
            m_treeViewer.removeSelectionChangedListener(this); //dont change selection
            setTreeSelection(m_currTreeSel);
            m_treeViewer.addSelectionChangedListener(this);
        }
    }

    /**
     * Modal question dialog that records which button closed it; the caller reads this with
     * getCloseType after open returns.
     */
    public static class SaveDialog extends StatusDialog {
        private String m_roleName = null;

        private GUIDisplayElements m_gui = null;
	/**
	 * Close types are compared with equals in openSaveDialog.
	 */
	public static String YES = "YES";
	public static String NO = "NO";
	public static String CANCEL = "CANCEL";
	/**
	 * Default is CANCEL, so a dialog closed through the window frame reports CANCEL.
	 */
	private String m_closeType = CANCEL;

        public SaveDialog(Shell parentShell, String roleName) {
            super(parentShell);

            setShellStyle(getShellStyle());
            setImage(BMUI.IMAGE_PRODUCT);
            setTitle("  Save User Role");

            m_roleName = roleName;
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            m_gui = new GUIDisplayElements();
            Composite comp = new Composite(parent, SWT.NONE);
            GridLayout gl = new GridLayout(2, false);
            gl.marginWidth = 0;
            gl.marginHeight = 0;
            gl.marginTop = 5;
            gl.marginLeft = 5;
            comp.setLayout(gl);
            comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

            Label image = new Label(comp, 1);
            image.setImage(BMUI.IMAGE_QUESTION_MARK);
            image.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

            StringBuffer sb = new StringBuffer();
            // Message names the role, e.g. a role "Ops" gives "'Ops' has been modified. Save
            // changes?".
            sb.append("'").append(m_roleName).append("' has been modified. Save changes?");
            Text text = m_gui.addTextReadOnlyMulitLineNoBorder(comp, null, sb.toString(), 1, 1, 0, 0, null);
            ((GridData) text.getLayoutData()).verticalAlignment = SWT.CENTER;
            ((GridData) text.getLayoutData()).horizontalIndent = 5;

            return parent;
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            // Save gets the initial focus, while Cancel is made the default button.
            createButton(parent, IDialogConstants.YES_ID, "Save", false);
            getButton(IDialogConstants.YES_ID).setFocus();
            createButton(parent, IDialogConstants.NO_ID, "No", false);
            createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", true);
        }

        @Override
        protected Point getInitialSize() { return new Point(441, 129); }

        @Override
        protected void buttonPressed(int buttonId) {
            if (buttonId == IDialogConstants.YES_ID) {
                m_closeType = YES;
            } else if (buttonId == IDialogConstants.NO_ID) {
                m_closeType = NO;
            } else if (buttonId == IDialogConstants.CANCEL_ID) {
                m_closeType = CANCEL;
            }
            super.close();
        }

        public String getCloseType() { return m_closeType; }
    }
    
    @Override
    public void refresh() {
        // If the user manager's tree is missing or empty it is rebuilt first; the viewer is then
        // refreshed, with its expanded nodes saved and restored, so the user's expansion survives.
        UserManager userManager = Repository.getInstance().getUserManager(); 
        GroupTreeObject root = userManager.getUserTree();
        if (root == null || !root.hasElements()) {
            userManager.createUserTree();
        }
        try {
            Object[] expanded = m_treeViewer.getExpandedElements();
            m_treeViewer.refresh();
            if (expanded != null) {
                m_treeViewer.setExpandedElements(expanded);
            }
        } catch (Throwable t) {
            // nothing to do
        }
        // Runs even if the viewer refresh failed, and refreshes the tab with the role looked up
        // again by name.
        refreshRoleTab(getSelectedRole());
    }
    
	/**
	 * Returns the user tree viewer, which is null if the view closed itself for insufficient
	 * rights.
	 */
	public TreeViewer getTreeViewer() {
		return m_treeViewer;
	}

}
