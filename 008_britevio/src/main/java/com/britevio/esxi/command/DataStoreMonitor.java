/*
 * Reports datastore figures for the configured entities through the monitor submitter, one
 * submission per datastore. For a virtual machine, each datastore it uses is reported with the
 * VM's unshared, uncommitted and committed space, under the name of the host running it. For a
 * host system, each attached datastore is reported with its capacity, free and uncommitted space,
 * URL and multi-host flag. Other entity kinds are skipped. All figures travel in the options map,
 * and the value passed to submitMonitorValue is always -1.
 */
package com.britevio.esxi.command;

import com.britevio.esxi.exception.EsxiTopException;
import com.britevio.esxi.types.MessageOptions;
import com.britevio.esxi.utils.Utils;
import com.britevio.ext.IMonitorSubmitter;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineUsageOnDatastore;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataStoreMonitor extends AbstractCommand {
	
    private static final Logger logger = LoggerFactory.getLogger(DataStoreMonitor.class);


	private IMonitorSubmitter m_monSubmitter;

	public DataStoreMonitor(IMonitorSubmitter monSubmitter,CommandConfig config) throws EsxiTopException{
		super(config);
		m_monSubmitter=monSubmitter;
	}

	@Override
	public void execute() throws EsxiTopException {

		logger.debug("Datastore monitor start processing");

		// Both caches live for one execute call. This one stores host names by host reference, so
		// each host is resolved once even when many VMs run on it.
		Map<ManagedObjectReference, String> hostsCache=new HashMap<ManagedObjectReference, String>();

		// Stores datastore summaries by reference, so a datastore shared by several VMs is fetched
		// once per run. Unlike in the host branch, these summaries are not refreshed first.
		Map<ManagedObjectReference, DatastoreSummary > storesCache=new  HashMap<ManagedObjectReference, DatastoreSummary >();
		
		Folder root=m_config.getServiceInstance().getRootFolder();

		new InventoryNavigator(root);
		try {
			String en = m_config.getEntityName();
			String et = m_config.getEntityType();
			ManagedEntity[] me = Utils.determineManagedEntities(m_config.getServiceInstance(), et,
					en);


			if (me != null) {
				for (ManagedEntity e : me) {
					if (e instanceof VirtualMachine) {
						VirtualMachine vm = (VirtualMachine) e;
						ManagedObjectReference hostMor=vm.getRuntime().getHost(); 
						// One options map per VM, built from the merged command options. It is
						// reused for each of the VM's datastores, and its datastore keys are
						// overwritten on each pass.
						HashMap<Object, Object> opts = Utils.mergeOptions(m_options);
						String hostname=hostsCache.get(hostMor);
						if (hostname==null)
						{
							hostname=Utils.determineHost(m_config.getServiceInstance().getServerConnection(),hostMor);
							opts.put(MessageOptions.HOST_SYSTEM.getValue(), hostname);
							hostsCache.put(hostMor, hostname);
						}	
						opts.put(MessageOptions.HOST_SYSTEM.getValue(), hostname);
						logger.debug("Datastore monitor. VM: {}", hostname);

						VirtualMachineUsageOnDatastore[] usages=vm.getStorage().getPerDatastoreUsage();
						// One submission per datastore the VM uses. The object name combines the
						// host, the VM, and the datastore's name and type.
						for (VirtualMachineUsageOnDatastore use :usages) {
							DatastoreSummary sum=storesCache.get(use.getDatastore());
							if (sum==null) {

								Datastore store = new Datastore(m_config.getServiceInstance().getServerConnection(), use.getDatastore());
								sum=store.getSummary();
								storesCache.put(use.getDatastore(), sum);
								logger.debug("Datastore monitor (VirtualMachineUsageOnDatastore). Datastore: {} freeSpace: {} ",store.getName(),sum.getFreeSpace());
							}
							
							String object=Utils.constructObject(hostname,vm.getName(),sum.getName(),sum.getType()); 
							opts = addUsagesOnStores(use, sum, opts);
							m_monSubmitter.submitMonitorValue(hostname, -1, object, opts);
						}

					}
					else if (e instanceof HostSystem) {
						HostSystem sys = (HostSystem) e;
						logger.debug("Datastore monitor. HostSystem: {}", sys.getName());
						Datastore[] stores = sys.getDatastores();
						logger.debug("Datastore monitor. HostSystem: {}. {} datastores found.", sys.getName(), stores == null ? -1
								: stores.length);
						if (stores == null) {
							continue;
						}
						for (Datastore store : stores) {
							// Refreshes the storage info first so that the summary's free space is
							// current.
							store.refreshDatastoreStorageInfo();
							DatastoreSummary summary = store.getSummary();
							logger.debug("Datastore monitor. Datastore: {} freeSpace: {} ",store.getName(),summary.getFreeSpace());
							String object=Utils.constructObject(sys.getName(),summary.getName(),summary.getType());
							// Each host datastore gets a fresh options map, unlike in the VM
							// branch.
							HashMap<Object, Object> opts = Utils.mergeOptions(m_options);
							opts = addStoreValues(summary, opts);

							m_monSubmitter.submitMonitorValue(sys.getName(), -1, object, opts);

						}
					}
				}
			}


		}
		catch (Throwable e) {
			// Any throwable, runtime errors included, is logged and rethrown as EsxiTopException,
			// so the rest of this run's entities are not reported.
			logger.error("",e);
			throw new EsxiTopException(e);
		}
		logger.debug("Datastore monitor finished");
	}

	/**
	 * Adds the datastore's name and type and the VM's usage figures to opts, then returns the same
	 * map.
	 */
	private HashMap<Object, Object> addUsagesOnStores(VirtualMachineUsageOnDatastore use, DatastoreSummary store,
			HashMap<Object, Object> opts) {
		// name, type, unshared, uncommited, committed

		opts.put("name",store.getName());
		opts.put("type", store.getType());
		opts.put("unshared", use.getUnshared());
		opts.put("uncommited", use.getUncommitted());
		opts.put("committed", use.getCommitted());

		return opts;
	}

	/**
	 * Missing uncommitted space becomes 0. When capacity and free space are both 0, both are
	 * reported as -1: capacity 0 and freeSpace 0 give -1 and -1, while capacity 0 and freeSpace 5
	 * stay unchanged.
	 */
	private HashMap<Object, Object> addStoreValues(DatastoreSummary summary, HashMap<Object, Object> opts) {
		// name, type, capacity, uncommited, freespace, url, multipleHostAccess

		long capacity=summary.getCapacity();
		Long unc=summary.getUncommitted();
		long uncommitted=0;
		if (unc!=null)
			uncommitted=unc;
		long freeSpace=summary.getFreeSpace();

		if (capacity==0 && freeSpace==0) {
			freeSpace=-1;
			capacity=-1;
		}

		opts.put("name",summary.getName());
		opts.put("type", summary.getType());
		opts.put("capacity", capacity);
		opts.put("uncommited",uncommitted);
		opts.put("freespace", freeSpace);
		opts.put("url", summary.getUrl());
		opts.put("multipleHostAccess", summary.getMultipleHostAccess());

		return opts;
	}


}
