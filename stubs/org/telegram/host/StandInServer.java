/*
 * STAND-IN base for the MostGram servers that can't be had here (the update server, the
 * verification registry, the wallet billing server): an HTTPS server on this machine
 * (127.0.0.1, a free port) with the build's stand-in certificate (target/stand-in.p12, made by
 * keytool; the tests' JVM trusts it). The settings that name these servers take url().
 */
package org.telegram.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public abstract class StandInServer implements AutoCloseable {
    private final HttpsServer server;

    protected StandInServer() throws Exception {
        char[] password = "stand-in".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stand-in.keystore", "target/stand-in.p12"))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception error) {
                reply(exchange, 500, "{\"error\":\"stand-in failure\"}".getBytes("UTF-8"));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** The base address, e.g. https://127.0.0.1:40123. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    protected abstract void handle(HttpExchange exchange) throws Exception;

    protected static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
