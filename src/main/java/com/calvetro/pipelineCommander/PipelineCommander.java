/*
 * Builds one XML pipelineRequest document at a time and posts it over HTTP to a pipeline server,
 * copying the server's reply into a caller-supplied Writer. A constructor derives the DTD system
 * ID and four endpoint URLs from the host name. Each prepare method then replaces the shared
 * xmlRequest field with a new document, and postPipelineRequest picks the endpoint from the child
 * element that document holds. A prepare method must therefore run before each post, and a later
 * prepare discards the earlier request. Every request carries the same header: timestamp, local
 * host, ActivationHardware value, credentials, and application name and version.
 */
package com.calvetro.pipelineCommander;

import com.calvetro.utils.Constants;
import com.calvetro.utils.IPrefs;
import com.calvetro.utils.ProxyManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.Date;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.DocType;
import nu.xom.Document;
import nu.xom.Element;

public class PipelineCommander {

	private static final String appName = "GPRO";
	private static final String appVersion = Constants.APP_VERSION;

	/**
	 * System ID written into every request's DOCTYPE; the constructors point it at
	 * pipelineRequest.dtd under /gpro/pipelineCommander/ on the host.
	 */
	private String DTD = "";
	private int portNumber = 80;
	private URI hostURI;

	private URL commandURL;
	private URL queryURL;
	private URL statusURL;
	private URL cancelURL;

	// Output buffer containing the complete XML request.
	private Document xmlRequest;
	/**
	 * Handed to a new ProxyManager on each post to decide whether the connection goes through a
	 * manually configured HTTP proxy.
	 */
	IPrefs prefs;

	/**
	 * Builds the DTD location, the four endpoint URLs under /gpro/pipelineCommander/ and hostURI
	 * on the default HTTP port. A host string that cannot form a valid URL or URI raises the
	 * declared exceptions.
	 */
	public PipelineCommander(String hostname, IPrefs prefs)
			throws URISyntaxException, MalformedURLException {
		this.prefs=prefs;
		
		DTD = "http://" + hostname + "/gpro/pipelineCommander/pipelineRequest.dtd";

		if (commandURL == null)
			commandURL = new URL("http://" + hostname + "/gpro/pipelineCommander/pipeline_command.php");

		if (queryURL == null)
			queryURL = new URL("http://" + hostname + "/gpro/pipelineCommander/pipeline_query.php");

		if (statusURL == null)
			statusURL = new URL("http://" + hostname + "/gpro/pipelineCommander/pipeline_status.php");

		if (cancelURL == null)
			cancelURL = new URL("http://" + hostname + "/gpro/pipelineCommander/pipeline_cancel.php");

		if (hostURI == null)
			hostURI = new URI("http://" + hostname);
	}

	/**
	 * Works like the two-argument constructor, but any port other than 80 is appended to the host
	 * before anything is built. For example, port 8080 turns host into host:8080 in the DTD, every
	 * endpoint and hostURI, while port 80 is left implicit.
	 */
	public PipelineCommander(String hostname, int httpPort, IPrefs prefs)
			throws URISyntaxException, MalformedURLException {
		this.prefs=prefs;
		
		if (httpPort != 80)
			hostname += ":" + httpPort;

		DTD = "http://" + hostname + "/gpro/pipelineCommander/pipelineRequest.dtd";

		if (commandURL == null)
			commandURL = new URL("http://" + hostname + "/gpro/pipelineCommander/pipeline_command.php");

		if (queryURL == null)
			queryURL = new URL("http://" + hostname + "/gpro/pipelineCommander/pipeline_query.php");

		if (statusURL == null)
			statusURL = new URL("http://" + hostname + "/gpro/pipelineCommander/pipeline_status.php");

		if (cancelURL == null)
			cancelURL = new URL("http://" + hostname + "/gpro/pipelineCommander/pipeline_cancel.php");

		if (hostURI == null) {
			
			hostURI = new URI("http://" + hostname);

		}
	}

	/**
	 * Replaces xmlRequest with a command request: the common header, the password as its MD5 hex
	 * digest, and the command text with an ssh attribute of yes or no. An emailOnCompletion
	 * element carrying emailAddress is added only when emailOnCompletion is true. The command
	 * child is what later routes the post to commandURL.
	 */
	public void prepareCommandRequest(String username, String password, String command, boolean ssh, String emailAddress,
			boolean emailOnCompletion) throws UnknownHostException, SocketException, NoSuchAlgorithmException {
		Element root = new Element("pipelineRequest");

		Element timestampElement = new Element("timestamp");
		// Timestamp.toString gives the JDBC escape form yyyy-mm-dd hh:mm:ss.fffffffff in the local
		// time zone.
		timestampElement.appendChild(new Timestamp(new Date().getTime()).toString());
		root.appendChild(timestampElement);

		Element ipElement = new Element("ip");
		// InetAddress.toString yields the host name and address joined by a slash. getLocalHost
		// throws UnknownHostException if the local name cannot be resolved.
		ipElement.appendChild(InetAddress.getLocalHost().toString());
		root.appendChild(ipElement);

		Element hidElement = new Element("hid");
		hidElement.appendChild(ActivationHardware.getActiveHardwareAddress());
		root.appendChild(hidElement);

		Element credentialsElement = new Element("credentials");

		Element usernameElement = new Element("username");
		usernameElement.appendChild(username);

		Element passwordElement = new Element("password");
		// Calculate the md5 digest before sending the password!
		passwordElement.appendChild(md5Hash(password));

		credentialsElement.appendChild(usernameElement);
		credentialsElement.appendChild(passwordElement);
		root.appendChild(credentialsElement);

		Element applicationElement = new Element("application");

		Element appNameElement = new Element("name");
		appNameElement.appendChild(appName);

		Element appVersionElement = new Element("version");
		appVersionElement.appendChild(appVersion);

		applicationElement.appendChild(appNameElement);
		applicationElement.appendChild(appVersionElement);
		root.appendChild(applicationElement);

		Element commandElement = new Element("command");
		commandElement.appendChild(command);
		// Boolean flag serialized as the text yes or no.
		Attribute sshAtt = new Attribute("ssh", ssh ? "yes" : "no");
		commandElement.addAttribute(sshAtt);
		root.appendChild(commandElement);

		// Build email command element (optional feature).
		if (emailOnCompletion) {
			Element emailOnCompletionElement = new Element("emailOnCompletion");
			Attribute emailAddressAtt = new Attribute("emailAddress", emailAddress);
			emailOnCompletionElement.addAttribute(emailAddressAtt);
			root.appendChild(emailOnCompletionElement);
		}

		xmlRequest = new Document(root);
		// Index 0 places the DOCTYPE before the root element, where a document type declaration
		// must appear.
		xmlRequest.insertChild(new DocType("pipelineRequest", DTD), 0);
	}

	/**
	 * Replaces xmlRequest with a query request whose database and query elements route the post to
	 * queryURL. Here the password goes into the request as passed in, without md5Hash.
	 */
	public void prepareQueryRequest(String username, String password, String database, String query)
			throws UnknownHostException, SocketException, NoSuchAlgorithmException {
		Element root = new Element("pipelineRequest");

		Element timestampElement = new Element("timestamp");
		timestampElement.appendChild(new Timestamp(new Date().getTime()).toString());
		root.appendChild(timestampElement);

		Element ipElement = new Element("ip");
		ipElement.appendChild(InetAddress.getLocalHost().toString());
		root.appendChild(ipElement);

		Element hidElement = new Element("hid");
		hidElement.appendChild(ActivationHardware.getActiveHardwareAddress());
		root.appendChild(hidElement);

		Element credentialsElement = new Element("credentials");

		Element usernameElement = new Element("username");
		usernameElement.appendChild(username);

		Element passwordElement = new Element("password");
		passwordElement.appendChild(password);

		credentialsElement.appendChild(usernameElement);
		credentialsElement.appendChild(passwordElement);
		root.appendChild(credentialsElement);

		Element applicationElement = new Element("application");

		Element appNameElement = new Element("name");
		appNameElement.appendChild(appName);

		Element appVersionElement = new Element("version");
		appVersionElement.appendChild(appVersion);

		applicationElement.appendChild(appNameElement);
		applicationElement.appendChild(appVersionElement);
		root.appendChild(applicationElement);

		Element databaseElement = new Element("database");
		databaseElement.appendChild(database);
		root.appendChild(databaseElement);

		Element queryElement = new Element("query");
		queryElement.appendChild(query);
		root.appendChild(queryElement);

		xmlRequest = new Document(root);
		xmlRequest.insertChild(new DocType("pipelineRequest", DTD), 0);
	}

	/**
	 * Status request with an empty status element, routed to statusURL; the password is sent as
	 * its MD5 digest.
	 */
	public void prepareStatusRequest(String username, String password)
			throws UnknownHostException, SocketException, NoSuchAlgorithmException {
		Element root = new Element("pipelineRequest");

		Element timestampElement = new Element("timestamp");
		timestampElement.appendChild(new Timestamp(new Date().getTime()).toString());
		root.appendChild(timestampElement);

		Element ipElement = new Element("ip");
		ipElement.appendChild(InetAddress.getLocalHost().toString());
		root.appendChild(ipElement);

		Element hidElement = new Element("hid");
		hidElement.appendChild(ActivationHardware.getActiveHardwareAddress());
		root.appendChild(hidElement);

		Element credentialsElement = new Element("credentials");

		Element usernameElement = new Element("username");
		usernameElement.appendChild(username);

		Element passwordElement = new Element("password");
		// Calculate the md5 digest before sending the password!
		passwordElement.appendChild(md5Hash(password));

		credentialsElement.appendChild(usernameElement);
		credentialsElement.appendChild(passwordElement);
		root.appendChild(credentialsElement);

		Element applicationElement = new Element("application");

		Element appNameElement = new Element("name");
		appNameElement.appendChild(appName);

		Element appVersionElement = new Element("version");
		appVersionElement.appendChild(appVersion);

		applicationElement.appendChild(appNameElement);
		applicationElement.appendChild(appVersionElement);
		root.appendChild(applicationElement);

		// Status without PID.
		Element statusElement = new Element("status");
		root.appendChild(statusElement);

		xmlRequest = new Document(root);
		xmlRequest.insertChild(new DocType("pipelineRequest", DTD), 0);
	}

	/**
	 * Same as the status request without a pid, except the status element carries the process id
	 * as a decimal attribute; for example, pid 42 gives pid="42".
	 */
	public void prepareStatusRequest(String username, String password, int pid)
			throws UnknownHostException, SocketException, NoSuchAlgorithmException {
		Element root = new Element("pipelineRequest");

		Element timestampElement = new Element("timestamp");
		timestampElement.appendChild(new Timestamp(new Date().getTime()).toString());
		root.appendChild(timestampElement);

		Element ipElement = new Element("ip");
		ipElement.appendChild(InetAddress.getLocalHost().toString());
		root.appendChild(ipElement);

		Element hidElement = new Element("hid");
		hidElement.appendChild(ActivationHardware.getActiveHardwareAddress());
		root.appendChild(hidElement);

		Element credentialsElement = new Element("credentials");

		Element usernameElement = new Element("username");
		usernameElement.appendChild(username);

		Element passwordElement = new Element("password");
		// Calculate the md5 digest before sending the password!
		passwordElement.appendChild(md5Hash(password));

		credentialsElement.appendChild(usernameElement);
		credentialsElement.appendChild(passwordElement);
		root.appendChild(credentialsElement);

		Element applicationElement = new Element("application");

		Element appNameElement = new Element("name");
		appNameElement.appendChild(appName);

		Element appVersionElement = new Element("version");
		appVersionElement.appendChild(appVersion);

		applicationElement.appendChild(appNameElement);
		applicationElement.appendChild(appVersionElement);
		root.appendChild(applicationElement);

		Element statusElement = new Element("status");
		Attribute pidAtt = new Attribute("pid", Integer.toString(pid));
		statusElement.addAttribute(pidAtt);
		root.appendChild(statusElement);

		xmlRequest = new Document(root);
		xmlRequest.insertChild(new DocType("pipelineRequest", DTD), 0);
	}

	/**
	 * Cancel request naming the process by its pid attribute and routed to cancelURL. The password
	 * is sent as passed in, and since no digest is computed, no NoSuchAlgorithmException is
	 * declared.
	 */
	public void prepareCancelRequest(String username, String password, int pid)
			throws UnknownHostException, SocketException {
		Element root = new Element("pipelineRequest");

		Element timestampElement = new Element("timestamp");
		timestampElement.appendChild(new Timestamp(new Date().getTime()).toString());
		root.appendChild(timestampElement);

		Element ipElement = new Element("ip");
		ipElement.appendChild(InetAddress.getLocalHost().toString());
		root.appendChild(ipElement);

		Element hidElement = new Element("hid");
		hidElement.appendChild(ActivationHardware.getActiveHardwareAddress());
		root.appendChild(hidElement);

		Element credentialsElement = new Element("credentials");

		Element usernameElement = new Element("username");
		usernameElement.appendChild(username);

		Element passwordElement = new Element("password");
		passwordElement.appendChild(password);

		credentialsElement.appendChild(usernameElement);
		credentialsElement.appendChild(passwordElement);
		root.appendChild(credentialsElement);

		Element applicationElement = new Element("application");

		Element appNameElement = new Element("name");
		appNameElement.appendChild(appName);

		Element appVersionElement = new Element("version");
		appVersionElement.appendChild(appVersion);

		applicationElement.appendChild(appNameElement);
		applicationElement.appendChild(appVersionElement);
		root.appendChild(applicationElement);

		Element cancelElement = new Element("cancel");
		Attribute pidAtt = new Attribute("pid", Integer.toString(pid));
		cancelElement.addAttribute(pidAtt);
		root.appendChild(cancelElement);

		xmlRequest = new Document(root);
		xmlRequest.insertChild(new DocType("pipelineRequest", DTD), 0);
	}

	/**
	 * Posts the prepared xmlRequest as UTF-8 XML to the endpoint chosen by its child elements,
	 * then copies the UTF-8 reply into output and flushes it. I/O failures reach the caller as
	 * IOException. Any other exception raised before the connection block, such as one from
	 * parsing the request, is printed and the method returns with nothing written. The connection
	 * is disconnected in every case.
	 */
	public void postPipelineRequest(Writer output) throws IOException {
		HttpURLConnection connection = null;
		try {
			// Stays null if the root has none of command, query, status or cancel. The checks run
			// in that order, and each prepare method adds exactly one of these elements.
			URL connectionURL = null;
			
			// TODO Check validation
			Builder parser = new Builder(false);
			// Non-validating parse of the serialized request. A document that is not well-formed
			// throws here and ends the post before any connection is opened.
			parser.build(xmlRequest.toXML(), null);

			// Determine the type of operation.
			if (xmlRequest.getRootElement().getChildElements("command").size() > 0)
				connectionURL = commandURL;
			else if (xmlRequest.getRootElement().getChildElements("query").size() > 0)
				connectionURL = queryURL;
			else if (xmlRequest.getRootElement().getChildElements("status").size() > 0)
				connectionURL = statusURL;
			else if (xmlRequest.getRootElement().getChildElements("cancel").size() > 0)
				connectionURL = cancelURL;

			try {
				// Open a HTTP connection to the URL
				ProxyManager pm = new ProxyManager(prefs);
				// Only the manual proxy type goes through a proxy; any other value, including
				// null, opens a direct connection.
				if("proxy_type_manual".equals(pm.getProxyType())) {
					// Proxy data
					String proxyHost = pm.getProxyManualSettings().get("proxy_http_host");
					// A port setting that is not an integer throws NumberFormatException here,
					// outside the proxy try. It therefore surfaces as "Could not post the request"
					// rather than as a proxy error.
					int proxyPort = Integer.parseInt(pm.getProxyManualSettings().get("proxy_http_port"));
					
					final String proxyUser = pm.getProxyManualSettings().get("proxy_user");
					final String proxyPass = pm.getProxyManualSettings().get("proxy_password");

					try {
						// Authenticator.setDefault installs a JVM-wide authenticator, so these
						// credentials answer every later authentication challenge in the process,
						// not just this connection. An empty user leaves any earlier default in
						// place.
						if(!proxyUser.isEmpty()) {
							Authenticator.setDefault(new Authenticator() {
								@Override
								protected PasswordAuthentication getPasswordAuthentication() {
									return new PasswordAuthentication(
											proxyUser,
											proxyPass.toCharArray());
								}
							});
						}
						
						Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
						connection = (HttpURLConnection) connectionURL.openConnection(proxy);
					} catch(Exception e) {
						// Covers failures while setting up the proxied connection, including a
						// null user or host from the settings. The outer IOException handler
						// rewraps this into its connection-error message.
						throw new IOException("Could not configure proxy", e);
					}
				} else {
					connection = (HttpURLConnection) connectionURL.openConnection();
				}
				// Set the request method to "POST"
				connection.setRequestMethod("POST");

				// Initialization of the connection object.
				connection.setDoOutput(true);
				connection.setDoInput(true);
				// Keeps a cached response from answering the POST, so each call reaches the
				// server.
				connection.setUseCaches(false);
				connection.setAllowUserInteraction(false);

				// Set the content type to "text/xml; charset=UTF-8".
				connection.setRequestProperty("Content-type", "text/xml; charset=UTF-8");

				// POST the pipelineRequest to the connection object.
				OutputStream out = connection.getOutputStream();
				try {
					// Closing the writer flushes the UTF-8 encoder into the connection stream
					// before the response is requested. The finally block still closes out if
					// writing fails.
					Writer writer = new OutputStreamWriter(out, "UTF-8");
					Reader xmlReader = new StringReader(xmlRequest.toXML());
					pipe(xmlReader, writer);
					writer.close();
				} catch (IOException exception) {
					throw new IOException("IOException while posting sbufferfer", exception);
				} finally {
					if (out != null)
						out.close();
				}

				// Read the response from the connection object.
				InputStream in = connection.getInputStream();
				try {
					// Read pipelineCommander response.
					Reader reader = new InputStreamReader(in, "UTF-8");
					// The reply is decoded as UTF-8 regardless of any charset the server declares,
					// and pipe flushes output when done.
					pipe(reader, output);
					reader.close();
				} catch (IOException exception) {
					throw new IOException("IOException while reading response", exception);
				} finally {
					if (in != null)
						in.close();
				}
				
			} catch (IOException exception) {
				// Every I/O failure from the connection block lands here, including the
				// IOException getInputStream throws for HTTP error statuses. It is printed and
				// rethrown with the endpoint URL in the message; only the original exception's
				// text is kept, not the exception itself as cause.
				exception.printStackTrace();
				throw new IOException(
						"Connection error (is server running at " + connectionURL.toString() + " ?): " + exception);
			} catch (Exception e){
				// Other exceptions, such as a NullPointerException when no endpoint was chosen,
				// become an IOException whose message names the URL; a null endpoint prints as
				// null.
				e.printStackTrace();
				throw new IOException("Could not post the request to " + connectionURL, e);
			}

		} catch (IOException ex){
			// IOExceptions from the inner handlers pass through unchanged. The next catch only
			// sees exceptions from the parse and routing steps.
			throw ex;
		} catch (Exception ex){
			ex.printStackTrace();
		} finally {
			// Disconnect from the HttpURLConnection.
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Returns the MD5 digest of s as exactly 32 uppercase hex digits. BigInteger with signum 1
	 * reads the digest as unsigned, so no minus sign appears. The 032 width left-pads with zeros,
	 * so a digest starting with byte 0x0F prints as 0F rather than F. The bytes come from the
	 * platform default charset, so non-ASCII input can hash differently across platforms.
	 */
	public static String md5Hash(String s) throws NoSuchAlgorithmException {
		MessageDigest md5Generator = MessageDigest.getInstance("MD5");
		byte[] bytes = s.getBytes(Charset.defaultCharset());
		md5Generator.update(bytes, 0, bytes.length);
		String hashedPassword = String.format("%1$032X", new BigInteger(1, md5Generator.digest()));
		return hashedPassword;
	}

	private static void pipe(Reader reader, Writer writer) throws IOException {
		// Copies in 1024-char chunks until read returns -1.
		char[] buffer = new char[1024];
		int read = 0;
		while ((read = reader.read(buffer)) >= 0)
			writer.write(buffer, 0, read);
		// Callers that wrap a ByteArrayOutputStream in an OutputStreamWriter depend on this flush;
		// without it the reply could stay in the writer's buffer and be missing from the byte
		// array.
		writer.flush();
	}

	/**
	 * Shows the required order, prepare then post: one command request with ssh on and no e-mail
	 * notification, with the raw reply printed to standard output and prefs passed as null.
	 */
	public static void main(String[] args) throws IOException, URISyntaxException, NoSuchAlgorithmException {

		PipelineCommander pc = new PipelineCommander("pipeline.example",null);
		Writer output = new OutputStreamWriter(System.out);

		pc.prepareCommandRequest("jdoe", "xxx", "ls -lh > nueva_lista2.txt", true,
				"jdoe@mail.example", false);

		pc.postPipelineRequest(output);

		System.out.println("=============\n");
	}

}
