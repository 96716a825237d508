/*
 * Declares a double-dispatch visitor over the grouping tree: each node's accept calls the visit
 * overload for its own type. Null ignores every node, routing Group and Epriseuser to its Target
 * visit. Abstract descends into each node's children, so subclasses override only the node types
 * they care about and call super to keep walking.
 */
package nl.cyrofen.cea.gensub.generating.grouping;

public
interface GroupingVisitor
{
	/**
	 * Shared visitor that does nothing, for callers that need a visitor but no work done.
	 */
	public static final GroupingVisitor	NULL = new Null();

	void	visit(Rule x);
	void	visit(RuleSet x);
	void	visit(Target x);
	void	visit(AspectTarget t);
	void	visit(Group x);
	void	visit(Epriseuser x);
	void	visit(Section x);
	void	visit(GroupingImpl x);
//==============================================================================
	class Null implements GroupingVisitor
	{
		public void	visit(Rule x)
		{
			// nop
		}
//==============================================================================
		public void	visit(RuleSet x)
		{
			//nop

		}
//==============================================================================
		public void	visit(Target x)
		{
			//nop

		}
//==============================================================================
		public void	visit(AspectTarget t)
		{
			//nop
		}
//==============================================================================
		public void	visit(Group x)
		{
			// The cast selects the Target overload, so a subclass of Null that overrides
			// visit(Target) also receives Group and Epriseuser nodes.
			visit((Target)x); 
		}
//==============================================================================
		public void	visit(Epriseuser x)
		{
			visit((Target)x);
		}
//==============================================================================
		public void	visit(Section x)
		{
			// nop
		}
		public void visit(GroupingImpl g)
		{
			// nop
		}
	}
//==============================================================================
	/** Provides simple translations so you don't have to implement
	 * all methods of this interface.
	 */
	abstract
	class Abstract implements GroupingVisitor
	{
		/**
		 * Rules are treated as leaves with no descent; a visitor that needs rule data overrides
		 * this, as GroupingInfoTable does.
		 */
		public void	visit(Rule x)
		{
			// nop
		}
//==============================================================================
		public void	visit(RuleSet x)
		{
			x.visitChildren(this);
		}
//==============================================================================
		public void	visit(Target x)
		{
			x.visitChildren(this);
		}
//==============================================================================
		public void	visit(AspectTarget x)
		{
			x.visitChildren(this);
		}
//==============================================================================
		public void	visit(Group x)
		{
			x.visitChildren(this);
		}
//==============================================================================
		public void	visit(Epriseuser x)
		{
			x.visitChildren(this);
		}
//==============================================================================
		public void	visit(Section x)
		{
			x.visitChildren(this);
		}
//==============================================================================
		public void	visit(GroupingImpl g)
		{
			// Walks the top-level sections in child order, which GroupingImpl keeps sorted by its
			// section comparator.
			g.visitChildren(this);                     
		}

	}
}
