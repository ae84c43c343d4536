/*
 * Starts one StubServer on a free port with user jdoe and password xxx, then checks the identifier
 * conversions and GO and enzyme lookups of GproApiRequest against fixed expected values. The JVM
 * proxy properties set in start are shared by every test. usesConfiguredHost changes them and the
 * user's ssh_host preference for its own run, then puts both back. Batch lookups are expected to
 * return results in the order of the keys passed.
 */
package com.calvetro.pipelineCommander;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvetro.pipelineCommander.GproApiRequest.Enzyme;
import com.calvetro.pipelineCommander.GproApiRequest.GoData;
import com.calvetro.pipelineCommander.GproApiRequest.GoEvidence;
import com.calvetro.utils.PreferenceManager;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StubServer;

class GproApiRequestTest {

	private static StubServer stub;

	@BeforeAll
	static void start() throws IOException {
		// Port 0 lets the system pick a free port, and getPort reads back the one chosen.
		stub = new StubServer(0, "jdoe", "xxx");
		// Reached as a user reaches it: the API's default host through an HTTP proxy here.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(stub.getPort()));
	}

	@AfterAll
	static void stop() {
		// Both properties are cleared so later tests in the same JVM do not send HTTP through a
		// server that stop has just shut down.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		stub.stop();
	}

	@Test
	void convertsIdentifiers() throws IOException {
		assertEquals("81941548", GproApiRequest.uniprot2gi("Q6GZX3"));
		assertEquals(List.of("GO:0004674", "GO:0016887"), GproApiRequest.swissprot2go("003R_IIV3"));
	}

	@Test
	void usesConfiguredHost() throws IOException {
		// Without the proxy only the host set in the preferences reaches the stand-in
		Preferences node = Preferences.userNodeForPackage(PreferenceManager.class);
		// The user's own ssh_host is saved for the finally block. A null saved value means it was
		// unset, so it is removed: Preferences.put rejects a null value.
		String saved = node.get("ssh_host", null);
		// Without proxyHost the leftover proxyPort has no effect, so requests go straight to the
		// host in ssh_host.
		System.clearProperty("http.proxyHost");
		node.put("ssh_host", "localhost:" + stub.getPort());
		try {
			assertEquals("81941548", GproApiRequest.uniprot2gi("Q6GZX3"));
		} finally {
			if (saved == null)
				node.remove("ssh_host");
			else
				node.put("ssh_host", saved);
			// Restores the proxy so the tests that JUnit runs after this one still reach the
			// server.
			System.setProperty("http.proxyHost", "localhost");
		}
	}

	@Test
	void annotatesSubject() throws IOException {
		// Encoded once more, as GproApiRequest.main passes it
		List<String> values = GproApiRequest.subject2go("Uncharacterized%2520protein%2520002L");
		// The first three values are compared in order. The fourth holds ';'-separated EC numbers,
		// compared as a set so their order does not matter.
		assertEquals(List.of("3", "GO:0016020 GO:0004672 GO:0016887", "IEA;ISS;IEA"), values.subList(0, 3));
		assertEquals(Set.of("2.7.11.1", "3.6.1.3"), Set.of(values.get(3).split(";")));
	}

	@Test
	void enzymesByGo() {
		List<Enzyme> single = GproApiRequest.getEnzymeInstanceByGo("GO:0016887");
		assertEquals("3.6.1.3", single.get(0).ecid);
		// A Set argument picks the batch overload. The single GO code here is expected to give
		// exactly one enzyme.
		List<Enzyme> batch = GproApiRequest.getEnzymeInstanceByGo(Set.of("GO:0004674"));
		assertEquals("GO:0004674", batch.get(0).go);
		assertEquals(1, batch.size());
	}

	@Test
	void goBySwissprotAccession() {
		assertEquals("IEA;IDA", GproApiRequest.getGoBySwissprotAccessionInstance("003R_IIV3").evidence);
		// Results are expected in the order of the accessions passed: index 0 for 001R_FRG3G,
		// index 1 for 003R_IIV3.
		List<GoEvidence> batch = GproApiRequest.getGoBySwissprotAccessionInstance(List.of("001R_FRG3G", "003R_IIV3"));
		assertEquals("GO:0046782 GO:0006355", batch.get(0).go);
		assertEquals("GO:0004674 GO:0016887", batch.get(1).go);
	}

	@Test
	void goByDescription() {
		GoEvidence single = GproApiRequest.getGoByDescriptionInstance("Serine/threonine-protein kinase 003R");
		assertEquals(List.of("GO:0004674", "GO:0016887"), single.getGoCodes());
		List<GoEvidence> batch = GproApiRequest.getGoByDescriptionInstance(
				List.of("Putative transcription factor 001R", "Uncharacterized protein 002L"));
		assertEquals(List.of("IEA;IEA", "IEA;ISS;IEA"), List.of(batch.get(0).evidence, batch.get(1).evidence));
	}

	@Test
	void goDataById() {
		GoData data = GproApiRequest.getGoDataByIdInstance("GO:0004672");
		assertEquals("protein kinase activity", data.name);
		assertEquals("molecular_function", data.term_type);
	}

	@Test
	void goEvidenceParsing() {
		GoEvidence evidence = new GoEvidence();
		// The assertions expect getGoCodes to keep only GO:0001 and GO:0002, dropping "x" and the
		// bare "GO:". Yet getGoCount is expected to give 3 for the same string. Evidence " IEA;
		// ;ISS " is expected to give trimmed IEA and ISS with the blank entry dropped.
		evidence.go = "GO:0001 x GO:0002 GO:";
		evidence.evidence = " IEA; ;ISS ";
		assertEquals(List.of("GO:0001", "GO:0002"), evidence.getGoCodes());
		assertEquals(3, evidence.getGoCount());
		assertEquals(List.of("IEA", "ISS"), evidence.getEnzyme());
		// A blank string is expected to give an empty list, not a list holding "".
		assertTrue(GoEvidence.getGoCodes(" ").isEmpty());
	}

	/**
	 * getEnzymeByGo is expected to merge enzymes with the same ecid, so two GO codes leading to
	 * one EC number give a single entry.
	 */
	@Test
	void oneEnzymePerEcid() {
		// Both GO codes give enzyme 2.7.11.1
		assertEquals(1, GproApiRequest.getEnzymeByGo(List.of("GO:0004672", "GO:0004674")).size());
	}

	@Test
	void keyMatchingNothing() throws IOException {
		// Keys that match no record are expected to give empty results rather than null or an
		// exception.
		assertTrue(GproApiRequest.uniprot2go("P00000").isEmpty());
		assertTrue(GproApiRequest.getGoBySwissprotAccessionInstance(List.of("NONE_HUMAN")).isEmpty());
		assertTrue(GproApiRequest.getEnzymeByGo(List.of("GO:9999999")).isEmpty());
	}
}
