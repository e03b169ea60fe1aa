package com.pelvofen.mailapplib.ews;

import android.text.TextUtils;
import android.util.Base64;

import com.pelvofen.mailapplib.log.AppLog;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Exchange Web Services client: SOAP requests over HTTP(S) with basic authentication
 * (domain\\user when a domain is set). Items come back as MimeMessages whose Message-ID is the
 * EWS item id and whose ChangeKey header holds the item's change key.
 */
public class EwsDriver {
    private static final String LOG_TAG = "com.pelvofen.mailapplib.ews";

    private static final String[] DISTINGUISHED_FOLDERS = {
            "inbox", "deleteditems", "drafts", "junkemail", "outbox", "sentitems", "msgfolderroot"
    };

    private final String mUrl;
    private final String mAuthorization;
    private final boolean mAcceptAllCertificates;
    private final boolean mAcceptAnyHost;

    public EwsDriver(String url, String userName, String password, String domain,
                     boolean acceptAllCertificates, boolean acceptAnyHost) {
        mUrl = url;
        String user = TextUtils.isEmpty(domain) ? userName : domain + "\\" + userName;
        mAuthorization = "Basic " + Base64.encodeToString(
                (user + ":" + (password == null ? "" : password)).getBytes(), Base64.NO_WRAP);
        mAcceptAllCertificates = acceptAllCertificates;
        mAcceptAnyHost = acceptAnyHost;
    }

    /**
     * Signs in and reads the inbox folder.
     */
    public boolean checkAccount() {
        try {
            // Success needs at least one ResponseMessage, and every one must report Success.
            return succeeded(call("<m:GetFolder><m:FolderShape><t:BaseShape>IdOnly</t:BaseShape></m:FolderShape>"
                    + "<m:FolderIds>" + folderId("inbox") + "</m:FolderIds></m:GetFolder>"));
        } catch (Exception e) {
            AppLog.e(LOG_TAG, "checkAccount: " + e.getMessage());
            return false;
        }
    }

    public boolean deleteMessage(String itemId) {
        return deleteMessage(itemId, null);
    }

    /**
     * Moves the item to Deleted Items.
     */
    public boolean deleteMessage(String itemId, String changeKey) {
        return perform("<m:DeleteItem DeleteType=\"MoveToDeletedItems\"><m:ItemIds>" + itemId(itemId, changeKey)
                + "</m:ItemIds></m:DeleteItem>");
    }

    /**
     * Sends a plain-text message and keeps a copy in Sent Items.
     */
    public boolean sendReply(String to, String subject, String body) {
        return perform("<m:CreateItem MessageDisposition=\"SendAndSaveCopy\"><m:SavedItemFolderId>"
                + folderId("sentitems") + "</m:SavedItemFolderId><m:Items><t:Message>"
                + "<t:Subject>" + TextUtils.htmlEncode(subject) + "</t:Subject>"
                + "<t:Body BodyType=\"Text\">" + TextUtils.htmlEncode(body) + "</t:Body>"
                + "<t:ToRecipients><t:Mailbox><t:EmailAddress>" + TextUtils.htmlEncode(to)
                + "</t:EmailAddress></t:Mailbox></t:ToRecipients></t:Message></m:Items></m:CreateItem>");
    }

    /**
     * The messages of the folder received after the given time (ms), oldest first. Throws when
     * the server cannot be reached or refuses the request.
     */
    public List<MimeMessage> getNewMessages(String folderName, long since) throws Exception {
        // Milliseconds of since are dropped, e.g. 12:00:00.900 is sent as 12:00:00Z. The test is
        // strictly greater than that value.
        Element found = call("<m:FindItem Traversal=\"Shallow\"><m:ItemShape><t:BaseShape>IdOnly</t:BaseShape></m:ItemShape>"
                + "<m:Restriction><t:IsGreaterThan><t:FieldURI FieldURI=\"item:DateTimeReceived\"/>"
                + "<t:FieldURIOrConstant><t:Constant Value=\"" + formatDate(since) + "\"/></t:FieldURIOrConstant>"
                + "</t:IsGreaterThan></m:Restriction><m:ParentFolderIds>" + folderId(folderName)
                + "</m:ParentFolderIds></m:FindItem>");
        if (!succeeded(found)) {
            throw new IOException("FindItem failed");
        }
        StringBuilder ids = new StringBuilder();
        NodeList itemIds = found.getElementsByTagNameNS("*", "ItemId");
        for (int i = 0; i < itemIds.getLength(); i++) {
            Element id = (Element) itemIds.item(i);
            ids.append(itemId(id.getAttribute("Id"), id.getAttribute("ChangeKey")));
        }
        List<MimeMessage> messages = new ArrayList<>();
        // When nothing was found, no GetItem is sent and the empty list is returned.
        if (ids.length() == 0) {
            return messages;
        }

        Element items = call("<m:GetItem><m:ItemShape><t:BaseShape>IdOnly</t:BaseShape>"
                + "<t:IncludeMimeContent>true</t:IncludeMimeContent><t:AdditionalProperties>"
                + "<t:FieldURI FieldURI=\"item:DateTimeReceived\"/><t:FieldURI FieldURI=\"message:IsRead\"/>"
                + "</t:AdditionalProperties></m:ItemShape><m:ItemIds>" + ids + "</m:ItemIds></m:GetItem>");
        Session session = Session.getInstance(new Properties());
        NodeList mimes = items.getElementsByTagNameNS("*", "MimeContent");
        for (int i = 0; i < mimes.getLength(); i++) {
            // The parent of MimeContent is the item element, and its ItemId and properties are
            // looked up inside it.
            Element item = (Element) mimes.item(i).getParentNode();
            Element id = child(item, "ItemId");
            // The text is trimmed before decoding, and Base64.DEFAULT accepts line breaks in it.
            byte[] mime = Base64.decode(mimes.item(i).getTextContent().trim(), Base64.DEFAULT);
            // The received date is null when the element is missing or does not match the date
            // pattern.
            MimeMessage message = new EwsMessage(session, mime, parseDate(text(item, "DateTimeReceived")));
            message.setHeader("Message-ID", id.getAttribute("Id"));
            message.setHeader("ChangeKey", id.getAttribute("ChangeKey"));
            // A missing IsRead counts as unread.
            message.setFlag(Flags.Flag.SEEN, "true".equals(text(item, "IsRead")));
            messages.add(message);
        }
        return messages;
    }

    /**
     * A message read from Exchange, which keeps the time the server received it.
     */
    private static class EwsMessage extends MimeMessage {
        private final Date mReceived;

        EwsMessage(Session session, byte[] mime, Date received) throws MessagingException {
            // MimeMessage parses the stream here. Bad MIME throws MessagingException, which leaves
            // getNewMessages and drops the whole batch.
            super(session, new ByteArrayInputStream(mime));
            mReceived = received;
        }

        @Override
        public Date getReceivedDate() {
            return mReceived;
        }
    }

    /**
     * Unlike call(), this logs the failure and returns false instead of throwing.
     */
    private boolean perform(String request) {
        try {
            return succeeded(call(request));
        } catch (Exception e) {
            AppLog.e(LOG_TAG, "EWS request failed: " + e.getMessage());
            return false;
        }
    }

    private Element call(String body) throws Exception {
        // Each request opens its own connection, and it is always disconnected in finally.
        HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            if (conn instanceof HttpsURLConnection) {
                trust((HttpsURLConnection) conn);
            }
            // Timeouts are in ms: 15 s to connect, 30 s per read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("Authorization", mAuthorization);
            String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\""
                    + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\">"
                    + "<soap:Header><t:RequestServerVersion Version=\"Exchange2010\"/></soap:Header>"
                    + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
            // The stream is closed before the response is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(envelope.getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            // Any status other than 200 becomes an IOException, and the body is then not parsed.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required. getElementsByTagNameNS and getLocalName depend on
            // it, and without it getLocalName returns null and succeeded() throws.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(conn.getInputStream()).getDocumentElement();
        } finally {
            conn.disconnect();
        }
    }

    private void trust(HttpsURLConnection conn) throws Exception {
        // Each option replaces its check only on this one connection.
        if (mAcceptAllCertificates) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            } }, null);
            conn.setSSLSocketFactory(context.getSocketFactory());
        }
        if (mAcceptAnyHost) {
            conn.setHostnameVerifier((hostname, session) -> true);
        }
    }

    /**
     * True when the response holds response messages and each of them succeeded.
     */
    private static boolean succeeded(Element root) {
        // This walks every element in the response. Any element whose name ends in ResponseMessage
        // counts, the first failure returns false, and a response with none returns false too.
        NodeList all = root.getElementsByTagNameNS("*", "*");
        boolean any = false;
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.getLocalName().endsWith("ResponseMessage")) {
                if (!"Success".equals(e.getAttribute("ResponseClass"))) {
                    AppLog.w(LOG_TAG, e.getLocalName() + ": " + text(e, "ResponseCode"));
                    return false;
                }
                any = true;
            }
        }
        return any;
    }

    private static Element child(Element parent, String name) {
        // This searches all descendants, not just direct children, and returns the first match in
        // document order.
        NodeList list = parent.getElementsByTagNameNS("*", name);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent();
    }

    private static String itemId(String id, String changeKey) {
        // htmlEncode escapes quotes, so the values fit inside attributes. An empty or null change
        // key leaves the attribute out.
        return "<t:ItemId Id=\"" + TextUtils.htmlEncode(id) + "\""
                + (TextUtils.isEmpty(changeKey) ? "" : " ChangeKey=\"" + TextUtils.htmlEncode(changeKey) + "\"") + "/>";
    }

    /**
     * Well-known folder names (INBOX included) go by their distinguished id, others by folder id.
     */
    private static String folderId(String name) {
        // A null or empty name means inbox, and "INBOX" matches "inbox". A name not in the list is
        // sent unchanged as a folder id.
        String lower = TextUtils.isEmpty(name) ? "inbox" : name.toLowerCase(Locale.US);
        for (String distinguished : DISTINGUISHED_FOLDERS) {
            if (distinguished.equals(lower)) {
                return "<t:DistinguishedFolderId Id=\"" + lower + "\"/>";
            }
        }
        return "<t:FolderId Id=\"" + TextUtils.htmlEncode(name) + "\"/>";
    }

    private static SimpleDateFormat dateFormat() {
        // A new format is built per call because SimpleDateFormat is not thread-safe. Example:
        // time 0 gives "1970-01-01T00:00:00Z".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String formatDate(long time) {
        return dateFormat().format(new Date(time));
    }

    private static Date parseDate(String text) {
        try {
            return text == null ? null : dateFormat().parse(text);
        } catch (Exception e) {
            return null;
        }
    }
}
