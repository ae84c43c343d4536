import com.calvetro.pipelineCommander.PipelineCommanderQueryUtils;
import com.calvetro.pipelineCommander.PipelineCommanderSshUtils;
import com.calvetro.utils.IPrefs;
import com.calvetro.utils.PreferenceManager;

import java.util.List;

/**
 * The host application's part: hands in its preferences, runs a command on the pipeline server
 * and a query through it. Arguments: host user password.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String host = args[0], user = args[1], password = args[2];
		IPrefs prefs = PreferenceManager.getInstance();

		PipelineCommanderSshUtils ssh = new PipelineCommanderSshUtils(prefs, host, user, password, "ls -lh", "", false);
		ssh.executeCommand();
		System.out.print(ssh.getReply());
		System.out.println("Finished successfully: " + ssh.hasFinishedSuccessfully());

		String query = PipelineCommanderQueryUtils.prepareQuery(
				"SELECT accession, gene_name, length FROM protein WHERE organism = ? ORDER BY accession",
				new String[] { "Frog virus 3" }, new String[] { "s" });
		List<List<String>> rows = PipelineCommanderQueryUtils.runQuery(prefs, host, user, password, "sample", query);
		System.out.println("Rows: " + rows);
	}
}
