/*
 * Stand-in for the traffic feed servers (TML flow and incident hosts, the tiled platform), which
 * are not to be had. It listens on 127.0.0.1 and is reached as the JVM's HTTP and HTTPS proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, the same for https), so no address in the
 * plug-in changes. HTTPS requests (CONNECT) are answered with the key in stubs/data/feeds.p12
 * (password "feedserver", names rtflow*.feeds.example and rtincident*.feeds.example), which the
 * client takes as its trust store (-Djavax.net.ssl.trustStore=stubs/data/feeds.p12).
 * It serves <data folder>/<host><path>: "X.gz" from X.gz or from X gzipped on the fly; 404 when
 * missing; Basic credentials checked against <data folder>/<host>/credentials (user:password)
 * where that file exists; a bbox query on an incidents document keeps only the TRAFFIC_ITEMs whose
 * LOCATION/GEOLOC/ORIGIN lies inside "bbox=top,left;bottom,right".
 */
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FeedServer {
	private static final Logger log = Logger.getLogger(FeedServer.class);

	private static final File KEYSTORE = new File("stubs/data/feeds.p12");
	private static final char[] KEYSTORE_PASSWORD = "feedserver".toCharArray();

	private final File dataFolder;
	private final ServerSocket proxy;
	private final HttpServer server;
	private final HttpsServer tlsServer;
	/** every URL asked, in order */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public FeedServer(int port, File dataFolder) throws Exception {
		this.dataFolder = dataFolder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keys.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, KEYSTORE_PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer s : new HttpServer[] { server, tlsServer }) {
			s.createContext("/", this::handle);
			s.start();
		}
		proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accepting = new Thread(this::accept, "feed server proxy");
		accepting.setDaemon(true);
		accepting.start();
		log.info("Feed server on 127.0.0.1:" + getPort() + " serving " + dataFolder);
	}

	public int getPort() {
		return proxy.getLocalPort();
	}

	public void stop() {
		try {
			proxy.close();
		} catch (IOException e) {
			log.error("Closing the proxy socket failed", e);
		}
		server.stop(0);
		tlsServer.stop(0);
	}

	private void accept() {
		while (!proxy.isClosed()) {
			try {
				Socket client = proxy.accept();
				new Thread(() -> pass(client), "feed server connection").start();
			} catch (IOException e) {
				if (!proxy.isClosed()) log.error("Accepting a connection failed", e);
			}
		}
	}

	/**
	 * Reads the request head: a CONNECT is answered and its tunnel joined to the HTTPS server; any
	 * other request goes with its head to the HTTP server. Bytes are copied both ways until one
	 * side closes.
	 */
	private void pass(Socket client) {
		try (Socket c = client) {
			InputStream in = c.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0) return;
				head.write(b);
			}
			boolean connect = head.toString("ISO-8859-1").startsWith("CONNECT ");
			try (Socket target = new Socket("127.0.0.1", (connect ? tlsServer : server).getAddress().getPort())) {
				if (connect) {
					c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				} else {
					target.getOutputStream().write(head.toByteArray());
				}
				new Thread(() -> copy(in, target), "feed server upload").start();
				copy(target.getInputStream(), c);
			}
		} catch (IOException e) {
			log.debug("Connection ended", e);
		}
	}

	private static void copy(InputStream in, Socket to) {
		try {
			in.transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side has closed
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
			requests.add((exchange instanceof HttpsExchange ? "https://" : "http://") + host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
			File hostFolder = new File(dataFolder, host);
			File credentials = new File(hostFolder, "credentials");
			if (credentials.isFile()) {
				String expected = "Basic " + Base64.getEncoder().encodeToString(
						new String(Files.readAllBytes(credentials.toPath()), StandardCharsets.UTF_8).trim().getBytes(StandardCharsets.UTF_8));
				if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + host + "\"");
					send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
			File file = new File(hostFolder, uri.getPath());
			boolean gzip = uri.getPath().endsWith(".gz");
			File plain = gzip ? new File(hostFolder, uri.getPath().substring(0, uri.getPath().length() - 3)) : file;
			if (uri.getPath().contains("..") || file.getName().equals("credentials") || !(file.isFile() || plain.isFile())) {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (gzip) {
				byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : gzip(Files.readAllBytes(plain.toPath()));
				send(exchange, 200, "application/x-gzip", body);
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			if (uri.getRawQuery() != null && uri.getRawQuery().contains("bbox=") && file.getName().startsWith("incidents")) {
				body = filterBox(body, URLDecoder.decode(uri.getRawQuery().replaceAll(".*bbox=([^&]*).*", "$1"), "UTF-8"));
			}
			send(exchange, 200, "application/xml; charset=UTF-8", body);
		} catch (Exception e) {
			log.error("Feed server request failed", e);
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(data);
		}
		return out.toByteArray();
	}

	/** Keeps the TRAFFIC_ITEMs whose GEOLOC origin lies inside "top,left;bottom,right". */
	private static byte[] filterBox(byte[] xml, String bbox) throws Exception {
		String[] corners = bbox.split("[;,]");
		double top = Double.parseDouble(corners[0]), left = Double.parseDouble(corners[1]);
		double bottom = Double.parseDouble(corners[2]), right = Double.parseDouble(corners[3]);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
		NodeList items = doc.getElementsByTagName("TRAFFIC_ITEM");
		for (int i = items.getLength() - 1; i >= 0; i--) {
			Element item = (Element) items.item(i);
			double lat = Double.NaN, lon = Double.NaN;
			NodeList geolocs = item.getElementsByTagName("GEOLOC");
			if (geolocs.getLength() > 0) {
				NodeList origins = ((Element) geolocs.item(0)).getElementsByTagName("ORIGIN");
				if (origins.getLength() > 0) {
					Element origin = (Element) origins.item(0);
					lat = Double.parseDouble(origin.getElementsByTagName("LATITUDE").item(0).getTextContent().trim());
					lon = Double.parseDouble(origin.getElementsByTagName("LONGITUDE").item(0).getTextContent().trim());
				}
			}
			if (!(lat >= bottom && lat <= top && lon >= left && lon <= right)) {
				item.getParentNode().removeChild(item);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** FeedServer <port> <data folder> */
	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		new FeedServer(Integer.parseInt(args[0]), new File(args[1]));
	}
}
