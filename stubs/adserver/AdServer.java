/*
 * A plain stand-in for the ad network's server, which can't be had here; it is not that server.
 * It serves one ads file to TutuAdView, point the banner at it with the system property tutu.url.
 *
 *   java stubs/adserver/AdServer.java PORT ADS.xml
 *
 * .../getAdv/... answers with the ads file, read again on each request; .../hitAdv/id/CODE answers
 * 200 and logs the hit; any other path is the file of that name in the ads file's folder (the
 * ads' showimg images), 404 where there is none. Each request's path is logged on stdout.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {

	/** The paths requested so far, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final HttpServer server;

	/** Serves ads on 127.0.0.1 at port, a free one where port is 0. */
	public AdServer(int port, final File ads) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				final String path = exchange.getRequestURI().getPath();
				requests.add(path);
				System.out.println("AdServer: " + path);
				byte[] body = new byte[0];
				int status = 200;
				if (path.contains("/getAdv/")) {
					body = Files.readAllBytes(ads.toPath());
				} else if (path.contains("/hitAdv/id/")) {
					System.out.println("AdServer: hit on ad " + path.substring(path.lastIndexOf('/') + 1));
				} else {
					final File file = new File(ads.getAbsoluteFile().getParentFile(), new File(path).getName());
					if (file.isFile()) {
						body = Files.readAllBytes(file.toPath());
					} else {
						status = 404;
					}
				}
				exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
				final OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		final AdServer adServer = new AdServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("AdServer: serving " + args[1] + " on http://127.0.0.1:" + adServer.getPort());
	}

}
