/*
 * Stands in for the Qualitor helpdesk server that the app talks to: an HTTP server on 127.0.0.1 answering
 * POST /ws/mobile/v2/dispatch.php (a JSON body {method, hashLogin, …} → {Result, Message, data}) from data held
 * in memory, seeded from seed.json (system property qualitor.seed, default stubs/qualitor-server/seed.json).
 * Any other path answers a small HTML page (web-page tiles and menu items point at /page/…).
 * Run alone: mvn -q test-compile exec:java -Dexec.mainClass=br.com.brilabex.qualitor.stub.QualitorServer
 *   -Dexec.classpathScope=test -Dexec.args=8080
 */
package br.com.brilabex.qualitor.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class QualitorServer {

	public static final String DISPATCH = "/ws/mobile/v2/dispatch.php";

	private final HttpServer http;
	private final State state;
	private final Dispatcher dispatcher;

	private QualitorServer(int port, JSONObject seed) throws IOException {
		state = new State(seed);
		dispatcher = new Dispatcher(state);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		state.baseUrl = "http://127.0.0.1:" + getPort();
	}

	/** Starts a server on the port (0 = any free port) with a fresh copy of the seed data. */
	public static QualitorServer start(int port) throws IOException, JSONException {
		String seed = new String(Files.readAllBytes(Paths.get(System.getProperty("qualitor.seed", "stubs/qualitor-server/seed.json"))), StandardCharsets.UTF_8);
		QualitorServer server = new QualitorServer(port, new JSONObject(seed));
		server.http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The server URL as the app's profile wants it (dispatch.php lives under it). */
	public String getUrl() {
		return state.baseUrl;
	}

	public void stop() {
		http.stop(0);
	}

	/** The live state: data (the seed's lists as changed since) and sessions. Lock it while reading from another thread. */
	public State getState() {
		return state;
	}

	/** A copy of the stored ticket (status, userId/teamId, readBy, flwUp, att with fileStr64, addInf, ckl, …), or null. */
	public JSONObject getTicket(String ticketId) throws JSONException {
		synchronized (state) {
			JSONObject t = state.ticket(ticketId);
			return t == null ? null : State.copy(t);
		}
	}

	/** A copy of the stored task (status, dtDone, readBy, …), or null. */
	public JSONObject getTask(String taskId) throws JSONException {
		synchronized (state) {
			JSONObject k = state.task(taskId);
			return k == null ? null : State.copy(k);
		}
	}

	/** A copy of the stored user (login, password, modelId, companies/customers, …), or null. */
	public JSONObject getUser(String login) throws JSONException {
		synchronized (state) {
			JSONObject u = state.find("users", "login", login);
			return u == null ? null : State.copy(u);
		}
	}

	/** Answers a request as dispatch.php would, without HTTP. */
	public JSONObject call(JSONObject request) {
		return dispatcher.handle(request);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath(), type = "application/json; charset=utf-8", body;
		if (path.equals(DISPATCH)) {
			JSONObject request;
			try {
				request = new JSONObject(read(exchange.getRequestBody()));
			} catch (JSONException e) {
				request = null;
			}
			body = (request == null ? Dispatcher.fail("Invalid request: the body must be a JSON object") : dispatcher.handle(request)).toString();
		} else {
			type = "text/html; charset=utf-8";
			body = "<html><body><h1>Qualitor</h1><p>Page " + path.replace("<", "&lt;") + " of the Qualitor stand-in server.</p></body></html>";
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws Exception {
		QualitorServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Qualitor stand-in server at " + server.getUrl() + DISPATCH);
		Thread.currentThread().join();
	}
}
