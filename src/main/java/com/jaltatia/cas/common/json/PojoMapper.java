/*
 * Static JSON helpers for the rest of the program. Every call goes through the one mapper below,
 * so all callers share its configuration.
 */
package com.jaltatia.cas.common.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Converts beans to and from JSON on one shared ObjectMapper with Jackson's defaults.
 */
public final class PojoMapper {
	/**
	 * A configured ObjectMapper is thread-safe, so one static instance serves concurrent callers.
	 * Any setting changed here changes behaviour for every caller.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private PojoMapper() {
	}

	public static String toJson(Object pojo, boolean prettyPrint) throws IOException {
		return prettyPrint ? MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(pojo) : MAPPER.writeValueAsString(pojo);
	}

	public static <T> T fromJson(String json, Class<T> type) throws IOException {
		return MAPPER.readValue(json, type);
	}

	/**
	 * Use this overload for generic targets, such as a list of beans, whose element type a Class
	 * object cannot carry.
	 */
	public static <T> T fromJson(String json, TypeReference<T> type) throws IOException {
		return MAPPER.readValue(json, type);
	}
}
