/*
 * Serializes and parses JSON through one shared Gson instance. That instance writes null fields,
 * encodes complex map keys as arrays, and routes every String value through a custom adapter that
 * reads JSON null as an empty string.
 */
package com.tortebex.calderio.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;

public class JsonUtils {

	/**
	 * Because serializeNulls is set, null fields appear as JSON null in toJson output instead of
	 * being dropped.
	 */
	private static Gson gson = new GsonBuilder()
		.enableComplexMapKeySerialization()
		.serializeNulls()
		.registerTypeAdapterFactory(new StringTypeAdapterFactory<String>()).create();

	// Reads JSON null strings as ""
	static class StringTypeAdapter extends TypeAdapter<String> {
		@Override
		public String read(JsonReader reader) throws IOException {
			if (reader.peek() == JsonToken.NULL) {
				reader.nextNull();
				return "";
			}
			return reader.nextString();
		}

		@Override
		public void write(JsonWriter writer, String value) throws IOException {
			// Nulls are still written as JSON null, so a null string that is written and read back
			// becomes "".
			if ( value == null ) {
				writer.nullValue();
			}
			else {
				writer.value(value);
			}
		}
	}

	static class StringTypeAdapterFactory<T> implements TypeAdapterFactory {

		@SuppressWarnings("unchecked")
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			Class<T> rawType = (Class<T>) type.getRawType();
			// Returning null tells Gson this factory does not handle the type, so every non-String
			// type falls through to Gson's other adapters.
			if (rawType != String.class) {
				return null;
			}
			return (TypeAdapter<T>) new StringTypeAdapter();
		}
	}

	public static String toJson(Object obj) {
		return gson.toJson(obj);
	}

	public static <T> T fromJson(JsonElement json,  Type typeOfT) {
		return gson.fromJson(json,typeOfT);
	}

	public static <T> T fromJson(String json, Type typeOfT) {
		return gson.fromJson(json, typeOfT);
	}
}
