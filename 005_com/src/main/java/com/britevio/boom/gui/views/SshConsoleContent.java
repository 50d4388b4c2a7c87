/*
 * Text model for a StyledText widget that treats its buffer as a grid of fixed-width lines, each
 * m_width characters followed by a two-character CRLF delimiter, so line and offset lookups are
 * plain arithmetic. replaceTextRange sends textChanging to every listener before it edits the
 * buffer, while setText sends it after replacing the buffer. Both send textChanged only while
 * redraw is on. Turning redraw back on replays the whole buffer as one change starting at offset
 * 0, so listeners catch up on edits made while it was off.
 */
package com.britevio.boom.gui.views;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.custom.TextChangeListener;
import org.eclipse.swt.custom.TextChangedEvent;
import org.eclipse.swt.custom.TextChangingEvent;

public class SshConsoleContent implements StyledTextContent
{
    private StringBuffer m_content = new StringBuffer();
    /**
     * Listeners are kept in registration order, and every event is delivered to them in that
     * order.
     */
    Vector textListeners = new Vector();
    private int m_width = 0;
    private int m_height = 0;
    /**
     * When false, edits still send textChanging but send no textChanged until setRedraw(true).
     */
    private boolean m_REDRAW = true;
    
    public SshConsoleContent(final int width, final int height)
    {
        m_width = width;
        m_height = height;
    }

 public void setRedraw (boolean redraw)
 {
   m_REDRAW = redraw;
   if (m_REDRAW)
   {
	   // resend the whole content to the listeners
	   TextChangingEvent tce = new TextChangingEvent(this);
	   tce.newCharCount = getCharCount();
	   tce.newLineCount = getLineCount();
	   tce.newText = m_content.toString();
	   tce.start = 0;
	   sendTextEvent(tce);

	   TextChangedEvent tcd = new TextChangedEvent(this);
	   sendTextEvent(tcd);
   }
  }
 
 
 public void addTextChangeListener(TextChangeListener listener)
 {
  if (listener == null) error(SWT.ERROR_NULL_ARGUMENT);
  textListeners.addElement(listener);
 }
 
 public int getCharCount()
 {
  return m_content.length();
 }
 
 public String getLine(int lineIndex)
 {
  // each line holds m_width characters followed by a two-character delimiter
  int offset = (m_width+2) * lineIndex;
  if (offset >= m_content.length())
  {
   return "";
  }
  
  int end = Math.min(offset+m_width, m_content.length());
  return m_content.substring(offset, end);
 }
 
 public int getLineAtOffset(int offset)
 {
  return offset / (m_width+2);
 }
 
 public int getLineCount()
 {
  // Counts one line more than the number of full strides, so an empty buffer reports 1 line, and
  // 164 characters at width 80 report 3.
  return 1 + (m_content.length() / (m_width+2));
 }
 
 public String getLineDelimiter()
 {
  return "\r\n";
 }
 
 public int getOffsetAtLine(int lineIndex)
 {
  // needed for styled-text widget reference to one ore more lines
  int delimiter2Caret = (m_width+2);
  return delimiter2Caret * lineIndex;
 }
 
 public String getTextRange(int start, int length)
 {
  return m_content.substring(start, start+length);
 }
 
 public void removeTextChangeListener(TextChangeListener listener)
 {
  if (listener == null) error(SWT.ERROR_NULL_ARGUMENT);
  for (int i = 0; i < textListeners.size(); i++)
  {
   if (textListeners.elementAt(i)==listener)
   {
    textListeners.removeElementAt(i);
    break;
   }
  }
 }
 
 public void replaceTextRange(int start, int replaceLength, String text)
 {
  TextChangingEvent tce = new TextChangingEvent(this);
  tce.newCharCount = text.length();
  tce.newLineCount = countLines(text);
  tce.newText = text;
  tce.start=start;
  tce.replaceCharCount = replaceLength;
  // The replaced line count is taken from the old text, so this event must be built before the
  // buffer is edited.
  tce.replaceLineCount = countLines(m_content.substring(start, start+replaceLength));
  sendTextEvent(tce);
  m_content = m_content.replace(start, start+replaceLength, text);
  
  if (m_REDRAW)
  {
	  TextChangedEvent tcd = new TextChangedEvent(this);
	  sendTextEvent(tcd);
  }
 }
 
 public void setText(String text)
 {
  m_content = new StringBuffer(text);
  TextChangingEvent tce = new TextChangingEvent(this);
  tce.newCharCount = getCharCount();
  tce.newLineCount = getLineCount();
  tce.newText = text;
  tce.start=0;
  sendTextEvent(tce);
  
  if (m_REDRAW)
  {
	  TextChangedEvent tcd = new TextChangedEvent(this);
	  sendTextEvent(tcd);
  }
  // textSet is sent on every setText, whatever the redraw flag.
  sendTextSetEvent(new TextChangedEvent(this));
 }
 
 private void sendTextSetEvent(TextChangedEvent event)
 {
  for (int i = 0; i < textListeners.size(); i++)
   ((TextChangeListener)textListeners.elementAt(i)).textSet(event);
 }
 
 private int countLines(String s)
 {
  // A CR LF pair counts once, and a lone CR or a lone LF each count once; for example, text with
  // one CR LF pair and one lone LF gives 2.
  int lines = 0;
  for (int i = 0; i < s.length(); i++)
  {
   char c = s.charAt(i);
   if (c == '\r')
   {
    lines++;
    if (i + 1 < s.length() && s.charAt(i + 1) == '\n') i++;
   }
   else if (c == '\n')
   {
    lines++;
   }
  }
  return lines;
 }
 
 /**
  * Sends the specified text change event to all registered listeners.
  * 
  * @param event Text change event
  */
 void sendTextEvent(TextChangingEvent event)
 {
  for (int i = 0; i < textListeners.size(); i++)
   ((TextChangeListener)textListeners.elementAt(i)).textChanging(event);
 }
 
 void sendTextEvent(TextChangedEvent event)
 {
  for (int i = 0; i < textListeners.size(); i++)
   ((TextChangeListener)textListeners.elementAt(i)).textChanged(event);
 }
 
 void error(int code) { SWT.error(code); }

 }
