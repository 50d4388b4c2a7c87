/*
 * Implements IEventProvider with no data behind it. Every count and type returns 0, and every map,
 * iterator and event lookup returns null. Registration, refresh, listener and enable calls are
 * accepted and ignored, so callers must cope with null collections and will never be notified.
 */
package com.britevio.boom.gui.views.sim;

import com.britevio.boom.engine.IEventProvider;
import com.britevio.boom.gui.dialogs.IRefreshable;
import com.britevio.boom.gui.dialogs.ISEventUpdateListener;
import com.britevio.shared.SEvent;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.viewers.TableViewer;

public class DummyEventProvider implements IEventProvider {

	@Override
	public int getTotalActualMessages() {
		return 0;
	}

	@Override
	public int getTotalAcknMessages() {
		return 0;
	}

	@Override
	public void registerRefreshable(IRefreshable rcomp, boolean isActOrAcknEV) {
	}

	@Override
	public void unregisterRefreshable(IRefreshable rcomp, boolean isActOrAcknEV) {
	}

	@Override
	public Map<String, SEvent> getActiveMap() {
		// Callers that iterate these maps or the iterators below without a null check will throw a
		// NullPointerException.
		return null;
	}

	@Override
	public Map<String, SEvent> getClosedMap() {
		return null;
	}

	@Override
	public Iterator<String> getActive() {
		return null;
	}

	@Override
	public Iterator<String> getAckn() {
		return null;
	}

	@Override
	public SEvent getActive(String id) {
		return null;
	}

	@Override
	public SEvent getAckn(String id) {
		return null;
	}

	@Override
	public SEvent getEvent(String ID) {
		return null;
	}

	@Override
	public void addTableToRefresh(TableViewer tv) {
	}

	@Override
	public void removeTableFromRefresh(TableViewer tv) {
	}

	@Override
	public void enable(boolean enable) {
	}

	@Override
	public int getType() {
		// Same type value of 0 as ClusteredIndicationTableBrowserProvider.getType.
		return 0;
	}

	@Override
	public int getNumUnknMessagesActive() {
		return 0;
	}

	@Override
	public int getNumNormMessagesActive() {
		return 0;
	}

	@Override
	public int getNumWarnMessagesActive() {
		return 0;
	}

	@Override
	public int getNumMinorMessagesActive() {
		return 0;
	}

	@Override
	public int getNumMajorMessagesActive() {
		return 0;
	}

	@Override
	public int getNumCritMessagesActive() {
		return 0;
	}

	@Override
	public int getNumUnknMessagesClosed() {
		return 0;
	}

	@Override
	public int getNumNormMessagesClosed() {
		return 0;
	}

	@Override
	public int getNumWarnMessagesClosed() {
		return 0;
	}

	@Override
	public int getNumMinorMessagesClosed() {
		return 0;
	}

	@Override
	public int getNumMajorMessagesClosed() {
		return 0;
	}

	@Override
	public int getNumCritMessagesClosed() {
		return 0;
	}

	@Override
	public void registerSEventUpdateLitener(ISEventUpdateListener listener) {
	}

	@Override
	public void unregisterSEventUpdateLitener(ISEventUpdateListener listener) {
	}

}
