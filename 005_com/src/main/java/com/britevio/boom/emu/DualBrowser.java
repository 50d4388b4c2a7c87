/*
 * Builds an SWT/JFace dialog for recording web transactions. The user enters a start URL, each
 * fetched page becomes a Step node in a checkbox steps tree, and checked steps can be gathered
 * into transactions shown in a second tree. processPage fetches a step with its cookies and
 * optional POST parameters, follows Refresh-header redirects as child steps, and parses the page
 * into follow-up link steps and Links/Images check groups. It then shows the page in the embedded
 * browser through the local Proxy that the constructor starts. Both trees share this dialog as
 * double-click and selection listener and are told apart by the TYPE widget data. Selection in
 * them drives the page elements table and the two transaction buttons.
 */
package com.britevio.boom.emu;

import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.utils.TreeElementComparer;
import com.britevio.log.RTLogger;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.ITreeObject;
import com.britevio.shared.utils.TreeObject;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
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
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ListSelectionDialog;

/**
 * Dialog holding the widgets, tree models and proxy for one recording session. It listens to its
 * own buttons and to both tree viewers, and hands itself to the action classes it creates.
 */
public class DualBrowser extends Dialog implements IDoubleClickListener, ISelectionChangedListener, SelectionListener{
  public static final String DEFINE_VALUE = "???";
	/**
	 * Self reference used inside anonymous listeners, where this would name the listener, to pass
	 * the dialog to actions.
	 */
	private DualBrowser dualBrowser = null;
  private SashForm m_sashForm;
  private Shell m_parent = null;  
  private Browser m_br;  
  private LocationListenerImpl locListener;
  /**
   * Model behind the steps tree: a folder-typed root under which the first step and all fetched,
   * redirected and follow-up steps are added as groups.
   */
  public GroupTreeObject m_stepsTree = new GroupTreeObject(new TreeObject("root", TYPE_FOLDER, null));
  /**
   * Model behind the transaction tree, with a root of TRANSACTION type.
   */
  public GroupTreeObject m_transactionTree = new GroupTreeObject(new TreeObject("root", TYPE_TRANSACTION, null));
  private PageElementManager      m_pageElementManager = null;
  private TransactionTreeManager 	m_TTreeManager = null;
  private StepsTreeManager 	      m_STreeManager = null;
  /**
   * Local proxy the embedded browser loads pages through; setBrowserProxyURL points it at the host
   * of the last fetched step.
   */
  private Proxy m_proxy;
  public CheckboxTreeViewer 			m_treeViewer_steps = null;
  public TreeViewer 			m_treeViewer_transaction = null;
  public TableViewer            m_tableViewer = null;
  private CTabItem m_browserTab = null;
  private CTabItem m_htmlSourceCTab = null;
  public Composite 						m_jerichoTop;
  private Composite n_compTable = null;
  public Label               m_jerichostatus;
  private Label 				      m_currSelStep_label = null;
  private Text 					        m_results_field = null;
  private Text                  m_htmlTextField = null;
  public String m_currTransactionName = "New Transaction";
  private Button                m_editTransaction_btn = null;
  private Button                m_addTransaction_btn = null;
  /**
   * Keys stored as widget data. The two button constants tell widgetSelected which button fired,
   * and TYPE maps to TTREE or STREE so the shared tree listeners can tell the viewers apart.
   */
  public static String ADD_TRANSACTION_BTN = "ADD_TRANSACTION_BTN";
  public static String EDIT_TRANSACTION_BTN = "EDIT_TRANSACTION_BTN";
  public static String TYPE = "TYPE";
  public static String TYPE_FOLDER = "FOLDER";
  public static String TYPE_TRANSACTION = "TRANSACTION";
  public static String TYPE_TRANSACTION_TREE = "TTREE";
  public static String TYPE_STEPS_TREE = "STREE";
  public static String IMAGES = "Images";
  public static String LINKS = "Links";
  public static HashMap<String, ArrayList> stepsTransactionMap = new HashMap<String, ArrayList>();

  /**
   * Creates the dialog and starts the proxy on its own thread at once, so it is already running
   * when setBrowserProxyURL first sends the browser to its local port. The parent shell gets a
   * minimum size of 800 by 600.
   */
  public DualBrowser(Shell parent){
    super(parent);
    m_parent = parent;
    setShellStyle(1265);
    this.dualBrowser = this;
    parent.setMinimumSize(800,600);
    // start Proxy
    this.m_proxy = new Proxy(80);
    Thread pr = new Thread(m_proxy);
    pr.start();
    
  }

  /**
   * Gives the dialog shell a fill layout so the horizontal sash form built in createContents fills
   * it.
   */
  protected void configureShell(Shell newShell){
    newShell.setLayout(new FillLayout());
  }

  /**
   * Asks for the start URL before any widget is built; on cancel the InputDialog value is null and
   * the default address is used. The first step is created from the trimmed URL and added to the
   * steps tree. Then the left column and the right browser column are built.
   */
  protected Control createContents(Composite parent){
    String urlToOpen = "http://www.google.de";
    InputDialog id = new InputDialog(this.m_parent, "Enter start URL", "URL", urlToOpen, null );
    id.open();
    String url = id.getValue();
    if(url == null) url = urlToOpen;
    Step one = null;
    // If the Step constructor throws IgnoreLink, one stays null and the browser later shows an
    // error text instead of the page.
    try{
      one = new Step(null, url.trim(), Step.STEP);
    } catch (IgnoreLink e) {
      e.printStackTrace();
    }
    this.m_stepsTree.addElement(new GroupTreeObject(one));
    
    m_sashForm = new SashForm(parent, SWT.HORIZONTAL);
    //add transaction tree and Add transaction button
    SashForm m_sashForm1 = new SashForm(m_sashForm, SWT.VERTICAL | SWT.BORDER);
    getShell().setText(" Synthetic WEB Transaction Builder"); 
    createTransactionTree(m_sashForm1);    
    createTable(m_sashForm1);    
    createStepsTree(m_sashForm1);    
    createResultsField(m_sashForm1);
    // Two-column button row whose empty first cell takes the spare width, which pushes the Add
    // button to the right.
    Composite compBtn = new Composite(m_sashForm1, SWT.NONE);
    compBtn.setLayout(new GridLayout(2, false));
    compBtn.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
    Composite comp = new Composite(compBtn, SWT.NONE);
    comp.setLayout(new GridLayout(1, false));
    comp.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
    // widgetSelected identifies this button by its data string, and selectionChanged enables it
    // only while a checked STEP is selected.
    m_addTransaction_btn = new Button(compBtn, SWT.NONE);
    m_addTransaction_btn.setText("Add new Transaction");
    m_addTransaction_btn.setData(ADD_TRANSACTION_BTN);
    m_addTransaction_btn.addSelectionListener(this);
    
    //add browser and html text
    SashForm m_sashForm2=new SashForm(m_sashForm, SWT.VERTICAL);
    
    if(one != null){
      createBrowser(m_sashForm2, one.getPage());
    } else
      createBrowser(m_sashForm2, "Error occured");
    
    // One weight per child of the left sash, in creation order: transaction tree, table, steps
    // tree, results field and button row. SWT rejects an array whose length differs from the
    // number of children, so adding or removing a section needs a matching change here.
    m_sashForm1.setWeights(new int[]{25,25,35,10,5});
    parent.setSize(800,600);

    return parent;
  }

  /**
   * Builds a tab folder with a browser tab showing the given page text and a read-only HTML source
   * tab, and leaves the browser tab selected.
   */
  private void createBrowser(SashForm sashForm, String page){
    CTabFolder folder = new CTabFolder(sashForm, 768);    
    folder.setSimple(true);
    folder.setBorderVisible(true);
    folder.setLayout(new GridLayout(1, false));
    folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    m_browserTab = new CTabItem(folder, SWT.NONE);
    m_browserTab.setText("BROWSER");
    m_browserTab.setData("BROWSER");
    //    Browser
    Composite browserComp = new Composite(folder, SWT.NONE);
    browserComp.setLayout(new GridLayout(1, false));
    browserComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    m_browserTab.setControl(browserComp);
    // A Mozilla-style browser is tried first. If SWT throws an Error creating it, the default
    // browser is tried; if that fails too, m_br stays null and no location listener is attached.
    try{
      m_br = new Browser(browserComp, SWT.MOZILLA | SWT.WRAP);
      m_br.setLayoutData(new GridData(GridData.FILL_BOTH));
      m_br.setText(page);
    } catch(Error e){
      // try another browser
      try{
        m_br = new Browser(browserComp, SWT.WRAP);
        m_br.setLayoutData(new GridData(GridData.FILL_BOTH));
        m_br.setText(page);
      } catch(Error e1){} 
    }
    if(m_br != null) {
      // Location changes in the browser are reported to LocationListenerImpl, which is given this
      // dialog.
      this.locListener = new LocationListenerImpl(this);
      m_br.addLocationListener(locListener);      
    }
    
    // HTML Source tab
    m_htmlSourceCTab = new CTabItem(folder, SWT.NONE);
    m_htmlSourceCTab.setText("HTML Source");
    m_htmlSourceCTab.setData("HTML Source");
    Composite htmlSourceComp = new Composite(folder, SWT.NONE);
    htmlSourceComp.setLayout(new GridLayout());
    htmlSourceComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    m_htmlSourceCTab.setControl(htmlSourceComp);
    m_htmlTextField = new Text(htmlSourceComp, SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
    m_htmlTextField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    m_htmlTextField.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
    m_htmlTextField.setEditable(false);
    // Placeholder until processPage writes the fetched step's HTML source here.
    m_htmlTextField.setText("not yet requested");
    folder.setSelection(m_browserTab);
  }

  /**
   * Builds the transaction list: a titled tree on m_transactionTree whose background copies the
   * title label, tagged as TTREE, with this dialog as double-click and selection listener. Below
   * it sits an Edit Transaction button that stays disabled until selectionChanged sees a
   * transaction selected.
   */
  private void createTransactionTree(SashForm sash){
    Composite compTree = new Composite(sash, SWT.NONE);
    compTree.setLayout(new GridLayout(1, false));
    compTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    
    Label title = new Label(compTree, SWT.INHERIT_NONE);
    title.setText("Transaction List");
    Color color = title.getBackground();
    
    this.m_TTreeManager = new TransactionTreeManager();
    this.m_treeViewer_transaction = new STreeViewer(compTree, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.VIRTUAL);
    this.m_treeViewer_transaction.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    this.m_treeViewer_transaction.setData(TYPE, TYPE_TRANSACTION_TREE);
    this.m_treeViewer_transaction.getTree().setBackground(color);
    this.m_treeViewer_transaction.setContentProvider(new ViewContentProvider());
    this.m_treeViewer_transaction.setLabelProvider(this.m_TTreeManager);
    this.m_treeViewer_transaction.setInput(this.m_transactionTree);
    this.m_treeViewer_transaction.expandToLevel(1);
    this.m_treeViewer_transaction.addDoubleClickListener(this);
    this.m_treeViewer_transaction.addSelectionChangedListener(this);
    createTransactionTree_CM(m_treeViewer_transaction);
    
    Composite compBtn = new Composite(compTree, SWT.NONE);
    compBtn.setLayout(new GridLayout(2, false));
    compBtn.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
    // Empty filler cell that takes the spare width so the button sits at the right of the
    // two-column row.
    Composite comp = new Composite(compBtn, SWT.NONE);
    comp.setLayout(new GridLayout(1, false));
    comp.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
    
    this.m_editTransaction_btn = new Button(compBtn, SWT.NONE);
    this.m_editTransaction_btn.setText("Edit Transaction");
    this.m_editTransaction_btn.setData(EDIT_TRANSACTION_BTN);    
    this.m_editTransaction_btn.setEnabled(false);
    this.m_editTransaction_btn.addSelectionListener(this); 
 
  }  
  
  /**
   * Attaches a context menu whose items are rebuilt from the current selection each time it opens.
   * Edit and Delete are offered only for a non-leaf group whose tree object has the TRANSACTION
   * type; any other selection gives an empty menu.
   */
  public void createTransactionTree_CM(TreeViewer treeViewer){
    // Create menu manager
    MenuManager menuMgr = new MenuManager("#PopupMenu");
    menuMgr.setRemoveAllWhenShown(false);
    // Create menu
    Menu menu = menuMgr.createContextMenu(treeViewer.getControl());
    treeViewer.getControl().setMenu(menu);
    
    // Set menu manager as remove all menu
    menuMgr.setRemoveAllWhenShown(true);
    // Register menu listener for menu
    menuMgr.addMenuListener (new IMenuListener() {
      public void menuAboutToShow (IMenuManager manager) {
        try{
          // Get selection
          StructuredSelection ssel = (StructuredSelection) m_treeViewer_transaction.getSelection();
          if (!ssel.isEmpty ()) {
            Object o = ssel.getFirstElement();
            if (o instanceof GroupTreeObject && !(o instanceof GroupTreeObjectLast)) {
              GroupTreeObject gto = (GroupTreeObject) o;
              if(gto.getTreeObject().getType().equals(TYPE_TRANSACTION)){
                manager.add(new EditTransactionAction(gto, dualBrowser));
                manager.add(new DeleteTransactionAction(gto, dualBrowser));
              }
            } else if(o instanceof GroupTreeObjectLast){
              boolean z = o instanceof GroupTreeObjectLast;
            }
          }
        } catch(RuntimeException e) {
          // An exception while building the menu is logged, and the menu opens with whatever items
          // were added before it.
          RTLogger.print (4, "", e); 
          return;
        }
      }
    });
  }
  

  /**
   * Builds the Page Elements area: a label naming the selected step and a four-column table (Type,
   * Name, Value, Check Result). Both its content and its labels come from the shared
   * PageElementManager instance.
   */
  public void createTable(Composite sash){
    this.n_compTable = new Composite(sash, SWT.NONE);
    n_compTable.setLayout(new GridLayout(1, false));
    n_compTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    Label title = new Label(n_compTable, SWT.INHERIT_NONE);
    title.setText("Page Elements");
    
    this.m_currSelStep_label = new Label(n_compTable, SWT.NONE);
    this.m_currSelStep_label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    
    Table m_table = new Table(n_compTable, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
    m_table.setHeaderVisible(true);
    m_table.setLinesVisible(true);
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    gd.heightHint = 100;
    gd.widthHint = 200;    
    m_table.setLayoutData(gd);
    TableColumn col0 = new TableColumn(m_table, SWT.LEFT);
    col0.setText("Type");
    col0.setWidth(40);
    TableColumn col1 = new TableColumn(m_table, SWT.LEFT);
    col1.setText("Name");    
    col1.setWidth(100);
    TableColumn col2 = new TableColumn(m_table, SWT.LEFT);
    col2.setText("Value");    
    col2.setWidth(250);
    TableColumn col3 = new TableColumn(m_table, SWT.LEFT);
    col3.setText("Check Result"); 
    col3.setWidth(300);

    this.m_pageElementManager =  PageElementManager.getInstance();
    
    this.m_tableViewer = new TableViewer(m_table);
    this.m_tableViewer.setContentProvider(m_pageElementManager);
    this.m_tableViewer.setLabelProvider(m_pageElementManager);
    // Initial input before any step is selected; updateTable replaces it once a step is set on the
    // manager.
    this.m_tableViewer.setInput(m_pageElementManager.getElements(null));    
  }
    
  /**
   * Loads a step's page elements into the table. Only steps of type Step.STEP are taken; other
   * types leave the table and label unchanged. setStep must come before getElements so the new
   * input reflects the step just set.
   */
  public void updateTable(Step step){
    if(step.getType().equals(Step.STEP)){
      this.m_pageElementManager.setStep(step);
      this.m_tableViewer.setInput(this.m_pageElementManager.getElements(null));
      this.m_currSelStep_label.setText(step.getName());
    }
  }
  /**
   * Context menu for a table viewer; because remove-all-when-shown is set, each opening empties it
   * and the listener adds only a separator group named Switch view.
   */
  public void createTable_CM(final Viewer tableViewer){
    // Create menu manager
    MenuManager menuMgr = new MenuManager("#PopupMenu");
    menuMgr.setRemoveAllWhenShown(false);
    // Create menu
    Menu menu = menuMgr.createContextMenu (tableViewer.getControl());
    tableViewer.getControl().setMenu(menu);
    
    tableViewer.getControl().addKeyListener(new KeyListener(){
      public void keyPressed(KeyEvent e) {}
      public void keyReleased(KeyEvent e) {
        char character = e.character;
      } 
    });
    // Set menu manager as remove all menu
    menuMgr.setRemoveAllWhenShown(true);
    // Register menu listener for menu
    menuMgr.addMenuListener(new IMenuListener(){
      public void menuAboutToShow (IMenuManager manager) { 
        try{
          // Insert separator
          manager.add(new Separator("Switch view"));
        } catch(RuntimeException e) {
          RTLogger.print (4, "", e); 
          return;
        }
      }

    });
  }


  /**
   * Builds the checkbox steps tree on m_stepsTree, tagged as STREE and compared with
   * TreeElementComparer. It gets its context menu, this dialog as double-click and selection
   * listener, and a check listener.
   */
  public void createStepsTree(Composite sash){
    this.m_STreeManager = new StepsTreeManager();
    Composite comp = new Composite(sash, SWT.NONE);
    comp.setLayout(new GridLayout(1, false));
    comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    
    this.m_treeViewer_steps = new CheckboxTreeViewer(comp, SWT.MULTI | SWT.BORDER | SWT.CHECK | SWT.V_SCROLL | SWT.H_SCROLL | SWT.VIRTUAL);
    this.m_treeViewer_steps.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    this.m_treeViewer_steps.setData(TYPE, TYPE_STEPS_TREE);
    this.m_treeViewer_steps.setComparer(new TreeElementComparer());
    this.m_treeViewer_steps.setContentProvider(new ViewContentProvider());
    this.m_treeViewer_steps.setLabelProvider(this.m_STreeManager);
    this.m_treeViewer_steps.setInput(this.m_stepsTree);    
    this.m_treeViewer_steps.expandToLevel(1);
    createStepsTree_CM(this.m_treeViewer_steps);

    this.m_treeViewer_steps.addDoubleClickListener(this);
    this.m_treeViewer_steps.addSelectionChangedListener(this);
    // Checking propagates to the whole subtree, except that a FORM node can never be checked: its
    // box is reset to unchecked and its children are left as they are.
    this.m_treeViewer_steps.addCheckStateListener(new ICheckStateListener() {
      public void checkStateChanged(CheckStateChangedEvent event) {
        CheckboxTreeViewer checkTreeViewer = (CheckboxTreeViewer)event.getSource();
        GroupTreeObject gto = (GroupTreeObject)event.getElement();
        if(gto.getTreeObject().getType().equals(Step.FORM)){
          checkTreeViewer.setChecked(gto, false);
          return;
        }
        m_treeViewer_steps.setSubtreeChecked(event.getElement(), event.getChecked());
      }
    });
  }  
  
  /**
   * Marks every element of the transaction group as checked in the steps tree, but only if the
   * steps tree holds a group named after the transaction's linked root. That name is the text
   * after the first closing parenthesis, trimmed: for "(2) Login page" the index is 2, giving
   * "Login page". A name without ")" gives index -1, so the whole name is used.
   */
  public void refreshStepsTree(CheckboxTreeViewer treeViewer, GroupTreeObject transactionGTO){
	  // mark all steps displayed in the transactionGTO as checked including sub steps
	  List elem = transactionGTO.getAllElements();
	  
	  // Copies the list into an array because setCheckedElements takes an Object array.
	  Object[] objects = new Object[elem.size()];
	  for(int i=0; i<elem.size(); i++){
			objects[i] = elem.get(i);
		}
	  // find the root element that is linked to the transaction
	  int i = transactionGTO.getName().indexOf(")");
	  String name = transactionGTO.getName().substring(i+1, transactionGTO.getName().length());
    GroupTreeObject gtoInStepsTree = this.m_stepsTree.findFirstGroupByName(name.trim());
    if(gtoInStepsTree != null){
    	m_treeViewer_steps.setCheckedElements(objects); 
    	
      // refresh(true) also updates the labels of existing items, not only the structure.
      this.m_treeViewer_steps.refresh(true);
    }
  }
  
  /**
   * Rebuilds a check group when the selected node is a Check directly under a Step. For the images
   * or links check, the step's existing Images or Links child is cleared, or a new one is created
   * and attached. Then a leaf is added for each Image or Link key in the step's map. Any other
   * check changes nothing but the expansion and refresh below.
   */
  public void updateStepsTree(GroupTreeObject selGTO){
    if(selGTO.getTreeObject() instanceof Check && selGTO.getParent().getTreeObject() instanceof Step){
      Check check = (Check)selGTO.getTreeObject();
      GroupTreeObject stepGTO = selGTO.getParent();
      Step step = (Step)selGTO.getParent().getTreeObject();
      
      if(check.getType() == "CHECK_IMAGES"){
        GroupTreeObject oldGTO = stepGTO.getChild(IMAGES, check.getType());
        if(oldGTO != null){
          oldGTO.clean();
        } else{
          oldGTO = new GroupTreeObject(new Check(IMAGES, check.getType()));
          stepGTO.addElement(oldGTO);
        }
        
        Map map = step.getImages();        
        Iterator<Object> it = map.keySet().iterator();
        while(it.hasNext()){
          Object o = it.next();
          if(o != null && o instanceof Image){
            Image image = (Image)o;
            GroupTreeObjectLast gtol = new GroupTreeObjectLast(image, null, null);
            // Looked up before adding so an entry already under the group is not added twice.
            if(oldGTO.getChild(gtol.getName(), check.getType()) == null){
              oldGTO.addElement(gtol);
            }
          }
        }
      } else if(check.getType().equals("CHECK_LINKS")){
        GroupTreeObject oldGTO = stepGTO.getChild(LINKS, check.getType());
        if(oldGTO != null){
          oldGTO.clean();
        } else{
          oldGTO = new GroupTreeObject(new Check(LINKS, check.getType()));
          stepGTO.addElement(oldGTO);
        }
        Map map = step.getLinks();
        Iterator<Object> it = map.keySet().iterator();
        while(it.hasNext()){
          Object o = it.next();
          if(o != null && o instanceof Link){
            Link link = (Link)o;
            GroupTreeObjectLast gtol = new GroupTreeObjectLast(link, null, null);
            if(oldGTO.getChild(gtol.getName(), gtol.getType()) == null){
              oldGTO.addElement(gtol);
            }
          }
        }       
      } else if(check.getType()== "CHECK_FORMS"){
        
      }
      // Opens the selected node one level so the rebuilt leaves are visible.
      this.m_treeViewer_steps.expandToLevel(selGTO, 1);
      this.m_treeViewer_steps.refresh();
    }
  }
  
  /**
   * Context menu rebuilt from the steps tree selection on each opening. A Step group gets the
   * check page elements action, plus a delete action when isManual is true, and a Check group gets
   * the check action. A leaf holding a Link gets an AddStepAction, and other selections give an
   * empty menu.
   */
  public void createStepsTree_CM(TreeViewer treeViewer){
    // Create menu manager
    MenuManager menuMgr = new MenuManager("#PopupMenu");
    menuMgr.setRemoveAllWhenShown(false);
  	
    Menu menu = menuMgr.createContextMenu (treeViewer.getControl());
    treeViewer.getControl().setMenu(menu);
    
    menuMgr.setRemoveAllWhenShown(true);
    
    menuMgr.addMenuListener(new IMenuListener(){
      public void menuAboutToShow(IMenuManager manager){
        try{
        	StructuredSelection ssel = (StructuredSelection) m_treeViewer_steps.getSelection ();
          if (!ssel.isEmpty ()) {       	  
            Object o = ssel.getFirstElement ();
            if (o instanceof GroupTreeObject&&!(o instanceof GroupTreeObjectLast)) {
              GroupTreeObject gto = (GroupTreeObject) o;
              if(gto.getTreeObject() instanceof Step){
                Step step = (Step)gto.getTreeObject();
                // add check elements action
                manager.add (new CheckPageElementAction(gto, dualBrowser));
                if(step.isManual()){
                  manager.add (new DeleteStepAction(gto, dualBrowser));
                }
              } else if(gto.getTreeObject() instanceof Check){
                manager.add (new CheckPageElementAction(gto, dualBrowser));
              }
            } else if(o instanceof GroupTreeObjectLast){
              GroupTreeObjectLast gtol = (GroupTreeObjectLast) o;
              if(gtol.getTreeObject() instanceof Link){
                manager.add (new AddStepAction(gtol, dualBrowser));
              }
            }
          }
        } catch(RuntimeException e) {
          RTLogger.print (4, "", e); 
          return;
        }
      }
    });
  }
  
  /**
   * Adds the editable, wrapping multi-line results area that fills its sash section.
   */
  public void createResultsField(SashForm sash){
    Composite comp = new Composite(sash, SWT.NONE);
    comp.setLayout(new GridLayout(1, false));
    comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    
    this.m_results_field = new Text(comp, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
    m_results_field.setEditable(true);
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    m_results_field.setLayoutData(gd);
  }  
  
  
  
  /**
   * Fetches a step's URL and turns the response into tree content. A step with a parameter table
   * is asked for values first, and an empty or null answer returns without any request. Each loop
   * pass sends one request and records cookies, status and final URL, then reads the body. A
   * Refresh redirect repeats the loop with a child step. A normal page is parsed into follow-up
   * steps, shown through the proxy and given check groups.
   */
  public void processPage(GroupTreeObject stepGTO){
    // get the step from the stepGTO
    Step step = (Step)stepGTO.getTreeObject();
    
    try{    
      String paramstr = null;
      Hashtable<String, Collection<String>> paramsStored = step.getParameters();
      if(paramsStored != null){
        try{
          paramstr = askParameters(step);
          if(paramstr == null || paramstr.length() == 0) return;
        } catch(CancelAction ca){
          return;
        }
      }
      
      StringBuffer page = new StringBuffer();
      // fetch the page, following redirections
      String redirect = "start";
      URL url = null;
      // Lower-cased URLs already requested in this call. A redirect to one of them ends the loop,
      // so a chain such as A to B to A stops instead of cycling.
      Set<String> visited = new HashSet<String>();
      while (redirect != null){
        // The buffer is reset on each pass so only the last response body is parsed.
        page = new StringBuffer();   
        url = new URL(step.getURLString());
        visited.add(step.getURLString().toLowerCase());
        System.out.println("\n" + step.getURLString());
        URLConnection conn = url.openConnection();
        trustAllHttpsCertificates(conn);
        // For a POST the parameter string is written as the request body, which needs output
        // enabled before the stream is opened. Cookies are set before this point because request
        // properties cannot change once the connection is open.
        if(step.isPOST()){
          conn.setDoOutput(true);
          conn.setUseCaches(false);
          addCookies(conn, step);
          OutputStreamWriter ow = new OutputStreamWriter(conn.getOutputStream());
          System.out.println("POST: " + paramstr);
          ow.write(paramstr);
          ow.flush();
          ow.close();
          conn.connect();
        } else{
          conn.setUseCaches(false);
          addCookies(conn, step);
          conn.connect();
        }
        //get the cookies, the refresh field and the received code
        redirect = getCookiesRefreshAndCode(conn, step);
        // Reading the headers has completed the request, so getURL gives the address the
        // connection ended at, which then replaces the step's URL.
        String received = conn.getURL().toString();
        step.setURL(received);
        
        // A status of 400 or above ends the loop with an error text as the page. Breaking before
        // getInputStream avoids the IOException HttpURLConnection raises for such codes.
        if(step.m_httpResponse >= 400){
          step.m_page = "HTTP Error: " + step.m_httpResponse;
          break;
        } 
        
        InputStream inputStream = conn.getInputStream();
        try{
          InputStreamReader reader = new InputStreamReader(inputStream);
          // Reads the body in chunks of 16000 chars with the platform default charset until the
          // end of the stream.
          char[] chars = new char[16000];
          int len = -1;
          while ((len = reader.read(chars)) != -1) {
            page.append(chars, 0, len);
          }
        } finally{
          inputStream.close();
        }
        // if the request resulted in redirect
        if(redirect != null){
          String newUrlStr = redirect;
          // A relative target such as "/next" is resolved against the connection's URL; a target
          // starting with http is used as is.
          if(!redirect.startsWith("http")){
            newUrlStr = new URL(conn.getURL(), redirect).toString();
          }
          // Stops when the target equals the current URL or was already visited, compared
          // case-insensitively; the body just read is then not parsed for links.
          if(newUrlStr.equalsIgnoreCase(step.getURLString()) || visited.contains(newUrlStr.toLowerCase())){
            redirect = null;
            break;
          }
          // mark process redirect parameters in step
          step.parse(page.toString());
          step.setRedirect(true);
          // if redirect parent step and child step differ
          // add the step to the tree 
          Step newStep = new Step(step.getURLString(), newUrlStr, Step.STEP);
          // The child inherits the parent's cookies so the redirected request carries the same
          // session values.
          newStep.setCookies(step.getCookies());
          GroupTreeObject newGTO = new GroupTreeObject(newStep);
          // If adding the child throws, the existing child of the same name and type is looked up
          // and used instead.
          try{
            stepGTO.addElement(newGTO);
          } catch(RuntimeException ro){
            newGTO = stepGTO.getChild(newGTO.getName(), newGTO.getType());
            newStep = (Step)newGTO.getTreeObject();
          }
          // The loop goes on with the child as current step and node, and the tree selection
          // follows it.
          step = newStep;
          stepGTO = newGTO;
          m_treeViewer_steps.setSelection(new StructuredSelection(newGTO));
          System.out.println("Redirecting to: " + newUrlStr);
        } else{
          // update the step to parse res fetch links and add steps to tree
          List<Step> followStepsList = step.parse(page.toString());
          
          // set the proxy
          setBrowserProxyURL(url, step);
          
          // add the links checker if necessary
          if(step.getLinks().size() > 0 && (stepGTO.getChild(LINKS, "CHECK_LINKS") == null)){
            // A Links check group is added only when the page has links and the step has none yet;
            // the Images group below follows the same rule. Add failures are ignored.
            GroupTreeObject checkGTO = new GroupTreeObject(new Check(LINKS, "CHECK_LINKS"));
            try{
              stepGTO.addElement(checkGTO);
            } catch(RuntimeException ro){}
          }
          
          // add the images checker
          if(step.getImages().size() > 0 && (stepGTO.getChild(IMAGES, "CHECK_IMAGES") == null)){
            GroupTreeObject check = new GroupTreeObject(new Check(IMAGES, "CHECK_IMAGES"));
            try{
              stepGTO.addElement(check);
            } catch(RuntimeException ro){}
          }
          
          // select the current step prior to add the sub-steps
          m_treeViewer_steps.setSelection(new StructuredSelection(stepGTO));
          // add the links to  the tree
          for(int i=0; i<followStepsList.size(); i++){
            // Each follow-up step gets the current cookies; an add that throws is skipped and the
            // loop goes on.
            followStepsList.get(i).setCookies(step.getCookies());
            GroupTreeObject newGTO = new GroupTreeObject(followStepsList.get(i));
            try{
              stepGTO.addElement(newGTO);
            } catch(RuntimeException ro){}
          }
        }; // end else
      } // end while
    } catch(Throwable e){
      // Any failure, such as a network error or a non-numeric Refresh delay, is printed and shown
      // in an error dialog. The source text and tree updates below still run for the step reached
      // so far.
      e.printStackTrace();
      MessageDialog.openError(getShell(), "Error", e.toString());
    }    
    // set the HTML source text
    m_htmlTextField.setText(step.getHTMLSource());   
    // updates
    this.m_treeViewer_steps.expandToLevel(stepGTO, 1);
    // Expands the last processed node one level so its new children show, then refreshes with
    // label updates.
    this.m_treeViewer_steps.refresh(true);
    return;
  }
  

  /**
   * Scans the response headers once. Set-Cookie values are merged into the step's cookie string,
   * and the null-keyed entry sets the step's HTTP status. A Refresh header with a delay of at most
   * 10 seconds gives the redirect target that is returned. Without such a header the result is
   * null.
   */
  private String getCookiesRefreshAndCode(URLConnection conn, Step step){
    String redirect = null;
    String header = null;
    // get cookies
    Map<String, List<String>> headers = conn.getHeaderFields();
    Iterator<String> it = headers.keySet().iterator();
    while (it.hasNext()) {
      header = it.next();
      if ("Set-Cookie".equalsIgnoreCase(header)){
        List cookieList = headers.get(header);
        for(int i=0; i<cookieList.size(); i++){
          String cookie = (String)cookieList.get(i);
          System.out.println("Received cookie: " + cookie);
          String old = step.getCookies();
          // append the received parts not yet present
          if(old != null){
            // Merging example: old "a=1; Path=/" and received "b=2; Path=/" split into "b=2" and "
            // Path=/". Only "b=2" is missing from old, giving "a=1; Path=/; b=2". Parts are tested
            // as substrings, so any part already contained in old is not added.
            String[] parts = cookie.split(";");
            for(String s: parts){
              if(old.indexOf(s) == -1)
                old = old + "; " + s;
            }
            step.setCookies(old);
          } else
            step.setCookies(cookie);
        }
      } else if("Refresh".equalsIgnoreCase(header)){
        List refreshList = headers.get(header);
        for(int i=0; i<refreshList.size(); i++){
          String refresh = (String)refreshList.get(i);
          System.out.println(">> Refresh: " + refresh);
          // Example: "5; url=/next" gives a delay of 5 and the target "/next", taken after the
          // first '='. A delay alone, or a delay above 10, gives no redirect, and a later Refresh
          // value overwrites an earlier one.
          String[] spl = refresh.split(";");
          // if time is sensible redirect
          int seconds = Integer.parseInt(spl[0].trim());
          if(seconds <= 10 && spl.length > 1)
            redirect = spl[1].substring(spl[1].indexOf('=') + 1);
        }
      } else if (header == null){
        // the status line is stored under a null key
        try{
          int statusCode = CheckResult.parseHTTPResponseCode(headers);
          step.setHttpResponse(statusCode);
        } catch(Throwable t){
          t.printStackTrace();
        }
      }
      System.out.println(header + "=" + headers.get(header));
    }
    return redirect;  
  } 

  /**
   * Sets the Cookie request header from the step and sends the literal value none when the step
   * has no cookies yet. It has to run before the connection is opened.
   */
  private void addCookies(URLConnection conn, Step step){
    if(step.getCookies() != null)
      conn.setRequestProperty("Cookie", step.getCookies());
    else
      conn.setRequestProperty("Cookie", "none");
  }
  /**
   * Brings up a dialog for requesting parameters for this step and return a string in case
   * of step with POST method in the format param1=value1&param2=value2...(posted as form)
   * @param step Step to be checked by user
   * @return String with the parameter string for a step in the format param1=value1&param2=value2...
   * @throws CancelAction if the action of raising the dialog has been cancelled
   */
  public String askParameters1(Step step) throws CancelAction{
    String res = "";
    try{
      Hashtable<String, Collection<String>> parameters = step.getParameters();
      Hashtable<String, Collection<String>> parametersCollections = step.getParametersCollections();
      Enumeration<String> names = parameters.keys();
      while(names.hasMoreElements()){
        String key = names.nextElement();
        Collection<String> col = parameters.get(key);
        // A key with a choice collection is asked through a list dialog and may yield several
        // pairs: with key color and both red and blue selected, it adds "color=red&color=blue".
        // Other keys are asked through a text dialog prefilled with their first value, and an
        // empty answer leaves the key out.
        if(parametersCollections.containsKey(key)){
          ListSelectionDialog id = new ListSelectionDialog(getShell(),
              parametersCollections.get(key).toArray(), new ArrayContentProvider(),
              new LabelProvider(), key);
          id.setTitle(" Set Parameter value ");
          id.setBlockOnOpen(true);
          int r = id.open();
          if(r == org.eclipse.jface.window.Window.OK){
            Object[] resa = id.getResult();
            ArrayList<String> array = new ArrayList<String>();
            for(int i=0; i<resa.length; i++){
              String val = ""+resa[i];
              array.add(val);
              if(res.length() > 0) res += "&";
              res += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(val, "UTF-8"); 
            }
            // The chosen values are put back into the table returned by getParameters under the
            // same key.
            parameters.put(key, array);
          } else{
            throw new CancelAction();
          }
        } else{
          String value = col.iterator().next();
          InputDialog id = new InputDialog(getShell(), " Set Parameter value ", key, value + "", null);
          id.setBlockOnOpen(true);
          int r = id.open();
          if(r == org.eclipse.jface.window.Window.OK){
            String val = id.getValue();
            if(val.length() == 0) continue;
          
            ArrayList<String> array = new ArrayList<String>();
            array.add(val);
            parameters.put(key, array);
            if(res.length() > 0) res += "&";
            res += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(val, "UTF-8");
          } else{
            throw new CancelAction();
          }
        }
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return res;
  }
  /**
   * Brings up a dialog for requesting parameters for this step and return a string in case
   * of step with POST method in the format param1=value1&param2=value2...(posted as form)
   * @param step Step to be checked by user
   * @return String with the parameter string for a step in the format param1=value1&param2=value2...,
   *         empty if the dialog has been cancelled
   */
  public String askParameters(Step step) throws CancelAction{
    // Splits the step's parameters. A key with a choice collection goes to paramsColl as an array
    // of its choices; any other key goes to params with its first stored value as default. Both
    // tables feed one InputParamsDialog.
    String res = "";
    Hashtable paramsColl = new Hashtable();
    Hashtable params = new Hashtable();
    Hashtable<String, Collection<String>> parameters = step.getParameters();
    Hashtable<String, Collection<String>> parametersCollections = step.getParametersCollections();
    Enumeration<String> names = parameters.keys();
    while(names.hasMoreElements()){
      String key = names.nextElement();
      Collection<String> col = parameters.get(key);
      if(parametersCollections.containsKey(key)){
        paramsColl.put(key, parametersCollections.get(key).toArray());
      } else{
        params.put(key, col.iterator().next());
      }
    }
    InputParamsDialog dialog = new InputParamsDialog(getShell(), step, paramsColl, params);
    dialog.setBlockOnOpen(true);
    int returnCode = dialog.open();
    // Any return code other than OK leaves res empty, which processPage treats as a cancel.
    if(returnCode == dialog.OK){
      res = dialog.getResult();
    }
	return res;
  }
  
  private void setBrowserProxyURL(URL url, Step step){
    this.m_proxy.setRemoteHost(url.getHost());
    int port = url.getPort();
    if(port == -1) port = url.getDefaultPort();
    this.m_proxy.setRemotePort(port);
    this.m_proxy.setCookie(step.getCookies());
    this.m_proxy.setCurrentStep(step);
    String url2 = url.getProtocol() + "://localhost:" +
                            m_proxy.localport + url.getPath();
    if(url.getQuery() != null)
      url2 +=  "?" + url.getQuery();
    else
      if(step.isPOST())
        url2 += "?" + step.getParametersString();
    m_br.setUrl(url2);
  }

  /**
   * Lets this one connection of the tool accept any certificate and host name; the JVM's
   * defaults for other connections stay as they are.
   */
  static void trustAllHttpsCertificates(URLConnection conn) throws Exception {
    if(!(conn instanceof HttpsURLConnection)) return;
    // prevents exceptions that arise from unverifiable certificates
    System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
    Security.addProvider(new Provider());
    // Create a trust manager that does not validate certificate chains
    TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
      public X509Certificate[] getAcceptedIssuers() {
        return null;
      }
      public boolean isServerTrusted(X509Certificate[] certs) {
        return true;
      }
      public boolean isClientTrusted(X509Certificate[] certs) {
        return true;
      }
      public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {}
      public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {}
    } };
    //Install the all-trusting trust manager
    SSLContext sc = SSLContext.getInstance("SSL");
    sc.init(new X509KeyManager[0], trustAllCerts, new SecureRandom());
    ((HttpsURLConnection)conn).setSSLSocketFactory(sc.getSocketFactory());
    // Create an all-trusting host name verifier
    HostnameVerifier hv = new HostnameVerifier(){
      public boolean verify(String hostname, SSLSession session){
        return true;
      }

      public boolean verify(String urlHostname, String certHostname){
        return true;
      }
    };
    //Install the all-trusting host verifier
    ((HttpsURLConnection)conn).setHostnameVerifier(hv);
  }
  
  // widget selection listener
  public void widgetDefaultSelected(SelectionEvent e){}
  /**
   * Dispatches button clicks by the string stored as button data: Add runs an AddTransactionAction
   * and Edit runs an EditTransactionAction, both built on this dialog.
   */
  public void widgetSelected(SelectionEvent e){
    if(e.getSource() instanceof Button){
      Button b = (Button)e.getSource();
      String name = (String)b.getData();
      if(name.equals(ADD_TRANSACTION_BTN)){
        AddTransactionAction addAction = new AddTransactionAction(dualBrowser);
        addAction.run();
      } else if(name.equals(EDIT_TRANSACTION_BTN)){
      	EditTransactionAction editAction = new EditTransactionAction(dualBrowser);
        editAction.run();
      }
    }
  }
  
  /**
   * In the transaction tree a double-click toggles the expansion of a non-leaf node. In the steps
   * tree it runs the check page elements action on the first selected element.
   */
  public void doubleClick(DoubleClickEvent event){
    if(event.getSource() instanceof TreeViewer){
      TreeViewer viewer = (TreeViewer)event.getSource();
      if(viewer.getData(this.TYPE).equals(TYPE_TRANSACTION_TREE)){
        IStructuredSelection ssel = (IStructuredSelection)viewer.getSelection();
        if(ssel.isEmpty()) return;
        GroupTreeObject gto = (GroupTreeObject)ssel.getFirstElement();
        if(!(GroupTreeObjectLast.class.isInstance(gto)))
          m_treeViewer_transaction.setExpandedState(gto, !m_treeViewer_transaction.getExpandedState(gto));
      } else if(viewer.getData(this.TYPE).equals(TYPE_STEPS_TREE)){
        GroupTreeObject gto = (GroupTreeObject)((IStructuredSelection)viewer.getSelection()).getFirstElement();
        // check elements action
        CheckPageElementAction checkElementsAction = new CheckPageElementAction(gto, dualBrowser);
        checkElementsAction.run();
      }
    }
  }
  
  /**
   * Keeps the buttons and the table in step with the selection. In the transaction tree, Edit
   * Transaction is enabled only for a non-leaf node of TRANSACTION type. In the steps tree,
   * selecting a Step loads it into the page elements table. Add new Transaction is enabled only
   * for a non-leaf checked Step of type STEP, and an empty steps selection returns before either
   * change.
   */
  public void selectionChanged(SelectionChangedEvent event){
    if(event.getSource() instanceof TreeViewer){
      TreeViewer treeViewer = (TreeViewer)event.getSource();
      String treeType = (String)treeViewer.getData(TYPE);
      if(treeType.equals(this.TYPE_TRANSACTION_TREE)){
        IStructuredSelection ssel = (IStructuredSelection)treeViewer.getSelection();
        if(ssel.isEmpty()) return;
        GroupTreeObject gto = (GroupTreeObject)ssel.getFirstElement();
        // check if the element represents a transaction
        if(!(gto instanceof GroupTreeObjectLast) && gto.getTreeObject().getType().equals(TYPE_TRANSACTION)){
          this.m_editTransaction_btn.setEnabled(true);
        } else
          this.m_editTransaction_btn.setEnabled(false);
      } else if(treeType.equals(this.TYPE_STEPS_TREE)){
        GroupTreeObject gto = (GroupTreeObject)((IStructuredSelection)treeViewer.getSelection()).getFirstElement();
        if(gto == null) return;
        ITreeObject ito = gto.getTreeObject();
        if(ito != null && ito instanceof Step){
          Step step = (Step)gto.getTreeObject();
          updateTable(step);         
        } else if(ito != null){
          boolean z =  gto.getTreeObject() instanceof Check ? true:false;
        }        
        // check if the element represents a checked step
        if(!(gto instanceof GroupTreeObjectLast) && gto.getTreeObject() instanceof Step
            && gto.getTreeObject().getType().equals(Step.STEP) && m_treeViewer_steps.getChecked(gto)){
          this.m_addTransaction_btn.setEnabled(true);
        } else
          this.m_addTransaction_btn.setEnabled(false);
      }
    }  
  }  
  
  /**
   * Standalone entry point: creates a shell on the default display and opens the dialog in it.
   */
  public static void main(String[] args){
    Shell shell = new Shell(Display.getDefault());
    shell.setLayout(new FillLayout());
    DualBrowser db = new DualBrowser(shell);
    db.open();
  }
}
