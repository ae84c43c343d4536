/*
 * Runs one remote command through PipelineCommander with ssh set to yes and records whether it
 * succeeded. The constructor stores the settings, and executeCommand posts the request, keeps the
 * reply for getReply and scans it. getReply and hasFinishedSuccessfully are meaningful only after
 * executeCommand returns normally.
 */
package com.calvetro.pipelineCommander;

import com.calvetro.utils.IPrefs;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.StringTokenizer;

public class PipelineCommanderSshUtils {

	private String host;
	private String user;
	private String password;
	private String command;
	private String email;

	private String reply;
	private boolean emailOnCompletion;
	/**
	 * Only parseFinishedSuccessfully changes this, and only to true; a later failed run does not
	 * clear it.
	 */
	private boolean finishedSuccessfully = false;
	IPrefs prefs;

	public PipelineCommanderSshUtils(IPrefs prefs, String host, String user, String password,
			String command, String email, boolean emailOnCompletion) {
		this.host = host;
		this.user = user;
		this.password = password;
		this.command = command;
		this.email = email;
		this.emailOnCompletion = emailOnCompletion;
		this.prefs = prefs;
	}

	public void executeCommand() throws Exception {

		try {
			
			PipelineCommander pc = new PipelineCommander(host, prefs);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Writer output = new OutputStreamWriter(baos);

			pc.prepareCommandRequest(user, password, command.toString(), true, email, emailOnCompletion);
			pc.postPipelineRequest(output);

			reply = baos.toString();
			parseFinishedSuccessfully();

		} catch (Exception ex) {
			// Any failure, from building the request to reading the reply, is rethrown with the
			// original as cause and its message appended.
			throw new Exception("Cannot execute command: " + ex.getMessage(),ex);
		}
	}

	public String getReply() {
		return reply;
	}

	private void parseFinishedSuccessfully() {
		try {
			// Success means some reply line contains the text SSH authentication valid; the scan
			// stops at the first such line.
			StringTokenizer tokenizer = new StringTokenizer(reply, "\n");
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				if (token.trim().contains("SSH authentication valid")) {
					finishedSuccessfully = true;
					break;
				}
			}
		} catch (Exception ex) {
		}
	}

	public boolean hasFinishedSuccessfully() {
		return finishedSuccessfully;
	}
}
