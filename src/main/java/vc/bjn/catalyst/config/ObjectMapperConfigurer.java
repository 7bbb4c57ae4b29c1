package vc.bjn.catalyst.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * The settings every JSON mapper of Catalyst shares, so that both ends of a message agree.
 */
public final class ObjectMapperConfigurer {

	private ObjectMapperConfigurer() {
	}

	/**
	 * Ignores unknown properties, writes dates as ISO text and leaves null values out.
	 */
	public static ObjectMapper configureObjectMapper(ObjectMapper objectMapper) {
		// Changes the given mapper in place and returns it for chaining; ignoring unknown fields
		// lets older readers accept newer messages.
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		return objectMapper;
	}
}
