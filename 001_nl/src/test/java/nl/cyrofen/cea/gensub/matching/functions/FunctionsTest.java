/*
 * Parses a one-state GML script from a string, feeds it a single event and compares what its Print
 * calls wrote to a StringLogger, one print: line per call. The script nests function calls inside
 * Append and Print, so each inner call must take only its own arguments, and it formats an IP and
 * an IPX number with IntToNetworkAddress.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.Date;

import org.junit.Test;

import nl.cyrofen.cea.gensub.generating.grouping.GroupingInfoTable;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.parser.GMLParser;
import nl.cyrofen.cea.gensub.matching.syntax.RootNode;
import nl.cyrofen.cea.logging.StringLogger;

/** Functions inside other calls keep the stack in order; network addresses print from numbers. */
public class FunctionsTest {

    static final String GML = String.join("\n",
        "initial state A",
        "  Print(Append(GetLogonName(A.originator, \"nobody\"), \"|\"))",
        "  Print(Append(GetOriginator(A.logon, \"?\"), \"|\"))",
        "  Print(Append(Recall(notable, \"k\"), \"|\"))",
        "  Print(IntToNetworkAddress(\"IP\", \"3232235777\"), \" \", IntToNetworkAddress(\"IPX\", A.ipx))",
        "endstate",
        "");

    @Test
    public void nestedCallsGetTheirOwnArguments() throws Exception {
        // GroupingInfoTable is a shared singleton, so this pairing stays for any later test in the
        // JVM; GetLogonName finds jdoe from u-4711, and GetOriginator finds u-4711 back from jdoe.
        GroupingInfoTable.getInstance().add("u-4711", "jdoe");
        RootNode root = new RootNode("functions.gml");
        new GMLParser(new StringReader(GML)).TranslationUnit(root);
        Interpreter interpreter = new Interpreter(root);
        StringLogger log = new StringLogger();
        interpreter.setLogSink(log);

        // State A has no trigger, so this single event runs all four Print lines.
        PlatformEvent pe = new PlatformEvent("any", new Date(0), 1);
        pe.setProperty("originator", "u-4711");
        pe.setProperty("logon", "jdoe");
        pe.setProperty("ipx", "2815575727420502");
        interpreter.addEvent(pe);

        // Recall finds nothing stored, so the third line holds only the separator; the last line
        // joins both address forms with the space passed as a separate Print argument.
        assertEquals("print:jdoe|\nprint:u-4711|\nprint:|\nprint:192.168.1.1 0000000A:00C04F123456\n", log.toString());
    }
}
