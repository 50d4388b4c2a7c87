package com.britevio.boom.gui.graph;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.shared.User;
import com.britevio.shared.space.Connection;
import com.britevio.shared.space.GCube;
import com.britevio.shared.space.Node;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Label;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.ZestStyles;

/**
 * Builds Zest graphs from a GCube, with nodes keyed by their string ID.
 */
public class GraphUtils {

	public static void initGraph(Graph g, GCube gcube){
		// Keyed by node ID; the containsKey check below keeps one graph node per ID.
		Map<String, GraphNode> graphNodes = new HashMap<String, GraphNode>(gcube.m_nodes.size());
		Map<String, Node> nodes = gcube.getNodes();

		try{
			//Create all nodes
			Iterator<String> it;
			it = nodes.keySet().iterator();
			while(it.hasNext()){
				String id = it.next();
				Node node = nodes.get(id);
				if(!graphNodes.containsKey(id)){
					GraphNode graphNode = createGraphNode(g, node);
					graphNodes.put(id, graphNode);
				}
			}
			
			//Create connections for the ON objects
			it = graphNodes.keySet().iterator();
			// Runs only after every node exists, so a target later in iteration order is still
			// found.
			while(it.hasNext()){
				String id = it.next();
				GraphNode gn = graphNodes.get(id);
				Node n = nodes.get(id);
				
				Iterator<Connection> itConn = n.getTargets().iterator();
				while(itConn.hasNext()){
					//create connection between node and its targets
					Connection conn = itConn.next();
					String targetID = conn.getTagetID();
					GraphNode gnTarget = graphNodes.get(targetID);
					// Targets whose ID is not a node of this cube get no connection.
					if(gnTarget != null){
						GraphConnection gconn = new GraphConnection(g, 
							ZestStyles.NONE, gn, gnTarget);
						gconn.setLineColor(BMUI.color_lightGrey);//if not highlighted
						gconn.setText(conn.getSubType());
						gconn.setData(conn);
					}
				
				}
			}
		}
		catch (Throwable e) {
			// A failure stops building, but commitAdded still runs on whatever was created so far.
			e.printStackTrace();
		}
		
		g.commitAdded();
	}

	@SuppressWarnings("deprecation")
	public static void initGraphOrig(org.eclipse.zest.core.widgets.Graph g, GCube gcube){
		
		// LinkedHashMap keeps node order, so connections are created in the same order as the
		// nodes.
		Map<String, org.eclipse.zest.core.widgets.GraphNode> graphNodes = new LinkedHashMap<String, org.eclipse.zest.core.widgets.GraphNode>(gcube.m_nodes.size());
		Map<String, Node> nodes = gcube.getNodes();

		try{
			
			//Create all nodes
			Iterator<String> it;
			it = nodes.keySet().iterator();
			while(it.hasNext()){
				String id = it.next();
				Node node = nodes.get(id);
				if(!graphNodes.containsKey(id)){
					org.eclipse.zest.core.widgets.GraphNode graphNode = createGraphNodeOrig(g, node);
					graphNodes.put(id, graphNode);
				}
			}
			
			//Create connections for the ON objects
			it = graphNodes.keySet().iterator();
			while(it.hasNext()){
				String id = it.next();
				org.eclipse.zest.core.widgets.GraphNode gn = graphNodes.get(id);
				Node n = nodes.get(id);
				
				Iterator<Connection> itConn = n.getTargets().iterator();
				while(itConn.hasNext()){
					//create connection between node and its targets
					Connection conn = itConn.next();
					String targetID = conn.getTagetID();
					org.eclipse.zest.core.widgets.GraphNode gnTarget = graphNodes.get(targetID);
					if(gnTarget != null){
						GraphConnection gconn = new GraphConnection(g, 
							ZestStyles.NONE, gn, gnTarget);
						gconn.setLineColor(BMUI.color_lightGrey);//if not highlighted
						gconn.setData(conn);
					}
				
				}
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		
		//add data objects from cube to graph
		Iterator itt = gcube.getDataObjects().keySet().iterator();
		// Each cube data object is set on the graph under its own key.
		while(itt.hasNext()){
			String key = (String) itt.next();
			Object value = gcube.getDataObject(key);
			g.setData(key, value);
		}		
		
		g.commitAdded();
	}
	
	public static GraphNode createGraphNode(Graph g, Node node){
				
		GraphNode graphNode = new GraphNode(g, ZestStyles.NONE, node.toString(), node);
		String type  = node.getType();
		graphNode.setTooltip(new Label(node.getName()+"\nType: "+type));
		
		//calculate the images
		graphNode.setData(node);
		
		// The literal text "null" counts as no URL, like null or empty; such nodes use the type
		// image.
		if(node.getImgURL() != null && !node.getImgURL().isEmpty() && !node.getImgURL().equals("null")){
			// loadImage returns null on failure, so the node can end up with no image.
			graphNode.setImage(loadImage(node.getImgURL(), g, node.getCube(), graphNode, node));
		}else
			graphNode.setImage(BMUI.IMAGE_MAP.get(type));
		
		return graphNode;
	}
	
	/**
	 * Load an image from a provided URL, returns null if it can not be loaded
	 * @param imgURL
	 * @param cube 
	 * @param node 
	 * @return
	 */
	private static Image loadImage(String imgURL, Graph graph, GCube cube, GraphNode parentG, Node node){
		
		// Any Throwable from the download is swallowed and null is returned.
		AddCustomizedIcon aci = new AddCustomizedIcon(graph,parentG, node);
		try {
			return	aci.downloadImage(imgURL, null);
		}catch (Throwable e) {
		}

		return null;
	}
	
	private static org.eclipse.zest.core.widgets.GraphNode createGraphNodeOrig(org.eclipse.zest.core.widgets.Graph g, Node node){
		
		org.eclipse.zest.core.widgets.GraphNode graphNode = new org.eclipse.zest.core.widgets.GraphNode(g, 
		2, 
		node.toString(), node);
		String type  = node.getType();
		graphNode.setTooltip(new Label(node.getName()+"\nType: "+type));
		graphNode.setSize(90, 16);
		graphNode.setData(node);
		// User nodes start with the "off" image, replaced by the user's image only if the login
		// name resolves; lookup errors keep the default.
		if(type.equals(BMUI.type_user)){
				Image image = BMUI.IMAGE_USER_OFF;
				try{
					User user = Repository.getInstance().getUserManager().getUserByLoginName(node.getName());

					if( null != user)
						image = Repository.getInstance().getUserManager().getUserImage(user);
				}catch(Exception e){
				}
				graphNode.setImage(image);
		}else
		  graphNode.setImage(BMUI.IMAGE_MAP.get(type));

		//get property
		String active = node.getProperty("ACTIVE");
		// Only an explicit "false", in any case, marks the node inactive; a missing or other value
		// keeps the default background.
		if(active != null && active.equalsIgnoreCase("false")){
			graphNode.setBackgroundColor(BMUI.color_light_red);
		}
		
		return graphNode;
	}

	/**
	 * Recieves a GCube and a StartingNode returns a GCube with all the branches found, 
	 * following the paretns, and ONLY the ones of the type in the list.
	 * @param g
	 * @param gcube
	 * @param rootID
	 * @param connType
	 */
	public static GCube initGraphWithParents(Graph g, GCube gcube, String rootID, List<String> connType, List<String> connSubTypes){
		
		// Returned even after a CloneNotSupportedException, then possibly empty or partly filled.
		GCube newCUBE = new GCube(false);
		try{

			HashMap<String, GraphNode> cache = new HashMap<String, GraphNode>();
			Node root = gcube.getNode(rootID).clone();
			GraphNode rootNode = createGraphNode(g, root);
			// Keyed by node ID, so a node reached over several paths maps to one graph node.
			cache.put(root.getID(), rootNode);

			processNode(g, gcube, connType, connSubTypes, root, rootNode, cache);
			
			Iterator<String> it = gcube.getConnections().keySet().iterator();		
			// Keys ending in "@" plus the root ID are taken as connections into the root; only
			// these direct parents are added.
			while(it.hasNext()){//find parents for originaTS
				String id = it.next();
				if(id.endsWith("@"+root.getID())){
					//add as parent of current
					Connection cc = gcube.getConnections().get(id).clone();					
					Node parent = gcube.getNode(cc.getSourceID()).clone();
					GraphNode parentNode = createGraphNode(g, parent);
					cache.put(parent.getID(), parentNode);
					GraphConnection gconn = new GraphConnection(g, 
						SWT.NONE, parentNode, rootNode);
					gconn.setData(cc);
				}
			}
		
			//create final cube
			Iterator<GraphNode> it2 = cache.values().iterator();
			while(it2.hasNext()){
				GraphNode gn = it2.next();

				// The new cube holds every cached node: root, filtered descendants and direct
				// parents.
				newCUBE.addNode((Node) gn.getData());
			}
			newCUBE.pack();
			g.commitAdded();
			return newCUBE;
		}
		catch (CloneNotSupportedException e) {
		}
		
		return newCUBE;
	}

	/**
	 * 
	 * @param g
	 * @param gcube
	 * @param connType
	 * @param root
	 * @param topNode
	 * @throws CloneNotSupportedException
	 */
	private static void processNode(Graph g, GCube gcube, List<String> connType, List<String> connSubTypes,
			Node root,	GraphNode topNode, Map<String, GraphNode> graphNodes) throws CloneNotSupportedException {
		
		Iterator<Connection> it = root.getTargets().iterator();
		while(it.hasNext()){
			//create connection between node and its targets
			Connection conn = it.next();
			// Other connection types are skipped, along with anything reachable only through them.
			if(!connType.contains(conn.getType()))
				continue;
			
			// if no subtypes specified, continue processing
			if ((connSubTypes.size()==0) || 
					(connSubTypes.contains(conn.getSubType()))) {
				
				// An empty subtype list accepts every subtype.
				String targetID = conn.getTagetID();
				Node node = gcube.getNode(targetID);
				// Targets not found in the cube are skipped.
				if(node != null){
					Node target = node.clone();
					
					GraphNode next = null;
					// An existing graph node is reused and a connection is still added, but its
					// targets are not walked again.
					boolean visited = graphNodes.containsKey(targetID);
					if(!visited){
						next = createGraphNode(g, target);
						graphNodes.put(targetID, next);
					}else
						next = graphNodes.get(targetID);
					
					GraphConnection gconn = new GraphConnection(g, 
						SWT.NONE, topNode, next);
					gconn.setData(conn);

					if(!visited)
						processNode(g, gcube, connType, connSubTypes, target, next, graphNodes);
				}
			}
		}
	}

	
}
