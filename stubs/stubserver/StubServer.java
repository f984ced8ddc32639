/*
 * Stand-in for the servers the app talks to, as one small HTTP server on 127.0.0.1:80 started
 * in-process: the tracking server (getuniqid.php, trackandroid.php, facebookpostv1_2.php) and
 * the AR content server the world client asks (channel POIs, their assets, tracking data).
 * Answers come from the data files under stubs/server-data (system property stubserver.data):
 *   channels/<id>/pois.xml      the channel and its POIs, placed by offsets in metres
 *                               (north, east, up) from the location a request gives
 *   channels/<id>/event.xml     what a POI event answers (else pois.xml)
 *   channels/<id>/caption.json  the photo caption (text, link) of facebookpostv1_2.php
 *   any other file              served as it is (assets, tracking data)
 * Relative URLs in the data are answered as absolute URLs of this server.
 * The server and its records live in the system properties, so every class loader (each
 * Robolectric sandbox) sees the same one.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class StubServer
{
	private static final String SERVER = "stubserver.server", HITS = "stubserver.hits", DELAY = "stubserver.delay";
	private static final String[] URL_ATTRIBUTES = { "trackingdata", "thumbnail", "sound", "video", "website", "url" };

	/** Starts the server, unless it already runs */
	public static void start()
	{
		Properties props = System.getProperties();
		synchronized (props)
		{
			if (props.get(SERVER) != null)
				return;
			try
			{
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), 80), 0);
				server.createContext("/", StubServer::handle);
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stubserver");
					t.setDaemon(true);
					return t;
				}));
				server.start();
				props.put(SERVER, server);
			}
			catch (IOException e)
			{
				throw new IllegalStateException("StubServer: cannot listen on 127.0.0.1:80", e);
			}
		}
	}

	public static void stop()
	{
		HttpServer server = (HttpServer) System.getProperties().remove(SERVER);
		if (server != null)
			server.stop(0);
	}

	/** A server that is down refuses connections */
	public static void setDown(boolean down)
	{
		if (down)
			stop();
		else
			start();
	}

	/** Delays the answers of both servers by the given milliseconds, as a slow network would */
	public static void setDelay(int millis)
	{
		System.getProperties().put(DELAY, millis);
	}

	/** The trackandroid.php hits so far, each with act, uid and d */
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> hits()
	{
		Properties props = System.getProperties();
		synchronized (props)
		{
			Object hits = props.get(HITS);
			if (hits == null)
			{
				hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
				props.put(HITS, hits);
			}
			return (List<Map<String, String>>) hits;
		}
	}

	public static File dataDir()
	{
		return new File(System.getProperty("stubserver.data", System.getProperty("user.dir") + "/stubs/server-data"));
	}

	private static void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			if ("application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type")))
				query.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
			String[] parts = path.split("/");

			if (path.equals("/getuniqid.php"))
			{
				send(exchange, 200, "text/plain", UUID.randomUUID().toString().replace("-", ""));
			}
			else if (path.equals("/trackandroid.php"))
			{
				delay();
				Map<String, String> hit = new LinkedHashMap<String, String>();
				for (String name : new String[] { "act", "uid", "d" })
					hit.put(name, first(query, name, ""));
				hits().add(hit);
				System.out.println("StubServer: tracking " + exchange.getRequestMethod() + " " + hit);
				send(exchange, 200, "text/plain", "");
			}
			else if (path.equals("/facebookpostv1_2.php"))
			{
				delay();
				File caption = channelFile(first(query, "channelID", "").trim(), "caption.json");
				if (caption != null)
					send(exchange, 200, "application/json", Files.readString(caption.toPath()));
				else
					send(exchange, 404, "application/json", "{}");
			}
			else if (path.equals("/channels/visualsearch"))
			{
				// No image is recognised: a code naming a channel finds it, anything else nothing
				delay();
				File file = channelFile(first(query, "code", ":").replaceFirst("^[^:]*:", ""), "pois.xml");
				if (file == null)
					send(exchange, 200, "text/xml", "<channel/>");
				else
					send(exchange, 200, "text/xml", channelAnswer(exchange, file, query));
			}
			else if (parts.length == 5 && parts[1].equals("channels") && parts[3].equals("pois"))
			{
				// search, visualsearch (answered from the channel's data) and event
				delay();
				File file = channelFile(parts[2], "pois.xml");
				if (file != null && parts[4].equals("event") && channelFile(parts[2], "event.xml") != null)
					file = channelFile(parts[2], "event.xml");
				if (file == null)
					send(exchange, 404, "text/plain", "Unknown channel " + parts[2]);
				else
					send(exchange, 200, "text/xml", channelAnswer(exchange, file, query));
			}
			else
			{
				File file = new File(dataDir(), path);
				if (!path.contains("..") && file.isFile())
					send(exchange, 200, contentType(path), Files.readAllBytes(file.toPath()));
				else
					send(exchange, 404, "text/plain", "Not found: " + path);
			}
		}
		catch (Exception e)
		{
			send(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	private static File channelFile(String channelID, String name)
	{
		File file = new File(dataDir(), "channels/" + channelID + "/" + name);
		return channelID.matches("\\d+") && file.isFile() ? file : null;
	}

	/** The channel's data file, its POIs placed around the location asked (l=lat,lon,alt) within the perimeter (p) */
	private static String channelAnswer(HttpExchange exchange, File file, Map<String, List<String>> query) throws Exception
	{
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
		String[] l = first(query, "l", "0,0,0").split(",");
		double lat = Double.parseDouble(l[0]), lon = Double.parseDouble(l[1]), alt = l.length > 2 ? Double.parseDouble(l[2]) : 0;
		int perimeter = Integer.parseInt(first(query, "p", "0"));
		double r = 6371000.0;

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		List<Element> elements = new ArrayList<Element>();
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); ++i)
			elements.add((Element) all.item(i));
		for (Element e : elements)
		{
			for (String name : URL_ATTRIBUTES)
				if (e.hasAttribute(name) && !e.getAttribute(name).contains("://"))
					e.setAttribute(name, base + e.getAttribute(name));
			if (e.getTagName().equals("poi"))
			{
				double north = Double.parseDouble(e.getAttribute("north"));
				double east = Double.parseDouble(e.getAttribute("east"));
				double up = e.hasAttribute("up") ? Double.parseDouble(e.getAttribute("up")) : 0;
				if (perimeter > 0 && Math.hypot(north, east) > perimeter)
				{
					e.getParentNode().removeChild(e);
					continue;
				}
				e.setAttribute("lat", String.valueOf(lat + Math.toDegrees(north / r)));
				e.setAttribute("lon", String.valueOf(lon + Math.toDegrees(east / (r * Math.cos(Math.toRadians(lat))))));
				e.setAttribute("alt", String.valueOf(alt + up));
				e.removeAttribute("north");
				e.removeAttribute("east");
				e.removeAttribute("up");
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString(StandardCharsets.UTF_8);
	}

	private static void delay() throws InterruptedException
	{
		Object millis = System.getProperties().get(DELAY);
		if (millis instanceof Integer && (Integer) millis > 0)
			Thread.sleep((Integer) millis);
	}

	private static Map<String, List<String>> parseQuery(String query)
	{
		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		if (query == null || query.isEmpty())
			return result;
		for (String pair : query.split("&"))
		{
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			result.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
		}
		return result;
	}

	private static String first(Map<String, List<String>> query, String name, String fallback)
	{
		List<String> values = query.get(name);
		return values == null ? fallback : values.get(0);
	}

	private static String contentType(String path)
	{
		if (path.endsWith(".png")) return "image/png";
		if (path.endsWith(".wav")) return "audio/wav";
		if (path.endsWith(".mp4")) return "video/mp4";
		if (path.endsWith(".xml")) return "text/xml";
		if (path.endsWith(".html")) return "text/html";
		return "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException
	{
		send(exchange, status, type + (type.startsWith("text") || type.endsWith("json") ? "; charset=utf-8" : ""), body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		try
		{
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		catch (IOException e)
		{
			// The client went away (a cancelled request)
		}
		finally
		{
			exchange.close();
		}
	}
}
