/*
 * Hands JavaMail the user name and password given at construction whenever the SMTP server asks
 * for authentication; MailSender creates one per send.
 */
package com.lf.lfbase.messaging;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * 邮件发送验证类
 */
final class SmtpAuthenticator extends Authenticator {

	private String username = "";

	private String password = "";

	SmtpAuthenticator(MailSender mailSender, String username,String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	public PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(username,password);
	}
}
