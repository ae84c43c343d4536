/*
 * Runs database queries through PipelineCommander. prepareQuery fills the '?' placeholders of a
 * query text from user values, following per-value format codes. runQuery checks the credentials,
 * posts a query request and turns the server's reply into rows via getModel. runQuery returns null
 * both when credentials are blank, after showing a warning dialog, and when any step throws.
 */
package com.calvetro.pipelineCommander;

import com.calvetro.utils.IPrefs;
import com.calvetro.utils.WorkspaceUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;

public class PipelineCommanderQueryUtils {

	/**
	 * Parses the table rows of the server reply into a list of rows.
	 */
	private static List<List<String>> getModel(String reply) {
		// Reads the reply line by line. A trimmed <tr> line, in any case, starts a new row, and
		// </tr> appends that row to the model. A line that is exactly one lower-case <td>…</td>
		// adds its trimmed content with CDATA markers removed, and any other line adds an empty
		// cell. For example, the lines <tr>, <td>5</td>, <td><![CDATA[x]]></td>, </tr> give [[5,
		// x]].
		String regexp = "^<td>(.*)</td>$";
		Pattern patternColumn = Pattern.compile(regexp);

		List<List<String>> model = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		String[] lines = reply.split("\n");

		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.equalsIgnoreCase("<tr>")) {
				row = new ArrayList<String>();

			} else if (line.equalsIgnoreCase("</tr>")) {
				model.add(row);

			} else {
				Matcher m = patternColumn.matcher(line);
				if (m.matches()) {
					String value = m.group(1).trim();
					value = value.replace("<![CDATA[", "");
					value = value.replace("]]>", "");
					row.add(value);
				} else {
					row.add("");
				}
			}
		}
		return model;
	}

	/************************
	 * Place user input values into the '?' placeholders of the query
	 * 
	 ************************/
	public static String prepareQuery(String query, String[] values,
			String[] formats) {
		// Each value replaces the first remaining '?', so values fill the placeholders in order,
		// and formats must be at least as long as values. Format s quotes one string, as quotes
		// each item of a list, ad inserts list items unquoted, and any other code inserts the
		// value raw, with null written as null. quoteReplacement keeps $ and backslash in values
		// from being read as group references.
		for (int i = 0; i < values.length; i++) {
			if (formats[i].equalsIgnoreCase("s")) {
				query = query.replaceFirst("\\?", Matcher.quoteReplacement(quoteString(values[i])));
			} else if (formats[i].equalsIgnoreCase("as")) {

				// For list formats the caller's values array is changed in place, with its outer
				// brackets removed. For example, as with [a, b] becomes a, b, splits into a and b,
				// and yields "a","b".
				if(values[i].startsWith("[")){
					values[i] = values[i].substring(1).trim();
				}
				if(values[i].endsWith("]")){
					values[i] = values[i].substring(0,values[i].length()-1).trim();
				}

				StringBuilder builder = new StringBuilder();
				String[] tokens = values[i].split(",");

				// Every token but the last gets a trailing comma, and empty tokens are skipped, so
				// a,,b still yields two items.
				for (int j = 0; j < tokens.length - 1; j++) {
					String token = tokens[j].trim();
					if (token.length() > 0)
						builder.append(quoteString(token) + ",");
				}

				if (tokens[tokens.length-1].length() > 0)
					builder.append(quoteString(tokens[tokens.length-1].trim()));

				query = query.replaceFirst("\\?", Matcher.quoteReplacement(builder.toString()));

			} else if (formats[i].equalsIgnoreCase("ad")) {

				if(values[i].startsWith("[")){
					values[i] = values[i].substring(1).trim();
				}
				if(values[i].endsWith("]")){
					values[i] = values[i].substring(0,values[i].length()-1).trim();
				}

				StringBuilder builder = new StringBuilder();
				String[] tokens = values[i].split(",");

				for (int j = 0; j < tokens.length-1; j++) {
					String token = tokens[j].trim();
					if (token.length() > 0)
						builder.append(token + ",");
				}

				if (tokens[tokens.length-1].length() > 0)
					builder.append(tokens[tokens.length-1].trim());

				query = query.replaceFirst("\\?", Matcher.quoteReplacement(builder.toString()));

			} else {
				// Raw insertion: numbers or SQL fragments pass through unchanged.
				query = query.replaceFirst("\\?", values[i] == null ? "null" : Matcher.quoteReplacement(values[i]));
			}

		}
		return query;
	}

	/**
	 * Wraps value in double quotes, escaping backslashes before quotes; the reverse order would
	 * double the backslash added for each quote. For example, a"b becomes "a\"b", and null becomes
	 * the quoted text null.
	 */
	private static String quoteString(String value) {
		if (value == null)
			return "\"null\"";
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static List<List<String>> runQuery(IPrefs prefs, String host, String user, String password,
			String database, String preparedQuery) {
		try {
			
			// Blank or missing credentials stop the query before any network call; the user sees a
			// warning and the caller gets null.
			if (user == null || user.trim().isEmpty() || password == null || password.trim().isEmpty()){
				MessageDialog.openWarning(
					WorkspaceUtils.getShell(),
					"Pipeline connection settings",
					"Pipeline connection credentials have not been set. Please, go to 'Preferences -> Pipeline connection settings'");
				return null;
			}
			PipelineCommander pc = new PipelineCommander(host,prefs);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The writer encodes and baos.toString decodes with the platform default charset, so
			// the reply text round-trips. pipe flushes the writer before getModel reads the
			// buffer.
			Writer output = new OutputStreamWriter(baos);

			pc.prepareQueryRequest(user, password, database, preparedQuery);

			// Send query to server to process
			pc.postPipelineRequest(output);

			List<List<String>> model = getModel(baos.toString());
			return model;

		} catch (Exception ex) {
			System.out.println("****************************");
			ex.printStackTrace();
			System.out.println("****************************");
		}
		return null;
	}

	public class CannotPrepareQueryException extends Exception {
		/**
		 * The message lists the query with its values and formats.
		 */
		public CannotPrepareQueryException(String query, String[] values,
				String[] formats) {
			super("Query: " + query + "\nValues: " + Arrays.toString(values)
					+ "\nFormats: " + Arrays.toString(formats));
		}
	}

	public class CommanderQueryRunException extends Exception {
		public CommanderQueryRunException(String query, String user,
				String database) {
			// The message lists the query, user and database.
			super("Query: " + query + "\nUser: " + user + "\nDatabase: "
					+ database);
		}
	}
}
