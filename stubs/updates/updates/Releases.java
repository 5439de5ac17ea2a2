/*
 * A plain stand-in for the app's update server, which is outside this project: it serves a
 * release manifest file on 127.0.0.1 at /android/releases.json, for the app's update check to be
 * pointed at with the mob.updates setting. It is not the real update server.
 */
package updates;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Releases {
    private final HttpServer server;

    private Releases(HttpServer server) {
        this.server = server;
    }

    /** Serves [manifest] on [port] (0 picks a free one); each request reads the file anew. */
    public static Releases start(int port, Path manifest) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/android/releases.json", exchange -> {
            byte[] body = Files.readAllBytes(manifest);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new Releases(server);
    }

    /** The manifest's address, the value for the mob.updates setting. */
    public String manifestUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/android/releases.json";
    }

    public void stop() {
        server.stop(0);
    }

    /** java updates.Releases [port] [manifest file]; stubs/updates/releases.json by default. */
    public static void main(String[] args) throws IOException {
        Releases r = start(args.length > 0 ? Integer.parseInt(args[0]) : 8766,
            Path.of(args.length > 1 ? args[1] : "stubs/updates/releases.json"));
        System.out.println("release manifest (a stand-in) at " + r.manifestUrl());
    }
}
