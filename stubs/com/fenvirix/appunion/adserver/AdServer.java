/*
 * Stand-in for the ad server, which can't be had here: a plain HTTP server on this machine that answers
 * the SDK's ad request from stubs/ads.json, serves what the answer's urls name from stubs/www and keeps
 * the reports it receives. Run: mvn -q compile exec:java [-Dexec.args=PORT]
 */
package com.fenvirix.appunion.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer {
    /** the port of the SDK's default server address (string vigame_ad_server) */
    public static final int DEFAULT_PORT = 18080;
    static final File DIR = new File("stubs");
    private static final Pattern POSITION_ID = Pattern.compile("\"positionId\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer server;
    private final List<String> reports = new ArrayList<>();

    private AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ad", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answerAd(exchange);
            }
        });
        server.createContext("/report", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String report = exchange.getRequestURI().getQuery();
                System.out.println("report " + report);
                synchronized (reports) {
                    reports.add(report);
                }
                send(exchange, 200, "text/plain", "ok".getBytes("UTF-8"));
            }
        });
        server.createContext("/reports", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StringBuilder list = new StringBuilder();
                for (String report : reports()) {
                    list.append(report).append('\n');
                }
                send(exchange, 200, "text/plain", list.toString().getBytes("UTF-8"));
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(new File(DIR, "www"), new File(exchange.getRequestURI().getPath()).getName());
                if (file.isFile()) {
                    String type = file.getName().endsWith(".mp4") ? "video/mp4"
                            : file.getName().endsWith(".apk") ? "application/vnd.android.package-archive" : "text/html;charset=utf-8";
                    send(exchange, 200, type, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
                }
            }
        });
        server.start();
    }

    public static AdServer start(int port) throws IOException {
        return new AdServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    public List<String> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    private void answerAd(HttpExchange exchange) throws IOException {
        String request = new String(readAll(exchange.getRequestBody()), "UTF-8");
        Matcher matcher = POSITION_ID.matcher(request);
        String positionId = matcher.find() ? matcher.group(1) : "";
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        JSONObject answer = new JSONObject();
        try {
            String ads = new String(Files.readAllBytes(new File(DIR, "ads.json").toPath()), "UTF-8");
            Object ad = new JSONObject(ads.replace("{base}", base)).opt(positionId);
            if (ad == null) {
                answer.put("res", 0).put("msg", "no ad for position id '" + positionId + "'");
            } else {
                answer.put("res", 1).put("msg", "ok").put("data", ad);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        System.out.println("ad request " + request + " -> res " + answer.optInt("res"));
        send(exchange, 200, "application/json;charset=utf-8", answer.toString().getBytes("UTF-8"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8 * 1024];
        int size;
        while ((size = in.read(buf)) != -1) {
            out.write(buf, 0, size);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("stand-in ad server on http://localhost:" + port + "/ad (reports: /reports)");
    }
}
