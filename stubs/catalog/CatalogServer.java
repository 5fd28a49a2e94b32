/*
 * Stand-in for the game catalogue server, which is not rebuilt: it serves the files of its own
 * folder (stubs/catalog) by name over HTTP, whatever host and path the request names, so that
 * the app's fixed URLs reach it through the JVM's http.proxyHost and http.proxyPort settings.
 * Run from the project's root: java stubs/catalog/CatalogServer.java [port]
 */
package catalog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class CatalogServer {

	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		start(new File("stubs/catalog"), port);
		System.out.println("Serving stubs/catalog on port " + port);
	}
}
