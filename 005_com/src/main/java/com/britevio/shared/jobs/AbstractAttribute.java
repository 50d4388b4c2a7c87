/*
 * Base for named, typed configuration attributes that are kept in an XML DOM. addToXML writes one
 * "attribute" element whose child elements hold the name, type, label, description, flags and
 * optional size, then lets the subclass append its value. parse reads the same child elements back
 * from such an element, and subclasses override it to read their value. All fields are written as
 * child elements, not as XML attributes.
 */
package com.britevio.shared.jobs;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractAttribute {

    /**
     * Element name under which addToXML places each attribute.
     */
    public static final String ATTRIBUTE = "attribute";
    protected String m_name;
    protected String m_type;
    protected String m_label;
    protected String m_description;

    protected boolean m_editable = true;
    protected boolean m_enabled = true;    
    /**
     * -1 means unset; addToXML writes width and height only when they are positive, so 0 and -1
     * are both left out of the XML.
     */
    protected int m_width = -1;
    protected int m_height = -1;    
    

    /**
     * Holds whatever the subclass stores; its getValue and setValue fix the actual type.
     */
    protected Object m_value = null;
    
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_PASSWORD = "password";
    public static final String TYPE_LIST = "list";
    public static final String TYPE_SELECT = "select";
    public static final String TYPE_CHECK = "check";
    public static final String TYPE_MAP = "map";

    public static final String ENABLED = "enabled";
    public static final String DESCRIPTION = "description";
    public static final String EDITABLE = "editable";
    public static final String NAME = "name";
    public static final String VALUE = "value";
    public static final String TYPE = "type";
    public static final String LABEL = "label";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";

 
    protected AbstractAttribute(final String name, final String type, Object value) {

        this.m_name = name;
        this.m_type = type;
        this.m_value = value;
        
        // default value of label
        this.m_label = this.m_name;
    }    

    /**
     * Overrides the default label, which otherwise equals the name.
     */
    protected AbstractAttribute(final String name, final String type, Object value, final String label) {
        this(name, type, value);
        this.m_label = label;
    } 
    
    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getType() {
        return m_type;
    }

    public void setType(String type) {
        m_type = type;
    }

    public String getLabel() {
        return m_label;
    }

    public void setLabel(String label) {
        m_label = label;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public boolean isEditable() {
        return m_editable;
    }

    public void setEditable(boolean editable) {
        m_editable = editable;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    public abstract void addValueToXML(Node parent);

    public abstract Object getValue();
    
    public abstract void setValue(Object value)throws UnsupportedTypeException;

    /**
     * Looks only at direct child elements and matches their names case-insensitively. The type
     * element is not read back, so m_type keeps the constructor's value. Unknown elements, value
     * included, are left to subclasses.
     */
    public void parse(final Element parent) {
        
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element) {
                if (NAME.equalsIgnoreCase(n.getNodeName())) {
                    this.m_name = n.getTextContent();
                } else if (LABEL.equalsIgnoreCase(n.getNodeName())) {
                    this.m_label = n.getTextContent();
                } else if (DESCRIPTION.equalsIgnoreCase(n.getNodeName())) {
                    this.m_description = n.getTextContent();
                } else if (EDITABLE.equalsIgnoreCase(n.getNodeName())) {
                    try {
                        // Boolean.parseBoolean does not throw and gives false for any text other
                        // than "true" in any case, so a malformed flag turns it off.
                        this.m_editable = Boolean.parseBoolean(n.getTextContent());
                    } catch (Throwable e) {
                    }
                } else if (ENABLED.equalsIgnoreCase(n.getNodeName())) {
                    try {
                        this.m_enabled = Boolean.parseBoolean(n.getTextContent());
                    } catch (Throwable e) {
                    }
                } else if (WIDTH.equalsIgnoreCase(n.getNodeName())) {
                    try {
                        // Non-numeric text throws NumberFormatException, which is swallowed, so
                        // the earlier width stays.
                        this.m_width = Integer.parseInt(n.getTextContent());
                    } catch (Throwable e) {
                    }
                } else if (HEIGHT.equalsIgnoreCase(n.getNodeName())) {
                    try {
                        this.m_height = Integer.parseInt(n.getTextContent());
                    } catch (Throwable e) {
                    }
                }                
            }

        }        
    }
    
    public void addToXML(Node parent) {
        Node node = creatAttributeNode(parent, ATTRIBUTE);
        setAttr(node, NAME, getName());
        setAttr(node, TYPE, getType());
        setAttr(node, LABEL, getLabel());
        setAttr(node, DESCRIPTION, getDescription());
        // Booleans become the strings "true" or "false", which parse reads back.
        setAttr(node, ENABLED, this.isEnabled() + "");
        setAttr(node, EDITABLE, this.isEditable() + "");
        if ( this.m_width > 0 ) {
            setAttr(node, WIDTH,  this.getWidth() + "");
        }
        if ( this.m_height > 0 ) {
            setAttr(node, HEIGHT,  this.getHeight() + "");
        }
        
        // The subclass value is appended last, after all the common child elements.
        addValueToXML(node);
    }    
    
    /**
     * Appends a new empty element named param as the last child of parent and returns it; parent
     * must belong to a document.
     */
    public static Node creatAttributeNode(final Node parent, final String param) {
        Element el = parent.getOwnerDocument().createElement(param);
        parent.appendChild(el);
        return el;
    }     
    
    public static Element setAttr(final Node parameter, final String elAttribute, final String value) {

        Element pel = parameter.getOwnerDocument().createElement(elAttribute);
        // strip characters that are not allowed in XML
        String normalizedValue = value != null ? value.replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]+", "") : null;
        pel.setTextContent(normalizedValue);

        parameter.appendChild(pel);
        return pel;
    }

    public int getWidth() {
        return m_width;
    }

    public void setWidth(int width) {
        m_width = width;
    }

    public int getHeight() {
        return m_height;
    }

    public void setHeight(int height) {
        m_height = height;
    }

}
