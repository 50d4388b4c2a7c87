/*
 * Immutable pair of the condition last chosen for a value key and the value time when it was
 * stored, kept per key by CalcEngine.
 */
package com.britevio.agent;

import com.britevio.shared.Condition;

public class CalcStatus {
    final Condition condition;
    
    final long time;
    
    public CalcStatus(Condition condition, long time) {
        this.condition=condition;
        
        this.time=time;
    }
    
    public Condition getCondition() {
        return condition;
    }
    
    public long getTime() {
        return time;
    }
}
