/*
 * Sends one UTF-8 text mail per sendMails call. The settings are read once, and each call builds a
 * fresh SMTP session whose Authenticator signs in as ACCOUNT.
 */
package com.taltavel.babynet;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends the feedback mail over SMTP, signing in with the feedback account. The mail server,
 * account and recipient are settings (system properties) with the service's values as defaults.
 */
public class UseAuthenticatorSender {
	/**
	 * Read once when the class loads, so changing the property later has no effect.
	 */
	static final String HOST = System.getProperty("babynet.mail.host", "smtp.company.example");
	static final String PORT = System.getProperty("babynet.mail.port", "25");
	static final String ACCOUNT = System.getProperty("babynet.mail.account", "feedback@company.example");
	static final String PASSWORD = System.getProperty("babynet.mail.password", "");
	static final String RECIPIENT = System.getProperty("babynet.mail.recipient", "feedback@company.example");

	/**
	 * @return 0 when the mail was sent, -1 when it was not
	 */
	public int sendMails(String subject, String body) {
		Properties props = new Properties();
		props.put("mail.smtp.host", HOST);
		props.put("mail.smtp.port", PORT);
		// With auth on, the session asks the Authenticator below for credentials when it connects.
		props.put("mail.smtp.auth", "true");
		// Both timeouts are 10 000 ms, so an unreachable or silent server ends in a
		// MessagingException after about 10 s rather than blocking.
		props.put("mail.smtp.connectiontimeout", "10000");
		props.put("mail.smtp.timeout", "10000");
		// getInstance gives a new session on every call, so nothing is shared between sends.
		Session session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(ACCOUNT, PASSWORD);
			}
		});
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(ACCOUNT));
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(RECIPIENT));
			message.setSubject(subject, "UTF-8");
			message.setText(body, "UTF-8");
			// Connects, sends and closes in one blocking call; any failure here or while building
			// the message is caught below and turned into -1.
			Transport.send(message);
			return 0;
		} catch (MessagingException e) {
			e.printStackTrace();
			return -1;
		}
	}
}
