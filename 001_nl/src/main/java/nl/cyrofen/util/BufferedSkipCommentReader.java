package nl.cyrofen.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reader that strips // and multi line comments from the lines it returns
 * and skips lines that are empty or contain only comment.
 */
public class BufferedSkipCommentReader extends BufferedReader 
{
	public BufferedSkipCommentReader(Reader in)
	{
		super(in);
	}

   /**
    * True while we are inside a multi line comment that has not been closed yet
    */
   private boolean bInMultiLineComment =  false;

   public String readLine() throws IOException
   {
	   String strRet;
       while(true)
       {
		   // Each pass reads one physical line; the loop keeps going until a line with content
		   // remains, so blank and comment-only lines are never returned except an empty raw line
		   // outside a comment.
		   strRet = super.readLine();
		   int nIndexComment = -1;
		   if (bInMultiLineComment)
		   {   // we are searching for the end of the multiline comment
			    if (strRet == null)
			    {
					// End of input inside an unclosed multi line comment returns null; the
					// unclosed comment is not reported.
					return strRet;
			    }
			    int nIndexEnd = strRet.indexOf("*/");
				if (nIndexEnd >= 0)
				{
					// we found the end of the comment. Skip it
					strRet = strRet.substring(nIndexEnd + 2);
					bInMultiLineComment = false;
					if (strRet.length() == 0)
						continue;
				}
				else
				{
					// no end of comment has been found. we keep searching for it
					strRet = "";
					// we continue in the while loop to fech another line
				}
		   }
		   if (!bInMultiLineComment)
		   {   // we are not searching for any multi line comment. Lets see if this line contains one ...
			    if ( (strRet == null) || ("".equals(strRet)) )
			    {
					// An empty raw line is returned as is, unlike a line that only becomes empty
					// after stripping, which is skipped.
					return strRet;
			    }
				// no multi line comment. search for multiline comments
				int nIndexStart = 0;
				while ( (nIndexStart = strRet.indexOf("/*",nIndexStart) ) >=0 )
				{
					int nIndexLineComment = strRet.indexOf("//");
					if (nIndexLineComment >= 0 && nIndexLineComment < nIndexStart)
						break; // the opening marker lies inside a // comment
					// we found one ... see if it ends on this line
					int nIndexEnd = strRet.indexOf("*/",nIndexStart+2);
					if (nIndexEnd >=0)
					{
						// we have a self terminated multiline comment. Just skip it and continue searching from the end of it.
						strRet = strRet.substring(0,nIndexStart) + strRet.substring(nIndexEnd+2);
						// find the next one...
					}
					else
					{
						// we found the start of the comment. Skip everything behind it and set the flag to continue looking for the end of the comment.
						strRet = strRet.substring(0,nIndexStart);
						bInMultiLineComment = true;
						// Only the text before the opening marker is kept; the next calls resume
						// looking for the closing marker.
						break; // exit search loop
					}
				}
				// See if the line now contains a // comment which started this line or which was left after the last multi line comment
				nIndexComment = strRet.indexOf("//");
				// A // at index 0 leaves the line unchanged here; the check below then skips the
				// whole line.
				if (nIndexComment > 0)
				{
					// comment is in the middle of the line. Return the part before the comment
					strRet = strRet.substring(0, nIndexComment);
					return strRet;
				}
		   }

           // A line starting with // is dropped even if code follows a removed block comment
           // before it.
           if (nIndexComment != 0 && strRet.length() != 0)   // if the line does not start with the comment, we are done reading, so return some lines
           	return strRet;                     			 
       }
   }
}
