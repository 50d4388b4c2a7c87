/*
 * Fetches the identifiers the server reports as closed and returns them in arrival order, each
 * mapped to a one-character state. The registered post-process callback receives the finished
 * command through the ServerClient framework.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.log.RTLogger;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
* Returns a list of incidents closed in Service Center since the last request
* 
* ACS Verb: GETUPDATEDELETED
*/
public class ScGetClosedIndicationIDsUPD extends ServerClient {

  /**
   * 
   * @param auth authentication details
   * @param eventProcessor callback when incidents
   * are closed
   */
  public ScGetClosedIndicationIDsUPD(IServerAuth auth, ICmdPostProcess eventProcessor) {
    super(auth);
    setCommand("GETUPDATEDELETED");
    addCmdPostProcess(eventProcessor);
  }

  public Map<String, Character> getResultObject() {
    return (Map<String, Character>)m_result;
  }

  protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
    os.writeUTF(m_command);
    Map<String, Character> map = new LinkedHashMap<String, Character>();
    // Each entry is preceded by a true flag; a false flag ends the list.
    while (is.readBoolean()) {
      String s = is.readUTF();
      try {
        // The first 36 characters form the id and the 37th, if present, is the state, defaulting
        // to 'A'; a string shorter than 36 characters is logged and skipped.
        String id = s.substring(0, 36);
        char state = 'A';
        try {
          state = s.charAt(36);
        } catch (Throwable e) {}
        // A duplicate id overwrites the earlier state but keeps its original position in the
        // LinkedHashMap.
        map.put(id, state);
      } catch (Throwable e) {
        RTLogger.print(5, e.getMessage() + "");
      }
    }
    // A trailing string follows the list and is read only to keep the stream aligned.
    is.readUTF();
    isOKFinished = true;
    m_result = map;
  }
}
