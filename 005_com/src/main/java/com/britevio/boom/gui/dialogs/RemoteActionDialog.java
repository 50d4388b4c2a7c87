/*
 * Builds and runs a standalone SWT window that sends a remote action to agents or to the server
 * and shows the result. A constructor sets the mode fields, creates the shell and calls
 * createDialogArea, which builds the agent tree (or a gap), the command section and the result
 * section inside nested sash forms. The class is also the listener for shell, tree-selection,
 * section-expansion and key events. Those handlers keep the Execute button state, the sash weights
 * and the command history in step with the UI. When the user runs a command, execute turns the
 * command field, parameters, tree selection or server choice into a command string and an agent
 * list, then schedules an ActionClient with the output field and Execute button.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.ActionClient;
import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.utils.ActionTreeFilter;
import com.britevio.boom.gui.utils.AgentTreeFilter;
import com.britevio.boom.gui.utils.AgentTreeFilterExcludeExternal;
import com.britevio.boom.gui.utils.FilterComposite;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.views.NodeListView;
import com.britevio.boom.gui.views.Proposals;
import com.britevio.boom.gui.views.StyledTreeLabelProvider;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.boom.gui.views.actions.ManageDialogAction;
import com.britevio.shared.Action;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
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
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The dialog registers itself as the listener for its shell, the agent tree, the description and
 * help sections, and the command and parameters fields.
 */
public class RemoteActionDialog implements ShellListener, ISelectionChangedListener, IExpansionListener, KeyListener{

    /**
     * Action the dialog was opened for, or later chosen through the select-action button; null
     * when the dialog was opened by host and call.
     */
    private         Action                              m_action                    = null;
    /**
     * Host name used in direct-call mode; execute matches it case-insensitively against each agent
     * card's host.
     */
    private         String                              m_host                      = null;
    /**
     * Preset command text for direct-call mode; a non-null value also enables Execute before any
     * tree selection exists.
     */
    private         String                              m_call                      = null;
    /**
     * True shows the agent tree (or a gap for server actions) plus the parameters field; false
     * shows a host label instead and sends to the single host.
     */
    private         boolean                             m_displayTree               = true;
    /**
     * Timeout passed to ActionClient; it keeps its previous value, initially 120, when the timeout
     * field does not parse as an integer.
     */
    private         int                                 m_timeoutSeconds            = 120;
    /**
     * Index into m_executedCMDs of the entry shown by the arrow keys; it stays between 0 and the
     * last index.
     */
    private         int                                 m_executedCMDsPosition      = 0;
    /**
     * Compared with 3 throughout: 3 makes the command field editable and the parameters field
     * unfiltered; anything lower makes the command read-only and filters parameter keys.
     */
    private         int                                 m_rights                    = 0;
    /**
     * When true, Ctrl+Space offers Proposals.SERVER_INSTRUCTIONS_MONITOR in the parameters field.
     */
    private         boolean                             m_activateSupportedVars     = false;
    /**
     * Stays null when no tree is built (direct call or server action); execute and
     * applyHideExternal use that null to pick their branch.
     */
    private         TreeViewer                          m_viewer                    = null;

    // all selected leaves, situated below groups or standalone leaves
    //
    private         Set<AgentCard>                      m_selectedAgents            = new HashSet<AgentCard>();

    private         GUIDisplayElements                  m_gui                       = new GUIDisplayElements();
    private         Shell                               m_dialogShell               = null;
    private         Composite                           m_parent                    = null;

    /**
     * Vertical sash holding the tree/command row above the result area; its weights follow the
     * expanded state of the two text sections.
     */
    private         SashForm                            main                        = null;
    private         Section                             m_description_section       = null;
    private         Section                             m_help_section              = null;
    private         Text                                m_commandField              = null;
    private         CCombo                              m_server_combo              = null;
    private         Text                                m_output                    = null;
    private         Text                                m_optParamsField            = null;
    private         Text                                m_timeoutField              = null;

    private         Button                              m_execButton                = null;

    /**
     * Weights for the main sash (top row against result area) with no section, one section or both
     * sections expanded; the top row grows as more text is shown.
     */
    private         int[]                               m_expanded_none             = new int[]{37, 63};
    private         int[]                               m_expanded_one              = new int[]{53, 47};
    private         int[]                               m_expanded_all              = new int[]{67, 33};

    /**
     * Tree column against command column; createAgentTree changes it to 1/99 when only a gap
     * stands in place of the tree.
     */
    private         int[]                               m_topWeights                = new int[]{40, 60};

    private static  final   String                      OPTIONAL_PARAMETERS         = "OPTIONAL_PARAMETERS";
    private static  final   String                      COMMAND_FIELD               = "COMMAND_FIELD";

    // special textField data for dialog shell-access
    //
    public          static  String                      ACTION_ID                   = "ACTION_ID";
    /**
     * Shell data key holding ACTION or SERVER_ACTION; the select-action button passes this value
     * to SelectActionDialog so it offers the matching kind of action.
     */
    public          static  String                      ACTION_TYPE                 = "ACTION_TYPE";
    /**
     * The two values stored under ACTION_TYPE reuse the ActionTreeFilter display constants.
     */
    public          static  String                      ACTION                      = ActionTreeFilter.DISPLAY_AGENT_ACTIONS;
    public          static  String                      SERVER_ACTION               = ActionTreeFilter.DISPLAY_SERVER_ACTIONS;

    /**
     * Data key for the server drop-down.
     */
    public          static  String                      SERVER_COMBO                = "SERVER_COMBO";
    /**
     * First entry of the server drop-down; choosing it leaves the command unchanged, while any
     * other entry appends a server suffix in execute.
     */
    public          static  String                      MASTER_SERVER               = "Master Server";

    /**
     * History of executed commands, oldest first; consecutive duplicates are not stored.
     */
    private ArrayList<String>                   m_executedCMDs              = new ArrayList<String>();

    /**
     * Search box above the tree; setFilters writes the search text back into it.
     */
    private FilterComposite                     m_filterComp                = null;

    /**
     * Defaults to true, so the exclude-external filter is always added while the tree is built;
     * the six-argument constructors remove it afterwards when false.
     */
    private boolean                             m_hideExternal              = true;


    /**
     * Open Dialog for typed Action.
     *
     * @param           title         - title of dialog window
     * @param           host          - Agent host
     * @param           call          - predefined action to set in 'Command:' field
     * @param           displayTree   - always true for call==null, false for typed call
     * @param           rights        - 3 - rw, zero - ro
     * @param           hideExternal  - hide any agents declared as external
     * @return          none
     */
    public RemoteActionDialog( String title, String host, String call, boolean displayTree, int rights, boolean hideExternal ) {

        // Delegation builds the whole UI while m_hideExternal is still true, so the external
        // filter is already on the viewer when the flag is set.
        this( title, host, call, displayTree, rights );
        m_hideExternal = hideExternal;
        // Removes the exclude-external filter again if hideExternal was false; it does nothing
        // when the flag is true or no viewer exists.
        applyHideExternal();
    }


    /**
     * Open Dialog for call.
     *
     * @param           title             - title of dialog window
     * @param           host              - Agent host
     * @param           call              - predefined action to set in 'Command:' field
     * @param           displayTree       - always true for call==null, false for typed call
     * @param           rights            - 3 - rw, zero - ro
     * @return          none
     */
    public RemoteActionDialog( String title, String host, String call, boolean displayTree, int rights ) {

        m_host          = host;
        m_call          = call;
        m_displayTree   = displayTree;
        m_rights        = rights;

        // Resizable top-level shell with close, minimise and maximise controls.
        int style = SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE;

        m_dialogShell       = new Shell(Display.getCurrent(), style);
        m_dialogShell.setLayout(new GridLayout(1, false));
        m_dialogShell.setText("  " + title);
        // Registers the shell listener so shellClosed can unregister the dialog from
        // ManageDialogAction.
        m_dialogShell.addShellListener(this);

        m_gui.openShellInActiveMonitor( m_dialogShell );

        // The image must be set before createDialogArea, because the select-action button copies
        // the shell's image.
        m_dialogShell.setImage(BMUI.IMAGE_ACTION);
        // Identifies the dialog by host and call, e.g. host "srv1" and call "df" give "srv1_df".
        m_dialogShell.setData(ACTION_ID, m_host + "_" + m_call);

        createDialogArea(m_dialogShell);
    }



    /**
     * Open Dialog for selected Action.
     *
     * @param           title                   - title of dialog window
     * @param           action                  - predefined action to set in 'Command:' field
     * @param           displayTree             - always true for call==null, false for typed call
     * @param           rights                  - 3 - rw, zero - ro
     * @param           activateSupportedVars   - enable content assist in the 'Parameters:' field
     * @param           hideExternal             - hide External Agents - true or not
     *
     * @return          none
     */
    public RemoteActionDialog( String title, Action action, boolean displayTree, int rights, boolean activateSupportedVars, boolean hideExternal ) {

        // Same ordering as the host/call variant: the UI is built with external agents hidden,
        // then the filter is removed if requested.
        this( title, action, displayTree, rights, activateSupportedVars );
        m_hideExternal = hideExternal;
        applyHideExternal();
    }


    /**
     * Open Dialog for selected Action.
     *
     * @param           title                   - title of dialog window
     * @param           action                  - predefined action to set in 'Command:' field
     * @param           displayTree             - always true for call==null, false for typed call
     * @param           rights                  - 3 - rw, zero - ro
     * @param           activateSupportedVars   - enable content assist in the 'Parameters:' field
     *
     * @return          none
     */
    public RemoteActionDialog( String title, Action action, boolean displayTree, int rights, boolean activateSupportedVars ) {

        m_action                = action;
        m_displayTree           = displayTree;
        m_rights                = rights;
        m_activateSupportedVars = activateSupportedVars;

        int style = SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE;

        m_dialogShell = new Shell( Display.getCurrent(), style );
        m_dialogShell.setLayout(new GridLayout(1, false));
        m_dialogShell.setText( "  " + title );
        m_dialogShell.addShellListener(this);

        m_gui.openShellInActiveMonitor( m_dialogShell );

        // Server actions get the server icon and the SERVER_ACTION type; these choices later
        // decide the select-button image and the actions SelectActionDialog offers.
        if ( m_action.m_serverAction ) {
            m_dialogShell.setImage(BMUI.IMAGE_ACTION_SERVER);
            m_dialogShell.setData(ACTION_TYPE, SERVER_ACTION);
        } else {
            m_dialogShell.setImage(BMUI.IMAGE_ACTION);
            m_dialogShell.setData(ACTION_TYPE, ACTION);
        }

        createDialogArea(m_dialogShell);
    }


    /**
     * Create all parents of this Dialog
     *
     * @param           parent - compostaion for this Dialog
     * @return          parent - the dialog area without button bar
     */
    protected Control createDialogArea( Composite parent ) {

        // Replaces the constructor's GridLayout with a FillLayout so the main sash fills the whole
        // shell, and fixes the initial size at 800 by 650.
        m_parent = parent;

        m_parent.setLayout( new FillLayout() );
        m_parent.setSize(800, 650);

        main = new SashForm( m_parent, SWT.VERTICAL | SWT.BORDER );

        SashForm top    = new SashForm( main, SWT.HORIZONTAL );
        SashForm bottom = new SashForm( main, SWT.VERTICAL );

        // createAgentTree must run before top.setWeights, because it may replace m_topWeights with
        // 1/99; the tree and command section must be created in this order so they match the two
        // weights.
        createAgentTree(      top    );
        createCommandSection( top    );
        createResultSection(  bottom );

        // The description section exists only for an action in tree mode and is opened expanded,
        // so the start weights are 53/47 in that case and 37/63 otherwise.
        main.setWeights( m_expanded_none );
        if ( m_description_section != null && m_description_section.isExpanded() ) {
           main.setWeights( m_expanded_one );
        }

        top.setWeights( m_topWeights );

        return m_parent;
    }



    /**
     * Open Dialog.
     */
    public void open(){

        // Registers the shell with ManageDialogAction once it is visible; shellClosed removes it
        // again.
        m_dialogShell.open();

        ManageDialogAction.addActionDialog( m_dialogShell );
    }



    /**
     * Create all parents of this Dialog
     *
     * @param           sashForm  - Compositon in which the nodeTreeView is embedded
     * @return          none
     */
    public void createAgentTree( SashForm sashForm ){

        GridData            gridData = null;

        // Three layouts: no tree (direct call), a gap (server action in tree mode), or the
        // filterable agent tree.
        if ( m_displayTree ) {

            gridData        = new GridData( SWT.FILL, SWT.FILL, false, false, 1, 1);
            gridData.heightHint = 100;

            if ( m_action != null && m_action.m_serverAction ) {
                // A server action has no agent selection, so an empty label takes the tree's place
                // and the command column gets 99 of 100 weight.
                m_gui.addTextField( sashForm, null, "", 1, 1, 0, SWT.NORMAL, null);   // gap
                m_topWeights = new int[]{1, 99};
            } else {

                // Holds the search box above the tree, with a 5-pixel top margin.
                Composite search = new Composite( sashForm, SWT.NONE );
                GridLayout  gl              = new GridLayout( 1, false );
                gl.marginTop                = 5;

                search.setLayout( gl );
                search.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );

                m_filterComp = new FilterComposite( search, this );
                m_filterComp.setCompositeLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );

                // Multi-select virtual tree; the repository's agent tree is its input, and the
                // viewer is registered for agent-tree and node-group-tree changes.
                m_viewer = new STreeViewer( search, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.VIRTUAL );
                // Hash lookup lets the viewer find items by element, which helps with the later
                // setSelection calls using tree objects.
                m_viewer.setUseHashlookup( true );
                m_viewer.setContentProvider(  new ViewContentProvider() );
                m_viewer.setLabelProvider(    new StyledTreeLabelProvider() );
                m_viewer.setInput(            Repository.getInstance().getAgentTree() );
                Repository.getInstance().addAgentTreeListener(     m_viewer );
                Repository.getInstance().addNodeGroupTreeListener( m_viewer );

                gridData     = new GridData( SWT.FILL, SWT.FILL, true, true );
                m_viewer.getTree().setLayoutData( gridData );
                // Opens the first two levels so groups and their direct children show at start.
                m_viewer.expandToLevel( 2 );
                // Every selection change re-enables or disables Execute through selectionChanged.
                m_viewer.addSelectionChangedListener( this );

                // Any error while adding the external filter is swallowed, so the tree is still
                // shown, only unfiltered.
                try {
                    if ( m_hideExternal ) {
                        hideExternal();
                    }
                } catch ( Throwable t ) {   }

                // Context menu built last, once the viewer exists.
                createContentMenu( m_viewer );
            }

        } else {
            m_gui.addTextField( sashForm, null, "", 1, 1, 0, SWT.NORMAL, null);  // gap
            m_topWeights = new int[]{1, 99};
        }
    }



    /**
     * Create all parents of this View
     *
     * @param            viewer
     * @return           none
     */
    public void createContentMenu( final TreeViewer viewer ) {

        // The menu is tied to the tree control and registered with the NodeListView site, so
        // contributions for that site can also appear.
        MenuManager menuMgr = new MenuManager( "#PopupMenu" );

        Menu menu = menuMgr.createContextMenu( viewer.getControl() );
        viewer.getControl().setMenu( menu );

        NodeListView.getInstance().getSite().registerContextMenu( menuMgr, viewer );
        // With remove-all-when-shown, the menu is emptied before each showing, so the listener
        // below re-adds the two actions every time.
        menuMgr.setRemoveAllWhenShown(true);

        menuMgr.addMenuListener( new IMenuListener() {

            public void menuAboutToShow(IMenuManager manager) {

                // Errors while creating the expand or collapse action are ignored and the menu
                // shows whatever was added.
                try{
                    manager.add( new ExpandCollapseAction( viewer, "ExpandAll" ) );
                    manager.add( new ExpandCollapseAction( viewer, "CollapseAll" ) );
                }catch( Throwable t ){   }
            }
        });
    }





    /**
     * Create command section
     *
     * @param            sashForm
     * @return           none
     */
    public void createCommandSection( SashForm sashForm ){

        // Two-column grid without spacing; labels and fields below set their column spans to fit.
        Composite           comp        = new Composite( sashForm, SWT.NONE );
        GridLayout          gdLayout    = new GridLayout( 2, false );

        gdLayout.verticalSpacing    = 0;
        gdLayout.horizontalSpacing  = 0;
        gdLayout.marginHeight       = 0;
        gdLayout.marginWidth        = 0;

        comp.setLayout( gdLayout);
        comp.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false) );

        // Direct-call mode shows the target host in bold instead of a tree.
        if ( !m_displayTree ) {
            m_gui.addTextField( comp, null, "Host: ", 1, 1, 3, SWT.NORMAL, null);
            m_gui.addTextField( comp, m_host, null, 2, 1, 3, SWT.NORMAL, BMUI.font_arial8_bold);
        }

        // Inner two-column row holding the "Command:" label and the select-action button, spanning
        // both outer columns.
        Composite c  = new Composite( comp, SWT.NONE );
        GridData  d = new GridData(   SWT.FILL, SWT.FILL, true, false, 2, 0 );
        d.verticalIndent         = 0;
        d.horizontalIndent       = 0;

        c.setLayoutData( d );
        GridLayout gd = new GridLayout( 2, false );

        gd.verticalSpacing          = 0;
        gd.horizontalSpacing        = 0;
        gd.marginHeight             = 0;
        gd.marginWidth              = 0;

        c.setLayout( gd );
        Label l1 = m_gui.addTextField( c, null, "Command: ", 1, 1, 10, SWT.NORMAL, null );
        l1.setLayoutData( new GridData( SWT.FILL, SWT.BOTTOM, true, false ) );

        // The button shows the same icon as the shell, which marks an agent or server action.
        Button   selectAction = m_gui.addButton( c, "SELECT_ACTION", null, true, null );
        selectAction.setImage(m_dialogShell.getImage());

        selectAction.addSelectionListener( new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                // Modal action picker filtered by the shell's ACTION_TYPE; on OK the chosen action
                // replaces m_action and fills the title, command, timeout and parameters.
                SelectActionDialog sad = new SelectActionDialog( m_dialogShell, "select Action" , (String) m_dialogShell.getData(ACTION_TYPE) );
                sad.setBlockOnOpen( true );

                int open = sad.open();

                if (open == Window.OK ) {

                    m_action = sad.getAction();

                    m_dialogShell.setText("  " + m_action.m_label);
                    m_commandField.setText( m_action.m_call);
                    m_timeoutField.setText( m_action.m_timeoutSeconds + "" );

                    // The parameters field exists only in tree mode, hence the null check.
                    if ( m_optParamsField != null ) {
                        m_optParamsField.setText( m_action.m_optional_parameters);
                    }

                    m_dialogShell.redraw();
                }

            }
            public void widgetDefaultSelected(SelectionEvent e) {}
        });


        // The COMMAND_FIELD key lets keyReleased tell the command field apart from the parameters
        // field.
        m_commandField = m_gui.addInputFieldSingle( comp, COMMAND_FIELD, null, null, 2, 1, SWT.NORMAL, 3, 90, null );

        // An action's call wins; in direct-call mode the preset call is used; tree mode without an
        // action starts empty.
        if ( m_action != null ) {
            m_commandField.setText( m_action.m_call );
        } else if (!m_displayTree) {
            m_commandField.setText( m_call );
        }

        // Read-only users cannot edit the command; the field is additionally disabled at the end
        // of this method.
        if ( m_rights < 3 ) {
            m_commandField.setEditable(false );
        }

        // Enter runs execute and the arrow keys page through the history, even when the field is
        // read-only.
        m_commandField.addKeyListener(this);

        Label timeoutLabel = m_gui.addTextField( comp, null, "Timeout (sec): ", 1, 1, 5, SWT.NORMAL, null );
        ((GridData)timeoutLabel.getLayoutData()).horizontalAlignment     = SWT.BEGINNING;
        ((GridData)timeoutLabel.getLayoutData()).grabExcessHorizontalSpace = false;


        // In tree mode the timeout label shares its row with the "Parameters:" label; otherwise an
        // empty label fills the second column.
        if ( m_displayTree ) {
            Label l = m_gui.addTextField( comp, null, "Parameters: ", 1, 1, 5, SWT.NORMAL, null );
            ((GridData)l.getLayoutData()).horizontalAlignment     = SWT.FILL;
            ((GridData)l.getLayoutData()).grabExcessHorizontalSpace = true;
            ((GridData)l.getLayoutData()).horizontalIndent          = 10;

        } else {
            m_gui.addTextField( comp, null, "", 1, 1, 5, SWT.NORMAL, null );
        }

        m_timeoutField = m_gui.addInputFieldSingle( comp, "", null, null, 1, 1, SWT.NORMAL, 5, 55, null );
        ((GridData)m_timeoutField.getLayoutData()).horizontalAlignment     = SWT.BEGINNING;
        ((GridData)m_timeoutField.getLayoutData()).grabExcessHorizontalSpace = false;

        // Timeout comes from the action, or 120 in direct-call mode; in tree mode without an
        // action it stays empty and execute keeps the stored 120.
        if ( m_action != null ) {
            m_timeoutField.setText(  m_action.m_timeoutSeconds + "" );
        } else if ( !m_displayTree ){
            m_timeoutField.setText(  "120" );
        }

        if ( m_displayTree ) {

            // Users with rights 3 get the normal field; others get the variant without listeners
            // plus this dialog's key listener, which filters characters.
            if ( m_rights == 3 ) {
                m_optParamsField = m_gui.addInputFieldSingle( comp, OPTIONAL_PARAMETERS, null, null, 1, 1, SWT.NORMAL, 5, 90, null );
            } else {
                m_optParamsField = m_gui.addInputFieldSingleNoListeners( comp, OPTIONAL_PARAMETERS, null, null, 1, 1, SWT.NORMAL, 5, 90, null );
                m_optParamsField.addKeyListener(this);
            }

            ((GridData)m_optParamsField.getLayoutData()).horizontalAlignment     = SWT.FILL;
            ((GridData)m_optParamsField.getLayoutData()).grabExcessHorizontalSpace = true;
            ((GridData)m_optParamsField.getLayoutData()).horizontalIndent          = 10;


            // Content assist needs both tree mode and the constructor flag.
            if ( m_activateSupportedVars ){
                createContentAssist( m_optParamsField, Proposals.SERVER_INSTRUCTIONS_MONITOR );
            }

            // Without an action there are no parameters to edit, so the field is disabled until an
            // action is chosen through the button.
            if ( m_action != null ) {
                m_optParamsField.setText( m_action.m_optional_parameters);
            } else {
                m_optParamsField.setEnabled( false );
            }

            // Server actions get a drop-down listing the master first and then each slave, e.g.
            // slaves s1 and s2 give Master Server, s1, s2.
            if ( m_action != null && m_action.m_serverAction ) {

                List<String> slaves = Repository.getInstance().getSlaves();
                int slaveCount      = slaves.size();
                String[] list       = new String[slaveCount + 1];
                list[ 0 ]           = MASTER_SERVER;

                for( int i = 0; i < slaveCount; i++ ) {
                    list[ i + 1 ] = slaves.get( i );
                }

                String  tooltip = "Server where the action should be executed!";

                m_gui.addTextField( comp, null, "Server: ", 2, 1, 5, SWT.NORMAL, null );
                // Master Server is preselected, so execute leaves the command unchanged until
                // another server is chosen.
                m_server_combo  = m_gui.addDropDown( comp, SERVER_COMBO, null, list, MASTER_SERVER, tooltip, 2, 1, 0, 3, null );
                ((GridData)m_server_combo.getLayoutData()).horizontalAlignment = SWT.FILL;
                ((GridData)m_server_combo.getLayoutData()).widthHint           = 40;
            }

            // Description and help are created together, so expansionStateChanged can rely on both
            // sections existing whenever it fires.
            if ( m_action != null ) {
                m_description_section   = addTextSection( comp, "Description" , m_action.m_description);
                m_help_section          = addTextSection( comp, "Help", m_action.m_help );

                m_description_section.setExpanded( true );
            }
        }

        // Disabled as well as read-only, applied after all widgets are built.
        if ( m_rights < 3 ) {
            m_gui.enableField( m_commandField, false );
        }
    }


    /*
     * Add Section with text field to Composite
     */
    public Section addTextSection( Composite comp, String title, String value ) {

        // Collapsible section with a short title bar, spanning two columns with 8 pixels above it.
        Section section             = BMUI.getFormToolkit( Display.getCurrent() ).createSection( comp, Section.TWISTIE | Section.SHORT_TITLE_BAR);
        section.setText( title );

        GridData gdText         = new GridData( SWT.FILL, SWT.FILL, false, false, 2, 1);
        gdText.verticalIndent   = 8;
        section.setLayoutData( gdText );

        Composite sectionClient = BMUI.getFormToolkit( Display.getCurrent() ).createComposite(section, SWT.WRAP);
        sectionClient.setLayout(new GridLayout(1, false));

        // Read-only multi-line text without wrapping, on a light yellow background.
        Text description = m_gui.addInputFieldMultiLineNoWrap( sectionClient, "", null, value, 1, 1, 70, 90, 0, 0, null );
        description.setEditable( false );
        description.setBackground( BMUI.color_lightYellow );

        section.setClient(sectionClient);
        // Expanding or collapsing the section drives the sash weights through
        // expansionStateChanged.
        section.addExpansionListener(this);

        return section;
    }



    /**
     * Create output section + buttons
     *
     * @param            sashForm
     * @return           none
     */
    public void createResultSection( SashForm sashForm ){

        Composite           comp = new Composite(sashForm, SWT.BORDER);
        GridLayout          gdLayout = new GridLayout(1, false);

        gdLayout.marginRight        = 3;
        gdLayout.marginLeft         = 3;
        gdLayout.verticalSpacing    = 0;
        gdLayout.horizontalSpacing  = 0;
        gdLayout.marginHeight       = 0;
        gdLayout.marginBottom       = 5;

        comp.setLayout(gdLayout);

        // One layout-data object is shared by Execute and Close, so both sit right-aligned at 80
        // pixels wide.
        GridData gridData_btn   = new GridData( SWT.END, SWT.TOP, false, false, 2, 1);
        gridData_btn.verticalIndent = 5;
        gridData_btn.widthHint      = 80;

        m_execButton = new Button(comp, SWT.PUSH);
        m_execButton.setText("Execute");
        // Execute starts enabled for a preset call or a server action; in tree mode with agents it
        // waits for a tree selection.
        boolean enabled = m_call != null || ( m_action != null && m_action.m_serverAction );
        m_execButton.setEnabled( enabled );
        m_execButton.setLayoutData(gridData_btn);
        m_execButton.addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                execute();
            }
        });


        m_gui.addTextField( comp, null, "Result: ", 1, 1, 0, SWT.NORMAL, null );
        // The spaces and blank lines give the result field an initial size before any output
        // arrives.
        String msg =
                "                               \n\n\n\n\n\n\n\n\n\n\n\n";
        m_output = m_gui.addInputFieldMultiLineNoWrap( comp, "", null, msg, 1, 5, 100, 90, 1, 1, null );
        ((GridData)m_output.getLayoutData()).verticalAlignment     = SWT.FILL;
        ((GridData)m_output.getLayoutData()).grabExcessVerticalSpace = true;
        ((GridData)m_output.getLayoutData()).verticalIndent          = 5;


        Button close = new Button( comp, SWT.PUSH );
        close.setText("Close");
        close.setLayoutData(gridData_btn);
        close.addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {

                // Closing the shell fires shellClosed, which unregisters the dialog.
                m_dialogShell.close();
            }
        });
    }



    /**
     * Create Dynamic Content Assist, activated with Ctrl+Space
     * @param ct - control to attach the content assist to
     * @param proposals - proposals offered
     * @return the proposal provider, null if the key stroke could not be parsed
     */
    public SimpleContentProposalProvider createContentAssist( Control ct, String[] proposals ) {

        // No auto-activation characters, so proposals open only on Ctrl+Space.
        char[]                          autoActivationCharacters    = new char[] {};

        SimpleContentProposalProvider   defaultProposalProvider     = null;

        try {
            // Parsing the fixed key string can throw ParseException; the stack trace is printed
            // and null is returned with no assist attached.
            KeyStroke keyStroke = KeyStroke.getInstance("Ctrl+Space");

            defaultProposalProvider = new SimpleContentProposalProvider( proposals );

            new ContentProposalAdapter(
                    ct,                                         // control
                    new TextContentAdapter(),                   // Text Field is always a TextContentAdapter
                    defaultProposalProvider,
                    keyStroke,                                  // Activate key
                    autoActivationCharacters);                  // Auto activation characters

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return defaultProposalProvider;
    }



    /*
     * execute button => schedule an ActionClient job sending the action request to the server
     */
    public void execute(){

        // An empty or blank command stops here with a message, before any agent lookup.
        String command = m_commandField.getText().trim();
        if ( command.length() == 0 ) {
            m_output.setText("Please enter a command!");
            m_output.redraw();
            return;
        }

        // Parameters are appended after one space, e.g. "df" with "-h" gives "df -h"; empty
        // parameters leave a trailing space.
        if ( m_displayTree &&  m_optParamsField != null ) {
            command = command + " " + m_optParamsField.getText().trim();
        }

        String agents = "";

        // direct call ( no tree structure shown )
        //
        if ( !m_displayTree ) {
            // Scans every agent card; when several share the host, the last match decides the
            // agent ID.
            Collection<AgentCard> acList = Repository.getInstance().getAgentCards();

            Iterator<AgentCard> it = acList.iterator();
            while ( it.hasNext() ) {
                AgentCard ac = it.next();

                if ( m_host.equalsIgnoreCase( ac.getAgentHost() ) ) {
                    agents = ac.getAgentID();
                }
            }
        } else {

            // call from agentTree
            //
            collectAgentCardSelected();

            // A viewer means agent mode: the IDs of the permitted selected agents are joined by
            // single spaces, e.g. "a1 a2"; set order follows HashSet iteration.
            if ( m_viewer != null ) {
                Iterator<AgentCard> it = m_selectedAgents.iterator();
                if ( it.hasNext() ) {
                    agents = "";
                }

                while ( it.hasNext() ) {
                    AgentCard ac = it.next();
                    agents = agents + ac.getAgentID() ;

                    if ( it.hasNext() ) {
                        agents = agents + " ";
                    }
                }
            }  else {

                // boomServer Actions
                //
                agents = "BOOM_SERVER";

                // Any entry other than Master Server is appended in parentheses, e.g. "df -h" on
                // s1 becomes "df -h(BS:s1)".
                if ( m_server_combo != null  && !m_server_combo.isDisposed() ) {
                    String sel = m_server_combo.getText();

                    if ( !sel.equals( MASTER_SERVER ) ) {
                        command = command + "(BS:" + sel  + ")";
                    }
                }
            }
        }

        // An empty agent list means nothing runnable was selected, e.g. only external or
        // unapproved agents, so no job is scheduled.
        if ( agents.length() == 0 ) {
            m_output.setText("Selection does not have runnable Agents ...\n\n\n\n\n\n\n\n\n\n\n\n");
            m_output.redraw();
            return;

        } else {

            // The count comes from the tree selection; direct calls and server actions leave the
            // set empty and show the plain message.
            if ( m_selectedAgents.size() > 0 ) {
                m_output.setText("Processing " + m_selectedAgents.size() + " agents ...\n\n\n\n\n\n\n\n\n\n\n\n");
            } else {
                m_output.setText("Processing ...\n\n\n\n\n\n\n\n\n\n\n\n");
            }

            m_output.redraw();
        }

        // A blank or non-numeric timeout keeps the last valid value instead of failing.
        try {
            m_timeoutSeconds = Integer.parseInt( m_timeoutField.getText().trim() );
        } catch(NumberFormatException nfe ) {
            // keep previous timeout
        }

        String actionID = null;
        if( m_action != null ) {
            actionID = m_action.m_ID;
        }

        // Only users with more than guest rights for remote actions get history entries, and a
        // command equal to the newest entry is not added again.
        if ( Repository.getInstance().getRights( UserRight.RIGHT_REMOTEACTIONS ) > UserRight.GUEST )  {
            if( m_executedCMDs.size() == 0 || !command.equals( m_executedCMDs.get( m_executedCMDs.size() - 1) ) ) {
                m_executedCMDs.add( command );
                m_executedCMDsPosition = m_executedCMDs.size() - 1;
            }
        }

        // The job receives the output field and the Execute button along with the command, agent
        // IDs, timeout and action ID, then is scheduled.
        ActionClient ac = new ActionClient("RemoteAction", command, agents, m_timeoutSeconds, m_output, actionID, m_execButton );
        ac.schedule();

    }




    /**
     * Collect the permitted agents of the current tree selection into m_selectedAgents
     *
     * @return          void
     */
    public void collectAgentCardSelected(){

        // Without a tree there is nothing to collect, and the set keeps its previous content.
        if ( m_viewer == null ) {
            return;
        }

        // Cleared first, so the set reflects only the current selection.
        m_selectedAgents.clear();
        StructuredSelection sel  = (StructuredSelection) m_viewer.getSelection();

        // The viewer's active filters are passed down, so agents hidden by search or the external
        // filter are not collected even when their group is selected.
        ViewerFilter[]  filters     = m_viewer.getFilters();

        // A RuntimeException, e.g. a selected element that is not a GroupTreeObject, ends
        // collection and keeps the agents added so far.
        try{
            if( !sel.isEmpty() ){

                Iterator<?> it = sel.iterator();
                while (it.hasNext() ) {
                    GroupTreeObject gto = (GroupTreeObject)it.next();
                    addIfAgentCard( gto, filters );
                }
            }
        }catch( RuntimeException e ){/*-----*/}
    }


    /**
     * Recursive walk through groups. Add to m_selectedAgents if Agent !
     */
    private void addIfAgentCard( GroupTreeObject gto, ViewerFilter[] filters ) {

        // Groups are expanded recursively without filter checks; only leaves are tested against
        // the filters.
        if ( ! ( gto instanceof GroupTreeObjectLast ) ) {
            List<GroupTreeObject> al = gto.getElements();

            Iterator<GroupTreeObject> it = al.iterator();
            while( it.hasNext() ) {
                GroupTreeObject gto2 = it.next();
                addIfAgentCard( gto2, filters );
            }
            return;
        }

        // Each filter is called with a null viewer and parent, so it must decide from the element
        // alone; one rejection drops the leaf.
        for( int i = 0; filters != null && i < filters.length; i++ ) {

            if ( ! filters[ i ].select( null, null, gto ) ){
                return;
            }
        }

        GroupTreeObjectLast gtol =  (GroupTreeObjectLast) gto;
        Object o = gtol.getTreeObject().getObject();

        // A leaf without an object (null or "") is resolved through its linked path to an agent
        // card in the repository.
        if ( ( o == null ) || o.equals( "" ) ){
            String linkedID = gtol.getLinkedPath();
            if ( linkedID != null ) {
                AgentCard ac = Repository.getInstance().getAgentCard( linkedID );
                if( isPermitted( ac ) ) {
                    m_selectedAgents.add( ac );
                }
            }
        }

        // A leaf holding an AgentCard directly is checked the same way.
        if ( o instanceof AgentCard  )  {

            AgentCard ac = (AgentCard) o;

            if( isPermitted( ac ) ) {
                m_selectedAgents.add( ac );
            }
        }
    }



    /**
     * Check for permitted Agents
     */
    private boolean isPermitted( AgentCard ac ) {

        // An agent counts only if it exists, is not external, is approved and the repository
        // permits modifying its ID.
        if ( ac != null && !ac.isExternal()  && ac.isApproved() && Repository.getInstance().isPermittedAgentModify( ac.getAgentID() ) ) {
            return true;
        }

        return false;
    }


    /**
     * Hide external agents
     */
    public void hideExternal() {

        // Adding a filter makes the viewer re-filter its elements.
        AgentTreeFilterExcludeExternal filter = new AgentTreeFilterExcludeExternal();
        m_viewer.addFilter( filter );
   }


    /**
     * Show external agents again if they should not be hidden
     */
    private void applyHideExternal() {

        // Nothing to undo when external agents stay hidden or no tree was built.
        if ( m_hideExternal || m_viewer == null ) {
            return;
        }

        // Removes every exclude-external filter, in case several were added.
        for ( ViewerFilter vf : m_viewer.getFilters() ) {
            if ( vf instanceof AgentTreeFilterExcludeExternal ) {
                m_viewer.removeFilter( vf );
            }
        }
    }



    /**
     * Set filter. Change Node Tree.
     *
     * @param  text - filter text
     * @return void
     */
    public void setFilter( String text ){

        // Clears all earlier search filters except the exclude-external one before applying the
        // new text.
        removeFilter();

        AgentTreeFilter atf = new AgentTreeFilter( text );
        m_viewer.addFilter( atf );

        // expand elements that pass the current AgentTreeFilter
        //
        m_viewer.setExpandedElements( atf.getFilteredFolders().toArray());
    }



    /**
     * Set filter list. Change Node Tree.
     *
     * @param  filterList - filter entries
     * @return void
     */
    public void setFilters( List<String> filterList, String searchText ){

        // Keeps the search box in step with the filter list given by the caller.
        m_filterComp.setSearchText( searchText );

        AgentTreeFilter atf = new AgentTreeFilter( filterList );
        // Added on top of the filters already present, without calling removeFilter first.
        m_viewer.addFilter( atf );

        // Expands the whole tree so the filtered result is visible.
        m_viewer.expandAll();

        // prepare selection
        //
        List<GroupTreeObjectLast> allGTOLs = new ArrayList<GroupTreeObjectLast>();

        // Only top-level items are examined; each qualifying group contributes all of its leaves
        // through getAllGTOLs.
        TreeItem[] treeItems = m_viewer.getTree().getItems();

        for( int i = 0; i < treeItems.length; i++ ) {
            TreeItem ti = treeItems[ i ];

            Object obj = ti.getData();

            // Leaves at the top level are skipped; only group objects are used.
            if ( obj != null && !(obj instanceof GroupTreeObjectLast ) && ( obj instanceof GroupTreeObject ) ) {
                GroupTreeObject gto = (GroupTreeObject) obj;

                // Groups named "_Groups" or "Connecting..." and any name containing "_External"
                // are left out of the selection.
                if ( !gto.getName().equals( "_Groups" )         &&
                     !gto.getName().equals( "Connecting..." )   &&
                     !gto.getName().contains("_External")       ) {

                   allGTOLs.addAll( gto.getAllGTOLs() );
                }
            }
        }

        // Replacing the selection fires selectionChanged, so Execute is enabled when at least one
        // leaf was selected.
        m_viewer.setSelection( new StructuredSelection( allGTOLs ) );

        m_viewer.refresh();
    }


    /**
     * Get all active items + subItems from the tree (Bottom = GTOL).
     *
     */
    public List<GroupTreeObjectLast> getTreeItemsGTOL( TreeItem ti, List<GroupTreeObjectLast> list ) {

        // Collects leaves depth-first into the given list, descending through group items; a null
        // item or non-group data adds nothing. The same list is returned.
        if ( ti != null ) {

            Object obj = ti.getData();
            if ( obj != null && (obj instanceof GroupTreeObjectLast ) ) {
                list.add(  (GroupTreeObjectLast) obj );

            } else if ( obj instanceof GroupTreeObject ) {
                TreeItem[] items = ti.getItems();

                for( int i = 0; i < items.length; i++ ) {
                    TreeItem subItem = items[ i ];
                    getTreeItemsGTOL( subItem, list);
                }
                return list;
            }
        }
        return list;
    }



    /**
     * Remove filter. Change Node Tree.
     *
     * @return          void
     */
    public void removeFilter(){

        // Removes every filter except exclude-external, so clearing a search never brings external
        // agents back.
        for ( ViewerFilter vf : m_viewer.getFilters() ) {

            if ( vf instanceof AgentTreeFilterExcludeExternal ) {
                continue;
            }

            m_viewer.removeFilter( vf );
        }
    }




    /********************************************************************************************/

    @Override
    public void shellActivated(ShellEvent e) {
        // Raises the shell to the top of the drawing order whenever it becomes active.
        m_dialogShell.moveAbove( null );
    }


    @Override
    public void shellClosed(ShellEvent e) {

         // Counterpart of the registration in open.
         ManageDialogAction.removeActionDialog( m_dialogShell );
    }


    @Override
    public void shellDeactivated(ShellEvent e) {
    }


    @Override
    public void shellDeiconified(ShellEvent e) {
    }


    @Override
    public void shellIconified(ShellEvent e) {
    }


    @Override
    public void selectionChanged( SelectionChangedEvent event ) {

        // Execute follows the tree selection: any selected element enables it, an empty selection
        // disables it.
        ISelection    iSelect = event.getSelection();
        int            size   = ( (IStructuredSelection)iSelect).size();

        if ( size > 0 ) {
            m_execButton.setEnabled( true );

        } else {
            m_execButton.setEnabled( false );
        }
    }


     /**
     * Called when section expanded
     */
    public void expansionStateChanged( ExpansionEvent e ) {

        // On expand, both open gives 67/33 and one open gives 53/47; on collapse, none open gives
        // 37/63, otherwise 53/47.
        if ( e.getState() ) {

            // section expanded => change scale
            //
            if ( m_description_section.isExpanded() && m_help_section.isExpanded() ) {
                main.setWeights( m_expanded_all  );
            } else if ( m_description_section.isExpanded() || m_help_section.isExpanded() ) {
                main.setWeights( m_expanded_one  );
            }

        } else {

            // section collapsed => change scale
            //
            if ( !m_description_section.isExpanded() && !m_help_section.isExpanded()) {
               main.setWeights( m_expanded_none  );

            } else {
               main.setWeights(  m_expanded_one  );
            }
        }

        // Forces a full re-layout so the new weights and the section sizes show at once.
        m_dialogShell.layout(true, true);
    }


    public void expansionStateChanging(ExpansionEvent e) {/*-----*/}

    @Override
    public void keyPressed(KeyEvent e) {

        // check for dangerous signs in the parameters field
        //
        if ( e.widget instanceof Text ) {

            // Applies only to users with rights below 3 and the parameters field; the comparison
            // is by reference, so the widget data must be this same constant instance.
            if ( m_rights < 3 && OPTIONAL_PARAMETERS == e.widget.getData() ) {

        		// Typing ';', '|', '&' or '`' is suppressed by clearing doit.
        		if (	e.character == ';'  ||
	        			e.character == '|'  ||
	        			e.character == '&'  ||
	        			e.character == '`'
	        		) {
        			e.doit = false;
        		}

                // Blocks Control with key code 118 or 86, the character codes of 'v' and 'V'.
                if ( ( e.stateMask & SWT.CONTROL ) != 0 && ( e.keyCode == 118 || e.keyCode == 86 ) ) {
                    e.doit = false;
                }

                // Any "$(" already in the text is removed, e.g. "a$(b" becomes "ab".
                String    text = m_optParamsField.getText();
                if ( text.indexOf( "$(" ) != -1 ) {
                    m_optParamsField.setText( m_optParamsField.getText().replace( "$(", "" ) );
                }
            }
        }
    }


    @Override
    public void keyReleased(KeyEvent e) {

        if ( e.widget instanceof Text ) {

            // Only the command field gets execution and history keys; the parameters field falls
            // to the filtering branch below.
            if ( COMMAND_FIELD == e.widget.getData() ) {

                // Enter in the command field runs the command just like the Execute button.
                if ( e.keyCode == SWT.CR ) {
                    execute();

                } else if ( e.keyCode == SWT.ARROW_DOWN && !m_executedCMDs.isEmpty() ) {

                    // Down moves toward newer entries and stops at the last; e.g. with history a,
                    // b, c at position 1, Down shows c and a further Down keeps c.
                    if ( m_executedCMDsPosition < m_executedCMDs.size() -1 ) {
                        m_executedCMDsPosition++;
                    }

                    m_commandField.setText( m_executedCMDs.get( m_executedCMDsPosition ) );
                    // Places the caret before the last character, e.g. index 2 for "abc", and at 0
                    // for an empty entry.
                    int lp = m_commandField.getText().length()-1;
                    if ( lp < 0 ) {
                        lp = 0;
                    }
                    m_commandField.setSelection( lp );
                    e.doit = false;

                } else if ( e.keyCode == SWT.ARROW_UP && !m_executedCMDs.isEmpty() ) {

                    // Up moves toward older entries and stops at index 0.
                    if ( m_executedCMDsPosition > 0 ) {
                        m_executedCMDsPosition--;
                    }

                    m_commandField.setText( m_executedCMDs.get( m_executedCMDsPosition ) );

                    int lp = m_commandField.getText().length()-1;
                    if ( lp < 0 ) {
                        lp = 0;
                    }
                    m_commandField.setSelection( lp );

                    e.doit = false;
                }

            } else if ( m_rights < 3 && OPTIONAL_PARAMETERS == e.widget.getData() ) {

        		// The same character, paste and "$(" filtering as in keyPressed runs again on
        		// release.
        		if (	e.character == ';'  ||
	        			e.character == '|'  ||
	        			e.character == '&'  ||
	        			e.character == '`'
	        		) {
        			e.doit = false;
        		}

                if ( ( e.stateMask & SWT.CONTROL ) != 0 && ( e.keyCode == 118 || e.keyCode == 86 ) ) {
                    e.doit = false;
                }

                String    text = m_optParamsField.getText();
                if ( text.indexOf( "$(" ) != -1 ) {
                    m_optParamsField.setText( m_optParamsField.getText().replace( "$(", "" ) );
                }
            }
        }
    }
}
