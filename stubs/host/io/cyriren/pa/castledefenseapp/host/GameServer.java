/*
 * Stand-in for the game's file server and shop API (a game's server can't be had here): serves a folder by path
 * over HTTPS on 127.0.0.1:443. The app's host names reach it through the hosts file
 * stubs/hosts (-Djdk.net.hosts.file); HTTPS uses the self-signed key in the trust store the build makes
 * (-Djavax.net.ssl.trustStore). Start it after Robolectric has installed Conscrypt (in a test or the launcher).
 */
package io.cyriren.pa.castledefenseapp.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {
    /** The folder the stand-in serves unless told another: the game at version 2 and the shop list. */
    public static final File DEFAULT_ROOT = new File("stubs/gameserver");

    private static HttpsServer https;
    private static volatile File root = DEFAULT_ROOT;

    /** Serves the given folder, starting the server first if it is not running. */
    public static synchronized void serve(File folder) throws Exception {
        root = folder;
        if (https != null) {
            return;
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
                boolean found = file.isFile() && file.getPath().startsWith(root.getCanonicalPath() + File.separator);
                byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        };
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", handler);
        // the app opens each URL twice and reads only the second: one thread a connection
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    /** Stops listening, so that the app finds the server unreachable. */
    public static synchronized void stop() {
        if (https != null) {
            https.stop(0);
            https = null;
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
        keyStore.load(in, password);
        in.close();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }
}
