package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.dialogs.NameValidatorFile;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScGetBinaryTreeMD5;
import com.britevio.ctrl.sc.in.ScValidateCmd;
import com.britevio.log.RTLogger;
import com.britevio.shared.utils.FileSyncUtils;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.ITreeObject;
import com.britevio.shared.utils.MD5;
import com.britevio.shared.utils.ShabalUtils;
import com.britevio.shared.utils.TreeObject;

import java.io.File;
import java.util.ArrayList;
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
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * View that is show binaries for import.
 * 
 */
public class ImportMPIBinarySection extends Section implements IExpansionListener, SelectionListener, ISelectionChangedListener, ICmdPostProcess  {

	private ImportMPIBinarySection m_binSection = null;	
	private ImportMPIView m_importMPIView = null;
	
	/**
	 * This is null until checkConflicts runs; rename validation and server lookups read it.
	 */
	private GroupTreeObject m_existingBinTree = null;
	private String m_packagesDir = null;
	/**
	 * This is null until a packages directory with at least one entry has been loaded; many
	 * methods look up originals here.
	 */
	public GroupTreeObject m_binRoot = null;
	private GroupTreeObject m_bin4ImportRoot = null;
	private TreeViewer m_tv_bin = null;
	private TreeViewer m_tv_bin4Import = null;
	private ContentProviderBinImportTree m_treeContentProvider_final = null;
	
	private String m_importDir = null;
	
	private GUIDisplayElements m_gui = null;
	private FormToolkit m_toolkit = null;  
	private Composite m_sectionClient = null;
	private Text m_binFooter = null;
	private Text m_bin4ImportFooter = null;
	
	/**
	 * The value is rewritten only by updateTreeFooter for the import tree.
	 */
	private int m_totalImportConflicts = 0;
	
	// maps of import
	public HashMap<String, GroupTreeObject> m_allIncomingBinaries = new HashMap<String, GroupTreeObject>();
	public Map<String,GroupTreeObject> m_binNew = new HashMap<String,GroupTreeObject>();              // all new binaries
	public Map<String,GroupTreeObject> m_binExist = new HashMap<String,GroupTreeObject>();           // all binaries that exist already and may be overwritten
	public Map<String, String> m_binNewAfterRename = new HashMap<String,String>();                   // all binaries that were renamed by the user (String old, String new)
	public Map<String,GroupTreeObject> m_binSkipImport = new HashMap<String,GroupTreeObject>();      // all binaries that were removed from the import
	public Map<String,GroupTreeObject> m_bin2Overwrite = new HashMap<String,GroupTreeObject>();      // binaries that should be overwritten
	private Map<String,String> m_equalByContent = new HashMap<String,String>();          // all binaries that are equal by content
	
	public static String RESET_BINARY = "RESET_BINARY";
	
	private static String ADD_BTN = "ADD_BTN";
	private static String REMOVE_BTN = "REMOVE_BTN";
	private static String RENAME_BTN = "RENAME_BTN";
	private static String ADD_PREFIX_BTN = "ADD_PREFIX_BTN";
	private static String ADD_SUFFIX_BTN = "ADD_SUFFIX_BTN";
	private static String OVERWRITE_BTN = "OVERWRITE_BTN";
	private static String RESET_TREE_BTN = "RESET_TREE_BTN";
	private static String REMOVE_FROM_IMPORT_BTN = "REMOVE_FROM_IMPORT_BTN";
	private static String CONTENT_COMPARE_BTN = "CONTENT_COMPARE_BTN";
	
	private Button m_add_btn = null;
	private Button m_remove_btn = null;
	private Button m_rename_btn = null;
	private Button m_addPrefix_btn = null;
	private Button m_addSuffix_btn = null;
	private Button m_overwrite_btn = null;
	private Button m_resetTree_btn = null;
	private Button m_removeFromImport_btn = null;
	private Button m_contentCompare_btn = null;
	
	
	/**
	 * Constructor. 
	 * 
	 * @param parent
	 */
	public ImportMPIBinarySection( Composite parent, ImportMPIView importMPIView ) {
		// The section starts expanded; updateSection later collapses it when there is nothing to
		// show.
		super(parent, Section.SHORT_TITLE_BAR|Section.TWISTIE|Section.EXPANDED);
		setText( "Binaries" );
		setLayoutData( new GridData(SWT.FILL, SWT.TOP, true, false ) );	
		// Inner actions and menus get the section through this field.
		m_binSection = this;
		m_importMPIView = importMPIView;
	}
	
	
	/**
	 * Creates the initial section for the binaries.
	 */
	public void initSection() {
		m_gui = new GUIDisplayElements();
		// Display.getCurrent() is null off the UI thread, so this must run on the UI thread.
		m_toolkit = BMUI.getFormToolkit(Display.getCurrent());
		
		m_sectionClient = m_toolkit.createComposite( m_binSection, SWT.NONE );
		m_sectionClient.setLayout( new GridLayout( 2, false ) );
		m_sectionClient.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true ) );
 
		//
		// left tree
    	Composite treeComp = new Composite( m_sectionClient, SWT.NONE );
    	// Three columns: the left tree group, the ">>"/"<<" button column, and the right preview
    	// group.
    	GridLayout gl = new GridLayout(3,false);
    	gl.marginHeight = 0;
    	gl.marginWidth = 0;
    	treeComp.setLayout( gl );
    	treeComp.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true)  );    	
    	Group importTree_grp = new Group( treeComp, SWT.SHADOW_NONE );
		importTree_grp.setText( "Binaries" );
		importTree_grp.setLayout( new GridLayout( 1, false ) );
		importTree_grp.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true ) );
		
		// tree
    	m_tv_bin = new STreeViewer( importTree_grp, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.VIRTUAL );
    	m_tv_bin.setData(ImportMPIView.TREE_VIEWER_TYPE, ImportMPIView.BIN); 
    	m_tv_bin.getTree().setLayoutData( ImportMPIView.m_sectionTree_gd );
		m_tv_bin.setUseHashlookup( true );
		m_tv_bin.setContentProvider( new ViewContentProvider() );  
		m_tv_bin.setLabelProvider( new StyledLabelProviderBinTree(this) );	
		// m_binRoot is still null here; updateSection supplies the tree later through refreshTree.
		m_tv_bin.setInput( m_binRoot );
		m_tv_bin.addSelectionChangedListener( this );  
		
		// add listener
    	m_tv_bin.getTree().addListener( SWT.MeasureItem, paintListenerBinTree);
		m_tv_bin.getTree().addListener( SWT.PaintItem, paintListenerBinTree);
		
		// create context menu
		createXMLTree_CM();		

		// footer
		m_binFooter = m_gui.addTextReadOnlyNoBorder(importTree_grp, null, "", 1, 1, 1, 1, BMUI.font_arial8); 
		updateTreeFooter( m_tv_bin );
		

		//
		// middle
    	Composite btn1Comp = new Composite( treeComp, SWT.NONE );
    	gl = new GridLayout(1,false);
    	gl.marginHeight = 0;
    	gl.marginWidth = 0;
    	btn1Comp.setLayout( gl );
    	btn1Comp.setLayoutData( new GridData( SWT.CENTER, SWT.CENTER, false, false)  );    	
		m_add_btn = m_gui.addButton( btn1Comp, ADD_BTN, " >> ", false, this );
		m_remove_btn = m_gui.addButton( btn1Comp, REMOVE_BTN, " << ", false, this );		

		//
		// right tree
    	Group finalTree_grp = new Group( treeComp, SWT.SHADOW_NONE );
		finalTree_grp.setText( "Preview" );
		finalTree_grp.setLayout( new GridLayout( 1, false ) );
		finalTree_grp.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true ) );    	
		
		// tree
    	m_tv_bin4Import = new STreeViewer( finalTree_grp, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.VIRTUAL );
    	m_tv_bin4Import.setData(ImportMPIView.TREE_VIEWER_TYPE, ImportMPIView.BIN_4IMPORT);   
    	m_tv_bin4Import.getTree().setLayoutData( ImportMPIView.m_sectionTree_gd );
		m_tv_bin4Import.setUseHashlookup( true );
		m_treeContentProvider_final = new ContentProviderBinImportTree();
		m_tv_bin4Import.setContentProvider( m_treeContentProvider_final );  
		m_tv_bin4Import.setLabelProvider( new StyledLabelProviderBinImportTree(this) );	
		// The preview tree uses its own content provider, whose top items are the root's children.
		m_tv_bin4Import.setInput( m_bin4ImportRoot );
		m_tv_bin4Import.addSelectionChangedListener( this );    	
		
		// add listener
		m_tv_bin4Import.getTree().addListener( SWT.MeasureItem, paintListenerBinImportTree);
		m_tv_bin4Import.getTree().addListener( SWT.PaintItem, paintListenerBinImportTree);
		
		// create context menu
		createFinalTree_CM();		
		
		// tooltip
		FancyToolTipSupport.enableFor( m_tv_bin4Import, ToolTip.NO_RECREATE );
		m_tv_bin4Import.getTree().setToolTipText("");
		
		// footer
		m_bin4ImportFooter = m_gui.addTextReadOnlyNoBorder(finalTree_grp, null, "", 1, 1, 1, 1, BMUI.font_arial8); 
		updateTreeFooter( m_tv_bin4Import );
		
		
		//
		// buttons
		Composite btnComp = new Composite( m_sectionClient, SWT.NONE );
		btnComp.setLayout( new GridLayout( 1, false ) );
		btnComp.setLayoutData( new GridData(SWT.END, SWT.CENTER, false, false ) ); 		
		m_rename_btn = m_gui.addButton( btnComp, RENAME_BTN, "Rename", false, this );
		m_rename_btn.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
		m_addPrefix_btn = m_gui.addButton( btnComp, ADD_PREFIX_BTN, "Add Prefix", false, this );
		m_addPrefix_btn.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
		m_addSuffix_btn = m_gui.addButton( btnComp, ADD_SUFFIX_BTN, "Add Suffix", false, this );
		m_addSuffix_btn.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );		
		m_overwrite_btn = m_gui.addButton( btnComp, OVERWRITE_BTN, "Overwrite", false, this );
		m_overwrite_btn.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
		m_resetTree_btn = m_gui.addButton( btnComp, RESET_TREE_BTN, "Reset Tree", false, this );
		m_resetTree_btn.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
		m_removeFromImport_btn = m_gui.addButton( btnComp, REMOVE_FROM_IMPORT_BTN, "Remove", false, this );
		m_removeFromImport_btn.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );		
		m_contentCompare_btn = m_gui.addButton( btnComp, CONTENT_COMPARE_BTN, "Compare with server", false, this );  
		m_contentCompare_btn.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );		
				
		// Add other controls to the sectionClient
		setClient( m_sectionClient );
		
		// Add the expansion listener
		addExpansionListener( this );
	}

	
	/**
	 * Updates the contents of the section for the specified import directory.
	 * 
	 */
	public void updateSection( String importDir, boolean resetAction ) {	
		// A disabled section keeps its previous maps and trees untouched.
		if( ! this.isEnabled() ) {
			return;
		}
		
		// clear data maps
		m_allIncomingBinaries.clear();
		m_binNew.clear();
		m_binNewAfterRename.clear();
		m_binExist.clear();
		m_bin2Overwrite.clear();
		m_binSkipImport.clear();
		m_equalByContent.clear();
		
		// set import directory
		m_importDir = importDir;

		// load the binaries
		loadBinaries();
		
		if( m_binRoot != null ) {
			// Clone first, then link every clone to its original, then sort binaries into new and
			// existing. Each later step reads what the step before it built, and checkConflicts
			// also needs m_allIncomingBinaries, which loadBinaries fills.
			try {
				// clone to get the import tree
				m_bin4ImportRoot = m_binRoot.clone();
				// search for clones to put originals as object
				processClonedTree();
				
				// check conflicts
				checkConflicts();
				
				// compare binary content via md5 with server
				ContentCompare cc = new ContentCompare( this );
				// run() only starts the request, so equal-content marks appear later when
				// postProcess refreshes the tree. The button stays disabled until then.
				cc.run();
				m_contentCompare_btn.setEnabled( false);
			}
			catch( CloneNotSupportedException cne ) {
				m_bin4ImportRoot = null;
				RTLogger.print(5, "ImportMPI: Error cloning import tree", cne );
			}
		}
		
		// The import tree normally opens two levels deep; a reset opens it fully. The left tree
		// always opens two levels.
		int expLevel = 2;
		if( resetAction ) {
			// expand the whole tree
			expLevel = TreeViewer.ALL_LEVELS;
		}
		
		// refresh the tree viewers
		refreshTree( m_tv_bin, m_binRoot, 2 );
		refreshTree( m_tv_bin4Import, m_bin4ImportRoot, expLevel );
		
		// toggle twistie
		if( m_binRoot != null && m_binRoot.getElements().size() != 0 ) {
			// The section collapses when there is no tree or its root has no children.
			setExpanded( true );
		}
		else {
			setExpanded(false);
		}
	}
	

	/**
	 * Stores the path of the original element in each element of the cloned import tree.
	 */
	private void processClonedTree() {
		// The link is stored as a path String, not as the original object. getOriginalElement
		// therefore looks the original up again in m_binRoot on every call, so an original is
		// found only while its path still exists there.
		List<GroupTreeObject> elements = m_bin4ImportRoot.getAllElements();
		Iterator<GroupTreeObject> it = elements.iterator();
		while( it.hasNext() ) {
			GroupTreeObject gto = it.next();
			GroupTreeObject orig = m_binRoot.searchPath( gto.getPath(), gto.getType() );
			if( orig != null ) {
				gto.getTreeObject().setObject( orig.getPath() );
			}
		}
	}
	

	/**
	 * Loads the binaries of the import directory.
	 */
	private void loadBinaries() {
		m_binRoot = null;
		m_bin4ImportRoot = null;
		
		// make sure the import dir ends with a file separator
		if( ! m_importDir.endsWith( File.separator ) ) {
			m_importDir = m_importDir + File.separator;
		}
		
		// initialize the packages dir
		m_packagesDir = m_importDir + "packages";
		File pkgDir = new File( m_packagesDir );
		
		if( pkgDir.exists() && pkgDir.isDirectory() ) {
			File[] binList = pkgDir.listFiles(); 			
			// listFiles returns null on an I/O error and an empty array for an empty directory.
			// Either way no tree is built and m_binRoot stays null.
			if( binList == null || binList.length == 0  ) {
				return;
			}

			// get the root element
			m_importMPIView.updateProgressBar( "Reading Binaries", 0, binList.length );
			
			if( m_binRoot == null ) {				
				// create the tree root
				m_binRoot = new GroupTreeObject( new TreeObject("root", BMUI.type_folder, null) );
				
				// create the toplevel node
				m_binRoot.addElement( new GroupTreeObject(new TreeObject("Packages", BMUI.type_toplevel, null)) );
			}
			
			GroupTreeObject toplevelGTO = m_binRoot.getFirstChild( "Packages" );
			if( toplevelGTO == null ) {
				toplevelGTO = new GroupTreeObject( new TreeObject( "Packages", BMUI.type_folder, null) );
				m_binRoot.addElement( toplevelGTO );
			}
			
			// iterate over binary packages
			for( int i=0; i<binList.length; i++ ) {
				File binary = binList[i];
				// Every directory directly under packages becomes one binary, even an empty one.
				// Plain files at this level are ignored but still advance the progress bar.
				if( binary.isDirectory() ) {
					// create GTO of binary
					GroupTreeObject binGTO = new GroupTreeObject( new TreeObject( binary.getName(), BMUI.type_assignment_bin, null ) );
					
					// get all files/folders in the binary package
					File[] binElems = binary.listFiles();
					if( binElems != null && binElems.length > 0 ) {
						loadBinaryElements( binElems, binGTO );
					}
					
					// add to the global list of incoming binaries
					m_allIncomingBinaries.put( binGTO.getName(), binGTO );
					
					// add GTO to tree
					toplevelGTO.addElement( binGTO );
					// The digest covers the whole package directory. If it fails, the MD5
					// attribute is not set and the binary can never be marked equal by content.
					try {
						MD5 digest = new MD5 ();
						FileSyncUtils.updateDigestRecursively(digest, binary);
						String crc = ShabalUtils.getHex(digest);
						// store the digest of the binary package
						binGTO.setAttribute( "MD5", ""+crc );
					}
					catch( Throwable t ) {
					}
				}
				
				m_importMPIView.updateProgressBar( "Reading Binaries", i, binList.length );
			}			
		}
	}

	
	public void loadBinaryElements( File[] elements, GroupTreeObject parentGTO ) {
		for( int i=0; i<elements.length; i++ ) {
			File elem = elements[i];
			if( elem.isFile() ) {
				// create GroupTreeObjectLast
				GroupTreeObjectLast fileGTOL = new GroupTreeObjectLast( new TreeObject(elem.getName(), BMUI.type_file, null), null, null );
				parentGTO.addElement( fileGTOL );
			}
			else if( elem.isDirectory() ) {
				File[] elems = elem.listFiles();
				// Empty folders, and folders whose listing fails, are left out of the tree; empty
				// files are kept.
				if( elems != null && elems.length > 0 ) {
					GroupTreeObject folder = new GroupTreeObject( new TreeObject(elem.getName(), BMUI.type_folder, null) );
					parentGTO.addElement( folder );
					loadBinaryElements( elems, folder );
				}					
			}
		}
	}
	

	/**
	 * Checks for conflicts.
	 */
	public void checkConflicts() {
		// m_allIncomingBinaries has been updated in loadBinaries()
		
		// Main criterium: m_existingBinTree
		m_existingBinTree = Repository.getInstance().getBinaryTree();
		
		// check if element already exists
		Iterator<GroupTreeObject> it = m_allIncomingBinaries.values().iterator();
		// m_existingBinTree is fetched again on every check. Rename validation and
		// doesBinaryPackageExistOnServer read it, so they need a prior checkConflicts.
		while( it.hasNext() ) {
			GroupTreeObject inBinGto = it.next();

			// try to find binary on server
			GroupTreeObject existBinary = m_existingBinTree.searchPath( inBinGto.getPath(), BMUI.type_assignment_bin );
			// The server lookup is by path, but both result maps are keyed by the binary's name.
			if( existBinary == null ) {
				m_binNew.put( inBinGto.getName(), inBinGto );
			}
			else {
				m_binExist.put( inBinGto.getName(), inBinGto );							
			}			
		}		
	}

	
	/**
	 * Removes all data from the tree and resets the footer.
	 */
	public void clearSection() {
		m_binRoot = null;
		m_bin4ImportRoot = null;
		
		// reset tree viewers
		refreshTree( m_tv_bin, m_binRoot, 0 );
		refreshTree( m_tv_bin4Import, m_bin4ImportRoot, 0 );
	}
	
	
	
	/**
	 * Updates the footer text of the specified tree.
	 * 
	 * @param tv
	 */
	public void updateTreeFooter( TreeViewer tv ) {
		StringBuffer sb = new StringBuffer();
		String type = (String)tv.getData(ImportMPIView.TREE_VIEWER_TYPE);

		if( type.equalsIgnoreCase( ImportMPIView.BIN )) {
			int totalBinGrps = 0;
			if( m_binRoot != null ) {
				// get the toplevel node
				GroupTreeObject toplevelGTO = m_binRoot.getFirstChild("Packages");
				if( toplevelGTO != null ) {
					List<GroupTreeObject> packages = toplevelGTO.getElements();
					totalBinGrps = packages.size();
				}
			}
			sb.append( "Binaries (" ).append( totalBinGrps ).append( ")" );
			m_binFooter.setText( sb.toString() );
			m_binFooter.pack(true);
		}
		
		else if( type.equalsIgnoreCase( ImportMPIView.BIN_4IMPORT ) ) {
			int totalBinGrps = 0;
			// This is the only place that recomputes m_totalImportConflicts.
			// getTotalImportConflicts is current only after the import tree's footer was updated,
			// which refreshTree does.
			m_totalImportConflicts = 0;
			if( m_bin4ImportRoot != null ) {
				
				// get the toplevel node
				GroupTreeObject toplevelGTO = m_bin4ImportRoot.getFirstChild("Packages");
				if( toplevelGTO != null ) {
					List<GroupTreeObject> packages = toplevelGTO.getElements();
					totalBinGrps = packages.size();
					
					// count the number of conflicts
					Iterator<GroupTreeObject> iter = packages.iterator();
					while( iter.hasNext() ) {
						GroupTreeObject binGto = iter.next();		
						// check if element already exists
						if( hasConflict(binGto) ) {
							m_totalImportConflicts++;
						}
					}
				}
			}		
			sb.append( "Binaries (" ).append( totalBinGrps ).append( ")" );
			sb.append( "  Conflicts (" ).append( m_totalImportConflicts ).append( ")" );
			m_bin4ImportFooter.setText( sb.toString() );
		    m_bin4ImportFooter.pack(true);
		}
	}

	

	/**
	 * Returns the original element for the specified group tree object 
	 * from the original tree.
	 * 
	 * @param gto
	 * @return GroupTreeObject
	 */
	public GroupTreeObject getOriginalElement( GroupTreeObject gto ) {
		// Returns null for a null argument, for an element with no tree object, and for a link
		// that no longer resolves. It accepts both link forms: a GroupTreeObject used as is, or a
		// path String looked up in m_binRoot with the element's own type.
		if( gto == null ) {
			return null;
		}
		GroupTreeObject origGTO = null;
		ITreeObject to = gto.getTreeObject();
		if( to != null ) {
			Object o = to.getObject();
			if( o instanceof GroupTreeObject ) {
				origGTO = (GroupTreeObject)o;	
			}
			else if( o instanceof String ) {
				String origPath = (String)o;
				// search the path of the original element in the original tree
				origGTO = m_binRoot.searchPath( origPath, gto.getType() );
			}
		}
		return origGTO;
	}
	

	/**
	 * Clones a GroupTreeObject.
	 * 
	 * @param gto
	 * @return
	 */
	public GroupTreeObject cloneElement( GroupTreeObject gto ) {
		if( gto == null ) {
			return null;
		}
		GroupTreeObject clone = null;
		try {
			clone = gto.clone();
			// The clone stores the source's path as its link to the original, just as
			// processClonedTree does for a full tree clone.
			clone.getTreeObject().setObject( gto.getPath() );
		} catch (CloneNotSupportedException e) {	
		}
		return clone;
	}
	
	
	/**
	 * Returns the parent binary of the specified tree object.
	 * 
	 * @param gto
	 * @return GroupTreeObject
	 */
	private GroupTreeObject getParentBinary( GroupTreeObject gto ) {
		// Walks upward until it reaches a node of binary type. If no such ancestor exists, for
		// example for the toplevel node, it returns the topmost ancestor instead of null.
		if( gto == null ) {
			return null;
		}
		String type = gto.getType();
		while( !type.equals(BMUI.type_assignment_bin) ) {
			GroupTreeObject parent = gto.getParent();
			if( parent == null ) {
				break;
			}
			type = parent.getType();
			gto = parent;
		}
		return gto;
	}
	
	
	/**
	 * Returns true if the binary in the initial import set has a 
	 * conflict whith the server.
	 * 
	 * @param binGto
	 * @return boolean
	 */
	public boolean hasInitialConflict( GroupTreeObject binGto ) {
		boolean hasConflict = false;
		// check if element already exists
		if( doesElemBelongToExistingBinary(binGto)) {
			hasConflict = true;
		}
		return hasConflict;
	}
	
	
	/**
	 * Returns true if there is a conflict with the server that has not been resolved.
	 * 
	 * @param binGto
	 * @return boolean
	 */
	public boolean hasConflict( GroupTreeObject binGto ) {
		// A conflict is still open only when all of these hold: the binary exists on the server,
		// its content was not found equal, it is not marked for overwrite, and its original was
		// not renamed. The equal-content check uses the binary's current name; the rename check
		// uses the original's name.
		boolean hasConflict = false;
		// check if element already exists
		if( hasInitialConflict(binGto) ) {
			// get the original element
			GroupTreeObject origGTO = getOriginalElement( binGto );
			if( origGTO != null ) {

				// check if the content of this binary has already be detected as being equal
				// with the server
				if( ! m_equalByContent.containsKey(binGto.getName()) )  {
					if( !doOverwriteBinary(binGto) ) {
						if( ! m_binNewAfterRename.containsKey(origGTO.getName()) ) {
							hasConflict = true;
						}
					}						
				}
			}
		}
		return hasConflict;
	}


	/**
	 * Returns true if the binary exists in the original import tree. The binary can be renamed or not.
	 * If the binary was renamed the original name is taken to check.
	 * 
	 * @param binName
	 * @return boolean
	 */
	public boolean isLinkedBinaryPartOfImport( String binName ) {
		if( m_allIncomingBinaries.containsKey( binName ) ) {
			// binary exists in original tree
			return true;
		}
		return false;
	}


	/**
	 * Returns true if the binary is part of the import tree, either at the specified
	 * path or under the name it got by a rename.
	 * 
	 * @param originalBinName
	 * @param currentBinPath
	 * @return boolean
	 */
	public boolean isLinkedBinaryPartOfImportTree( String originalBinName, String currentBinPath ) {
		if( m_allIncomingBinaries.containsKey( originalBinName ) ) {
			// binary exists in original tree
			GroupTreeObject binOrig = m_allIncomingBinaries.get(originalBinName);
			if( binOrig != null ) {	
				// check if it exists in the import tree at the specified path
				if( m_bin4ImportRoot != null ) {
					GroupTreeObject gtoExist = m_bin4ImportRoot.searchPath( currentBinPath, BMUI.type_assignment_bin );
					
					// maybe the binary has been renamed while there is a link that points 
					// to the original binary name
					if( gtoExist == null && m_binNewAfterRename.containsKey(originalBinName) ) {
						String newName = m_binNewAfterRename.get( originalBinName );
						try {
							gtoExist = m_bin4ImportRoot.getFirstChild("Packages").getFirstChild(newName);
						}
						catch( Exception e ) {
							// ignore
						}
					}
					
					if( gtoExist != null ) {
						return true;
					}				
				}
			}
		}
		return false;
	}
	

	/**
	 * Returns true if the package exists on the server.
	 *  
	 * @param binPkgName
	 * @return boolean
	 */
	public boolean doesBinaryPackageExistOnServer( String binPkgName ) {	
		// Unlike checkConflicts, this search finds the name anywhere in the server tree, not only
		// at a given path.
		GroupTreeObject gtoFound = m_existingBinTree.findElement( binPkgName, BMUI.type_assignment_bin );
		if( gtoFound != null ) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Returns true if the group tree object belongs to a binary that is going to be added to the server.
	 * If the path has been renamed it (path) is interpreted as a brand new binary.
	 *  
	 * @param gto
	 * @return boolean
	 */
	public boolean doesElemBelongToNewBinary( GroupTreeObject gto ) {
		if( gto == null ) {
			return false;
		}
		
		boolean isNew = false;
		
		// find the parent binary group tree object
		GroupTreeObject binGto = getParentBinary( gto );
		if( binGto != null ) {
			String currBinPath = binGto.getPath();

			// check if renamed
			GroupTreeObject gtoOrig = getOriginalElement( binGto );
			if( gtoOrig != null ) {
				// A binary whose current path differs from its original path counts as new, even
				// when the original exists on the server. Renaming is how a server clash is
				// resolved without overwriting.
				if( ! currBinPath.equals(gtoOrig.getPath()) ) {
					isNew = true;					
				}
				else {
					if( m_binNew.containsKey(gtoOrig.getName()) ) {
						isNew = true;
					}
				}
			}
		}
		return isNew;
	}
	
	
	/**
	 * Returns true if the group tree object belongs to a binary that exists on the server.
	 * 
	 * @param gto
	 * @return boolean
	 */
	public boolean doesElemBelongToExistingBinary( GroupTreeObject gto ) {
		if( gto == null ) {
			return false;
		}
		
		boolean belongToExist = false;
		
		// find the parent binary group tree object
		GroupTreeObject binGto = getParentBinary( gto );
		if( binGto != null ) {
			// get the original binary
			GroupTreeObject origGto = getOriginalElement( binGto );
			if( origGto != null ) {
				belongToExist = m_binExist.containsKey( origGto.getName() );
			}
		}
		return belongToExist;
	}

	
	/**
	 * Returns true if the binary belonging to the group tree object is marked to be overwritten.
	 * If the binary has been renamed it is interpreted as a new one and will not be found in 
	 * the m_bin2Overwrite map, so false will be returned.
	 * 
	 * @param gto
	 * @return boolean
	 */
	public boolean doOverwriteBinary( GroupTreeObject gto ) {
		if( gto == null ) {
			return false;
		}
		
		boolean overwrite = false;
		
		// find the parent binary group tree object
		GroupTreeObject binGto = getParentBinary( gto );
		if( binGto != null ) {
			// check if to be overwritten
			GroupTreeObject origGto = getOriginalElement( binGto );
			if( origGto != null ) {
				overwrite = m_bin2Overwrite.containsKey( origGto.getName() );
			}
		}
		return overwrite;		
	}


	/**
	 * Returns the icon for the specified group tree object. If Null is returned a default icon
	 * will be used (folder or file). 
	 * 
	 * @param gto
	 * 
	 * @return Image
	 */ 
	public Image getIcon( GroupTreeObject gto, String treeType ) {	
		// Every branch returns null, so callers use the default icon and the paint listeners add
		// no width.
		if( gto == null || treeType == null ) {
			return null;
		}
		
		if( treeType.equals( ImportMPIView.BIN ) ) {
			return null;
		}
		else if( treeType.equals( ImportMPIView.BIN_4IMPORT ) ) {
			
			if( gto.getType().equals( BMUI.type_assignment_bin ) ) {
				if( ! doesElemBelongToNewBinary(gto) ) {
					if( doesElemBelongToExistingBinary(gto) ) {
						doOverwriteBinary(gto);
					}
				}
			}
		}
		return null;
	}
	

	/**
	 * Returns the number of total import conflicts or 0 if there are none.
	 * 
	 * @return int
	 */
	public int getTotalImportConflicts() {
		// The value is as fresh as the last footer update of the import tree.
		return m_totalImportConflicts;
	}
	

	/**
	 * Resolves broken links in the import tree.
	 * 
	 * @param elements Map&lt;GroupTreeObjectLast,String&gt;
	 */
	public void resolveBrokenLinks( Map<GroupTreeObjectLast,String> elements ) {
		Iterator<GroupTreeObjectLast> it = elements.keySet().iterator();
		while( it.hasNext() ) {
			GroupTreeObjectLast link2Resolve = it.next();
			String binPath = link2Resolve.getLinkedPath();
			String binName = link2Resolve.getName();
			String type = link2Resolve.getType();

			// we can only add binaries to the import tree which belong to the import
			if( type.equals( BMUI.type_assignment_bin ) ) {	
				if( isLinkedBinaryPartOfImport(binName) ) {
					// binary exists in original tree
					GroupTreeObject binOrig = m_allIncomingBinaries.get( binName );
					if( binOrig != null ) {	
						// check if it exists in the import tree at the specified path
						GroupTreeObject gtoExist = m_bin4ImportRoot.searchPath( binPath, type );						
						// A binary is only re-added when it is absent at the linked path and was
						// not renamed. A renamed copy already satisfies the link under its new
						// name.
						if( gtoExist == null ) {
							// check if is has been renamed
							if( ! m_binNewAfterRename.containsKey(binOrig.getName()) ) {
								// add to the import tree
								m_importMPIView.addElement2Tree( m_bin4ImportRoot, binOrig, binOrig.getParentPath() );
							}
						}
					}				
				}
			}
		}		
		// The tree is refreshed once after all links are processed, even if nothing was added.
		refreshTree( m_tv_bin4Import, m_bin4ImportRoot, TreeViewer.ALL_LEVELS );
	}
	

	/**
	 * The elements get a new name. 
	 * 
	 * @param elements Map&lt;GroupTreeObject,String&gt;
	 * @param value
	 * @param type (RENAME or ADD_PREFIX or ADD_SUFFIX)
	 */
	public void renameElements( Map<GroupTreeObject,String> elements, String value, String type ) {
		
		// input has been validated in calling method/class
		Iterator<GroupTreeObject> it = elements.keySet().iterator();
		while( it.hasNext() ) {
			GroupTreeObject gto = it.next();					

			// Example: value "v2_" on a binary named "lib" gives "v2_lib" as a prefix and "libv2_"
			// as a suffix. Any other type string leaves the name unchanged but still records the
			// rename.
			if( type.equals(ImportMPIView.PREFIX) ) {
				gto.setName( value + gto.getName() );
			}
			else if( type.equals(ImportMPIView.SUFFIX) ) {
				gto.setName( gto.getName()+value );
			}
			else if( type.equals(ImportMPIView.RENAME) ) {
				gto.setName( value );
			}

			// search origianl it exists, if so it is a new binary after rename in the import
			// and will be removed from other maps than m_binNewAfterRename
			GroupTreeObject origGto = getOriginalElement(gto);
			// Old map entries are removed before the new rename is recorded. Renaming twice
			// therefore leaves one entry, original name to latest name, and drops any earlier
			// overwrite or skip for that binary.
			if( origGto != null ) {
				
				// remove old names from maps
				removeFromHashMaps( origGto );
				
				// update new rename map
				String newName = gto.getName();
				m_binNewAfterRename.put(origGto.getName(), newName); 
			}
		}
		
		refreshTree( m_tv_bin4Import, m_bin4ImportRoot, TreeViewer.ALL_LEVELS );
	}
	
	
	/**
	 * Mark binaries for overwrite.
	 * 
	 * @param binaries Map&lt;String,GroupTreeObject&gt;
	 */
	public void overwriteBinaries( Map<String,GroupTreeObject> binaries ) {
		// input has been validated in calling method/class
		Iterator<String> it = binaries.keySet().iterator();
		while( it.hasNext() ) {
			String binName = it.next();
			GroupTreeObject binGTO = binaries.get( binName);
			if( binGTO.getType().equals( BMUI.type_assignment_bin ) ) {
				
				// check if the binary exists in the original tree
				GroupTreeObject origGTO = getOriginalElement( binGTO );
				if( origGTO != null ) {
					
					// remove old names from maps
					removeFromHashMaps( origGTO );
					
					// add to binaries to be overwritten
					m_bin2Overwrite.put( origGTO.getName(), origGTO );
				}
			}
		}
		
		refreshTree( m_tv_bin4Import, m_bin4ImportRoot, TreeViewer.ALL_LEVELS );
	}


	/**
	 * Removes the binaries from the import. 
	 * 
	 * @param elements Map&lt;GroupTreeObject,String&gt;
	 */
	public void removeFromImport( Map<GroupTreeObject,String> elements ) {
		Iterator<GroupTreeObject> it = elements.keySet().iterator();
		while( it.hasNext() ) {
			GroupTreeObject gto = it.next();			
			// File leaves are skipped. Only folders and binaries can be removed, and the removed
			// binary is recorded under its original name in m_binSkipImport.
			if( gto instanceof GroupTreeObjectLast ) {
				continue;
			}
			
			// remove from tree
			GroupTreeObject gtoExist = m_bin4ImportRoot.searchPath( gto.getPath(), gto.getType() );
			if( gtoExist != null ) {
				// The node is looked up again by path in the import tree, so a stale selection
				// whose path no longer exists is ignored.
				gtoExist.getParent().removeElement(gtoExist);
				
				// add to array
				GroupTreeObject origGTO = getOriginalElement(gto);
				if( origGTO != null ) {
					
					// remove old names from maps
					removeFromHashMaps( origGTO );
					
					// mark as skipped
					m_binSkipImport.put(origGTO.getName(), origGTO); 
				}
			}
		}
		refreshTree( m_tv_bin4Import, m_bin4ImportRoot, TreeViewer.ALL_LEVELS );
	}

	
	/**
	 * Resets the specified elements of the binaries.
	 * 
	 * @param elements Map&lt;String,GroupTreeObject&gt;
	 */
	public void resetBinGroups( Map<String,GroupTreeObject> elements ) {
		// remove from arrays and maps
		Iterator<GroupTreeObject> it = elements.values().iterator();
		while( it.hasNext() ) {
			
			// get the current binary GTO
			GroupTreeObject currBinGto = it.next();
			GroupTreeObject origBinGto = getOriginalElement(currBinGto);
			if( origBinGto != null ) {
				
				// remove old names from maps
				removeFromHashMaps( origBinGto );

				// remove and re-add with original name				
				GroupTreeObject parent = currBinGto.getParent();				
				// The binary is replaced by a fresh clone of its original, so its name and
				// children revert completely. The clone is appended, so it may move to the end of
				// its parent's list. Its link is set by cloneElement.
				parent.removeElement(currBinGto);
				// cloneElement returns null when cloning fails; that null is what gets added.
				GroupTreeObject clone = cloneElement(origBinGto);
				parent.addElement(clone);
			}	
		}
		
		refreshTree( m_tv_bin4Import, m_bin4ImportRoot, TreeViewer.ALL_LEVELS );		
	}

	
	/**
	 * Adds the binarie to the import tree.
	 * 
	 * @param elements Map&lt;GroupTreeObject,String&gt;
	 */
	public void addToImport( Map<GroupTreeObject,String> elements ) {
		// input has been validated in calling method/class
		Iterator<GroupTreeObject> it = elements.keySet().iterator();
		while( it.hasNext() ) {
			
			// get the original binary GTO
			GroupTreeObject origGTO = it.next();

			// remove old names from maps
			removeFromHashMaps( origGTO );
			
			// The import tree can be emptied completely, for example by removing everything. Its
			// Packages node is recreated before anything is added, so the added binary has a
			// parent.
			if( ! m_bin4ImportRoot.hasElements() ) {				
				// create the toplevel node
				m_bin4ImportRoot.addElement( new GroupTreeObject(new TreeObject("Packages", 
						BMUI.type_toplevel, null)) );
			}

			// add to tree of binaries for import
			m_importMPIView.addElement2Tree( m_bin4ImportRoot, origGTO, origGTO.getParentPath() );
		}
		refreshTree( m_tv_bin4Import, m_bin4ImportRoot, TreeViewer.ALL_LEVELS );		
	}
	
	
	/**
	 * Removes the elements from the maps.
	 * 
	 * @param origGTO
	 */
	public void removeFromHashMaps( GroupTreeObject origGTO ) {
		// Only the user-decision maps are cleared here. m_binNew, m_binExist and m_equalByContent
		// describe the loaded data and stay untouched. Every decision (rename, overwrite, skip,
		// add) calls this first, so one binary carries at most one decision at a time.
		if( origGTO == null ) {
			return;
		}
		
		String origName = origGTO.getName();
		
		// remove if in skip hashmap
		if( m_binSkipImport.containsKey(origName) ) {
			m_binSkipImport.remove(origName);						
		}	

		// remove if in overwrite hashmap
		if( m_bin2Overwrite.containsKey(origName) ) {
			m_bin2Overwrite.remove(origName);							
		}				

		// remove if in rename hashmap
		if( m_binNewAfterRename.containsKey(origName) ) {
			m_binNewAfterRename.remove(origName);							
		}				
	}
	
	
	/**
	 * Refreshes the specified tree and updates the footer. In addition the import button 
	 * in the ImportMPIView will be updated.
	 * 
	 * @param tv
	 * @param root
	 * @param expLevel
	 */
	public void refreshTree( TreeViewer tv, GroupTreeObject root, int expLevel ) {	
		
		// refresh tree
		m_importMPIView.refreshTree( tv, root, expLevel );
		
		// update footer
		updateTreeFooter( tv );
		
		// update import button
		m_importMPIView.updateImportButtonStatus();
	}
	

	/**
	 * Creates the context menu 
	 */
	public void createXMLTree_CM() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		Menu menu = menuMgr.createContextMenu(m_tv_bin.getControl());
		m_tv_bin.getControl().setMenu(menu);
		ImportMPIView.m_instance.getSite().registerContextMenu(menuMgr, m_tv_bin);
		// The menu is emptied and rebuilt on each show, so its entries always match the current
		// selection. Only the first selected element's type picks the entries.
		menuMgr.setRemoveAllWhenShown( true );
		menuMgr.addMenuListener(new IMenuListener() {

			public void menuAboutToShow( IMenuManager manager ) {
				try {
					// determine the type of the selected entry
					StructuredSelection ssel = (StructuredSelection)m_tv_bin.getSelection();
					if( ssel.isEmpty() == false ) {
						String type = ((GroupTreeObject)ssel.getFirstElement()).getType();

						// add to import tree
						manager.add( new AddToImportAction(m_tv_bin, m_binRoot, m_binSection) );
						manager.add(new Separator());
						
						manager.add( new ExpandCollapseAction(m_tv_bin, "ExpandAll" ) );
						manager.add( new ExpandCollapseAction(m_tv_bin, "CollapseAll" ) );
						if( ! type.equals( BMUI.type_toplevel) ) {
							manager.add(new Separator());
							manager.add( new ExpandCollapseAction(m_tv_bin, "ExpandSubTree" ) );
							manager.add( new ExpandCollapseAction(m_tv_bin, "CollagpseSubTree" ) );
						}
					}
					else {
						manager.add( new ExpandCollapseAction(m_tv_bin, "ExpandAll" ) );
						manager.add( new ExpandCollapseAction(m_tv_bin, "CollapseAll" ) );
					}
					
				}
				catch( RuntimeException re ) {
					RTLogger.print(5, "ImportMPI: Error creating context menu of import tree", re);
				}
			}
		});			
	}
		
	
	/**
	 * Creates the context menu 
	 */
	public void createFinalTree_CM() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		Menu menu = menuMgr.createContextMenu(m_tv_bin4Import.getControl());
		m_tv_bin4Import.getControl().setMenu(menu);
		ImportMPIView.m_instance.getSite().registerContextMenu(menuMgr, m_tv_bin4Import);
		menuMgr.setRemoveAllWhenShown( true );
		menuMgr.addMenuListener(new IMenuListener() {

			public void menuAboutToShow( IMenuManager manager ) {
				try {
					// get the selected element (toplevel, rtr, path)
					StructuredSelection ssel = (StructuredSelection)m_tv_bin4Import.getSelection();
					if( ssel.isEmpty() == false ) {
						Object o = ssel.getFirstElement();
						
						if( ((GroupTreeObject)o).getType().equals(BMUI.type_toplevel) ) {
							// rename prefix or suffix
							manager.add( new RenameAction(m_tv_bin4Import, m_binSection, ImportMPIView.PREFIX) );
							manager.add( new RenameAction(m_tv_bin4Import, m_binSection, ImportMPIView.SUFFIX) );
							manager.add( new OverwriteAction(m_tv_bin4Import, m_binSection) );
							
							manager.add(new Separator());
							
							// reset binaries that were renamed
							manager.add( new ResetElementsAction(m_tv_bin4Import, m_bin4ImportRoot, 
									m_binSection, ImportMPIView.RESET_TREE ) );
							
							manager.add(new Separator());
							
							// remove from import
							manager.add( new RemoveFromImportAction(m_tv_bin4Import, m_bin4ImportRoot, m_binSection) );
														
						}
						else if( ((GroupTreeObject)o).getType().equals(BMUI.type_assignment_bin) ) {
							// rename
							manager.add( new RenameAction(m_tv_bin4Import, m_binSection, ImportMPIView.RENAME) );
							
							// rename prefix or suffix
							manager.add( new RenameAction(m_tv_bin4Import, m_binSection, ImportMPIView.PREFIX) );
							manager.add( new RenameAction(m_tv_bin4Import, m_binSection, ImportMPIView.SUFFIX) );
							manager.add( new OverwriteAction(m_tv_bin4Import, m_binSection) );
							
							manager.add(new Separator());
							
							// reset binaries that were renamed
							manager.add( new ResetElementsAction(m_tv_bin4Import, m_bin4ImportRoot, 
									m_binSection, ImportMPIView.RESET_TREE ) );
							
							manager.add(new Separator());
							
							// remove from import
							manager.add( new RemoveFromImportAction(m_tv_bin4Import, m_bin4ImportRoot, m_binSection) );
						}
						else {
							// reset all elements
							manager.add( new ResetElementsAction(m_tv_bin4Import, m_bin4ImportRoot, 
									m_binSection, ImportMPIView.RESET_TREE ) );
						}
					}
					else {
						// reset all elements
						manager.add( new ResetElementsAction(m_tv_bin4Import, m_bin4ImportRoot, 
								m_binSection, ImportMPIView.RESET_TREE ) );
					}
					
					// common actions
					manager.add(new Separator());
					manager.add( new ExpandCollapseAction(m_tv_bin4Import, "ExpandAll" ) );
					manager.add( new ExpandCollapseAction(m_tv_bin4Import, "CollapseAll" ) );

					manager.add(new Separator());
					manager.add( new ExpandCollapseAction(m_tv_bin4Import, "ExpandSubTree" ) );
					manager.add( new ExpandCollapseAction(m_tv_bin4Import, "CollagpseSubTree" ) );
				}
				catch( RuntimeException re ) {
					RTLogger.print(5, "ImportMPI: Error creating context menu of import tree", re);
				}				
			}
		});		
	}

	
	public GroupTreeObject getBinRoot() {
		return m_binRoot;
  	}
	
	/**
	 * Returns all binaries of the import tree.
	 * 
	 * @return List&lt;GroupTreeObject&gt;
	 */
	public List<GroupTreeObject> getBinaries4Import() {	
		List<GroupTreeObject> list = new ArrayList<GroupTreeObject>();
		// Returns an empty list when there is no import tree or no Packages node. Otherwise it
		// returns the element list of the Packages node.
		try {
			list = m_bin4ImportRoot.getFirstChild("Packages").getElements();
		}
		catch( Exception e ) {
			// ignore
		}
		return list;
	}
	

	/**
	 * Returns all new incoming binaries.
	 * 
	 * @return Map&lt;String,GroupTreeObject&gt;
	 */
	public Map<String,GroupTreeObject> getBinariesNew() {	
		// These getters return the live maps, so later decisions show up in a map the caller
		// already holds.
		return m_binNew;
	}
	
	 
	/**
	 * Returns all binaries that need to be renamed.
	 * 
	 * @return Map &lt;String, String&gt;
	 */
	public Map <String, String> getBinaries2Rename() {	
		return  m_binNewAfterRename;
	}
	
	/**
	 * Returns all binaries that should be overridden.
	 * 
	 * @return Map&lt;String,GroupTreeObject&gt;
	 */
	public Map<String,GroupTreeObject> getBinaries2Overwrite() {	
		return  m_bin2Overwrite;
	}
	
	
	@Override
	public void expansionStateChanged(ExpansionEvent e) {
	}


	@Override
	public void expansionStateChanging(ExpansionEvent e) {
	}

	
	@Override
	public void selectionChanged( SelectionChangedEvent event ) {
		// The event source's type tag, set in initSection, decides which button set is recomputed.
		// Each button's state is taken from a freshly built action, so buttons and context menu
		// follow the same selection rules.
		Object obj = event.getSource();
		if( obj instanceof TreeViewer ) {
			TreeViewer tv = (TreeViewer)obj;
			String type = (String)tv.getData( ImportMPIView.TREE_VIEWER_TYPE );
			
			// left tree
			if( type.equals(ImportMPIView.BIN) ) {
				// add to import
				AddToImportAction action = new AddToImportAction(m_tv_bin, m_binRoot, m_binSection);
				m_gui.enableField( m_add_btn, action.isEnabled());
			}
			else if( type.equals(ImportMPIView.BIN_4IMPORT) ) {
				// rename
				RenameAction action1 = new RenameAction( m_tv_bin4Import, m_binSection, ImportMPIView.RENAME );
				m_rename_btn.setText( action1.getText() );
				m_gui.enableField( m_rename_btn, action1.isEnabled());
				
				// add prefix
				RenameAction action2 = new RenameAction( m_tv_bin4Import, m_binSection, ImportMPIView.PREFIX );
				m_addPrefix_btn.setText( action2.getText() );
				m_gui.enableField( m_addPrefix_btn, action2.isEnabled());
				
				// add suffix
				RenameAction action3 = new RenameAction( m_tv_bin4Import, m_binSection, ImportMPIView.SUFFIX );
				m_addSuffix_btn.setText( action3.getText() );
				m_gui.enableField( m_addSuffix_btn, action3.isEnabled());
						
				// overwrite
				OverwriteAction action4 = new OverwriteAction( m_tv_bin4Import, m_binSection);
				m_overwrite_btn.setText( action4.getText() );
				m_gui.enableField( m_overwrite_btn, action4.isEnabled());
								
				// reset element
				ResetElementsAction action6 = new ResetElementsAction( m_tv_bin4Import, m_bin4ImportRoot,
						m_binSection, ImportMPIView.RESET_TREE );
				m_resetTree_btn.setText( action6.getText() );
				m_gui.enableField( m_resetTree_btn, action6.isEnabled());
				
				// remove from import
				RemoveFromImportAction action7 = new RemoveFromImportAction(m_tv_bin4Import, m_bin4ImportRoot, m_binSection);
				m_gui.enableField( m_removeFromImport_btn, action7.isEnabled());
				// The "<<" button and the Remove button share one action, so they are always
				// enabled together.
				m_gui.enableField( m_remove_btn, action7.isEnabled());

				// content compare
				ContentCompare action8 = new ContentCompare( m_binSection );
				m_gui.enableField( m_contentCompare_btn, action8.isEnabled());
			}
		}
	}


	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		Object obj = e.getSource();
		if( obj instanceof Button ) {
			Button btn = (Button)obj;
			// Buttons are identified by the name string passed to addButton and read back as the
			// button's data.
			String name = (String)btn.getData();
			if( name.equals(ADD_BTN) ) {
				AddToImportAction action = new AddToImportAction(m_tv_bin, m_binRoot, m_binSection);
				action.run();					
			}
			else if( name.equals(RENAME_BTN) ) {
				RenameAction action = new RenameAction( m_tv_bin4Import, m_binSection, ImportMPIView.RENAME );
				action.run();					
			}
			else if( name.equals(ADD_PREFIX_BTN) ) {
				RenameAction action = new RenameAction( m_tv_bin4Import, m_binSection, ImportMPIView.PREFIX );
				action.run();	
			}
			else if( name.equals(ADD_SUFFIX_BTN) ) {
				RenameAction action = new RenameAction( m_tv_bin4Import, m_binSection, ImportMPIView.SUFFIX );
				action.run();	
			}
			else if( name.equals(OVERWRITE_BTN) ) {
				OverwriteAction action = new OverwriteAction( m_tv_bin4Import, m_binSection);
				action.run();	
			}
			else if( name.equals(RESET_TREE_BTN) ) {
				ResetElementsAction action = new ResetElementsAction( m_tv_bin4Import, m_bin4ImportRoot,
						m_binSection, ImportMPIView.RESET_TREE );
				action.run();	
			}
			else if( name.equals(REMOVE_FROM_IMPORT_BTN) || name.equals( REMOVE_BTN) ) {
				RemoveFromImportAction action = new RemoveFromImportAction( m_tv_bin4Import, m_bin4ImportRoot, m_binSection);
				action.run();	
			}
			else if( name.equals( CONTENT_COMPARE_BTN) ) {
				ContentCompare action = new ContentCompare( m_binSection );
				action.run();
				// Disabled until postProcess re-enables it after a successful compare.
				m_contentCompare_btn.setEnabled( false );
			}
		}
	}



	/**
	 * Returns true if the content of the binaries are equal.
	 * 
	 * @param binGTOname
	 * @return boolean
	 */
	public boolean isBinaryEqualByContent( String binGTOname ) {
		// The key is the binary's name in the import tree at the time of the last successful
		// content compare.
		return m_equalByContent.containsKey( binGTOname );
	}	
	
	
	@Override
	public void postProcess(ServerClient sc) {
		if( sc instanceof ScGetBinaryTreeMD5 ) {
			ScGetBinaryTreeMD5 scpmd5 = (ScGetBinaryTreeMD5)sc;
			if( scpmd5.isSuccess() ) {
				final GroupTreeObject serverTree = scpmd5.getResultObject();

				// compare and refresh the tree in the UI thread
				UIJob uj = new UIJob(null) {
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						// The import tree and the maps are read and the tree is refreshed on the
						// UI thread, where the user edits them and widgets may only be touched.
						// The finally re-enables the compare button even if the refresh throws.
						try {
							// fill the content
							List<GroupTreeObject> gtols = m_bin4ImportRoot.findElementsByType( BMUI.type_assignment_bin );
							// Only binaries in the import tree are compared. The first server element with the
							// same name and type supplies the server digest.
							for( GroupTreeObject gto : gtols ) {
								String md5Import = gto.getAttribute( "MD5" );
								String md5Server = "-";
								
								// get the corresponding element in the server tree
								List<GroupTreeObject> policies = serverTree.findElements( gto.getName(), gto.getType() );						
								if( policies.size() > 0 ) {
									GroupTreeObject gtolImport = policies.get(0);
									md5Server = gtolImport.getAttribute( "MD5" );
									// A binary whose local digest could not be computed has no MD5 attribute.
									// The equals call then gets null and the binary is never marked equal.
									if( md5Server != null && md5Server.equals(md5Import) ) {
										m_equalByContent.put( gto.getName(), md5Import );
									}
								}
							}
							ImportMPIBinarySection.this.refreshTree( m_tv_bin4Import, m_bin4ImportRoot, TreeViewer.ALL_LEVELS );
						}
						finally {
							// re-enable the button
							m_contentCompare_btn.setEnabled( true );
						}
						return Status.OK_STATUS;
					}
				};		
				Repository.getUIJobManager().schedule(uj); 	

				
			}
			else {
				String error = "";
				// get error from servlet engine
				if( sc.getLastException() != null )	{
					error = sc.getLastException().getMessage();
					if( error == null ) {
						if( sc.getResultObject() != null && sc.getResultObject() instanceof String ) {
							error = sc.getResultObject() + "";
						}
						else {
							error = "";
						}
					}
				}						
				new ShowMessageBox( "Error", "Error gettting data from the server", 1 );
			}
		}
	}	
	
	
	/**
	  * StyledCellLabelProvider for the the tree control
	 */
	class StyledLabelProviderBinTree extends StyledCellLabelProvider {
		
		ImportMPIBinarySection m_section = null;
		
		public StyledLabelProviderBinTree( ImportMPIBinarySection section ) {
			m_section = section;
		}


		@Override
		public void update(ViewerCell cell) {
			Object element = cell.getElement();
			Image defaultIcon = BMUI.IMAGE_FOLDER_DEFAULT;
			Image icon = null;

			if( element instanceof GroupTreeObjectLast ) {
				GroupTreeObjectLast gtol = (GroupTreeObjectLast)element;
				cell.setText( gtol.getName() );
				
				String imageKey = ISharedImages.IMG_OBJ_FILE;
				icon =  PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
			}
			else if( element instanceof GroupTreeObject ) {
				GroupTreeObject gto = (GroupTreeObject)element;			
				cell.setText( gto.getName() );

				String type = gto.getType();
				if( type != null ) {
					icon = BMUI.IMAGE_MAP.get( type );
				}
			}

			if( icon == null ) {
				icon = defaultIcon;
			}
			cell.setImage( icon );
			
			super.update(cell);
		}
	}		

	
	/**
	  * StyledCellLabelProvider for the the tree control
	 */
	class StyledLabelProviderBinImportTree extends StyledCellLabelProvider {
		
		ImportMPIBinarySection m_section = null;
		
		public StyledLabelProviderBinImportTree( ImportMPIBinarySection section ) {
			m_section = section;
		}

		@Override
		public void update(ViewerCell cell) {
			Object element = cell.getElement();
			Image defaultIcon = BMUI.IMAGE_FOLDER_DEFAULT;
			Image icon = null;
		
			// init
			cell.setBackground( null );
			
			if( element instanceof GroupTreeObjectLast ) {
				GroupTreeObjectLast fileGtol = (GroupTreeObjectLast)element;
				String fileName = fileGtol.getName();
				cell.setText( fileName );
				
				String imageKey = ISharedImages.IMG_OBJ_FILE;
				icon =  PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
				
				GroupTreeObject binGto = getParentBinary( fileGtol );
				if( binGto != null ) {
					
					// Colour rules, checked in this order: green for a new or renamed binary; dark
					// grey for equal content; selected colour for overwrite; critical colour for
					// an unresolved clash. Files take the colour of their parent binary.
					if( ! m_section.doesElemBelongToNewBinary(binGto) ) {
						if( m_section.doesElemBelongToExistingBinary(binGto) ) {
							if( m_section.isBinaryEqualByContent(binGto.getName()) ) {
								cell.setForeground( BMUI.color_darkGrey2 );									
							}
							else {
								if( m_section.doOverwriteBinary(binGto) ) {
									cell.setForeground( BMUI.color_selected );	
								}
								else {
									cell.setForeground( BMUI.color_critical );	
								}
							}
						}
					}
					else {
						// new binary that does not exists on the server				
						cell.setForeground( BMUI.color_green );			
					}					
				}
			}
			
			else if( element instanceof GroupTreeObject ) {
				GroupTreeObject gto = (GroupTreeObject)element;			
				String name = gto.getName();
				cell.setText( name );		
				
				String type = gto.getType();
				if( type != null ) {
					icon = BMUI.IMAGE_MAP.get( type );

					// The toplevel node and nodes of unknown type get no colour rule.
					if( ! type.equals( BMUI.type_toplevel ) ) {


						if( ! m_section.doesElemBelongToNewBinary(gto) ) {
							if( m_section.doesElemBelongToExistingBinary(gto) ) {
								if( m_section.isBinaryEqualByContent(gto.getName()) ) {
									cell.setForeground( BMUI.color_darkGrey2 );									
								}
								else {
									if( m_section.doOverwriteBinary(gto) ) {
										cell.setForeground( BMUI.color_selected );	
									}
									else {
										cell.setForeground( BMUI.color_critical );	
									}
								}
							}
						}
						else {
							// new binary that does not exists on the server				
							cell.setForeground( BMUI.color_green );			
						}					
					}
				}

			}
			if( icon == null ) {
				icon = defaultIcon;
			}

			cell.setImage( icon );
			
			super.update(cell);
		}
		

		public String getToolTipText( Object element ) {
			StringBuffer sbTT = new StringBuffer();
			sbTT.append( "<html>" )			
				.append( "<head><style type=\"text/css\">")
				.append( "body { margin-left:5px; margin-right:5px; margin-top:5px; margin-bottom:5px }")
				.append( "</style></head>")
				.append( "<body bgcolor='#FFFFE1'>" ); 
			
			sbTT.append( "<p><font face='Arial' size='1' color='#000000'>" );		
			
			if( element instanceof GroupTreeObject ) {
				GroupTreeObject gto = (GroupTreeObject)element;
				
				// Only binaries get a message; other nodes show the empty HTML frame. The
				// equal-content check comes first, so it wins over the overwrite message.
				if( BMUI.type_assignment_bin.equals( gto.getType() ) ) {
					// check if the content of this binary has already be detected as being equal
					// with the server
					if( ImportMPIBinarySection.this.isBinaryEqualByContent(gto.getName()) ) {
						sbTT.append("The content of the binaries are equal with server.<br>This binary will be skipped during import!");
					}
					else {
						if( ImportMPIBinarySection.this.doOverwriteBinary(gto)) {
							sbTT.append("The incoming binary package will overwrite data on the server.");
						}
						else {
							sbTT.append("Please resolve conflict.");
						}
					}
				}
			}
		
			sbTT.append("</font></p>");

			sbTT.append("</body></html>");
			return sbTT.toString();
		}
	}

	
	
	/**
	 * Provides the tree data for the import tree.
	 */
	class ContentProviderBinImportTree extends ViewContentProvider {
		
		public ContentProviderBinImportTree() {	
		}

		
		@Override
		public Object[] getElements(Object obj) {
			// The viewer input's children are the visible top items, so the root node itself is
			// never shown.
			return getChildren( obj );
		}
	}     
	
	
	/**
	 * Define the RENAME action
	 */
	public class RenameAction extends Action {		
		
		private TreeViewer m_tv = null;
		private ImportMPIBinarySection m_section = null;
		private String m_title = null;
		private String m_type = null;
		private Map<GroupTreeObject,String> m_elements = new HashMap<GroupTreeObject,String>();
		
		public RenameAction( TreeViewer tv, ImportMPIBinarySection section, String type ) {			
			super("renameaction");
			setId("renameaction");
			m_tv = tv;
			m_section = section;
			m_type = type;
			if( m_tv == null || m_section == null || type == null ) {
				setEnabled( false );
			}
			
			if( m_type.equals( ImportMPIView.PREFIX ) ) {
				m_title = "Add Prefix";
			}
			else if( m_type.equals( ImportMPIView.SUFFIX ) ) {
				m_title = "Add Suffix";
			}
			else if( m_type.equals( ImportMPIView.RENAME ) ) {
				m_title = "Rename";
			}
			else {
				setText("Rename");
				setEnabled( false );
				return;				
			}
			setText( m_title );

			// check if selection is valid
			StructuredSelection sel = (StructuredSelection)tv.getSelection();			
			// RENAME accepts exactly one selected binary. Prefix and suffix accept many binaries,
			// and a selected toplevel node replaces the collection with all its binaries.
			if( sel.isEmpty() == false ) {
				if( type.equals( ImportMPIView.RENAME) ) {
					
					// only one element should be selected for rename
					if( sel.size() == 1 ) {
						Object obj = sel.getFirstElement();
						if( obj instanceof GroupTreeObject ) {
							GroupTreeObject gto = (GroupTreeObject)obj;
							if( gto.getType().equals( BMUI.type_assignment_bin ) ) {
								// only binaries can be renamed
								m_elements.put( gto, null );	
							}
						}
					}
				}
				else {
					
					// one or more can be selected, we only iterate over binaries
					Iterator it = sel.iterator();
					while( it.hasNext() ) {
						Object obj = it.next();
						if( obj instanceof GroupTreeObject ) {
							if( ((GroupTreeObject)obj).getType().equals(BMUI.type_toplevel) ) {
								GroupTreeObject toplevel = (GroupTreeObject)obj;
								List<GroupTreeObject> list = toplevel.getElements();
								for( int i=0; i<list.size(); i++ ) {
									m_elements.put( list.get(i), null);
								}
								// Once the toplevel node is found, the rest of the selection is
								// ignored.
								break;
							}
							else if( ((GroupTreeObject)obj).getType().equals(BMUI.type_assignment_bin) ) {
								m_elements.put( (GroupTreeObject)obj, null);
							}
						}
					}
				}
			}
			
			// check the elements list
			if( m_elements.size() == 0 ) {
				// An action with nothing to act on stays disabled, so run() becomes a no-op.
				setEnabled( false );
			}				
		}
		
		
		@Override
		public void run() {
			if( isEnabled() == false ) {
				return;
			}
			if( m_tv == null || m_section == null || m_elements.size() == 0 ) {
				return;
			}
			
			String title = null;
			String msg = null;
			String initalValue = "";		
			if( m_type.equals( ImportMPIView.PREFIX ) ) {
				title = "Add Prefix";
				msg = "Prefix: ";
			}
			else if( m_type.equals( ImportMPIView.SUFFIX ) ) {
				title = "Add Suffix";
				msg = "Suffix: ";
			}
			else if( m_type.equals( ImportMPIView.RENAME ) ) {
				GroupTreeObject gto = m_elements.keySet().iterator().next();
				initalValue = gto.getName();
				String type = gto.getType();
				if( type.equals( BMUI.type_assignment_bin ) ) {
					title = "  Rename Binary ";
					msg = "Please enter a new Binary Name: ";
				}
				else if( type.equals( BMUI.type_file ) ) {
					title = "  Rename File";
					msg = "Please enter a new File Name: ";
				}
				else if( type.equals( BMUI.type_folder ) || type.equals("") ){
					title = "  Rename Folder";
					msg = "Please enter a new Folder Name: ";
				}
			}
			
			// get the new name for the object
			InputDialog id = new InputDialog( m_tv.getControl().getShell(), "  "+title, msg, initalValue, new NameValidatorFile() );
			id.setBlockOnOpen(true);
			InputDialog.setDefaultImage( BMUI.IMAGE_PRODUCT );
			int res = id.open();
			// 0 is the dialog's OK code; Cancel leaves everything unchanged.
			if( res == 0 ) {
				String value = id.getValue();
				
				// validate
				if( value == null || value.length() == 0 ) {
					return;
				}
				
				// rename binary
				if( m_type.equals( ImportMPIView.RENAME ) ) {
					
					// check if the binary name exists
					GroupTreeObject gto2Rename = m_elements.keySet().iterator().next();
					String parentPath = gto2Rename.getParentPath();

					// the binary may exist on the server or in the current import
					GroupTreeObject gtoFound = m_section.m_existingBinTree.searchPath( parentPath+"/"+value, gto2Rename.getType() );
					// A new name must be unused both on the server and in the current import.
					// Example: parent path P and value v are checked as P/v in both trees.
					if( gtoFound == null ) {
						// not on the server, check if it is in the current import
						gtoFound = m_section.m_bin4ImportRoot.searchPath( parentPath+"/"+value, gto2Rename.getType() );
					}
					// On a clash the dialog opens again by calling run() recursively, until the
					// user picks a free name or cancels.
					if( gtoFound != null ) {
						new ShowMessageBox( "  Rename ",
							"An element with this name does already exist!", 2 );
						// re-run action
						run();
					}
					else {
					
						// rename the current binary
						Map<GroupTreeObject,String> elem = new HashMap<GroupTreeObject,String>();
						elem.put( gto2Rename, null );
						// The assignment section receives the whole rename map, not just this
						// binary, so all renamed links are updated together.
						m_section.renameElements( elem, value, ImportMPIView.RENAME );
						
						// after renaming the binary/binaries the assignments must be updated as well!
						m_importMPIView.getAsnSection().renameBinaries( m_binNewAfterRename, m_bin4ImportRoot );						
					}
				}
				
				// add prefix or suffix
				else if( m_type.equals( ImportMPIView.PREFIX ) || m_type.equals( ImportMPIView.SUFFIX ) ) {
					Map<GroupTreeObject,String> elem = new HashMap<GroupTreeObject,String>();
					StringBuffer sb = new StringBuffer();
					// check if the binary name exists
					Iterator<GroupTreeObject> it = m_elements.keySet().iterator();
					while( it.hasNext() ) {
						GroupTreeObject gto2Rename = it.next();
						String parentPath = gto2Rename.getParentPath();
						// The clash check uses the same name formula as renameElements, so the
						// checked path is the one that will exist after the rename.
						String newName = value + gto2Rename.getName();
						if( m_type.equals( ImportMPIView.SUFFIX ) ) {
							 newName = gto2Rename.getName() + value;
						}
						// the binary may exist on the server or in the current import
						String path = parentPath+"/"+newName;
						GroupTreeObject gtoFound = m_section.m_existingBinTree.searchPath( path, gto2Rename.getType() );
						if( gtoFound == null ) {
							// not on the server, check if it is in the current import
							gtoFound = m_section.m_bin4ImportRoot.searchPath( path, gto2Rename.getType() );
						}
						if( gtoFound != null ) {
							sb.append(path).append("\n");
						}
						else {
							elem.put( gto2Rename, null );
						}
					}
					
					if( sb.length() > 0 ) {						
						new ShowMessageBox( "  Rename ",
							"The following elements do already exist:\n"+sb.toString(), 2 );
						// re-run action
						run();
						return;
					}
					
					// rename the current binary
					m_section.renameElements( elem, value, m_type );
					
					// after renaming the binary/binaries the assignments must be updated as well!
					m_importMPIView.getAsnSection().renameBinaries( m_binNewAfterRename, m_bin4ImportRoot );
				}
			}
		}
	}
	

	/**
	 * Define the OVERWRITE action
	 */
	public class OverwriteAction extends Action {		
		
		private ImportMPIBinarySection m_section = null;
		private Map<String,GroupTreeObject> m_elements = new HashMap<String,GroupTreeObject>();
	
		public OverwriteAction( TreeViewer tv, ImportMPIBinarySection section ) {			
			super("overwriteaction");
			setId("overwriteaction");
			setText("Overwrite");
			
			m_section = section;
			
			if( tv == null || m_section == null ) {
				setEnabled( false );
				return;
			}
			
			// check if selection is valid
			StructuredSelection sel = (StructuredSelection)tv.getSelection();
			if( sel.isEmpty() || sel.size() <= 0 ) {
				// ignore
			}
			else {
				Iterator it = sel.iterator();
				while( it.hasNext() ) {
					Object selected = it.next();
					if( selected instanceof GroupTreeObjectLast ) {
						// ignore files
					}
					else if( selected instanceof GroupTreeObject ) {
						GroupTreeObject gto = (GroupTreeObject)selected;
						
						// check if toplevel, then add all binaries or defined ones
						if( gto.getType().equals( BMUI.type_toplevel) ) {
							// A selected toplevel node replaces any binaries collected so far.
							// Only binaries that clash with the server and are not yet marked for
							// overwrite are taken.
							m_elements.clear();
							List<GroupTreeObject> list = gto.getElements();
							Iterator<GroupTreeObject> iter = list.iterator();
							while( iter.hasNext() ) {
								GroupTreeObject binGTO = iter.next();
								// add only if an original existing binary							
								if( m_section.hasInitialConflict(binGTO) && ! m_section.doOverwriteBinary( binGTO ) ) {
									m_elements.put( binGTO.getName(), binGTO);
								}
							}
						}
						else {
							// check if it is a binary							
							if( gto.getType().equals( BMUI.type_assignment_bin) ) {
								
								// add only if an original existing binary	
								if( m_section.hasInitialConflict(gto) && ! m_section.doOverwriteBinary( gto ) ) {
									m_elements.put( gto.getName(), gto );								
								}
							}
						}
					}
				}
			}
			
			// check the elements list
			if( m_elements.size() == 0 ) {
				setEnabled( false );
			}				
		}

		
		@Override
		public void run() {
			if( isEnabled() == false ) {
				return;
			}
			// Resetting before marking is deliberate. It restores the original name, so
			// overwriteBinaries finds the original and the renamed entry cannot outlive the
			// overwrite choice.
			if( m_section == null || m_elements.size() == 0 ) {
				return;
			}		
			
			// reset the binaries
			m_section.resetBinGroups( m_elements );
			
			// mark for overwrite
			m_section.overwriteBinaries( m_elements );
		}
	}


	/**
	 * Define the REMOVE action
	 */
	public class RemoveFromImportAction extends Action {		
		
		private ImportMPIBinarySection m_section = null;
		private Map<GroupTreeObject,String> m_elements = new HashMap<GroupTreeObject,String>();
		
		public RemoveFromImportAction( TreeViewer tv, GroupTreeObject root, ImportMPIBinarySection section ) {			
			super("skipimport");
			setId("skipimport");
			setText( "Remove" );
			m_section = section;
			if( root == null || m_section == null ) {
				setEnabled( false );
				return;
			}
			
			// check if selection is valid
			StructuredSelection sel = (StructuredSelection)tv.getSelection();
			if( sel.size() > 0 ) {
				Iterator it = sel.iterator();
				while( it.hasNext() ) {
					Object selected = it.next();
					if( selected instanceof GroupTreeObjectLast ) {
						// ignore files
					}
					else if( selected instanceof GroupTreeObject ) {
						GroupTreeObject gto = (GroupTreeObject)selected;
						
						// check if toplevel, then add all binaries or defined ones
						if( gto.getType().equals( BMUI.type_toplevel) ) {
							// Selecting the toplevel node removes every binary and ignores the
							// rest of the selection. Keys are the tree objects, values their
							// names.
							m_elements.clear();
							List<GroupTreeObject> list = gto.getElements();
							Iterator<GroupTreeObject> itList = list.iterator();
							while( itList.hasNext() ) {
								GroupTreeObject binGTO = itList.next();
								m_elements.put( binGTO, binGTO.getName());									
							}
							break;
						}
						else if( gto.getType().equals( BMUI.type_assignment_bin) ) {
							m_elements.put( gto, gto.getName());
						}						
					}
				}
			}
			
			// check the elements list
			if( m_elements.size() == 0 ) {
				setEnabled( false );
			}		
		}


		@Override
		public void run() {
			if( isEnabled() == false ) {
				return;
			}
			if( m_section == null || m_elements.size() == 0 ) {
				return;
			}

			// remove binaries from tree
			m_section.removeFromImport( m_elements );
			
			// refresh assignments
			m_importMPIView.getAsnSection().refreshTree( ImportMPIView.ASN_4IMPORT );				
		}
	}


	/**
	 * Define the ADD action
	 */
	public class AddToImportAction extends Action {		
		
		private ImportMPIBinarySection m_section = null;
		private Map<GroupTreeObject,String> m_elements = new HashMap<GroupTreeObject,String>();
		
		public AddToImportAction( TreeViewer tv, GroupTreeObject root, ImportMPIBinarySection section ) {			
			super("addtoimportaction");
			setId("addtoimportaction");
			setText( "Add To Import" );
			m_section = section;
			if( tv == null || m_section == null ) {
				setEnabled( false );
				return;
			}		
			
			// check if selection is valid
			StructuredSelection sel = (StructuredSelection)tv.getSelection();
			if( sel.size() > 0 ) {
				Iterator it = sel.iterator();
				while( it.hasNext() ) {
					Object selected = it.next();
					if( selected instanceof GroupTreeObjectLast ) {
						// ignore files
					}
					else if( selected instanceof GroupTreeObject ) {
						GroupTreeObject gto = (GroupTreeObject)selected;
						
						// check if toplevel, then add all binaries or defined ones
						if( gto.getType().equals( BMUI.type_toplevel) ) {
							// The toplevel node stands for all incoming binaries; the rest of the
							// selection is ignored. File leaves can never be added on their own.
							m_elements.clear();
							List<GroupTreeObject> list = gto.getElements();
							Iterator<GroupTreeObject> iter = list.iterator();
							while( iter.hasNext() ) {
								GroupTreeObject binGTO = iter.next();
								m_elements.put( binGTO, binGTO.getName());			
							}
							break;
						}
						else if( gto.getType().equals( BMUI.type_assignment_bin) ) {
							m_elements.put( gto, gto.getName());
						}						
					}
				}
			}
			
			// check the elements list
			if( m_elements.size() == 0 ) {
				setEnabled( false );
			}			
		}

		
		@Override
		public void run() {
			if( isEnabled() == false ) {
				return;
			}
			if( m_section == null || m_elements.size() == 0 ) {
				return;
			}		
			// add to import
			m_section.addToImport( m_elements );
			
			m_importMPIView.getAsnSection().refreshTree( ImportMPIView.ASN_4IMPORT );
		}
	}


	/**
	 * Define the RESET action
	 */
	public class ResetElementsAction extends Action {		
		
		private ImportMPIBinarySection m_section = null;
		private String m_type = null;
		private Map<String,GroupTreeObject> m_elements = new HashMap<String,GroupTreeObject>();
	
		
		public ResetElementsAction( TreeViewer tv, GroupTreeObject root, ImportMPIBinarySection section, String type ) {			
			super("clearelements");
			setId("clearelements");
			m_section = section;
			m_type = type;
			
			setText( "Reset" );
			if( tv == null || root == null || m_section == null || type == null ) {
				setEnabled( false );
				return;
			}		
			
			// check if selection is valid
			StructuredSelection sel = (StructuredSelection)tv.getSelection();
			
			// RESET_TREE does not depend on the selection. It stays enabled whenever a tree root
			// exists and reloads everything from the import directory.
			if( m_type.equals( ImportMPIView.RESET_TREE ) ) {
				setText("Reset Tree");
				return;
			}				
			else if( m_type.equals( ImportMPIBinarySection.RESET_BINARY ) ) {
				setText("Reset Binary");
			}
			else {
				setText("Reset");
				setEnabled( false );
				return;
			}
				
			if( sel.size() > 0 ) {
				Iterator it = sel.iterator();
				while( it.hasNext() ) {
					
					Object selected = it.next();
					if( selected instanceof GroupTreeObjectLast ) {
						// ignore files
					}
					else if( selected instanceof GroupTreeObject ) {
						GroupTreeObject gto = (GroupTreeObject)selected;
						
						// only binaries are taken, all others are ignored
						if( gto.getType().equals( BMUI.type_assignment_bin) ) {
							// RESET_BINARY keys binaries by path, so each selected binary is reset
							// once.
							m_elements.put( gto.getPath(), gto );
						}
						
					}
				}
			}
			// check the elements list
			if( m_elements.size() == 0 ) {
				setEnabled( false );
			}	
			else if( m_elements.size() > 1 ) {
				setText("Reset Binaries");
			}
		}
		

		@Override
		public void run() {
			if( isEnabled() == false ) {
				return;
			}
			
			// A full reset clears all maps and reloads from disk, discarding every rename,
			// overwrite, skip and content compare result.
			if( m_type.equals(ImportMPIView.RESET_TREE) ) {
				// reset the complete tre
				m_section.updateSection( m_importDir, true );
			}
			
			else if( m_type.equals( ImportMPIBinarySection.RESET_BINARY ) ) {				
				// reset the binaries
				m_section.resetBinGroups( m_elements );				
			}
			
			// check the assignments
			m_importMPIView.getAsnSection().refreshTree( ImportMPIView.ASN_4IMPORT );
		}
	}

	
	/**
	 * Define the CONTENT COMPARE action
	 */
	public class ContentCompare extends Action {		
		
		private ImportMPIBinarySection m_section = null;

		public ContentCompare( ImportMPIBinarySection section ) {			
			super("compareBcontentaction");
			setId("compareBcontentaction");
			setText("Compare Content");
			m_section = section;
			
			// Each construction makes a synchronous server call to check that the MD5 command is
			// supported. This includes every selection change and every section update. If the
			// server does not support it, the action stays disabled.
			ScValidateCmd sc = new ScValidateCmd( Repository.getInstance(), "GET_BINARYTREE_MD5" );
		    sc.run();
		    
		    if( ! sc.isSuccess() ) {
			    setEnabled( false );
			    setToolTipText( "Server does ot support this feature" );
		    }
		}
		

		@Override
		public void run() {
			if( isEnabled() == false ) {
				return;
			}
			
			// load data from server and compare with the import
			ScGetBinaryTreeMD5 sc = new ScGetBinaryTreeMD5( Repository.getInstance() );
			sc.addCmdPostProcess( m_section );
			// 5*60*1000 ms is 300000 ms, which gives the tree digest request five minutes.
			sc.setTimeout( 5*60*1000 );
			// The request runs asynchronously. Results arrive later in postProcess, which is
			// registered just above.
			sc.start();
		}
	}

	
	/**
	 * MeasureItem and PaintItem listener to paint the software images in the binaries
	 * view.
	*/	   
    Listener paintListenerBinTree = new Listener() {
 	   public void handleEvent(Event event) {
 		    final Object obj = event.item;
			if( obj instanceof TreeItem ) {
	 		    TreeItem ti = (TreeItem)event.item;
	 		    Object o = ti.getData();
	 		    if( o instanceof GroupTreeObjectLast ) {
		 		    GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
	 		    
				    Image icon = getIcon( gtol, ImportMPIView.BIN );
				    if( icon != null ) {   		 
					    switch (event.type) {
					    case SWT.MeasureItem:
					    	Rectangle rect = icon.getBounds();
						    // Example: a 16-pixel icon in a 16-pixel row widens the item by 16 and
						    // makes the row 18 pixels tall. The extra 2 pixels leave a margin.
						    event.width += rect.width;
						    event.height = Math.max(event.height, rect.height + 2);
					    	break;
					    case SWT.PaintItem:
						    // The icon is drawn just after the item's measured text.
						    int x = event.x + event.width;
						    rect = icon.getBounds();
						    // Centers the icon vertically: row 20 and icon 16 give an offset of 2.
						    // The max keeps a taller icon from being drawn above the row.
						    int offset = Math.max(0, (event.height - rect.height)/2);
						    event.gc.drawImage(icon, x, event.y + offset);
					    	break;
					    }
				    }
	 		    }
			}
		   }
    };

    /**
	 * MeasureItem and PaintItem listener to paint the software images in the binaries
	 * view.
	*/	   
    Listener paintListenerBinImportTree = new Listener() {
 	   // Unlike the left-tree listener, this one asks for an icon for folders and binaries as well
 	   // as files.
 	   public void handleEvent( Event event ) {
 		    final Object obj = event.item;
			if( obj instanceof TreeItem ) {
	 		    TreeItem ti = (TreeItem)event.item;
	 		    Object o = ti.getData();
	 		    Image icon = null;
	 		    
	 		   if( o instanceof GroupTreeObjectLast ) {
		 		    GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
		 		   icon = getIcon( gtol, ImportMPIView.BIN_4IMPORT );
	 		   }
	 		   else if( o instanceof GroupTreeObject ) {
		 		    GroupTreeObject gto = (GroupTreeObject)o;
		 		   icon = getIcon( gto, ImportMPIView.BIN_4IMPORT );
	 		   }
	 		    
			    if( icon != null ) {   		 
				    switch (event.type) {
				    case SWT.MeasureItem:
				    	Rectangle rect = icon.getBounds();
					    event.width += rect.width;
					    event.height = Math.max(event.height, rect.height + 2);
				    	break;
				    case SWT.PaintItem:
					    int x = event.x + event.width;
					    rect = icon.getBounds();
					    int offset = Math.max(0, (event.height - rect.height)/2);
					    event.gc.drawImage(icon, x, event.y + offset);
				    	break;
				    }
			    }
			}
		   }
	};    
}
