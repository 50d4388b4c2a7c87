/*
 * Builds the editor for one weekly schedule entry: seven day checkboxes and two time fields,
 * "disable at" and "re-enable at", with an optional row of column labels above them. The
 * constructor parses the incoming line with DaytimeOfWeekRange to preset the controls; if parsing
 * throws, m_line becomes null and every control starts empty. While the user types, modifyText
 * colours a time field with the critical colour whenever validTimeFormat rejects its text.
 * getConfigLine rebuilds a "days;disable;enable" line from the controls and returns it only if
 * DaytimeOfWeekRange accepts it.
 */
package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.BMUI;
import com.britevio.shared.DaytimeOfWeekRange;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ScheduleComposite extends Composite implements ModifyListener, SelectionListener 
{
	private String m_line = null;
	private boolean m_isHeader = false;
	/**
	 * Data keys for the day checkboxes; their values match the digits isDaySelected looks for and
	 * the digits getConfigLine writes.
	 */
	public static String MONDAY = "1";
	public static String TUESDAY = "2";
	public static String WEDNESDAY = "3";
	public static String THURSDAY = "4";
	public static String FRIDAY = "5";
	public static String SATURDAY = "6";
	public static String SUNDAY = "7";
	/**
	 * Data keys for the two time fields; modifyText compares widget data with == against these, so
	 * a field is validated only when its data is this exact constant object.
	 */
	public static String RE_ENABLE_AT = "RE_ENABLE_AT";
	public static String DISABLE_AT = "DISABLE_AT";
	
	
	private Button btnCheckMo, btnCheckTu, btnCheckWe, btnCheckTh, btnCheckFr, btnCheckSa, btnCheckSu;
	private Text inputFieldDF, inputFieldEF;
	
	
	
	public ScheduleComposite(Composite parent, int style, String line, boolean isHeader)
	{
		super(parent, style);
		
		// Nine columns: seven day checkboxes plus the two time fields, so the labels fill one grid
		// row and the controls the next.
		GridLayout layout = new GridLayout(9, false);
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 10;
		layout.marginRight = 20;
		setLayout( layout );
		
		m_line = line;
		DaytimeOfWeekRange dp = null;
		// Any failure while parsing, including a null line, leaves dp null, and every control then
		// starts unchecked or empty.
		try{dp = new DaytimeOfWeekRange( m_line );}catch(Throwable e){m_line = null;}
		
		m_isHeader = isHeader;

		GUIDisplayElements gui = new GUIDisplayElements();
		Text text = null;
		
		// The labels are created in every row to keep the grid rows aligned; outside the header
		// row they are hidden and get a height hint of 0 so they take no vertical space.
		text = gui.addTextReadOnlyNoBorder( this, null, "Mo", 1, 1, 0, 1, BMUI.font_arial8 );
		text.setVisible( m_isHeader ); text.setEditable(false); if ( m_isHeader == false ) ((GridData)text.getLayoutData()).heightHint = 0;

		text = gui.addTextReadOnlyNoBorder( this, null, "Tu", 1, 1, 0, 1, BMUI.font_arial8 );
		text.setVisible( m_isHeader ); text.setEditable(false); if ( m_isHeader == false )((GridData)text.getLayoutData()).heightHint = 0;
		
		text = gui.addTextReadOnlyNoBorder( this, null, "We", 1, 1, 0, 1, BMUI.font_arial8 );
		text.setVisible( m_isHeader ); text.setEditable(false); if ( m_isHeader == false )((GridData)text.getLayoutData()).heightHint = 0;
		
		text = gui.addTextReadOnlyNoBorder( this, null, "Th", 1, 1, 0, 1, BMUI.font_arial8 );
		text.setVisible( m_isHeader ); text.setEditable(false); if ( m_isHeader == false )((GridData)text.getLayoutData()).heightHint = 0;
		
		text = gui.addTextReadOnlyNoBorder( this, null, "Fr", 1, 1, 0, 1, BMUI.font_arial8 );
		text.setVisible( m_isHeader ); text.setEditable(false); if ( m_isHeader == false )((GridData)text.getLayoutData()).heightHint = 0;
		
		text = gui.addTextReadOnlyNoBorder( this, null, "Sa", 1, 1, 0, 1, BMUI.font_arial8 );
		text.setVisible( m_isHeader ); text.setEditable(false); if ( m_isHeader == false )((GridData)text.getLayoutData()).heightHint = 0;
		
		text = gui.addTextReadOnlyNoBorder( this, null, "Su", 1, 1, 0, 1, BMUI.font_arial8 );
		text.setVisible( m_isHeader ); text.setEditable(false); if ( m_isHeader == false )((GridData)text.getLayoutData()).heightHint = 0;
		
		text = gui.addTextReadOnlyNoBorder( this, null, "Disable at (hh:mm):", 1, 1, 10, 1, BMUI.font_arial8 );
		text.setVisible( m_isHeader ); text.setEditable(false); if ( m_isHeader == false )((GridData)text.getLayoutData()).heightHint = 0;
		
		text = gui.addTextReadOnlyNoBorder( this, null, "Re-Enable at (hh:mm):", 1, 1, 0, 1, BMUI.font_arial8 );
		text.setVisible( m_isHeader ); text.setEditable(false); if ( m_isHeader == false )((GridData)text.getLayoutData()).heightHint = 0;
		
		
		// Day numbers 1 to 7 run from Monday to Sunday, each checkbox is preset from the parsed
		// range.
		btnCheckMo = gui.addCheckbox( this, MONDAY, "", isDaySelected( dp, 1 ), 1, 1, 1, this );
		((GridData)btnCheckMo.getLayoutData()).horizontalIndent=3;
		
		btnCheckTu = gui.addCheckbox( this, TUESDAY, "", isDaySelected( dp, 2 ), 1, 1, 1, this );
		((GridData)btnCheckTu.getLayoutData()).horizontalIndent=3;
		
		btnCheckWe = gui.addCheckbox( this, WEDNESDAY, "", isDaySelected( dp, 3 ),  1, 1, 1, this );
		((GridData)btnCheckWe.getLayoutData()).horizontalIndent=3;
		
		btnCheckTh = gui.addCheckbox( this, THURSDAY, "", isDaySelected( dp, 4 ),  1, 1, 1, this );
		((GridData)btnCheckTh.getLayoutData()).horizontalIndent=3;
		
		btnCheckFr = gui.addCheckbox( this, FRIDAY, "", isDaySelected( dp, 5 ),  1, 1, 1, this );
		((GridData)btnCheckFr.getLayoutData()).horizontalIndent=3;
		
		btnCheckSa = gui.addCheckbox( this, SATURDAY, "", isDaySelected( dp, 6 ),  1, 1, 1, this );
		((GridData)btnCheckSa.getLayoutData()).horizontalIndent=3;
		
		btnCheckSu = gui.addCheckbox( this, SUNDAY, "", isDaySelected( dp, 7 ),  1, 1, 1, this );
		((GridData)btnCheckSu.getLayoutData()).horizontalIndent=3;
		
		// With no parsed range the field starts empty, and validTimeFormat accepts the empty
		// string, so it gets the default background.
		String strD = dp == null ? "" : dp.m_startStr;
		inputFieldDF = gui.addInputFieldSingle( this, DISABLE_AT, null, strD, 1, 1, 0, 1, 60, this );
		((GridData)inputFieldDF.getLayoutData()).horizontalIndent=10;
		if (validTimeFormat( strD )) inputFieldDF.setBackground( BMUI.defaultBackground ); else inputFieldDF.setBackground( BMUI.color_critical );
		
		String strE = dp == null ? "" : dp.m_endStr;
		inputFieldEF = gui.addInputFieldSingle( this, RE_ENABLE_AT, null, strE, 1, 1, 0, 1, 60, this );
		if (validTimeFormat( strE )) inputFieldEF.setBackground( BMUI.defaultBackground ); else inputFieldEF.setBackground( BMUI.color_critical );
	}
	
	/**
	 * Returns false when dp is null; otherwise checks whether m_doyOfweek contains the day number
	 * as text, for example "3" for Wednesday.
	 */
	public boolean isDaySelected( DaytimeOfWeekRange dp, int day )
	{
		if ( dp == null )
			return false;
		
		return dp.m_doyOfweek.contains( String.valueOf( day ) );
	}
	

	@Override
	public void modifyText(ModifyEvent e) 
	{
		// Only the two time fields are checked; other widgets reporting text changes are ignored.
		if ( e.widget instanceof Text && ( e.widget.getData() == DISABLE_AT || e.widget.getData() == RE_ENABLE_AT) )
		{
			boolean isValid = validTimeFormat( ((Text)e.widget).getText() );
			if (isValid )
				((Text)e.widget).setBackground( BMUI.defaultBackground );
			else
				((Text)e.widget).setBackground( BMUI.color_critical );
		}
	}
	
	/**
	 * Validate that provided string has the following format: xx:xx
	 * Only positive numbers are accepted, for hours only values from 0..24 are accepted, for minutes values from 0..59 are accepted
	 * Null values are not accepted
	 * The providedtime string will not be parsed, but just validated
	 * @param timeStr
	 * @return true if is valid and accepted, false otherwise
	 */
	public boolean validTimeFormat( final String timeStr )
	{
		// An empty field is treated as valid so a blank time is not marked critical.
		if ( timeStr.length() == 0 ) return true;
		
		// check format
		boolean isValid = false;
		if ( timeStr.indexOf( ":" ) != -1 )
		{
			// Examples: "7:30" splits into "7" and "30" and passes; "24:00" passes; "24:01" fails;
			// "12:" leaves one part after split drops the trailing empty string and fails; ":30"
			// fails because parsing the empty hour part throws. The number of digits is not
			// checked, so "7:5" passes.
			String[] arr = timeStr.split( ":" );
			if ( arr.length == 2 )
			{
				try
				{
					int hrs = Integer.parseInt( arr[0] );
					int min = Integer.parseInt( arr[1] );
					// 24:00 is the only time accepted with hour 24.
					if (  ( hrs >=0 && hrs <= 23 ) && ( min >= 0 && min <= 59 ) ) isValid = true;
					else if ( hrs == 24 && min == 0 ) isValid = true;

				} catch ( NumberFormatException e ){ return false; }
			}
		}
		return isValid;
	}
	

	/**
	 * Selection events are ignored; checkbox states are read only when getConfigLine is called.
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent e) 
	{
		
	}

	@Override
	public void widgetSelected(SelectionEvent e) 
	{
		
		
		
	}
	
	
	/**
	 * Return the string representation as config ready line or null if faulty input
	 * @return
	 */
	public String getConfigLine()
	{
		// Stays empty when no day is checked, and that empty text is then what gets validated and
		// returned.
		StringBuffer sb = new StringBuffer();
		
		if (  btnCheckMo.getSelection() 
		   || btnCheckTu.getSelection()
		   || btnCheckWe.getSelection()
		   || btnCheckTh.getSelection()
		   || btnCheckFr.getSelection()
		   || btnCheckSa.getSelection()
		   || btnCheckSu.getSelection()
		   )
		{
			String days = "";
			// days is a String, so each += appends a digit: Monday, Wednesday and Friday give
			// "135", and the line becomes, for example, "135;08:00;17:30".
			if ( btnCheckMo.getSelection() ) days += 1;
			if ( btnCheckTu.getSelection() ) days += 2;
			if ( btnCheckWe.getSelection() ) days += 3;
			if ( btnCheckTh.getSelection() ) days += 4;
			if ( btnCheckFr.getSelection() ) days += 5;
			if ( btnCheckSa.getSelection() ) days += 6;
			if ( btnCheckSu.getSelection() ) days += 7;
			
			sb.append( days ).append( ";" ).append( inputFieldDF.getText() ).append( ";" ).append( inputFieldEF.getText() );
		}
		// validate
		try
		{
			// The object is built only to validate the line; any throwable makes the method return
			// null.
			new DaytimeOfWeekRange( sb.toString() );
		}
		catch( Throwable e ){ return null; }
		
		return sb.toString();
	}
	

}
