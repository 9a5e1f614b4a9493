/*
 * Parses a server answer that must be one JSON object, in a single streaming pass: errno, cid and
 * errstr go into typed fields, every other top-level field is kept in rawData as text, and the
 * whole input stays in rawJson for caching.
 */
package com.dorvitor.android.platform;

import com.dorvitor.android.tools.ALog;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.HashMap;

public class JacksonAnswer
{		
	/**
	 * A missing errno stays 0, which reads as Errno.OK.
	 */
	public int errno;
	public String errstr;
	public int cid;
	public String rawJson;
	public HashMap<String, String> rawData;
	
	public JacksonAnswer(String json_content) throws JsonParseException, IOException
	{
		String fieldname;
		rawJson = json_content;
		rawData = new HashMap<String, String>();
		JsonFactory factory = new JsonFactory(); 
		JsonParser parser = factory.createJsonParser(json_content);
		// skip the token START_OBJECT; an empty answer or another value is not an answer
		if (parser.nextToken() != JsonToken.START_OBJECT)
			throw new JsonParseException("the answer is not a JSON object", parser.getCurrentLocation());
		JsonToken current;
		// Each step reads a field name, then advances to its value; the loop stops at the closing
		// brace of the top-level object.
		while(parser.nextToken() != JsonToken.END_OBJECT)
		{
			// read the fieldname
			fieldname = parser.getCurrentName();
			ALog.d(this, "FIELDNAME\u00a0= " + fieldname);
			current = parser.nextToken(); // move to the value
			if("errno".equals(fieldname))
			{
				// getIntValue needs a numeric token, so a non-numeric errno throws, and the
				// request then treats the answer as corrupted.
				errno = parser.getIntValue();
				continue;
			}
			else if("cid".equals(fieldname))
			{
				cid = parser.getIntValue();
				continue;
			}
			else if("errstr".equals(fieldname))
			{
				errstr = parser.getText();
				continue;
			}
			else
			{
				String value;				
				// Objects and arrays are stored as raw text cut from the input, and skipChildren
				// moves the parser past them so the loop resumes at the next top-level field.
				if(current == JsonToken.START_OBJECT || current == JsonToken.START_ARRAY)
				{
					int start = (int) parser.getTokenLocation().getCharOffset() + fieldname.length()+4; // skip " and "
					int end = (int)parser.skipChildren().getTokenLocation().getCharOffset(); // skip until the last }
					value=json_content.substring(start, end+1);
				}
				else value = parser.getText();
				rawData.put(fieldname, value);
			}
		}
		ALog.d(this, "END PARSING");
	}
}
