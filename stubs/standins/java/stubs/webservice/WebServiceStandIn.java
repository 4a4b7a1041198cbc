/*
 * Stand-in for the bike web service, a server that cannot be had here. It serves what the app's
 * requests call under /api/pridavan/ on 127.0.0.1, over TLS on port 443 with the self-signed
 * certificate of webservices.example kept beside it, and plainly on port 80: AddBike keeps the
 * bikes by MAC; ForgotPIN records the mail that would send a known bike's PIN and refuses an
 * unknown MAC; AddKilometer, AddFaults and AddCalibrations append the values received per MAC
 * and kind. Each reply is {"error": ..., "errorMessage": ...}; a malformed body is an error.
 * It runs as a process of its own, as the real service does, until its standard input closes;
 * /standin/state shows what it holds, and /standin/clear forgets it first.
 */
package stubs.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jackson.map.ObjectMapper;

public class WebServiceStandIn implements HttpHandler {

    private static final String API_PATH = "/api/pridavan/";
    private static final char[] PASSWORD = "standin".toCharArray();

    /** The bikes registered, by MAC: their fields as the app posted them. */
    private final Map<String, Map<String, Object>> bikes = new ConcurrentHashMap<String, Map<String, Object>>();
    /** The mails that would have been sent, as "to: PIN". */
    private final List<String> mails = Collections.synchronizedList(new ArrayList<String>());
    /** The values received, by "MAC/kind" (kind: AddKilometer, AddFaults, AddCalibrations). */
    private final Map<String, List<String>> values = new ConcurrentHashMap<String, List<String>>();

    private final ObjectMapper mapper = new ObjectMapper();

    /** Serves until standard input closes: args[0] is the key store of the certificate. */
    public static void main(String[] args) throws Exception {
        WebServiceStandIn service = new WebServiceStandIn();
        service.start(args[0]);
        System.out.println("ready");
        while (System.in.read() >= 0) {
        }
        System.exit(0);
    }

    private void start(String keyStorePath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext(API_PATH, this);
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext(API_PATH, this);
        http.createContext("/standin/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (exchange.getRequestURI().getPath().endsWith("/clear")) {
                    bikes.clear();
                    mails.clear();
                    values.clear();
                }
                Map<String, Object> state = new HashMap<String, Object>();
                state.put("bikes", bikes);
                state.put("mails", mails);
                state.put("values", values);
                reply(exchange, state);
            }
        });
        http.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(API_PATH.length());
        String error;
        try {
            if (method.equals("ForgotPIN") && exchange.getRequestMethod().equals("GET")) {
                error = forgotPin(query(exchange.getRequestURI().getRawQuery()).get("mac"));
            } else if (exchange.getRequestMethod().equals("POST")) {
                Map<String, Object> body = mapper.readValue(exchange.getRequestBody(), Map.class);
                if (method.equals("AddBike")) {
                    error = addBike(body);
                } else if (method.equals("AddKilometer") || method.equals("AddFaults") || method.equals("AddCalibrations")) {
                    error = addValues(method, body);
                } else {
                    error = "Unknown method " + method;
                }
            } else {
                error = "Unknown method " + method;
            }
        } catch (Exception e) {
            error = "Malformed request: " + e.getMessage();
        }
        Map<String, Object> reply = new HashMap<String, Object>();
        reply.put("error", error != null);
        reply.put("errorMessage", error == null ? "" : error);
        reply(exchange, reply);
    }

    private void reply(HttpExchange exchange, Map<String, Object> reply) throws IOException {
        byte[] json = mapper.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    private String addBike(Map<String, Object> body) {
        String mac = text(body, "mac");
        if (mac.isEmpty() || text(body, "pin").isEmpty()) {
            return "A bike needs its MAC and PIN";
        }
        bikes.put(mac, body);
        return null;
    }

    private String forgotPin(String mac) {
        Map<String, Object> bike = mac == null ? null : bikes.get(mac);
        if (bike == null) {
            return "No bike is registered with MAC " + mac;
        }
        mails.add(text(bike, "email") + ": " + text(bike, "pin"));
        return null;
    }

    private String addValues(String kind, Map<String, Object> body) {
        String mac = text(body, "mac");
        Object received = field(body, "values");
        Object datetimes = field(body, "datetimes");
        if (mac.isEmpty() || !(received instanceof List) || !(datetimes instanceof List)
                || ((List<?>) received).size() != ((List<?>) datetimes).size()) {
            return "Values need a MAC and one date time each";
        }
        List<String> list = values.computeIfAbsent(mac + "/" + kind, k -> Collections.synchronizedList(new ArrayList<String>()));
        for (Object value : (List<?>) received) {
            list.add(String.valueOf(value));
        }
        return null;
    }

    /** A field of the body, its name compared ignoring case. */
    private static Object field(Map<String, Object> body, String name) {
        for (Map.Entry<String, Object> entry : body.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name) && entry.getValue() != null) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static String text(Map<String, Object> body, String name) {
        Object value = field(body, name);
        return value == null ? "" : value.toString();
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> parameters = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                parameters.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return parameters;
    }
}
