/*
 * Script command that scans one directory for .msg.xml message policies and rewrites each one in
 * place when needed. Each file is loaded through PolicyFactory, and its name is set to match the
 * filename. Variable filters whose underscores pair up between filter and pattern are converted to
 * use '♣'. A changed policy is first backed up next to the original with its old version as a
 * suffix, then given the next version and stored. A failure on one file is logged and the scan
 * moves on; the command returns false only when the directory is missing.
 */
package com.britevio.jsi;

import com.britevio.boom.RTLogger;
import com.britevio.boom.StrUtils;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class mv implements ICommand {

	public Object run(Object input, Map<String, Object> variables, int line,
			List<String> lines) {

		String arr[] = StrUtils.processQuoted("" + input, ",");
		
		File targetDir = new File(StrUtils.removeQuotes(arr[0]));

		try{
			if(!targetDir.exists()){
				
				RTLogger.println(" Target policy directory not found: " + targetDir.getCanonicalPath());
				return false;
			}
			
		}catch(IOException e){
			
			RTLogger.println(" Target policy directory not found: ");
			return false;
		}
		
		PolicyFactory pf = new PolicyFactory();
		
		File[] policies = targetDir.listFiles(new MessagePoliciesFF());
		if (policies == null || policies.length == 0) {
			
			RTLogger.println("No Message policy found");
		}else {
			
			for (File mpol : policies) {
				String filename = mpol.getName();
				String nameBasedOnFile = filename.replace(".msg.xml", "");
				try{
					MsgPolicy mp = pf.initMsgPolicy(mpol);
					boolean changed = false;
					// Example: orders.msg.xml yields the name orders, replacing whatever name the
					// file held.
					if(!nameBasedOnFile.equals(mp.getName())){
						mp.setName(nameBasedOnFile);
						changed = true;
					}
					
					Iterator<MsgCondition> it = mp.getConditions().getConditionList().iterator();
					while(it.hasNext()){
						MsgCondition mc = it.next();
						// Filters that already hold '♣' are skipped, so running the command twice
						// leaves them unchanged.
						if(mc.getVfilterAsInPolicy() != null && mc.getVfilterAsInPolicy().indexOf('_') != -1 && mc.getVfilterAsInPolicy().indexOf('♣') == -1){
							
							int space = mc.getVfilterAsInPolicy().indexOf(' ');
							if(space != -1){
							
								String filter = mc.getVfilterAsInPolicy().substring(0,space);
								String pattern = mc.getVfilterAsInPolicy().substring(space+1);
								String[] farr = filter.split("_");
								String[] parr = pattern.split("_");
								
								// Example: "a_b x_y" splits into two parts on each side and
								// becomes "a♣b x♣y"; "a_b xy" only logs a warning.
								if(farr.length > 1 && farr.length == parr.length){
								
									mc.setVfilterAsInPolicy(mc.getVfilterAsInPolicy().replace('_', '♣'));
									changed = true;
								}else{
									
									RTLogger.println("  WARNING: Policy "+nameBasedOnFile+" Condition: "+ mc.getDescription() + " Variables Flter cannot be converted!");
								}
							}
						}
					}
					
					if(changed){
						String oldVersion = mp.getVersion();
						
						// The backup is copied before the version changes; a copy failure is
						// rethrown, and the outer catch then skips storing.
						File nf = new File(mpol.getParentFile(),filename + "." +oldVersion);
						try {
							FileUtils.copyFile(mpol, nf);
						} catch (IOException e) {
							e.printStackTrace();
							throw e;
						}
						
						mp.setVersion(PolicyFactory.getNextVersion(oldVersion));						
						pf.storePolicy(mp, mpol);
						
						RTLogger.println("policy: " + filename + " fixed");
						RTLogger.println("");
					}
					
				}catch(Throwable e){
					
					RTLogger.println("Error processing file: " + filename);
				}
			}
			
			RTLogger.println(policies.length + " policies checked.");
		}
		
		return true;
	}

	
	public static class MessagePoliciesFF implements FilenameFilter {
		
		public boolean accept(File dir, String name) {
			
			return name.endsWith(".msg.xml");
		}
	}
}
