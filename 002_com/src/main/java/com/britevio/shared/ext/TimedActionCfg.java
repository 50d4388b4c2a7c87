package com.britevio.shared.ext;

import com.britevio.shared.IODataStream;
import com.britevio.shared.Interval;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Календарное описание временных отрезков в течение которых нужно применить собственное действие общего движка трафика
 */
public class TimedActionCfg implements IODataStream, Cloneable {

	public final int STATE_ENABLED = 1; /** CТЕЙТ Разрешен */
	public final int STATE_RUNNING = 2; /** СТЕЙТ Исполняется */
	public static final String TYPE_USER = "USER"; /** исходник действия - пользователь */
	public static final String TYPE_RULE = "RULE"; /** исходник действия - правило */
	public static final String TYPE_AGENT = "AGENT"; /** исходник действия - агент */

	public static String ACTION_DROP = "DROP";
	public static String ACTION_DELAY = "DELAY";
	public static String ACTION_HIDE = "HIDE";
	public static String ACTION_MODIFY = "MODIFY";

	public final static int ACTION_DROP_INT = 1;
	public final static int ACTION_DELAY_INT = 2;
	public final static int ACTION_HIDE_INT = 3;
	public final static int ACTION_MODIFY_INT = 4;


	protected String m_id = null;
	protected String m_startTimePattern = "-"; /** маска таймера */
	protected TimeMask m_timeMask = null; /** класс, для обработки масок */
	protected String m_intervalStr = "1h";
	protected Interval m_interval = null; /** длительность отрезка времени */
	protected long m_currentBeginTime = -1; /** рассчитанное время начала блока */
	protected long m_currentEndTime = -1; /** рассчитанное время конца блока */
	/** тип пользователя,  по которому нужно применить данную настройку лимита */
	protected String m_initiatorType = TYPE_RULE;
	/** непосредственно по имени */
	protected String m_initiatorID = "";
	protected int m_action = ACTION_HIDE_INT; /** действие */
	protected String m_label = ""; /** пользовательское имя правила */
	protected String m_descr = ""; /** пользовательское описание правила */
	protected int m_stateMask = STATE_ENABLED; /** внутренние флаги правила */
	/** фильтры правила */
	protected Map<String, String> m_filters = new LinkedHashMap<String, String>();


	/**
	 * Builds a config and computes its first begin time. Throws if the interval parses to zero or
	 * negative milliseconds.
	 */
	public static TimedActionCfg getInstance(String mask, String interval) throws Exception {
		TimedActionCfg cfg = new TimedActionCfg();
		cfg.m_intervalStr=interval;
		cfg.m_startTimePattern = mask;
		init(cfg);
		return cfg;
	}

	private static void init(TimedActionCfg cfg) throws Exception {
		cfg.m_interval = Interval.parseInterval(cfg.m_intervalStr, -1);
		if(cfg.m_interval.getIntervalMilliseconds()<=0) throw new Exception("Invalid interval");
		cfg.m_timeMask = new TimeMask(cfg.m_startTimePattern);
		// Positions the mask one interval before now, so a block that started within the last
		// interval is not skipped. For example, at 12:30 with "1h" the search starts from 11:30.
		long time = System.currentTimeMillis() - cfg.m_interval.getIntervalMilliseconds();
		cfg.m_timeMask.setTime(time);
		cfg.m_currentBeginTime = cfg.m_timeMask.getNextTime();
	}

	/**
	 * As init, but an invalid interval or mask leaves the config inactive instead of failing.
	 */
	private static void initOrInactive(TimedActionCfg cfg) {
		try {
			init(cfg);
		} catch (Exception e) {
			cfg.m_timeMask = null;
		}
	}



	/**
	 * Maps the ACTION_*_INT codes to their labels. Any other code gives "UNKNOWN".
	 */
	public static String getActionLabel(int action){
		switch (action){
			case 1:
				return ACTION_DROP;
			case 2:
				return ACTION_DELAY;
			case 3:
				return ACTION_HIDE;
			case 4:
				return ACTION_MODIFY;
			default:
				return "UNKNOWN";
		}
	}



	/** инициализуем с настройкой по умолчанию */
	public TimedActionCfg() {
		// Each instance gets a fresh random id, and equals and hashCode depend only on it.
		m_id = UUID.randomUUID().toString();
	}

	public void setEnabled() {
		m_stateMask = m_stateMask | STATE_ENABLED;
	}

	public void setDisabled() {
		// Clears only the enabled bit and keeps any other flags in the state mask.
		m_stateMask = m_stateMask & (~STATE_ENABLED);
	}

	public boolean isEnabled() {
		return (m_stateMask & STATE_ENABLED) == STATE_ENABLED;
	}


	/**
	 * Creates the mask lazily from the start pattern. read replaces it with one for the pattern read.
	 */
	public TimeMask getTimeMask() throws Exception {
		if(m_timeMask == null) {
			m_timeMask = new TimeMask(m_startTimePattern);
		}
		return m_timeMask;
	}


	/**
	 * Recomputes the current block on each call and is true when now lies in [begin, end). Needs
	 * m_timeMask and m_interval set, as getInstance, read and clone do. Otherwise the exception is
	 * caught and false is returned.
	 */
	public boolean isActive() {
		if (isEnabled()) {
			long now = System.currentTimeMillis();

			if(m_currentEndTime>0 && m_currentBeginTime<=now && now<m_currentEndTime){
				return true;
			} else {
				m_currentEndTime = -1;
				m_currentBeginTime = -1;
			}

			try {
				m_timeMask.setTime(now - m_interval.getIntervalMilliseconds() - 1000L);
				m_currentBeginTime = m_timeMask.getNextTime();
				m_currentEndTime = m_currentBeginTime + m_interval.getIntervalMilliseconds();
				if (!((now < m_currentBeginTime) || (now >= m_currentEndTime))) {
					return true;
				}
			} catch (Throwable e) {
				// Any failure in the mask or interval leaves both times at -1, and the config
				// counts as inactive.
				m_currentBeginTime = -1;
				m_currentEndTime = -1;
			}
		}
		return false;
	}



	@Override
	public Object read(SDataInputStream dis) throws IOException {
		m_id = dis.readUTF();
		m_action = dis.readInt();
		m_descr = dis.readUTF();
		m_label = dis.readUTF();
		// Entries are added to the existing map, which is not cleared first.
		while (dis.readBoolean()) {
			m_filters.put(dis.readUTF(), dis.readUTF());
		}
		m_initiatorID = dis.readUTF();
		m_initiatorType = dis.readUTF();
		m_intervalStr = dis.readUTF();
		m_startTimePattern = dis.readUTF();
		m_stateMask = dis.readInt();
		m_currentEndTime = -1;
		initOrInactive(this);
		// список пользоваталей - удаляем, на фиг
		while (dis.readBoolean()) {
			dis.readUTF();
		}
		return this;
	}

	@Override
	public void send(SDataOutputStream dos) throws IOException {
		dos.writeUTF(m_id);
		dos.writeInt(m_action);
		dos.writeUTF(m_descr);
		dos.writeUTF(m_label);
		for (Iterator<Map.Entry<String, String>> it = m_filters.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> entry = it.next();
			dos.writeBoolean(true);
			dos.writeUTF(entry.getKey());
			dos.writeUTF(entry.getValue());
		}
		dos.writeBoolean(false);
		dos.writeUTF(m_initiatorID);
		dos.writeUTF(m_initiatorType);
		dos.writeUTF(m_intervalStr);
		dos.writeUTF(m_startTimePattern);
		dos.writeInt(m_stateMask);
		// список пользоваталей - пустой
		dos.writeBoolean(false);
	}

	/** копия настройки с новым идентификатором */
	@Override
	protected TimedActionCfg clone() throws CloneNotSupportedException {
		TimedActionCfg newObj = new TimedActionCfg();
		newObj.m_action = m_action;
		newObj.m_descr = m_descr;
		newObj.m_filters = new LinkedHashMap<>(m_filters);
		newObj.m_initiatorID = m_initiatorID;
		newObj.m_initiatorType = m_initiatorType;
		newObj.m_interval = m_interval;
		newObj.m_intervalStr = m_intervalStr;
		newObj.m_label = m_label;
		newObj.m_startTimePattern = m_startTimePattern;
		newObj.m_stateMask = m_stateMask;
		initOrInactive(newObj);
		return newObj;
	}

	@Override
	public boolean equals(Object obj) {
		// Identity is the id alone, so configs with different settings but the same id are equal.
		if ((obj != null) && (obj instanceof TimedActionCfg)) {
			return m_id.equals(((TimedActionCfg) obj).m_id);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return m_id.hashCode();
	}

	public long getCurrentBeginTime() {
		return m_currentBeginTime;
	}
}
