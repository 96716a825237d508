/*
 * Writes each GemItem as one SQL insert through an Rdbms connection opened in the constructor.
 * create starts the statement with the item's table name and hands this to item.accept. The field
 * methods append comma-terminated values, and noMoreFields closes the statement and executes it.
 * An execution error is recorded rather than thrown, and create throws it once accept returns.
 * Events passing through handle are counted, and init resets that count.
 */
package nl.cyrofen.cea.gensub.database;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import nl.cyrofen.cea.gensub.generating.model.GemItem;
import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.NullLogger;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;
import nl.cyrofen.rdbms.RdbmsFactory;

public class JdbcDatabaseImpl
	    extends AbstractDatabase
	    implements DatabaseService
{
    LogSink d_logsink = new NullLogger() ;

    public void setLogSink(LogSink log) 
    {
	d_logsink = log.getLocalLogSink(CrmCat.getProperties());
    }

    /**
     * Doubles each single quote for a SQL string literal, e.g. it's becomes it''s; the i++ in
     * insert steps onto the shifted original quote, so the loop's increment moves past it without
     * doubling it again.
     */
    public String cleanUp(Object value) {
	StringBuffer sb = new StringBuffer(super.cleanUp(value));
	for (int i = 0; i < sb.length(); i++)
	    if (sb.charAt(i)=='\'') sb.insert(i++, '\'');
	return sb.toString();
    }

    Rdbms d_rdbms;
    private DatabaseException d_exception = null;
    private StringBuffer d_query = new StringBuffer(128);

    /**
     * Every value is followed by a comma, which noMoreFields later trims.
     */
    public void textField(Object text) {
	d_query.append(new StringBuffer().append('\'')
		       .append(cleanUp(text)).append('\'').toString()) ;
	d_query.append(',');
    }
    public void numericField(Object number) {
	d_query.append(number);
	d_query.append(',');
    }
    public void dateField(Date date) {
	d_query.append(formatDate(date));
	d_query.append(',');
    }
    /**
     * E.g. insert into t values ('a',1, becomes insert into t values ('a',1) before it runs; an
     * RdbmsException is kept in d_exception for create to throw.
     */
    public void noMoreFields() {
	// forget last comma from query
	//
	d_query.setLength(d_query.length() - 1);
	d_query.append(")");

	try {
	    d_rdbms.execute(d_query.toString());
	}
	catch (RdbmsException seq) {
	    d_exception = new DatabaseException(exceptionText(
							      "error executing query\n" + d_query,
							      seq));
	}
    }

    public void create(GemItem item)
	throws DatabaseException {

	d_exception = null;	 /* reset exception: errors should appear		    */
	d_query.setLength(0);	 /* reset query								*/
	d_query.append("insert into ");
	d_query.append(item.getTableName());
	d_query.append(" values (");
	item.accept(this);
	if (d_exception != null) {
	    throw d_exception;
	}
    }

    Calendar cal;
    TimeZone tz;
    NumberFormat nf;

    public JdbcDatabaseImpl(String server, String database, String user, String password)
	throws DatabaseException
    {
	super();
	cal = Calendar.getInstance();
	tz  = TimeZone.getTimeZone("GMT");
	// Pads numbers to three digits, e.g. 7 as 007.
	nf = new DecimalFormat("000");
	try {
	    // An RdbmsException is wrapped with its text, and any other exception becomes a generic
	    // DatabaseException.
	    d_rdbms = RdbmsFactory.getRdbms(server);
	    d_rdbms.openConnection(user, password);
	    d_rdbms.changeDatabase(database);
	}
	catch (RdbmsException rdbmsex) {
	    throw new DatabaseException(exceptionText("RDBMS error", rdbmsex));
	}
	catch (Exception e) {
	    throw new DatabaseException("Unexpected exception : " + e.toString());
	}
    }

    JdbcDatabaseImpl()
    {
    }

    public void init() throws DatabaseException
    {
	d_countEvents = 0 ;
    }

    public String formatDate(Date time) 
    {
	// The shared calendar is set to GMT first, so the Rdbms renders the instant in GMT whatever
	// the default zone.
	cal.setTimeZone(tz);
	cal.setTime(time);
	
	return d_rdbms.toDate(cal);
    }

    int d_countEvents = 0 ;
    /**
     * Counts only after the base class has handled the event.
     */
    public void handle(GemTable.Event event) 
    {
	super.handle(event) ;
	d_countEvents++ ;
    }

    public int countEvents()
    {
	return d_countEvents ;
    }

    public void finish() throws DatabaseException
    {
	// not a lot to do here
	//
    }

    private String exceptionText(String text, Exception exp)
    {
	return text + ": " + exp.toString();
    }
}
