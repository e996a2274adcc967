// Stand-in for the OpenAI-compatible chat-completions services (OpenAI, Ollama, llama.cpp, Gemini),
// which do not run here. It answers POST .../chat/completions with a reply computed from the request:
// "[<model>] ", then the system message and ": " when there is one, then the user message in upper
// case; with "stream": true it sends the reply a word per event. Other paths get 404.
package com.ralsarex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LlmStandIn {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("LLM stand-in listening on http://localhost:" + server.getAddress().getPort() + "/v1");
    }

    /**
     * Starts the server on the port, 0 for any free one.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", LlmStandIn::handle);
        server.start();
        return server;
    }

    @SuppressWarnings("unchecked")
    private static void handle(HttpExchange exchange) throws IOException {
        // No header is read, so a missing or wrong API key still gets an answer, unlike OpenAI,
        // which replies 401 to such a request.
        if (!exchange.getRequestMethod().equals("POST")
                || !exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
            send(exchange, 404, "application/json", "{\"error\":\"not found\"}");
            return;
        }
        String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> request = (Map<String, Object>) parse(json, new int[1]);
        String system = "";
        String user = "";
        for (Object item : (List<Object>) request.getOrDefault("messages", List.of())) {
            Map<String, Object> message = (Map<String, Object>) item;
            if ("system".equals(message.get("role"))) {
                system = message.get("content") + ": ";
            } else if ("user".equals(message.get("role"))) {
                user = (String) message.get("content");
            }
        }
        // No model runs: only the model name and the last system and user messages count. Earlier
        // turns and settings such as temperature are ignored.
        String reply = "[" + request.get("model") + "] " + system + user.toUpperCase();

        if (!"true".equals(request.get("stream"))) {
            // The body holds only choices, while OpenAI also sends fields such as id, model and
            // usage.
            send(exchange, 200, "application/json",
                    "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":" + quote(reply) + "}}]}");
            return;
        }
        StringBuilder events = new StringBuilder();
        for (String word : reply.split("(?<= )")) {
            events.append("data: {\"choices\":[{\"delta\":{\"content\":").append(quote(word)).append("}}]}\n\n");
        }
        send(exchange, 200, "text/event-stream", events.append("data: [DONE]\n\n").toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : c);
        }
        return out.append('"').toString();
    }

    /**
     * Reads the JSON value at at[0]: objects as maps, arrays as lists, strings, and other literals as their text.
     */
    private static Object parse(String json, int[] at) {
        char c = skipSpace(json, at);
        StringBuilder text = new StringBuilder();
        if (c == '{' || c == '[') {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            at[0]++;
            while (skipSpace(json, at) != (c == '{' ? '}' : ']')) {
                if (c == '{') {
                    String key = (String) parse(json, at);
                    skipSpace(json, at);
                    at[0]++;
                    map.put(key, parse(json, at));
                } else {
                    list.add(parse(json, at));
                }
                if (skipSpace(json, at) == ',') {
                    at[0]++;
                }
            }
            at[0]++;
            return c == '{' ? map : list;
        }
        if (c == '"') {
            for (char ch; (ch = json.charAt(++at[0])) != '"'; text.append(ch)) {
                if (ch == '\\') {
                    ch = json.charAt(++at[0]);
                    if (ch == 'u') {
                        ch = (char) Integer.parseInt(json.substring(at[0] + 1, at[0] + 5), 16);
                        at[0] += 4;
                    } else if ("nrtbf".indexOf(ch) >= 0) {
                        ch = "\n\r\t\b\f".charAt("nrtbf".indexOf(ch));
                    }
                }
            }
            at[0]++;
            return text.toString();
        }
        while (",}] \t\r\n".indexOf(json.charAt(at[0])) < 0) {
            text.append(json.charAt(at[0]++));
        }
        return text.toString();
    }

    private static char skipSpace(String json, int[] at) {
        while (Character.isWhitespace(json.charAt(at[0]))) {
            at[0]++;
        }
        return json.charAt(at[0]);
    }
}
