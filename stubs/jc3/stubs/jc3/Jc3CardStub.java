/*
 * Stand-in for a Java Card 3 card's web server (a device): it answers the GlobalPlatform remote
 * administration POSTs that the TRex JC3 command set sends, and keeps a registry of the loaded
 * modules and installed instances. JDK only (com.sun.net.httpserver); it uses no project class.
 */
package stubs.jc3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Options: -port N (default 8080, 0 = a free port), -path P (default /gp_cardmanager).
 */
public final class Jc3CardStub {

	/** module name -> URIs of the instances installed from it */
	private final Map<String, Set<String>> modules = new LinkedHashMap<>();

	private final HttpServer server;

	private Jc3CardStub(int port, String path) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(path, this::handle);
		server.start();
	}

	public static Jc3CardStub start(String... args) throws IOException {
		int port = 8080;
		String path = "/gp_cardmanager";
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("-port")) {
				port = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("-path")) {
				path = args[i + 1];
			} else {
				throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		return new Jc3CardStub(port, path);
	}

	public static void main(String[] args) throws IOException {
		Jc3CardStub card = start(args);
		System.out.println("JC3 card stand-in serving on http://127.0.0.1:" + card.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void close() {
		server.stop(0);
	}

	/**
	 * @return the loaded module names and the installed instance URIs
	 */
	public synchronized Set<String> contents() {
		Set<String> result = new TreeSet<>(modules.keySet());
		for (Set<String> instances : modules.values()) {
			result.addAll(instances);
		}
		return result;
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		int status;
		byte[] version = { 1 };
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				throw new IllegalArgumentException("not a POST");
			}
			List<Tlv> request = Tlv.parse(body, 0, body.length);
			Tlv gpRequest = request.get(0);
			if (gpRequest.tag != 0x61) {
				throw new IllegalArgumentException("not a GP request");
			}
			Tlv versionTlv = gpRequest.find(0x80);
			if (versionTlv != null && versionTlv.value.length > 0) {
				version = versionTlv.value;
			}
			status = execute(gpRequest.find(0xA1).children().get(0));
		} catch (RuntimeException e) {
			status = 0x80;
		}
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		byte[] inner = concat(Tlv.encode(0x80, version), Tlv.encode(0x81, new byte[] { (byte) status }));
		response.write(Tlv.encode(0x62, inner));
		exchange.getResponseHeaders().add("Content-Type", "application/vnd.globalplatform.card-content-mgt-response;version=2.0");
		exchange.getResponseHeaders().add("X-Admin-Protocol", "globalplatform-remote-admin/2.0");
		exchange.sendResponseHeaders(200, response.size());
		try (OutputStream out = exchange.getResponseBody()) {
			response.writeTo(out);
		}
	}

	/**
	 * @return 0 when done, else a non-zero status
	 */
	private synchronized int execute(Tlv command) {
		if (command.tag == 0xA2) {
			Tlv content = command.children().get(0);
			if (content.tag == 0xA0) { // load: A0 { 82 name, A7 { 80 type, 82 file } }
				modules.putIfAbsent(text(content.find(0x82)), new TreeSet<>());
				return 0;
			}
			if (content.tag == 0xA1) { // install: A1 { 82 app, A4 { A0 { 80 module, 81 instance } } }
				Tlv code = content.find(0xA4).find(0xA0);
				Set<String> instances = modules.get(text(code.find(0x80)));
				return instances != null && instances.add(text(code.find(0x81))) ? 0 : 1;
			}
		} else if (command.tag == 0xA0) { // delete module (A0 A2 A0 80) or servlet (A0 A2 81)
			Tlv target = command.find(0xA0).find(0xA2).children().get(0);
			if (target.tag == 0xA0) {
				return modules.remove(text(target.find(0x80))) != null ? 0 : 1;
			}
			return removeInstance(text(target));
		} else if (command.tag == 0x30) { // delete applet: 30 { A2 { 30 { 04 uri } } }
			return removeInstance(text(command.find(0xA2).find(0x30).find(0x04)));
		}
		return 1;
	}

	private int removeInstance(String uri) {
		for (Set<String> instances : modules.values()) {
			if (instances.remove(uri)) {
				return 0;
			}
		}
		return 1;
	}

	private static String text(Tlv tlv) {
		return new String(tlv.value, StandardCharsets.ISO_8859_1);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/** A BER-TLV with one- or two-byte tags and short or long form lengths. */
	private static final class Tlv {
		final int tag;
		final byte[] value;

		Tlv(int tag, byte[] value) {
			this.tag = tag;
			this.value = value;
		}

		static List<Tlv> parse(byte[] data, int offset, int end) {
			List<Tlv> result = new ArrayList<>();
			while (offset < end) {
				int tag = data[offset++] & 0xFF;
				if ((tag & 0x1F) == 0x1F) {
					tag = (tag << 8) | (data[offset++] & 0xFF);
				}
				int length = data[offset++] & 0xFF;
				if (length > 0x80) {
					int count = length & 0x7F;
					length = 0;
					while (count-- > 0) {
						length = (length << 8) | (data[offset++] & 0xFF);
					}
				}
				if (offset + length > end) {
					throw new IllegalArgumentException("TLV longer than its container");
				}
				byte[] value = new byte[length];
				System.arraycopy(data, offset, value, 0, length);
				result.add(new Tlv(tag, value));
				offset += length;
			}
			return result;
		}

		List<Tlv> children() {
			return parse(value, 0, value.length);
		}

		Tlv find(int childTag) {
			for (Tlv child : children()) {
				if (child.tag == childTag) {
					return child;
				}
			}
			throw new IllegalArgumentException(String.format("no tag %02X", childTag));
		}

		static byte[] encode(int tag, byte[] value) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(tag);
			int length = value.length;
			if (length < 0x80) {
				out.write(length);
			} else if (length < 0x100) {
				out.write(0x81);
				out.write(length);
			} else {
				out.write(0x82);
				out.write(length >> 8);
				out.write(length);
			}
			out.write(value, 0, length);
			return out.toByteArray();
		}
	}
}
