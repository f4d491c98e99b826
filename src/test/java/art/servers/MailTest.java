package art.servers;

import art.library.utils.mail.MailMessage;
import art.library.utils.mail.SMTPConfiguration;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class MailTest {

    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    @Test
    public void notificationGoesThroughEachSmtpServer() throws Exception{

        Shared.configuration = Main.load("src/main/resources/configuration.json");
        SMTPConfiguration configuration = new SMTPConfiguration();
        configuration.smtpHost = "127.0.0.1";
        configuration.smtpPort = 3025;
        configuration.smtpFrom = "server@example.org";
        // Appended after any SMTP servers the sample configuration already lists.
        Shared.configuration.lsmtp.add(configuration);

        MailMessage message = new MailMessage();
        message.recipients = List.of("first@example.org", "second@example.org");
        message.subject = "Alarm";
        message.body = "Memory alarm raised";

        assertTrue(Shared.mailNotificacion(null, message));
        MimeMessage[] received = smtp.getReceivedMessages();
        // GreenMail keeps one copy per recipient, so two recipients give two received messages.
        assertEquals(2, received.length);
        for(MimeMessage mail : received){
            assertEquals("Alarm", mail.getSubject());
            assertEquals("Memory alarm raised", ((String)mail.getContent()).trim());
        }
        // The first copy lists both addresses in order, which shows one mail was addressed to
        // both.
        assertEquals(List.of("first@example.org", "second@example.org"), List.of(received[0].getAllRecipients()[0].toString(), received[0].getAllRecipients()[1].toString()));

        smtp.stop();
        // With the server stopped the send fails, and this is reported as false rather than as an
        // exception.
        assertFalse(Shared.mailNotificacion(null, message));

    }

}
