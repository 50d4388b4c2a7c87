/*
 * Declares a notification manager that hands out a Notifier for a named configuration on the
 * server or client side. It lists, reads, saves, tests and deletes NovelConfig entries, and wraps
 * an event plus a message into a sent NotificationMsg.
 */
package com.britevio.ctrl.sc;

import com.britevio.shared.SEventFwd;
import com.britevio.shared.notify.NotificationMsg;
import com.britevio.shared.notify.Notifier;
import com.britevio.shared.notify.NotifierQueueFull;
import com.britevio.shared.notify.NotifierStopped;
import com.britevio.shared.notify.NovelConfig;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * Manager for Notifications
 *
 */
public interface INotiMgr {

	Notifier getNotifier(String configName, boolean isServer);

	NovelConfig getConfig(String configName);

	Properties getConfigProperties(String configName);

	List<NovelConfig> getConfigs();

	/**
	 * Both deleting and testing a configuration take a password along with it.
	 */
	boolean deleteConfig(String configName, String password);

	boolean saveConfig(NovelConfig notifyCfg) throws IOException;

	String testConfig(NovelConfig notifyCfg, String password);

	NotificationMsg sendAsNotification(String logTag, SEventFwd event, String message) throws NotifierStopped, NotifierQueueFull;
}
