package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;

import java.io.File;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareViewerPane;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * This class presents a two way compare tab
 */
public class FileCompareTab extends PolicyCompareTab
{
  /**
   * This constructor starts the compare GUI as a tab in a tab folder.
   * 
   * @param policyObj
   * @param parentShell
   * @param main File object
   * @param version File object
   * @param policy
   * @param verLeft 
   * @param verRight 
   * @param readOnly boolean
   */
  public FileCompareTab(Object policyObj, Shell parentShell, File main,
                    File version, String policy, String verLeft, String verRight, boolean readOnly)
  {
    // This is the tab variant. The dialog variant below takes the two files and both policy names
    // instead.
    super(policyObj, parentShell, main, version, policy, verLeft, verRight, readOnly);
  }
  
  /**
   * This constructor starts the compare GUI as a dialog.
   * 
   * @param parentShell
   * @param file1 File
   * @param file2 File
   * @param policy1 
   * @param policy2 
   * @param readOnly boolean
   */
  public FileCompareTab(Shell parentShell, File file1, File file2, 
                    String policy1, String policy2, boolean readOnly)
  {
    super(parentShell, file1, file2, policy1, policy2, readOnly);    
  }
    
  /* (non-Javadoc)
   * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
   */
  @Override 
  protected Control createDialogArea(Composite parent)
  {    
    // create a composite with standard margins and spacing
    Composite comp = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout(1, false);
    comp.setLayout(layout);
    GridData gd = new GridData(GridData.FILL_BOTH);
    // The hints only set the starting preferred size. FILL_BOTH still lets the area grow with the
    // tab or dialog.
    gd.widthHint = 600;
    gd.heightHint = 600;
    comp.setLayoutData(gd);

    // Create viewer pane for main policy
    CompareViewerPane main = new CompareViewerPane(comp, SWT.BORDER | SWT.FLAT);
    main.setLayoutData(new GridData(GridData.FILL_BOTH));

    // Create configuration for the compare
    CompareConfiguration config = new CompareConfiguration();
    config.setAncestorImage(BMUI.IMAGE_PRODUCT);
    config.setLeftLabel(m_verLeftLabel);
    config.setRightLabel(m_verRightLabel);
    // Differences made up only of whitespace are not reported as changes.
    config.setProperty("IGNORE_WHITESPACE", true);
                
    // This property is set by its literal key because the key belongs to the compare plug-in's
    // internal package. It asks the viewer for confirmation when saving.
    config.setProperty("org.eclipse.compare.internal.CONFIRM_SAVE_PROPERTY", true);

    // Create viewers
    m_viewer = new TextMergeViewer(main, SWT.BORDER, config);
    // The left side is kept in a field so its edited content can be read later. The right side is
    // needed only to build the diff node.
    m_left  = new Comp("left",  m_mainTMP, false);
    Comp right  = new Comp("right",  m_version, false);

    // Create compare view  
    m_node = new DiffNode(m_left, right);
    // This object is notified when the node's input changes, for example after the left side is
    // edited in the viewer.
    m_node.addCompareInputChangeListener(this);
    
    // Set input
    m_viewer.setInput(m_node);

    // The pane shows nothing until the viewer's control is set as its content.
    main.setContent(m_viewer.getControl());
    
    return comp;
  } 
}
