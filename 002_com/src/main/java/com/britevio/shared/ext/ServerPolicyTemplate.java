/*
 * Holds one server policy: an action code, a post-action code, an enabled flag with who changed
 * it, an active flag driven by a TimeInterval, and an ordered list of ForwardFilter. check(...)
 * accepts an event only while the policy is enabled and active and every filter accepts it.
 * Changes to enabled or active state reach the registered listeners as integer event codes, and
 * enable and disable also stamp timestamps. read(...) and send(...) carry the same fields in one
 * fixed order, so a change to one must be made to the other.
 */
package com.britevio.shared.ext;

import com.britevio.log.RTLogger;
import com.britevio.shared.IID;
import com.britevio.shared.IODataStream;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServerPolicyTemplate implements IID, IODataStream {

	public static final String ACTION_UNKNOWN = "UNKNOWN";

	public static final String ACTION_NONE = "NONE";
	public static final String ACTION_DROP = "DROP";
	public static final String ACTION_DELAY = "DELAY";
	public static final String ACTION_HIDE = "HIDE";
	public static final String ACTION_MODIFY = "MODIFY";
	public static final String ACTION_PUBLISH = "PUBLISH";

	public static final int ACTION_NONE_INT = 0;
	public static final int ACTION_DROP_INT = 1;
	public static final int ACTION_DELAY_INT = 2;
	public static final int ACTION_HIDE_INT = 3;
	public static final int ACTION_MODIFY_INT = 4;
	public static final int ACTION_PUBLISH_INT = 5;

	/**
	 * Maps an action code back to its label; any code outside 0..5 yields "UNKNOWN". It must stay
	 * in step with getAction(String) and the constant tables above.
	 */
	public static String getActionLabel(int action) {
		switch (action) {
		case ACTION_NONE_INT:
			return ACTION_NONE;
		case ACTION_DROP_INT:
			return ACTION_DROP;
		case ACTION_DELAY_INT:
			return ACTION_DELAY;
		case ACTION_HIDE_INT:
			return ACTION_HIDE;
		case ACTION_MODIFY_INT:
			return ACTION_MODIFY;
		case ACTION_PUBLISH_INT:
			return ACTION_PUBLISH;
		default:
			return ACTION_UNKNOWN;
		}
	}

	/**
	 * Matches labels case-insensitively, so "drop" gives 1; null or an unmatched label gives -1.
	 */
	public static int getAction(String action) {
		if (ACTION_DROP.equalsIgnoreCase(action)) {
			return ACTION_DROP_INT;
		} else if (ACTION_DELAY.equalsIgnoreCase(action)) {
			return ACTION_DELAY_INT;
		} else if (ACTION_HIDE.equalsIgnoreCase(action)) {
			return ACTION_HIDE_INT;
		} else if (ACTION_MODIFY.equalsIgnoreCase(action)) {
			return ACTION_MODIFY_INT;
		} else if (ACTION_NONE.equalsIgnoreCase(action)) {
			return ACTION_NONE_INT;
		} else if (ACTION_PUBLISH.equalsIgnoreCase(action)) {
			return ACTION_PUBLISH_INT;
		} else {
			return -1;
		}
	}

	/**
	 * A new policy hides by default and does nothing afterwards.
	 */
	protected int m_action = ACTION_HIDE_INT;

	protected String m_disabledBy = "";

	protected AtomicBoolean m_enabled = new AtomicBoolean(false);

	protected long m_expectedDuration = -1;
	
	protected List<ForwardFilter> m_filters = new ArrayList<ForwardFilter>(1);
	
	/**
	 * Timestamps in epoch milliseconds; -1 means not stamped yet, and onEnable resets the end time
	 * back to -1.
	 */
	protected long m_isEnableTime = -1;

	protected long m_isDisableTime = -1;

	/**
	 * Transient, so it may be null after a restore; addListener recreates it in that case.
	 */
	protected transient List<IServerPolicyListener> m_listeners = new ArrayList<IServerPolicyListener>(1);

	protected int m_postAction = ACTION_NONE_INT;

	protected String m_UUID = null;

	protected AtomicBoolean m_active = new AtomicBoolean(false);

	protected TimeInterval m_timeInterval = null;

	protected String m_enabledBy = "";

	protected String m_owner = "";

	/**
	 * TimeInterval(now) uses an unbounded interval and no mask, which passes its checks, so the
	 * policy starts active from construction time onward.
	 */
	public ServerPolicyTemplate() {
		try {
			m_timeInterval = new TimeInterval(System.currentTimeMillis());
		} catch (Exception ignored) {
		}
	}

	/**
	 * Not a plain getter: it refreshes m_active from the interval through setActive, so calling it
	 * can fire activate or deactivate events. With no interval it reports whatever was last set.
	 */
	public boolean isActive() {
		if (m_timeInterval != null) {
			setActive(m_timeInterval.isActive());
		}
		return m_active.get();
	}

	public boolean isEnabled() {
		return m_enabled.get();
	}

	public void setTimeInterval(TimeInterval tm) {
		m_timeInterval = tm;
	}

	public TimeInterval getTimeInterval() {
		return m_timeInterval;
	}

	public long getExpectedDuration() {
		return m_expectedDuration;
	}

	public void setExpectedDuration(long expectedDuration) {
		this.m_expectedDuration = expectedDuration;
	}

	public int getAction() {
		return m_action;
	}

	public String getActionName() {
		return getActionLabel(m_action);
	}

	public void setAction(int action) {
		this.m_action = action;
	}

	public int getPostAction() {
		return m_postAction;
	}

	public void setPostAction(int postAction) {
		this.m_postAction = postAction;
	}

	/**
	 * Filters are ANDed in list order and the loop stops at the first rejection; an empty list
	 * accepts every event once enabled and active.
	 */
	public boolean check(SEventFwd indication) {
		if (isEnabled() && isActive()) {
			Iterator<ForwardFilter> filtersit = m_filters.iterator();
			boolean filtercheck = true;
			while (filtersit.hasNext() && filtercheck) {
				ForwardFilter ff = filtersit.next();
				filtercheck = ff.checkEvent(indication);
			}
			return filtercheck;
		}
		return false;
	}

	/**
	 * @see #setEnabled(String)
	 */
	public String getEnabledBy() {
		return m_enabledBy;
	}

	@Override
	public String getID() {
		return m_UUID;
	}

	public void setID(String uUID) {
		this.m_UUID = uUID;
	}

	public long getIsEnableTime() {
		return m_isEnableTime;
	}

	public long getIsEndTime() {
		return m_isDisableTime;
	}

	protected void setIsEndTime(long isEndTime) {
		this.m_isDisableTime = isEndTime;
	}

	protected void setIsEnableTime(long isEndTime) {
		this.m_isEnableTime = isEndTime;
	}

	/**
	 * @see #setDisabled(String)
	 */
	public String getDisabledBy() {
		return m_disabledBy;
	}

	/**
	 * Returns the live list, so changes made by callers affect check(...) and send(...) directly.
	 */
	public List<ForwardFilter> getFilters() {
		return m_filters;
	}

	public void setFilters(List<ForwardFilter> filters) {
		m_filters.clear();
		addFilters(filters);
	}

	public boolean addFilters(List<ForwardFilter> filters) {
		return m_filters.addAll(filters);
	}
	
	public void addFilter(ForwardFilter filter) {
		m_filters.add(filter);
	}

	public boolean removeFilter(ForwardFilter filter) {
		return m_filters.remove(filter);
	}

	/**
	 * Copy filters
	 */
	public List<ForwardFilter> getFiltersCopy() {
		return new ArrayList<ForwardFilter>(m_filters);
	}

	public void setNewFilters(List<ForwardFilter> filters) {
		m_filters.clear();
		m_filters.addAll(filters);
	}

	/**
	 * Event code 1 marks activation and code 2 deactivation; listeners are called on the caller's
	 * thread in registration order.
	 */
	protected void onActivate() {
		for (IServerPolicyListener l : m_listeners) {
			l.onEvent(1, this);
		}
	}

	protected void onDeactivate() {
		for (IServerPolicyListener l : m_listeners) {
			l.onEvent(2, this);
		}
	}

	/**
	 * compareAndSet(!active, active) succeeds only when the flag really flips, so repeated
	 * setActive(true) calls fire onActivate once.
	 */
	protected void setActive(boolean active) {
		if (m_active.compareAndSet(!active, active)) {
			if (active) {
				onActivate();
			} else {
				onDeactivate();
			}
		}
	}

	/**
	 * Duplicates are detected with the listener's equals and are not added twice.
	 */
	public void addListener(IServerPolicyListener listener) {
		if (m_listeners == null) {
			m_listeners = new ArrayList<IServerPolicyListener>(1);
		}
		if (!m_listeners.contains(listener)) {
			m_listeners.add(listener);
		}
	}

	/**
	 * Acts only on a false-to-true transition: it records who enabled, clears the disabler and
	 * fires event 3. The enabledBy value stays after a later disable.
	 */
	public void setEnabled(String byWho) {
		if (m_enabled.compareAndSet(false, true)) {
			m_enabledBy = byWho;
			m_disabledBy = "";
			onEnable();
		}
	}

	/**
	 * The caller chooses the event code sent to listeners; it acts only when the policy was
	 * enabled.
	 */
	public void setDisabled(String byWho, int serverListenerCode) {
		if (m_enabled.compareAndSet(true, false)) {
			m_disabledBy = byWho;
			onDisable(serverListenerCode);
		} 
	}
	
	/**
	 * Post-action DROP gives event 6 and PUBLISH gives 7. HIDE, NONE and any other post-action,
	 * such as DELAY or MODIFY, keep the default 5.
	 */
	public void setDisabled(String byWho) {
		if (m_enabled.compareAndSet(true, false)) {
			m_disabledBy = byWho;
			
			// listener event code depends on the post action
			int eventCode = 5;
			switch (m_postAction) {
			case ServerPolicyTemplate.ACTION_DROP_INT: {
				eventCode = 6;
				break;
			}
			case ServerPolicyTemplate.ACTION_PUBLISH_INT: {
				eventCode = 7;
				break;
			}
			case ServerPolicyTemplate.ACTION_HIDE_INT: {
				eventCode = 5;
				break;
			}
			case ServerPolicyTemplate.ACTION_NONE_INT: {
				eventCode = 5;
				break;
			}
			}
			onDisable(eventCode);
		} 
	}

	/**
	 * The order matters here: both timestamps are set before listeners run, so listeners see the
	 * new enable time and an end time of -1.
	 */
	protected void onEnable() {
		m_isEnableTime = System.currentTimeMillis();
		setIsEndTime(-1);
		for (IServerPolicyListener l : m_listeners) {
			l.onEvent(3, this);
		}
	}

	/**
	 * Stamps the end time, then fires the fixed event code 4.
	 */
	protected void onDisable() {
		setIsEndTime(System.currentTimeMillis());
		for (IServerPolicyListener l : m_listeners) {
			l.onEvent(4, this);
		}
	}

	protected void onDisable(int serverListenerCode) {
		setIsEndTime(System.currentTimeMillis());
		for (IServerPolicyListener l : m_listeners) {
			l.onEvent(serverListenerCode, this);
		}
	}
	
	/**
	 * Hashes only the ID; objects that equals(...) treats as equal share an ID, so the hash stays
	 * consistent with equals.
	 */
	@Override
	public int hashCode() {
		return m_UUID == null ? 0 : m_UUID.hashCode();
	}

	/**
	 * Compares identity and configuration fields and the filters in list order. It ignores the
	 * enable time, the active flag and the listeners.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean ie = false;
		if (!(obj instanceof ServerPolicyTemplate)) {
		} else {
			ServerPolicyTemplate sp = (ServerPolicyTemplate) obj;
			ie = (((m_UUID == sp.m_UUID) || (m_UUID != null && m_UUID.equals(sp.m_UUID))) && ((m_owner == sp.m_owner) || (m_owner != null && m_owner.equals(sp.m_owner))) && m_action == sp.m_action && m_postAction == sp.m_postAction
					&& m_expectedDuration == sp.m_expectedDuration && ((m_disabledBy == sp.m_disabledBy) || (m_disabledBy != null && m_disabledBy.equals(sp.m_disabledBy))) && (m_enabled.get() == sp.m_enabled.get())
					&& ((m_enabledBy == sp.m_enabledBy) || (m_enabledBy != null && m_enabledBy.equals(sp.m_enabledBy))) && (m_isDisableTime == sp.m_isDisableTime)
					&& ((m_timeInterval == sp.m_timeInterval) || (m_timeInterval != null && m_timeInterval.equals(sp.m_timeInterval))));

			if (ie) {
				ie = Arrays.equals(m_filters.toArray(), sp.m_filters.toArray());
			}
		}
		return ie;
	}

	/**
	 * Field order must mirror send(...). Decoded filters are appended to the current list, and the
	 * object itself is returned.
	 */
	@Override
	public Object read(SDataInputStream is) throws IOException {
		m_UUID = is.readUTF();
		m_owner = is.readUTF();
		m_action = is.readInt();

		m_expectedDuration = is.readLong();
		m_isEnableTime = is.readLong();
		m_isDisableTime = is.readLong();
		m_postAction = is.readInt();

		// TimeInterval
		long firstStart = is.readLong();
		long interval = is.readLong();
		String mask = is.readUTF();

		// Each filter record is preceded by a true flag, and a false flag ends the list.
		while (is.readBoolean()) {
			int countProps = is.readInt();
			Properties props = new Properties();
			for (int i = 0; i < countProps; i++) {
				String key = is.readUTF();
				String value = is.readUTF();
				props.setProperty(key, value);
			}
			// A filter that cannot be built is logged and skipped. Its key/value pairs have
			// already been read, so the stream stays aligned for the next record.
			try {
				ForwardFilter ff = ForwardFilter.getInstance(props);
				m_filters.add(ff);
			} catch (Throwable t) {
				RTLogger.print(2, "Invalid Filter: " + props, t);
			}
		}

		// An empty mask string means no TimeMask; a mask that cannot be parsed is logged and
		// treated as absent.
		TimeMask tm = null;
		if (mask != null && mask.length() > 0) {
			try {
				tm = new TimeMask(mask);
			} catch (Exception e) {
				RTLogger.print(2, "Invalid TimeMask: " + mask, e);
			}
		}
		try {
			m_timeInterval = new TimeInterval(firstStart, interval, tm);
		} catch (Exception e) {
			RTLogger.print(2, "Invalid TimeInterval: " + interval, e);
			try {
				m_timeInterval = new TimeInterval(firstStart, 0, tm);
			} catch (Exception ignored) {
			}
		}

		return this;
	}

	/**
	 * Writes the time interval without a null check, so m_timeInterval must be set; the
	 * constructor and read(...) normally provide one.
	 */
	@Override
	public void send(SDataOutputStream os) throws IOException {
		os.writeUTF(m_UUID);
		os.writeUTF(m_owner);
		os.writeInt(m_action);

		os.writeLong(m_expectedDuration);
		os.writeLong(m_isEnableTime);
		os.writeLong(m_isDisableTime);
		os.writeInt(m_postAction);

		// TimeInterval
		os.writeLong(m_timeInterval.getFirstStart());
		os.writeLong(m_timeInterval.getInterval());
		String mask = "";
		if (m_timeInterval.getTimeMask() != null) {
			mask = m_timeInterval.getTimeMask().getMask();
		}
		os.writeUTF(mask);

		Iterator<ForwardFilter> it = getFilters().iterator();
		// Filter framing: two filters are written as true, f1, true, f2, false, and no filters as
		// a single false.
		os.writeBoolean(it.hasNext());
		while (it.hasNext()) {
			ForwardFilter forwardFilter = it.next();
			Properties p = forwardFilter.getProperties();

			os.writeInt(p.size());
			for (Map.Entry<Object, Object> en : p.entrySet()) {
				String key = (String) en.getKey();
				String value = (String) en.getValue();
				if (value == null) {
					value = "";
				}
				os.writeUTF(key);
				os.writeUTF(value);
			}
			os.writeBoolean(it.hasNext());
		}
	}

	public String getOwner() {
		return m_owner;
	}

	public void setOwner(String owner) {
		this.m_owner = owner;
	}

	/**
	 * The FORCE setters change state directly, without listener events, timestamps or transition
	 * checks.
	 */
	public void setActiveFORCE(boolean isActive) {
		this.m_active.set(isActive);
	}
	
	public void setEnabledByFORCE(String who) {
		this.m_enabledBy = who;
	}
	
	public void setDisabledByFORCE(String who) {
		this.m_disabledBy = who;
	}
	
	public void setEnabledFORCE(boolean isEnabled) {
		this.m_enabled.set(isEnabled);
	}
	
}
