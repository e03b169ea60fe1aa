package com.pelvofen.mailapplib.mail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.mail.internet.InternetAddress;

@RunWith(RobolectricTestRunner.class)
public class MailUtilTest {

    @Test
    public void matchAddressRules() throws Exception {
        InternetAddress sender = new InternetAddress("Bob Smith <Bob@Example.org>");
        // a full address pattern: the pattern's name is contained in the sender's name...
        assertTrue(MailUtil.matchAddress(sender, "smith <other@example.org>"));
        // ...or the addresses are equal, ignoring case, and only equal
        assertTrue(MailUtil.matchAddress(sender, "bob@example.org"));
        // A full address pattern does not match on a part of the address.
        assertFalse(MailUtil.matchAddress(sender, "ob@example.org"));
        // anything else matches as a piece of the name or the address
        assertTrue(MailUtil.matchAddress(sender, "Smi"));
        assertTrue(MailUtil.matchAddress(sender, "example.o"));
        assertFalse(MailUtil.matchAddress(sender, "alice"));
        // An empty pattern matches nothing, and a null sender matches nothing.
        assertFalse(MailUtil.matchAddress(sender, ""));
        assertFalse(MailUtil.matchAddress(null, "bob"));
    }
}
