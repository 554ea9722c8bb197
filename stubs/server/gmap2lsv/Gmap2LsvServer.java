/*
 * Stand-in for the link-conversion server http://map.geoview.example/gmap2lsv/, which can't be had here.
 * It answers GET and POST of /gmap2lsv/?URL=<encoded link>: it finds the map position in a Google Maps
 * link (@LAT,LNG, q=LAT,LNG or ll=LAT,LNG) and answers a map.geoview.example link at that position,
 * or ERROR when the link holds none.
 * The tests start it on 127.0.0.1 port 80; by hand: java stubs/server/gmap2lsv/Gmap2LsvServer.java [port]
 */
package gmap2lsv;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Gmap2LsvServer {
	private static final Pattern POSITION = Pattern.compile("(?:@|[?&](?:q|ll)=)(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)");

	static String convert(String link) {
		Matcher m = POSITION.matcher(link);
		return m.find() ? "http://map.geoview.example/lmap/?ll=" + m.group(1) + "," + m.group(2) : "ERROR";
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/gmap2lsv/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String link = "";
			for (String param : query == null ? new String[0] : query.split("&")) {
				if (param.startsWith("URL=")) link = URLDecoder.decode(param.substring(4), StandardCharsets.UTF_8);
			}
			System.out.println("gmap2lsv: " + exchange.getRequestMethod() + " " + link);
			byte[] body = convert(link).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
	}
}
