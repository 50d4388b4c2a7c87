/*
 * Lazily created singleton that wraps the server command classes for notification configurations:
 * listing, start, stop, delete, save, test and the available SMS transports. Each method builds
 * one command with the Repository instance, runs it synchronously, checks isSuccess and turns the
 * outcome into a return value or a message box. The way a failure is reported depends on the
 * method: a null list, an error string, false together with a dialog, or an empty list. It also
 * holds a config list that is set and read only through its accessors.
 */
package com.britevio.boom.gui.notify;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.ctrl.sc.in.ScDeleteNotificationCfg;
import com.britevio.ctrl.sc.in.ScGetNotificationAvailableSMSTransports;
import com.britevio.ctrl.sc.in.ScGetNotificationCfg;
import com.britevio.ctrl.sc.in.ScNotificationStart;
import com.britevio.ctrl.sc.in.ScNotificationStop;
import com.britevio.ctrl.sc.in.ScNotificationTest;
import com.britevio.ctrl.sc.in.ScSaveNotificationCfg;
import com.britevio.shared.notify.NovelConfig;

import java.util.ArrayList;
import java.util.List;

public class ServerCfgMgr {
	private static ServerCfgMgr m_instance = null;
	private List<NovelConfig> m_notifyConfigList = null;
	
	public static ServerCfgMgr getInstance() {
		// Created on the first call and reused afterwards.
		if(m_instance == null) {
			m_instance = new ServerCfgMgr();
		}
		return m_instance;
	}
	
	public List<NovelConfig> getServerNotificationConfigs() {
		List<NovelConfig> result = null;
		ScGetNotificationCfg sc = new ScGetNotificationCfg(Repository.getInstance());
		sc.run();
		// Returns null on failure, which callers must tell apart from an empty list.
		if(sc.isSuccess()) {
			result = sc.getResultObject();
		} 
		return result;
	}
	
	public String startNotifier(String name) {
		String errMsg = null;
		ScNotificationStart sc = new ScNotificationStart(Repository.getInstance(), name);
		sc.run();
		// Null means the notifier started; otherwise the command's result carries the error text.
		if(!sc.isSuccess()) {						
			errMsg = sc.getResultObject();
		} 
		return errMsg;
	}
	
	public String stopNotifier(String name) {
		String errMsg = null;
		
		ScNotificationStop sc = new ScNotificationStop(Repository.getInstance(), name);
		sc.run();
		if(!sc.isSuccess()) {							
			errMsg = sc.getResultObject();

		} 
		return errMsg;
	}
	
	public boolean deleteNotifierConfig(String name, String type) {
		boolean success = true;
		ScDeleteNotificationCfg sc = new ScDeleteNotificationCfg(Repository.getInstance(), name, type);
		sc.run();
		// The failure is shown to the user here, so callers only need the boolean.
		if (!sc.isSuccess()) {
			new ShowMessageBox("Error", "Server failed to delete configuration", 1);
			success = false;			
		}
		return success; 
	}
	
	public boolean saveNotifierConfig(NovelConfig conf) {
		boolean success = true;
		ScSaveNotificationCfg sc = new ScSaveNotificationCfg(Repository.getInstance(), conf);
		sc.run();
		if (!sc.isSuccess()) {
			// On failure, the message text comes from the command's last exception.
			new ShowMessageBox("Error saving Notification Configuration", sc.getLastException().getMessage(), 1);			
			success = false; 
		}
		return success;
	}
	
	public void testNotifierConfig(NovelConfig conf, String rcp) {
		ScNotificationTest sc = new ScNotificationTest(Repository.getInstance(), conf, rcp);
		sc.run();
		// The result text is shown whether or not the command succeeded, since isSuccess is not
		// checked.
		String result = sc.getResultObject();
		new ShowMessageBox("Result", result, 32);
	}
	
	public List<String> getAvailableSmsTransports() {
		
		// Starts empty so that a failed call returns an empty list, not null.
		List<String> result = new ArrayList<String>(0);
		ScGetNotificationAvailableSMSTransports sc = new ScGetNotificationAvailableSMSTransports(Repository.getInstance());
		sc.run();
		if(sc.isSuccess()) {
			result = sc.getResultObject();
		}
		return result;
	}

	public List<NovelConfig> getNotifyConfigList() {
		return m_notifyConfigList;
	}

	public void setNotifyConfigList(List<NovelConfig> notifyConfigList) {
		m_notifyConfigList = notifyConfigList;
	}
	
	

}
