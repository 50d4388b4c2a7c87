/*
 * Keeps the two-way mapping between peer IDs and Netty channels for four kinds of peer: devices,
 * masters, slaves and remote servers. Every access goes through one read-write lock. Adds and
 * removals take the write lock and lookups take the read lock, so a lookup sees a paired update
 * either whole or not at all. Device, master and slave maps are one-to-one pairs, while one
 * channel can carry several remote-server IDs.
 */
package com.dalsano.netty.server;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoutingTable
{
	private static final Logger LOGGER = LoggerFactory.getLogger(RoutingTable.class);
	/**
	 * One lock covers all eight maps, because the plain HashMaps are not thread-safe and paired
	 * entries must change together.
	 */
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Each forward map has a mirrored reverse map, and every add writes both so lookups work from
	 * either the ID or the channel.
	 */
	private Map<String, Channel> deviceIdToChannelMap = new HashMap<>();
	private Map<Channel, String> channelToDeviceIdMap = new HashMap<>();

	private Map<String, Channel> masterIdToChannelMap = new HashMap<>();
	private Map<Channel, String> channelToMasterIdMap = new HashMap<>();

	private Map<String, Channel> slaveIdToChannelMap = new HashMap<>();
	private Map<Channel, String> channelToSlaveIdMap = new HashMap<>();

	private Map<String, Channel> remoteServerIdToChannelMap = new HashMap<>();
	/**
	 * The reverse side holds a list because several remote-server IDs can arrive over the same
	 * channel.
	 */
	private Map<Channel, List<String>> channelToRemoteServerIdsMap = new HashMap<>();

	public void addMappingDevice(String deviceId, Channel channel)
	{
		lock.writeLock().lock();
		try
		{
			// Re-adding an ID replaces its forward channel, but the old channel's reverse entry
			// stays until that channel is removed.
			deviceIdToChannelMap.put(deviceId, channel);
			channelToDeviceIdMap.put(channel, deviceId);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void addMappingMaster(String masterId, Channel channel)
	{
		lock.writeLock().lock();
		try
		{
			masterIdToChannelMap.put(masterId, channel);
			channelToMasterIdMap.put(channel, masterId);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void addMappingSlave(String slaveId, Channel channel)
	{
		lock.writeLock().lock();
		try
		{
			slaveIdToChannelMap.put(slaveId, channel);
			channelToSlaveIdMap.put(channel, slaveId);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void addMappingRemoteServer(String deviceIdPartner, Channel channel)
	{
		lock.writeLock().lock();
		try
		{
			remoteServerIdToChannelMap.put(deviceIdPartner, channel);
			// The list is created on the first ID for a channel. An ID that is already listed is
			// appended again, not deduplicated.
			List<String> remoteIds = channelToRemoteServerIdsMap.computeIfAbsent(channel, channel1 -> new ArrayList<>());
			remoteIds.add(deviceIdPartner);

		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Takes the lock twice, once for the server lookup and once for the device lookup. An ID
	 * registered as both a master and a device resolves to the master channel.
	 */
	public Optional<Channel> getChannel(String id)
	{
		Optional<Channel> serverChannel = getChannelOtherServers(id);
		if (serverChannel.isPresent())
		{
			return serverChannel;
		}
		return getChannelDevice(id);
	}

	public Optional<Channel> getChannelDevice(String deviceId)
	{
		lock.readLock().lock();
		try
		{
			return Optional.ofNullable(deviceIdToChannelMap.get(deviceId));
		}
		finally
		{
			lock.readLock().unlock();

		}
	}

	public Optional<Channel> getRemoteDeviceChannel(String serverId)
	{
		lock.readLock().lock();
		try
		{
			return Optional.ofNullable(remoteServerIdToChannelMap.get(serverId));
		}
		finally
		{
			lock.readLock().unlock();

		}
	}

	public List<String> getRemoteDevices(Channel channel)
	{
		lock.readLock().lock();
		try
		{
			// Returns a copy so the caller can iterate after the lock is released; an unknown
			// channel gives an empty list.
			return new ArrayList<>(channelToRemoteServerIdsMap.getOrDefault(channel, Collections.emptyList()));
		}
		finally
		{
			lock.readLock().unlock();

		}
	}

	public Optional<Channel> getChannelOtherServers(String serverId)
	{
		lock.readLock().lock();
		try
		{
			// Checks master, then slave, then remote server, and the first hit wins.
			Optional<Channel> channel = Optional.ofNullable(masterIdToChannelMap.get(serverId));
			if (channel.isPresent())
			{
				return channel;
			}
			channel = Optional.ofNullable(slaveIdToChannelMap.get(serverId));
			if (channel.isPresent())
			{
				return channel;
			}

			return Optional.ofNullable(remoteServerIdToChannelMap.get(serverId));
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	public Optional<String> getDeviceId(Channel channel)
	{
		lock.readLock().lock();
		try
		{
			return Optional.ofNullable(channelToDeviceIdMap.get(channel));
		}
		finally
		{
			lock.readLock().unlock();
		}

	}

	public Optional<String> getMasterId(Channel channel)
	{
		lock.readLock().lock();
		try
		{
			return Optional.ofNullable(channelToMasterIdMap.get(channel));
		}
		finally
		{
			lock.readLock().unlock();
		}

	}

	public Optional<String> getSlaveId(Channel channel)
	{
		lock.readLock().lock();
		try
		{
			return Optional.ofNullable(channelToSlaveIdMap.get(channel));
		}
		finally
		{
			lock.readLock().unlock();
		}

	}

	/**
	 * Removes the ID from only the first kind that holds it, in the order master, slave, remote
	 * server, device. An ID present in two kinds needs two calls.
	 */
	public void removeMapping(String deviceId)
	{

		lock.writeLock().lock();
		try
		{
			if (masterIdToChannelMap.containsKey(deviceId))
			{
				Channel ch = masterIdToChannelMap.remove(deviceId);
				if (ch != null)
				{
					channelToMasterIdMap.remove(ch);
				}
			}
			else if (slaveIdToChannelMap.containsKey(deviceId))
			{
				Channel ch = slaveIdToChannelMap.remove(deviceId);
				if (ch != null)
				{
					channelToSlaveIdMap.remove(ch);
				}
			}
			else if (remoteServerIdToChannelMap.containsKey(deviceId))
			{
				Channel ch = remoteServerIdToChannelMap.remove(deviceId);
				if (ch != null)
				{

					// Only the ID leaves the channel's list, and List.remove drops just its first
					// occurrence. The list stays, even when empty, until removeMapping(Channel)
					// drops it. A channel with no list falls back to an empty list, where remove
					// finds nothing.
					List<String> ids = channelToRemoteServerIdsMap.getOrDefault(ch, Collections.emptyList());
					ids.remove(deviceId);
				}
			}
			else if (deviceIdToChannelMap.containsKey(deviceId))
			{
				Channel ch = deviceIdToChannelMap.remove(deviceId);
				if (ch != null)
				{
					channelToDeviceIdMap.remove(ch);
				}
			}
			else
			{
				LOGGER.debug("failed to remove mapping. ID not found {}", deviceId);
			}
		}
		finally
		{
			lock.writeLock().unlock();
		}

	}

	/**
	 * Master, slave and device form an else-if chain, so at most one of them is cleared.
	 * Remote-server IDs on the channel are cleared in addition. The removed flag only drives the
	 * debug log.
	 */
	public void removeMapping(Channel deviceChannel)
	{
		lock.writeLock().lock();
		try
		{
			boolean removed = false;
			if (channelToMasterIdMap.containsKey(deviceChannel))
			{
				String id = channelToMasterIdMap.remove(deviceChannel);
				if (id != null)
				{
					// Same conditional removal as for devices below, so a newer channel for this
					// ID is kept.
					masterIdToChannelMap.remove(id, deviceChannel);
				}
				removed = true;
			}

			else if (channelToSlaveIdMap.containsKey(deviceChannel))
			{
				String id = channelToSlaveIdMap.remove(deviceChannel);
				if (id != null)
				{
					slaveIdToChannelMap.remove(id, deviceChannel);
				}
				removed = true;
			}

			else if (channelToDeviceIdMap.containsKey(deviceChannel))
			{
				String id = channelToDeviceIdMap.remove(deviceChannel);
				if (id != null)
				{
					// Two-argument remove deletes the forward entry only if it still points at
					// this channel. For example, device d1 on channel A reconnects on B, so d1
					// maps to B; when A is later removed, A's reverse entry goes but d1 to B
					// survives.
					deviceIdToChannelMap.remove(id, deviceChannel);
				}
				removed = true;
			}

			if (channelToRemoteServerIdsMap.containsKey(deviceChannel))
			{
				// Removing the channel's list also drops each of its IDs that still map to this
				// channel from the forward remote map.
				List<String> removedIds = channelToRemoteServerIdsMap.remove(deviceChannel);
				if (removedIds != null)
				{
					removedIds.forEach(id -> {
						remoteServerIdToChannelMap.remove(id, deviceChannel);
					});
				}
				removed = true;
			}

			if (!removed)
			{
				LOGGER.debug("failed to remove mapping. Channel not found {}", deviceChannel);
			}
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * This and the other ID getters return a snapshot copy of the keys that later table changes do
	 * not affect.
	 */
	public List<String> getMasterIds()
	{
		lock.readLock().lock();
		try
		{
			return new ArrayList<String>(masterIdToChannelMap.keySet());
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	public List<String> getSlaveIds()
	{
		lock.readLock().lock();
		try
		{
			return new ArrayList<String>(slaveIdToChannelMap.keySet());
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	public List<String> getRemoteIds()
	{
		lock.readLock().lock();
		try
		{
			return new ArrayList<String>(remoteServerIdToChannelMap.keySet());
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	public List<String> getDeviceIds()
	{
		lock.readLock().lock();
		try
		{
			return new ArrayList<String>(deviceIdToChannelMap.keySet());
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	public String getDump()
	{
		lock.readLock().lock();

		try
		{
			// Each kind's IDs are sorted and comma-joined on their own line, and the remote line
			// has no trailing newline. For example, devices b and a give "Devices: a, b", and an
			// empty kind leaves just its label.
			String dump = "Devices: " + deviceIdToChannelMap.keySet().stream().sorted().collect(Collectors.joining(", ")) + '\n';
			dump += "Masters: " + masterIdToChannelMap.keySet().stream().sorted().collect(Collectors.joining(", ")) + '\n';
			dump += "Slaves: " + slaveIdToChannelMap.keySet().stream().sorted().collect(Collectors.joining(", ")) + '\n';
			dump += "Remote: " + remoteServerIdToChannelMap.keySet().stream().sorted().collect(Collectors.joining(", "));
			return dump;

		}
		finally
		{
			lock.readLock().unlock();
		}
	}

}
