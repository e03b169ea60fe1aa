/*
 * Stands in for a Microsoft Exchange server: a small Exchange Web Services endpoint on 127.0.0.1
 * (com.sun.net.httpserver) that answers the SOAP operations EwsDriver sends (GetFolder, FindItem,
 * GetItem, DeleteItem, CreateItem) from the items it holds, behind basic
 * authentication.
 */
package exchange;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilderFactory;

public class EwsServer {
    private static final String MESSAGES_NS = "http://schemas.microsoft.com/exchange/services/2006/messages";
    private static final String TYPES_NS = "http://schemas.microsoft.com/exchange/services/2006/types";

    /** One mailbox item. */
    public static class Item {
        public final String id = UUID.randomUUID().toString();
        public String changeKey;
        public String folder;
        public boolean read;
        public final long received;
        public final byte[] mime;

        Item(String folder, byte[] mime, long received) {
            this.folder = folder;
            this.mime = mime;
            this.received = received;
        }
    }

    private final String user;
    private final String password;
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Set<String> folders = new HashSet<>(Arrays.asList(
            "inbox", "deleteditems", "drafts", "junkemail", "outbox", "sentitems", "msgfolderroot"));
    private int changes;
    private HttpServer server;

    public EwsServer(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** Starts listening on a free port of 127.0.0.1 and returns the service URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/EWS/Exchange.asmx", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/EWS/Exchange.asmx";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addFolder(String id) {
        folders.add(id);
    }

    /** Stores a message in the folder, received now (Exchange keeps whole seconds). */
    public synchronized Item addItem(String folder, byte[] mime) {
        Item item = new Item(folder, mime, System.currentTimeMillis() / 1000 * 1000);
        item.changeKey = nextChangeKey();
        items.put(item.id, item);
        return item;
    }

    public synchronized Item getItem(String id) {
        return items.get(id);
    }

    public synchronized List<Item> getItems(String folder) {
        List<Item> list = new ArrayList<>();
        for (Item item : items.values()) {
            if (item.folder.equals(folder)) {
                list.add(item);
            }
        }
        return list;
    }

    private String nextChangeKey() {
        return "CK" + (++changes);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String response;
        if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            // Unlike Exchange, this 401 carries no WWW-Authenticate challenge, so only a client
            // that sends Basic credentials up front gets in.
            status = 401;
            response = "";
        } else {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
                Element request = firstElement(child(envelope, "Body"));
                synchronized (this) {
                    response = envelope(request.getLocalName(), dispatch(request));
                }
            } catch (Exception e) {
                status = 500;
                response = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                        + "<faultcode>s:Client</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
                        + "</faultstring></s:Fault></s:Body></s:Envelope>";
            }
        }
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        String name = credentials.substring(0, colon);
        name = name.substring(name.indexOf('\\') + 1);
        return name.equals(user) && credentials.substring(colon + 1).equals(password);
    }

    private String dispatch(Element request) throws Exception {
        String op = request.getLocalName();
        StringBuilder out = new StringBuilder();
        switch (op) {
            case "GetFolder":
                for (Element id : elements(child(request, "FolderIds"))) {
                    String folder = id.getAttribute("Id");
                    if (!folders.contains(folder)) {
                        out.append(error(op, "ErrorFolderNotFound"));
                        continue;
                    }
                    int unread = 0;
                    List<Item> list = getItems(folder);
                    for (Item item : list) {
                        unread += item.read ? 0 : 1;
                    }
                    out.append(success(op, "<m:Folders><t:Folder><t:FolderId Id=\"" + esc(folder) + "\"/>"
                            + "<t:TotalCount>" + list.size() + "</t:TotalCount><t:UnreadCount>" + unread
                            + "</t:UnreadCount></t:Folder></m:Folders>"));
                }
                break;
            case "FindItem": {
                String folder = firstElement(child(request, "ParentFolderIds")).getAttribute("Id");
                if (!folders.contains(folder)) {
                    out.append(error(op, "ErrorFolderNotFound"));
                    break;
                }
                long since = Long.MIN_VALUE;
                // Only an IsGreaterThan on item:DateTimeReceived is applied. Any other restriction
                // and any paging are ignored, and all matches come back in one page, where
                // Exchange would honour them.
                Element greater = child(request, "IsGreaterThan");
                if (greater != null && "item:DateTimeReceived".equals(child(greater, "FieldURI").getAttribute("FieldURI"))) {
                    since = dateFormat().parse(child(greater, "Constant").getAttribute("Value")).getTime();
                }
                StringBuilder found = new StringBuilder();
                int count = 0;
                for (Item item : getItems(folder)) {
                    if (item.received > since) {
                        found.append("<t:Message>").append(itemId(item)).append("</t:Message>");
                        count++;
                    }
                }
                out.append(success(op, "<m:RootFolder TotalItemsInView=\"" + count
                        + "\" IncludesLastItemInRange=\"true\"><t:Items>" + found + "</t:Items></m:RootFolder>"));
                break;
            }
            case "GetItem":
                for (Element id : elements(child(request, "ItemIds"))) {
                    Item item = items.get(id.getAttribute("Id"));
                    if (item == null) {
                        out.append(error(op, "ErrorItemNotFound"));
                        continue;
                    }
                    // Whatever the request's ItemShape, every item comes back with its MIME
                    // content, date received and read flag; Exchange returns MIME content only
                    // when asked for it.
                    out.append(success(op, "<m:Items><t:Message><t:MimeContent CharacterSet=\"UTF-8\">"
                            + Base64.getEncoder().encodeToString(item.mime) + "</t:MimeContent>" + itemId(item)
                            + "<t:DateTimeReceived>" + dateFormat().format(new Date(item.received))
                            + "</t:DateTimeReceived><t:IsRead>" + item.read + "</t:IsRead></t:Message></m:Items>"));
                }
                break;
            case "DeleteItem":
                for (Element id : elements(child(request, "ItemIds"))) {
                    Item item = items.get(id.getAttribute("Id"));
                    if (item == null) {
                        out.append(error(op, "ErrorItemNotFound"));
                        continue;
                    }
                    // SoftDelete is treated like MoveToDeletedItems here, where Exchange would
                    // move the item to Recoverable Items, not Deleted Items.
                    if ("HardDelete".equals(request.getAttribute("DeleteType")) || item.folder.equals("deleteditems")) {
                        items.remove(item.id);
                    } else {
                        item.folder = "deleteditems";
                        item.changeKey = nextChangeKey();
                    }
                    out.append(success(op, ""));
                }
                break;
            case "CreateItem": {
                String disposition = request.getAttribute("MessageDisposition");
                Element saved = child(request, "SavedItemFolderId");
                // SendOnly stores nothing and sends nothing, where Exchange would deliver the
                // message.
                String folder = "SendOnly".equals(disposition) ? null
                        : saved != null ? firstElement(saved).getAttribute("Id")
                        : "SaveOnly".equals(disposition) ? "drafts" : "sentitems";
                for (Element message : elements(child(request, "Items"))) {
                    MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()));
                    mime.setFrom(new InternetAddress(user));
                    // Every EmailAddress in the item, Cc and Bcc ones included, becomes a To
                    // recipient, and the From address is the login name.
                    NodeList to = message.getElementsByTagNameNS(TYPES_NS, "EmailAddress");
                    for (int i = 0; i < to.getLength(); i++) {
                        mime.addRecipient(Message.RecipientType.TO, new InternetAddress(to.item(i).getTextContent()));
                    }
                    mime.setSubject(text(message, "Subject"), "UTF-8");
                    mime.setText(text(message, "Body"), "UTF-8");
                    mime.saveChanges();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    mime.writeTo(bytes);
                    String content = "";
                    if (folder != null) {
                        content = "<m:Items><t:Message>" + itemId(addItem(folder, bytes.toByteArray())) + "</t:Message></m:Items>";
                    }
                    out.append(success(op, content));
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unsupported operation " + op);
        }
        return out.toString();
    }

    private static String envelope(String op, String messages) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Body><m:" + op + "Response xmlns:m=\"" + MESSAGES_NS + "\" xmlns:t=\"" + TYPES_NS + "\"><m:ResponseMessages>"
                + messages + "</m:ResponseMessages></m:" + op + "Response></s:Body></s:Envelope>";
    }

    private static String success(String op, String content) {
        return "<m:" + op + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>"
                + content + "</m:" + op + "ResponseMessage>";
    }

    private static String error(String op, String code) {
        return "<m:" + op + "ResponseMessage ResponseClass=\"Error\"><m:MessageText>" + code + "</m:MessageText>"
                + "<m:ResponseCode>" + code + "</m:ResponseCode></m:" + op + "ResponseMessage>";
    }

    private static String itemId(Item item) {
        return "<t:ItemId Id=\"" + esc(item.id) + "\" ChangeKey=\"" + esc(item.changeKey) + "\"/>";
    }

    private static Element child(Element parent, String name) {
        NodeList list = parent.getElementsByTagNameNS("*", name);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : e.getTextContent();
    }

    private static Element firstElement(Element parent) {
        List<Element> list = elements(parent);
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<Element> elements(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
