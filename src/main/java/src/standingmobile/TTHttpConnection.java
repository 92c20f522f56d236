/*
 * Sends HTTP requests to the service, for posting a status and for fetching timelines, messages
 * and friends, with Basic credentials, and fetches images without credentials. Each public call
 * opens its own connection, sets its headers before asking for the response, and closes the
 * connection in a finally block. The read helper turns any status other than 200 into an
 * IOException. update reports such a status as false instead. The base URL is looked up again on
 * every request.
 */
package src.standingmobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Talks HTTP to the micro-blogging service. Every call but getImage sends the user's credentials
 * as HTTP Basic authorization. The service's base URL is the system property
 * standingmobile.service, or the public service when it is not set.
 */
public class TTHttpConnection {

    /**
     * Base64 alphabet: base64() uses each 6-bit value from 0 to 63 to pick one character here.
     */
    private static final String base64 =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Read on every request, so a property set before a call redirects that call. A null or empty
     * value falls back to the default URL.
     */
    private static String service() {
        String url = System.getProperty("standingmobile.service");
        if (url == null || url.length() == 0) {
            url = "http://twitter.com";
        }
        return url;
    }

    // posts a status, true when the service took it
    public static boolean update(String user, String password, String status) throws IOException {
        // The body is URL-encoded and turned into UTF-8 bytes before the connection opens, so
        // Content-Length counts bytes, not chars: 'é' becomes %C3%A9, six bytes.
        byte[] body = ("status=" + EncodeURL.encode(status)).getBytes("UTF-8");
        HttpConnection c = open(service() + "/statuses/update.xml", user, password);
        try {
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("Content-Length", "" + body.length);
            OutputStream os = c.openOutputStream();
            os.write(body);
            // The output stream is closed before the response code is asked for, which completes
            // the request.
            os.close();
            int code = c.getResponseCode();
            System.out.println("update: " + code);
            // Any code other than 200, such as 401, gives false rather than an exception; I/O
            // failures still throw.
            return code == HttpConnection.HTTP_OK;
        } finally {
            c.close();
        }
    }

    public static String friends(String user, String password, String since) throws IOException {
        return get("/statuses/friends_timeline.xml" + since(since), user, password);
    }

    public static String inbox(String user, String password, String since) throws IOException {
        return get("/direct_messages.xml" + since(since), user, password);
    }

    public static String replies(String user, String password, String since) throws IOException {
        return get("/statuses/replies.xml" + since(since), user, password);
    }

    /**
     * The id is URL-encoded into the path itself, before the optional since query.
     */
    public static String userTimeline(String user, String password, String since, String id) throws IOException {
        return get("/statuses/user_timeline/" + EncodeURL.encode(id) + ".xml" + since(since), user, password);
    }

    public static String myFriends(String user, String password) throws IOException {
        return get("/statuses/friends.xml", user, password);
    }

    /**
     * No Authorization header is set here. A non-200 answer throws from read before any image is
     * decoded.
     */
    public static Image getImage(String url) throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(url);
        try {
            byte[] b = read(c);
            return Image.createImage(b, 0, b.length);
        } finally {
            c.close();
        }
    }

    /**
     * Null or empty adds no query, so the whole timeline is requested; otherwise the result is
     * "?since=" plus the encoded value.
     */
    private static String since(String since) {
        if (since == null || since.length() == 0) {
            return "";
        }
        return "?since=" + EncodeURL.encode(since);
    }

    private static String get(String path, String user, String password) throws IOException {
        HttpConnection c = open(service() + path, user, password);
        try {
            return new String(read(c), "UTF-8");
        } finally {
            c.close();
        }
    }

    private static HttpConnection open(String url, String user, String password) throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(url);
        // Request headers must be set before the response code or a stream is requested, and every
        // caller does those only afterwards. Credentials are joined as user:password, encoded as
        // UTF-8, then as Base64.
        c.setRequestProperty("Authorization", "Basic " + base64((user + ":" + password).getBytes("UTF-8")));
        return c;
    }

    // the response body, or an IOException naming the status when the request is refused
    private static byte[] read(HttpConnection c) throws IOException {
        // The status is checked before the body is opened, so the exception message carries both
        // the code and the server's reason text.
        int code = c.getResponseCode();
        if (code != HttpConnection.HTTP_OK) {
            throw new IOException("HTTP " + code + " " + c.getResponseMessage());
        }
        InputStream is = c.openInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // Copies 1024-byte chunks until read stops returning a positive count; the size comes from
        // the data read, not from a header.
        while ((n = is.read(buffer)) > 0) {
            bos.write(buffer, 0, n);
        }
        is.close();
        return bos.toByteArray();
    }

    /**
     * Each 3-byte group becomes 4 chars, and a short last group is padded. For 4 bytes, i=0 turns
     * bytes 0-2 into 4 chars. At i=3, byte 3 fills the top 8 bits, two chars are drawn from it and
     * two '=' follow.
     */
    private static String base64(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i += 3) {
            int n = (b[i] & 0xff) << 16;
            if (i + 1 < b.length) n |= (b[i + 1] & 0xff) << 8;
            if (i + 2 < b.length) n |= b[i + 2] & 0xff;
            sb.append(base64.charAt((n >> 18) & 63));
            sb.append(base64.charAt((n >> 12) & 63));
            sb.append(i + 1 < b.length ? base64.charAt((n >> 6) & 63) : '=');
            sb.append(i + 2 < b.length ? base64.charAt(n & 63) : '=');
        }
        return sb.toString();
    }
}
