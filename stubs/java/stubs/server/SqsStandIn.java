// Stand-in for the Amazon SQS queue (not the real service): a local HTTP server that answers the
// SQS Query-protocol SendMessage action, records each message body it receives (one line per
// message appended to a file, and kept in memory) and replies with a MessageId and the body's MD5.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The app's queue URL is {@code http://localhost:18082/queue/felt-reports}; the SDK posts to that
 * URL's path with the form fields Action=SendMessage, Version=2012-11-05 and MessageBody (the
 * QueueUrl field is taken out by the SDK and becomes the request path). Any path is accepted as
 * the queue. Message attributes are not supported. A line break inside a body is written to the
 * file as the two characters {@code \n}.
 */
public final class SqsStandIn {

    public static final int DEFAULT_PORT = 18082;

    private static final String NAMESPACE = "http://queue.amazonaws.com/doc/2012-11-05/";

    private final HttpServer server;
    private final File recordFile;
    private final List<String> messages = new ArrayList<>();

    private SqsStandIn(HttpServer server, File recordFile) {
        this.server = server;
        this.recordFile = recordFile;
    }

    /**
     * Starts the stand-in on localhost. Port 0 picks a free port (see {@link #port()}). The record
     * file may be null to keep the messages in memory only.
     */
    public static SqsStandIn start(int port, File recordFile) throws IOException {
        if (recordFile != null && recordFile.getParentFile() != null) {
            recordFile.getParentFile().mkdirs();
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SqsStandIn standIn = new SqsStandIn(server, recordFile);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The message bodies received so far, oldest first. */
    public List<String> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    /** Waits until at least count messages have arrived; false if the time ran out first. */
    public boolean awaitMessages(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (messages) {
            while (messages.size() < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                messages.wait(left);
            }
            return true;
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StandInHttp.formParams(exchange.getRequestURI().getRawQuery());
        params.putAll(StandInHttp.formParams(StandInHttp.readBody(exchange)));
        String action = params.get("Action");

        if (!"SendMessage".equals(action)) {
            sendError(exchange, "InvalidAction",
                    "The action " + action + " is not valid for this endpoint.");
            return;
        }
        String body = params.get("MessageBody");
        if (body == null || body.isEmpty()) {
            sendError(exchange, "MissingParameter",
                    "The request must contain the parameter MessageBody.");
            return;
        }
        record(body);

        String xml = "<?xml version=\"1.0\"?>"
                + "<SendMessageResponse xmlns=\"" + NAMESPACE + "\">"
                + "<SendMessageResult>"
                + "<MessageId>" + UUID.randomUUID() + "</MessageId>"
                + "<MD5OfMessageBody>" + md5Hex(body) + "</MD5OfMessageBody>"
                + "</SendMessageResult>"
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>"
                + "</SendMessageResponse>";
        StandInHttp.send(exchange, 200, "text/xml", xml);
    }

    private void record(String body) throws IOException {
        synchronized (messages) {
            if (recordFile != null) {
                try (Writer out = new OutputStreamWriter(
                        new FileOutputStream(recordFile, true), StandardCharsets.UTF_8)) {
                    out.write(body.replace("\r", "\\r").replace("\n", "\\n"));
                    out.write("\n");
                }
            }
            messages.add(body);
            messages.notifyAll();
        }
    }

    private static void sendError(HttpExchange exchange, String code, String message)
            throws IOException {
        String xml = "<?xml version=\"1.0\"?>"
                + "<ErrorResponse xmlns=\"" + NAMESPACE + "\">"
                + "<Error><Type>Sender</Type><Code>" + code + "</Code>"
                + "<Message>" + escapeXml(message) + "</Message><Detail/></Error>"
                + "<RequestId>" + UUID.randomUUID() + "</RequestId>"
                + "</ErrorResponse>";
        StandInHttp.send(exchange, 400, "text/xml", xml);
    }

    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Lower-case hex MD5 of the UTF-8 body, as the SDK's MessageMD5ChecksumHandler computes it. */
    static String md5Hex(String body) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(body.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Usage: SqsStandIn [port] [record file]; defaults 18082 and target/sqs-messages.txt. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File recordFile = new File(args.length > 1 ? args[1] : "target/sqs-messages.txt");
        SqsStandIn standIn = start(port, recordFile);
        System.out.println("SQS stand-in on http://localhost:" + standIn.port()
                + "/queue/felt-reports, recording to " + recordFile.getAbsolutePath());
    }
}
