package nl.cyrofen.cea.gensub.generating.grouping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nl.cyrofen.cea.gensub.generating.model.AbstractGemItemService;

/**
 * Shared code and features for entire grouping tree
 */
public
abstract
class GroupingNode
extends AbstractGemItemService
{
	protected List d_children = new ArrayList(1);
//==============================================================================
	/** Removes child from model
	 * @return either the original array index in ArrayList.indexOf convention
	 * (0-based) or -1 if this item wasn't in the list
	 */
	protected int removeChild(GroupingNode n)
	{
		int index = d_children.indexOf(n);
		// Removes only the first equal occurrence, the same one indexOf reported.
		d_children.remove(n);
		return index;
	}
//==============================================================================
	/** Swaps the child at index with the one before it
	*/
	protected void promoteChild(int index)
	{
		// Index 0 or an index out of range is ignored.
		if ((index > 0) && (index < d_children.size()))
		{
			Object child = d_children.get(index-1);
			Object promotee = d_children.get(index);
			d_children.set(index-1, promotee);
			d_children.set(index, child);
		}
	}

	/**
	 * Add a single child in the hierarchy grouping tree
	 *
	 * @param index the position of the child
	 * @param n the groupingnode
	 */
	public void add(int index, GroupingNode n)
	{
		// Throws IndexOutOfBoundsException when index is above the child count.
		d_children.add(index, n);
	}
//==============================================================================
	public void add(GroupingNode n)
	{
		d_children.add(n);
	}
//==============================================================================
	public Iterator iterator()
	{
		return d_children.iterator();
	}
//==============================================================================
	public void visitChildren(GroupingVisitor v)
	{
		// getChildCount is read on each pass, so children added during a visit are also visited.
		for(int i=0; i < getChildCount(); ++i)
		{
			getChildAt(i).accept(v);
		}
	}
//==============================================================================
	public GroupingNode getChildAt(int index)
	{
		return (GroupingNode)d_children.get(index);
	}
//==============================================================================
	public int getChildCount()
	{
		return d_children.size();
	}
//==============================================================================
	public int getIndex(GroupingNode child)
	{
		return d_children.indexOf(child);
	}
//==============================================================================
	public abstract	
	void	accept(GroupingVisitor v);
}
