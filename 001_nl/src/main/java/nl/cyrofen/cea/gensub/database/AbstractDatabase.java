package nl.cyrofen.cea.gensub.database;

import java.util.Date;

import nl.cyrofen.cea.gensub.generating.model.AbstractGemItemService;
import nl.cyrofen.cea.gensub.generating.model.GemDimension;
import nl.cyrofen.cea.gensub.generating.model.GemField;
import nl.cyrofen.cea.gensub.generating.model.GemGroup;
import nl.cyrofen.cea.gensub.generating.model.GemMember;
import nl.cyrofen.cea.gensub.generating.model.GemMeta;
import nl.cyrofen.cea.gensub.generating.model.GemTable;

/**
 * Writes each GemItem as one row of fields (textField, numericField, dateField, then
 * noMoreFields); the subclass decides what a field and a row become (a bcp line, an insert).
 * <p>
 * The fields of each GEM table, in the order they are written. This is the column order of the
 * table in the GEM database (bcp files and loader control files are positional, and
 * GemDbStateService reads "select *" results by position), so the GEM model must declare the
 * columns in this order. N = number, T = text, D = timestamp.
 * <pre>
 * gem_stream                 streamix N, description T, firsteventix N
 * gem_chunk                  chunkix N, chunkname T, chunkstart D, chunkend D
 * gem_chunkmember            eventix N, chunkix N, sublog N, entry N
 * gem_event                  eventix N, eventtimestamp D, streamix N, periodix N, objectix N,
 *                            eventtypeix N, sourceix N, platformix N, targetix N, originix N,
 *                            severity N (significance), failure N, notpolicy N (policy exception),
 *                            eventcount N
 * gem_successclass           successclassix N, successclass T
 * gem_aspect                 aspectix N, name T, value T
 * gem_objecttype             objecttypeix N, objecttype T
 * gem_platformtype           platformtypeix N, platformtypename T
 * gem_timezone               timezoneix N, timezonename T, timezonename_dst T, daylightsaving N (0/1),
 *                            timezoneoffset N
 * gem_timedetail             timeaspectix N, name T, value D
 * gem_timedetailmember       eventix N, timeaspectix N
 * gem_eventdetail            eventaspectix N, name T, value T
 * gem_eventdetailmember      eventix N, eventaspectix N
 * gem_eventtype              eventtypeix N, eventclass T, eventmainclass T, successclassix N
 * gem_period                 periodix N, periodtimestamp D, timezoneix N
 * gem_source                 sourceix N, logonname T, realname T
 * gem_platform               platformix N, platformname T, platformtypeix N
 * gem_origin                 originix N, originname T, platformtypeix N
 * gem_target                 targetix N, targetname T, platformtypeix N
 * gem_object                 objectix N, objecttypeix N, objectpath T, objectname T
 * gem_&lt;x&gt;group              &lt;x&gt;groupix N, &lt;x&gt;groupname T, &lt;x&gt;groupsignificance N
 *                            (x: eventtype, period, source, object, platform, origin, target)
 * gem_&lt;x&gt;member             &lt;x&gt;ix N, &lt;x&gt;groupix N   (x as above)
 * gem_&lt;x&gt;aspectmember       &lt;x&gt;ix N, aspectix N     (x as above)
 * gem_auditattention         ruleix N, eventtypegroupix N, periodgroupix N, sourcegroupix N,
 *                            objectgroupix N, platformgroupix N, origingroupix N, targetgroupix N,
 *                            severity N, id T, description T, hidden N (0/1)
 * gem_auditpolicy            eventtypegroupix N, periodgroupix N, sourcegroupix N, objectgroupix N,
 *                            platformgroupix N, origingroupix N, targetgroupix N, description T
 * gem_attention              eventix N, ruleix N
 * gem_property               name T, value T
 * </pre>
 * Text columns carry the names of the items' GemFields, which the string fixer looks up.
 */
public abstract class AbstractDatabase extends AbstractGemItemService
{
  /**
   * Each row is written field by field. The calls must come in the column order listed above.
   */
  public abstract void textField(Object text);

  public abstract void numericField(Object number);

  public abstract void dateField(Date date);

  public abstract void noMoreFields();

  public abstract String formatDate(Date date);

  /**
   * The text of a field: "" for null, line breaks become spaces.
   */
  public String cleanUp(Object value)
  {
    // A null value gives "" rather than the "null" that String.valueOf would give.
    if (value == null)
    {
      return "";
    }
    // CR and LF become spaces so a value cannot break a row across lines. Other characters are
    // left to the subclass.
    return String.valueOf(value).replace('\r', ' ').replace('\n', ' ');
  }

  /**
   * Both are hooks with no action here. By default nothing happens after an event and nothing is
   * committed.
   */
  public void finishEvent()
  {
  }

  public boolean considerCommit()
  {
    return false;
  }

  /**
   * Writes the key fields and then the value fields of a table.
   */
  void fields(GemTable table)
  {
    // Key fields come before value fields; this must match the column order of the table.
    fields(table.getKeyFields());
    fields(table.getValueFields());
  }

  private void fields(GemField[] fields)
  {
    // A null array writes no fields, but a null element throws a NullPointerException.
    for (int index = 0; fields != null && index < fields.length; index++)
    {
      // Only NUMBER fields are written as numbers; every other type is written as text.
      if (fields[index].type() == GemField.NUMBER)
      {
        numericField(fields[index].value());
      }
      else
      {
        textField(fields[index].value());
      }
    }
  }

  private void flag(boolean value)
  {
    // Booleans go out as the numbers 1 and 0, for the 0/1 columns daylightsaving and hidden.
    numericField(value ? "1" : "0");
  }

  /**
   * Any other table: its key fields, then its value fields.
   */
  public void handleTable(GemTable table)
  {
    fields(table);
    noMoreFields();
  }

  public void handleGroup(GemGroup group)
  {
    fields(group);
    noMoreFields();
  }

  /**
   * Members, detail members and aspect members: the dimension (or event), then the group (or
   * detail, or aspect).
   */
  public void handleMember(GemMember member)
  {
    // The dimension or event index comes first, then the group, detail or aspect index, as the
    // member columns require.
    numericField(String.valueOf(member.dimension().getIndex()));
    numericField(String.valueOf(member.group().getIndex()));
    noMoreFields();
  }

  public void handle(GemTable.Stream stream)
  {
    numericField(String.valueOf(stream.getIndex()));
    textField(stream.description());
    numericField(String.valueOf(stream.firstevent().getIndex()));
    noMoreFields();
  }

  public void handle(GemTable.Chunk chunk)
  {
    numericField(String.valueOf(chunk.getIndex()));
    textField(chunk.name());
    dateField(chunk.start());
    dateField(chunk.end());
    noMoreFields();
  }

  public void handle(GemTable.ChunkMember member)
  {
    numericField(String.valueOf(member.event().getIndex()));
    numericField(String.valueOf(member.chunk().getIndex()));
    numericField(String.valueOf(member.sublog()));
    numericField(String.valueOf(member.entry()));
    noMoreFields();
  }

  public void handle(GemTable.Event event)
  {
    // Fourteen fields in gem_event order. significance fills severity, and exception fills
    // notpolicy.
    numericField(String.valueOf(event.getIndex()));
    dateField(event.timestamp());
    numericField(String.valueOf(event.stream().getIndex()));
    numericField(String.valueOf(event.period().getIndex()));
    numericField(String.valueOf(event.object().getIndex()));
    numericField(String.valueOf(event.eventtype().getIndex()));
    numericField(String.valueOf(event.source().getIndex()));
    numericField(String.valueOf(event.platform().getIndex()));
    numericField(String.valueOf(event.target().getIndex()));
    numericField(String.valueOf(event.origin().getIndex()));
    numericField(String.valueOf(event.significance()));
    numericField(String.valueOf(event.failure()));
    numericField(String.valueOf(event.exception()));
    numericField(String.valueOf(event.eventcount()));
    noMoreFields();
  }

  public void handle(GemTable.SuccessClass successclass)
  {
    fields(successclass);
    noMoreFields();
  }

  public void handle(GemTable.Aspect aspect)
  {
    fields(aspect);
    noMoreFields();
  }

  public void handle(GemTable.ObjectType type)
  {
    fields(type);
    noMoreFields();
  }

  public void handle(GemTable.PlatformType type)
  {
    fields(type);
    noMoreFields();
  }

  /**
   * The daylightsaving flag sits between the two names and the offset.
   */
  public void handle(GemTable.TimeZone timezone)
  {
    numericField(String.valueOf(timezone.getIndex()));
    textField(timezone.name());
    textField(timezone.dstname());
    flag(timezone.daylightsaving());
    numericField(String.valueOf(timezone.offset()));
    noMoreFields();
  }

  public void handle(GemTable.TimeDetail detail)
  {
    numericField(String.valueOf(detail.getIndex()));
    textField(detail.name());
    dateField(detail.value());
    noMoreFields();
  }

  public void handle(GemTable.EventDetail detail)
  {
    fields(detail);
    noMoreFields();
  }

  public void handle(GemDimension.EventType eventtype)
  {
    numericField(String.valueOf(eventtype.getIndex()));
    textField(eventtype.eventclass());
    textField(eventtype.mainclass());
    numericField(String.valueOf(eventtype.successclass().getIndex()));
    noMoreFields();
  }

  public void handle(GemDimension.Period period)
  {
    numericField(String.valueOf(period.getIndex()));
    dateField(period.timestamp());
    numericField(String.valueOf(period.timezone().getIndex()));
    noMoreFields();
  }

  public void handle(GemDimension.Source source)
  {
    fields(source);
    noMoreFields();
  }

  /**
   * Also writes origins and targets, which are platforms.
   */
  public void handle(GemDimension.Platform platform)
  {
    // Origins and targets share this shape: index, name, platform type index.
    numericField(String.valueOf(platform.getIndex()));
    textField(platform.name());
    numericField(String.valueOf(platform.type().getIndex()));
    noMoreFields();
  }

  public void handle(GemDimension.Object object)
  {
    // Unlike the other dimensions, the type index comes before the texts, as in gem_object.
    numericField(String.valueOf(object.getIndex()));
    numericField(String.valueOf(object.type().getIndex()));
    textField(object.path());
    textField(object.name());
    noMoreFields();
  }

  public void handle(GemMeta.AttentionRule rule)
  {
    numericField(String.valueOf(rule.ruleindex()));
    // The seven group indexes come in the order of rule.groups(). That order must be eventtype,
    // period, source, object, platform, origin, target to fill the right columns.
    groups(rule);
    numericField(String.valueOf(rule.severity()));
    textField(rule.id());
    textField(rule.description());
    flag(rule.hidden());
    noMoreFields();
  }

  public void handle(GemMeta.PolicyRule rule)
  {
    // No ruleix and no severity; a policy row starts directly with the group indexes.
    groups(rule);
    textField(rule.description());
    noMoreFields();
  }

  /**
   * handle(PolicyRule) passes a PolicyRule here, so PolicyRule must be assignable to
   * AttentionRule.
   */
  private void groups(GemMeta.AttentionRule rule)
  {
    for (int index = 0; index < rule.groups().length; index++)
    {
      numericField(String.valueOf(rule.groups()[index].getIndex()));
    }
  }

  public void handle(GemMeta.AttentionCase attention)
  {
    numericField(String.valueOf(attention.event().getIndex()));
    numericField(String.valueOf(attention.ruleindex().getIndex()));
    noMoreFields();
  }

  public void handle(GemMeta.Property property)
  {
    // Both name and value are written as text.
    textField(property.name());
    textField(property.value());
    noMoreFields();
  }
}
