// Stand-in for the line API server, which can't be had here: serves the lines of a JSON file on
// this machine. POST .../v2/xhLine answers the JSON as it is; any GET answers it encrypted the way
// CryptoUtil decrypts it (the backup line lists).
// Usage: java -cp target/classes lineserver.LineServer stubs/lineserver/lines.json 8086
package lineserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import me.dortetix.xiaoha.stream.CryptoUtil;

public class LineServer {
    public static void main(String[] args) throws Exception {
        final byte[] json = Files.readAllBytes(Paths.get(args[0]));
        final byte[] encrypted = encrypt(json);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            if ("GET".equals(method)) {
                reply(exchange, 200, encrypted);
            } else if ("POST".equals(method) && exchange.getRequestURI().getPath().endsWith("/v2/xhLine")) {
                reply(exchange, 200, json);
            } else {
                reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("line server on http://localhost:" + args[1]);
    }

    /** The encrypted form of a line list, as the backup URLs serve it. */
    public static byte[] encrypt(byte[] json) throws Exception {
        Cipher cipher = Cipher.getInstance(CryptoUtil.TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CryptoUtil.KEY, "AES"));
        return Base64.getEncoder().encode(cipher.doFinal(json));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
