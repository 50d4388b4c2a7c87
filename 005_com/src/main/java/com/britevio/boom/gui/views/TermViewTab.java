/*
 * Provides a console tab that reuses the key handling and screen queue inherited from
 * `SshViewTab`, but talks to the server over a plain or TLS socket instead of SSH. In mode 0,
 * `processCommand` takes the typed hostname and calls `connect`. `connect` runs
 * `establishServerSocket` (login handshake, then an action request naming the host) and starts
 * `TermListener`; on success the tab switches to mode 3. In mode 3, typed lines and keys are
 * written straight to the socket output. `TermListener` reads the socket on its own thread, feeds
 * the shared byte queue and schedules `Update` jobs; `dispose` closes the streams and the socket.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.engine.TlsUtils;
import com.britevio.boom.exception.ConnectionException;
import com.britevio.log.RTLogger;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.ui.IWorkbenchPartSite;

public class TermViewTab extends SshViewTab {

  /**
   * Socket and framed streams used for the handshake; they are replaced by TLS-wrapped versions
   * when TLS is active.
   */
  protected Socket m_sock;

  protected SDataInputStream m_is;

  protected SDataOutputStream m_os;

  public TermViewTab(IWorkbenchPartSite siteV, CTabFolder parent, int style, int position,
      String title, boolean isActive) {
    // The `title` argument is not passed on; the tab title is "Console".
    super(siteV, parent, style, position, "Console", isActive);

  }

  @Override
  public void connect() throws IOException {

    try {
      // The socket must be set up first so `m_in` exists before the listener starts reading it.
      // Any failure is rethrown as an `IOException`, which `processCommand` catches to return to
      // the hostname prompt.
      establishServerSocket();
      m_listener = new TermListener(m_in, m_bytes);
      m_listener.start();
    } catch (Exception e) {

      try {
        m_sock.close();
        m_is.close();
      } catch (Throwable e1) {
      }
      throw new IOException(e.getMessage(), e);
    }

  }

  @Override
  public void processCommand(String command) {

    // Mode 0 waits for a hostname and mode 3 is connected; any other mode ignores the command.
    switch (m_mode) {
      case 0: {
        // we store the command
        m_host = command.trim();
        // no user and password needed

        m_user = "";
        m_password = "";
        m_console.insert(m_console.getLineDelimiter() + "Connecting...");
        m_console.setSelection(m_console.getCharCount());
        try {
          this.connect();
          m_sshTab.setText(m_host + " (console)");
          // Once connected, the console is no longer editable and keys are routed through the
          // focus and traverse listeners.
          m_mode = 3;
          m_console.setEditable(false);
          m_console.addFocusListener(this);
          m_console.addTraverseListener(this);
          m_console.setText(NEWLINE);
          m_console.setSelection(0);
        } catch (IOException e) {
          // connection failed, reset to hostname ask mode
          m_mode = 0;
          // On failure the console text is replaced by the error and a new hostname prompt.
          m_console.setText("Error: " + e.getMessage() + "\n\n" + "Enter hostname: ");
          m_console.setSelection(m_console.getCharCount());

        }
        break;
      }
      case 3: {

        try {
          // Each line goes out with CRLF appended, encoded with the platform default charset.
          String full = command + CRLF;

          m_out.write(full.getBytes());

        } catch (IOException e) {
          e.printStackTrace();
        }
        break;
      }
      default:
        ;
    }

    // Cleared after every call, whatever the mode.
    m_command = "";

  }

  @Override
  protected void ttyMode(KeyEvent e) {
    /*
     * ctrl: 262144 hex: 00040000 alt: 65536 hex: 00010000 shift:
     * 131072 hex: 00020000
     */
    try {

      // Stops SWT from inserting the key locally. Only characters echoed through `m_bytes` and
      // `Update` appear in the console, and any write failure disposes the tab.
      e.doit = false;

      switch (e.keyCode) {
        case SWT.SHIFT:
        case SWT.ALT:
        case SWT.CTRL:
        case SWT.F13:
        case SWT.F14:
        case SWT.F15:
          // a single modifier without character combination, or F13-F15
          break;
        case 68:
        case 100: {
          // 68 and 100 are the codes of 'D' and 'd'. With this state mask alone, the control
          // character is sent, and after a one-second pause every stream, the session and the
          // connection are closed, ignoring errors. Otherwise 'd' is sent and echoed like any
          // other character.
          if (e.stateMask == 262144) // STRG + D
          {

            m_out.write(e.character);

            try {
              Thread.sleep(1000);
            } catch (Throwable e1) {
            }
            try {
              m_in.close();
            } catch (Throwable e1) {
            }
            try {
              m_out.close();
            } catch (Throwable e1) {
            }
            try {
              sess.close();
            } catch (Throwable e1) {
            }
            try {
              conn.close();
            } catch (Throwable e1) {
            }
            m_in = null;

            setText(getText() + "(terminated)");
          } else {
            m_out.write(e.character);
            m_bytes.add(new Byte((byte) e.character));

            Update u = new Update(1);
            u.run();
          }
        }
          break;
        case SWT.DEL:
          m_out.write(delchar);
          break;

        case SWT.CR: {
          // Enter sends CR then LF and queues both for the local echo.
          m_out.write(e.character);
          m_out.write('\n');
          m_bytes.add(new Byte((byte) 13));
          m_bytes.add(new Byte((byte) 10));
        }
          break;
        case SWT.ARROW_UP:
          // In application-keys mode the arrow, Home and End keys send the alternate sequences.
          if (m_applicationKeys)
            m_out.write(arrow_up_APP);
          else
            m_out.write(arrow_up);
          break;
        case SWT.ARROW_DOWN:
          if (m_applicationKeys)
            m_out.write(arrow_down_APP);
          else
            m_out.write(arrow_down);
          break;
        case SWT.ARROW_LEFT:
          if (m_applicationKeys)
            m_out.write(arrow_left_APP);
          else
            m_out.write(arrow_left);
          break;
        case SWT.ARROW_RIGHT:
          if (m_applicationKeys)
            m_out.write(arrow_right_APP);
          else
            m_out.write(arrow_right);
          break;
        case SWT.PAGE_UP:
          m_out.write(page_up);
          break;
        case SWT.PAGE_DOWN:
          m_out.write(page_down);
          break;
        case SWT.HOME:
          if (m_applicationKeys)
            m_out.write(home_APP);
          else
            m_out.write(home);
          break;
        case SWT.END:
          if (m_applicationKeys)
            m_out.write(end_APP);
          else
            m_out.write(end);
          break;
        case SWT.INSERT:
          m_out.write(insert);
          break;
        case SWT.F1:
          m_out.write(F1);
          break;
        case SWT.F2:
          m_out.write(F2);
          break;
        case SWT.F3:
          m_out.write(F3);
          break;
        case SWT.F4:
          m_out.write(F4);
          break;
        case SWT.F5:
          m_out.write(F5);
          break;
        case SWT.F6:
          m_out.write(F6);
          break;
        case SWT.F7:
          m_out.write(F7);
          break;
        case SWT.F8:
          m_out.write(F8);
          break;
        case SWT.F9:
          m_out.write(F9);
          break;
        case SWT.F10:
          m_out.write(F10);
          break;
        case SWT.F11:
          m_out.write(F11);
          break;
        case SWT.F12:
          m_out.write(F12);
          break;
        default:
          // Keys with no character value are ignored.
          if (e.character > 0) {
            m_out.write(e.character);
            m_bytes.add(new Byte((byte) e.character));

            Update u = new Update(1);
            u.run();

          }
          break;
      }
    } catch (IOException e1) {
      dispose();
    }

  }

  @Override
  public void keyReleased(KeyEvent e) {
    // In connected modes (above 2), a key released with only the ctrl mask set sends its
    // character; write failures are ignored. The event is suppressed in every case.
    if (m_mode > 2) {
      if (e.character > 0 && e.stateMask == 262144) { // CTRL
        try {
          m_out.write(e.character);
        } catch (IOException e1) {

        }
      }
      e.doit = false;
      return;
    }
    e.doit = false;

  }

  public void establishServerSocket() throws Exception {
    m_sock = null;
    m_is = null;
    m_os = null;
    // connect to server
    m_sock = new Socket();

    // Binding to null picks an ephemeral local port and address.
    m_sock.bind(null);

    // Reads time out after 300000 ms and the connect after 10000 ms. Nagle is disabled so each
    // keystroke goes out at once, and closing lingers for up to 1 second.
    m_sock.setSoTimeout(300000);
    m_sock.setTcpNoDelay(true);
    m_sock.setSoLinger(true, 1);
    m_sock.connect(new InetSocketAddress(BMUI.localhost, BMUI.port.intValue()), 10000);

    m_is = new SDataInputStream(m_sock.getInputStream());
    m_os = new SDataOutputStream(m_sock.getOutputStream(), ServerClient
        .getDetectedServerProtocolVersion().intValue());

    // The TLS upgrade returns a new socket, so both streams are rebuilt on it and keep the
    // protocol version of the first output stream.
    if (BMUI.m_activateTls) {
      m_sock = TlsUtils.upgradeToTLS(m_sock);
      m_is = new SDataInputStream(m_sock.getInputStream());
      m_os = new SDataOutputStream(m_sock.getOutputStream(), m_os.getVersion());
    }

    // The first UTF string is the server's question. The result is 0 after a completed login or an
    // unrecognised question, and 7 when the login is still valid.
    String str = m_is.readUTF();
    int res = processServerQuestion(str, m_os, m_is);

    if (res == 0 || res == 7) {
      // After the four-field action request, `m_in` and `m_out` take the raw socket streams, so
      // terminal traffic bypasses the framed streams.
      m_os.writeUTF("ACTION");
      m_os.writeUTF("@@SHT " + m_host);
      m_os.writeUTF("BOOM_SERVER");
      m_os.writeInt(300000);
      m_in = m_sock.getInputStream();
      m_out = m_sock.getOutputStream();

    }
  }

  public int processServerQuestion(String question, SDataOutputStream os, SDataInputStream is)
      throws IOException, ConnectionException {
    int res = 0;
    if (question.equalsIgnoreCase("login")) {

      // Sends the user and session id joined by a separator character. The server must answer
      // "password" and, after the password is sent, "OK"; any other answer becomes the exception
      // message.
      os.writeUTF(Repository.m_user + (char) 0x25ba + Repository.m_sessionUUID);
      // check if next token is "password"
      String nextToken = is.readUTF();
      if (!nextToken.equalsIgnoreCase("password")) {
        throw new ConnectionException("login name unknown");
      }
      // send password
      os.writeUTF(Repository.m_pass);

      // read result
      String response = is.readUTF();
      if (!response.equals("OK")) {
        throw new ConnectionException(response);
      }
    } else if (question.equalsIgnoreCase("valid")) {
      RTLogger.print(2, "Login is still valid");
      res = 7;
    }
    return res;
  }

  /**
   * Writes a zero byte before closing the output, then closes the input and the socket. Each step
   * has its own try, so a failure or a still-null field does not stop the rest.
   */
  public void dispose() {
    super.dispose();
    try {
      m_os.write(0);
      m_os.close();
    } catch (Throwable e) {

    }
    try {
      m_is.close();
    } catch (Throwable e) {

    }
    try {
      m_sock.close();
    } catch (Throwable e) {

    }

  }

  public class TermListener extends SshListener {

    public TermListener(InputStream in, ConcurrentLinkedQueue<Byte> bytes) {
      super(in, bytes);
    }

    /**
     * Loops while `m_input` is non-null, reading up to 65536 bytes at a time, and returns at end
     * of stream; any exception ends the thread silently.
     */
    public void run() {

      try {
        byte[] arr = new byte[65536];
        int screen = 112 * HEIGHT;
        byte prev = (byte) -1;
        while (m_input != null) {
          int chars = -1;
          if ((chars = m_input.read(arr)) > 0) {
            // add the characters to the parent queue
            for (int i = 0; i < chars; i++) {
              // A CR is inserted before each LF not preceded by one. Because `prev` carries across
              // reads, a CRLF split over two reads gets no extra CR. For example, "a\nb\r\n" is
              // queued as a, \r, \n, b, \r, \n.
              if (arr[i] == '\n') {
                if (prev != '\r') {
                  // add the terminal specific CR
                  m_parentBytes.add(new Byte((byte) '\r'));
                }
              }
              prev = arr[i];
              m_parentBytes.add(arr[i]);
            }

            // While more input is already available and the queue holds at most twice `screen`
            // bytes, reading continues, so a burst of output triggers a single `Update`.
            if ((m_input.available() != 0 && m_parentBytes.size() <= (screen * 2))) {
              continue;

            }

            // The update is sized to the whole queue and runs through the UI job manager rather
            // than on this thread.
            Update upd = new Update(m_parentBytes.size());
            Repository.getUIJobManager().schedule(upd);
          } else if (chars == -1)
            return;
        }

      } catch (Throwable e) {

      }

    }
  }
}
