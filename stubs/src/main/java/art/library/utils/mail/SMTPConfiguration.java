// Stands in for the maker's library art.library: an SMTP server that sends the notifications.
package art.library.utils.mail;

public class SMTPConfiguration
{
	public String smtpHost = null;

	public int smtpPort = 25;

	// User and password (encrypted with Licence, which Shared.mailNotificacion decrypts); no user is no authentication
	public String smtpUser = null;

	public String smtpPassword = null;

	// Sender address
	public String smtpFrom = null;
}
