/*
 * Provides single points of construction for the collector's NSQ messaging client, SSH device
 * connections and File objects, plus the current time in milliseconds. Each method only passes its
 * arguments straight to the matching constructor or call.
 */
package com.belbera.traceorg.plugin.ncm.collector;

import com.github.brainlag.nsq.callbacks.NSQMessageCallback;
import com.belbera.traceorg.messaging.client.TraceOrgNSQClient;

import java.io.File;
import java.util.Calendar;

/**
 * Factory methods for the Collector Plugin
 */

public class TraceOrgFactoryUtil {

	public static TraceOrgNSQClient getTraceOrgNSQClient(String subject, String channel, String clientId, boolean initProducer, boolean initConsumer, NSQMessageCallback messageCallback) {

		return new TraceOrgNSQClient(subject, channel, clientId, initProducer, initConsumer, messageCallback);
	}

	public static long getCurrentTimeInMillis() {

		// Calendar.getInstance uses the default time zone and locale, but getTimeInMillis returns
		// epoch milliseconds, which do not depend on either.
		return Calendar.getInstance().getTimeInMillis();
	}

	public static TraceOrgSSHConnection getTraceOrgSSHConnection(String host, int port, String userName, String password, String prompt, String enableUserName, String enablePassword, String enablePrompt, String pseudoTerminal, int socketTimeOut, String exitCommand) {

		return new TraceOrgSSHConnection(host, port, userName, password, prompt, enableUserName, enablePassword, enablePrompt, pseudoTerminal, socketTimeOut, exitCommand);
	}

	public static File getFile(String path) {

		return new File(path);
	}
}
