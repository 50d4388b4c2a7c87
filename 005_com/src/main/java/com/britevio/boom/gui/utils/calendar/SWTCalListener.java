package com.britevio.boom.gui.utils.calendar;

import com.britevio.log.RTLogger;

import java.util.Calendar;

/**
 * SWT Calendar which will be used to fetch the date values from calendar.
 */
public class SWTCalListener implements SWTCalendarListener{
    
    /**
     * Null until the first dateChanged, so every getter throws before then.
     */
    Calendar m_calendar = null;
    
    @Override
    public void dateChanged(SWTCalendarEvent event){
        RTLogger.print(5, event.getCalendar().toString());
        m_calendar = event.getCalendar();
        
    }

    /**
     * Returns the date in the form YYYY-M-D (i.e 2010-11-10 , 2010-3-5)
     * @return the date.
     */
    public String getDate() {
        int year = m_calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence +1. March is stored as 2 and printed as 3, without
        // padding, e.g. 2010-3-5.
        int month = m_calendar.get(Calendar.MONTH) + 1;
        int day = m_calendar.get(Calendar.DATE);
        
        return year + "-" + month + "-" + day;
    }
    
    /**
     * @return the year.
     */
    public String getYear(){
        return m_calendar.get(Calendar.YEAR)+"";
    }

    /**
     * @return the month.
     */
    public String getMonth() {
        int month = m_calendar.get(Calendar.MONTH) + 1;
        return month + "";
    }

    /**
     * @return the day.
     */
    public String getDay() {
        return m_calendar.get(Calendar.DATE) + "";
    }
    
    
    /**
     * Gets calendar.
     */
    public Calendar getCalendar() {
       return m_calendar;
    }
}
