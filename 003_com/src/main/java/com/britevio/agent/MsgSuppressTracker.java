/*
 * Decides whether a message repeats a recent one, by time window, by occurrence count or both, and
 * returns a HashCode whose suppressedType records the outcome. The identity string comes from
 * getID, so a policy redeployment starts fresh identities. Time windows are kept in
 * m_messagesTimeSuppresion as expiry times in milliseconds, and counts are kept in
 * m_messagesCountSuppresion. flushOther drops count entries for other messages whose key in
 * m_key_hash matches a close pattern, and flashSuppression clears both maps.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.sa.HashCode;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.PatternB;
import com.britevio.shared.PatternMatchResult;
import com.britevio.shared.PatternMatcherThread;
import com.britevio.shared.exceptions.ConfigException;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class MsgSuppressTracker {
	public ConcurrentHashMap<HashCode,Long> m_messagesTimeSuppresion = new ConcurrentHashMap<HashCode,Long>(100, 0.75f, 2);
	public ConcurrentHashMap<HashCode,Long> m_messagesCountSuppresion = new ConcurrentHashMap<HashCode,Long>(100, 0.75f, 2);
	public ConcurrentHashMap<String,HashCode> m_key_hash = new ConcurrentHashMap<String,HashCode>(100, 0.75f, 2);
	
	public HashCode checkLastMessage (Message m, String policyName, MsgCondition c, String key, String closeKey) {
		boolean isNew = false;
		boolean isCounterSuppressionOnly = false;
		HashCode hash = null;
		
		String fullMessage = getID(m, policyName, c); 

		// An interval of 0 turns off time suppression; the message counts as new and only count
		// suppression can still apply.
		if (c.getSuppressInterval() == 0) {
			
			isNew = true;
			isCounterSuppressionOnly = true;
			
		} else {
			// Suppressing behaviour (time / count)
			
			hash = getHash(fullMessage);
			
			// The expiry is stored in epoch milliseconds: with an interval of 60 at time T,
			// T+60000 is stored, and repeats before then are marked with suppressedType 1.
			Long storedExpiration = m_messagesTimeSuppresion.get(hash);
			
			if(storedExpiration == null) {
				// First time message
				isNew = true;
				Long expiration = System.currentTimeMillis() + c.getSuppressInterval() * 1000;
				setLastMessage (hash, expiration);
				
			} else if(System.currentTimeMillis() > storedExpiration) {
				// Expired time suppression. Message needs to be raised.
				isNew = true;
				Long expiration = System.currentTimeMillis() + c.getSuppressInterval() * 1000;
				setLastMessage (hash, expiration);
			}else{
				// This message is supressed
				if(RTLogger.getCurrentLevel()>=5)
					RTLogger.print(5, "Suppression by time: " + m.p5_msg_text);
				hash.suppressedType = 1;
			}
	
			// With a count threshold above 1, the time result is folded into counting. A
			// time-suppressed repeat goes through checkCount; otherwise the counter resets to 0
			// and suppressedType becomes 3. isNew is cleared so the block below does not count the
			// message a second time.
			if( c.getSuppressCount() > 1 ) {
				if (hash.suppressedType > 0 ) {
					hash = checkCount(c,closeKey,hash);
				}else{
                    flushOther(hash,closeKey,m_messagesCountSuppresion);
					m_messagesCountSuppresion.put(hash,0L);
					hash.suppressedType = 3;
				}
				isNew = false;
			}
		}
		
		if(isNew ) {
			
			// Reached with a threshold above 1 only on the interval-0 path, because the time path
			// clears isNew in that case.
			if( c.getSuppressCount() > 1 ) {
				
				if(hash==null)
					hash = getHash(fullMessage);
				hash.isCounterOnly = isCounterSuppressionOnly;
				hash = checkCount(c,closeKey,hash);
				
			} else if (isCounterSuppressionOnly == true && hash==null) {
				hash = getHash(fullMessage);
			}
		}
		
		return hash;
	}
	
	/**
	 * The first sighting stores 0 and each repeat increments the count. Example with threshold 3:
	 * the counter goes 0, then 1 and 2 are suppressed (suppressedType += 2), and the repeat that
	 * reaches 3 passes and resets the counter to 0. For a time-suppressed hash (type 1) the
	 * counter keeps growing and the type drops to 0 only on the exact threshold hit, so one
	 * message passes until a new time window resets the counter.
	 */
	private HashCode checkCount(MsgCondition c, String closeKey, HashCode hash){
        Long actCounter = m_messagesCountSuppresion.get(hash);
        if (actCounter == null) {
            hash.suppressedType = 0;
            flushOther(hash,closeKey,m_messagesCountSuppresion);
            m_messagesCountSuppresion.put(hash,0L);
        }else{
            long updatedCount  = ++actCounter;
            if(updatedCount >= c.getSuppressCount()){
                // NOT suppressed, send msg
                flushOther(hash,closeKey,m_messagesCountSuppresion);
                if(hash.suppressedType != 1) {
                    m_messagesCountSuppresion.put(hash,0L);
                    hash.suppressedType = 0;
                }else{
                    if(updatedCount == c.getSuppressCount())
                        hash.suppressedType = 0;
                    m_messagesCountSuppresion.put(hash,updatedCount);
                }
            }else{
                m_messagesCountSuppresion.put(hash,updatedCount);
                // This message is supressed
                RTLogger.print(5, "Suppression by count");
                hash.suppressedType += 2;
            }
        }

        return hash;
	}
	
	public void flashSuppression() {
		m_messagesTimeSuppresion.clear();
		m_messagesCountSuppresion.clear();
	}
	
	/**
	 * Identity is either the message key alone or the full text plus condition id. The policy's
	 * redeployment time is appended when known, so entries made before a redeploy no longer match.
	 */
	private String getID(Message m, String policyName, MsgCondition c) {
		Long time = AgentEngine.getInstance().getPolicyRepository().getRedeploymentTime(policyName);
		StringBuffer sb = new StringBuffer();
		if(c.isDeduplKeyOnly())
			sb.append(m.p8_messageKey);
		else
			sb.append(m.getFullMessage()).append("__").append(c.getConditionId());
		if(time != null)
			sb.append("__").append(time);
		return sb.toString();
	}
	
	public void setLastMessage(HashCode hash, Long expiration) {
		m_messagesTimeSuppresion.put(hash, expiration);
	}
	
	/**
	 * Treats closeKey as a pattern over the keys of m_key_hash. For each matching key, its hash is
	 * removed from the given map unless it equals thisMsg, and the key is dropped from m_key_hash
	 * in either case. A null or empty closeKey does nothing, and a ConfigException ends the scan
	 * silently.
	 */
	public void flushOther(HashCode thisMsg, String closeKey, ConcurrentHashMap<HashCode,Long> map) {
		if( closeKey == null || closeKey.length()==0 )
			return;
		try{
			PatternB pb = PatternB.getPattern(closeKey);
			Iterator<String> it = m_key_hash.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				PatternMatchResult matchesR = PatternMatcherThread.match(pb, key);
				if(matchesR!=null && matchesR.isMatch()) {
					HashCode hash = m_key_hash.get(key); // got the hash to del
					if(hash!=null && !thisMsg.equals(hash))
						map.remove(hash);// remove the hash
					it.remove();  // remove the key
				}
			}
		}catch(ConfigException e){}
	}
	
	/**
	 * Each call builds a new HashCode, so map lookups depend on HashCode equality, not identity.
	 */
	public HashCode getHash(String fullMessage){
		return new HashCode(fullMessage);
	}
	
	public static void main(String[] args) {
	}
}
