package com.pelvofen.mailapplib.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.ewhiz.crypto.CredentialCipher;
import com.pelvofen.mailapplib.provider.ProviderUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpamFilterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A message row as the alert log stores it: subject and body encrypted. */
    private void store(int spamStatus, String from, String subject, String body) {
        ContentValues values = new ContentValues();
        values.put("replyTo", from);
        // Encrypted with the alert log's key, so the filter can decrypt subject and body to learn
        // from them.
        values.put("data4", CredentialCipher.encrypt(context, "ALERT_LOG_KEY_PLACEHOLDER", subject));
        values.put("accessoryBody", CredentialCipher.encrypt(context, "ALERT_LOG_KEY_PLACEHOLDER", body));
        values.put("spam_status", spamStatus);
        context.getContentResolver().insert(ProviderUris.MESSAGES_URI, values);
    }

    @Test
    public void learnsFromMarkedMessagesThenTellsSpamFromHam() {
        String spam = "replica watches wholesale";
        String ham = "quarterly budget meeting agenda";
        // not marked: these rows teach nothing
        store(0, "deals@shop.example", "Replica watches", "Wholesale replica watches");
        store(0, "boss@work.example", "Quarterly budget", "Agenda of the budget meeting");
        SpamFilter filter = new SpamFilter(context);
        // Unmarked rows teach nothing, so both texts score a neutral 0.5.
        assertEquals(0.5, filter.classify(spam), 1e-9);
        assertEquals(0.5, filter.classify(ham), 1e-9);

        // spam_status 4 marks a message as spam.
        store(4, "deals@shop.example", "Replica watches", "Wholesale replica watches");
        store(4, "offers@shop.example", "Wholesale", "Replica watches at wholesale prices");
        // spam_status 8 marks a message as ham.
        store(8, "boss@work.example", "Quarterly budget", "Agenda of the budget meeting");
        store(8, "team@work.example", "Meeting agenda", "The quarterly budget, item one");
        // The filter reads the newly marked rows only when asked; without this both scores stay
        // 0.5.
        filter.refreshIfChanged();

        // AlertHandler's default threshold is 0.9
        assertTrue(filter.classify(spam) >= 0.9);
        assertTrue(filter.classify(ham) < 0.1);
    }

    @Test
    public void bakedLettersTrainOneHamAndOneSpam() {
        // No row is stored here, so the scores come from the built-in letters alone.
        SpamFilter filter = new SpamFilter(context);
        assertTrue(filter.classify("Clara, you are my whole world and I love you with all my heart") >= 0.9);
        assertTrue(filter.classify("an open letter to the editor in the newspapers") < 0.1);
    }
}
