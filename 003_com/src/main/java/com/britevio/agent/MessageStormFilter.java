package com.britevio.agent;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the messages of each policy over a short and a long period. When either count exceeds
 * its threshold the policy is blocked for the configured block period.
 */
public class MessageStormFilter
{
	private java.util.Timer javaTimer;
	public static final long MINUTE_MILLIS = 60000;

	/**
	 * QUARANTINE is treated like BLOCKED on release, and it extends its end time on further
	 * storms.
	 */
	public enum PolicyState
	{
		OK,
		QUARANTINE,
		BLOCKED
	}


	static class PolicyCfg
	{
		long longThreshold = 0;
		long shortThreshold = 0;
		/**
		 * Counters are reset only on timer ticks, which come every 30 seconds. A one-minute window
		 * can therefore last up to 90 seconds.
		 */
		long longPeriod = 10*MINUTE_MILLIS;  // 10 minutes period, long period is fixed
		long shortPeriod = MINUTE_MILLIS; 	//   60 seconds
		long blockPeriod = 5*MINUTE_MILLIS; //  five minute block by default
		long quarantinePeriod = 5*MINUTE_MILLIS; //  five minute quarantine by default
	}


	static class PolicyFilter
	{
		final String name;
		volatile PolicyState state = PolicyState.OK;
		long longDate;
		long shortDate;
		long blockDate;
		AtomicLong longMsgCount = new AtomicLong(-1);
		AtomicLong shortMsgCount = new  AtomicLong(-1);
		PolicyFilter(String name)
		{
			this.name = name;
		}
	}


	public MessageStormFilter()
	{
	}


	private final ConcurrentHashMap<String, PolicyCfg> configs = new  ConcurrentHashMap<String, PolicyCfg>();
	private final ConcurrentHashMap<String, PolicyFilter> filters = new ConcurrentHashMap<String, PolicyFilter>();
	private FilterTimer timer;
	private PolicyCfg defaultCfg = null;


	public void start()
	{
		if (timer == null)
		{
			timer = new FilterTimer();
			javaTimer = new java.util.Timer("MessageStormFilter");
			// The first tick comes after one minute, then one every 30 seconds.
			javaTimer.scheduleAtFixedRate(timer, MINUTE_MILLIS, MINUTE_MILLIS / 2);
		}
	}


	public void stop()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		if (javaTimer != null)
			javaTimer.cancel();
	}


	/**
	 * Policies that have never been filtered report OK.
	 */
	public PolicyState getPolicyState(String policyName)
	{
		PolicyFilter f = filters.get(policyName);
		return (f != null)? f.state : PolicyState.OK;
	}

	/**
	  messages / minute = maxMsgs
	  messages / 10 min = maxMsgs * 5

	  blockPeriod = minutes
	  quarantinePeriod = minutes

	 */
	public void configurePolicy(String name, int maxMsgPerInt, int blockPeriod, int quarantinePeriod)
	{
		start();

		PolicyCfg cfg = new PolicyCfg();
		cfg.longThreshold = 5L * maxMsgPerInt;
		cfg.shortThreshold = maxMsgPerInt;
		cfg.blockPeriod = MINUTE_MILLIS * blockPeriod;
		cfg.quarantinePeriod = MINUTE_MILLIS * quarantinePeriod;
		configs.put(name, cfg);
	}


	public void removePolicyCfg(String polName)
	{
		configs.remove(polName);
	}


	/**
	 * A non-positive rate clears the defaults and returns; the timer keeps serving per-policy configs.
	 */
	public void configureDefaults(int maxMsgPerInt, int blockPeriod, int quarantinePeriod)
	{
		if (maxMsgPerInt <= 0)
		{
			defaultCfg = null;
			return;
		}
		start();

		PolicyCfg cfg = new PolicyCfg();
		cfg.longThreshold = 5L * maxMsgPerInt;
		cfg.shortThreshold = maxMsgPerInt;
		cfg.blockPeriod = MINUTE_MILLIS * blockPeriod;
		cfg.quarantinePeriod = MINUTE_MILLIS * quarantinePeriod;
		defaultCfg = cfg;
	}

	/** for given policy the method returns the state of the policy including the decision if the message should be sent*/
	public PolicyState filterMessage(String policyName)
	{
		PolicyCfg cfg = getCfg(policyName);
		if (cfg == null)
			return PolicyState.OK;  // no filtering in this case
		if (cfg.shortThreshold <= 0)
			return PolicyState.OK;

		PolicyFilter f = filters.computeIfAbsent(policyName, PolicyFilter::new);

		long shortRate = f.shortMsgCount.incrementAndGet();
		long longRate = f.longMsgCount.incrementAndGet();

		// Exceeding either threshold triggers stormDetected. While BLOCKED this changes nothing,
		// so the block end is not extended.
		if(shortRate > cfg.shortThreshold || longRate > cfg.longThreshold)
			stormDetected(f, cfg);

		return f.state;
	}


	/** Sends a storm message at the given severity. Send failures are swallowed. */
	private void sendStormMsg(String policy, int severity, String msg)
	{
		try
		{
			AgentEngine.getInstance().sendEmergency(msg, severity, "Storm Detection", policy);
		}catch(Throwable e)
		{ // something wrong with server ...
		}
	}

	private synchronized void stormDetected(PolicyFilter f, PolicyCfg cfg)
	{
		// Only the OK to BLOCKED transition sends the critical message, so it is sent once per
		// block. Send failures are swallowed so filtering still returns a state.
		if (f.state == PolicyState.OK)
		{
			f.state = PolicyState.BLOCKED;
			f.blockDate = System.currentTimeMillis() + cfg.blockPeriod;
			sendStormMsg(f.name, 5, "Policy blocked. Message Storm Detected");
		}
		else if (f.state == PolicyState.QUARANTINE)
			// extend quarantine
			f.blockDate = System.currentTimeMillis() + cfg.quarantinePeriod;
	}


	/**
	 * The per-policy config comes first, then the default. A non-positive short threshold disables
	 * filtering (null).
	 */
	private PolicyCfg getCfg(String name)
	{
		PolicyCfg cfg = configs.get(name);
		if (cfg == null)
			cfg = defaultCfg;
		if (cfg != null && cfg.shortThreshold <= 0)
			cfg = null;
		return cfg;
	}

	class FilterTimer extends TimerTask
	{
		@Override
		public void run()
		{
			for (PolicyFilter f : filters.values())
			{
				long now = System.currentTimeMillis();
				PolicyCfg cfg = getCfg(f.name);
				if (cfg == null)
					continue;
				if (f.shortDate < now)
				{
					f.shortMsgCount.set(0);
					f.shortDate = now + cfg.shortPeriod;
				}

				if (f.longDate < now)
				{
					f.longMsgCount.set(0);
					f.longDate = now+cfg.longPeriod;
				}

				// blockDate starts at 0, so filters in OK state pass this test but match no case.
				// Release clears both counters so the next message is not measured against the
				// storm's counts.
				if (f.blockDate < now)
				{ // block period is over, release the policy
					switch(f.state)
					{
					case BLOCKED:
					case QUARANTINE:
						f.state = PolicyState.OK;
						f.shortMsgCount.set(0);
						f.longMsgCount.set(0);
						sendStormMsg(f.name, 1, "Policy unblocked");
					}
				}
			}
		}
	};
}
