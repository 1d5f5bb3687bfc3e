package co.talvinia.sdk.restapi.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;

/**
 * Converts models to and from JSON with one shared ObjectMapper, which also reads ISO-8601 dates
 * into java.time types.
 */
public class JsonObjectConverter
{
	/**
	 * Shared by all callers; modules are registered only here, before any use.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule());

	public static String toJson(Object object) throws IOException
	{
		return MAPPER.writeValueAsString(object);
	}

	/**
	 * Malformed JSON or a type mismatch comes out as IOException, not an unchecked exception.
	 */
	public static <T> T fromJson(String json, Class<T> type) throws IOException
	{
		return MAPPER.readValue(json, type);
	}
}
