// Stands in for the maker's library art.library: a mail to send.
package art.library.utils.mail;

import java.util.ArrayList;
import java.util.List;

public class MailMessage
{
	public List<String> recipients = new ArrayList<String>();

	public String subject = null;

	public String body = null;
}
