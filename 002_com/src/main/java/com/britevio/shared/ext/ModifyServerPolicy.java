/*
 * Defines a deprecated outage policy whose action is fixed at 4 ("MODIFY") and whose post action
 * is fixed at 0, and which carries six extra string fields for application, group, object, text,
 * severity and host. checkR ANDs every forward filter and merges their variable maps. read and
 * send add the six strings after the superclass fields, in one fixed order that both must share.
 * The copy constructor and updateFrom both carry the six strings across along with the inherited
 * settings.
 */
package com.britevio.shared.ext;

import com.britevio.shared.PatternMatchResult;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

@Deprecated
public class ModifyServerPolicy extends OutagePolicy {
	protected String m_setApplication = "";
	protected String m_setGroup = "";
	protected String m_setObject = "";
	protected String m_setText = "";
	protected String m_setSeverity = "";
	protected String m_setHost = "";
	
	public ModifyServerPolicy(ModifyServerPolicy mp) {
		this(mp.getID(), mp.getName());
		// getAction is overridden to return 4, so m_action always becomes 4 here whatever the
		// source held.
		m_action = mp.getAction();
		m_active.set(mp.isActive());
		m_description = mp.getDescription();
		m_disabledBy = mp.getDisabledBy();
		m_enabled.set(mp.isEnabled());
		m_enabledBy = mp.getEnabledBy();
		m_expectedDuration = mp.getExpectedDuration();
		// Filters come through getFiltersCopy, but m_listeners is assigned as a reference, so the
		// two policies share one listener object.
		m_filters = mp.getFiltersCopy();
		m_isDisableTime = mp.m_isDisableTime;
		m_isEnableTime = mp.m_isEnableTime;
		m_listeners = mp.m_listeners;
		m_owner = mp.getOwner();
		m_postAction = mp.getPostAction();
		m_setApplication = mp.getSetApplication();
		m_setGroup = mp.getSetGroup();
		m_setHost = mp.getSetHost();
		m_setObject = mp.getSetObject();
		m_setSeverity = mp.getSetSeverity();
		m_setText = mp.getSetText();
		m_timeInterval = mp.getTimeInterval();
	}
	
	public ModifyServerPolicy(String uuid, String name) {
		super(uuid, name);
	}
	
	@Override
	public boolean check(SEventFwd indication) {
		return super.check(indication);
	}
	
	/**
	 * Every filter must match. The first miss returns PatternMatchResult.FALSE and drops any
	 * variables gathered so far. With no filters the result is a match with an empty map.
	 */
	public PatternMatchResult checkR(SEventFwd indication)
	{
		// res starts as a match so that the loop only has to collect variables and can bail out on
		// failure.
		PatternMatchResult res = new PatternMatchResult(true, new HashMap<String, Object>()),
			checkEventR;
		for (ForwardFilter ff : m_filters)
			if (!(checkEventR = ff.checkEventR(indication)).isMatch())
				return PatternMatchResult.FALSE;
			else
				res.putVariables(checkEventR.getVariableMap());
		
		return res;
	}
	
	/**
	 * Fixed action code; setAction below ignores its argument, so this value cannot be changed.
	 */
	@Override
	public int getAction() {
		return 4;
	}
	
	@Override
	public String getActionName() {
		return "MODIFY";
	}
	
	@Override
	public int getPostAction() {
		return 0;
	}
	
	@Override
	public Object read(SDataInputStream is) throws IOException {
		// Field order must mirror send exactly: application, group, host, object, severity, text.
		// This differs from the order the fields are declared in.
		super.read(is);
		m_setApplication = is.readUTF();
		m_setGroup = is.readUTF();
		m_setHost = is.readUTF();
		m_setObject = is.readUTF();
		m_setSeverity = is.readUTF();
		m_setText = is.readUTF();
		return this;
	}

	@Override
	public void send(SDataOutputStream os) throws IOException {
		super.send(os);
		os.writeUTF(m_setApplication);
		os.writeUTF(m_setGroup);
		os.writeUTF(m_setHost);
		os.writeUTF(m_setObject);
		os.writeUTF(m_setSeverity);
		os.writeUTF(m_setText);
	}
	
	/**
	 * Deliberately a no-op, so getAction keeps returning its fixed code.
	 */
	@Override
	public void setAction(int action) {
	}

	@Override
	public void setPostAction(int postAction) {
	}

	public String getSetApplication() {
		return m_setApplication;
	}
	
	public void setSetApplication(String setApplication) {
		m_setApplication = setApplication;
	}
	
	public String getSetGroup() {
		return m_setGroup;
	}
	
	public void setSetGroup(String setGroup) {
		m_setGroup = setGroup;
	}
	
	public String getSetObject() {
		return m_setObject;
	}
	
	public void setSetObject(String setObject) {
		m_setObject = setObject;
	}
	
	public String getSetText() {
		return m_setText;
	}
	
	public void setSetText(String setText) {
		m_setText = setText;
	}
	
	public String getSetSeverity() {
		return m_setSeverity;
	}
	
	public void setSetSeverity(String setSeverity) {
		m_setSeverity = setSeverity;
	}
	
	public String getSetHost() {
		return m_setHost;
	}
	
	public void setSetHost(String setHost) {
		m_setHost = setHost;
	}
	
	@Override
	public void updateFrom(OutagePolicy sp) {
		super.updateFrom(sp);
		// Throws ClassCastException for any other OutagePolicy subtype, and by then
		// super.updateFrom has already overwritten the base fields.
		ModifyServerPolicy mp = (ModifyServerPolicy)sp;
		m_setApplication = mp.m_setApplication;
		m_setGroup = mp.m_setGroup;
		m_setHost = mp.m_setHost;
		m_setObject = mp.m_setObject;
		m_setSeverity = mp.m_setSeverity;
		m_setText = mp.m_setText;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + Objects.hashCode(m_setApplication);
		result = 31 * result + Objects.hashCode(m_setGroup);
		result = 31 * result + Objects.hashCode(m_setObject);
		result = 31 * result + Objects.hashCode(m_setText);
		result = 31 * result + Objects.hashCode(m_setSeverity);
		result = 31 * result + Objects.hashCode(m_setHost);
		return result;
	}

	/**
	 * getClass equality means an instance never equals a plain OutagePolicy or another subclass,
	 * even with the same base fields.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		ModifyServerPolicy that = (ModifyServerPolicy) o;
		return Objects.equals(m_setApplication, that.m_setApplication) && Objects.equals(m_setGroup,
				that.m_setGroup) && Objects.equals(m_setObject, that.m_setObject) && Objects.equals(
				m_setText, that.m_setText) && Objects.equals(m_setSeverity, that.m_setSeverity)
				&& Objects.equals(m_setHost, that.m_setHost);
	}
}
