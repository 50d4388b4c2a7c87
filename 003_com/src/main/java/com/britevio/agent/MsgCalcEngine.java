/*
 * Matches incoming messages against message policies and passes matching ones, after duplicate
 * suppression, to the agent's message queue. checkAll picks the candidate policy names: either the
 * one named in the message options, or those the cube filters by application and group. It then
 * walks each policy's conditions through isMatch and the optional variable filter. A matching
 * condition either stops evaluation or goes through checkSuppressionSendMessage, which asks the
 * shared suppression tracker whether to send; sendMessage then applies the storm filter before
 * queuing. Match-all conditions are held back and used only when nothing else matched, and one
 * engine is shared through getInstance.
 */
package com.britevio.agent;

import com.britevio.agent.utils.Cube;
import com.britevio.agent.utils.PLogger;
import com.britevio.agent.utils.SupportedVariables;
import com.britevio.log.RTLogger;
import com.britevio.sa.HashCode;
import com.britevio.shared.AbstractCondition;
import com.britevio.shared.AbstractPolicy;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgConditions;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.PatternMatchTimeout;
import com.britevio.shared.Severity;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class MsgCalcEngine
{
	/**
	 * A single instance is thrown by every match-all check in isMatch, so the signal allocates
	 * nothing; checkAll catches it to postpone the condition.
	 */
	private static final MatchAllException MATCH_ALL_EXCEPTION = new MatchAllException();
	private Cube m_cube = null;
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built engine to
	 * other threads.
	 */
	private static volatile MsgCalcEngine m_instance = null;
	private SupportedVariables m_variables = new SupportedVariables();
	
	/**
	 * Suppression state for this engine; the cleaning task built in the constructor works on this
	 * same tracker and is scheduled only through startCleaningTask.
	 */
	private MsgSuppressTracker m_suppression = new MsgSuppressTracker();
	private MsgCalcEngine(){}
	public MsgSuppressTrackerCleaning m_cleaningTask = null;
	/**
	 * Shares the repository's message cube, so policies added or removed here show up in the
	 * repository's cube too.
	 */
	public MsgCalcEngine(PolicyRepository policyRepository) 
	{
		m_cube = policyRepository.m_msgCube;
		m_cleaningTask = new MsgSuppressTrackerCleaning("MsgSuppressTrackerCleaningTask",m_suppression);
	}

	public static MsgCalcEngine getInstance()
	{
		if ( m_instance == null )
		{
			synchronized(MsgCalcEngine.class)
			{
				if ( m_instance == null )
				{
					m_instance = new MsgCalcEngine(AgentEngine.getInstance().getPolicyRepository());
				}
			}
		}		
		return m_instance;
	}
	public void startCleaningTask()
	{
		AgentEngine.getInstance().getScheduler().addTask(m_cleaningTask, 0L);
	}
	public void flashSuppression()
	{
		m_suppression.flashSuppression();
	}
	/**
	 * Goes to the singleton's cube rather than this instance's; the two differ only when the
	 * public constructor was used directly.
	 */
	public void registerMsgPolicy(MsgPolicy p)
	{
		getInstance().m_cube.add(p);
	}
	public void unregisterMsgPolicy(String name)
	{
		getInstance().m_cube.remove(name);
	}
	/**
	 * Returns a count of matches that includes stop actions and forced VFilter suppressions, and a
	 * caller-named policy starts the count at one. A postponed match-all condition or an empty
	 * cube can send the message only when the count is zero.
	 */
	public int checkAll(Message m)
	{
		int matchedMsg = 0;
		boolean isPolicyNameEnabled = false;
		HashSet<String> policies = null;
		
		// POLICY_NAME wins over MSG_POLICY_NAME. Either one limits evaluation to that single
		// policy and turns off match-all postponement.
		if ( m.getOptions() != null && m.getOptions().containsKey("POLICY_NAME") )
		{
			policies = new HashSet<String>();
			String policyName = m.getOptions().get("POLICY_NAME");
			policies.add(policyName);
			matchedMsg++;
			isPolicyNameEnabled = true;
		}
		else if ( m.getOptions() != null && m.getOptions().containsKey("MSG_POLICY_NAME") )
		{
			policies = new HashSet<String>();
			String policyName = m.getOptions().get("MSG_POLICY_NAME");
			policies.add(policyName);
			matchedMsg++;
			isPolicyNameEnabled = true;
		}
		else
			policies = m_cube.getFilteresPolicies(m.p2_application, m.p7_msg_grp);
		
		if ( RTLogger.getCurrentLevel() >= 5 )
		{
			RTLogger.print(5, "Msg: " + m.getFullMessage());
			RTLogger.print(5, "MsgPolicies candidates: " + policies.size() + " " + policies);
		}
		
		Iterator<String> it = policies.iterator();
		MsgCondition MATCH_ALL = null;
		AbstractPolicy MATCH_ALL_POLICY = null;
		PLogger PLOG = null;
		PLogger MATCH_ALL_PLOG = null;
		while ( it.hasNext() )
		{
			String policyName = it.next();
			MsgPolicy p = AgentEngine.getInstance().getPolicyRepository().getMsgPolicy(policyName);
			boolean isOK = false;
			if ( p == null ) 
				continue;

			PLOG = getPLogger(p);
			MsgConditions cnds = p.getConditions();
			if ( cnds == null ) 
				continue;
			
			if ( RTLogger.getCurrentLevel() >= 5 )
				RTLogger.print(5, "MsgCondition candidates: " + cnds.getConditionList().size());
				
			Iterator<MsgCondition> it2 = cnds.getConditionList().iterator();
			// Snapshot of the count; after the condition loop, an unchanged value shows that this
			// policy matched nothing.
			int prevCounter = matchedMsg;
			while ( it2.hasNext() )
			{
				boolean vfilterOK = true;
				MsgCondition mc = it2.next();
				
				// Conditions marked after an earlier pattern timeout are skipped.
				if ( mc.isEvilPatternDetected() )
					continue;

				try
				{
					isOK = isMatch(m, mc);
					if ( isOK && mc.isVfilterActive() && mc.getVfilterString() != null )
					{
						// Variables in the filter expression are filled in from the message before
						// evaluation.
						String strvar = m_variables.replaceAll(mc.getVfilterString(), m);

						//Formula on MsgCondition evaluates concurrently from different threads
						synchronized(mc)
						{
							if ( RTLogger.getCurrentLevel() >= 6 )
								RTLogger.print(6,new StringBuffer("VFilter: ").append(mc.getVfilterAsInPolicy()).append(" mcID:").append(mc.getConditionId()).append(" input:").append(strvar));
								
							vfilterOK = mc.isVFilterMatch(strvar,Env.getInstance()); 
						
							// Variables captured by a passing filter are added to the message
							// options.
							if ( vfilterOK && mc.isVFilterHasVariables() )
								m.putOptions(mc.getVFilterVariables());
							
							isOK = isOK && vfilterOK;
						}	
					}
					else //isOK == false || no vfilter
						vfilterOK = mc.getExpected();
						
					// Applies negation. With expected=false and no pattern hit, false == false
					// makes isOK true; with expected=true, a hit but a failing filter, false ==
					// true makes it false.
					isOK = isOK == mc.getExpected();
				}
				catch ( PatternMatchTimeout pmt)
				{
					if ( AgentHealth.isLowMemory() ) 
						;// nothing is reported while memory is low
					else
					{
						// A stop condition stays active and only the slow pattern is reported; any
						// other condition is marked, so later messages skip it.
						if ( mc.isStopEvaluation() )
						{
							StringBuilder msgEvilPattern = new StringBuilder();
							msgEvilPattern.append("Slow pattern found: ").append(pmt.m_pattern).append(
								"\nMsgPolicy: ").append(p.getName()).append(
								"\nConditionID: ").append(mc.getConditionId()).append(
								"\nConditionName: ").append(mc.getDescription()).append(
								"\nText:\n{").append(pmt.m_text).append("}");
							
							AgentEngine.getInstance().sendInternalMessage(msgEvilPattern.toString(), 4 , "AGENT", mc.getAsSourceString(p.getName()));
							RTLogger.print(1,msgEvilPattern);
						}
						else
						{
							mc.setEvilPatternDetected(true);
							StringBuilder msgEvilPattern = new StringBuilder();
							msgEvilPattern.append("Policy Condition disabled! Slow pattern found: ").append(pmt.m_pattern).append(
							"\nMsgPolicy: ").append(p.getName()).append(
							"\nConditionID: ").append(mc.getConditionId()).append(
							"\nConditionName: ").append(mc.getDescription()).append(
							"\nText:\n{").append(pmt.m_text).append("}");
							
							AgentEngine.getInstance().sendInternalMessage(msgEvilPattern.toString(), 4 , "AGENT",mc.getAsSourceString(p.getName()));
							RTLogger.print(1,msgEvilPattern);
						}
					}
				}
				catch ( MatchAllException e )
				{
					// Outside a named-policy run, the match-all condition is remembered instead of
					// evaluated, and a later one overwrites an earlier one. With a named policy it
					// matches any message whose text is non-empty.
					if ( !isPolicyNameEnabled )
					{
						//postpone MATCH ALL rules
						if ( RTLogger.getCurrentLevel() >= 5 )
							RTLogger.print(5,"POSTPONE ALL_MATCH RULE");
						MATCH_ALL = mc;
						MATCH_ALL_POLICY = p;
						MATCH_ALL_PLOG = PLOG;
						continue;
					}
					else if ( m.p5_msg_text.length() > 0 )
						isOK = true;
				}
					
				if ( !isOK )
					continue;
				else if ( vfilterOK != mc.getExpected() )
				{
					// A match whose filter disagrees with the expectation suppresses the message.
					// The count is raised to at least one so that neither match-all nor the
					// empty-cube path sends it, and the next condition is tried.
					if ( matchedMsg == 0 ) 
						matchedMsg++;
					if ( RTLogger.getCurrentLevel() >= 5 )
						RTLogger.print(5,"Forced VFilter suppression");
					continue;
				}
				else
				{
					if ( RTLogger.getCurrentLevel() >= 5 )
						RTLogger.print(5,"Condition match: " + mc.getDescription() + " ACTION=" + mc.getActionType());
				}				
				
				// Policy and expression match
				if ( mc.isStopEvaluation() )
				{
					if ( RTLogger.getCurrentLevel() >= 5 )
						RTLogger.print(5,"STOP action for:" + p.getName());
					matchedMsg++;
					if ( PLOG != null ) PLOG.print(5,mc,m);
				}
				else
				{
					// Disabled or deactivated policies still count as matched, which keeps a
					// postponed match-all from firing for this message.
					if ( p.isEnabledCheckRuntime(Env.getInstance()) && !p.isDeactivationTime(m.p1_time) )
						checkSuppressionSendMessage(PLOG,m,p,mc);
					else
					{
						if ( RTLogger.getCurrentLevel() >= 5 )
							RTLogger.print(5,"Policy matched, but disabled:" + p.getName());
					}
					matchedMsg++;
				}
				// Only the first matching condition of a policy is used; later policies are still
				// evaluated, so one message can match several of them.
				break;
			}
			
			// Policy did not match
			if ( matchedMsg == prevCounter && PLOG != null )
				PLOG.print(1,null,m);
		}
		// The postponed match-all condition applies only when nothing matched, and it is skipped
		// when it is negated or is a stop rule.
		if ( MATCH_ALL != null )
		{
			if ( matchedMsg == 0 )
			{
				if (  !MATCH_ALL.getExpected() || MATCH_ALL.isStopEvaluation() )
				{
					if ( RTLogger.getCurrentLevel() >= 5 )
					{
						StringBuilder sb = new StringBuilder();
						sb.append("M MATCH_ALL suppress. STOP=").append(MATCH_ALL.isStopEvaluation()).append(" NEGATION").append(!MATCH_ALL.getExpected());
						RTLogger.print(5,sb);
					}
				}
				else
				{
					if ( RTLogger.getCurrentLevel() >= 5 )
						RTLogger.print(5,"M MATCH_ALL Suppression check.");
					try
					{
						checkSuppressionSendMessage(MATCH_ALL_PLOG,m,MATCH_ALL_POLICY,MATCH_ALL);
					}
					catch (Throwable e)
					{
						if ( RTLogger.getCurrentLevel() >= 5 )
							RTLogger.print(5,"M MATCH_ALL Suppression check ERROR.",e);
					}
				}
			}
			else if ( RTLogger.getCurrentLevel() >= 5 )
				RTLogger.print(5,"M MATCH_ALL skipped. Condition name: " + MATCH_ALL.getDescription());
		}
		else if (m_cube.isEmpty() && matchedMsg == 0)
		{
			if ( RTLogger.getCurrentLevel() >= 5 )
				RTLogger.print(5,"M empty CUBE.");
			// With no policies loaded at all, the message is forwarded unchanged with an empty
			// policy name for the storm filter.
			m.m_tempPolicyName = "";
			sendMessage(m);
		}
		else if ( RTLogger.getCurrentLevel() >= 5 )
			RTLogger.print(5,"M nothing matched");
		
		return matchedMsg;
	}
	/**
	 * Builds a copy of the message for this policy and condition, then asks the tracker, given
	 * policy name, condition, message key and ack key, whether to send. A suppressedType of 0
	 * sends the copy; any other value only logs.
	 */
	private void checkSuppressionSendMessage(PLogger PLOG, Message m, AbstractPolicy pol, MsgCondition mc)
	{
		Message nm = m.getCopy(pol,mc);
		HashCode hash = m_suppression.checkLastMessage(nm, pol.getName(), mc, nm.p8_messageKey, nm.p9_ackKey);
		if ( hash.suppressedType == 0 )//log, reset counter, send
		{
			// Conditions with a positive insert-closed setting send the copy with state A.
			if ( mc.getInsertClosed() > 0 )
				nm.p30_state = "A";
			if (!hash.isCounterOnly) 
			{
				// A full send calls flushOther with the ack key and the time-suppression table,
				// then records the hash under the message key when one is set.
				m_suppression.flushOther(hash, nm.p9_ackKey, m_suppression.m_messagesTimeSuppresion);
				
				if ( nm.p8_messageKey != null && nm.p8_messageKey.length() > 0 )
					m_suppression.m_key_hash.put(nm.p8_messageKey, hash);
			}
			else //only counter, do not supress
			{
				hash.isCounterOnly = false; //force suppression next time
				if ( nm.p8_messageKey != null && nm.p8_messageKey.length() > 0 )
					m_suppression.m_key_hash.put(nm.p8_messageKey, hash);
			}
			
			if ( PLOG != null ) 
				PLOG.print(2,m_suppression.m_messagesCountSuppresion.get(hash), mc, m);
			sendMessage(nm);
		}
		else  //suppressed
		{
			if ( RTLogger.getCurrentLevel() >= 5 )
				RTLogger.print(5,"M msg suppressed. Condition=" + mc.getConditionId() + " count= text: " + m.p5_msg_text);
			if ( PLOG != null ) 
			{
				// The plog level encodes the suppression kind: type 3 or above logs at 6, type 1
				// at 3, and any other value, such as 2, at 4.
				if ( hash.suppressedType >= 3 )
					PLOG.print(6,m_suppression.m_messagesCountSuppresion.get(hash), mc, m);
				else if ( hash.suppressedType == 1 )
					PLOG.print(3,m_suppression.m_messagesCountSuppresion.get(hash), mc, m);
				else 
					PLOG.print(4,m_suppression.m_messagesCountSuppresion.get(hash), mc, m);
			}
		}
	}
	/**
	 * Queues the message only when the storm filter reports OK for its policy name, and counts
	 * each queued message in AgentHealth. Other filter results drop it without a log, and any
	 * failure other than an interrupt is swallowed.
	 */
	private void sendMessage(Message m)
	{
		try
		{
			if ( AgentEngine.getInstance().getMessageStormFilter().filterMessage(m.m_tempPolicyName) == MessageStormFilter.PolicyState.OK )
			{
				AgentEngine.getInstance().getMessageQueue().put(m);
				AgentHealth.m_totalMatchedIndis.incrementAndGet();
			}
		}
		catch (InterruptedException e)
		{
			RTLogger.print(4,"M error submit message 1010 " +e.getMessage());
		}
		catch (Throwable  e)
		{
			// ignored
		}
	}

	/**
	 * Matches text made only of whitespace; an empty string does not match because of the plus, so
	 * it still reaches the condition.
	 */
	public Pattern m_empty = Pattern.compile("[\\s\\r\\n]+");
	public boolean isMatch(Message m, MsgCondition mc) throws MatchAllException
	{
		boolean isOK = false;
		if (m_empty.matcher(m.p5_msg_text).matches())
			return false; 
		
		if (!mc.isMatchALL())
		{
			//Formula on MsgCondition evaluates concurrently from different threads
			synchronized(mc)
			{
				// Locked on the condition because the match leaves captured variables in it. They
				// are copied to the message options and resolved against the environment before
				// another thread can overwrite them.
				isOK = mc.isMatch(m.p5_msg_text, m.getNode(), m.p7_msg_grp, m.p2_application, m.p3_object, Severity.getSeverity(m.p4_severity));
				
				if ( isOK && mc.isTextPatternHasVariables() )
				{
					m.putOptions(mc.getVariables());
					AbstractCondition.lookup(m.getOptions(),Env.getInstance());
				}
			}

			return isOK;
		}
		else
			throw MATCH_ALL_EXCEPTION;// no need to put text to this case
	}
	//TODO encapsulate
	public Map<String,PLogger> m_ploggers = new ConcurrentHashMap<String,PLogger>();
	/**
	 * Returns null when plog is disabled for the policy, so callers guard each print.
	 */
	public PLogger getPLogger(MsgPolicy mpolicy)
	{
		if (!mpolicy.isPlogEnabled())
			return null;

		// The plog directory is created while no logger exists yet, before the first one writes
		// into it.
		if (m_ploggers.size() == 0)
		{
			File dir = new File("plog");
			if ( !dir.exists() )
				dir.mkdir();	
		}
		// One logger per policy name, created and set up once even when threads race.
		return m_ploggers.computeIfAbsent(mpolicy.getName(), name ->
		{
			PLogger logger = new PLogger();
			logger.setMaxCount(mpolicy.getPlogLogcount());
			// The size setting is in megabytes: a value of 10 gives 10485760 bytes.
			logger.setMaxSize(1024L*1024*mpolicy.getPlogLogsize());
			logger.setDir("plog",name+"_");
			logger.print(1,"\n");
			return logger;
		});
	}
}
