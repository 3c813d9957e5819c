package com.torlelin.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torlelin.client.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.FileUtils;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

/**
 * A plain stand-in for the device-automation server and its grid, for tests and tries: it keeps
 * devices as names, carries out commands on files in a temp folder and writes plain text reports.
 * It is no real device server. Start: StandInServer [port, 8889 when none, 0 for any] [device names].
 */
public class StandInServer {

	private static final String URL_PATH_PREFIX = "/ehm";

	private static class Session {
		String agent;
		String device;
		String format;
		String location;
		boolean grid;
		int videoFrom;
		List<String> commands = new ArrayList<String>();
	}

	private final HttpServer server;
	private final XmlRpcStreamServer xmlRpc = new XmlRpcStreamServer() {
	};
	private final File storage;
	private final List<String> devices;
	/** Locked devices by the grid session that holds them. */
	private final Map<String, String> lockedBy = new HashMap<String, String>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private int grids;
	private int reports;
	/** User agent of the request in hand: the server's one dispatcher thread takes a request at a time. */
	private String userAgent;

	public StandInServer(int port, String... deviceNames) throws IOException {
		devices = new ArrayList<String>(Arrays.asList(deviceNames));
		storage = Files.createTempDirectory("stand-in").toFile();
		xmlRpc.setHandlerMapping(method -> request -> {
			Object[] params = new Object[request.getParameterCount()];
			for (int i = 0; i < params.length; i++) {
				params[i] = request.getParameter(i);
			}
			try {
				return call(method, params);
			} catch (IOException e) {
				throw new XmlRpcException(e.getMessage(), e);
			}
		});
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public File getStorage() {
		return storage;
	}

	public void stop() {
		server.stop(0);
		FileUtils.deleteQuietly(storage);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.endsWith("/xmlrpc")) {
				userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
				xmlRpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
					public InputStream newInputStream() {
						return exchange.getRequestBody();
					}

					public OutputStream newOutputStream() throws IOException {
						exchange.sendResponseHeaders(200, 0);
						return exchange.getResponseBody();
					}

					public void close() {
						exchange.close();
					}
				});
			} else if (path.endsWith("/remoting/fileUpload")) {
				respond(exchange, 200, "uploaded file:" + upload(exchange));
			} else if (path.endsWith("/remoting/fileDownload")) {
				File file = resolve(exchange.getRequestHeaders().getFirst("file-path"));
				if (!file.isFile()) {
					respond(exchange, 404, "File not found: " + file);
					return;
				}
				exchange.getResponseHeaders().set("file-name", file.getName());
				exchange.sendResponseHeaders(200, file.length());
				Files.copy(file.toPath(), exchange.getResponseBody());
				exchange.close();
			} else {
				respond(exchange, 404, "No such service: " + path);
			}
		} catch (Exception e) {
			respond(exchange, 500, String.valueOf(e));
		}
	}

	private static void respond(HttpExchange exchange, int code, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * Saves the multipart "fileData" as storage/session/name, unzipped into a folder when asked.
	 *
	 * @return the saved path, relative to the storage
	 */
	private String upload(HttpExchange exchange) throws Exception {
		Map<String, List<FileItem>> fields = new FileUpload(new DiskFileItemFactory()).parseParameterMap(new RequestContext() {
			public String getCharacterEncoding() {
				return "UTF-8";
			}

			public int getContentLength() {
				String length = exchange.getRequestHeaders().getFirst("Content-Length");
				return length == null ? -1 : Integer.parseInt(length);
			}

			public String getContentType() {
				return exchange.getRequestHeaders().getFirst("Content-Type");
			}

			public InputStream getInputStream() {
				return exchange.getRequestBody();
			}
		});
		String sessionId = exchange.getRequestHeaders().getFirst("headless-sessionid");
		String name = fields.get("name").get(0).getString("UTF-8");
		File file = new File(new File(storage, sessionId), name);
		file.getParentFile().mkdirs();
		fields.get("fileData").get(0).write(file);
		if ("true".equals(exchange.getRequestHeaders().getFirst("decompress-file"))) {
			name = name.replaceFirst("\\.zip$", "");
			Utils.unzipFile(new File(file.getParentFile(), name).getPath(), file.getPath());
		}
		return sessionId + "/" + name;
	}

	/** Absolute paths stand as they are, others are in the storage. */
	private File resolve(String path) {
		File file = new File(path);
		return file.isAbsolute() ? file : new File(storage, path);
	}

	/** A grid session's machine is remote: it sees only what is in the storage. */
	private File onItsSide(Session session, String path) {
		return session.grid ? new File(storage, path) : resolve(path);
	}

	private String freeDevice(String query) {
		for (String device : devices) {
			if (!lockedBy.containsKey(device) && (query.isEmpty() || query.contains(device))) {
				return device;
			}
		}
		return null;
	}

	private Map<String, Object> call(String method, Object[] p) throws IOException {
		String sessionId = (String) p[0];
		Session session = sessions.get(sessionId);
		if (session == null) {
			session = new Session();
			sessions.put(sessionId, session);
		}
		session.agent = userAgent;
		session.commands.add(method);
		Map<String, Object> answer = new HashMap<String, Object>();
		boolean status = true;
		String text = "";
		switch (method) {
		case "lockDeviceForExecution":
			text = freeDevice((String) p[2]);
			status = text != null;
			if (status) {
				Session grid = new Session();
				grid.grid = true;
				grid.device = text;
				String gridId = "exec:" + (++grids);
				sessions.put(gridId, grid);
				lockedBy.put(text, gridId);
				answer.put("sessionId", gridId);
				answer.put("host", "127.0.0.1");
				answer.put("port", getPort());
				answer.put("urlPathPrefix", URL_PATH_PREFIX);
			} else {
				text = "No free device matches: " + p[2];
			}
			break;
		case "releaseDevice":
			lockedBy.values().remove(p[1]);
			sessions.remove(p[1]);
			break;
		case "setDevice":
		case "waitForDevice":
			String device = freeDevice((String) p[1]);
			status = device != null;
			if (status) {
				session.device = text = device;
			} else {
				text = "No device matches: " + p[1];
			}
			break;
		case "addDevice":
			devices.add((String) p[2]);
			text = (String) p[2];
			break;
		case "getDevicesInformation":
			text = String.join("\n", devices);
			break;
		case "install":
		case "startAudioPlay":
		case "simulateCapture":
		case "displayDump":
			String file = (String) p["displayDump".equals(method) ? 2 : 1];
			status = onItsSide(session, file).exists();
			text = status ? "" : "File not found: " + file;
			break;
		case "installWithCustomKeystore":
			status = onItsSide(session, (String) p[1]).exists() && onItsSide(session, (String) p[4]).exists();
			text = status ? "" : "File not found: " + p[1] + " or " + p[4];
			break;
		case "setProjectBaseDirectory":
			status = onItsSide(session, (String) p[1]).isDirectory();
			text = status ? "" : "Folder not found: " + p[1];
			break;
		case "startVideoRecord":
			session.videoFrom = session.commands.size();
			break;
		case "stopVideoRecord":
			text = "Recorded: " + session.commands.subList(session.videoFrom, session.commands.size() - 1);
			session.videoFrom = session.commands.size();
			break;
		case "setReporter":
			session.format = (String) p[1];
			session.location = (String) p[2];
			text = session.location;
			break;
		case "generateReport":
			if (session.location == null) {
				status = false;
				text = "No reporter set";
				break;
			}
			int number = ++reports;
			String reportName = "report-" + number + "." + session.format;
			byte[] report = ("Report by " + session.agent + "\nDevice: " + session.device + "\nCommands: "
					+ session.commands + "\n").getBytes(StandardCharsets.UTF_8);
			if (session.grid) {
				String zipPath = sessionId.replaceAll(":", "_") + "/report-" + number + ".zip";
				File zip = new File(storage, zipPath);
				zip.getParentFile().mkdirs();
				try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
					out.putNextEntry(new ZipEntry(reportName));
					out.write(report);
				}
				answer.put("download-file", true);
				answer.put("client-file", session.location);
				answer.put("remote-file", zipPath);
				answer.put("decompress-file", true);
				text = "http://127.0.0.1:" + getPort() + "/#/test/" + number;
			} else {
				FileUtils.writeByteArrayToFile(new File(session.location, reportName), report);
				text = session.location;
			}
			if (p.length > 1 && Boolean.TRUE.equals(p[1])) {
				sessions.remove(sessionId);
			}
			break;
		case "getRemoteFile":
			File source = onItsSide(session, (String) p[1]);
			status = source.isFile();
			if (status) {
				File destination = new File((String) p[3]);
				FileUtils.copyFile(source, destination.isDirectory() ? new File(destination, source.getName()) : destination);
			} else {
				text = "File not found: " + p[1];
			}
			break;
		case "releaseClient":
			sessions.remove(sessionId);
			break;
		default:
			status = false;
			text = "Unknown command: " + method;
		}
		answer.put("status", status);
		answer.put("text", text);
		return answer;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8889;
		StandInServer server = new StandInServer(port, Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
		System.out.println("Stand-in device server on 127.0.0.1:" + server.getPort() + " with devices " + server.devices
				+ "; files in " + server.storage);
	}
}
