/*
 * Starts one StubServer for all tests with user jdoe and password xxx. The tests drive
 * PipelineCommander, PipelineCommanderSshUtils and PipelineCommanderQueryUtils against it at
 * "localhost:port". submit sends a command request and reads the pid from the reply, so the status
 * and cancel tests can refer to jobs that exist. Jobs from every test pile up in the one server,
 * so status replies are checked with contains rather than compared whole.
 */
package com.calvetro.pipelineCommander;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvetro.utils.IPrefs;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StubServer;

class PipelineCommanderTest {

	private static StubServer stub;
	private static String host;

	@BeforeAll
	static void start() throws IOException {
		stub = new StubServer(0, "jdoe", "xxx");
		host = "localhost:" + stub.getPort();
	}

	@AfterAll
	static void stop() {
		stub.stop();
	}

	/**
	 * postPipelineRequest writes the reply into a Writer; a StringWriter turns it into a String
	 * for the assertions.
	 */
	private static String post(PipelineCommander pc) throws IOException {
		StringWriter output = new StringWriter();
		pc.postPipelineRequest(output);
		return output.toString();
	}

	/**
	 * The pid is taken from the "pid: N" line of the reply. assertTrue fails the test when there
	 * is none, for example after an authentication failure.
	 */
	private static int submit(String command) throws Exception {
		PipelineCommander pc = new PipelineCommander(host, null);
		pc.prepareCommandRequest("jdoe", "xxx", command, true, "", false);
		Matcher pid = Pattern.compile("pid: (\\d+)").matcher(post(pc));
		assertTrue(pid.find());
		return Integer.parseInt(pid.group(1));
	}

	@Test
	void runsCommand() throws Exception {
		PipelineCommanderSshUtils ssh = new PipelineCommanderSshUtils(null, host, "jdoe", "xxx", "ls -lh",
				"jdoe@mail.example", true);
		ssh.executeCommand();
		assertTrue(ssh.hasFinishedSuccessfully());
		// The reply is expected to echo both the command and the e-mail address passed to the
		// constructor.
		assertTrue(ssh.getReply().contains("command: ls -lh"));
		assertTrue(ssh.getReply().contains("jdoe@mail.example"));
	}

	@Test
	void wrongPasswordIsNotSuccess() throws Exception {
		PipelineCommanderSshUtils ssh = new PipelineCommanderSshUtils(null, host, "jdoe", "wrong", "ls", "", false);
		ssh.executeCommand();
		// A wrong password is expected to end with hasFinishedSuccessfully false, not with an
		// exception from executeCommand.
		assertFalse(ssh.hasFinishedSuccessfully());
	}

	@Test
	void runsQuery() {
		String query = PipelineCommanderQueryUtils.prepareQuery(
				"SELECT accession, length FROM protein WHERE organism = ? ORDER BY accession",
				new String[] { "Frog virus 3" }, new String[] { "s" });
		// Values come back as strings, numbers included ("320"), in the order set by ORDER BY
		// accession.
		assertEquals(List.of(List.of("Q6GZX3", "320"), List.of("Q6GZX4", "256")),
				PipelineCommanderQueryUtils.runQuery(null, host, "jdoe", "xxx", "sample", query));
	}

	@Test
	void prepareQueryFormats() {
		// Traced from the expected string: "s" quotes the value and escapes an inner quote (x"y
		// gives "x\"y"). "as" turns "[p, q]" into "p","q". "ad" turns "[1, 2]" into 1,2 unquoted.
		// "" inserts 7 as is. In the second call, empty list text gives "()" and a null value is
		// written as null.
		assertEquals("a = \"x\\\"y\" AND b IN (\"p\",\"q\") AND c IN (1,2) AND d = 7",
				PipelineCommanderQueryUtils.prepareQuery("a = ? AND b IN (?) AND c IN (?) AND d = ?",
						new String[] { "x\"y", "[p, q]", "[1, 2]", "7" }, new String[] { "s", "as", "ad", "" }));
		// Fields left empty or unset
		assertEquals("b IN () AND c IN () AND d = null", PipelineCommanderQueryUtils.prepareQuery(
				"b IN (?) AND c IN (?) AND d = ?", new String[] { "", "", null }, new String[] { "as", "ad", "" }));
	}

	/**
	 * Here executeCommand is expected to throw. A wrong password, in contrast, only gives
	 * hasFinishedSuccessfully false.
	 */
	@Test
	void failedPostReachesCaller() {
		// Nothing listens on port 1
		assertThrows(Exception.class,
				() -> new PipelineCommanderSshUtils(null, "localhost:1", "jdoe", "xxx", "ls", "", false).executeCommand());
		// A manual proxy whose port is not set
		IPrefs prefs = (key, def) -> key.equals("proxy_type") ? "proxy_type_manual" : def;
		// The lambda answers only proxy_type and returns the default for every other key, so the
		// proxy host and port come back as their defaults.
		assertThrows(Exception.class,
				() -> new PipelineCommanderSshUtils(prefs, host, "jdoe", "xxx", "ls", "", false).executeCommand());
	}

	@Test
	void statusOfAllJobsAndOfOne() throws Exception {
		// Two jobs let the test show that the request without a pid lists both, while the request
		// with a pid lists only that job.
		int first = submit("sleep 1");
		int second = submit("sleep 2");
		PipelineCommander pc = new PipelineCommander(host, null);
		pc.prepareStatusRequest("jdoe", "xxx");
		String all = post(pc);
		// The tab after each pid keeps "pid: 1" from matching "pid: 12".
		assertTrue(all.contains("pid: " + first + "\t") && all.contains("pid: " + second + "\t"));
		// The same PipelineCommander is reused, so the test relies on a new prepare call replacing
		// the earlier request.
		pc.prepareStatusRequest("jdoe", "xxx", second);
		String one = post(pc);
		assertTrue(one.contains("command: sleep 2"));
		assertFalse(one.contains("sleep 1"));
	}

	@Test
	void cancelsJob() throws Exception {
		int pid = submit("make all");
		PipelineCommander pc = new PipelineCommander(host, null);
		pc.prepareCancelRequest("jdoe", "xxx", pid);
		// The reply is compared exactly, trailing newline included.
		assertEquals("Job " + pid + " cancelled\n", post(pc));
		pc.prepareStatusRequest("jdoe", "xxx", pid);
		// Cancelling changes the job's recorded state, seen here through a status request for that
		// pid.
		assertTrue(post(pc).contains("state: cancelled"));
	}

	@Test
	void reachesServerThroughManualProxy() throws Exception {
		// Only the proxy knows this password: the command succeeds only through it.
		StubServer proxy = new StubServer(0, "jdoe", "proxied");
		try {
			// proxy_user and proxy_password are absent, so the lambda gives their defaults.
			Map<String, String> settings = Map.of("proxy_type", "proxy_type_manual", "proxy_http_host", "localhost",
					"proxy_http_port", String.valueOf(proxy.getPort()));
			IPrefs prefs = (key, def) -> settings.getOrDefault(key, def);
			PipelineCommanderSshUtils ssh = new PipelineCommanderSshUtils(prefs, host, "jdoe", "proxied", "ls", "", false);
			ssh.executeCommand();
			assertTrue(ssh.hasFinishedSuccessfully());
		} finally {
			// Stopping in finally frees the proxy's port even when an assertion fails.
			proxy.stop();
		}
	}
}
