package nl.cyrofen.cea.gensub.scanning;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import nl.cyrofen.cea.logging.MainLogger;
import nl.cyrofen.util.Table;
import nl.cyrofen.util.TableManager;

/**
 * The file Source for the Scanner:
 * provides ca_objects of type String, using an InputStreamReader.
 */
public class FileSource
	extends AbstractSource
	implements LogSource {

	BufferedReader reader;
	String scanningType;

	protected Object d_source = null;

	/**
	 * Set only when escaping or replace patterns are configured. Otherwise lines pass through
	 * unchanged and are not trimmed.
	 */
	boolean d_tableFileSourceExist;

	//Escape character used in the input lines
	String d_escapeCharacter;

	//Used to remove escape character before characters in this variable
	String d_deEscapeCharacters;

	StringTransformer d_transformList;

	public FileSource() {
		d_transformList = new StringTransformer();
		d_tableFileSourceExist = false;
	}

	/**
	 * Makes an InputStreamReader with default encoding for the
	 * specified File. Than calls setSource(Reader).
	 *
	 * @param source File to be processed
	 *
	 * @exception ScanningInitialisationException
	 */
	public void setSource(String source)
	{
		// Without an explicit encoding, US-ASCII is used rather than the platform default.
		setSource(source,"US-ASCII");
	}

	/**
	 * Makes an InputStreamReader using the specified File and
	 * Encoding . Than calls
	 * setSource(Reader).
	 *
	 * @param source File to be processed
	 * @param encoding String specifying the encoding (i.e. ISO8859_1)
	 *
	 * @exception ScanningInitialisationException if the file cannot be opened
	 */
	public void setSource(String source, String encoding)
	{
		try {
			reader = new BufferedReader(
				new InputStreamReader(
					new FileInputStream(source),
					encoding
				)
			);

			setSource(reader);

		} catch (IOException ioe) {
			throw new ScanningInitialisationException("Error opening chunk log "+source,ioe);
		}
	}

	/**
	 * Sets the Reader to use for input.
	 *
	 * @param source Reader to be processed
	 *
	 * @exception ScanningInitialisationException
	 */
	public void setSource(Reader source)
	{
		try {
			d_source = source;
			d_linecount = 0;
			// The first line is read ahead here. After initialisation d_linecount is 1 and
			// d_nextline holds that line, or null for empty input.
			reader = new BufferedReader(source);
			d_nextline = nextLine(reader.readLine());
			d_linecount++;
		} catch (IOException e) {
			throw new ScanningInitialisationException("can not open " +
				d_source, e);
		}
	}

	/**
	 * Makes an InputStreamReader with default encoding for the
	 * specified InputStream. Than calls setSource(Reader).
	 *
	 * @param source InputStream to be processed
	 *
	 * @exception ScanningInitialisationException
	 */
	public void setSource(InputStream source)
	{
		setSource(source,"US-ASCII");
	}

	public void close() {
		try {
	        reader.close();
        } catch (IOException ioe) {
        	MainLogger.error("Could not close FileSource:"+ioe);
        }
	}

	/**
	 * Makes an InputStreamReader using the specified InputStream and
	 * Encoding . Than calls
	 * setSource(Reader).
	 *
	 * @param source InputStream to be processed
	 * @param encoding String specifying the encoding (i.e. ISO8859_1)
	 *
	 * @exception ScanningInitialisationException if the encoding is not supported
	 */
	public void setSource(InputStream source, String encoding)
	{
		try {
			reader = new BufferedReader(
				new InputStreamReader(
					source,
					encoding
				)
			);

			setSource(reader);

		} catch (IOException ioe) {
			throw new ScanningInitialisationException("Error opening chunk log"+source,ioe);
		}
	}

	public void setScanner(Scanner scanner) {
		super.setScanner(scanner);
		Table table = TableManager.getTableManager().getTable("FileSource"+scanner.hashCode());

		if (table != null) {
			d_escapeCharacter = (String)table.lookup("name", "escapeCharacter", "value", null);
			if((d_escapeCharacter != null) && (d_escapeCharacter.length() != 1)){
				throw new ScanningInitialisationException(
					"escapeCharacter for FileSource must be a single character");
			}

			d_deEscapeCharacters = (String)table.lookup("name", "deEscape", "value", null);
			if((d_deEscapeCharacters != null) && (d_deEscapeCharacters.length() < 1)){
				throw new ScanningInitialisationException(
					"deEscape for FileSource must be a string of characters which need to be de-escaped");
			}

			// Patterns are read as replace1, replace2, ... up to the first missing number. If only
			// replace1 and replace3 exist, only replace1 is used.
			String replaceRegexName = "replace1";
			String replaceRegexVal = (String)table.lookup("name", replaceRegexName, "value", null);
			int i = 2;
			while(replaceRegexVal != null){
				if(replaceRegexVal.length() < 1){
					throw new ScanningInitialisationException(replaceRegexName +
						" for FileSource must be a replaced regular expression");
				}

				try{
					d_transformList.add(replaceRegexVal);
				}catch(Exception npex){
                    d_log.printStackTrace(npex);
					throw new ScanningInitialisationException(replaceRegexName +
						" pattern cannot be processed! ",npex);
				}

				replaceRegexName = "replace"+i;
				replaceRegexVal = (String)table.lookup("name", replaceRegexName, "value", null);
				i++;
			}

			// Escape handling needs both escapeCharacter and deEscape; either one alone has no
			// effect.
			if(((d_escapeCharacter != null) && (d_deEscapeCharacters != null)) ||
			   (d_transformList.patterns() > 0)){
			   	d_tableFileSourceExist = true;
			}
		}
	}

	protected String deEscape(String line)
	{
		// An escape character is dropped, and the next character kept, when that character is in
		// d_deEscapeCharacters. With a backslash escape, r and n become CR and LF. Before any
		// other character the escape is kept.
		if((d_escapeCharacter != null) && (d_deEscapeCharacters != null)){
			char escapeCharacter = d_escapeCharacter.charAt(0);

			char[] lineCharArray = line.toCharArray();
			StringBuffer deEscapedLine = new StringBuffer();

			if(lineCharArray.length > 0 && lineCharArray[0] != escapeCharacter){
				deEscapedLine.append(lineCharArray[0]);
			}

			for(int i=1; i<line.length(); i++){
				if(lineCharArray[i-1] == escapeCharacter){

					if(d_deEscapeCharacters.indexOf(lineCharArray[i]) != -1){

						if(escapeCharacter == '\\'){
							switch(lineCharArray[i]){
								case 'r':
								   deEscapedLine.append('\r');
								   break;
								case 'n':
								   deEscapedLine.append('\n');
								   break;
								default:
								   deEscapedLine.append(lineCharArray[i]);
								   break;
							}
						}else{
							deEscapedLine.append(lineCharArray[i]);
						}

						// Step over the escaped character so it cannot start a new escape. With a
						// backslash escape and deEscape containing backslash and n, the input
						// backslash, backslash, n yields backslash, n.
						if(i < (line.length()-1)) i++; else break;
					}else{
						deEscapedLine.append(escapeCharacter);
					}
				}

				// Escape characters are never copied here; only the branches above emit them.
				if(lineCharArray[i] != escapeCharacter){
					deEscapedLine.append(lineCharArray[i]);
				}
			}

			return deEscapedLine.toString();
		}else{
			return line;
		}
	}

	protected Object fetchLine() {

		try {
			return nextLine(reader.readLine());
		} catch (IOException e) {
			throw new ScanningException("could not read " + d_source, e);
		} catch (Exception e) {
			throw new ScanningException(e);
		}
	}

	/** Applies the FileSource table to line, skipping the lines that become blank. */
	private String nextLine(String line) throws IOException {
			// Lines that become empty after de-escaping, replacement and trimming are skipped. End
			// of input still returns null.
			if (d_tableFileSourceExist) {
				while (line!=null) {
					line = deEscape(line);

					if(d_transformList.patterns() > 0) {
						line = d_transformList.replaceAll(line);
					}

					line = line.trim();

					if (line.length() != 0) {
						break;
					}

					line = reader.readLine();
				}
			}

			return line;
	}
}
