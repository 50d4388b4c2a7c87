/*
 * Implements a CLI command that fetches the node-group XML from the server, parses it into a tree
 * and answers one of several actions over it. executeCommand drives the flow: it downloads the XML
 * first, then either returns it raw, flattens the tree into newline-separated names or paths
 * through processListXmlObject, or checks requested names or paths through checkObjectsXml.
 * initialize must run first, because it supplies the action, the positional parameters and the
 * separator that these methods read from fields. The element named _Groups is skipped in every
 * listing.
 */
package com.dalsano.server.cli.cmds.nodegroup;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.XMLTree;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.ListOfCommands;
import com.dalsano.server.cli.exceptions.ParameterUsageException;
import com.dalsano.server.cli.exceptions.UnknownActionException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents the GETNODEGROUPS command
 * 
 * Lists node groups
 */
public class GetNodeGroups extends AbstractCommand {

	/**
	 * Command name
	 */
	public final static String COMMAND = "GETNODEGROUPS";

	/**
	 * Text placed between the quoted name and the quoted path by the list action; only initialize
	 * sets it, so list output depends on initialize having run.
	 */
	private String separator;
	
	/**
	 * Stores command, action, params and separator; the named parameters and the auth argument are
	 * not kept.
	 */
	@Override
	public void initialize(String command, String action, List<String> params, Map<String, String> namedParameters, String separator, IServerAuth auth) {
		this.command = command;
		this.action = action;
		this.params = params;
		this.separator = separator;
	}
	
	/**
	 * Process the xml objects
	 * @param xmlElements
	 * @param action
	 * @return string
	 */
	public String processListXmlObject(
            List<GroupTreeObject> xmlElements, String action) {
		
		String tmp = "";	
		
		// Each element is visited once and adds at most one line, so no path appears twice in the
		// output.
		for (GroupTreeObject gto : xmlElements) {
				
			// listallpaths takes the path of every element, GroupTreeObjectLast ones included; the
			// switch below has no listallpaths case, so these elements are not added a second time
			// there.
			if ("listallpaths".equals(action) && !gto.getName().equals("_Groups")) {
				tmp += gto.getPath() + "\n";
			}
			
			// Elements that are not GroupTreeObjectLast feed list, listnames and listpaths;
			// GroupTreeObjectLast elements fall to the else branch, which only listagentpaths
			// uses.
			if (!gto.getName().equals("_Groups") && !(gto instanceof GroupTreeObjectLast)) {
				switch (action) {
				// Each line is the quoted name, the separator, then the quoted path; for example,
				// with separator ";" an element A at /root/_Groups/A gives "A";"/root/_Groups/A".
				case "list":  tmp +=
						"\""+ gto.getName() +"\"" +
						separator + 
						"\""+ gto.getPath() +"\"" +
						"\n";
						break;
				case "listnames": tmp += gto.getName() + "\n";
									break;
				case "listpaths": tmp += gto.getPath() + "\n";
									break;
				}
			} else if ("listagentpaths".equals(action) && !gto.getName().equals("_Groups")) {
				tmp += gto.getPath() + "\n";
			} 
	
		}	
		
		// trim drops the final newline, and an empty string is returned when nothing matched.
		return tmp.trim();					
	}
	
	/**
	 * Check the xml objects
	 * @param nodeGroupTree
	 * @param action
	 * @return the found paths followed by the names that were not found
	 * @throws ParameterUsageException
	 */
	public String checkObjectsXml(
			GroupTreeObject nodeGroupTree, String action) throws ParameterUsageException {
		
		StringBuilder tmpMsg = new StringBuilder();
		
		// Fails before any lookup, so an empty request raises an error instead of returning an
		// empty report.
		if(params.isEmpty()) {
			throw new ParameterUsageException("Missing Parameters", params);
		}
		
		// Starts with every requested value and removes each one that resolves. Because it is a
		// set, a value passed twice is reported as not found at most once, while a found value
		// passed twice has its path appended twice.
		Set<String> potentiallyNotFound = new HashSet<>(params);
		switch(action) {
		case "checkname": for(String requested : params){
					// A name can match several groups under the _Groups child, and each match
					// appends its own path.
					List<GroupTreeObject> found = 
					nodeGroupTree.getFirstChild("_Groups").findGroups(requested, "");	
					found.forEach( gto -> {
						potentiallyNotFound.remove(requested);
						tmpMsg.append(gto.getPath()).append("\n");
						});
				}
				break;
		
		case "checkpath": for( String requested : params){
					// Tries the value as a full path first, then retries it as a short path below
					// /root/_Groups, so /TEstMY and /root/_Groups/TEstMY reach the same group.
					GroupTreeObject groupResult = nodeGroupTree.searchPath(requested, "");
					if(groupResult == null){
						groupResult = nodeGroupTree.searchPath("/root/_Groups"+requested, "");
					}
					if(groupResult != null){
						potentiallyNotFound.remove(requested);
						tmpMsg.append(groupResult.getPath()).append("\n");
					}		
				}
				break;
        }
        // Not-found lines come after all found paths, in HashSet iteration order rather than
        // argument order.
        potentiallyNotFound.forEach( str -> {
            tmpMsg.append("NodeGroup not found: ").append(str).append("\n");
        });
		return tmpMsg.toString().trim();
	}

	@Override
	public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os)
			throws ParameterUsageException, UnknownActionException, IOException {

		String tmpMsg = "";
		// The XML is fetched before the action is examined, so an unknown action or bad parameters
		// still costs a server round trip, and a failed transfer surfaces as IOException.
		String xmlAsString = NodeGroupUtils.getXml(is, os);
		if(action != null){
			
			ByteArrayInputStream xmlAsBytes = null;  
			// getBytes() with no argument encodes with the platform default charset.
			xmlAsBytes = new ByteArrayInputStream(xmlAsString.getBytes());
			XMLTree xt = new XMLTree();
			GroupTreeObject nodeGroupTree = xt.parseXML(xmlAsBytes, true);
			List<GroupTreeObject> xmlElements = nodeGroupTree.getAllElements();
			switch (action) {
			case "list" : 
			case "listpaths" :
			case "listnames" :
			case "listallpaths":
			case "listagentpaths":
				// Listing actions reject arguments outright; for example, -cc list -a x throws
				// instead of ignoring x.
				if(!params.isEmpty()){
					throw new ParameterUsageException(
							"No parameter should have been parsed for this command.");
				}else{
					tmpMsg = processListXmlObject(xmlElements, action);
				}
				break;
			case "checkname":
			case "checkpath":
                // Any argument ending in / aborts the whole check before a lookup, so /GroupA/
                // fails even when /GroupA exists.
                for(String param : params) {
                    if(param.endsWith("/")) {
                        throw new ParameterUsageException("Node paths should not end with </>! ", params);
                    }
                }
				tmpMsg = checkObjectsXml(nodeGroupTree, action);
				break;
			// tmpMsg is still empty here, so print returns the unparsed XML text unchanged.
			case "print" : tmpMsg+=xmlAsString;
					break;
			default: throw new UnknownActionException(
					"Unknown action was parsed!", action);
			}

		}else{
			// A missing action is not an error: a hint line comes first, followed by the same XML
			// that print would return.
			tmpMsg += "No action specified. use print.\n";
			tmpMsg += xmlAsString;
		}

		return new CommandResult(tmpMsg);

	}

	@Override
	public String getUsage() {
		// Builds tab-indented help text; the description line is taken from the shared command
		// list entry.
		String usage = "\n" + COMMAND;
		usage += "\n\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND
				+ " -cc <option> [-a <argument1>] [-a <argument2>] ...";
		usage += "\n\tDESCRIPTION\t"
				+ ListOfCommands.GETNODEGROUPS.getDescription();
		usage += "\n\tCOMMAND\t\t\""+COMMAND+"\"";
		usage += "\n\tOPTION\t\t\"print\"|\"list\"|\"listnames\"|\"listpaths\"|\"checkname\"|\"checkpath\" (required)";
		usage += "\n\t\t\tprint:\t\tprint file nodeGroups.xml (arguments ignored)";
		usage += "\n\t\t\tlist:\t\tlist all NodeGroup names and their path (arguments ignored)";
		usage += "\n\t\t\tlistnames:\tlist all NodeGroup names only (arguments ignored)";
		usage += "\n\t\t\tlistpaths:\tlist all NodeGroup paths (arguments ignored)";
		usage += "\n\t\t\tlistallpaths:\tlist all NodeGroup and Linked Agents paths (arguments ignored)";
		usage += "\n\t\t\tlistagentpaths:\tlist all Linked Agents paths (arguments ignored). Agents which are not linked are ignored.";
		usage += "\n\t\t\tcheckname:\tcheck if NodeGroup does exist (Result code: indicates the number of not found NodeGroups)";
		usage += "\n\t\t\tcheckpath:\tcheck if NodeGroup path does exist (Result code: indicates the number of not found NodeGroups)";
		usage += "\n\tARGUMENTS\n\t\t\tNodeGroup name(s) - for checkname option\n\t\t\tpath(s) - for checkpath option";
		usage += "\n\tEXAMPLES\tCheck if the NodeGroups \"group01\" and \"group02\" do exist:";
		usage += "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c "+ COMMAND + " -cc checkname -a group01 -a group02";
		usage += "\n\t\t\tCheck if NodeGroup path exist:";
		usage += "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c "+ COMMAND + " -cc checkpath -a /root/_Groups/TEstMY";
		usage += "\n\t\t\tCheck if short (without /root/_Group) NodeGroup path exist:";
		usage += "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c "+ COMMAND + " -cc checkpath -a /TEstMY";
		usage += "\n\t\t\tPrint nodegroups.xml file:";
		usage += "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c "+ COMMAND + " -cc print";
		usage += "\n\t\t\tPrints paths and names of all existing NodeGroups:";
		usage += "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c "+ COMMAND + " -cc list";
		usage += "\n\t\t\tPrints names of all existing NodeGroups:";
		usage += "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c "+ COMMAND + " -cc listnames";
		usage += "\n\t\t\tPrints paths of all existing NodeGroups:";
		usage += "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c "+ COMMAND + " -cc listpaths";
		usage += "\n\t\t\tPrints paths of all existing elements:";
		usage += "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c "+ COMMAND + " -cc listallpaths";
		usage += "\n\t\t\tPrints paths of all Linked Agents:";
		usage += "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c "+ COMMAND + " -cc listagentpaths";
				
		return usage;
	}

	

}
