/*
 * Maps each command name accepted by the command-line client to its help description, a
 * short-usage flag, a help grouping number and a constructor reference that builds the matching
 * command object. Each entry's creator builds a new command object whenever get() is called on it.
 * The getters only expose the stored values, and SendMessage reads its own description back from
 * here for its usage text. Several names build the same command class, and each of those duplicate
 * names is flagged false for short usage.
 */
package com.dalsano.server.cli.cmds;

import com.dalsano.server.cli.cmds.agt.ApproveAgents;
import com.dalsano.server.cli.cmds.agt.CreateAgent;
import com.dalsano.server.cli.cmds.agt.DeleteAgent;
import com.dalsano.server.cli.cmds.agt.DisableAgent;
import com.dalsano.server.cli.cmds.agt.EnableAgent;
import com.dalsano.server.cli.cmds.agt.GetAgentCards;
import com.dalsano.server.cli.cmds.agt.GetAgentCardsAll;
import com.dalsano.server.cli.cmds.agt.GetAgentCardsExt;
import com.dalsano.server.cli.cmds.agt.GetAgentId;
import com.dalsano.server.cli.cmds.agt.GetAgentStatus;
import com.dalsano.server.cli.cmds.agt.LinkAgentToNodeGroup;
import com.dalsano.server.cli.cmds.agt.MirrorAgents;
import com.dalsano.server.cli.cmds.agt.SetAgentAttribute;
import com.dalsano.server.cli.cmds.agt.UnLinkAgentToNodeGroup;
import com.dalsano.server.cli.cmds.deploy.Deploy;
import com.dalsano.server.cli.cmds.deploy.DeployIfNotDeployed;
import com.dalsano.server.cli.cmds.deploy.MarkAsDeployed;
import com.dalsano.server.cli.cmds.deploy.PushPackage;
import com.dalsano.server.cli.cmds.deploy.Undeploy;
import com.dalsano.server.cli.cmds.deploy.UndeployDelayed;
import com.dalsano.server.cli.cmds.file.CreateFile;
import com.dalsano.server.cli.cmds.file.DeleteFile;
import com.dalsano.server.cli.cmds.file.DeleteFolder;
import com.dalsano.server.cli.cmds.file.GetFileFromAgent;
import com.dalsano.server.cli.cmds.file.PutFile;
import com.dalsano.server.cli.cmds.file.PutFileOnAgent;
import com.dalsano.server.cli.cmds.indi.AddIndicationAnnotation;
import com.dalsano.server.cli.cmds.indi.AddIndicationAnnotationFromFile;
import com.dalsano.server.cli.cmds.indi.ArchiveIndication;
import com.dalsano.server.cli.cmds.indi.CloseIndication;
import com.dalsano.server.cli.cmds.indi.DeleteIndication;
import com.dalsano.server.cli.cmds.indi.DisownIndication;
import com.dalsano.server.cli.cmds.indi.OwnIndication;
import com.dalsano.server.cli.cmds.indi.SetIndicationCustomAttribute;
import com.dalsano.server.cli.cmds.indi.SubmitIndication;
import com.dalsano.server.cli.cmds.nodegroup.CreateNodeGroup;
import com.dalsano.server.cli.cmds.nodegroup.DeleteNodeGroup;
import com.dalsano.server.cli.cmds.nodegroup.GetAgentIDs4NG;
import com.dalsano.server.cli.cmds.nodegroup.GetAgentNodeGroups;
import com.dalsano.server.cli.cmds.nodegroup.GetNodeGroups;
import com.dalsano.server.cli.cmds.nodegroup.RenameNodeGroup;
import com.dalsano.server.cli.cmds.pkg.CreatePackage;
import com.dalsano.server.cli.cmds.pkg.GetAllAssignments;
import com.dalsano.server.cli.cmds.pkg.ListPackages;
import com.dalsano.server.cli.cmds.pol.ExportPolicies;
import com.dalsano.server.cli.cmds.pol.GetAgentPolicies;
import com.dalsano.server.cli.cmds.pol.GetPolicies;
import com.dalsano.server.cli.cmds.pol.ImportPolicies;

import java.util.function.Supplier;

/**
 * List of all supported commands
 */
public enum ListOfCommands {

    /**
     * Every entry repeats its constant name as the command string, e.g. DELETEAGENT carries
     * "DELETEAGENT". The fourth argument counts the distinct first letters seen so far: entries
     * starting with A carry 1, B carries 2, C carries 3, and so on up to U at 13. Letters with no
     * commands (F, H, J, K, N, O, Q, T) take no number.
     */
    ACTION("ACTION", "Runs a remote action on agent or server", true, 1, Action::new),
    ADD_ANNOTATION("ADD_ANNOTATION", "Adds an annotation to a specified indication", true, 1, AddIndicationAnnotation::new),
    ADD_ANNOTATION_FROM_FILE("ADD_ANNOTATION_FROM_FILE", "Adds a file content as annotation to an indication", true, 1, AddIndicationAnnotationFromFile::new),
    APPROVE_AGENT("APPROVE_AGENT", "Approves an agent", true, 1, ApproveAgents::new),
    ARCH_INDI("ARCH_INDI", "Archives indications", true, 1, ArchiveIndication::new),
    /**
     * Shares its description and ArchiveIndication creator with ARCH_INDI, so both names build the
     * same command type; the short-usage flag is false for this duplicate name.
     */
    ARCH_MSG("ARCH_MSG", "Archives indications", false, 1, ArchiveIndication::new),
    BOOM_AGENT_GETFILE("BOOM_AGENT_GETFILE", "Gets a file from an agent", true, 2, GetFileFromAgent::new),
    BOOM_AGENT_PUTFILE("BOOM_AGENT_PUTFILE", "Puts a file to an agent", true, 2, PutFileOnAgent::new),
    CLOSE_INDI("CLOSE_INDI", "Closes indications", true, 3, CloseIndication::new),
    /**
     * Duplicate name for CLOSE_INDI with the same description and CloseIndication creator, flagged
     * false for short usage.
     */
    CLOSE_MSG("CLOSE_MSG", "Closes indications", false, 3, CloseIndication::new),
    CMD_DISOWN("CMD_DISOWN", "Disown indications", true, 3, DisownIndication::new),
    CMD_OWN("CMD_OWN", "Marks indications as owned", true, 3, OwnIndication::new),
    CREATE_AGENT("CREATE_AGENT", "Creates an agent", true, 3, CreateAgent::new),
    CREATE_FILE("CREATE_FILE", "Uploads a new file in specified binary package on the server", true, 3, CreateFile::new),
    CREATE_NODEGROUP("CREATE_NODEGROUP", "Creates a node group", true, 3, CreateNodeGroup::new),
    CREATE_PACKAGE("CREATE_PACKAGE", "Creates a binary package", true, 3, CreatePackage::new),
    DELETE_AGENT("DELETE_AGENT", "Deletes an agent", true, 4, DeleteAgent::new),
    /**
     * Differs from DELETE_AGENT only by the missing underscore and builds the same DeleteAgent
     * command; it is flagged false for short usage.
     */
    DELETEAGENT("DELETEAGENT", "Deletes an agent", false, 4, DeleteAgent::new),
    DELETE_FILE("DELETE_FILE", "Deletes a file in specified binary package on the server", true, 4, DeleteFile::new),
    DELETE_FOLDER("DELETE_FOLDER", "Deletes a folder in specified binary package on the server", true, 4, DeleteFolder::new),
    DELETE_INDI("DELETE_INDI", "Deletes indications", true, 4, DeleteIndication::new),
    /**
     * Duplicate name for DELETE_INDI, building DeleteIndication as well, with short usage turned
     * off.
     */
    DELETE_MSG("DELETE_MSG", "Deletes indications", false, 4, DeleteIndication::new),
    DELETE_NODEGROUP("DELETE_NODEGROUP", "Deletes a node group", true, 4, DeleteNodeGroup::new),
    DEPLOY("DEPLOY", "Deploys a policy, binary package or assignment group to specified agent", true, 4, Deploy::new),
    DEPLOY_IF_NOTDEPLOYED("DEPLOY_IF_NOTDEPLOYED", "Deploys a policy, binary package or assignment group to specified agent, if not deployed", true, 4, DeployIfNotDeployed::new),
    DISABLE_AGENT("DISABLE_AGENT", "Disables an agent", true, 4, DisableAgent::new),
    ENABLE_AGENT("ENABLE_AGENT", "Enables an agent", true, 5, EnableAgent::new),
    EXPORT_POLICIES("EXPORT_POLICIES", "Exports policies to .xml format", true, 5, ExportPolicies::new),
    GETAGENTCARDS("GETAGENTCARDS", "Prints agent cards", true, 6, GetAgentCards::new),
    GETAGENTCARDSALL("GETAGENTCARDSALL", "Prints agent cards of agents and virtual agents", true, 6, GetAgentCardsAll::new),
    GETAGENTCARDSEXT("GETAGENTCARDSEXT", "Prints virtual agent cards", true, 6, GetAgentCardsExt::new),
    GETAGENTID("GETAGENTID", "Lookup an agent ID by specified hostname", true, 6, GetAgentId::new),
    GETAGENTIDS4NG("GETAGENTIDS4NG", "Prints a list of agent IDs for specified node group path (non-recursive)", true, 6, GetAgentIDs4NG::new),
    GETAGENTNODEGROUPS("GETAGENTNODEGROUPS", "Prints a list of node groups where specified agent is linked", true, 6, GetAgentNodeGroups::new),
    GET_AGENT_POLICIES("GET_AGENT_POLICIES", "Prints a list of deployed policies for specified agent", true, 6, GetAgentPolicies::new),
    GET_AGENTS_STATUS("GET_AGENTS_STATUS", "Prints agents statuses", true, 6, GetAgentStatus::new),
    GET_ALL_ASSIGNMENTS("GET_ALL_ASSIGNMENTS", "Returns assignments", true, 6, GetAllAssignments::new),
    GETNODEGROUPS("GETNODEGROUPS", "Prints node groups available on the server", true, 6, GetNodeGroups::new),
    GET_ONLINE_USERS("GET_ONLINE_USERS", "Prints list of online users", true, 6, GetOnlineUsers::new),
    GETPOLICIES("GETPOLICIES", "Prints a list of policies available on the server", true, 6, GetPolicies::new),
    IMPORT_POLICIES("IMPORT_POLICIES", "Imports policies in .xml format", true, 7, ImportPolicies::new),
    LINK_AGENT("LINK_AGENT", "Links agents to a node group", true, 8, LinkAgentToNodeGroup::new),
    LIST_PACKAGES("LIST_PACKAGES", "Lists binary packages", true, 8, ListPackages::new),
    MARK_AS_DEPLOYED("MARK_AS_DEPLOYED", "Marks a policy, binary package or assignment group as deployed on a specified agent", true, 9, MarkAsDeployed::new),
    /**
     * Not a duplicate name, since no other entry builds MirrorAgents, yet printShortUsage is false
     * here, as it is for SUBMIT_INDI and UNDEPLOY_DELAYED.
     */
    MIRROR_AGENT("MIRROR_AGENT", "Mirrors an agent", false, 9, MirrorAgents::new),
    PUSH_PACKAGE("PUSH_PACKAGE", "Uploads binary packages to all proxy slave servers", true, 10, PushPackage::new),
    PUT_FILE("PUT_FILE", "Uploads and replaces a file in a specified binary package on the server", true, 10, PutFile::new),
    RENAME_NODEGROUP("RENAME_NODEGROUP", "Renames a node group", true, 11, RenameNodeGroup::new),
    /**
     * SendMessage reads this entry's description into its usage text, so editing the description
     * here changes that help output as well.
     */
    SEND_MESSAGE("SEND_MESSAGE", "Sends messages to users", true, 12, SendMessage::new),
    SET_AGENT_ATTR("SET_AGENT_ATTR", "Sets custom attribute values of an agent", true, 12, SetAgentAttribute::new),
    SET_CA("SET_CA", "Sets custom attribute of a specified indication", true, 12, SetIndicationCustomAttribute::new),
    SUBMIT_INDI("SUBMIT_INDI", "Submits an indication. Only for test purposes", false, 12, SubmitIndication::new),
    UNDEPLOY("UNDEPLOY", "Undeploys a policy, binary package or assignment group from specified agent", true, 13, Undeploy::new),
    UNDEPLOY_DELAYED("UNDEPLOY_DELAYED", "Undeploys a package with delay", false, 13, UndeployDelayed::new),
    UNLINK_AGENT("UNLINK_AGENT", "Unlinks agents from a node group", true, 13, UnLinkAgentToNodeGroup::new);

    /**
     * Command name as given after -c. It is kept identical to the constant name in every entry.
     */
    private final String cmdCommand;
    private final String description;
    /**
     * False for each duplicate name and for MIRROR_AGENT, SUBMIT_INDI and UNDEPLOY_DELAYED, true
     * everywhere else.
     */
    private final boolean printShortUsage;
    /**
     * Grouping number tied to the first letter of the command name, so it never decreases down the
     * declaration list. A new entry keeps equal numbers adjacent only if it takes the number
     * already used by its first letter.
     */
    private final int separatorHelpOutput;
    /**
     * Holds a constructor reference, so each get() call constructs a new object. Two calls
     * therefore never share one command instance or the fields its initialize sets.
     */
    @SuppressWarnings("rawtypes")
    private final Supplier<AbstractCommand> commandInstanceCreator;

    public int getSeparatorHelpOutput() {
        return separatorHelpOutput;
    }

    ListOfCommands(String cmdCommand, String description, boolean printShortUsage, int separatorHelpOutput, Supplier<AbstractCommand> commandInstanceCreator) {
        this.cmdCommand = cmdCommand;
        this.description = description;
        this.printShortUsage = printShortUsage;
        this.separatorHelpOutput = separatorHelpOutput;
        this.commandInstanceCreator = commandInstanceCreator;
    }

    public String getDescription() {
        return description;
    }

    public boolean isPrintShortUsage() {
        return printShortUsage;
    }

    /**
     * Returns the supplier itself rather than an instance. Calling get() on it is what yields a
     * fresh command each time.
     */
    public Supplier<AbstractCommand> getCommandInstanceCreator() {
        return commandInstanceCreator;
    }

    public String getCmdCommand() {
        return cmdCommand;
    }
}
