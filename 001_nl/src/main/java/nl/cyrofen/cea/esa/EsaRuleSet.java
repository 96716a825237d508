/*
 * Holds the rules used to classify audit events: attention rules kept sorted by descending
 * severity, policy rules kept in the order they were added, and a list of groups. Rules and groups
 * are added first. initialize then makes sure the "_ANY_" groups exist, resolves every rule,
 * completes the group list and reconciles it with the stored state. Only after that can analyze
 * run for each event, since it writes attention cases to the database stored by initialize.
 */
package nl.cyrofen.cea.esa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import nl.cyrofen.cea.gensub.database.DatabaseIF;
import nl.cyrofen.cea.gensub.generating.gemdbstate.GemDbStateService;
import nl.cyrofen.cea.gensub.generating.gemdbstate.Key;
import nl.cyrofen.cea.gensub.generating.model.AbstractGemItemService;
import nl.cyrofen.cea.gensub.generating.model.EventInfo;
import nl.cyrofen.cea.gensub.generating.model.GemDbStateIF;
import nl.cyrofen.cea.gensub.generating.model.GemGroup;
import nl.cyrofen.cea.gensub.generating.model.GemMeta;
import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.gensub.generating.model.Reference;
import nl.cyrofen.cea.logging.LogSink;

public class EsaRuleSet {
	/**
	 * Sorted by descending severity. Rules with equal severity keep the order in which they were
	 * added.
	 */
	private List d_attentionRuleTable;
	private List d_policyRuleTable;
	private DatabaseIF d_database;
	private GemDbStateIF d_state;
	private List d_groups = new ArrayList();



	public EsaRuleSet() {
		d_attentionRuleTable = new Vector();
		d_policyRuleTable = new Vector();
	}



	void setDatabase(DatabaseIF database) {
		if (null == database) {
			throw new NullPointerException("EsaRule::EsaRuleSet(): database == null");
		}
		d_database = database;
	}



	// Add esa rule to ruleset. Rule is inserted on the right place (ordered by descending severity).
	void setAttentionRule(EsaRule esaRule) {
		int i;

		// Skips every rule whose severity is at least the new one's. For example, with severities
		// 9,5,5,2 and a new rule of 5, i stops at 3, so the new rule goes after the existing 5s.
		// An empty table gives i=0.
		for (i = 0; i < attentionRuleTableSize() && getAttentionRule(i).getSeverity(
				) >= esaRule.getSeverity(); i++) {
			;
		}
		d_attentionRuleTable.add(i, esaRule);
	}



	/**
	 * Visitor: accept dispatches each group to one of the handle overloads. It records whether any
	 * explicit origin or target group arrived, and remembers the platform groups.
	 */
	private class PlatformGroupHandler extends AbstractGemItemService {
		private boolean d_origingroups = false;
		private boolean d_targetgroups = false;
		private List d_platformgroups = new ArrayList();



		void add(GemGroup group) {
			group.accept(this);
		}
		// Without explicit origin/target groups, platform groups are used for them
		void finish() {
			if (!d_origingroups) {
				Iterator groups = d_platformgroups.iterator();
				while(groups.hasNext()) {
					GemGroup group = (GemGroup)groups.next();
					d_groups.add(new GemGroup.Origin(group.name(), group.getSignificance()));
				}
			}
			if (!d_targetgroups) {
				Iterator groups = d_platformgroups.iterator();
				while(groups.hasNext()) {
					GemGroup group = (GemGroup)groups.next();
					d_groups.add(new GemGroup.Target(group.name(), group.getSignificance()));
				}
			}
		}



		/**
		 * Each of the overloads below ends here, so every group they receive is kept in d_groups.
		 */
		public void handleGroup(GemGroup group) {
			d_groups.add(group);
		}
		public void handle(GemGroup.Origin group) {
			d_origingroups = true;
			handleGroup(group);
		}
		public void handle(GemGroup.Target group) {
			d_targetgroups = true;
			handleGroup(group);
		}
		public void handle(GemGroup.Platform group) {
			d_platformgroups.add(group);
			handleGroup(group);
		}	
	}

	private PlatformGroupHandler d_platformgrouphandler = new PlatformGroupHandler();



	void add(GemGroup group) {
		d_platformgrouphandler.add(group);
	}



	// Add policy rule to ruleset. Rule is appended at the end.
	void setPolicyRule(EsaRule esaRule) {
		// Policy rules are evaluated in this order, and analyze stops at the first one that
		// matches.
		esaRule.markAsPolicyRule();
		d_policyRuleTable.add(esaRule);
	}



	public List getGroups() {
		return d_groups;
	}



	public EsaRule getAttentionRule(int index) {
		// Precondition: index in interval [0,rule$LENGTH>
		return (EsaRule)d_attentionRuleTable.get(index);
	}



	public EsaRule getPolicyRule(int index) {
		// Precondition: index in interval [0,rule$LENGTH>
		return (EsaRule)d_policyRuleTable.get(index);
	}



	public int attentionRuleTableSize() {
		return d_attentionRuleTable.size();
	}



	public int policyRuleTableSize() {
		return d_policyRuleTable.size();
	}



	void initialize(DatabaseIF database, GemDbStateService state, LogSink log) {
		// Adds one "_ANY_" group for each group kind. Each is created in the database and the
		// state, under a permanent key of its name, only when the state has no reference for it
		// yet.
		GemGroup[] anygroups = new GemGroup[] {
			new GemGroup.EventType("_ANY_"),
			new GemGroup.Period("_ANY_"),
			new GemGroup.Source("_ANY_"),
			new GemGroup.Object("_ANY_"),
			new GemGroup.Platform("_ANY_"),
			new GemGroup.Origin("_ANY_"),
			new GemGroup.Target("_ANY_")
		};
		for ( int index = 0; index < anygroups.length; index++ ) {
			GemGroup group = anygroups[index];
			if ( state.getReference(group) == null ) {
				Reference groupreference = new Reference(group);
				database.create(group);
				state.setReference( group , Key.permanent(new Serializable[] {group.name()}) , groupreference );
			}
		}

		// Rules are resolved before the groups are reconciled.
		for (int i = 0; i < d_attentionRuleTable.size(); i++) {
			EsaRule rule = (EsaRule)d_attentionRuleTable.get(i);
			rule.resolve(database, state);
		}

		for (int i = 0; i < d_policyRuleTable.size(); i++) {
			EsaRule rule = (EsaRule)d_policyRuleTable.get(i);
			rule.resolve(database, state);
		}

		// Runs before the loop below, so derived origin and target groups are reconciled too.
		d_platformgrouphandler.finish();

		for ( int index = 0; index < d_groups.size(); index++ ) {
			GemGroup group = (GemGroup)d_groups.get(index);
			Reference groupreference = state.getReference(group);
			// A group not yet in the state is created there and in the database. A known group
			// whose significance differs takes the stored index, is reported as changed and is
			// logged. An unchanged group is left alone.
			if ( groupreference == null ) {
				state.create(group);
				database.create(group);
			} else
			if ( groupreference.asGroup().getSignificance() != group.getSignificance() ) {
				group.setIndex(groupreference.getIndex());
				state.reportChange(group);
				log.message("groups.sig: the significance of group "
				+group.name()
				+" ("+group.getTableName()+") "
				+"was changed from "
				+groupreference.asGroup().getSignificance()
				+" to "
				+group.getSignificance()
				);
			}
		}

		// Kept for analyze, which creates attention cases through d_database.
		d_database = database;
		d_state = state;
	}



	private static int max(int value1, int value2) {
		return value1 > value2 ? value1 : value2;
	}



	/**
	 * Returns the larger of the dimension's significance and the running value.
	 */
	private static int significance(Reference dimension, int significance) {
		int dimensionsignificance = dimension.asDimension().getSignificance();
		return max(dimensionsignificance, significance);
	}



	/**
	 * Starts at 0 and takes the maximum over the seven dimensions. For example, dimension values
	 * 3, 7 and 0 give 7, and negative values can never bring the result below 0.
	 */
	private int computeSignificance(GemTable.Event event) {
		int significance = 0;
		significance = significance(event.eventtype(),		significance);
		significance = significance(event.period(),			significance);
		significance = significance(event.source(),			significance);
		significance = significance(event.object(),			significance);
		significance = significance(event.platform(),		significance);
		significance = significance(event.origin(),			significance);
		significance = significance(event.target(),			significance);
		return significance;
	}



	public void analyze(EventInfo event) {
		int significance = computeSignificance(event.getEvent());
		// Stays true until a policy rule matches; the loop ends at the first match.
		boolean policyexception = true;
		// PHASE1: policy
		for (int i = 0; i < d_policyRuleTable.size() && policyexception; i++) {
			EsaRule rule = (EsaRule)d_policyRuleTable.get(i);
			policyexception = !rule.match(event);
		}
		event.setPolicyException(policyexception);

		// An event that matches a policy rule gets a reduced significance
		if (!policyexception) {
			// Integer truncation: a significance of 57 becomes 5, and 9 becomes 0.
			significance = ((int)((double)significance/(double)10));
		}

		// PHASE2: attention
		boolean attention = false;
		boolean first = true;
		int severity = 0;
		// Every attention rule is checked. Only the first match, which has the highest severity
		// because of the table order, creates an AttentionCase, sets the severity and can raise
		// the significance. Every matching rule with a non-null id adds its id.
		for (int index = 0; index < d_attentionRuleTable.size(); index++) {
			EsaRule attentionRule = (EsaRule) d_attentionRuleTable.get(index);
			attention = attentionRule.match(event);
			if (attention) {
				if (first) {
					d_database.create(
						new GemMeta.AttentionCase(
							event.getEvent(),
							new Reference(attentionRule.getRuleIndex())
						)
					);
					severity = attentionRule.getSeverity();
					event.setAttentionSeverity(severity);
					// For example, a reduced significance of 5 and a severity of 8 give 8.
					significance = severity > significance ? severity : significance;
					first = false;
				}
				if (attentionRule.getId() != null) {
					event.addBrokenRuleId(attentionRule.getId());
				}
			}
		}
		// True exactly when at least one attention rule matched.
		event.setAttentionCase(!first);
		// The second value is 1 when no policy rule matched, and 0 otherwise.
		event.getEvent().setMetaData(significance, policyexception ? 1 : 0);
	}
}
