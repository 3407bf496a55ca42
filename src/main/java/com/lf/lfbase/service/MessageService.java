package com.lf.lfbase.service;

import com.lf.lfbase.common.MessageGateway;

import javax.servlet.http.HttpServletRequest;

/**
 * Service class for message gateway management.
 * Handles starting, stopping, and configuring SMS and email message services.
 */
public class MessageService {

	/** Gets the current status of the message server. */
	public static String[] getStatus() {
		return MessageGateway.getStatus();
	}

	/** Starts the message server. */
	public static void startServer() {
		MessageGateway.start();
	}

	/** Stops the message server. */
	public static void stopServer() {
		MessageGateway.stop();
	}

	/** Updates SMS and email configuration settings. */
	public static void update(HttpServletRequest request) {
		// Every field is overwritten, so a missing parameter sets it to null. The static fields
		// are shared by all requests and then persisted by saveConfig.
		MessageGateway.smsCompany = request.getParameter("smsCompany");
		MessageGateway.smsHost = request.getParameter("smsHost");
		MessageGateway.smsUser = request.getParameter("smsUser");
		MessageGateway.smsPassword = request.getParameter("smsPassword");
		MessageGateway.emailHost = request.getParameter("emailHost");
		MessageGateway.emailUser = request.getParameter("emailUser");
		MessageGateway.emailPassword = request.getParameter("emailPassword");
		MessageGateway.emailAddress = request.getParameter("emailAddress");
		MessageGateway.smsSendTime1 = request.getParameter("smsSendTime1");
		MessageGateway.smsSendTime2 = request.getParameter("smsSendTime2");
		MessageGateway.saveConfig();
	}
}
