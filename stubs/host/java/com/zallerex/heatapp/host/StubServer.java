package com.zallerex.heatapp.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the three web servers that the app calls, on 127.0.0.1 (the hosts file in stubs/
 * points their names here): the registration portal and the firmware server over https (port
 * 443, with the keystore that the build makes), the product images over http (port 80).
 * Registration keeps the mails registered to it and "mails" a confirmation link for each new one;
 * the firmware server answers from the files stubs/firmware/DEVICE_VERSION.hex and serves them;
 * the image server serves the PNGs of stubs/images.
 */
public class StubServer {
    private static HttpsServer https;
    private static HttpServer http;
    private static final Map<String, String> pendingTokens = new ConcurrentHashMap<>();   // token -> mail
    private static final Map<String, Boolean> registered = new ConcurrentHashMap<>();      // mail -> confirmed
    private static final Map<String, String> mailbox = new ConcurrentHashMap<>();          // mail -> link
    private static final File dir = new File(System.getProperty("stub.dir", "stubs"));

    public static synchronized void start() throws Exception {
        if (https != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "stubpass").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/api/register", StubServer::register);
        https.createContext("/api/confirm", StubServer::confirm);
        https.createContext("/heat/api/getFirmware", StubServer::firmwareCheck);
        https.createContext("/heat/firmware/", exchange -> serveFile(exchange, new File(dir, "firmware")));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/dc/add_product/", exchange -> serveFile(exchange, new File(dir, "images")));
        https.start();
        http.start();
    }

    public static synchronized void stop() {
        if (https == null) return;
        https.stop(0);
        http.stop(0);
        https = null;
        http = null;
    }

    /** The confirmation link last mailed to this address, as the user would find it. */
    public static String confirmationLink(String mail) {
        return mailbox.get(mail);
    }

    private static void register(HttpExchange exchange) throws IOException {
        String mail = query(exchange).get("email");
        String answer;
        if (mail == null || !mail.matches("[^@\\s]+@[^@\\s]+")) {
            answer = "{\"code\":\"ERROR_INVALID_EMAIL\",\"msg\":\"Not a mail address: " + mail + "\"}";
        } else if (!registered.containsKey(mail)) {
            String token = UUID.randomUUID().toString();
            pendingTokens.put(token, mail);
            registered.put(mail, false);
            String link = "https://www.heating-portal.example/api/confirm?token=" + token;
            // No mail is actually sent here. The link is only kept in memory, for confirmationLink
            // to return, and printed to the console. A real registration portal would send it to
            // the user by mail.
            mailbox.put(mail, link);
            System.out.println("Confirmation mail to " + mail + ": " + link);
            answer = "{\"code\":\"OK_CONFIRMATION_SENT\"}";
        } else if (!registered.get(mail)) {
            answer = "{\"code\":\"ERROR_NOT_VALIDATED\"}";
        } else {
            answer = "{\"code\":\"OK_ALREADY_REGISTERED\"}";
        }
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void confirm(HttpExchange exchange) throws IOException {
        String mail = pendingTokens.remove(String.valueOf(query(exchange).get("token")));
        if (mail != null) registered.put(mail, true);
        send(exchange, mail == null ? 404 : 200, (mail == null ? "Unknown link" : "Confirmed: " + mail).getBytes(StandardCharsets.UTF_8));
    }

    private static void firmwareCheck(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String device = query.get("device");
        String newest = null;
        File[] files = new File(dir, "firmware").listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (device != null && name.startsWith(device + "_") && name.endsWith(".hex")) {
                String version = name.substring(device.length() + 1, name.length() - 4);
                if (newest == null || compareVersions(version, newest) > 0) newest = version;
            }
        }
        String answer;
        if (newest == null)
            answer = "{\"status\":\"error\",\"code\":\"ERROR_UNKNOWN_DEVICE\"}";
        else if (compareVersions(newest, String.valueOf(query.get("version"))) > 0)
            answer = "{\"status\":\"ok\",\"code\":\"OK_UPDATE_AVAILABLE\",\"update\":\"https://www.firmware-server.example/heat/firmware/"
                    + device + "_" + newest + ".hex\"}";
        else
            answer = "{\"status\":\"ok\",\"code\":\"OK_UP_TO_DATE\"}";
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    // Dotted versions compared part by part as numbers; a part that is no number counts as 0.
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = number(i < x.length ? x[i] : "0") - number(i < y.length ? y[i] : "0");
            if (diff != 0) return diff;
        }
        return 0;
    }

    private static int number(String part) {
        return part.matches("\\d+") ? Integer.parseInt(part) : 0;
    }

    private static void serveFile(HttpExchange exchange, File folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
        if (file.isFile()) send(exchange, 200, Files.readAllBytes(file.toPath()));
        else send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return values;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
