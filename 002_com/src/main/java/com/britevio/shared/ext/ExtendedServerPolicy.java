/*
 * Extends a server policy with await settings, key, close-mask and auto-action overrides,
 * deduplication and AV/KPI flags, node group forward filters and custom attributes. read and send
 * handle these fields on a binary stream after the superclass part, in one fixed order, so a
 * change to one needs the same change to the other. updateFrom copies every extended field from
 * another instance and then rebuilds a transient map from agent ID to expiry time. That map is
 * filled lazily from the agent IDs of the node group filters. checkNodeGroupsAndApplyTime moves
 * the expiry forward for agents that an incoming event matches, using an await interval in
 * milliseconds that is parsed once and cached until reset.
 */
package com.britevio.shared.ext;

import com.britevio.log.RTLogger;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.Interval;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.DiffComparable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * Class to hold a server policy, because some attributes needed to be added.
 * 
 */
public class ExtendedServerPolicy extends ModifyServerPolicy {
	protected boolean insertAsClosed = false;

	/**
	 * Stays null until a custom attribute is added or read, so callers of getCAs must expect null
	 * as well as an empty map.
	 */
	protected Map<String, String> setCustomAttributes = null;

	protected boolean await = false;
	protected boolean awaitDropOriginal = false;
	protected boolean awaitAcknowledge = false;
	protected boolean awaitInsertAsClosed = false;
	/**
	 * Defaults to "" for the (uuid, name) constructor, but the copy constructor sets it to null.
	 */
	protected String awaitInterval = "";
	protected String awaitSetText = "";

	protected String setKey = "";
	protected String setCloseMask = "";
	protected String setAutoAction = "";
	protected String setAutoActionNode = "";
	/**
	 * Written and read as an int in seconds and included in equals; defaults to 120.
	 */
	protected int setAutoActionTimeoutSec = 120;

	protected boolean overwriteAvOrKpi = false;
	protected boolean avFlag = false;
	protected boolean kpiFlag = false;
	
	protected boolean overwriteDeDuplication = false;
	protected boolean deduplicate = true;
	protected boolean deduplicateKeyOnly = false;

	// Filter e.g. "NodeGroupForwardFilter"
	protected List<ForwardFilter> nodeGroupFilters = new ArrayList<ForwardFilter>(0);
	
	// Runtime value, not persisted
	protected transient long runtimeAwaitIntervalMillis = 0;

	/**
	 * Transient and null until first use; nulling it makes getAgent2ExpireTime rebuild it from
	 * scratch with fresh expiry times. Once created it is a ConcurrentHashMap.
	 */
	protected transient Map<String, Long> agent2ExpireTime = null;

	/**
	 * Fields not reset here keep their initializer defaults, such as deduplicate true and a 120
	 * second timeout; nodeGroupFilters starts as a new empty list.
	 */
	public ExtendedServerPolicy(ModifyServerPolicy mp) {
		super(mp);

		awaitInterval = null;
		awaitSetText = "";
		setCustomAttributes = null;

		await = false;
		awaitDropOriginal = false;
		awaitAcknowledge = false;
		awaitInsertAsClosed = false;
		insertAsClosed = false;

		runtimeAwaitIntervalMillis = 0;
	}


	public ExtendedServerPolicy(String uuid, String name) {
		super(uuid, name);
	}

	/**
	 * The order of reads must match send exactly, because the stream carries no field names; the
	 * superclass part comes first.
	 */
	public Object read(SDataInputStream is) throws IOException {
		super.read(is);

		insertAsClosed = is.readBoolean();

		await = is.readBoolean();
		awaitDropOriginal = is.readBoolean();
		awaitAcknowledge = is.readBoolean();
		awaitInterval = is.readUTF();
		awaitSetText = is.readUTF();
		awaitInsertAsClosed = is.readBoolean();

		setKey = is.readUTF();
		setCloseMask = is.readUTF();
		setAutoAction = is.readUTF();
		setAutoActionNode = is.readUTF();
		
		deduplicate = is.readBoolean();
		deduplicateKeyOnly = is.readBoolean();
		
		setAutoActionTimeoutSec = is.readInt();

		overwriteAvOrKpi = is.readBoolean();
		overwriteDeDuplication = is.readBoolean();
		avFlag = is.readBoolean();
		kpiFlag = is.readBoolean();

		// Read all filters (from properties)
		while (is.readBoolean()) {
			int i;
			int countProps = is.readInt();

			Properties prop = new Properties();

			for (i = 0; i < countProps; ++i) {
				String key = is.readUTF();
				String value = is.readUTF();

				prop.setProperty(key, value);
			}

			// A filter that ForwardFilter.getInstance rejects is logged and dropped, but its bytes
			// are already consumed, so the stream stays aligned for the fields that follow.
			try {
				ForwardFilter ff = ForwardFilter.getInstance(prop);

				nodeGroupFilters.add(ff);
			} catch (Exception e) {
				// Skip an invalid filter
				RTLogger.print(2, "Invalid NGFilter: " + prop, e);
			}
		}

		// Each CA is prefixed with "true"
		while (is.readBoolean()) {
			// The map is created only when at least one attribute arrives, so a stream without
			// attributes leaves it null.
			if (setCustomAttributes == null)
				setCustomAttributes = new HashMap<String, String>(2);

			String caName = is.readUTF();
			String value = is.readUTF();

			setCustomAttributes.put(caName, value);
		}

		// Skip removed CAs (boolean)
		while (is.readBoolean())
			is.readUTF();

		// Returns this instance, now filled from the stream.
		return this;
	}

	public void send(SDataOutputStream os) throws IOException {
		super.send(os);

		os.writeBoolean(insertAsClosed);

		os.writeBoolean(await);
		os.writeBoolean(awaitDropOriginal);
		os.writeBoolean(awaitAcknowledge);
		// awaitInterval can be null after the copy constructor, and this writeUTF call writes it
		// as it stands.
		os.writeUTF(awaitInterval);
		os.writeUTF(awaitSetText);
		os.writeBoolean(awaitInsertAsClosed);
		os.writeUTF(setKey);
		os.writeUTF(setCloseMask);
		os.writeUTF(setAutoAction);
		os.writeUTF(setAutoActionNode);
		
		os.writeBoolean(deduplicate);
		os.writeBoolean(deduplicateKeyOnly);
		
		os.writeInt(setAutoActionTimeoutSec);

		os.writeBoolean(overwriteAvOrKpi);
		os.writeBoolean(overwriteDeDuplication);
		os.writeBoolean(avFlag);
		os.writeBoolean(kpiFlag);

		// Save all Node Group filters, each prefixed with "true"
		Iterator<ForwardFilter> it = getNodeGroupFilters().iterator();
		os.writeBoolean(it.hasNext());
		while (it.hasNext()) {
			ForwardFilter forwardFilter = it.next();

			Properties p = forwardFilter.getProperties();

			os.writeInt(p.size());

			for (Map.Entry<Object, Object> en : p.entrySet()) {
				String key = (String) en.getKey();
				String value = (String) en.getValue();

				// A null property value is written as "", so after a read it comes back as an
				// empty string rather than null.
				if (value == null)
					value = "";

				os.writeUTF(key);
				os.writeUTF(value);
			}

			os.writeBoolean(it.hasNext());
		}

		// Each CA is prefixed with "true"
		if (setCustomAttributes != null && setCustomAttributes.size() > 0) {
			for (Map.Entry<String, String> en : setCustomAttributes.entrySet()) {
				os.writeBoolean(true); // keep CA
				os.writeUTF(en.getKey());
				os.writeUTF(en.getValue());
			}

			os.writeBoolean(false);
		} else
			os.writeBoolean(false);

		// Removed CAs (not used)
		os.writeBoolean(false);

	}

	public boolean isInsertAsClosed() {
		return insertAsClosed;
	}

	public void setInsertAsClosed(boolean insertAsClosed) {
		this.insertAsClosed = insertAsClosed;
	}

	/**
	 * Returns the live map, so changes made by the caller affect this policy; the result can be
	 * null.
	 */
	public Map<String, String> getCAs() {
		return setCustomAttributes;
	}

	/**
	 * Creates the map on first use; a second put with the same name replaces the earlier value.
	 */
	public void addCAs(String caName, String value) {
		if (setCustomAttributes == null)
			setCustomAttributes = new HashMap<String, String>(2);

		setCustomAttributes.put(caName, value);
	}
	
	public String getCA(String caName)
	{
		return setCustomAttributes == null ? null : setCustomAttributes.get(caName);
	}

	public boolean isAwait() {
		return await;
	}

	public void setAwait(boolean createNewIndi) {
		await = createNewIndi;
	}

	public boolean isAwaitAcknowlede() {
		return awaitAcknowledge;
	}

	public void setAwaitAcknowledge(boolean doAcknowlede) {
		awaitAcknowledge = doAcknowlede;
	}

	public String getAwaitInterval() {
		return awaitInterval;
	}

	public void setAwaitInterval(String awaitInterval) {
		this.awaitInterval = awaitInterval;
	}

    /**
     * Sets the await interval time in milliseconds to 0. This can be used if the
     * await interval was changed recently.
     */
	private void resetRuntimeAwaitIntervalMillis() {
		this.runtimeAwaitIntervalMillis = 0;
	}

	/**
	 * Parses awaitInterval only when await is set and the cached value is 0, then caches the
	 * result. A result under 1000 ms disables the policy but is still cached and returned; for
	 * example, 500 ms stays cached, while 0 is parsed again on the next call. When await is false,
	 * the method returns the cached value without parsing, which is 0 unless it was computed
	 * earlier.
	 */
	public long getRuntimeAwaitIntervalMillis() {
		if (await && runtimeAwaitIntervalMillis == 0) {
			runtimeAwaitIntervalMillis = Interval.parseInterval(awaitInterval, -1).getIntervalMilliseconds();

			// At least one second
			if (runtimeAwaitIntervalMillis < 1000)
				setDisabled("Server detects invalid interval");
		}

		return runtimeAwaitIntervalMillis;
	}

	public String getAwaitSetText() {
		return awaitSetText;
	}

	public void setAwaitSetText(String awaitSetText) {
		this.awaitSetText = awaitSetText;
	}

	public boolean isAwaitInsertAsClosed() {
		return awaitInsertAsClosed;
	}

	public void setAwaitInsertAsClosed(boolean awaitInsertAsClosed) {
		this.awaitInsertAsClosed = awaitInsertAsClosed;
	}

	public boolean isAwaitDropOriginal() {
		return awaitDropOriginal;
	}

	public void setAwaitDropOriginal(boolean dropOriginal) {
		this.awaitDropOriginal = dropOriginal;
	}

	/**
	 * Copies the extended fields only when the source is an ExtendedServerPolicy; other sources
	 * update the superclass part only.
	 */
	public void updateFrom(OutagePolicy sp) {
		super.updateFrom(sp);

		if (sp instanceof ExtendedServerPolicy) {
			ExtendedServerPolicy ep = (ExtendedServerPolicy) sp;

			insertAsClosed = ep.insertAsClosed;
			await = ep.await;
			awaitDropOriginal = ep.awaitDropOriginal;
			awaitAcknowledge = ep.awaitAcknowledge;
			// This comparison has to run before awaitInterval is overwritten. A changed interval
			// discards every stored expiry time so that the rebuild computes them all with the new
			// interval.
			if (!Objects.equals(awaitInterval, ep.awaitInterval))
				agent2ExpireTime = null;
			awaitInterval = ep.awaitInterval;
			awaitSetText = ep.awaitSetText;
			awaitInsertAsClosed = ep.awaitInsertAsClosed;
			setKey = ep.setKey;
			setCloseMask = ep.setCloseMask;
			setAutoAction = ep.setAutoAction;
			setAutoActionNode = ep.setAutoActionNode;
			deduplicate = ep.deduplicate;
			deduplicateKeyOnly = ep.deduplicateKeyOnly;
			setAutoActionTimeoutSec = ep.setAutoActionTimeoutSec;

			overwriteAvOrKpi = ep.overwriteAvOrKpi;
			overwriteDeDuplication = ep.overwriteDeDuplication;
			avFlag = ep.avFlag;
			kpiFlag = ep.kpiFlag;

			// The filter list and the attribute map are shared by reference with the source, not
			// copied, so later changes through either object affect both.
			nodeGroupFilters = ep.getNodeGroupFilters();
			
			setCustomAttributes = ep.getCAs();

			// Runs after all fields are copied, so the rebuild sees the new filters and interval.
			rebuildAgent2TimeRtMap();
		}
	}

	/**
	 * Hashes m_name alone, and a null name gives 0.
	 */
	public int hashCode() {
		return m_name == null ? 0 : m_name.hashCode();
	}

	/**
	 * Requires super.equals first, then compares the strings null-safely along with the flags and
	 * the timeout. Custom attributes are compared by count and then value by value for each key,
	 * treating null and empty maps alike. Filters are compared by position, so the same filters in
	 * a different order are unequal.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;

		boolean eq = false;

		if (obj instanceof ExtendedServerPolicy) {
			eq = super.equals(obj);

			if (eq) {
				ExtendedServerPolicy other = (ExtendedServerPolicy) obj;

				eq = (awaitInterval == null) ? other.awaitInterval == null : awaitInterval.equals(other.awaitInterval);
				eq = eq && ((awaitSetText == null) ? other.awaitSetText == null : awaitSetText.equals(other.awaitSetText));

				eq = eq
						&& await == other.await
						&& awaitDropOriginal == other.awaitDropOriginal
						&& awaitAcknowledge == other.awaitAcknowledge
						&& insertAsClosed == other.insertAsClosed;

				eq = eq && ((setKey == null) ? other.setKey == null : setKey.equals(other.setKey));
				eq = eq && ((setCloseMask == null) ? other.setCloseMask == null : setCloseMask.equals(other.setCloseMask));
				eq = eq && ((setAutoAction == null) ? other.setAutoAction == null : setAutoAction.equals(other.setAutoAction));
				eq = eq && ((setAutoActionNode == null) ? other.setAutoActionNode == null : setAutoActionNode.equals(other.setAutoActionNode));
				eq = eq && deduplicate == other.deduplicate;
				eq = eq && deduplicateKeyOnly == other.deduplicateKeyOnly;
				eq = eq && setAutoActionTimeoutSec == other.setAutoActionTimeoutSec;

				eq = eq && overwriteAvOrKpi == other.overwriteAvOrKpi;
				eq = eq && overwriteDeDuplication == other.overwriteDeDuplication;
				eq = eq && avFlag == other.avFlag;
				eq = eq && kpiFlag == other.kpiFlag;

				if (eq) {
					int size = setCustomAttributes == null ? 0 : setCustomAttributes.size();
					int otherSize = other.setCustomAttributes == null ? 0 : other.setCustomAttributes.size();

					eq = size == otherSize;

					if (eq && size > 0) {
						for (Map.Entry<String, String> en : setCustomAttributes.entrySet()) {
							String otherValue = other.setCustomAttributes.get(en.getKey());

							// A key that is missing in the other map yields otherValue null, which
							// makes a non-null value unequal.
							eq = (en.getValue() == null) ? otherValue == null : en.getValue().equals(otherValue);

							if (!eq)
								break;
						}

					}

					// Different number of filters is never equal
					if (eq && nodeGroupFilters.size() != other.nodeGroupFilters.size())
						eq = false;

					if (eq) {
						for (int i = 0; i < nodeGroupFilters.size(); ++i) {
							ForwardFilter f1 = nodeGroupFilters.get(i);
							ForwardFilter f2 = other.nodeGroupFilters.get(i);

							// One is nulled?
							if ((f1 != null) || (f2 != null)) {
								try {
									// Filters are compared only by m_attribute using != and by
									// m_pattern using equals. Any exception thrown here, such as
									// one from a null m_pattern, makes the result false.
									if ((f1 == null) || (f2 == null) || (f1.m_attribute != f2.m_attribute) || !f1.m_pattern.equals(f2.m_pattern)) {
										// No need to check the rest here
										return false;
									}
								} catch (Throwable ignored) {
									// No need to check the rest here
									return false;
								}
							}
						}

					}
				}
			}
		}

		return eq;
	}

	public String getSetKey() {
		return setKey;
	}

	public void setSetKey(String setKey) {
		this.setKey = setKey;
	}

	public String getSetCloseMask() {
		return setCloseMask;
	}

	public void setSetCloseMask(String setCloseMask) {
		this.setCloseMask = setCloseMask;
	}

	/**
	 * Accepts only NodeGroupForwardFilter, although the list also holds other ForwardFilter types
	 * from read or setNodeGroupFilters.
	 */
	public void addNodeGroupFilter(NodeGroupForwardFilter f) {
		nodeGroupFilters.add(f);
	}

	public List<ForwardFilter> getNodeGroupFilters() {
		return nodeGroupFilters;
	}

	public void setNodeGroupFilters(List<ForwardFilter> nodeGroupFilters) {
		this.nodeGroupFilters = nodeGroupFilters;
	}

	public String getSetAutoAction() {
		return setAutoAction;
	}

	public void setSetAutoAction(String setAutoAction) {
		this.setAutoAction = setAutoAction;
	}

	public String getSetAutoActionNode() {
		return setAutoActionNode;
	}

	public void setSetAutoActionNode(String setAutoActionNode) {
		this.setAutoActionNode = setAutoActionNode;
	}

	public boolean isDeduplicate() {
		return deduplicate;
	}

	public void setDeduplicate(boolean deduplicate) {
		this.deduplicate = deduplicate;
	}

	public boolean isDeduplicateKeyOnly() {
		return deduplicateKeyOnly;
	}

	public void setDeduplicateKeyOnly(boolean deduplicateKeyOnly) {
		this.deduplicateKeyOnly = deduplicateKeyOnly;
	}

	public int getSetAutoActionTimeoutSec() {
		return setAutoActionTimeoutSec;
	}

	public void setSetAutoActionTimeoutSec(int setAutoActionTimeoutSec) {
		this.setAutoActionTimeoutSec = setAutoActionTimeoutSec;
	}

	public boolean isAV() {
		return avFlag;
	}

	public void setAV(boolean aV) {
		avFlag = aV;
	}

	public boolean isKPI() {
		return kpiFlag;
	}

	public void setKPI(boolean kPI) {
		kpiFlag = kPI;
	}

	public boolean isOverwriteAV_KPI() {
		return overwriteAvOrKpi;
	}

	public void setOverwriteAV_KPI(boolean overwriteAVKPI) {
		this.overwriteAvOrKpi = overwriteAVKPI;
	}

	public boolean isOverwriteDeDuplication() {
		return overwriteDeDuplication;
	}

	public void setOverwriteDeDuplication(boolean overwriteDeDuplication) {
		this.overwriteDeDuplication = overwriteDeDuplication;
	}

	/**
	 * Resets the cached interval first, so that setNextExpire parses the current awaitInterval. A
	 * null map is built from scratch. Otherwise the map is diffed against the agent IDs now in the
	 * node group filters: IDs reported as deleted are removed, new and updated IDs get a fresh
	 * expiry, and unchanged IDs keep their current expiry.
	 */
	public void rebuildAgent2TimeRtMap() {
		resetRuntimeAwaitIntervalMillis();

		if (agent2ExpireTime == null) {
			getAgent2ExpireTime();
		} else {
			final Set<String> mapNow = new HashSet<>();

			for (ForwardFilter ff : nodeGroupFilters) {
				if (ff instanceof NodeGroupForwardFilter) {
					NodeGroupForwardFilter ngff = (NodeGroupForwardFilter) ff;

					mapNow.addAll(ngff.getAllAgentIDs().keySet());
				}
			}

			final DiffComparable<String> idDiff = new DiffComparable<String>(mapNow, agent2ExpireTime.keySet());

			// Remove deleted objects
			agent2ExpireTime.keySet().removeAll(idDiff.deletedObjects.keySet());

			// Add new
			for (String id : idDiff.newObjects.keySet())
				setNextExpire(id);

			// Update changed IDs
			for (String id : idDiff.updated.keySet())
				setNextExpire(id);
		}
	}

	/**
	 * Expiry is the current time plus the runtime interval; for example, at time T with a 60000 ms
	 * interval the value is T+60000. The map must already exist, which getAgent2ExpireTime ensures
	 * before it calls this method. With await off and no cached value, the expiry equals the
	 * current time.
	 */
	public void setNextExpire(String id) {
		agent2ExpireTime.put(id, System.currentTimeMillis() + getRuntimeAwaitIntervalMillis());
	}

	/**
	 * Built only when null, giving each agent ID from every node group filter an expiry one
	 * interval ahead of now.
	 */
	public Map<String, Long> getAgent2ExpireTime() {
		if (agent2ExpireTime == null) {
			// Initial: prefill with timeouts
			agent2ExpireTime = new ConcurrentHashMap<>();

			for (ForwardFilter ff : nodeGroupFilters) {
				if (ff instanceof NodeGroupForwardFilter) {
					NodeGroupForwardFilter ngff = (NodeGroupForwardFilter) ff;

					for (String agentID : ngff.getAllAgentIDs().keySet())
						setNextExpire(agentID);
				}
			}
		}

		return agent2ExpireTime;
	}

	/**
	 * Refreshes the expiry only for IDs that are already in the map; unknown IDs are ignored. The
	 * event's T1 value is checked first, then the external hosts of the event's node in each node
	 * group filter. An ID that matches more than once, for example through two filters, appears
	 * more than once in the returned list.
	 */
	public List<String> checkNodeGroupsAndApplyTime(SEventFwd sef) {
		final List<String> matchedAgentIDs = new ArrayList<>(2);
		final Map<String, Long> agent2TimeRtMap = getAgent2ExpireTime();

		// First check agent ID
		if (agent2TimeRtMap.containsKey(sef.getT1())) {
			setNextExpire(sef.getT1());
			matchedAgentIDs.add(sef.getT1());
		}

		// Reset time for matching external hosts
		for (ForwardFilter ff : nodeGroupFilters) {
			if (ff instanceof NodeGroupForwardFilter) {
				NodeGroupForwardFilter ngff = (NodeGroupForwardFilter) ff;
				List<? extends AbstractAgentCard> externalHosts = ngff.getExternalHosts(sef.getNode());

				for (AbstractAgentCard ac : externalHosts) {
					if (agent2TimeRtMap.containsKey(ac.getAgentID())) {
						setNextExpire(ac.getAgentID());
						matchedAgentIDs.add(ac.getAgentID());
					}
				}
			}
		}

		return matchedAgentIDs;
	}

}
