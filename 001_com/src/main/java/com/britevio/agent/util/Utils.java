package com.britevio.agent.util;

import java.util.ArrayList;

public class Utils {
    /**
     * To split the String by SPACE and allow QUOTEs
     * @param str String to parse
     */
    public static String[] split(String str){
        // Example: `a "b c" d` gives [a, b c, d]; quotes are dropped and `\"` yields a literal
        // quote. Empty quotes add nothing.
        ArrayList<String> list = new ArrayList<String>();
        StringBuffer sb = new StringBuffer();
        boolean isQuoteActive = false;
        char aChar, prev = 0;

        for( int i=0; i<str.length(); i++){
            aChar = str.charAt(i);

            switch ( aChar ){
                case ' ':
                case '\t':
                   if ( !isQuoteActive ){
                       if ( sb.length()>0 ) {
                        list.add(sb.toString());
                        sb = new StringBuffer();
                       } //else spaces continue
                    } else sb.append(aChar); //in quote
                    prev = aChar;
                    break;
                
                case '"':
                    if ( prev=='\\'){
                        //remove escape character
                        if (sb.length()>0 ) sb.deleteCharAt(sb.length()-1);    
                        sb.append(aChar);
                    } else isQuoteActive = !isQuoteActive;
                    break;
                default:
                    // prev is not updated by quote characters, so a quote right after an
                    // escaped quote is also taken as escaped.
                    prev = aChar;
                    sb.append(aChar);
             }

        }

        if ( sb.length()>0 ) list.add(sb.toString());

        return list.toArray(new String[0]);
    }

	public static String SEP = ((char)0x1d)+""+((char)0x1e)+""+((char)0x1f);
    
     /**
     * Process the cmd parsing the parameters on the delimiters byte:
     *  0x1d 0x1e 0x1f
     * @param cmd String to parse
     * @return String[] splitted
     */
    public static String[] processQuoted(String cmd)  {
    	// Carriage returns are removed first so CRLF input leaves no \r in the last parameter.
    	cmd = cmd.replace("\r", "");
    	String[] inCMD = null;
    	
    	if ( cmd.indexOf(SEP)!=-1 ){
    		// Runs of the separator collapse, so there are no empty parameters between them; a
    		// leading separator still gives an empty first element.
    		inCMD = cmd.split("(" + SEP + ")+");
    		
    	} else if ( cmd.indexOf('"')!=-1 ){
			// Example: "a  b" gives [a, "", b]; the empty pieces restore double spaces inside
			// quotes.
			inCMD = cmd.split(" {1}");	//needs to keep empty parameters !!!
			ArrayList<String> params = new ArrayList<String>(); 

	        // we support params without quotes till first is enclosed in quotes
	        boolean quoteStarted = false;
	        String quoted = null;

	        for (int i=0; i< inCMD.length; i++){
	        	int firstQ = inCMD[i].indexOf("\"");
	        	int lastQ = inCMD[i].lastIndexOf("\"");

	        	// A piece with exactly one quote opens a quoted parameter. A piece such as `"x"`
	        	// falls to the last branch whole, and quotes are kept in the result. Example: `run
	        	// "a b" c` gives [run, "a b", c].
	        	if (!quoteStarted && firstQ!=-1 && firstQ==lastQ){
	                 quoteStarted = true;
	                 quoted = inCMD[i]+" ";
	        	} else if (quoteStarted && inCMD[i].endsWith("\\\"")) {
	        		// escaped quote continue         			        			 
	        		 quoted = quoted + inCMD[i]+" ";
	        	} else if (quoteStarted && !inCMD[i].endsWith("\"")) {
	        		// get in quote and continue 
	        		 quoted = quoted + inCMD[i]+" ";
	        	} else if ( quoteStarted && inCMD[i].endsWith("\"") ){	        		
	        		 quoted = quoted + inCMD[i];
	        		 quoteStarted = false;  // close quote
	        		 String el = quoted.replace("\\\"","\"");
		             params.add(el);
		             quoted = null;
	        	} else {
		            String el = inCMD[i].replace("\\\"","\"");
		    		// Empty pieces outside quotes are dropped.
		    		if  ( !el.equals("") ) params.add(el);
	        	}
	        }

	        // An unclosed quote is still added, keeping its trailing space.
	        if ( quoted!=null && !quoted.equals("")){ params.add(quoted.replace("\\\"","\"")); }
			inCMD = params.toArray(new String[0]);
    	} else { inCMD = cmd.split(" +"); }
    	
    	return inCMD;
    }
    
    public static String removeQuotes( String in ){
        // Each end is stripped on its own, so `"abc` becomes abc.
        if ( in.startsWith("\"")) in = in.substring(1);
        if ( in.endsWith("\"")) in = in.substring(0, in.length()-1);
        return in;
    }
    
    public static String removeQuotesStrict( String in ){
        // Strips only when both ends carry a quote.
        if ( in.length()>1 && in.startsWith("\"") && in.endsWith("\"") ) {
            in = in.substring(1, in.length()-1);
        }
        return in;
    }    
}
