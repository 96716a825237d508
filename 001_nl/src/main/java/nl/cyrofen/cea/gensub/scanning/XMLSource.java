package nl.cyrofen.cea.gensub.scanning;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.logging.MainLogger;
import nl.cyrofen.util.SequenceReader;
import nl.cyrofen.util.Table;
import nl.cyrofen.util.TableManager;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An implementation of a scanning Source to read multiple xml documents from a single Reader.
 * <p>
 * Each xml document (delimited by the configured root node) is converted into a single Map,
 * which is handed to the Scanner as one line. All synchronisation of inputlines happens per
 * document.
 * 
 */
public class XMLSource extends AbstractSource {

        /** flag to define whether the current xml document still has lines. */
        private boolean isNext = true;

        /** String defining the multirootedness of the xml document. */
        private String multirooted;

        /** flag defining multirootedness. */
        private boolean isMultirooted;

        /** <i>text</i> defining the reference to the root node. */
        public static final String ROOTNODE = "rootnode";

        /** <i>text</i> defining the name of the Table in the scanner. */
        public static final String XMLSOURCE = "XMLSource";

        /** <i>text</i> defining the present multirootedness suppport of this XMLSource. */
        public static final String MULTIROOTED = "multirooted";

        /** the Reader the xml documents are read from. */
        protected Reader d_source = null;

        /** Reader wrapping an inputstream source. */
        private BufferedReader reader;

        /**
         * Construct an XMLSource.
         */
        public XMLSource() {
                // The parser is created once here and reused for every source; setSource only
                // swaps its input, so rootnode settings made through setRootnode survive a change
                // of Reader.
                app = new XmlPullApp();
        }

        /**
         * Set the Reader for the XMLSource, and initialise the <code>XMLPullApp</code>.
         * 
         * @param source
         *                the Reader for the source
         */
        public void setSource (Reader source) {
                // The line counter restarts with each new source, so line numbers passed to the
                // PlatformEvent count documents of this Reader only.
                d_source = source;
                d_linecount = 0;
                try {
                        // isMultirooted is read here, so setScanner must have run first; otherwise
                        // the source is never wrapped in the synthetic outer element.
                        initXPP();
                } catch (XmlPullParserException e) {
                        d_log.printStackTrace(e);
                        throw new ScanningInitialisationException("Error opening chunk log " + d_source + ":" + e);
                }
        }

        /**
         * Closes only d_source; an IOException is logged and swallowed so closing never aborts the
         * caller.
         */
        public void close () {
                try {
                        d_source.close();
                } catch (IOException ioe) {
                        MainLogger.error("Could not close XMLSource:" + ioe);
                }
        }

        /**
         * Initialise the <code>XMLPullApp</code> using the <code>setInput</code> method.
         * When multirooted, the source is wrapped in a &lt;GEM&gt; element.
         * 
         * @throws XmlPullParserException
         *                 if error when initialising <code>XMLPullApp</code>
         */
        private void initXPP () throws XmlPullParserException {
                // A stream holding several top-level documents is not well-formed XML on its own;
                // wrapping it in one outer element lets the pull parser read it as a single
                // document.
                if (isMultirooted) {
                        // The three readers are read in order, so the parser sees the opening tag,
                        // then the whole source, then the closing tag.
                        SequenceReader sreader = new SequenceReader(new StringReader("<GEM>"), d_source, new StringReader(
                                        "</GEM>"));
                        app.setInput(sreader);
                } else {
                        app.setInput(d_source);

                }
        }

        /**
         * Reads the <i>rootnode</i> and <i>multirooted</i> settings from the XMLSource table
         * defined for the corresponding scanner.
         * 
         * @param scanner
         *                the corresponding scanner
         * @throws ScanningInitialisationException
         *                 if parameters in XMLSource section are not defined correctly
         */
        public void setScanner (Scanner scanner) {
                String rootnode;
                super.setScanner(scanner);
                TableManager tman = TableManager.getTableManager();
                // The table name is the constant followed by the scanner's hash code, so each
                // scanner instance has its own configuration table.
                Table table = tman.getTable(XMLSOURCE + scanner.hashCode());

                if (table != null) {
                        // Both settings are looked up with an empty default, so only a null from
                        // the table triggers the checks below.
                        rootnode = (String) table.lookup("name", ROOTNODE, "value", "");
                        multirooted = (String) table.lookup("name", MULTIROOTED, "value", "");
                } else {
                        throw new ScanningInitialisationException("Scanner hasn't defined recordlayout for XMLSource");
                }

                // A missing rootnode stops initialisation; an empty string passes and is then
                // never equal to a tag name, so no document would ever be produced.
                if (rootnode == null) {
                        throw new ScanningInitialisationException("d_root node for XMLSource must be specified");
                } else {
                        setRootnode(rootnode);
                }

                if (multirooted == null) {
                        throw new ScanningInitialisationException("multirooted value for XMLSource must be specified");
                } else {
                        // Only "true" or "false" in any letter case are accepted; any other text,
                        // including an empty value, throws.
                        if (multirooted.equalsIgnoreCase("true"))
                                isMultirooted = true;
                        else if (multirooted.equalsIgnoreCase("false"))
                                isMultirooted = false;
                        else
                                throw new ScanningInitialisationException("multirooted value must be 'true' or 'false', not "
                                                + multirooted);
                }
        }

        /**
         * Fetches a single xmldocument from the Reader source, converts it to a single row in the
         * records table with knowledge about the xml structure and contents of the particular
         * xml-document.
         * <p>
         * Everything outside the <i>rootnode</i> element is skipped; the document ends as soon
         * as the corresponding root end-tag <i>&lt;/rootnode&gt;</i> has been read.
         * 
         * @return the processed xml-document as a single Map keyed by String representations
         *         of the xml-structure, or <i>null</i> when no more documents can be returned.
         */
        protected Object fetchLine () {
                try {
                        // Each call resumes the pull parser where the previous document ended, so
                        // documents are returned in stream order.
                        return app.processDocument();
                } catch (XmlPullParserException e) {
                        d_log.printStackTrace(e);
                        throw new ScanningInitialisationException("Error opening chunk log " + d_source + ":" + e);
                } catch (IOException e) {
                        d_log.printStackTrace(e);
                        throw new ScanningInitialisationException("Error opening chunk log " + d_source + ":" + e);
                }
        }

        /**
         * Reads documents and passes them to {@link Scanner#matchLine} until it returns 0.
         * <p>
         * When no more documents are available, <i>hasNext</i> becomes false and the result of
         * the last match (or -1 if nothing was matched) is returned.
         */
        @Override
        public int matchNextGreedy (PlatformEvent pe) {
                // Starts at -1 so that an immediately empty source returns -1 rather than a match
                // result.
                int res = -1;
                while (res != 0) {
                        d_nextline = fetchLine();
                        // The count is raised before the null check, so it also advances for the
                        // final fetch that finds no document.
                        d_linecount++;
                        if (d_nextline == null) {
                                // Once cleared, hasNext stays false; nothing in this class sets it
                                // back to true, even after a new source is set.
                                isNext = false;
                                return res; // the result of the last match
                        } else {
                                // The cast holds because processDocument always builds a HashMap.
                                pe.setProperties((HashMap) d_nextline);
                                pe.setLineCount(d_linecount);
                                pe.setSubLogNumber(d_sublogtype);
                                // The loop keeps consuming documents while the scanner returns
                                // non-zero, and stops on the first document that yields 0.
                                res = d_scanner.matchLine(this, d_nextline, pe);
                        }
                }
                return res;
        }

        /** Object to do the actual XMLParsing. */
        private XmlPullApp app = null;

        /**
         * The App class
         */
        public class XmlPullApp {

                /** Object to do the actual XMLParsing. */
                private XmlPullParser xpp = null;

                /** Map used to store values for a single xml-document. */
                private Map map = null;

                /** <i>text</i> defining the reference to the root node. */
                private String rootnode = null;

                /** Stack used to create map-key representations of the xml-structure defined. */
                private Stack stack = null;

                /** an array used to hold start values for text-related elements. */
                private int[] holderForStartAndLength = new int[2];

                /** flag defining whether parsing is inside the xml-tree as defined by the first occuring root. */
                private boolean insideEvent = false;

                /** Applications counter to keep overview of number of open roots. */
                private int numroot = 0;

                /**
                 * Construct an XMLParser using the defauld MXParser.
                 */
                public XmlPullApp() {
                        stack = new Stack();
                        xpp = new MXParser();
                }

                /**
                 * Processes a single xml-document defined through the inputsource <i>Reader</i>. Returns as soon
                 * as the root close tag has been reached.
                 * 
                 * @return a Map with the xmldocument read in a single record or <code>null</code>
                 *         if no document was created.
                 * @throws XmlPullParserException
                 *                 if error parsing document
                 * @throws IOException
                 *                 if error doing IO operation.
                 */
                Map processDocument () throws XmlPullParserException, IOException {
                        int eventType;
                        // Reset per document so a count left over from an earlier, unfinished
                        // document cannot delay the end of this one.
                        numroot = 0;
                        map = new HashMap();
                        // Starts from the current event rather than calling next, because the
                        // previous call already stepped past the closing root tag.
                        eventType = xpp.getEventType();
                        while (eventType != xpp.END_DOCUMENT) {
                                switch (eventType) {
                                        case XmlPullParser.START_DOCUMENT:
                                                break;
                                        case XmlPullParser.START_TAG:
                                                processStartElement();
                                                break;
                                        case XmlPullParser.END_TAG:
                                                if (processEndElement()) {
                                                        // skip past the end element and stop here, as 
                                                        // the end of this rootnode has been reached.
                                                        xpp.next();
                                                        return map;
                                                }
                                                break;
                                        case XmlPullParser.TEXT:
                                                if (insideEvent) {
                                                        processText();
                                                }
                                                break;
                                        default:
                                                break;
                                }
                                // and triggers the next event.
                                eventType = xpp.next();
                        }

                        // Reaching END_DOCUMENT means the input ended without another complete
                        // root element; any partial map is dropped.
                        map = null;
                        return null;
                }

                /**
                 * Process start element (opening xmlTag) of multiple tree: both multirooted
                 * xml-documents as well as xml-documents having multiple xml-roots in a single file.
                 */
                public void processStartElement () {
                        String name = xpp.getName();
                        // if we encounter the first root's start, it only goes one way.
                        if (name.equals(rootnode)) {
                                numroot++;
                                insideEvent = true;
                        }
                        // Elements outside a root element are ignored and do not touch the stack.
                        if (insideEvent) {
                                if (stack.isEmpty()) {
                                        stack.push("/" + name);
                                } else {
                                        // Keys are slash-separated paths from the root, e.g. <a><b
                                        // x="1"> gives "/a/b" and the attribute key "/a/b@x".
                                        stack.push(((String) stack.lastElement()) + "/" + name);
                                }
                                int count = xpp.getAttributeCount();
                                if (count != 0) {
                                        String lastElement = (String) stack.lastElement();
                                        for (int i = 0; i < count; i++) {
                                                String key = lastElement + "@" + xpp.getAttributeName(i);
                                                // Repeated paths overwrite earlier values; only the
                                                // last sibling with the same path is kept.
                                                map.put(key, xpp.getAttributeValue(i));
                                        }
                                }
                        }
                }

                /**
                 * Process end element (closing xmlTag) of multiple tree: both multirooted
                 * xml-documents as well as xml-documents having multiple xml-roots in a single file.
                 * 
                 * @return <i>true</i> if end of <i>rootnode</i> has been reached and if the rootnode
                 *         of the current document have been parsed, <i>false</i> otherwise.
                 */
                public boolean processEndElement () {
                        boolean isRootnode = false;
                        String name = xpp.getName();
                        if (insideEvent) {

                                // don't need the element anymore
                                stack.pop();
                                if (name.equals(rootnode)) {
                                        numroot--;
                                        // Only when the outermost root closes does the document
                                        // end; insideEvent is cleared so text between documents is
                                        // skipped.
                                        if (numroot == 0) {
                                                insideEvent = false;
                                                isRootnode = true;
                                        }
                                }
                        }
                        return isRootnode;
                }

                /**
                 * I guess, that's pretty obvious what this does: it processes a single
                 * xml-entity of the TEXT-XML-type.
                 * 
                 * @throws XmlPullParserException
                 *                 if error in parsing xml-event.
                 */
                public void processText () throws XmlPullParserException {
                        //use read of character data
                        char[] ch = xpp.getTextCharacters(holderForStartAndLength);
                        // The parser returns its internal buffer; the text is at offset start with
                        // the given length, not at the start of the array.
                        int start = holderForStartAndLength[0];
                        int length = holderForStartAndLength[1];

                        // Whitespace-only text is skipped so indentation between tags does not
                        // overwrite element values.
                        if (!xpp.isWhitespace()) {
                                String lastElement = (String) stack.lastElement();
                                // Stored under the current element path, trimmed; if text arrives
                                // in several events for one element, the last one wins.
                                map.put(lastElement, (new String(ch, start, length)).trim());
                        }
                }

                /**
                 * Get the document's d_root.
                 * 
                 * @return the rootnode to which this <code>XMLSource</code> is related.
                 */
                public String getRootnode () {
                        return rootnode;
                }

                /**
                 * Set the document's d_root.
                 * 
                 * @param root
                 *                the rootnode to which this <code>XMLSource</code> is related.
                 */
                public void setRootnode (String root) {
                        rootnode = root;
                }

                /**
                 * Set the App's inputsource.
                 * 
                 * @param r
                 *                the Reader for the source
                 * @throws XmlPullParserException
                 *                 if error initializing the pullParser.
                 */
                public void setInput (Reader r) throws XmlPullParserException {
                        xpp.setInput(r);
                }
        }

        /**
         * Whether the <code>XMLSource</code> has a next record.
         * 
         * @return whether a next record exists
         */
        public boolean hasNext () {
                return isNext;
        }

        public void setSource (String source, String encoding) {
                try {
                        // The file is decoded with the given encoding; an unknown encoding or
                        // missing file becomes a ScanningInitialisationException.
                        Reader bufreader = new BufferedReader(new InputStreamReader(new FileInputStream(source), encoding));
                        setSource(bufreader);
                } catch (IOException ioe) {
                        d_log.printStackTrace(ioe);
                        throw new ScanningInitialisationException("Error opening chunk log " + source + ":" + ioe);
                }
        }

        public void setSource (InputStream source, String encoding) {
                try {
                        // The wrapper is kept in a field, but close acts on d_source, which
                        // setSource points at this same reader.
                        reader = new BufferedReader(new InputStreamReader(source, encoding));
                        setSource(reader);
                } catch (IOException ioe) {
                        d_log.printStackTrace(ioe);
                        throw new ScanningInitialisationException("Error opening chunk log " + source + ":" + ioe);
                }
        }

        /**
         * Set the document's d_root.
         * 
         * @param root
         *                the rootnode to which this <code>XMLSource</code> is related.
         */
        public void setRootnode (String root) {
                app.setRootnode(root);
        }

        /**
         * Get the document's d_root.
         * 
         * @return the rootnode to which this <code>XMLSource</code> is related.
         */
        public String getRootnode () {
                return app.getRootnode();
        }
}
