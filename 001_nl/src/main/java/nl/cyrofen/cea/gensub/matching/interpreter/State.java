/*
 * Tracks the incarnations currently in one state of a matching cycle, along with that state's
 * triggers, which combine buffered platform events into candidate sets. Each Trigger keeps one
 * bounded Slot of recent events per slot name. Callers call startSlotEvaluation with a new event,
 * then nextSlotEvaluation until it returns false or a combination matches, then endSlotEvaluation.
 * A matching combination consumes its events from the slots and becomes the last trigger, whose
 * events getTriggerEvents exposes.
 */
package nl.cyrofen.cea.gensub.matching.interpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.matching.syntax.SlotNode;
import nl.cyrofen.cea.gensub.matching.syntax.StateNode;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxNode;

/**
 * contains the current set of incarnations of a state.<p>
 *
 */
public class State implements Comparable{

    /**
     * Orders states whose node is first ahead of all others, then by node name. It returns 0 only
     * for the same object, since State does not override equals.
     */
    public int compareTo(Object o) {
         if (this.equals(o)) return 0;
         if (d_node.isFirst() && !((State)o).d_node.isFirst()) return -1;
         if (!d_node.isFirst() && ((State)o).d_node.isFirst()) return 1;
         return (this.d_node.getName()).compareTo(((State)o).d_node.getName());
     } // compareTo


    protected StateNode  d_node;
    private Collection d_incarnations;
    private int        d_index;

    private boolean d_istriggered;
    private boolean d_hastriggerbeentested;

    public State(StateNode sn, int index) {
        d_node = sn;
        d_istriggered = false;
        d_hastriggerbeentested = false;
        d_incarnations = new HashSet();
        d_index = index;
    } //State

    public final int getIndex() {
        return d_index;
    } //getIndex

    public boolean isTriggered() {
        return d_istriggered;
    } //isTriggered

    public void setTriggered(boolean istriggered) {
        // Setting the flag also records that the trigger was tested; clearTriggerState and clear
        // undo both.
        d_hastriggerbeentested = true;
        d_istriggered = istriggered;
    } //setTriggered

    public void clearTriggerState() {
        d_hastriggerbeentested = false;
        d_istriggered = false;
    } //clearTriggerState

    public boolean hasTriggerBeenTested() {
        return d_hastriggerbeentested;
    } //hasTriggerBeenTested

    public void add(Incarnation i) {
        d_incarnations.add(i);
    } //add

    public void remove(Incarnation i) {
        d_incarnations.remove(i);
    } //remove

    public StateNode getNode() {
        return d_node;
    } //getNode

    public Iterator iterator() {
        // Iterates a copy, so callers can add or remove incarnations while walking the set.
        Collection copy = new HashSet(d_incarnations);
        return copy.iterator();
    } //iterator

    public Incarnation newIncarnation(int statecount) {
        Incarnation i = new Incarnation(statecount);
        d_incarnations.add(i);
        return i;
    } //newIncarnation

    public void clear() {
        d_incarnations.clear();
        d_istriggered = false;
        d_hastriggerbeentested = false;
    } //clear

     public boolean isEmpty() {
        return d_incarnations.isEmpty();
    } //isEmpty

    public String getName() {
        return d_node.getName();
    } //getName

    public String toString() {
        return d_node.getName() + ":" + d_incarnations.size();
    } //toString

    static class Slot extends ArrayList {
        private final String d_name;
        private final int d_limit;
        Slot(String name, int limit) {
            d_name = name;
            d_limit = limit;
        } //Slot
        public final String getName() {
            return d_name;
        } //getName
        public boolean add(Object o) {
            // Keeps at most d_limit events by dropping the oldest first: with limit 2 holding [a,
            // b], adding c leaves [b, c].
            if (size() == d_limit) {
                remove(0);
            }
            super.add(o);
            return true;
        } //add
    } //Slot

    List   d_triggers = new ArrayList();

    public void addTrigger(SyntaxNode triggernode) {
        Trigger result = new Trigger();
        // Slot nodes hang to the right of the trigger node and chain downward, one slot per node.
        SlotNode slotnode = (SlotNode) triggernode.getRight();
        while (slotnode != null) {
            result.addSlot(slotnode.getSlotName(), slotnode.getLimit());
            slotnode = (SlotNode) slotnode.getDown();
        }
        d_triggers.add(result);
    } //addTrigger

    /**
     * Starts as an empty trigger, so getTriggerEvents returns an empty map before any trigger has
     * fired.
     */
    Trigger d_lasttrigger = new Trigger();

    public Trigger getTrigger(int index){
        return (Trigger) d_triggers.get(index);
        }

    public Map getTriggerEvents(){
         return d_lasttrigger.getSlottedEvents();
     }

    class Trigger {
        Map  d_slotmap          = new HashMap();
        List d_slotlist         = new ArrayList();
        List d_filledslots      = new ArrayList();
        int[] d_divisor;
        int d_evaluationindex = 0;
        int d_evaluationlimit = 0;
        Slot d_currentslot = null;
        private Map d_slottedevents = new HashMap();

        public void addSlot(String slotname, int limit) {
            Slot list;
            // put always stores the new Slot in the map, but the list records a slot only the
            // first time its name is seen.
            if (d_slotmap.put(slotname,
                              list = new Slot(slotname,
                    limit)) == null) {
                d_slotlist.add(list);
            }
        } //addSlot

        public void startSlotEvaluation(String slotname, PlatformEvent event) {
            d_evaluationindex = 0;
            d_evaluationlimit = 1;
            // add the new event to the right slot
            d_currentslot = (Slot) d_slotmap.get(slotname);
            d_currentslot.add(event);
            // now prepare all slottedevents
            d_slottedevents.clear();
            d_slottedevents.put(slotname,event); // because this is the current slot
            // calculate the limit for all slots and check for empty slots
            d_filledslots.clear();
            for (int index = 0; index < d_slotlist.size(); index++) {
                Slot slot = (Slot) d_slotlist.get(index);
                // because the slotmap contains all slots we need to reset the positions of the slots
                if (slot.isEmpty()) d_slottedevents.put(slot.getName(), null);
                else if (slot != d_currentslot) {
                    d_filledslots.add(slot);
                }
            } //for
            // Treats the filled slots as digits of a mixed-radix counter. With filled slots of
            // sizes 2 and 3, d_divisor is [1, 2] and the limit is 6, one per combination. With no
            // filled slots the limit stays 1, giving a single evaluation of the new event alone.
            d_divisor = new int[d_filledslots.size()];
            if (d_filledslots.size() > 0) {
                d_divisor[0] = 1;
                d_evaluationlimit = ( (Slot) d_filledslots.get(0)).size();
                for (int index = 1; index < d_filledslots.size(); index++) {
                    Slot slot = (Slot) d_filledslots.get(index - 1);
                    d_divisor[index] = d_divisor[index - 1] * slot.size();
                    d_evaluationlimit *= ( (Slot) d_filledslots.get(index)).size();
                }
            }
        } //startSlotEvaluation

        public boolean nextSlotEvaluation() {
            if (d_evaluationindex < d_evaluationlimit) {
                // use an array of indexes to calculate all variations for the slot
                for (int index = 0; index < d_divisor.length; index++) {
                    Slot slot = (Slot) d_filledslots.get(index);
                    // Picks this slot's digit of the counter: index 5 with divisors [1, 2] and
                    // sizes 2 and 3 selects positions 1 and 2.
                    PlatformEvent event = (PlatformEvent) slot.get( (d_evaluationindex /
                            d_divisor[index]) %
                            slot.size());
                    // put this exact event to the right slot position
                    this.d_slottedevents.put(slot.getName(), event);
                }
                // increase to investigate next variation
                d_evaluationindex++;
                return true;
            }
            else return false;
        } //nextSlotEvaluation

        public void endSlotEvaluation(boolean triggered) {
            // Without a match, the new event stays buffered for later combinations.
            if (triggered) {
                // The new event is last in its slot, so it is removed first. Stepping the index
                // back recovers the combination nextSlotEvaluation last returned, whose events are
                // then removed from the other slots.
                d_currentslot.remove(d_currentslot.size() - 1);
                d_evaluationindex--;
                // remove the events of the triggering variation from the other slots
                for (int index = 0; index < d_divisor.length; index++) {
                    Slot slot = (Slot) d_filledslots.get(index);
                    slot.remove( (d_evaluationindex / d_divisor[index]) %
                                slot.size());
                }
                // getTriggerEvents now returns this trigger's live map, which is refilled on this
                // trigger's next start.
                State.this.d_lasttrigger = this;
            }
            // Zeroing the limit makes nextSlotEvaluation return false until the next start.
            d_evaluationindex = 0;
            d_evaluationlimit = 0;
        } //endSlotEvaluation

        protected Map getSlottedEvents(){
           return d_slottedevents;
        }

    } //Trigger


} //State
