package nl.cyrofen.cea.gensub.alerter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import nl.cyrofen.cea.gensub.generating.model.EventInfo;
import nl.cyrofen.cea.gensub.generating.model.GemMeta;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.util.FileUtils;

/**
 * Custom alerter class for InSight. As to this base it invokes a standard
 * command with the following variables:
 * 
 * <ul>
 * <li><b>recipient</b> - the recipient
 * <li><b>eventfile</b> - a tabbed tempfile containing all eventinfo
 * <li><b>summary</b> - a one line string with information about the alert
 * </ul>
 */

class CustomAlerter extends SummarizeAlerter {
	/**
	 * Used as the command when the Exec property is missing, because init logs the error and keeps
	 * this value.
	 */
	private String d_execStr = "defaultcustomalert";

	/** headers for the tempfile containing all eventinfo */
	public static String headers[] = { "EventSeverity", "EventCount", //
			"When", "WhenGroups", //
			"WhatVerb", "WhatNoun", "WhatSuccess", "WhatGroups", //
			"WhereType", "WhereName", "WhereGroups", //
			"WhoRealname", "WhoLogonname", "WhoGroups", //
			"WherefromType", "WherefromName", "WherefromGroups", //
			"OnwhatType", "OnwhatPath", "OnwhatName", "OnwhatGroups", //
			"WheretoType", "WheretoName", "WheretoGroups", //
			"RuleIDs" };

	public void init(Properties props, LogSink log) {
		super.init(props, log);
		try {
			d_execStr = getDefinedProperty(props, "Exec");
		} catch (AlertException ae) {
			d_log.error(this.getClass().getName() + ": " + ae);
		}
	}

	/**
	 * Send a collection of events to given recipient
	 * 
	 * @param recipient
	 *            to send to
	 * @param events
	 *            to send
	 * @param matchedRuleIds
	 *            ids of the rules that matched
	 */
	public boolean sendMultiple(String recipient, ArrayList events, Collection matchedRuleIds) {
		boolean succeeded = false;
		String summary = buildSummary(events, matchedRuleIds);

		try {
			// The command receives this file by path. The file is deleted once the command
			// returns, whatever its exit code.
			File tempInfo = File.createTempFile("cstalert", ".tmp");
			// UTF-8 is set explicitly so that the file's encoding does not depend on the platform
			// default.
			BufferedWriter bwInfo = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempInfo),
					"UTF-8"));

			// Header row: tab-separated, with a newline after the last column. Each event row
			// below writes exactly 25 values in this same order, so a new header needs a matching
			// write.
			for (int i = 0; i < headers.length - 1; i++) {
				bwInfo.write(headers[i] + "\t");
			}
			bwInfo.write(headers[headers.length - 1] + "\n");

			for (Iterator it = events.iterator(); it.hasNext();) {
				EventInfo event = (EventInfo) it.next();
				bwInfo.write(event.getEvent().significance() + "\t");
				bwInfo.write(event.getEventCount() + "\t");
				bwInfo.write(event.getTime() + "\t");
				bwInfo.write(event.getGroups()[GemMeta.PERIOD_GROUP] + "\t");
				bwInfo.write(event.getEventType().mainclass() + "\t");
				bwInfo.write(event.getEventType().eventclass() + "\t");
				bwInfo.write(event.getEvent().eventtype().asEventType().successclass().asSuccessClass().value()
						+ "\t");
				bwInfo.write(event.getGroups()[GemMeta.EVENT_GROUP] + "\t");
				bwInfo.write(event.getPlatform().type().asPlatformType().type() + "\t");
				bwInfo.write(event.getPlatform().name() + "\t");
				bwInfo.write(event.getGroups()[GemMeta.PLATFORM_GROUP] + "\t");
				bwInfo.write(event.getSource().realname() + "\t");
				bwInfo.write(event.getSource().logonname() + "\t");
				bwInfo.write(event.getGroups()[GemMeta.SOURCE_GROUP] + "\t");
				bwInfo.write(event.getOrigin().type().asPlatformType().type() + "\t");
				bwInfo.write(event.getOrigin().name() + "\t");
				bwInfo.write(event.getGroups()[GemMeta.ORIGIN_GROUP] + "\t");
				bwInfo.write(event.getObject().type().asObjectType().type() + "\t");
				bwInfo.write(event.getObject().path() + "\t");
				bwInfo.write(event.getObject().name() + "\t");
				bwInfo.write(event.getGroups()[GemMeta.OBJECT_GROUP] + "\t");
				bwInfo.write(event.getTarget().type().asPlatformType().type() + "\t");
				bwInfo.write(event.getTarget().name() + "\t");
				bwInfo.write(event.getGroups()[GemMeta.TARGET_GROUP] + "\t");
				bwInfo.write(event.getBrokenRuleIds() + "\n");
			}
			// Closing flushes the buffer, and that must happen before the command reads the file.
			bwInfo.close();

			// Let's start our custom utility
			String execStr = new String(d_execStr);
			// Each placeholder is replaced at every occurrence. With recipient ops, "alert
			// <recipient> <eventfile>" becomes "alert ops " followed by the temp file path.
			execStr = substitute(execStr, "<recipient>", recipient);
			execStr = substitute(execStr, "<eventfile>", tempInfo.toString());
			// The summary is wrapped in double quotes; quotes inside the summary are left as they
			// are.
			execStr = substitute(execStr, "<summary>", "\"" + summary + "\"");
			int error = FileUtils.systemCall(execStr, d_log);
			// Only exit code 0 counts as sent.
			if (error == 0) {
				succeeded = true;
			} else {
				d_log.error(this.getClass().getName() + ".send: command: " + execStr + " returned " + error);
			}
			tempInfo.delete();
		} catch (IOException ioe) {
			d_log.printStackTrace(ioe);
		}
		return succeeded;
	}

	/**
	 * Substitute string in a mixed string
	 * 
	 * @param source
	 *            to change
	 * @param from
	 *            what to change
	 * @param to
	 *            what to change to
	 * @return changed string
	 */
	public static String substitute(String source, String from, String to) {
		StringBuffer result = new StringBuffer(source);
		int newEnd;
		final int length = from.length();

		// The search resumes after the inserted text, so a replacement that contains from is not
		// replaced again: substitute("aXb", "X", "XX") gives "aXXb". from must not be empty, or
		// the loop never ends.
		int start = result.toString().indexOf(from);
		while (start != -1) {
			int end = start + length;
			result = result.replace(start, end, to);
			newEnd = start + to.length();
			start = result.toString().indexOf(from, newEnd);
		}
		return result.toString();
	}
}
