package com.pelvofen.mailapplib.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvofen.mailapplib.mail.MailHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import exchange.EwsServer;

@RunWith(RobolectricTestRunner.class)
public class EwsDriverTest {
    private EwsServer server;
    private String url;
    private EwsServer.Item item;

    @Before
    public void setUp() throws Exception {
        // The server accepts only this user and password, which the wrong-password test relies on.
        server = new EwsServer("ann", "secret");
        url = server.start();
        // A raw message with CRLF line ends and a blank line between the headers and the body.
        item = server.addItem("inbox", ("From: Bob Smith <bob@localhost>\r\nTo: ann@localhost\r\n"
                + "Message-ID: <original@localhost>\r\nSubject: Budget\r\n\r\nSee the figures\r\n").getBytes());
    }

    @After
    public void tearDown() {
        // Stopped after each test so that every test starts a fresh server.
        server.stop();
    }

    private EwsDriver open(String password) throws Exception {
        MailHelper helper = new MailHelper("127.0.0.1", "ann", password, "CORP", url);
        helper.open(RuntimeEnvironment.getApplication(), 3, false, new MailHelper.MailHelperProperties());
        return helper.getEwsDriver();
    }

    @Test
    public void listsNewItemsAsMimeMessages() throws Exception {
        EwsDriver driver = open("secret");
        assertTrue(driver.checkAccount());
        // Only items received after the given time are new. A second earlier lists the item, and
        // its own receive time lists nothing.
        List<MimeMessage> messages = driver.getNewMessages("INBOX", item.received - 1000);
        assertEquals(1, messages.size());
        MimeMessage message = messages.get(0);
        // The item id goes into Message-ID and the change key into a ChangeKey header, which are
        // the two values deleteMessage takes.
        assertEquals(item.id, message.getMessageID());
        assertEquals(item.changeKey, message.getHeader("ChangeKey")[0]);
        assertEquals(item.received, message.getReceivedDate().getTime());
        assertFalse(message.isSet(Flags.Flag.SEEN));
        assertEquals("bob@localhost", ((InternetAddress) message.getFrom()[0]).getAddress());
        assertEquals("Budget", message.getSubject());
        assertEquals("See the figures", message.getContent().toString().trim());
        assertTrue(driver.getNewMessages("INBOX", item.received).isEmpty());
    }

    @Test
    public void wrongPasswordFailsTheCheck() throws Exception {
        assertFalse(open("wrong").checkAccount());
    }

    @Test
    public void actionsChangeTheMailbox() throws Exception {
        EwsDriver driver = open("secret");
        // Deleting moves the item to deleteditems; it is not removed from the server.
        assertTrue(driver.deleteMessage(item.id, item.changeKey));
        assertEquals("deleteditems", server.getItem(item.id).folder);
        // An unknown id gives false rather than an exception.
        assertFalse(driver.deleteMessage("no-such-item"));

        // The "&" must come through the request and be stored unchanged in the sent copy.
        assertTrue(driver.sendReply("bob@localhost", "Re: Budget", "Thanks & noted"));
        List<EwsServer.Item> sent = server.getItems("sentitems");
        assertEquals(1, sent.size());
        // The sent copy is parsed back from the MIME bytes the server stored.
        MimeMessage copy = new MimeMessage(Session.getInstance(System.getProperties()), new ByteArrayInputStream(sent.get(0).mime));
        assertEquals("bob@localhost", copy.getAllRecipients()[0].toString());
        assertEquals("Re: Budget", copy.getSubject());
        assertEquals("Thanks & noted", copy.getContent().toString().trim());
    }
}
