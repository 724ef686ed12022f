// Stand-in for Amazon Cognito Identity (not the real service): a plain local sign-in server for the
// JSON 1.1 protocol that hands out an identity id (GetId) and made-up temporary credentials
// (GetCredentialsForIdentity), which is all the SDK's unauthenticated ("enhanced") flow asks for.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The SDK reaches Cognito Identity at the host named for cognito-identity in us-east-1 by the
 * regions file in the system property {@code com.amazonaws.regions.RegionUtils.fileOverride}
 * (stubs/aws-regions.xml: localhost:18083), always over https (the SDK drops any scheme given
 * there and uses its client configuration's, which is https). So this stand-in serves https with a
 * self-signed certificate for localhost, kept in a PKCS12 key store that is made with the JDK's
 * keytool when the file does not exist yet. A client trusts it either through
 * {@link #trustInThisJvm()} (same JVM) or with the system properties
 * {@code javax.net.ssl.trustStore=<key store file>}, {@code javax.net.ssl.trustStoreType=PKCS12}
 * and {@code javax.net.ssl.trustStorePassword=} {@value #KEY_STORE_PASSWORD}.
 * Requests are not checked for signatures; any identity pool id and identity id are accepted.
 */
public final class CognitoStandIn {

    public static final int DEFAULT_PORT = 18083;

    public static final String KEY_STORE_PASSWORD = "stand-in";

    private static final String ALIAS = "cognito-stand-in";
    private static final String TARGET_PREFIX = "AWSCognitoIdentityService.";
    private static final String JSON_TYPE = "application/x-amz-json-1.1";
    private static final long CREDENTIALS_SECONDS = 3600;

    private final HttpsServer server;
    private final X509Certificate certificate;
    private final List<String> identityIds = new ArrayList<>();

    private CognitoStandIn(HttpsServer server, X509Certificate certificate) {
        this.server = server;
        this.certificate = certificate;
    }

    /**
     * Starts the stand-in on localhost with the certificate in keyStoreFile (made first if the
     * file is missing). Port 0 picks a free port (see {@link #port()}).
     */
    public static CognitoStandIn start(int port, File keyStoreFile) throws IOException {
        try {
            KeyStore keyStore = loadOrCreateKeyStore(keyStoreFile);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
            CognitoStandIn standIn = new CognitoStandIn(server,
                    (X509Certificate) keyStore.getCertificate(ALIAS));
            server.createContext("/", standIn::handle);
            server.start();
            return standIn;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cognito stand-in: cannot set up TLS", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The self-signed certificate the stand-in presents (subject CN=localhost). */
    public X509Certificate certificate() {
        return certificate;
    }

    /** The identity ids handed out by GetId so far, oldest first. */
    public List<String> identityIds() {
        synchronized (identityIds) {
            return new ArrayList<>(identityIds);
        }
    }

    /**
     * Makes HttpsURLConnection in this JVM (which the SDK uses) accept the stand-in's certificate
     * besides the JDK's usual trust anchors. TLS comes from the JVM's first provider (Conscrypt
     * under Robolectric, where the JDK's own TLS classes fail to initialise).
     */
    public void trustInThisJvm() throws GeneralSecurityException, IOException {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry(ALIAS, certificate);
        X509TrustManager standIn = trustManager(trusted);
        X509TrustManager usual = trustManager(null);
        X509TrustManager either = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                usual.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                try {
                    standIn.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    usual.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return usual.getAcceptedIssuers();
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{either}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        String operation = target != null && target.startsWith(TARGET_PREFIX)
                ? target.substring(TARGET_PREFIX.length()) : String.valueOf(target);
        JsonObject request;
        try {
            JsonElement parsed = new JsonParser().parse(StandInHttp.readBody(exchange));
            request = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            sendError(exchange, "SerializationException", "The request body is not JSON.");
            return;
        }

        if ("GetId".equals(operation)) {
            if (!request.has("IdentityPoolId")) {
                sendError(exchange, "InvalidParameterException", "IdentityPoolId is required.");
                return;
            }
            // Every identity id gets the us-east-1 prefix whatever pool is named; real Cognito
            // Identity prefixes the id with the pool's own region.
            String identityId = "us-east-1:" + UUID.randomUUID();
            synchronized (identityIds) {
                identityIds.add(identityId);
            }
            JsonObject response = new JsonObject();
            response.addProperty("IdentityId", identityId);
            StandInHttp.send(exchange, 200, JSON_TYPE, response.toString());
        } else if ("GetCredentialsForIdentity".equals(operation)) {
            if (!request.has("IdentityId")) {
                sendError(exchange, "InvalidParameterException", "IdentityId is required.");
                return;
            }
            JsonObject credentials = new JsonObject();
            credentials.addProperty("AccessKeyId", "ASIASTANDIN" + randomText(9));
            credentials.addProperty("SecretKey", randomText(40));
            credentials.addProperty("SessionToken", "stand-in-session-" + UUID.randomUUID());
            credentials.addProperty("Expiration",
                    System.currentTimeMillis() / 1000 + CREDENTIALS_SECONDS);
            JsonObject response = new JsonObject();
            response.add("IdentityId", request.get("IdentityId"));
            response.add("Credentials", credentials);
            StandInHttp.send(exchange, 200, JSON_TYPE, response.toString());
        } else {
            sendError(exchange, "UnknownOperationException",
                    "The stand-in does not answer " + operation + ".");
        }
    }

    private static void sendError(HttpExchange exchange, String type, String message)
            throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("__type", type);
        error.addProperty("message", message);
        StandInHttp.send(exchange, 400, JSON_TYPE, error.toString());
    }

    private static String randomText(int length) {
        StringBuilder text = new StringBuilder();
        while (text.length() < length) {
            text.append(UUID.randomUUID().toString().replace("-", "").toUpperCase());
        }
        return text.substring(0, length);
    }

    private static X509TrustManager trustManager(KeyStore trusted)
            throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trusted);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new GeneralSecurityException("no X509TrustManager");
    }

    private static KeyStore loadOrCreateKeyStore(File file)
            throws IOException, GeneralSecurityException {
        if (!file.exists()) {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            File keytool = new File(System.getProperty("java.home"), "bin/keytool");
            Process process = new ProcessBuilder(keytool.getPath(), "-genkeypair",
                    "-alias", ALIAS, "-keyalg", "EC", "-groupname", "secp256r1",
                    "-sigalg", "SHA256withECDSA", "-validity", "3650",
                    "-dname", "CN=localhost, O=Cognito stand-in",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-keystore", file.getPath(), "-storetype", "PKCS12",
                    "-storepass", KEY_STORE_PASSWORD, "-keypass", KEY_STORE_PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            try {
                if (process.waitFor() != 0) {
                    throw new IOException("keytool failed: " + output);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted while making the key store", e);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        return keyStore;
    }

    /** Usage: CognitoStandIn [port] [key store file]; defaults 18083 and target/cognito-stand-in.p12. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File keyStoreFile = new File(args.length > 1 ? args[1] : "target/cognito-stand-in.p12");
        CognitoStandIn standIn = start(port, keyStoreFile);
        System.out.println("Cognito Identity stand-in on https://localhost:" + standIn.port()
                + "; clients trust it with -Djavax.net.ssl.trustStore="
                + keyStoreFile.getAbsolutePath() + " -Djavax.net.ssl.trustStoreType=PKCS12"
                + " -Djavax.net.ssl.trustStorePassword=" + KEY_STORE_PASSWORD);
    }
}
