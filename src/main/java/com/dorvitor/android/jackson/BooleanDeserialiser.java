/*
 * Turns a JSON value into a Boolean for Jackson, reading string values leniently instead of
 * rejecting them.
 */
package com.dorvitor.android.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class BooleanDeserialiser extends JsonDeserializer<Boolean>
{

	@Override
	public Boolean deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException
	{
		JsonToken token = jp.getCurrentToken();
		// For strings, only "false" or "0", in any letter case, give false; any other text, such
		// as "yes" or "1", gives true.
		if(token == JsonToken.VALUE_STRING)
			return !"false".equalsIgnoreCase(jp.getText()) && !"0".equalsIgnoreCase(jp.getText()) ? true : false;
		// Every non-string token is left to the parser's own boolean conversion.
		return jp.getValueAsBoolean();
	}
}
