/*
 * Builds a plain-text health report for the agent by reading seven counters from the agent's
 * health class through reflection and returning them as one name=value pair per line. Any failure
 * while loading the class, finding a method or invoking it aborts the whole report with a
 * RuntimeException, so a partial report is never returned.
 */
package com.britevio.agent.monitors;

import com.britevio.ext.IAction;

import java.lang.reflect.Method;

public class GetAgentHealth implements com.britevio.ext.IAction {

    public String run( String[] parameters, int timeout ) {
        StringBuilder sb = new StringBuilder();
        try {
            // The class is looked up by name at run time, so this file compiles without a direct
            // reference to it.
            Class agentHealth =  Class.forName( "com.britevio.agent.AgentHealth" );
            Method m = agentHealth.getDeclaredMethod( "getInQueueSizeAll_Mon", null );
            // Passing null as the target works only for static methods, so each counter must be a
            // static no-argument method.
            Object o = m.invoke( null, null );
            sb.append( "PreProcessingMonQueueSize=" ).append( o );
            sb.append( '\n' );

            m = agentHealth.getDeclaredMethod( "getMonitorValuesCount", null );
            o = m.invoke( null, null );
            sb.append( "TotalReceivedMonitorValues=" ).append( o );
            sb.append( '\n' );

            m = agentHealth.getDeclaredMethod( "getTotalNewMonitorValues", null );
            o = m.invoke( null, null );
            sb.append( "TotalNewMonitorValues=" ).append( o );
            sb.append( '\n' );

            m = agentHealth.getDeclaredMethod( "getInQueueSizeAll", null );
            o = m.invoke( null, null );
            sb.append( "PreProcessingIndiQueueSize=" ).append( o );
            sb.append( '\n' );

            m = agentHealth.getDeclaredMethod( "getTotalIn", null );
            o = m.invoke( null, null );
            sb.append( "TotalReceivedIndications=" ).append( o );
            sb.append( '\n' );

            m = agentHealth.getDeclaredMethod( "getTotalMatched", null );
            o = m.invoke( null, null );
            sb.append( "TotalMatchedIndications=" ).append( o );
            sb.append( '\n' );

            m = agentHealth.getDeclaredMethod( "getSnmpTrapsCount", null );
            o = m.invoke( null, null );
            sb.append( "RI_SnmpTraps=" ).append( o );
            sb.append( '\n' );
        }catch ( Throwable e ) {
            throw new RuntimeException( e );
        }

        return sb.toString();
    }
}
