package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.shared.Assignment;

import java.util.LinkedList;
import java.util.List;

/**
 * 
 * The bean meant to be used to transfer AssignmentRepository modifications 
 * to the DB repository.
 * 
 * Additionally it keeps the IDs of all the assignments
 * that are changed.
 * 
 */
public class AsnDbUpdate {

	private List<Object[]> m_toCreate = null;
	private List<Object[]> m_toUpdate = null;
	private List<Object[]> m_toDelete = null;
	
	/**
	 * List with all the assignments to be DB-altered
	 */
	private List<String> m_allIDs = null;
	
	public AsnDbUpdate() {
		m_toCreate = new LinkedList<Object[]>();
		m_toUpdate = new LinkedList<Object[]>();
		m_toDelete = new LinkedList<Object[]>();
		m_allIDs= new LinkedList<String>();
	}
	
	public void addToCreate(Assignment asn) {
		// m_allIDs keeps every ID passed in, including duplicates, and saveDB never clears it.
		m_allIDs.add(asn.getID());
		// Row order: id, agent ID, name, type, ftime, utime, user, lock. For updates the ID comes
		// last.
		m_toCreate.add(new Object[]{
				asn.getID(),
				asn.getAgentID(),
				asn.getName(),
				asn.getType(),
				asn.getFtime(),
				asn.getUtime(),
				asn.getUser(),
				asn.getLock()
		});
	}
	
	public void addToUpdate(Assignment as) {
		m_allIDs.add(as.getID());
		m_toUpdate.add(new Object[]{
				as.getName(),
				as.getUtime(),
				as.getUser(),
				as.getLock(),
				as.getID()					
		});
	}
	
	public void addToDelete(String id) {
		m_allIDs.add(id);
		m_toDelete.add(new Object[]{id});
	}
	
	public List<Object[]> getToCreate() {
		return m_toCreate; 
	}
	
	public List<Object[]> getToUpdate() {
		return m_toUpdate ;
	}

	public List<Object[]> getToDelete() {
		return m_toDelete ;
	}
	
	/**
	 * Writes the collected create, update and delete operations to the DB and clears them
	 */
	public void saveDB(ServerEngine se) {
		// Creates run before updates, and updates before deletes. Each list is cleared only after
		// its own DB call, so if a call throws, that list and the later ones stay filled.
		if (m_toCreate.size() > 0) {
			RTLogger.print(4,
					"ASN. create " + "start" + ". ->" + m_toCreate.size());
			se.getDB().saveAssignments(m_toCreate);
			m_toCreate.clear();
		}

		if (m_toUpdate.size() > 0) {
			RTLogger.print(4,
					"ASN. update " + "start" + ". ->" + m_toUpdate.size());
			se.getDB().updateAssignments(m_toUpdate);
			m_toUpdate.clear();
		}
		if (m_toDelete.size() > 0) {
			RTLogger.print(4,
					"ASN. delete " + "start" + ". ->" + m_toDelete.size());
			se.getDB().deleteAssignments(m_toDelete);
			m_toDelete.clear();
		}
		RTLogger.print(4,"ASN. db operations finished");
	}
	
	public List<String> getAllAssignmentIDs() {
		return m_allIDs;
	}
}
