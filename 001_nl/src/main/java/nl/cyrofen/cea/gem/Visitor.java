/*
 * Declares a visitor with one visit overload for each Gem model type, from GemDb down to GemBlock;
 * any visit may abort the walk by throwing GemException.
 */
package nl.cyrofen.cea.gem;

public interface Visitor {

	/**
	 * Java picks the overload from the argument's compile-time type, not its runtime class.
	 */
	public abstract void visit(GemDb db) throws GemException;

	public abstract void visit(GemTable table) throws GemException;

	public abstract void visit(GemColumn column) throws GemException;

	public abstract void visit(GemIndex index) throws GemException;

	public abstract void visit(GemView view) throws GemException;

	public abstract void visit(GemProcedure procedure) throws GemException;

	public abstract void visit(GemParameter parameter) throws GemException;

	public abstract void visit(GemRecord record) throws GemException;

	public abstract void visit(GemBlock block) throws GemException;
}
