package com.pelvofen.mailapplib.mail;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Matches a message address, or its text, against a pattern typed by the user or stored with a
 * contact.
 */
public class MailUtil {
    /**
     * Tag for the "name matches" and "address matches" log lines.
     */
    private static final String LOG_TAG = "com.pelvofen.mailapplib.mail";

    /**
     * The pattern's name need only appear inside the message's name, but the two addresses must be
     * equal after lower-casing and trimming. A side with no name or no address skips that check.
     */
    private static boolean addressesMatch(InternetAddress addr1, InternetAddress addr2) {
        if (addr1 == null || addr2 == null) {
            return false;
        }

        String name1 = normalize(addr1.getPersonal());
        String email1 = normalize(addr1.getAddress());
        String name2 = normalize(addr2.getPersonal());
        String email2 = normalize(addr2.getAddress());

        if (name1 != null && name2 != null && name1.contains(name2)) {
            Log.i(LOG_TAG, "name matches");
            return true;
        }

        if (email1 != null && email2 != null && email1.equals(email2))
        {
            Log.i(LOG_TAG, "address matches");
            return true;
        }
        return false;
    }

    public static boolean matchAddress(InternetAddress addr, String pattern) {
        if (TextUtils.isEmpty(pattern)) {
            return false;
        }

        if (addr == null) {
            return false;
        }

        // A pattern that parses and validates as one address is compared field by field. Any other
        // text, such as a bare name or part of an address, is matched as a substring.
        InternetAddress patternAddr = parseAddress(pattern);
        if (patternAddr == null) {
            return matchesAddressOrName(addr, pattern);
        } else {
            return addressesMatch(addr, patternAddr);
        }
    }

    /** True when the text holds the pattern, in any case; an empty pattern matches nothing. */
    public static boolean containsText(String text, String pattern) {
        return !TextUtils.isEmpty(text) && !TextUtils.isEmpty(pattern)
                && text.toLowerCase(Locale.getDefault()).contains(pattern.toLowerCase(Locale.getDefault()));
    }

    /**
     * Null for any text the parser or validate rejects, which sends the caller to substring
     * matching.
     */
    private static InternetAddress parseAddress(String pattern) {
        try {
            InternetAddress patternAddr = new InternetAddress(pattern);
            patternAddr.validate();
            return patternAddr;
        } catch (AddressException e) {
            return null;
        }
    }

    private static boolean matchesAddressOrName(InternetAddress _addr, String _pattern)
    {
        if (TextUtils.isEmpty(_pattern)) {
            return false;
        }

        if (_addr==null) {
            return false;
        }

        String name = normalize(_addr.getPersonal());
        String email = normalize(_addr.getAddress());
        // A pattern of spaces alone trims to empty here, and every non-null name or address
        // contains that.
        String pattern = _pattern.toLowerCase(Locale.getDefault()).trim();

        if (name!=null && name.contains(pattern)) {
            return true;
        } else {
            return (email != null) && email.contains(pattern);
        }
    }

    /**
     * Empty or null text becomes null, so a missing name and an empty name count the same. For
     * example, " Bob " becomes "bob".
     */
    private static String normalize(String _s)
    {
        if (TextUtils.isEmpty(_s)) {
            return null;
        }

        return _s.toLowerCase(Locale.getDefault()).trim();
    }
}
