/*
 * Stand-in for the servers the SDK talks to, for tests and the example run only (JDK 17, no build step):
 *
 *   java stubs/StandInServer.java [config-file]
 *
 * HTTP on 127.0.0.1:18080 (env STANDIN_PORT overrides the port), UDP on 127.0.0.1:10050.
 *
 * It stands in for:
 *  - the SDK maker's registration and deployment-key check server (POST /register, GET /dkcheck).
 *    This is a licence check: the stand-in ALWAYS REFUSES, with HTTP 403 and the body "refused".
 *    It never sends a deployment key, a timestamp, a salt or a signature.
 *  - the configuration server (GET /config): serves the given config file as it is, UNSIGNED (no
 *    Signature or uTimeSecondsSalt header), so the SDK rejects it; "{}" when no file is given.
 *  - the QoS throughput servers: GET /download/testfile<label> (label 100KB .. 1GB; KB = 1024 bytes,
 *    MB = 1024 KB, GB = 1024 MB, as TestSize) answers that many random bytes; PUT /upload reads the
 *    whole body and answers 200.
 *  - the QoS server-response server: UDP port 10050, answers each datagram once, to its sender,
 *    with a datagram holding the received datagram's first byte.
 *  - the connection-report endpoints (POST /report/...) and the export/log upload (POST /export):
 *    keeps each body in memory with its headers and answers 200.
 *
 * For tests: GET /received lists what was kept, one line per item, tab-separated:
 *   <n> <path> <x-file-name header or -> <size in bytes>     (n counts from 0)
 * GET /received/<n> answers the n-th body, its request headers repeated as "Stored-<name>".
 * POST /refuse-next-export makes the next POST /export read the body, keep nothing and answer 500.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    record Item(String path, Map<String, List<String>> headers, byte[] body) { }

    static final List<Item> received = new ArrayList<>();
    static boolean refuseNextExport = false;
    static Path configFile;

    static final Pattern DOWNLOAD = Pattern.compile("/download/testfile(\\d+)(KB|MB|GB)");
    static final Pattern RECEIVED_ITEM = Pattern.compile("/received/(\\d+)");

    public static void main(String[] args) throws Exception {
        configFile = args.length > 0 ? Path.of(args[0]) : null;
        String portEnv = System.getenv("STANDIN_PORT");
        int port = portEnv != null ? Integer.parseInt(portEnv) : 18080;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port), 50);
        http.createContext("/", StandInServer::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(loopback, 10050));
        System.out.println("StandInServer: HTTP 127.0.0.1:" + port + ", UDP 127.0.0.1:10050, config "
                + (configFile != null ? configFile : "{}"));
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket in = new DatagramPacket(buffer, buffer.length);
            udp.receive(in);
            if (in.getLength() > 0) {
                udp.send(new DatagramPacket(new byte[]{buffer[0]}, 1, in.getSocketAddress()));
            }
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        System.out.println(method + " " + ex.getRequestURI());
        try {
            // The request body is always read in full before answering.
            byte[] body = ex.getRequestBody().readAllBytes();
            Matcher download = DOWNLOAD.matcher(path);
            Matcher item = RECEIVED_ITEM.matcher(path);

            if (method.equals("POST") && path.equals("/register") || method.equals("GET") && path.equals("/dkcheck")) {
                // Licence check: always refused.
                reply(ex, 403, "refused\n".getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.equals("/config")) {
                byte[] config = configFile != null ? Files.readAllBytes(configFile) : "{}".getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                reply(ex, 200, config);
            } else if (method.equals("GET") && download.matches()) {
                int unit = download.group(2).equals("KB") ? 1 : download.group(2).equals("MB") ? 2 : 3;
                long size = Long.parseLong(download.group(1)) << (10 * unit);
                sendRandomBytes(ex, size);
            } else if (method.equals("PUT") && path.equals("/upload")) {
                reply(ex, 200, new byte[0]);
            } else if (method.equals("POST") && path.equals("/refuse-next-export")) {
                synchronized (received) {
                    refuseNextExport = true;
                }
                reply(ex, 200, new byte[0]);
            } else if (method.equals("POST") && (path.startsWith("/report/") || path.equals("/export"))) {
                boolean refuse;
                synchronized (received) {
                    refuse = path.equals("/export") && refuseNextExport;
                    if (refuse) {
                        refuseNextExport = false;
                    } else {
                        received.add(new Item(path, Map.copyOf(ex.getRequestHeaders()), body));
                    }
                }
                reply(ex, refuse ? 500 : 200, new byte[0]);
            } else if (method.equals("GET") && path.equals("/received")) {
                StringBuilder list = new StringBuilder();
                synchronized (received) {
                    for (int n = 0; n < received.size(); n++) {
                        Item it = received.get(n);
                        String fileName = it.headers().containsKey("X-file-name") ? it.headers().get("X-file-name").get(0) : "-";
                        list.append(n).append('\t').append(it.path()).append('\t').append(fileName)
                                .append('\t').append(it.body().length).append('\n');
                    }
                }
                ex.getResponseHeaders().set("Content-Type", "text/plain");
                reply(ex, 200, list.toString().getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && item.matches()) {
                Item it = null;
                int n = Integer.parseInt(item.group(1));
                synchronized (received) {
                    if (n < received.size()) {
                        it = received.get(n);
                    }
                }
                if (it == null) {
                    reply(ex, 404, new byte[0]);
                } else {
                    it.headers().forEach((name, values) -> ex.getResponseHeaders().put("Stored-" + name, values));
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    reply(ex, 200, it.body());
                }
            } else {
                reply(ex, 404, new byte[0]);
            }
        } catch (IOException e) {
            // A client that stops reading early (a continuous download) ends up here.
            System.out.println(method + " " + path + ": " + e);
        } finally {
            ex.close();
        }
    }

    static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    static void sendRandomBytes(HttpExchange ex, long size) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, size);
        Random random = new Random();
        byte[] chunk = new byte[65536];
        OutputStream out = ex.getResponseBody();
        for (long left = size; left > 0; left -= chunk.length) {
            random.nextBytes(chunk);
            out.write(chunk, 0, (int) Math.min(chunk.length, left));
        }
    }
}
