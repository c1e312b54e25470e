// Stand-in for the maker's promotion server, which can't be had (not compiled into the app).
// It answers every request with the promotion it was started with, as Utilities.register reads
// it: a notification line, then a promotion URL line; started without one, it answers nothing.
// Run: java stubs/promotion/PromotionServer.java PORT ["notification text" URL]
// (PORT 0 takes a free port.) It prints its address on 127.0.0.1 first, for the app's
// promotionServer setting.
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PromotionServer {
    public static void main(String[] args) throws Exception {
        byte[] promotion = (args.length > 2 ? args[1] + "\n" + args[2] + "\n" : "").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, promotion.length == 0 ? -1 : promotion.length);
            exchange.getResponseBody().write(promotion);
            exchange.close();
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        System.out.println(promotion.length == 0 ? "serving no promotion" : "serving: " + args[1] + " -> " + args[2]);
    }
}
