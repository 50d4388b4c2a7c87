/*
 * Reads a delimited text file and shows its lines in a table with columns named Field 1 to Field
 * N. A row of dropdowns lets the user map each SNMP v3 user attribute to one of those column
 * names. m_data, m_mapping and the widgets are shared state, and createTable rebuilds all of them
 * on first display and on each Refresh. The separator text box feeds m_separators, which readFile
 * uses on the next rebuild. The OK button stays disabled until both Engine ID and User are mapped.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.log.RTLogger;
import com.britevio.shared.utils.StrUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class SnmpV3ImportUserDialog extends StatusDialog implements ModifyListener, SelectionListener {
  /**
   * Prefix for the generated column names; the same strings are offered in the dropdowns, so
   * m_mapping values look like "Field 3".
   */
  public static final String FIELD_                   = "Field ";

  /**
   * First entry of every dropdown. Choosing it removes that attribute from m_mapping instead of
   * storing a column name.
   */
  public static final String CC_NONE                  = "-";
  /**
   * The CC_ constants serve both as the data key on each dropdown and as the key in m_mapping.
   */
  public static final String CC_COMMENT               = "COMMENT";
  public static final String CC_PRIV_PASS             = "PRIV_PASS";
  public static final String CC_PRIV_TYPE             = "PRIV_TYPE";
  public static final String CC_AUTH_PASS             = "AUTH_PASS";
  public static final String CC_AUTH_TYPE             = "AUTH_TYPE";
  public static final String CC_USER                  = "USER";
  public static final String CC_ENGINE_ID             = "ENGINE_ID";

  public static final String FIELD_REFRESH            = "FIELD_REFRESH";
  public static final String FIELD_QUOTES             = "FIELD_QUOTES";
  public static final String FIELD_SEPARATORS         = "SEPARATORS";

  public GUIDisplayElements m_gui = null;
  public Composite          m_parentComp = null;
  public Composite          m_dialogArea = null;
  public ScrolledComposite  m_sc = null;
  
  public File               m_importFile = null;

  public boolean            m_useDoubleQuotes = true;
  /**
   * Holds the separator characters as typed, with the escapes \n and \t turned into real
   * characters. A change takes effect only when the table is rebuilt.
   */
  public String             m_separators = ",";

  public Table              m_table = null;
  public TableViewer        m_tableViewer = null;
  public TableProvider      m_tableProvider = null;

  /**
   * One String[] per file line. Rows can differ in length, and short rows show blanks in the
   * table.
   */
  public List<String[]>     m_data = null;
  
  // Mapping between user attributes and file data fields
  public Map<String, String> m_mapping = new HashMap<String, String>();
  
  /**
   * Kept so createTable can dispose the old dropdown row before it builds a new one on Refresh.
   */
  private Composite m_mappingComp = null;
  
  public SnmpV3ImportUserDialog(Shell parent, File importFile) {
    super(parent);
    
    super.setShellStyle(super.getShellStyle() | SWT.MIN | SWT.MAX | SWT.RESIZE);
    super.setTitle(" Import  SNMP v3 Users");

    m_parentComp = parent;
    m_importFile = importFile;
    m_gui = new GUIDisplayElements();
  }

  /**
   * Builds the separator row and then the table and mapping dropdowns. Any failure is logged, and
   * the possibly partial area is still returned so the dialog can open.
   */
  protected Control createDialogArea(Composite parent) {
    try {
      // Create main area
      m_dialogArea = new Composite(parent, SWT.NONE); 
      GridLayout gl = new GridLayout(1, false);  
      gl.marginHeight = 0;
      gl.marginTop = 5;
      gl.marginRight = 10;
      gl.marginLeft = 10;
      m_dialogArea.setLayout(gl);
      GridData gd2 = new GridData(SWT.FILL, SWT.FILL, true, true);
      m_dialogArea.setLayoutData(gd2);
      
      Composite sepChar_comp = new Composite(m_dialogArea, SWT.NONE);
      sepChar_comp.setLayout(new GridLayout(3, false));
      sepChar_comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
      
      // Passing this as the listener routes every edit to modifyText, which picks the field out by
      // its FIELD_SEPARATORS data key.
      Text sepChar_input = m_gui.addInputFieldSingle(sepChar_comp,
                                                     FIELD_SEPARATORS,
                                                     "Separator Characters: ",
                                                     ",",
                                                     1,
                                                     1,
                                                     0,
                                                     0,
                                                     80,
                                                     this);
      
      ((GridData) sepChar_input.getLayoutData()).horizontalAlignment = GridData.FILL;
      ((GridData) sepChar_input.getLayoutData()).grabExcessHorizontalSpace = true;
      
      m_gui.addButton(sepChar_comp, FIELD_REFRESH, "Refresh", true, this);
      
      createTable();
    } catch(Throwable e) {
      RTLogger.print(5, "", e);
    }
        
    return m_dialogArea;
  }
  
  /**
   * The first call creates the table and viewer. Later calls keep them, dispose only the columns,
   * reread the file and rebuild the columns and the dropdown row. Example: rows of length 3 and 5
   * give 5 columns, and the fields array becomes "-", "Field 1" … "Field 5".
   */
  public void createTable() {
    String[] fields = null;
    
    if(m_table != null) {
      for(TableColumn tc : m_table.getColumns())
        tc.dispose();
    } else {
      // With SWT.VIRTUAL, rows are asked for as they become visible, through the viewer and
      // TableProvider.
      m_table = new Table(m_dialogArea, SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.VIRTUAL); 
      m_table.setHeaderVisible(true);
      m_table.setLinesVisible(true);  
      
      GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
      gridData.minimumHeight = 200;
      gridData.heightHint = 400;
      // Spans every column of the dialog-area grid, which is one column here.
      gridData.horizontalSpan = ((GridLayout) m_dialogArea.getLayout()).numColumns;
      m_table.setLayoutData(gridData);
    
      m_tableViewer = new TableViewer(m_table);
      m_tableProvider = new TableProvider();
      
      m_tableViewer.setContentProvider(m_tableProvider);
      m_tableViewer.setLabelProvider(m_tableProvider);
    }

    // Read data file
    m_data = readFile();
    
    // Build Table
    int columns = getMaxColumns(m_data);
    fields = new String[columns+1];
    fields[0] = CC_NONE; 
    for(int i = 1; i <= columns; i++) {
      TableColumn tc = new TableColumn(m_table, SWT.LEFT);
      String fname = FIELD_ +i;
      fields[i] = fname; 
      tc.setText(fname);
      tc.setMoveable(true);
      tc.setWidth(280);
    } // EOF:for
    
    // Assign data to table
    m_tableViewer.setInput(m_data.toArray()); 
    
    // Mapping
    if(m_mappingComp != null)
      m_mappingComp.dispose();
    // Cleared because the new dropdowns all start at "-", so a mapping left from before would not
    // match what is on screen.
    m_mapping.clear();
    // The new row is appended after the table inside m_dialogArea. layout(true) at the end is
    // needed to place and size it.
    Composite bottom_comp = new Composite(m_dialogArea, SWT.NONE);
    m_mappingComp = bottom_comp;
    GridLayout gl = new GridLayout(4, false);
    gl.marginHeight = 0;
    gl.marginTop = 5;
    bottom_comp.setLayout(gl);
    bottom_comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    
    CCombo cc1 = m_gui.addDropDown(bottom_comp, CC_ENGINE_ID, "Engine ID (Required):  ", fields, fields[0], "", 1, 1, 0, 0, this);
    ((GridData) cc1.getLayoutData()).grabExcessHorizontalSpace = true;
    CCombo cc2 = m_gui.addDropDown(bottom_comp, CC_USER, "User (Required):  ", fields, fields[0], "", 1, 1, 20, 0, this);
    ((GridData) cc2.getLayoutData()).grabExcessHorizontalSpace = true;
    m_gui.addDropDown(bottom_comp, CC_AUTH_TYPE, "Auth Type: ", fields, fields[0], "", 1, 1, 0, 0, this);
    m_gui.addDropDown(bottom_comp, CC_AUTH_PASS, "Auth Pass: ", fields, fields[0], "", 1, 1, 20, 0, this);
    m_gui.addDropDown(bottom_comp, CC_PRIV_TYPE, "Priv Type: ", fields, fields[0], "", 1, 1, 0, 0, this);
    m_gui.addDropDown(bottom_comp, CC_PRIV_PASS, "Priv Pass",  fields, fields[0], "", 1, 1, 20, 0, this);
    m_gui.addDropDown(bottom_comp, CC_COMMENT, "Comment: ",  fields, fields[0], "", 1, 1, 0, 0, this);
    m_dialogArea.layout(true);
  }
  
  /**
   * Called by StatusDialog whenever it refreshes its buttons. Id 0 is the OK button, and it is
   * forced off here, so only widgetSelected can enable it through isValidMapping.
   */
  protected void updateButtonsEnableState(IStatus status) {
    super.updateButtonsEnableState(status);
    Button okBTN = getButton(0);
    okBTN.setEnabled(false);
  }
    
  /**
   * Splits each line with StrUtils on m_separators and strips quotes from each value. With fewer
   * than 5 rows, empty rows are added up to index 5: 2 rows read get 4 blanks, for 6 in all. On a
   * read error a message box is shown and the rows read so far are returned.
   */
  public List<String[]> readFile() {
    List<String[]> data = new ArrayList<String[]>();
    FileReader fr = null;
    
    try {
      fr = new FileReader(m_importFile);
      BufferedReader br = new BufferedReader(fr);

      String line = null;
      while ((line = br.readLine()) != null) {
        List<String> tokens = new ArrayList<String>();
        
        StrUtils su = new StrUtils();
        String[] values = su.split(line, m_separators);
        for(int i = 0; i < values.length; i++)
          tokens.add(su.removeQuotesStrict(values[i]));
        
        data.add(tokens.toArray(new String[0]));
      } // EOF:while
      
      if(data.size() < 5) {
        for(int i = data.size(); i <= 5; i++)
          data.add(new String[0]);
        
        return data;
      } // EOF:if
    } catch(Throwable e) {
      new ShowMessageBox("Error reading file", "Error reading file: " +e.getMessage(), 1);
    } finally {
      // Reader close failures are swallowed, including when the reader was never opened because
      // the file could not be found.
      try { fr.close(); } catch(Throwable x) {};
    }
    
    return data;
  }
  
  /**
   * Returns the longest row length. An empty list gives 0, so the dropdowns then offer only "-".
   */
  public int getMaxColumns(List<String[]> data) {
    int max = 0;
    for(String[] arr: data)
      max = Math.max(max, arr.length);
    
    return max;
  }
  
  /**
   * Only the separator field is handled. A typed backslash-t, for example, becomes a tab
   * character.
   */
  public void modifyText(ModifyEvent e) {
    if(e.widget instanceof Text) {
      Text text = ((Text)e.widget);
      if(FIELD_SEPARATORS.equals(text.getData()))
        m_separators = text.getText().replace("\\n", "\n").replace("\\t", "\t");
    }
  }
  
  public void widgetDefaultSelected(SelectionEvent e) {
  }
  
  /**
   * The Refresh button rebuilds the table. A dropdown change stores or removes its attribute's
   * column name. After any selection the OK state is worked out again.
   */
  public void widgetSelected(SelectionEvent e) {    
    if(e.widget instanceof Button) {
      Button button = ((Button)e.widget);
      if(FIELD_QUOTES.equals(button.getData()))
        m_useDoubleQuotes = button.getSelection();
      else if(FIELD_REFRESH.equals(button.getData()))
        createTable();
    } else if(e.widget instanceof CCombo) {
      CCombo cc = ((CCombo) e.widget);
      
      if(CC_ENGINE_ID.equals(cc.getData())) {
        if(cc.getText().equals(CC_NONE))
          m_mapping.remove(CC_ENGINE_ID);
        else
          m_mapping.put(CC_ENGINE_ID, cc.getText());
      } else if(CC_USER.equals(cc.getData())) {
        if(cc.getText().equals(CC_NONE))
          m_mapping.remove(CC_USER);
        else
          m_mapping.put(CC_USER, cc.getText());
      } else if(CC_AUTH_TYPE.equals(cc.getData())) {
        if(cc.getText().equals(CC_NONE))
          m_mapping.remove(CC_AUTH_TYPE);
        else
          m_mapping.put(CC_AUTH_TYPE, cc.getText());
      } else if(CC_AUTH_PASS.equals(cc.getData())) {
        if(cc.getText().equals(CC_NONE))
          m_mapping.remove(CC_AUTH_PASS);
        else
          m_mapping.put(CC_AUTH_PASS, cc.getText());
      } else if(CC_PRIV_TYPE.equals(cc.getData())) {
        if(cc.getText().equals(CC_NONE))
          m_mapping.remove(CC_PRIV_TYPE);
        else
          m_mapping.put(CC_PRIV_TYPE, cc.getText());
      } else if(CC_PRIV_PASS.equals(cc.getData())) {
        if(cc.getText().equals(CC_NONE))
          m_mapping.remove(CC_PRIV_PASS);
        else
          m_mapping.put(CC_PRIV_PASS, cc.getText());
      } else if(CC_COMMENT.equals(cc.getData())) {
        if(cc.getText().equals(CC_NONE))
          m_mapping.remove(CC_COMMENT);
        else
          m_mapping.put(CC_COMMENT, cc.getText());
      }
    }
    
    
    // Check if mapping is ok
    Button okBTN = getButton(0);
    // Id 0 is the OK button. This re-enables it as soon as both required fields are mapped,
    // undoing the forced disable in updateButtonsEnableState.
    okBTN.setEnabled(isValidMapping());
  }
  
  /**
   * Only Engine ID and User are required. The optional attributes, and two attributes mapped to
   * the same column, do not affect the result.
   */
  public boolean isValidMapping() {
    String engineFF = m_mapping.get(CC_ENGINE_ID);
    String userFF = m_mapping.get(CC_USER);
    if(engineFF == null || userFF == null)
      return false;
    
    return true;
  }
  
  /**
   * Acts as both content provider and label provider for the viewer, treating each element as a
   * String[] row with no images.
   */
  public class TableProvider implements IStructuredContentProvider, ITableLabelProvider {
    
    Object[] data = null;
    
    public void addListener(ILabelProviderListener listener) {
      
    }

    public void dispose() {
      
    }

    public Image getColumnImage(Object element, int columnIndex) {
      return null;
    }

    public String getColumnText(Object element, int columnIndex) {
      String[] arr = ((String[])element);
      
      // Cells past the end of a short row come back as an empty string, so the table shows a blank
      // there.
      return columnIndex < arr.length ? arr[columnIndex] : "";
    }

    public Object[] getElements(Object inputElement) {
      return data;
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      data = ((Object[])newInput);
    }

    public boolean isLabelProperty(Object element, String property) {
      return false;
    }

    public void removeListener(ILabelProviderListener listener) {
      
    }
    
  }
  
}
