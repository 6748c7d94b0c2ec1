/*
 * Stand-in for the light maker's web service: not the real service. A small HTTP server on
 * 127.0.0.1 that takes the app's light registrations (POST /register: serial, email, name,
 * consent) and device tokens (POST /token: token, email, name) as form fields, stores each one
 * and answers 200 with the record it stored. A malformed request (another method or path, a
 * missing, repeated or empty field, an email without "@", a serial number other than letters,
 * digits and dashes, consent other than "0"/"1") is refused with 400 and nothing is stored.
 * start(port) also points the app at it (LCWebServiceAsyncTask.SERVICE_URL_PROPERTY); stop()
 * points it back.
 */
package com.telnonex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telnonex.lumex.LCWebServiceAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInWebService {

    private static final List<String> REGISTER_FIELDS = Arrays.asList("serial", "email", "name", "consent");
    private static final List<String> TOKEN_FIELDS = Arrays.asList("token", "email", "name");

    private final HttpServer mServer;
    private String mFormerUrl;
    private final List<Map<String, String>> mRegistrations = new ArrayList<>();
    private final List<Map<String, String>> mTokens = new ArrayList<>();

    /**
     * Starts the server on 127.0.0.1 (port 0: any free port) and points the app at it.
     */
    public static StandInWebService start(int port) throws IOException {
        StandInWebService service = new StandInWebService(port);
        service.mFormerUrl = System.setProperty(LCWebServiceAsyncTask.SERVICE_URL_PROPERTY, service.getUrl());
        return service;
    }

    private StandInWebService(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /**
     * Stops the server and gives the property back its former value.
     */
    public void stop() {
        mServer.stop(0);
        if (mFormerUrl == null) {
            System.clearProperty(LCWebServiceAsyncTask.SERVICE_URL_PROPERTY);
        } else {
            System.setProperty(LCWebServiceAsyncTask.SERVICE_URL_PROPERTY, mFormerUrl);
        }
    }

    /** The registrations stored, in arrival order. */
    public synchronized List<Map<String, String>> getRegistrations() {
        return new ArrayList<>(mRegistrations);
    }

    /** The token uploads stored, in arrival order. */
    public synchronized List<Map<String, String>> getTokens() {
        return new ArrayList<>(mTokens);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> record = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            if (path.equals("/register")) {
                record = store(exchange.getRequestBody(), REGISTER_FIELDS, mRegistrations);
            } else if (path.equals("/token")) {
                record = store(exchange.getRequestBody(), TOKEN_FIELDS, mTokens);
            }
        }
        byte[] answer = (record == null ? "malformed request" : encode(record)).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(record == null ? 400 : 200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    /**
     * Stores the form if it holds exactly the expected fields, each valid; returns the stored
     * record, or null for a malformed form.
     */
    private synchronized Map<String, String> store(InputStream body, List<String> fields, List<Map<String, String>> into) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int split = pair.indexOf('=');
            if (split < 0 || form.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"),
                    URLDecoder.decode(pair.substring(split + 1), "UTF-8").trim()) != null) {
                return null;
            }
        }
        if (!form.keySet().equals(new HashSet<>(fields)) || form.containsValue("")
                || !form.get("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
                || (form.containsKey("serial") && !form.get("serial").matches("[A-Za-z0-9-]+"))
                || (form.containsKey("consent") && !form.get("consent").matches("[01]"))) {
            return null;
        }
        into.add(form);
        return form;
    }

    private static String encode(Map<String, String> record) throws IOException {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : record.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        return text.toString();
    }
}
