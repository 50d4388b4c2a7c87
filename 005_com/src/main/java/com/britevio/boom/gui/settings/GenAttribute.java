/*
 * Holds one general attribute as label, type and value strings. Each setter silently ignores input
 * that fails its check, so the field keeps its old value. The constructor sets the type before the
 * value because setValue accepts a value only once a supported type is set, and isValid reports
 * whether all three fields passed their checks.
 */
package com.britevio.boom.gui.settings;

public class GenAttribute {

	private String m_label = null;
	private String m_type = null;
	private String m_value = null;
	
	public GenAttribute(String label, String type, String value) {

		setLabel(label);
		setType(type);
		setValue(value);
	}
	
	public void setLabel(String label) {

		// Null or empty labels are ignored.
		if(label != null && label.length() > 0) m_label = label;
	}

	public void setType(String type) {

		// Types are matched case-insensitively against GenAttributeProps._dataTypes and stored in
		// lower case, so "Boolean" becomes "boolean".
		if(type != null && type.length() > 0 && GenAttributeProps._dataTypes.contains(type.toLowerCase())){
			m_type = type.toLowerCase();
		}
	}

	public void setValue(String value) {

		if(value != null && value.length() > 0 && m_type != null && GenAttributeProps._dataTypes.contains(m_type.toLowerCase())){
			// Boolean values are normalized: "TRUE" becomes "true", and anything other than a
			// case-insensitive "true", such as "yes", becomes "false".
			if(m_type.equals(GenAttributeProps.TYPE_BOOLEAN))
				m_value = Boolean.parseBoolean(value)+"";
			else
				m_value = value;
		}
	}
	
	public String getLabel() {return m_label;}
	
	public String getType() {return m_type;}
	
	public String getValue() {return m_value;}
	
	public boolean isValid() {

		if(m_label == null || m_type == null || m_value == null)
			return false;

		return true;
	}
}
