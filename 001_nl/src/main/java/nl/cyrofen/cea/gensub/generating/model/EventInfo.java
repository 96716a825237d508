/*
 * Wraps one GemTable.Event together with what is found out about it. The getters read the event's
 * parts, and the setters keep findings in this object only; addEventDetail is the one method that
 * changes the event itself. getGroups and toString read the groups already attached to each
 * dimension, so they show groups only once those collections are filled.
 */
package nl.cyrofen.cea.gensub.generating.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * EventInfo
 * A finished event as the event analyzers see it: the event with its dimensions and their groups,
 * plus what the analyzers find out about it (policy exception, attention case and severity, the
 * broken rules, the alert measure).
 */
public class EventInfo
{
  private final GemTable.Event d_event;
  private GemDbStateIF d_state = null;
  private boolean d_policyexception = false;
  private boolean d_attentioncase = false;
  /**
   * Stays 0 until set, and toString prints it even when there is no attention case.
   */
  private int d_attentionseverity = 0;
  private int d_alertmeasure = 0;
  /**
   * Ids are kept in the order added, duplicates included. getBrokenRuleIds hands out this list
   * itself, so changes a caller makes show up here.
   */
  private final Collection d_brokenruleids = new ArrayList();

  public EventInfo(GemTable.Event event)
  {
    d_event = event;
  }

  public void setEventState(GemDbStateIF state)
  {
    d_state = state;
  }

  public GemTable.Event getEvent()
  {
    return d_event;
  }

  /**
   * The groups of each dimension, indexed by GemMeta.EVENT_GROUP ... GemMeta.TARGET_GROUP.
   */
  public Collection[] getGroups()
  {
    // Builds a new array on each call, but its elements are the dimensions' own group collections,
    // not copies. The order must match the GemMeta group constants that toString uses as indexes.
    return new Collection[]{
      d_event.eventtype().asDimension().getGroups(),
      d_event.period().asDimension().getGroups(),
      d_event.source().asDimension().getGroups(),
      d_event.object().asDimension().getGroups(),
      d_event.platform().asDimension().getGroups(),
      d_event.origin().asDimension().getGroups(),
      d_event.target().asDimension().getGroups()};
  }

  public void setPolicyException(boolean policyexception)
  {
    d_policyexception = policyexception;
  }

  public boolean isPolicyException()
  {
    return d_policyexception;
  }

  public void setAttentionCase(boolean attentioncase)
  {
    d_attentioncase = attentioncase;
  }

  public boolean isAttentionCase()
  {
    return d_attentioncase;
  }

  public void setAttentionSeverity(int severity)
  {
    d_attentionseverity = severity;
  }

  public int getAttentionSeverity()
  {
    return d_attentionseverity;
  }

  public void addBrokenRuleId(String id)
  {
    d_brokenruleids.add(id);
  }

  public Collection getBrokenRuleIds()
  {
    return d_brokenruleids;
  }

  /**
   * @return measure, so the caller can pass it on
   */
  public int setAlertMeasure(int measure)
  {
    d_alertmeasure = measure;
    return measure;
  }

  public int getAlertMeasure()
  {
    return d_alertmeasure;
  }

  /**
   * Adds a detail to the event; it is written with the event's other details.
   */
  public void addEventDetail(String name, java.lang.Object value)
  {
    // GeneratingImpl reads the details after the state's finishEvent, so a detail added then is
    // still written: a Date value as a time detail, any other value as text via String.valueOf.
    d_event.addDetail(name, value);
  }

  public int getEventCount()
  {
    return d_event.eventcount();
  }

  public Date getTime()
  {
    return d_event.timestamp();
  }

  public GemDimension.EventType getEventType()
  {
    return d_event.eventtype().asEventType();
  }

  public GemDimension.Source getSource()
  {
    return d_event.source().asSource();
  }

  public GemDimension.Object getObject()
  {
    return d_event.object().asObject();
  }

  public GemDimension.Platform getPlatform()
  {
    return d_event.platform().asPlatform();
  }

  public GemDimension.Origin getOrigin()
  {
    return d_event.origin().asOrigin();
  }

  public GemDimension.Target getTarget()
  {
    return d_event.target().asTarget();
  }

  /**
   * One line per part, used as the text of alert messages.
   */
  public String toString()
  {
    // Fetched once, so all seven group lines come from the same array. The Period line shows only
    // groups, because no period fields are read here.
    Collection[] groups = getGroups();
    return new StringBuffer()
      .append("Event ").append(d_event.getIndex())
      .append(" at ").append(getTime())
      .append(" (count ").append(getEventCount()).append(")\n")
      .append("Event: ").append(getEventType().mainclass()).append(" / ")
      .append(getEventType().eventclass()).append(' ').append(groups[GemMeta.EVENT_GROUP]).append('\n')
      .append("Source: ").append(getSource().logonname()).append(" (")
      .append(getSource().realname()).append(") ").append(groups[GemMeta.SOURCE_GROUP]).append('\n')
      .append("Object: ").append(getObject().path()).append('/')
      .append(getObject().name()).append(' ').append(groups[GemMeta.OBJECT_GROUP]).append('\n')
      .append("Platform: ").append(getPlatform().name()).append(' ').append(groups[GemMeta.PLATFORM_GROUP]).append('\n')
      .append("Origin: ").append(getOrigin().name()).append(' ').append(groups[GemMeta.ORIGIN_GROUP]).append('\n')
      .append("Target: ").append(getTarget().name()).append(' ').append(groups[GemMeta.TARGET_GROUP]).append('\n')
      .append("Period: ").append(groups[GemMeta.PERIOD_GROUP]).append('\n')
      .append("Significance: ").append(d_event.significance())
      .append(", policy exception: ").append(d_policyexception)
      .append(", attention: ").append(d_attentioncase)
      .append(" (severity ").append(d_attentionseverity).append(")")
      .append(", broken rules: ").append(d_brokenruleids)
      .toString();
  }
}
