/*
 * Stand-in for the reseller's server, which can't be had here: a small JDK HttpServer that serves a
 * product table from a file, for runs and tests of the app. Not the real server.
 *
 *   java stubs/ProductServer.java PORT TABLE     (e.g. 8080 stubs/products.txt)
 *
 * TABLE: one product a line, fields split by "|": kode|nama|kode_operator|bnama|harga_jual|gangguan|
 * kosong|bgangguan|bkosong. GET / answers 200; GET /produk?idmem=M&regid=R answers
 * {"0001": M, "0101": [the products]}, and 400 when idmem is missing or empty.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ProductServer {

    static final String[] KEYS = {"kode", "nama", "kode_operator", "bnama", "harga_jual",
            "gangguan", "kosong", "bgangguan", "bkosong"};

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Product server on http://localhost:" + args[0] + "/");
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, String table) throws IOException {
        List<String> products = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(table), StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            String[] fields = line.split("\\|", -1);
            StringBuilder product = new StringBuilder("{");
            for (int i = 0; i < KEYS.length; i++) {
                product.append(i > 0 ? "," : "").append(quote(KEYS[i])).append(':').append(quote(fields[i].trim()));
            }
            products.add(product.append('}').toString());
        }
        String list = "[" + String.join(",", products) + "]";

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            String body = "OK";
            if (exchange.getRequestURI().getPath().equals("/produk")) {
                String member = param(exchange.getRequestURI().getRawQuery(), "idmem");
                if (member.isEmpty()) {
                    status = 400;
                    body = "idmem is required";
                } else {
                    body = "{\"0001\":" + quote(member) + ",\"0101\":" + list + "}";
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name) && kv.length == 2) {
                    return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
