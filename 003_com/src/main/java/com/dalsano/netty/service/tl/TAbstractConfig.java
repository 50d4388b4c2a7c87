/*
 * Holds a lifecycle state as a string, starting at draft, and guards every change through
 * setState. setState checks the new state against the current one and refuses a disallowed move
 * with TStatusChangeException, leaving the state unchanged. equals and hashCode look only at the
 * state.
 */
package com.dalsano.netty.service.tl;

import java.util.Objects;

public class TAbstractConfig {
	
	public static final String DRAFT = "draft";
	public static final String ACTIVE = "active";
	public static final String PAUSED = "paused";
	public static final String CANCELED = "canceled";
	public static final String COMPLETED = "completed";
	
	private String state = DRAFT;
	
	

	public boolean isActive(){
		return ACTIVE.equals(state);
	}
	
	public boolean isPaused(){
		return PAUSED.equals(state);
	}
	
	public boolean isDraft(){
		return DRAFT.equals(state);
	}
	
	public boolean isCompleted(){
		return COMPLETED.equals(state);
	}
	
	public boolean isCanceled(){
		return CANCELED.equals(state);
	}	
	
	public String getState() {
		return state;
	}

	
	/**
	 * A null state, or the current one, is ignored without an exception. Example: active to paused
	 * is allowed; paused to completed throws, since completed needs active; completed to active
	 * throws.
	 */
	public void setState(String state) throws TStatusChangeException {
		
		if(state==null || state.equals(this.state)){
			return;
		}
		
		switch (state){
			
		   case ACTIVE:
			   if(CANCELED.equals(this.state) || COMPLETED.equals(this.state)){
				   throw new TStatusChangeException("can't change state '" + this.state + "' to '" + ACTIVE + "'");
			   }
			   break;
		   case PAUSED:
			   if(!ACTIVE.equals(this.state)){
				   throw new TStatusChangeException("can't change state '" + this.state + "' to '" + PAUSED + "'");
			   }
			   break;
			   
		   // A return to draft is allowed from any state, including completed and canceled.
		   case DRAFT: 
			   break;
			   
		   // Cancel is allowed from active or paused, but not from draft or completed.
		   case CANCELED:	
			   if(COMPLETED.equals(this.state) || DRAFT.equals(this.state)){
				   throw new TStatusChangeException("can't change state '" + this.state + "' to '" + CANCELED + "'");
			   }
			   break;
			   
		   case COMPLETED:
			   if(!ACTIVE.equals(this.state)){
				   throw new TStatusChangeException("can't change state '" + this.state + "' to '" + COMPLETED + "'");
			   }
			   break;   
			   
		   // Any string that is not one of the five constants is refused, and the state stays as
		   // it was.
		   default:
			   throw new TStatusChangeException("Unknown state '" + state + "' to '" + DRAFT + "'");   
		}
		
		this.state = state;
	}
	
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Because the check is instanceof, an instance of a subclass can equal a TAbstractConfig
		// when both states match.
		if (!(o instanceof TAbstractConfig)) return false;
		TAbstractConfig that = (TAbstractConfig) o;
		return Objects.equals(state, that.state);
	}

	@Override
	public int hashCode() {
		return state != null ? state.hashCode() : 0;
	}
	
	
	
}
