// Stand-in for the game's push server (not here), on 127.0.0.1: a GET answers
// {"errcode":<errcode>,"msg":<messages>} with the messages it was given, and a POST (a clicked
// notification's "no=<id>") is recorded and printed.
package com.ixvatra.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {
    private final HttpServer server;
    private final List<String> posts = new CopyOnWriteArrayList<>();
    private volatile String messages = "[]";
    private volatile int errcode = 0;

    /** Port 0 takes a free one. */
    public PushServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A JSON array of {"no":..,"body":".."} objects. */
    public void setMessages(String jsonArray) {
        messages = jsonArray;
    }

    public void setErrcode(int value) {
        errcode = value;
    }

    public List<String> posts() {
        return posts;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer = "";
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            posts.add(body);
            System.out.println("PushServer POST " + exchange.getRequestURI() + " " + body);
        } else {
            answer = "{\"errcode\":" + errcode + ",\"msg\":" + messages + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
