package nl.cyrofen.cea.gensub.generating.model;

import java.io.Serializable;

/**
 * A reference being an index into a collection used as value of certain properties.
 */
public class Reference implements Serializable {

	/**
	 * Construct a Reference by index.
	 * 
	 * @param ix	index by which a GemItem is referred.
	 */
	public Reference(long ix) {
		// The referred item stays null until setItem is called; only the index is known.
		d_ix = ix;
	}

	/**
	 * Construct a Reference to given item.
	 * 
	 * @param item	GemItem that the current Reference is referring to.
	 */
	public Reference(GemItem item) {
		d_item = item;
		// The index is copied once; a later change to the item's index is not picked up unless
		// setItem is called again.
		d_ix = d_item.getIndex();
	}

	/**
	 * Set the GemItem that the current Reference is referring to.
	 * 
	 * @param item	GemItem that the current Reference is referring to.
	 */
	public void setItem(GemItem item) {
		// Passing null clears the item but keeps the previous index, so equality and hashing are
		// unchanged.
		d_item = item;
		if (item != null) {
			d_ix = d_item.getIndex();
		}
	}
	
	/**
	 * The index of the current Reference as a String.
	 * 
	 * @return index of the Reference.
	 */
	public String toString() {
		return String.valueOf(d_ix);
	}

	/**
	 * Get the index by which the current Reference is referring to a certain GemItem.
	 * 
	 * @return index by which the current Reference is referring to a certain GemItem.
	 */
	public long getIndex() {
		return d_ix;
	}

	/**
	 * Get the hashcode identifying the current Reference.
	 * 
	 * @return hash code identifying the current Reference.
	 */
	public int hashCode() {
		// Hash and equality both use only the index, so two References to different item objects
		// with the same index are equal.
		return new Long(d_ix).hashCode();
	}

	/**
	 * Boolean value indicating whether the current Reference is referring to the same GemItem as object o.
	 * 
	 * @return True if objects is a Reference and refers to the same GemItem as the current Reference, False otherwise.
	 */
	public boolean equals(Object o) {
		if ((o == null) || !(o instanceof Reference)) {
			return false;
		} else {
			Reference other = (Reference) o;
			// The item is not compared; references built by index alone equal those built from an
			// item with that index.
			return d_ix == other.d_ix;
		}
	}

	/**
	 * Get the GemItem that the current Reference refers to.
	 * 
	 * @return GemItem that the current Reference is referring to.
	 */
	public GemItem getItem() {
		return d_item;
	}

	/**
	 * Get the GemItem that the current Reference refers to cast to GemDimension.
	 * 
	 * @return GemItem that the current Reference is referring to.
	 */
	public GemDimension asDimension() {
		// Each as... accessor returns null when no item is set and throws ClassCastException when
		// the item is of another type.
		return (GemDimension) getItem();
	}

	/**
	 * Get the GemItem that the current Reference refers to cast to EventType.
	 * 
	 * @return GemItem that the current Reference is referring to.
	 */
	public GemDimension.EventType asEventType() {
		return (GemDimension.EventType) getItem();
	}

	/**
	 * Get the GemItem that the current Reference refers to cast to ObjectType.
	 * 
	 * @return GemItem that the current Reference is referring to.
	 */
	public GemTable.ObjectType asObjectType() {
		return (GemTable.ObjectType) getItem();
	}
	
	/**
	 * Get the GemItem that the current Reference refers to cast to PlatformType.
	 * 
	 * @return GemItem that the current Reference is referring to.
	 */
	public GemTable.PlatformType asPlatformType() {
		return (GemTable.PlatformType) getItem();
	}
	
	/**
	 * Get the GemItem that the current Reference refers to cast to GemTable.SuccessClass
	 * 
	 * @return GemItem that the current Reference is referring to.
	 */
	public GemTable.SuccessClass asSuccessClass() {
		return (GemTable.SuccessClass) getItem();
	}
	
	/**
	 * Get the GemItem that the current Reference refers to cast to Period.
	 * 
	 * @return GemItem that the current Reference is referring to.
	 */
	public GemDimension.Period asPeriod() {
		return (GemDimension.Period) getItem();
	}

	/**
	 * Get the GemItem that the current Reference refers to cast to Platform.
	 * 
	 * @return GemItem that the current Reference is referring to.
	 */
	public GemDimension.Platform asPlatform() {
		return (GemDimension.Platform) getItem();
	}

	/**
	 * Get the GemItem that the current Reference refers to cast to Origin.
	 * 
	 * @return GemItem that the current Reference is referring to.
	 */
	public GemDimension.Origin asOrigin() {
		return (GemDimension.Origin) getItem();
	}

	/**
	 * Get the GemItem that the current Reference refers to cast to Target.
	 * 
	 * @return GemItem that the current Reference is referring to.
	 */
	public GemDimension.Target asTarget() {
		return (GemDimension.Target) getItem();
	}

	/**
	 * Get the GemItem that the current Reference refers to cast to Source.
	 * 
	 * @return GemItem that the current Reference is referring to.
	 */
	public GemDimension.Source asSource() {
		return (GemDimension.Source) getItem();
	}

	/**
	 * Get the GemItem that the current Reference refers to cast to Object.
	 * 
	 * @return GemItem that the current Reference is referring to.
	 */
	public GemDimension.Object asObject() {
		return (GemDimension.Object) getItem();
	}
	
	/**
	 * Get the GemItem that the current Reference refers to cast to Event.
	 * 
	 * @return GemItem that the current Reference is referring to.
	 */
	public GemTable.Event asEvent() {
		return (GemTable.Event) getItem();
	}

	/**
	 * Get the GemItem that the current Reference refers to cast to Stream.
	 * 
	 * @return GemItem that the current Reference is referring to.
	 */
	public GemTable.Stream asStream() {
		return (GemTable.Stream) getItem();
	}

	/**
	 * Get the GemItem that the current Reference refers to cast to Group.
	 * 
	 * @return GemItem that the current Reference is referring to.
	 */
	public GemGroup asGroup() {
		return (GemGroup) getItem();
	}

	/**
	 * Get the GemItem that the current Reference refers to cast to TimeZone.
	 * 
	 * @return GemItem that the current Reference is referring to.
	 */
	public GemTable.TimeZone asTimeZone() {
		return (GemTable.TimeZone) getItem();
	}

	public GemTable.Aspect asAspect() {
		return (GemTable.Aspect) getItem();
	}

	/**
	 * Defaults to 0 until set, so an unset reference compares equal to one with index 0.
	 */
	protected long d_ix = 0;

	protected GemItem d_item = null;
}
