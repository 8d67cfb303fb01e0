package licence;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the activation (licence) server, on this machine only. It refuses every request:
 * the reply carries hRet=1 and status=1302, never an activation.
 */
public final class LicenceServer {
	public static final int PORT = 18080;

	public static HttpServer start(int port) throws java.io.IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = "hRet=1\r\nstatus=1302\r\n".getBytes("US-ASCII");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("licence stand-in refusing on 127.0.0.1:" + (args.length > 0 ? args[0] : PORT));
	}
}
