/*
 * Stand-in for the two servers this library talks to and that can't be had here, on one host as
 * GproApiRequest reads the pipeline's host (ssh_host) for the API too:
 * - the annotation REST API, answering from stubs/annotation.json;
 * - the pipeline server, which checks the credentials it is started with, records commands under
 *   a pid instead of running them, and hands queries on to the local MariaDB (stubs/sample.sql).
 * Proxy-style absolute request URIs are served as well, so a JVM run with
 * -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT reaches it for the fixed host names in the code.
 * Run from the project root: java -cp ... stubs.StubServer PORT USER PASSWORD
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StubServer {

	private static final Path DIR = Paths.get("stubs");
	private static final String API = "/gpro/GPRO_API_V5/public/index.php/";
	private static final String PIPELINE = "/gpro/pipelineCommander/";

	/**
	 * Endpoint, collection of annotation.json, key field, answer: "object" (the first matching
	 * record), "array" (every matching record) or a field whose values each become {field: value}.
	 * Records are answered whole: the client's classes take the fields they name.
	 */
	private static final String[][] LOOKUPS = {
			{ "uniprot/to_gi", "proteins", "accession_uniprot", "object" },
			{ "uniprot/to_accession_swissprot", "proteins", "accession_uniprot", "object" },
			{ "uniprot/to_go", "proteins", "accession_uniprot", "go_id" },
			{ "uniprot/to_interpro", "proteins", "accession_uniprot", "interpro" },
			{ "uniprot/to_gene_name", "proteins", "accession_uniprot", "array" },
			{ "gi/to_accession_swissprot", "proteins", "gi", "object" },
			{ "gi/to_accession_uniprot", "proteins", "gi", "object" },
			{ "gi/to_gene_name", "proteins", "gi", "object" },
			{ "gi/to_go", "proteins", "gi", "go_id" },
			{ "swissprot/to_accession_uniprot", "proteins", "accession_swissprot", "object" },
			{ "swissprot/to_gi", "proteins", "accession_swissprot", "object" },
			{ "swissprot/to_go", "proteins", "accession_swissprot", "go_id" },
			{ "gene/to_accession_genbank", "proteins", "gene_name", "object" },
			{ "gene/to_gi", "proteins", "gene_name", "object" },
			{ "genbank/to_gene_name", "proteins", "accession_genbank", "object" },
			{ "subject/to_go", "proteins", "description", "object" },
			{ "go/to_enzyme", "enzymes", "go", "object" },
			{ "go/to_accession_swissprot", "proteins", "go_id", "object" },
			{ "go/to_accession_uniprot", "proteins", "go_id", "object" },
			{ "go/get_by_swissprot_accession", "proteins", "accession_swissprot", "object" },
			{ "go/get_by_swissprot_accessions", "proteins", "accession_swissprot", "array" },
			{ "go/get_by_description", "proteins", "description", "object" },
			{ "go/get_by_descriptions", "proteins", "description", "array" },
			{ "go/get_go_data", "go_terms", "acc", "object" },
			{ "enzyme/get_by_go", "enzymes", "go", "array" },
			{ "enzyme/get_by_gos", "enzymes", "go", "array" } };

	private final JsonObject data;
	private final String user;
	private final String password;
	private final Map<Integer, String[]> jobs = new LinkedHashMap<>();
	private final HttpServer server;

	public StubServer(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		data = new Gson().fromJson(Files.readString(DIR.resolve("annotation.json")), JsonObject.class);
		for (JsonElement protein : data.getAsJsonArray("proteins")) {
			List<String> codes = new ArrayList<>();
			protein.getAsJsonObject().getAsJsonArray("go_id").forEach(code -> codes.add(code.getAsString()));
			protein.getAsJsonObject().addProperty("go", String.join(" ", codes));
		}
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				send(exchange, 500, e.toString());
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StubServer stub = new StubServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Stand-in listening on port " + stub.getPort());
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getRawPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (path.startsWith(API)) {
			send(exchange, 200, lookup(path.substring(API.length()), body));
		} else if (path.equals(PIPELINE + "pipelineRequest.dtd")) {
			send(exchange, 200, Files.readString(DIR.resolve("pipelineRequest.dtd")));
		} else if (path.startsWith(PIPELINE + "pipeline_") && path.endsWith(".php")) {
			String type = path.substring((PIPELINE + "pipeline_").length(), path.length() - ".php".length());
			send(exchange, 200, pipeline(type, body));
		} else {
			send(exchange, 404, "Not found: " + path);
		}
	}

	private String lookup(String request, String body) {
		for (String[] row : LOOKUPS) {
			List<String> keys = new ArrayList<>();
			if (request.equals(row[0])) {
				// A batch: the values of the repeated form parameters (gos[], accessions[], ...)
				for (String parameter : body.split("&"))
					if (parameter.contains("="))
						keys.add(decode(parameter.substring(parameter.indexOf('=') + 1)));
			} else if (request.startsWith(row[0] + "/")) {
				keys.add(decode(request.substring(row[0].length() + 1)));
			} else {
				continue;
			}
			JsonArray answer = new JsonArray();
			for (String key : keys)
				for (JsonElement record : data.getAsJsonArray(row[1]))
					if (matches(record.getAsJsonObject().get(row[2]), key))
						answer.add(record);
			if (row[3].equals("object"))
				return answer.isEmpty() ? "{}" : answer.get(0).toString();
			if (row[3].equals("array"))
				return answer.toString();
			JsonArray values = new JsonArray();
			for (JsonElement record : answer)
				for (JsonElement value : record.getAsJsonObject().getAsJsonArray(row[3])) {
					JsonObject object = new JsonObject();
					object.add(row[3], value);
					values.add(object);
				}
			return values.toString();
		}
		return "{}";
	}

	/** Keys come URL-encoded, at times more than once. */
	private static String decode(String key) {
		for (String decoded; !(decoded = URLDecoder.decode(key, StandardCharsets.UTF_8)).equals(key);)
			key = decoded;
		return key;
	}

	private static boolean matches(JsonElement field, String key) {
		if (field == null)
			return false;
		if (field.isJsonArray())
			return field.getAsJsonArray().contains(new JsonPrimitive(key));
		return field.getAsString().equals(key);
	}

	private synchronized String pipeline(String type, String body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// The DTD is this server's own file: no need to fetch it back.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element request = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();

		// command and status send the MD5 digest of the password, query and cancel the password itself.
		boolean digest = type.equals("command") || type.equals("status");
		String given = text(request, "password");
		boolean valid = digest ? md5(password).equalsIgnoreCase(given) : password.equals(given);
		if (!user.equals(text(request, "username")) || !valid)
			return "Authentication failed for user " + text(request, "username") + "\n";

		switch (type) {
		case "command": {
			int pid = jobs.size() + 1;
			jobs.put(pid, new String[] { "submitted", text(request, "command") });
			String reply = "SSH authentication valid\npid: " + pid + "\ncommand: " + text(request, "command") + "\n";
			Element email = (Element) request.getElementsByTagName("emailOnCompletion").item(0);
			return email == null ? reply : reply + "email on completion: " + email.getAttribute("emailAddress") + "\n";
		}
		case "status": {
			String pid = ((Element) request.getElementsByTagName("status").item(0)).getAttribute("pid");
			StringBuilder reply = new StringBuilder();
			for (Map.Entry<Integer, String[]> job : jobs.entrySet())
				if (pid.isEmpty() || pid.equals(job.getKey().toString()))
					reply.append("pid: " + job.getKey() + "\tstate: " + job.getValue()[0] + "\tcommand: "
							+ job.getValue()[1] + "\n");
			return reply.length() == 0 && !pid.isEmpty() ? "No job with pid " + pid + "\n" : reply.toString();
		}
		case "cancel": {
			String pid = ((Element) request.getElementsByTagName("cancel").item(0)).getAttribute("pid");
			String[] job = jobs.get(Integer.valueOf(pid));
			if (job == null)
				return "No job with pid " + pid + "\n";
			job[0] = "cancelled";
			return "Job " + pid + " cancelled\n";
		}
		case "query":
			return query(text(request, "database"), text(request, "query"));
		default:
			return "Unknown request: " + type + "\n";
		}
	}

	/** Runs the query with the mariadb client and answers its rows as the client's getModel reads them. */
	private static String query(String database, String query) throws Exception {
		Process process = new ProcessBuilder("mariadb", "--batch", "--skip-column-names", "--database=" + database)
				.redirectErrorStream(true).start();
		try (OutputStream in = process.getOutputStream()) {
			in.write(query.getBytes(StandardCharsets.UTF_8));
		}
		String output;
		try (InputStream out = process.getInputStream()) {
			output = new String(out.readAllBytes(), StandardCharsets.UTF_8);
		}
		if (process.waitFor() != 0)
			return output;
		StringBuilder reply = new StringBuilder();
		for (String line : output.isEmpty() ? new String[0] : output.split("\n")) {
			reply.append("<tr>\n");
			for (String value : line.split("\t", -1))
				reply.append("<td><![CDATA[" + value + "]]></td>\n");
			reply.append("</tr>\n");
		}
		return reply.toString();
	}

	private static String text(Element request, String name) {
		Node node = request.getElementsByTagName(name).item(0);
		return node == null ? null : node.getTextContent();
	}

	private static String md5(String s) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		return String.format("%032X", new BigInteger(1, digest));
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
