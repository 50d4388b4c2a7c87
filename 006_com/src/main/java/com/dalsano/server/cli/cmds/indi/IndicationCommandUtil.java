/*
 * Shared request logic for the indication commands. processIndication normalizes an ID list, maps
 * indication command names to message commands, writes the command and IDs, and reads back a text
 * and a status. processOwnDisownIndication first runs a user lookup over the same streams, then
 * writes command, user, ID count and IDs, and reads one status. Both return 0 on success and -99
 * otherwise, reporting failures as output text.
 */
package com.dalsano.server.cli.cmds.indi;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.auth.ScGetUsers;
import com.britevio.shared.User;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.server.cli.cmds.CommandResult;

import java.util.List;

public class IndicationCommandUtil {

    public static final String CMD_ACKNOWLEDGEMSG = "ACKN_MSG";
    public static final String CMD_CLOSEMSGS = "CLOSE_MSG";
    public static final String CMD_ARCHIVEMSG = "ARCH_MSG";
    public static final String CMD_DELETEMSG = "DELETE_MSG";

    public static final String CMD_CLOSEINDI = "CLOSE_INDI";
    public static final String CMD_ARCHIVEINDI = "ARCH_INDI";
    public static final String CMD_DELETEINDI = "DELETE_INDI";
	
	public static CommandResult processIndication(SDataInputStream is, SDataOutputStream os, String command, String indicationIDs) {
		int res = 0;
		String output = "";
        try {
			// Empty input returns before any stream traffic. Each run of characters other than
			// letters, digits, underscores and hyphens then becomes one comma, so "a1; b2  c3" is
			// sent as "a1,b2,c3".
			if(indicationIDs == null || indicationIDs.length() == 0) {
				return new CommandResult("Indication IDs must be specified. Use -cc \"ID1,ID2,...\"", -99);
			}
			// replace any separator characters with a comma
			indicationIDs = indicationIDs.replaceAll("[^\\w\\-]+", ",");
			
			// map indication commands to message commands
            if(CMD_CLOSEMSGS.equalsIgnoreCase(command) || CMD_CLOSEINDI.equalsIgnoreCase(command))
                command = CMD_ACKNOWLEDGEMSG;
            // CLOSE_MSG and CLOSE_INDI have already become ACKN_MSG. ARCH_INDI and DELETE_INDI are
            // mapped here, matching ignoring case, and any other command is sent unchanged.
            if(CMD_ARCHIVEINDI.equalsIgnoreCase(command))
                command = CMD_ARCHIVEMSG;
            if(CMD_DELETEINDI.equalsIgnoreCase(command))
                command = CMD_DELETEMSG;
            
            os.writeUTF(command);	      
            os.writeUTF(indicationIDs);
            // The reply is read as text first, then status. Only "T" counts as success, and the
            // text is returned either way.
            String text = is.readUTF();
            String status = is.readUTF();
            if("T".equals(status)) {
                output = text;
            }
            else {
				output = text;
				res = -99;
			}
        }
        catch(Throwable e) {
			// Any Throwable, including stream errors, becomes output text with code -99.
			output += " " + e + "\n";
			res = -99;
		}
		
		return new CommandResult(output, res);
	}
	
	public static CommandResult processOwnDisownIndication(SDataInputStream is, SDataOutputStream os, String command, String indicationIDs, String user, IServerAuth auth) {
		int res = 0;
		String output = "";
		String status = null;
        try {
			if(indicationIDs == null || indicationIDs.length() == 0) {
				return new CommandResult("Indication IDs must be specified. Use -cc \"ID1,ID2,...\"", -99);
			}
			// replace any separator characters with a comma
			indicationIDs = indicationIDs.replaceAll("[^\\w\\-]+", ",");
			
			if(user == null) {
				// Caught by the catch below, so a null user ends as output text with code -99.
				throw new RuntimeException("User can't be null");
			}
			
			// check if user exists
			ScGetUsers sc = new ScGetUsers(auth);
            // The user lookup must complete on the shared streams before the request is written.
            // The login must equal a user's login name exactly.
            sc.runDirect(is, os);
			
			if(sc.isSuccess()) {
				boolean userFound = false;
				List<User> users = sc.getResultObject();
				
				for(User u : users) {
					if(user.equals(u.getLoginName())) {
						userFound = true;
						break;
					}
				}
				
				if(!userFound) {
					res = -99;
					output += "Unknown user: " + user;
				}
			}
			else {
				res = -99;
				output += " " + sc.getLastException().getMessage() + "\n";
			}
			if(res != 0)
				return new CommandResult(output, res);
          
			// A list without a comma is sent as one ID; otherwise it is split on commas, so "a,b"
			// writes a count of 2 followed by "a" and "b".
			String[] ids = new String[]{indicationIDs};
			if(indicationIDs.indexOf(',') != -1) {
				ids = indicationIDs.split("\\s*,\\s*");
			}
			
            os.writeUTF(command);	      
			os.writeUTF(user);
            os.writeInt(ids.length);
			for(String id : ids) {
				os.writeUTF(id);
			}
            status = is.readUTF();
            if("T".equals(status)) {
                output += "Done\n";
            }
            else {
				// A status longer than one character is shown as the failure reason.
				if(status.length() > 1)
					output +="Failed: " + status + "\n";
				else 
					output +="Failed\n";
				res = -99;
			}
        }
        catch(Exception e) {
			output += " " + e + "\n";
			res = -99;
		}
		
		return new CommandResult(output, res);
	}
}
