package com.britevio.boom.gui.views;

import java.util.ArrayList;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;

/**
 * simulates a shell output to have content in the correct line
 */
public class SshText {
	
	int WIDTH = 0;
	int MAXLINES = 0;	
	StringBuffer empty = new StringBuffer();
	ArrayList<StringBuffer> m_strings = new ArrayList<StringBuffer>();
	int m_pos = 0;
	int m_posLast = 0;
	int m_posFirst = 0;
	/**
	 * start the ssh text
	 * @param width - width (number of char.) of a line
	 * @param height - not used
	 * @param maxLines - max number of lines
	 * @param firstlinePosition - start position in the first line
	 */
	public SshText(int width, int height, int maxLines, int firstlinePosition)
	{
		for(int i = 0; i < width; i++)
		{
			empty.append(" ");
		}		
		// The first line is the shared empty buffer, so output written before any newline lands in
		// it.
		m_strings.add(empty);
		WIDTH = width;
		MAXLINES = maxLines;
		// Output starts at firstlinePosition, continuing after text that is already on the first
		// line.
		m_pos = firstlinePosition;
		m_posFirst = firstlinePosition;
	}	
	public void addString(CharSequence seq)
	{
		StringBuffer curr = m_strings.get(m_strings.size() - 1);
		// a leading colour sequence is left in place here
		if(seq.length() > 1 && seq.charAt(0) == 27 && seq.charAt(1) == '[')
		{
		}
		for(int i = 0; i < seq.length(); i++)
		{
			char ch = seq.charAt(i); 
			switch(ch)
			{
				case 27:
					//ansi color stuff
					if(i + 1 < seq.length() && seq.charAt(i + 1) == '[')
					{
						i++;
						while(i + 1 < seq.length() && (seq.charAt(i + 1) < 0x40 || seq.charAt(i + 1) > 0x7E))
						{
							i++;
						}
						i++;
					}
					break;
				case '\r':
					//carriage return
					m_pos = 0;
					break;
				case '\n':
					//makes a new line
					curr = getNewLine();					
					m_strings.add(curr);
					// Drops the oldest line so that at most MAXLINES lines are kept.
					if(m_strings.size() > MAXLINES)
					{
						m_strings.remove(0);
					}
					m_pos = 0;
					break;
				case 8://DEL BACKSPACE
					if(m_pos > 0)
					{
						m_pos--;
					}
					break;
				case '\t':
					//TAB
					//tab is simulated on the buffer instead of the full string
					int tabpos = (m_pos / 8);
					// Advances to the next multiple of 8: from 10 it moves 6 to 16, and from 16 it
					// moves a full 8 to 24.
					int spacesMissed = (tabpos + 1) * 8 - m_pos;
					m_pos += spacesMissed;
					
					// Overshoot past WIDTH carries into a fresh line. Landing exactly on WIDTH
					// wraps only when the next character is written.
					if(m_pos > WIDTH)
					{
						m_pos = m_pos - WIDTH;
						curr = getNewLine();
						m_strings.add(curr);
						if(m_strings.size() > MAXLINES)
						{
							m_strings.remove(0);
						}
					}
					
					break;
				case 7:
				break;
				default:
					// Lines are fixed at WIDTH spaces, so characters overwrite in place. The wrap
					// happens before a write would fall past the end.
					if(m_pos == WIDTH)
					{
						curr = getNewLine();
						m_strings.add(curr);
						if(m_strings.size() > MAXLINES)
						{
							m_strings.remove(0);
						}
						m_pos = 0;
					}
					curr.setCharAt(m_pos, ch);
					m_pos++;
					break;
			}
		}
		// Kept so the caller can find where the last line ends.
		m_posLast = m_pos;
	}
	/**
	 * gets an empty line string 
	 * @return a line of WIDTH spaces
	 */
	private StringBuffer getNewLine()
	{
		StringBuffer curr = new StringBuffer();
		for(int k = 0; k < WIDTH; k++)
		{
			curr.append(" ");
		}
		return curr;
	}
	/**
	 * number of lines in the buffer
	 * @return the line count
	 */
	public int getLineCount()
	{
		return m_strings.size();		
	}
	/**
	 * which is the last position in the last line
	 * @return the last position
	 */
	public int getLastPosition()
	{
		return m_posLast;
	}
	@Override
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		int start = Math.max(0, m_strings.size() - MAXLINES);
		for(int i = start; i < m_strings.size(); i++)
		{
			result.append(m_strings.get(i));
			// Lines are joined by "\r\n" with none after the last, so each line plus its separator
			// is WIDTH + 2 characters.
			if(i < m_strings.size() - 1)
			{
				result.append("\r\n");
			}
		}
		return result.toString();
	}
	
	/**
	 * merges the buffer into the stylized text.
	 * console already have the text
	 * @param console
	 */
	public void merge(StyledText console, int line, int pos, StyleRange style)
	{
		// Replaces everything from the caret to the end with the text from pos onward. The
		// caller's StyleRange length is overwritten with the inserted length.
		int totallines = console.getLineCount() + getLineCount();
		String substring = toString().substring(pos);
		if(totallines > MAXLINES)
		{
			//write the substring
			console.setSelectionRange(console.getCaretOffset(), 
						console.getCharCount() - console.getCaretOffset());
			console.insert(substring);
			style.length = substring.length();
			console.setStyleRange(style);
			
			int delta = totallines - MAXLINES;
			// Each line spans WIDTH + 2 characters, so with WIDTH 100 and delta 3 the first 306
			// characters are removed.
			console.setSelection(0, delta * (WIDTH + 2));//delta is the nr of deleted lines
			console.insert("");
		}
		else
		{
			console.setSelectionRange(console.getCaretOffset(), 
					console.getCharCount() - console.getCaretOffset());
			console.insert(substring);
			style.length = substring.length();
			console.setStyleRange(style);
		}
	}
	
	public static void main(String[] args)
	{
		SshText st = new SshText(100, 50, 500, 10);
		for(int i = 0;  i < 300; i++)
		{
			st.addString(i + " 123456789abcdef123456789abcdef 123456789abcdef123456789abcdef 123456789abcdef123456789abcdef\r\n");
		}		
	}
}
