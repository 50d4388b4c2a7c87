package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionInfo;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.ServerHostKeyVerifier;
import com.trilead.ssh2.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * Tab of the SSH view holding one terminal. It asks for host, user and password in the console
 * (modes 0, 1, 2), then opens an SSH shell (mode 3): typed keys go to the shell, the shell output
 * is collected by a listener thread and written into the console by Update jobs.
 */
public class SshViewTab extends CTabItem implements KeyListener, FocusListener, TraverseListener {

  public static final String NEWLINE = "\n";
  public static final String CRLF = "\r\n";

  /** Columns and lines of the terminal. */
  public static final int WIDTH = 112;
  public static final int HEIGHT = 40;
  /** Lines kept in the console. */
  public static final int MAXLINES = 2000;

  protected static final byte[] delchar = { 27, '[', '3', '~' };
  protected static final byte[] arrow_up = { 27, '[', 'A' };
  protected static final byte[] arrow_down = { 27, '[', 'B' };
  protected static final byte[] arrow_right = { 27, '[', 'C' };
  protected static final byte[] arrow_left = { 27, '[', 'D' };
  protected static final byte[] arrow_up_APP = { 27, 'O', 'A' };
  protected static final byte[] arrow_down_APP = { 27, 'O', 'B' };
  protected static final byte[] arrow_right_APP = { 27, 'O', 'C' };
  protected static final byte[] arrow_left_APP = { 27, 'O', 'D' };
  protected static final byte[] page_up = { 27, '[', '5', '~' };
  protected static final byte[] page_down = { 27, '[', '6', '~' };
  protected static final byte[] home = { 27, '[', 'H' };
  protected static final byte[] home_APP = { 27, 'O', 'H' };
  protected static final byte[] end = { 27, '[', 'F' };
  protected static final byte[] end_APP = { 27, 'O', 'F' };
  protected static final byte[] insert = { 27, '[', '2', '~' };
  protected static final byte[] F1 = { 27, 'O', 'P' };
  protected static final byte[] F2 = { 27, 'O', 'Q' };
  protected static final byte[] F3 = { 27, 'O', 'R' };
  protected static final byte[] F4 = { 27, 'O', 'S' };
  protected static final byte[] F5 = { 27, '[', '1', '5', '~' };
  protected static final byte[] F6 = { 27, '[', '1', '7', '~' };
  protected static final byte[] F7 = { 27, '[', '1', '8', '~' };
  protected static final byte[] F8 = { 27, '[', '1', '9', '~' };
  protected static final byte[] F9 = { 27, '[', '2', '0', '~' };
  protected static final byte[] F10 = { 27, '[', '2', '1', '~' };
  protected static final byte[] F11 = { 27, '[', '2', '3', '~' };
  protected static final byte[] F12 = { 27, '[', '2', '4', '~' };

  /** 0 asks the host, 1 the user, 2 the password; 3 is connected. */
  protected int m_mode = 0;
  protected String m_host = "";
  protected String m_user = "";
  protected String m_password = "";
  /** What was typed since the last prompt. */
  protected String m_command = "";
  /** Cursor keys send the application sequences (switched by the remote side). */
  protected boolean m_applicationKeys = false;

  protected StyledText m_console;
  protected SshViewTab m_sshTab = this;

  protected Connection conn;
  protected Session sess;
  protected InputStream m_in;
  protected OutputStream m_out;
  protected SshListener m_listener;
  /** Output of the remote side not yet written into the console. */
  protected ConcurrentLinkedQueue<Byte> m_bytes = new ConcurrentLinkedQueue<Byte>();
  /** Decodes the remote output; bytes of a character not yet complete wait in m_pending. */
  private final CharsetDecoder m_decoder = Charset.defaultCharset().newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
  private byte[] m_pending = new byte[0];

  /** Offset in the console where the next output goes. */
  private int m_cursor = 0;
  private Color m_foreground = null;

  /**
   * @param site the site of the view holding the tab
   * @param parent the folder
   * @param style the tab style, e.g. SWT.CLOSE
   * @param position the index of the tab in the folder
   * @param title the tab text; null for the default
   * @param isActive whether the tab is selected and focused
   */
  public SshViewTab(IWorkbenchPartSite site, CTabFolder parent, int style, int position, String title, boolean isActive) {
    super(parent, style, position);
    setText(title == null ? SshViewFolder.NEW_SSH_TAB : title);
    setImage(BMUI.IMAGE_SSHs);

    m_console = new StyledText(parent, SWT.V_SCROLL | SWT.H_SCROLL);
    m_console.setFont(JFaceResources.getTextFont());
    m_console.addKeyListener(this);
    m_console.setText("Enter hostname: ");
    m_console.setSelection(m_console.getCharCount());
    setControl(m_console);

    if (isActive) {
      parent.setSelection(this);
      m_console.setFocus();
    }
  }

  /**
   * Opens the SSH shell on m_host with m_user and m_password and starts reading its output. The
   * host key must be the one ~/.ssh/known_hosts holds for m_host; a host not listed there shows
   * its key to the user, who accepts it (it is added to the file) before the password is sent.
   */
  public void connect() throws IOException {
    File knownHostsFile = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
    final KnownHosts knownHosts = new KnownHosts();
    if (knownHostsFile.exists())
      knownHosts.addHostkeys(knownHostsFile);
    conn = new Connection(m_host);
    String[] algorithms = knownHosts.getPreferredServerHostkeyAlgorithmOrder(m_host);
    if (algorithms != null)
      conn.setServerHostKeyAlgorithms(algorithms);
    ConnectionInfo info = conn.connect(new ServerHostKeyVerifier() {
      public boolean verifyServerHostKey(String hostname, int port, String algorithm, byte[] key) throws Exception {
        return knownHosts.verifyHostkey(hostname, algorithm, key) != KnownHosts.HOSTKEY_HAS_CHANGED;
      }
    });
    if (knownHosts.verifyHostkey(m_host, info.serverHostKeyAlgorithm, info.serverHostKey) == KnownHosts.HOSTKEY_IS_NEW) {
      if (!MessageDialog.openQuestion(m_console.getShell(), "Unknown host key", "Do you want to accept the host key (type " + info.serverHostKeyAlgorithm + ") from " + m_host + "?\n"
          + "Fingerprint: " + KnownHosts.createHexFingerprint(info.serverHostKeyAlgorithm, info.serverHostKey))) {
        conn.close();
        throw new IOException("Host key not accepted");
      }
      String[] hostnames = { KnownHosts.createHashedHostname(m_host) };
      knownHosts.addHostkey(hostnames, info.serverHostKeyAlgorithm, info.serverHostKey);
      try {
        KnownHosts.addHostkeyToFile(knownHostsFile, hostnames, info.serverHostKeyAlgorithm, info.serverHostKey);
      } catch (IOException e) {
        // not kept for the next connection, this one goes on
      }
    }
    if (!conn.authenticateWithPassword(m_user, m_password)) {
      conn.close();
      throw new IOException("Authentication failed");
    }
    try {
      sess = conn.openSession();
      sess.requestPTY("vt100", WIDTH, HEIGHT, 0, 0, null);
      sess.startShell();
    } catch (IOException e) {
      if (sess != null)
        sess.close();
      conn.close();
      throw e;
    }
    m_in = sess.getStdout();
    m_out = sess.getStdin();
    m_listener = new SshListener(m_in, m_bytes);
    m_listener.start();
  }

  /**
   * Handles a line typed at a prompt.
   */
  public void processCommand(String command) {
    switch (m_mode) {
      case 0: {
        m_host = command.trim();
        if (m_host.length() == 0) {
          m_console.append(NEWLINE + "Enter hostname: ");
        } else {
          m_mode = 1;
          m_console.append(NEWLINE + "User: ");
        }
        break;
      }
      case 1: {
        m_user = command.trim();
        m_mode = 2;
        m_console.append(NEWLINE + "Password: ");
        break;
      }
      case 2: {
        m_password = command;
        m_console.append(NEWLINE + "Connecting...");
        try {
          connect();
          m_sshTab.setText(m_user + "@" + m_host);
          m_mode = 3;
          m_console.setEditable(false);
          m_console.addFocusListener(this);
          m_console.addTraverseListener(this);
          m_console.setText("");
          m_cursor = 0;
        } catch (IOException e) {
          // connection failed, ask the host again
          m_mode = 0;
          m_console.setText("Error: " + e.getMessage() + "\n\n" + "Enter hostname: ");
        }
        break;
      }
      case 3: {
        try {
          m_out.write((command + CRLF).getBytes());
        } catch (IOException e) {
          dispose();
        }
        break;
      }
      default:
        ;
    }
    m_command = "";
    m_console.setSelection(m_console.getCharCount());
  }

  /**
   * Sends a key to the shell.
   */
  protected void ttyMode(KeyEvent e) {
    e.doit = false;
    byte[] seq = null;
    switch (e.keyCode) {
      case SWT.DEL: seq = delchar; break;
      case SWT.ARROW_UP: seq = m_applicationKeys ? arrow_up_APP : arrow_up; break;
      case SWT.ARROW_DOWN: seq = m_applicationKeys ? arrow_down_APP : arrow_down; break;
      case SWT.ARROW_LEFT: seq = m_applicationKeys ? arrow_left_APP : arrow_left; break;
      case SWT.ARROW_RIGHT: seq = m_applicationKeys ? arrow_right_APP : arrow_right; break;
      case SWT.PAGE_UP: seq = page_up; break;
      case SWT.PAGE_DOWN: seq = page_down; break;
      case SWT.HOME: seq = m_applicationKeys ? home_APP : home; break;
      case SWT.END: seq = m_applicationKeys ? end_APP : end; break;
      case SWT.INSERT: seq = insert; break;
      case SWT.F1: seq = F1; break;
      case SWT.F2: seq = F2; break;
      case SWT.F3: seq = F3; break;
      case SWT.F4: seq = F4; break;
      case SWT.F5: seq = F5; break;
      case SWT.F6: seq = F6; break;
      case SWT.F7: seq = F7; break;
      case SWT.F8: seq = F8; break;
      case SWT.F9: seq = F9; break;
      case SWT.F10: seq = F10; break;
      case SWT.F11: seq = F11; break;
      case SWT.F12: seq = F12; break;
      default:
        break;
    }
    try {
      if (seq != null)
        m_out.write(seq);
      else if (e.character > 0)
        m_out.write(e.character);
      m_out.flush();
    } catch (IOException e1) {
      dispose();
    }
  }

  /**
   * In the prompt modes the typed line is collected (the password shown as '*'); Enter hands it
   * to processCommand. When connected every key goes to ttyMode.
   */
  public void keyPressed(KeyEvent e) {
    if (m_mode > 2) {
      ttyMode(e);
      return;
    }
    m_console.setSelection(m_console.getCharCount());
    if (e.character == SWT.CR || e.character == SWT.LF) {
      e.doit = false;
      processCommand(m_command);
    } else if (e.character == SWT.BS) {
      if (m_command.length() == 0) {
        e.doit = false;
      } else {
        m_command = m_command.substring(0, m_command.length() - 1);
      }
    } else if (e.character >= ' ') {
      m_command += e.character;
      if (m_mode == 2) {
        e.doit = false;
        m_console.append("*");
        m_console.setSelection(m_console.getCharCount());
      }
    } else {
      e.doit = false;
    }
  }

  public void keyReleased(KeyEvent e) {
  }

  /**
   * While connected, Tab and the other traversal keys go to the shell.
   */
  public void keyTraversed(TraverseEvent e) {
    if (m_mode > 2)
      e.doit = false;
  }

  public void focusGained(FocusEvent e) {
    if (m_mode > 2 && m_cursor <= m_console.getCharCount())
      m_console.setCaretOffset(m_cursor);
  }

  public void focusLost(FocusEvent e) {
  }

  /**
   * Closes the shell and the connection, then the tab.
   */
  public void dispose() {
    if (m_listener != null)
      m_listener.m_input = null;
    try {
      if (m_in != null)
        m_in.close();
    } catch (Throwable e) {
    }
    try {
      if (m_out != null)
        m_out.close();
    } catch (Throwable e) {
    }
    if (sess != null)
      sess.close();
    if (conn != null)
      conn.close();
    if (m_console != null && !m_console.isDisposed())
      m_console.dispose();
    if (!isDisposed())
      super.dispose();
  }

  /**
   * Reads the shell output into the queue and schedules an Update for it.
   */
  protected class SshListener extends Thread {

    protected InputStream m_input;
    protected ConcurrentLinkedQueue<Byte> m_parentBytes;

    public SshListener(InputStream in, ConcurrentLinkedQueue<Byte> bytes) {
      super("SshListener " + m_host);
      setDaemon(true);
      m_input = in;
      m_parentBytes = bytes;
    }

    public void run() {
      try {
        byte[] arr = new byte[65536];
        int chars;
        while (m_input != null && (chars = m_input.read(arr)) != -1) {
          for (int i = 0; i < chars; i++)
            m_parentBytes.add(arr[i]);
          // more is waiting: collect up to two screens before drawing
          if (m_input.available() != 0 && m_parentBytes.size() <= WIDTH * HEIGHT * 2)
            continue;
          Repository.getUIJobManager().schedule(new Update(m_parentBytes.size()));
        }
      } catch (Throwable e) {
        // the shell or the tab was closed
      }
    }
  }

  /**
   * Writes the queued output into the console: text overwrites from the cursor, CR, LF, BS and
   * TAB move it, ESC sequences set the colour (SGR), erase (EL, ED) and the cursor key mode; other
   * sequences are dropped. One Update per tab waits in the queue at a time.
   */
  protected class Update extends UIJob {

    private int m_expected;

    /**
     * @param expected the number of bytes waiting when the update was made
     */
    public Update(int expected) {
      super("SshViewTab.Update " + System.identityHashCode(SshViewTab.this));
      m_expected = expected;
    }

    public IStatus runInUIThread(IProgressMonitor monitor) {
      if (m_console == null || m_console.isDisposed())
        return Status.CANCEL_STATUS;
      ByteArrayOutputStream buf = new ByteArrayOutputStream(m_expected);
      buf.write(m_pending, 0, m_pending.length);
      Byte b;
      while ((b = m_bytes.poll()) != null)
        buf.write(b);
      ByteBuffer in = ByteBuffer.wrap(buf.toByteArray());
      CharBuffer out = CharBuffer.allocate((int) (in.remaining() * m_decoder.maxCharsPerByte()) + 1);
      m_decoder.decode(in, out, false);
      m_pending = new byte[in.remaining()];
      in.get(m_pending);
      out.flip();
      String s = out.toString();
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        if (c >= ' ' && c != 127) {
          text.append(c);
          continue;
        }
        write(text);
        switch (c) {
          case '\r':
            m_cursor = lineStart();
            break;
          case '\n':
            int next = lineEnd();
            if (next == m_console.getCharCount())
              m_console.replaceTextRange(next, 0, NEWLINE);
            m_cursor = next + 1;
            break;
          case '\b':
            if (m_cursor > lineStart())
              m_cursor--;
            break;
          case '\t':
            text.append("        ".substring((m_cursor - lineStart()) % 8));
            break;
          case 27:
            i = escape(s, i + 1);
            break;
          default:
            break;
        }
      }
      write(text);
      trim();
      m_console.setCaretOffset(m_cursor);
      m_console.showSelection();
      return Status.OK_STATUS;
    }

    private int lineStart() {
      return m_console.getOffsetAtLine(m_console.getLineAtOffset(m_cursor));
    }

    private int lineEnd() {
      int line = m_console.getLineAtOffset(m_cursor);
      return m_console.getOffsetAtLine(line) + m_console.getLine(line).length();
    }

    /**
     * Overwrites the line from the cursor with the text (extending the line where needed).
     */
    private void write(StringBuilder text) {
      if (text.length() == 0)
        return;
      int replace = Math.min(text.length(), lineEnd() - m_cursor);
      m_console.replaceTextRange(m_cursor, replace, text.toString());
      if (m_foreground != null)
        m_console.setStyleRange(new StyleRange(m_cursor, text.length(), m_foreground, null));
      m_cursor += text.length();
      text.setLength(0);
    }

    /**
     * Handles the sequence after an ESC at index i; returns the index of its last character.
     */
    private int escape(String s, int i) {
      if (i >= s.length())
        return i;
      char c = s.charAt(i);
      if (c == ']') {
        // operating system command, ends with BEL or ESC \
        while (i < s.length() && s.charAt(i) != 7 && !(s.charAt(i) == 27 && i + 1 < s.length() && s.charAt(++i) == '\\'))
          i++;
        return i;
      }
      if (c != '[')
        return i;
      int start = ++i;
      while (i < s.length() && (s.charAt(i) < '@' || s.charAt(i) > '~'))
        i++;
      if (i >= s.length())
        return i;
      String params = s.substring(start, i);
      switch (s.charAt(i)) {
        case 'm':
          for (String p : params.split(";")) {
            int code = p.length() == 0 ? 0 : parse(p);
            if (code == 0 || code == 39)
              m_foreground = null;
            else if (code >= 30 && code <= 37)
              m_foreground = Display.getDefault().getSystemColor(ANSI_COLORS[code - 30]);
          }
          break;
        case 'K':
          int from = params.equals("2") ? lineStart() : m_cursor;
          m_console.replaceTextRange(from, lineEnd() - from, "");
          m_cursor = Math.min(m_cursor, lineEnd());
          break;
        case 'J':
          if (params.equals("2")) {
            m_console.setText("");
            m_cursor = 0;
          } else {
            m_console.replaceTextRange(m_cursor, m_console.getCharCount() - m_cursor, "");
          }
          break;
        case 'h':
        case 'l':
          if (params.equals("?1"))
            m_applicationKeys = s.charAt(i) == 'h';
          break;
        default:
          break;
      }
      return i;
    }

    private int parse(String p) {
      try {
        return Integer.parseInt(p);
      } catch (NumberFormatException e) {
        return -1;
      }
    }

    /**
     * Drops the oldest lines beyond MAXLINES.
     */
    private void trim() {
      int lines = m_console.getLineCount();
      if (lines > MAXLINES) {
        int cut = m_console.getOffsetAtLine(lines - MAXLINES);
        m_console.replaceTextRange(0, cut, "");
        m_cursor -= cut;
      }
    }
  }

  private static final int[] ANSI_COLORS = { SWT.COLOR_BLACK, SWT.COLOR_RED, SWT.COLOR_DARK_GREEN, SWT.COLOR_DARK_YELLOW, SWT.COLOR_BLUE, SWT.COLOR_MAGENTA, SWT.COLOR_DARK_CYAN, SWT.COLOR_GRAY };
}
