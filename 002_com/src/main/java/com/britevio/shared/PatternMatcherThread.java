package com.britevio.shared;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to be able to apply a safety to 
 * pattern match requests.
 * This class makes sure a match operation does not
 * take longer than a given timeout.
 * If it takes longer than that, it is cancelled
 * and no result is returned.
 */
public class PatternMatcherThread implements java.util.concurrent.Callable<PatternMatchResult>  {

	protected PatternB pattern;
	protected String text;
	
	private static final java.util.concurrent.ExecutorService executorService = java.util.concurrent.Executors.newFixedThreadPool(4);

	/**
	 * Constructor
	 * @param pattern pattern to check
	 * @param text text to match
	 */
	public PatternMatcherThread(PatternB pattern, String text) {
		super();
		this.pattern = pattern;
		this.text = text;
	}
	
	/**
	 * Calls the match in the pattern class.
	 */
	public PatternMatchResult call() throws Exception {
		return pattern.matchesR(this.text);
	}
	
	/**
	 * Convenience method, sets the default timeout to 5 seconds
	 */
	public static PatternMatchResult match(PatternB pattern, String text) {
		return match(pattern, text, 5000);
	}
	
	/**
	 * Matches the text against the pattern.
	 * This is guarded, so if a match request takes longer than the timeout
	 * it is cancelled and null is returned.
	 * @param pattern pattern to check
	 * @param text text
	 * @param timeoutMS timeout in milliseconds.
	 * @return the match result, or null if the match failed or timed out
	 * @throws PatternMatchTimeout
	 */
	public static PatternMatchResult match(PatternB pattern, String text, long timeoutMS) throws PatternMatchTimeout {
		
		PatternMatchResult pmr = null;
		
		if (pattern.isMatchAll()) {
			
			if (pattern.getOvVariables() != null 
			&&	pattern.getOvVariables().size() == 1) {
				Map<String,String> vars = new HashMap<String,String>(2);
				vars.put(pattern.getOvVariables().getFirst(), text);
				pmr = new PatternMatchResult(true, vars);
			} else {
				pmr = PatternMatchResult.TRUE;
			}
			
		} else {
		
			//
			// all non match-all patterns are executed in a
			// wrapper thread and are checked within a timeout.
			//
			PatternMatcherThread pmt = new PatternMatcherThread(pattern, text);
	
			java.util.concurrent.Future<PatternMatchResult> submit = executorService.submit(pmt);
	
	
			try {
				pmr = submit.get(timeoutMS, java.util.concurrent.TimeUnit.MILLISECONDS);
			}
            catch (Throwable t) {
            	submit.cancel(true);
            }
		
		}

		return pmr;
	}

	public static void stopPool() {
		executorService.shutdown();
	}


}
