package com.pelvofen.mailapplib.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;

@RunWith(RobolectricTestRunner.class)
public class MailHelperTest {
    private GreenMail greenMail;

    @Before
    public void setUp() {
        // With dynamicPort the listed ports are replaced by free ones, so the tests read the real
        // port from the server.
        greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(3143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort(),
                new ServerSetup(3110, "127.0.0.1", ServerSetup.PROTOCOL_POP3).dynamicPort() });
        greenMail.start();
        // The login is "ann" with password "secret"; mail is delivered to the address.
        GreenMailUser user = greenMail.setUser("ann@localhost", "ann", "secret");
        // Raw MIME, where a blank CRLF line ends the headers.
        user.deliver(GreenMailUtil.newMimeMessage("From: Bob Smith <bob@localhost>\r\nSubject: Lunch\r\n\r\nAt noon\r\n"));
        user.deliver(GreenMailUtil.newMimeMessage("From: carol@localhost\r\nSubject: Report\r\n\r\nAttached soon\r\n"));
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private MailHelper open(int serverType, int port, String password) throws Exception {
        // Host and port travel in one string.
        MailHelper helper = new MailHelper("127.0.0.1:" + port, "ann", password, "", "");
        MailHelper.MailHelperProperties props = new MailHelper.MailHelperProperties();
        props.mUsePassword = true;
        // open() connects and logs in, so a wrong password throws here.
        helper.open(RuntimeEnvironment.getApplication(), serverType, false, props);
        return helper;
    }

    @Test
    public void imapAccountListsItsMessages() throws Exception {
        // Server type 1 is IMAP, and 2 is POP3.
        MailHelper helper = open(1, greenMail.getImap().getPort(), "secret");
        // An unknown folder gives null, not an exception.
        assertNull(helper.getFolder("NoSuchFolder"));
        Folder inbox = helper.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        Message[] messages = inbox.getMessages();
        assertEquals(2, messages.length);
        InternetAddress from = (InternetAddress) messages[0].getFrom()[0];
        assertEquals("Bob Smith", from.getPersonal());
        assertEquals("bob@localhost", from.getAddress());
        assertEquals("Lunch", messages[0].getSubject());
        // The body ends with a CRLF, hence the trim.
        assertEquals("At noon", messages[0].getContent().toString().trim());
        assertEquals("carol@localhost", ((InternetAddress) messages[1].getFrom()[0]).getAddress());
        assertEquals("Report", messages[1].getSubject());
        assertEquals("Attached soon", messages[1].getContent().toString().trim());
        helper.close(false);
        // Closing drops the store.
        assertNull(helper.getStore());
    }

    @Test
    public void pop3AccountListsItsInbox() throws Exception {
        MailHelper helper = open(2, greenMail.getPop3().getPort(), "secret");
        Folder inbox = helper.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        assertEquals(2, inbox.getMessageCount());
        // POP3 messages are numbered from 1, so 2 is the second one delivered.
        assertEquals("Report", inbox.getMessage(2).getSubject());
        helper.close(false);
    }

    @Test
    public void wrongPasswordIsRefused() {
        assertThrows(AuthenticationFailedException.class, () -> open(1, greenMail.getImap().getPort(), "wrong"));
    }
}
