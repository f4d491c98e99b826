// Stands in for the maker's library art.library: sends mails through an SMTP server with jakarta mail.
package art.library.utils.mail;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

public class SMTP
{
	private SMTPConfiguration configuration = null;

	public SMTP(SMTPConfiguration configuration)
	{
		this.configuration = configuration;
	}

	public void send(MailMessage message) throws Exception
	{
		Properties properties = new Properties();
		properties.put("mail.smtp.host", configuration.smtpHost);
		properties.put("mail.smtp.port", String.valueOf(configuration.smtpPort));
		properties.put("mail.smtp.auth", String.valueOf(configuration.smtpUser != null));
		properties.put("mail.smtp.connectiontimeout", "10000");
		properties.put("mail.smtp.timeout", "10000");
		MimeMessage mime = new MimeMessage(Session.getInstance(properties));
		mime.setFrom(new InternetAddress(configuration.smtpFrom));
		for (String recipient : message.recipients)
		{
			mime.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
		}
		mime.setSubject(message.subject, "UTF-8");
		mime.setText(message.body, "UTF-8");
		if (configuration.smtpUser == null)
		{
			Transport.send(mime);
		}
		else
		{
			Transport.send(mime, configuration.smtpUser, configuration.smtpPassword);
		}
	}
}
