/*
 * Turns a Throwable into one platform event and runs it through an interpreter built from the
 * fixed GML script below, so a failure is recorded like any other mapped event. The constructor
 * parses the script once. The generator and log sink are then passed on to that interpreter
 * through the chained setters. The event, object and date settings stay in fields and are reused
 * by every later map call until changed. Each map call adds its event and then finishes the
 * interpreter.
 */
package nl.cyrofen.cea.gensub;

import java.io.StringReader;
import java.util.Date;

import nl.cyrofen.cea.gensub.generating.GeneratingIF;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.parser.GMLParser;
import nl.cyrofen.cea.gensub.matching.syntax.RootNode;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxNode;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.util.MainCallException;

public class ExceptionMapper
{
	final static String LF = "\n";

	/**
	 * One state that is both initial and final: fields of the incoming Exception event are copied
	 * into variables, the key declarations drive the platform, origin, target, object, source and
	 * stream lookups, successclass is fixed to Warning, and GetEvent with EventDetailKey (message,
	 * exception type, main call number) produces the event.
	 */
	public static final String GML =
		"key PlatformRefKey(platformtype, platformname)" + LF +
		"key OriginRefKey(platformtype, platformname)" + LF +
		"key TargetRefKey(platformtype, platformname)" + LF +
		"key ObjectRefKey(objecttype, objectpath, objectname)" + LF +
		"key StreamRefKey(description)" + LF +
		"key SourceRefKey(realname, logonname)" + LF +
		"key EventDetailKey(message,exceptiontype,maincallnumber)" + LF +
		"initial final state Exception" + LF +
		" platformname := Exception.platformname" + LF +
		" platformtype := Exception.platformtype" + LF +
		" platform := GetPlatform(PlatformRefKey)" + LF +
		" origin := GetOrigin(PlatformRefKey)" + LF +
		" target := GetTarget(PlatformRefKey)" + LF +
		" objectname := Exception.objectname" + LF +
		" objecttype := Exception.objecttype" + LF +
		" objectpath := Exception.objectpath" + LF +
		" object := GetObject(ObjectRefKey)" + LF +
		" realname := Exception.realname" + LF +
		" logonname := Exception.logonname" + LF +
		" source := GetSource(SourceRefKey)" + LF +
		" description := Exception.description" + LF +
		" stream := GetStream(StreamRefKey)" + LF +
		" eventmainclass := Exception.mainclass" + LF +
		" eventclass := Exception.eventclass" + LF +
		" successclass := \"Warning\"" + LF +
		" chunk := Exception" + LF +
		" eventtimestamp := Exception.platformeventtime" + LF +
		" exceptiontype := Exception.exceptiontype" + LF +
		" message := Exception.message" + LF + 
		" maincallnumber := Exception.maincallnumber" + LF +
		" // and now, finally (drumroll...)" + LF +
		" GetEvent(EventDetailKey)" + LF +
		"endstate" + LF;

	/**
	 * Assigned only when parsing succeeds; otherwise the constructor throws, so every constructed
	 * mapper has an interpreter.
	 */
	Interpreter d_interpreter = null;
	
	public ExceptionMapper()
	{
		GMLParser parser = new GMLParser(new StringReader(GML));
		SyntaxNode rootnode = new RootNode("internal.gml");
		try
		{
			parser.TranslationUnit(rootnode);
			d_interpreter = new Interpreter(rootnode);
		}
		catch (Exception e)
		{
			// Any parse or interpreter-setup exception is rethrown unchecked, so a broken script
			// makes construction itself fail.
			throw new RuntimeException("Failed to create ExceptionMapper:", e);
		}
	}

	GeneratingIF d_generator = null;
	/**
	 * Kept locally and also handed to the interpreter; returns this so calls can be chained.
	 */
	public ExceptionMapper generator(GeneratingIF generator)
	{
		d_generator = generator;
		d_interpreter.setGenerator(generator);
		return this;
	}
	
	
	public ExceptionMapper logSink(LogSink log)
	{
		d_interpreter.setLogSink(log);
		return this;
	}

	/**
	 * These defaults are plain placeholder words, used until event or object is called.
	 */
	String d_mainclass = "mainclass";
	String d_eventclass = "eventclass";
	public ExceptionMapper event(String mainclass, String eventclass)
	{
		d_eventclass = eventclass;
		d_mainclass = mainclass;
		return this;
	}
	
	String d_objecttype = "objecttype";
	String d_objectpath = "objectpath";
	String d_objectname = "objectname";
	public ExceptionMapper object(String objecttype, String objectpath, String objectname)
	{
		d_objecttype = objecttype;
		d_objectname = objectname;
		d_objectpath = objectpath;
		return this;
	}

	private Date d_date = null;
	ExceptionMapper date(Date date)
	{
		d_date = date;
		return this;
	}
	
	public void map(Throwable t)
	{

		// Uses the date set through date(), or the current time when none was set.
		PlatformEvent pe = new PlatformEvent("internal", d_date != null ? d_date : new Date(), 0);
		pe.setProperty("mainclass", d_mainclass);
		pe.setProperty("eventclass", d_eventclass);
		pe.setProperty("objecttype", d_objecttype);
		pe.setProperty("objectname", d_objectname);
		pe.setProperty("objectpath", d_objectpath);
		// Fixed platform and source values feed PlatformRefKey and SourceRefKey in the script.
		pe.setProperty("platformname", "ExtendIT");
		pe.setProperty("platformtype", "ExtendIT");
		pe.setProperty("realname", "ExtendIT");
		pe.setProperty("logonname", "ExtendIT");
		pe.setProperty("description", "exception events");
		pe.setProperty("message", t.getMessage());
		pe.setProperty("exceptiontype", t.getClass().getName());
		// maincallnumber is set only for MainCallException; for other throwables that property is
		// never set.
		if (t instanceof MainCallException)
		{
			MainCallException mce = (MainCallException)t;
			pe.setProperty("maincallnumber", "" + mce.code());
		}
		d_interpreter.addEvent(pe);

		// Finishing right after the single event makes each map call complete on its own.
		d_interpreter.finish();
	}
}
