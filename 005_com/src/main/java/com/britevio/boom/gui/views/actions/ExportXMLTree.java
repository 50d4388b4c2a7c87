/*
 * Extends the XMLTree conversion so that agent elements also carry their host. After the base
 * class builds each element, any element typed agt gets a VALUE attribute holding the escaped host
 * of the agent card whose ID is the element's NAME.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.Repository;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.XMLTree;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ExportXMLTree extends XMLTree {

  public ExportXMLTree() {}

  @Override
protected Element createElement(Document doc, Node top, GroupTreeObject gto, boolean attributes)
  {
    Element el = super.createElement(doc, top, gto, attributes);

    // A DOMException while reading or setting attributes is ignored, and the element is returned
    // as the base class built it.
    try {
      String type = el.getAttribute(XMLTree.TYPE);

      // agent elements carry the agent host as value
      if ("agt".equals(type)) {
        String agentID = el.getAttribute(XMLTree.NAME);
        AgentCard ac = Repository.getInstance().getAgentCard(agentID);
        el.setAttribute(XMLTree.VALUE, XMLFactory.escape(ac.getAgentHost()));
      }
    }
    catch (DOMException e)
    {
    }

    return el;
  }
}
