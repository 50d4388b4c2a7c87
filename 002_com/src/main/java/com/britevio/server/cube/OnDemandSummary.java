/*
 * A summary without ID storage, so every add counts, even for a repeated ID, and a remove changes
 * nothing.
 */
package com.britevio.server.cube;

public class OnDemandSummary extends AbstractEventSummary{
	
	public OnDemandSummary(){
		super(false);
	}
	

}
