/*
 * Matches one pattern against the text of a table row on the UI thread and writes the outcome into
 * that row. In table mode it then schedules a new job for the next row. The match runs in a
 * HelperThread that is polled for about 3 seconds; on a timeout the user chooses whether to go on.
 * Through IPatternValidation the job moves a progress bar, stops on cancel or a changed pattern,
 * and calls setStopped when the run ends early, at the last row, or on error.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.utils.PatternMatching;
import com.britevio.log.RTLogger;
import com.britevio.shared.PatternB;
import com.britevio.shared.PatternMatchResult;
import com.britevio.shared.utils.HelperThread;

import java.text.DecimalFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class HelperJob extends UIJob
{
    /**
     * Row to fill; in table mode it is replaced on every run by the item at m_row.
     */
    TableItem m_ti = null;
    Table m_table = null;
    int m_row = 0;
    
    PatternB m_patternObj = null;
    IPatternValidation m_gp = null;
    String m_dialog = null;
    
    /**
     * Groups thousands with the default locale's separator, so 12345 prints as "12,345", and -1
     * prints as "-1".
     */
    DecimalFormat m_formatter = new DecimalFormat("###,###");
    
    /**
     * Zero means no sequence number; the time column then shows the processing time instead of the
     * list of matching numbers.
     */
    int m_seqNo = 0;

    /**
     * Single-item mode: no table and no IPatternValidation, so there is no progress bar and no
     * follow-up job.
     */
    public HelperJob(String name,
            TableItem ti,
            PatternB pattern)
    {
        super(name);
        m_ti = ti;
        m_patternObj = pattern;

    }
    

    public HelperJob(String name,
            TableItem ti,
            PatternB pattern,
            int seq)
    {
        super(name);
        m_ti = ti;
        m_patternObj = pattern;
        m_seqNo = seq;
        
    }
    
    /**
     * Table mode: starts at row, reports progress through main, and can be stopped by it.
     */
    public HelperJob(String name,
            int row,
            Table table,
            PatternB pattern,
            IPatternValidation main,
            String dialog)
    {
        super(name);
        m_row = row;
        m_table = table;
        m_patternObj = pattern;
        m_gp = main;
        m_dialog = dialog;
    }


    @Override
    public IStatus runInUIThread(IProgressMonitor monitor)
    {
        // Stays null without IPatternValidation, so the log lines below then show "null" for the
        // pattern.
        String expectedPattern = null;
        
        try 
        {

            if (m_patternObj == null)
            {
                throw new RuntimeException("Pattern is not set");
            }
            
            if (m_gp != null)
            {
                    expectedPattern = m_patternObj.getOvPattern(); 
                    if (expectedPattern.startsWith("java="))
                    {
                        expectedPattern = m_patternObj.getJavaPattern(); 
                    }

                    // check if we can stop
                    if (m_gp.isCanceled() || ! m_gp.getPattern().equals(expectedPattern))
                    {
                        // Cancel, or a pattern that no longer equals the one this chain started
                        // with (the getJavaPattern value for "java=" patterns), ends the chain
                        // here: the bar is reset and no next job is scheduled.
                        ProgressBar pb = m_gp.getProgressBar();
                        if (pb != null)
                        {
                            pb.setSelection(0);
                            pb.setEnabled(false);  
                        }
                        m_gp.setStopped();
                        
                        return Status.OK_STATUS;
                    }
                    else
                    {
                        ProgressBar pb = m_gp.getProgressBar();
                        if (pb != null)
                        {
                            // The progress bar value is the index of the row being matched.
                            pb.setSelection(m_row);  
                        }
                    }
            }
            
            if (m_table != null)
            {
                m_ti = m_table.getItem(m_row);
            }

            String line = m_ti.getText(PatternMatching.COLUMN_TEXT);
           
            // The match runs in its own thread so that the UI thread can stop waiting after the
            // limit and interrupt it.
            HelperThread ht = new HelperThread(m_patternObj, line);

            // start helper thread
            ht.start();
       
            // wait for receiving the answer from the thread (max. 3000 ms)
            for (int i = 0; ht.m_finished == false && i < 3000; i++)
            {
                // Up to 3000 sleeps of at least 1 ms each, so the UI thread waits about 3 seconds
                // or longer before giving up, and less once m_finished is set.
                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException e1)
                {
                  
                }
            }

            // Timeout: the thread is interrupted, -1 is shown as the time, and a dialog asks
            // whether to continue; any answer other than OK stops the run.
            if (ht.m_finished == false)
            {
                RTLogger.print(5, "Interrupt pattern matching. " + expectedPattern);
                ht.interrupt();
                // set processing time to -1 (means canceled)
                ht.m_processingTime = -1;
                m_ti.setText(PatternMatching.COLUMN_PROCESSING_TIME, "" + m_formatter.format(ht.m_processingTime));
                ShowMessageDialog sb = new ShowMessageDialog(
                		Display.getCurrent().getActiveShell(), 
                		 "Timeout", "Pattern matching takes more than 3 sec! \n" +
                                    "Please simplify the pattern \n" +
                                    "or reduce number of capturing groups.",
                                    line,
                                    null,
                                    m_table != null,
                                    "Continue");
                sb.open();

                if (sb.getReturnCode() != IDialogConstants.OK_ID)
                {
                    if (m_gp != null)
                    {
                        ProgressBar pb = m_gp.getProgressBar();
                        if (pb != null)
                        {
                            pb.setSelection(0);
                            pb.setEnabled(false);  
                        }
                        m_gp.setStopped();
                    }

                    return Status.OK_STATUS;   
                }
                
                // On Continue the stored match result is cleared, and processing goes on with this
                // row's marking and then the next row.
                m_ti.setData(PatternMatchResult.class.getName(), null);

            }
            else
            {
                // attach the result to this TableItem
                m_ti.setData(PatternMatchResult.class.getName(), ht.m_match);
            }
       
            // set the processing time
            long pTime = ht.m_processingTime;  

            // with a sequence number: collect the numbers of the matching patterns
            if ( m_seqNo != 0 )
            {  
                if ( ht.m_match != null && ht.m_match.isMatch() )
                {       
                    // Only a match adds this job's number; the column holds a comma list without
                    // duplicates, so "2,5" plus 7 gives "2,5,7".
                    String seqNr = Integer.toString(m_seqNo); 
                    String seqNrs = m_ti.getText(PatternMatching.COLUMN_PROCESSING_TIME);
                    StringBuffer sb = new StringBuffer();  
                    if ( !seqNrs.isEmpty() )
                    {
                        // Wrapping both sides in commas compares whole numbers, so 5 is found in
                        // "2,5" but not in "15".
                        if ( ("," + seqNrs + ",").contains("," + seqNr + ",") )
                        {
                            sb.append(seqNrs);
                        }
                        else
                        {
                            sb.append(seqNrs).append(",").append(seqNr);
                        }
                    }
                    else
                    {
                        sb.append(seqNr);  
                    }
                    String sbString = sb.toString();
                    m_ti.setText(PatternMatching.COLUMN_PROCESSING_TIME, sbString );
                }  
             }
            else
            {
                // Without a sequence number the column shows the time, so 1234 appears as "1,234".
                m_ti.setText(PatternMatching.COLUMN_PROCESSING_TIME, "" + m_formatter.format(pTime));  
            }
            
            if (ht.m_match != null && ht.m_match.isMatch())
                m_ti.setImage(0, BMUI.IMAGE_ACCEPT_GREEN);
            else
            {
                // In sequence mode a row that an earlier pattern matched keeps the accept image
                // even when this pattern did not match.
                if ( m_seqNo != 0  )
                {
                    String seqNrs = m_ti.getText(PatternMatching.COLUMN_PROCESSING_TIME);
                    
                    if ( !seqNrs.isEmpty() )
                    {
                        m_ti.setImage(0, BMUI.IMAGE_ACCEPT_GREEN);
                    }
                    else
                    {
                        m_ti.setImage(0, BMUI.IMAGE_CANCEL_ROUND);
                    }
                }
                else
                {
                    m_ti.setImage(0, BMUI.IMAGE_CANCEL_ROUND);
                }
            }
            
            // continue with the next line
            if (m_table != null && m_row < m_table.getItemCount() - 1)
            {
                    // The next row runs as a new scheduled job rather than in a loop, so this run
                    // returns between rows.
                    HelperJob hj = new HelperJob(getName(), 
                            m_row + 1,
                            m_table,
                            m_patternObj,
                            m_gp,
                            m_dialog);
                    
                    Repository.getUIJobManager().schedule(hj);       
            }
            else
            {
                // last line reached: reset the progress bar
                if (m_gp != null)
                {
                    ProgressBar pb = m_gp.getProgressBar();
                    if (pb != null)
                    {
                        pb.setSelection(0);
                        pb.setEnabled(false);  
                    }
                    m_gp.setStopped();
                }
            }
        }
        catch (Throwable e)
        {
            // Any failure, an unset pattern included, logs the error and ends the run with no
            // follow-up job; only here is the bar checked for disposal before it is reset.
            RTLogger.print(5, "Pattern matching failed. " + expectedPattern + " " + e);
            if (m_gp != null)
            {
                ProgressBar pb = m_gp.getProgressBar();
                if (pb != null && !pb.isDisposed())
                {
                    pb.setSelection(0);
                    pb.setEnabled(false);  
                }
                m_gp.setStopped();
            }
            
        } 
 
        return Status.OK_STATUS;
    }
}
