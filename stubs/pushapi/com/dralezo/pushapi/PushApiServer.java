/*
 * Stand-in for the push REST back end (RestApiService.BASE_URL), which can't be had here: an HTTPS
 * server on localhost. REGISTER stores the recipient by package and recipient id, in place of its
 * old recipient id; UNREGISTER drops the recipient whose token matches; any other GET is a tracking
 * hit. Every request is recorded. Its self-signed certificate for localhost is made at start with
 * the JDK's keytool.
 */
package com.dralezo.pushapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class PushApiServer {

    private static final String PASSWORD = "pushapi";

    private final SSLContext _sslContext;
    private final HttpsServer _server;
    private final Map<String, Map<String, JSONObject>> _recipientsByPackage = new HashMap<>();
    private final List<String> _requests = new ArrayList<>();

    public PushApiServer() throws Exception {
        final File keyStoreFile = File.createTempFile("pushapi", ".p12");
        keyStoreFile.delete();
        final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "1", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", PASSWORD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        keyStoreFile.delete();

        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        final TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keyStore);
        _sslContext = SSLContext.getInstance("TLS");
        _sslContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        _server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.setHttpsConfigurator(new HttpsConfigurator(_sslContext));
        _server.createContext("/", this::handle);
        _server.start();
    }

    /** The URL of the given path on this server, the host named localhost as in the certificate. */
    public String getUrl(String path) {
        return "https://localhost:" + _server.getAddress().getPort() + path;
    }

    /** A socket factory for clients that trusts this server's certificate. */
    public SSLSocketFactory getClientSocketFactory() {
        return _sslContext.getSocketFactory();
    }

    /** The requests received so far, each as its method and URI. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(_requests);
    }

    /** The recipients registered for a package, by recipient id, each with its registration body. */
    public synchronized Map<String, JSONObject> getRecipients(String packageName) {
        return new HashMap<>(recipientsOf(packageName));
    }

    public void stop() {
        _server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        _requests.add(method + " " + exchange.getRequestURI());

        int status = 200;
        try {
            if ("POST".equals(method) && path.endsWith("/register/v2")) {
                register(readBody(exchange));
            } else if ("POST".equals(method) && path.endsWith("/unregister")) {
                status = unregister(readBody(exchange)) ? 200 : 404;
            } else if (!"GET".equals(method)) {
                status = 404;
            }
        } catch (JSONException e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private void register(JSONObject body) throws JSONException {
        final Map<String, JSONObject> recipients = recipientsOf(body.getString("packageName"));
        recipients.remove(body.optString("oldRecipientId"));
        recipients.put(body.getString("recipientId"), body);
    }

    private boolean unregister(JSONObject body) throws JSONException {
        final String token = body.getString("registrationToken");
        boolean found = false;
        for (Iterator<JSONObject> it = recipientsOf(body.getString("packageName")).values().iterator(); it.hasNext(); ) {
            final JSONObject recipient = it.next();
            final JSONObject additionalData = recipient.optJSONObject("additionalRecipientData");
            if (token.equals(recipient.optString("recipientId"))
                    || additionalData != null && token.equals(additionalData.optString("bm_token"))) {
                it.remove();
                found = true;
            }
        }
        return found;
    }

    private Map<String, JSONObject> recipientsOf(String packageName) {
        Map<String, JSONObject> recipients = _recipientsByPackage.get(packageName);
        if (recipients == null) {
            recipients = new HashMap<>();
            _recipientsByPackage.put(packageName, recipients);
        }
        return recipients;
    }

    private static JSONObject readBody(HttpExchange exchange) throws JSONException {
        final Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        return new JSONObject(scanner.hasNext() ? scanner.next() : "");
    }
}
