package nl.cyrofen.cea.gensub.alerter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import nl.cyrofen.cea.gensub.generating.model.EventInfo;

/**
 * Superclass for alerters that can summarize InSight alerts with a
 * maximum severity and/or a broken attention rule.
 */

abstract class SummarizeAlerter extends Mechanism {
    /***************************************************************************
     * Build the summary in the alert message.
     * <p>
     * 
     * @param events
     *            List of events.
     * @param matchedRuleIds
     *            Represents that attention rules that generated attention
     *            cases.
     * @return The summary line for the alert message
     */

    String buildSummary(ArrayList events, Collection matchedRuleIds) {
        StringBuffer sb = new StringBuffer("");
        int count = events.size();
        // The caller must pass a non-empty list, or get(0) throws. The first element is taken as
        // the maximum, which holds once Target has sorted the list by descending alert measure.
        int severity = ((EventInfo) events.get(0)).getAlertMeasure();
        String firstRuleId;

        if (count == 1) {
            sb.append("InSight Alert");
        } else {
            sb.append(count + " InSight Alerts");
        }

        sb.append(" occurred.");

        // A severity of 0 or below leaves the severity part out of the summary.
        if (severity > 0) {
            if (count > 1) {
                sb.append(" Maximum");
            }

            sb.append(" Severity: " + severity + ".");
        }

        // An example result is "3 InSight Alerts occurred. Maximum Severity: 5. Broken Attention
        // Rules: r1, r2."
        if (!matchedRuleIds.isEmpty()) {
            sb.append(" Broken Attention Rule");

            Iterator it = matchedRuleIds.iterator();
            firstRuleId = (String) (it.next());

            if (matchedRuleIds.size() > 1) {
                sb.append("s");
            }

            sb.append(": " + firstRuleId);

            while (it.hasNext()) {
                sb.append(", " + it.next());
            }

            sb.append(".");
        }

        return sb.toString();
    }
}
