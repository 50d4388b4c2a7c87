package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.views.AgentOverviewTab;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Filter composite for the Agent Overview Table.
 */
public class AgentOverview_FilterOnComposite
implements MouseListener, SelectionListener
{
    
    private AgentOverviewTab m_agtOverviewTab = null;
    
    private Composite m_parent = null;
    private Composite m_mainComp = null;
    
    private Text m_searchText = null;
    private Label m_searchIcon = null;
    
    private Button m_name_chk = null;
    private Button m_ip_chk = null;
    private Button m_host_chk = null;
    private Button m_agentID_chk = null;
    private Button m_BOOMSever_chk = null;
    
    /**
     * The same string is passed twice to addCheckbox for each box.
     */
    private static String LABEL = "Label";
    private static String IP = "IP";
    private static String HOST = "Host";
    private static String AGENT_ID = "AgentID";
    private static String BOOMServer = "BOOMServer";
    
    /**
     * Stored as data on the run and remove icons; mouseUp compares the clicked label's data
     * against these values.
     */
    protected static final String APPLY_FILTER = "APPLY_FILTER";
    protected static final String REMOVE_FILTER = "REMOVE_FILTER";
    
    
    /**
     *  Class constructor.
     *  @param parent Parent composite of the additional filter composite.
     *  @param agtOverviewTab Overview tab whose table gets filtered.
     */
    public AgentOverview_FilterOnComposite( Composite parent, AgentOverviewTab agtOverviewTab )
    {
        m_parent = parent;
        m_agtOverviewTab = agtOverviewTab;
        
        // Widgets are built at once, so parent must be usable here, and every other method relies
        // on createComposite having run.
        createComposite();
    }
    
    
    /**
     *  Create the main composite.
     */
    public void createComposite()
    {
        // Calling this again builds a second widget set and rebinds all fields to it.
        GUIDisplayElements gui = new GUIDisplayElements();
        
        // main composite
        m_mainComp = new Composite( m_parent, SWT.NONE );
        
        GridLayout gl = new GridLayout( 1, false );
        gl.horizontalSpacing = 0;
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        m_mainComp.setLayout(gl);
        m_mainComp.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, false ) );
        
        // ----------------------------------------
        // checkbox composite
        Composite chk_comp = new Composite( m_mainComp, SWT.NONE );
        // Five columns keep all five checkboxes on one row.
        gl = new GridLayout( 5, false );
        gl.verticalSpacing = 0;
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.marginLeft = 5;
        chk_comp.setLayout(gl);
        chk_comp.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, false, false ) );
        
        // checkboxes
        m_name_chk = gui.addCheckbox( chk_comp, LABEL, LABEL, true, 1, 1, 1, this );
        
        m_ip_chk = gui.addCheckbox( chk_comp, IP, IP, true, 1, 1, 1, this );
        m_host_chk = gui.addCheckbox( chk_comp, HOST, HOST, true, 1, 1, 1, this );
        m_agentID_chk = gui.addCheckbox( chk_comp, AGENT_ID, AGENT_ID, true, 1, 1, 1, this );
        
        m_BOOMSever_chk = gui.addCheckbox( chk_comp, BOOMServer, BOOMServer, true, 1, 1, 1, this );
        
        // ----------------------------------------
        // Filter composite
        Composite filter_comp = new Composite( m_mainComp, SWT.NONE );
        // Four columns: filter icon, text field, run icon, remove icon.
        gl = new GridLayout( 4, false );
        gl.verticalSpacing = 0;
        gl.marginHeight = 0;
        filter_comp.setLayout(gl);
        filter_comp.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
        
        // FILTER icon
        m_searchIcon = new Label( filter_comp, SWT.NONE );
        m_searchIcon.setImage( BMUI.IMAGE_FILTERED_14x14 );
        // Disabled until a filter is applied; activateSearchIcon toggles it.
        m_searchIcon.setEnabled( false );
        
        // filter text
        m_searchText = new Text( filter_comp, SWT.BORDER );
        GridData gd = new GridData( SWT.FILL, SWT.CENTER, true, false );
        // A small minimum lets the field shrink; setTextMinWidth overrides it.
        gd.minimumWidth = 10;
        m_searchText.setLayoutData( gd );
        gui.addDefaultTextContentMenu( m_searchText, true );
        
        m_searchText.addKeyListener(
                new KeyListener()
                {
                    public void keyPressed( KeyEvent e ){}
                    
                    // Only Return or keypad Enter, on release, applies the filter; typing alone
                    // never refilters.
                    public void keyReleased( KeyEvent e )
                    {
                        if ( e.widget instanceof Text )
                        {
                            if ( e.keyCode == SWT.CR ||
                                 e.keyCode == SWT.CR ||
                                 e.keyCode == SWT.CR ||
                                 e.keyCode == SWT.KEYPAD_CR)
                            {
                                applyFilter();
                            }
                        }
                    }
                });
        
        // search icon
        Label runFilterIcon = new Label( filter_comp, SWT.NONE );
        runFilterIcon.setImage( BMUI.IMAGE_RUN );
        // This data value is how mouseUp tells the run icon from the remove icon.
        runFilterIcon.setData( APPLY_FILTER );
        runFilterIcon.addMouseListener( this );
        
        // remove search icon
        Label delFilterIcon = new Label( filter_comp, SWT.NONE );
        delFilterIcon.setImage( BMUI.IMAGE_DEL_14x14 );
        delFilterIcon.setData( REMOVE_FILTER );
        delFilterIcon.addMouseListener( this );
    }
    
    
    /**
     *  Set the filter composite layout data.
     *  @param gridData GridData object;
     */
    public void setCompositeLayoutData( GridData gridData )
    {
        m_mainComp.setLayoutData( gridData );
        // layout(true) discards cached sizes so the new layout data takes effect.
        m_mainComp.layout( true );
    }
    
    
    /**
     * Set the text field's minimum width.
     * @param minWidth Minimum width to set to the filter text field.
     */
    public void setTextMinWidth( int minWidth )
    {
        ((GridData) m_searchText.getLayoutData()).minimumWidth = minWidth;
    }
    
    
    /**
     *  Set the search text.
     *  @param text Text that served as the filter.
     */
    public void setFilter( String text )
    {
        // Failures such as null text or a disposed widget are swallowed.
        try
        {
            m_searchText.setText( text );
        }
        catch ( Throwable e) {}
    }
    
    
    /**
     *  Get the search text.
     *  @return The text set in the text field. 
     */
    public String getFilter()
    {
        try
        {
            return m_searchText.getText();
        }
        catch ( Throwable e)
        {
            // null means the text couldn't be read, for example from a disposed widget.
            return null;
        }
    }
    
    
    /**
     *  Verify if the text field has some data in it and set it as the search filter.
     *  If not, then call removeFilter().
     */
    private void applyFilter()
    {
        // Whitespace-only text counts as empty and removes the filter.
        if ( m_searchText.getText().trim().length() > 0 )
        {
            setFilter();
        }
        else
        {
            removeFilter();
        }
    }
    
    
    /**
     *  Set the search text, enable the Filter icon and set the table viewer's filter.
     */
    public void setFilter()
    {
        // get search string
        String searchText_trimmed = m_searchText.getText().trim();
        
        // Checkbox states are read only here, at apply time; toggling a box does not refilter.
        activateSearchIcon( true );
        
        // The field is rewritten only when trimming changed it, e.g. "  web " becomes "web".
        if ( m_searchText.getText().length() > searchText_trimmed.length() )
        {
            m_searchText.setText( searchText_trimmed );
        }
                
        // apply filter
        m_agtOverviewTab.filterTable( searchText_trimmed, m_name_chk.getSelection(), m_ip_chk.getSelection(),  m_host_chk.getSelection(),
                                       m_agentID_chk.getSelection(), m_BOOMSever_chk.getSelection() );
    }
    
    
    /**
     *  Disable the Filter icon, clear the text field and remove the table viewer's filter.
     */
    public void removeFilter()
    {
        activateSearchIcon( false );
        
        // Removal then passes null text and all five flags false.
        clearSearchText();
        
        // remove filter (for tables only)
        m_agtOverviewTab.filterTable(null, false, false, false, false, false);
    }
    
    
    /**
     *  Clear the text field.
     */
    public void clearSearchText()
    {
        // Writes only when there is text to clear.
        if ( m_searchText.getText().length() > 0 )
        {
            m_searchText.setText("");
        }
    }
    
    
    /**
     * Set the text field with a String.
     * @param text String to set in to the text field.
     */
    public void setSearchText( String text )
    {
        // Null or empty text leaves the field unchanged; use clearSearchText to empty it.
        if ( text != null && text.length() > 0 )
        {
            m_searchText.setText( text );
        }
    }
    
    
    /**
     *  Set the "Filter" icon to active or inactive.
     *  @param activate Set to true to activate the "Filter" icon, otherwise set to false.
     */
    public void activateSearchIcon( boolean activate )
    {
        m_searchIcon.setEnabled( activate );
    }
    
    
    // ------------------------------------------------
    // -- implements interface MouseListener --
    // ------------------------------------------------
    
    public void mouseDoubleClick( MouseEvent e ) {}

    public void mouseDown( MouseEvent e ) {}
    
    
    /**
     *  Called when the user clicks on one of the label icons.
     */
    public void mouseUp( MouseEvent e )
    {
        Object o = e.getSource();
        if ( o instanceof Label )
        {
            Label l = (Label) o;
            // Both registered labels carry String data; labels with other data are ignored.
            String name = (String) l.getData();
            
            if ( APPLY_FILTER.equals( name ) )
            {
                applyFilter();
            }
            else if ( REMOVE_FILTER.equals( name ) )
            {
                removeFilter();
            }
        }
    }
    
    
    // ------------------------------------------------
    // -- implements interface SelectionListener --
    // ------------------------------------------------
    
    public void widgetDefaultSelected( SelectionEvent e ) {}

    @Override
    public void widgetSelected( SelectionEvent e )
    {
        Object o = e.getSource();
        if ( o instanceof Button )
        {
            Button chk = (Button) o;
            // If this click left no box checked, the box is checked again, so setFilter always
            // sends at least one true flag.
            if ( ! m_name_chk.getSelection() &&
                    ! m_ip_chk.getSelection() &&
                    ! m_host_chk.getSelection() &&
                    ! m_agentID_chk.getSelection() &&
                    ! m_BOOMSever_chk.getSelection() )
            {
                // at least one check box must stay selected
                chk.setSelection( true );
            }
        }
    }
    
}
