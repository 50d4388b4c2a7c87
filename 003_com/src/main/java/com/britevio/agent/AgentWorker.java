package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.shared.BM;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.FileSyncUtils;
import com.britevio.shared.utils.StrUtils;
import com.dalsano.SocketUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;

/**
 * Agent side of the requests the server sends: heartbeat sessions, deployments, remote commands
 * and file transfers. Each request starts with one command byte:
 * '{' / '}' session start and end, '7' agent details, '1' ping, 'L' / 'O' data the agent pushes,
 * 'A' remote action, 'C' service command or file transfer, 'P' deployed policies, 'Y' restart,
 * 'B' deployment of files, 'U' undeployment of policies, 'E' an indication line. A string instead
 * of a command byte is the server's "*" pull of the send buffers.
 */
public class AgentWorker implements Runnable {

  private final Socket m_socket;
  private final AgentEngine m_agent = AgentEngine.getInstance();
  private final AgentActionExecutor m_executor = new AgentActionExecutor();

  /**
   * @param socket accepted connection, or null when the streams come from the agent's own
   * heartbeat; the hosts were checked by the listener already
   */
  public AgentWorker(Socket socket, Map<String, String> hosts) {
    m_socket = socket;
  }

  @Override
  public void run() {
    SDataInputStream in = null;
    SDataOutputStream out = null;
    try {
      in = new SDataInputStream(m_socket.getInputStream());
      out = new SDataOutputStream(m_socket.getOutputStream(), m_agent.getProtocolVersion());
      // A server heartbeat is a session of requests between '{' and '}'; the other clients send
      // one request and close.
      while (processIncomingData(out, in) != '}') {
      }
    } catch (Throwable e) {
      RTLogger.print(4, "AgentWorker: " + e.getMessage());
      RTLogger.print(6, "AgentWorker", e);
    } finally {
      SocketUtils.closeSocketServerSide(m_socket, out, in);
    }
  }

  /**
   * Handles one request. Returns its command byte, '}' at the end of the stream.
   */
  public char processIncomingData(SDataOutputStream out, SDataInputStream in) throws IOException {
    int ch = in.read();
    if (ch == -1) {
      return '}';
    }
    RTLogger.print(6, "AgentWorker cmd: " + (char) ch);
    switch (ch) {
      case '{':
      case '}':
        break;
      case '7':
        HB.pendingRequest(out);
        break;
      case '1':
        processPing(out);
        break;
      case 'L':
        out.write(m_agent.getAgentOutageRepository().needToSend() ? 'T' : 'F');
        break;
      case 'O':
        processOutages(out, in);
        break;
      case 'A':
        processRemoteAction(out, in);
        break;
      case 'C':
        processCommand(out, in);
        break;
      case 'P':
        sendPolicies(out);
        break;
      case 'Y':
        out.flush();
        m_agent.restart();
        break;
      case 'B':
        processDeployment(out, in);
        break;
      case 'U':
        processUndeployment(out, in);
        break;
      case 'E':
        // One indication line (TrapReceiver) without terminator, its text (t=) last: what the
        // sender writes before it waits for the answer. While the bytes read give no message or
        // end inside quotes, those that follow within a second belong to the line.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        Message m = null;
        int timeout = m_socket.getSoTimeout();
        m_socket.setSoTimeout(1000);
        try {
          do {
            byte[] part = new byte[Math.max(1, in.available())];
            in.readFully(part);
            line.write(part);
          } while (in.available() > 0 || (m = new MsgParser().parseMesssage(line.toString())) == null
              || line.toString().replace("\\\\", "").replace("\\\"", "").chars().filter(c -> c == '"').count() % 2 != 0);
        } catch (SocketTimeoutException e) {
          // nothing more came: the sender waits for the answer
        } finally {
          m_socket.setSoTimeout(timeout);
        }
        if (m != null) {
          m_agent.getMsgSubmitter().submit(m);
        }
        out.write(m != null ? 'T' : 'F');
        break;
      case 0:
      case 0xFF:
        // The first byte of a string: version 1 strings start with a length below 2^24, later
        // versions with a negative marker. The byte read is put back before reading the string.
        String pull = new SDataInputStream(new SequenceInputStream(
            new ByteArrayInputStream(new byte[]{(byte) ch}), in.getInputStream())).readUTF();
        if ("*".equals(pull)) {
          sendBuffers(out, in);
        }
        break;
      default:
        throw new IOException("Unsupported request: " + ch);
    }
    out.flush();
    return (char) ch;
  }

  /**
   * Answers alive, with '2' (protocol 1) or '6' (protocol 2) when queued data wait to be pulled.
   */
  private void processPing(SDataOutputStream out) throws IOException {
    m_agent.setLastTimeOnline();
    boolean pending = m_agent.pendingUpdates();
    if (m_agent.getProtocolVersion() == 1) {
      out.write(pending ? '2' : '0');
    } else {
      out.write(pending ? '6' : '5');
    }
  }

  /**
   * The server's pull: monitor values, messages, finished alerts and perf records, each as one
   * block that the server confirms.
   */
  private void sendBuffers(SDataOutputStream out, SDataInputStream in) {
    SClient client = new SClient(m_socket, in, out);
    try {
      m_agent.getMonitorQueue().sendBlock(client);
      m_agent.getMessageQueue().sendBlock(client);
      m_agent.getFAQueue().sendBlock(client);
      m_agent.getPerfQueue().sendBlock(client);
    } catch (Exception e) {
      RTLogger.print(2, "Sending data to the server failed: " + e.getMessage());
    }
  }

  /**
   * Each outage block is announced with true; false ends the data.
   */
  private void processOutages(SDataOutputStream out, SDataInputStream in) throws IOException {
    AgentOutageSendTask outages = m_agent.getAgentOutageRepository();
    out.write('T');
    if (outages.needToSendStartOutages()) {
      out.writeBoolean(true);
      outages.sendStartOutages(out, in);
    }
    if (outages.needToSendFinishOutages()) {
      out.writeBoolean(true);
      outages.sendFinishOutages(out, in);
    }
    out.writeBoolean(false);
  }

  /**
   * "BOOM_AGENT <command> ..." runs an agent command, "IAction <class> ..." a Java action, anything
   * else a command line. The result code and output go back.
   */
  private void processRemoteAction(SDataOutputStream out, SDataInputStream in) throws IOException {
    String cmd = in.readUTF();
    int seconds = in.readInt();
    RTLogger.print(3, "Remote action: " + cmd);
    String[] cmdArr = new StrUtils().processQuoted(cmd);
    String first = cmdArr.length > 0 ? cmdArr[0] : "";
    if ("BOOM_AGENT".equals(first)) {
      m_executor.processAgentActions(out, cmdArr, seconds);
    } else if ("IAction".equals(first)) {
      m_executor.processJavaAction(out, cmdArr, seconds);
    } else {
      m_executor.processExecAction(out, cmd, seconds);
    }
  }

  /**
   * GETFILE= sends the file (length -1 when missing), PUTFILE= stores it and answers 0; the other
   * commands answer 'T' or 'F', GETHASH= with the digest first.
   */
  private void processCommand(SDataOutputStream out, SDataInputStream in) throws IOException {
    String cmd = in.readUTF();
    RTLogger.print(3, "Service command: " + cmd);
    if (cmd.startsWith("GETFILE=")) {
      File f = new File(cmd.substring(8));
      if (!f.isFile()) {
        out.writeLong(-1);
      } else {
        out.writeLong(f.length());
        try (FileInputStream fis = new FileInputStream(f)) {
          out.writeFile(fis);
        }
      }
    } else if (cmd.startsWith("PUTFILE=")) {
      out.write(in.readFile(cmd.substring(8)) ? 0 : 1);
    } else {
      String result = null;
      try {
        result = processServiceCommand(cmd);
      } catch (Exception e) {
        RTLogger.print(2, "Service command failed: " + cmd, e);
      }
      if (cmd.startsWith("GETHASH=")) {
        out.writeUTF(result == null ? "" : result);
      }
      out.write(result != null ? 'T' : 'F');
    }
  }

  /**
   * The server's service commands: SETID=id, ENABLE, DISABLE and GETHASH=dir (a folder of the agent
   * directory). Returns the output, "" for the commands without one.
   */
  public static String processServiceCommand(String cmd) throws Exception {
    AgentEngine agent = AgentEngine.getInstance();
    if (cmd.startsWith("SETID=")) {
      agent.setID(cmd.substring(6));
    } else if (cmd.equals("ENABLE")) {
      agent.setDisabled(false);
    } else if (cmd.equals("DISABLE")) {
      agent.setDisabled(true);
    } else if (cmd.startsWith("GETHASH=")) {
      return FileSyncUtils.getDigest(new File(agent.DIR_MAIN, cmd.substring(8)));
    } else {
      throw new IllegalArgumentException("Unknown command: " + cmd);
    }
    return "";
  }

  private void sendPolicies(SDataOutputStream out) throws IOException {
    PolicyRepository repository = m_agent.getPolicyRepository();
    Set<String> monitors = repository.getAssignedMonitors();
    out.writeUTF("mon");
    out.writeInt(monitors.size());
    for (String name : monitors) {
      Policy p = repository.getPolicy(name);
      out.writeUTF(name);
      out.writeUTF(p == null ? "" : p.getVersion());
    }
    Set<String> messages = repository.getAssignedMessages();
    out.writeUTF("msg");
    out.writeInt(messages.size());
    for (String name : messages) {
      MsgPolicy p = repository.getMsgPolicy(name);
      out.writeUTF(name);
      out.writeUTF(p == null ? "" : p.getVersion());
    }
  }

  /**
   * Files arrive with the server's deploy type: "POLICY" (.mon.xml / .msg.xml), "PKG" and "UPKG"
   * (package zip named name_version), "AGENT" (the agent jar, taken in by a restart once the batch
   * is confirmed). Each file is confirmed with an int, the batch with 'T'.
   */
  private void processDeployment(SDataOutputStream out, SDataInputStream in) throws IOException {
    int count = in.readInt();
    Path deployDir = Paths.get(m_agent.DIR_MAIN, "deployment");
    Files.createDirectories(deployDir);
    DeploymentHelper helper = m_agent.getDeploymentHelper();
    waitForDeploymentSlot(helper);
    boolean reloadClasses = false;
    boolean updateAgent = false;
    try {
      for (int i = 0; i < count; i++) {
        String type = in.readUTF();
        String fileName = Paths.get(in.readUTF().replace('\\', '/')).getFileName().toString();
        Path file = deployDir.resolve(fileName);
        in.readFile(file.toString());
        out.writeInt(i);
        RTLogger.print(2, "Deployment received: " + type + " " + fileName);
        try {
          switch (type) {
            case "POLICY":
              Path target = Paths.get(m_agent.DIR_POLICIES, fileName);
              Files.move(file, target, StandardCopyOption.REPLACE_EXISTING);
              m_agent.getPolicyRepository().updatePolicy(target.toFile());
              break;
            case "PKG":
              reloadClasses = helper.deployBinaries(file.toFile(), fileName.substring(0, fileName.lastIndexOf('_'))) || reloadClasses;
              break;
            case "UPKG":
              helper.undeployBinary(file.toFile(), fileName.substring(0, fileName.lastIndexOf('_')));
              break;
            case "AGENT":
              Files.move(file, Paths.get(BM.PRODUCT_lowercase + "_agent.jar.tmp"), StandardCopyOption.REPLACE_EXISTING);
              updateAgent = true;
              break;
            default:
              RTLogger.print(2, "Unsupported deployment type: " + type);
          }
        } catch (Exception e) {
          m_agent.sendInternalMessageDupl("Deployment of " + fileName + " failed. " + e.getMessage(), 4, "DEPLOY", fileName);
        } finally {
          Files.deleteIfExists(file);
        }
      }
      if (reloadClasses) {
        m_agent.loadJars();
        m_agent.getPolicyRepository().reRegisterJavaMonitors();
      }
      out.write('T');
      out.flush();
    } finally {
      helper.finishDeployment();
    }
    if (updateAgent) {
      m_agent.restart();
    }
  }

  /**
   * "mon" with a count and the monitor policy names, then "msg" with the message policy names.
   */
  private void processUndeployment(SDataOutputStream out, SDataInputStream in) throws IOException {
    DeploymentHelper helper = m_agent.getDeploymentHelper();
    waitForDeploymentSlot(helper);
    try {
      PolicyRepository repository = m_agent.getPolicyRepository();
      in.readUTF();
      int count = in.readInt();
      for (int i = 0; i < count; i++) {
        repository.removePolicy(in.readUTF());
      }
      in.readUTF();
      count = in.readInt();
      for (int i = 0; i < count; i++) {
        repository.removeMsgPolicy(in.readUTF());
      }
    } finally {
      helper.finishDeployment();
    }
    out.write('T');
  }

  private static void waitForDeploymentSlot(DeploymentHelper helper) {
    while (!helper.startDeployment()) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
