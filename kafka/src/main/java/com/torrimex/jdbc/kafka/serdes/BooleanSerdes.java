package com.torrimex.jdbc.kafka.serdes;

import org.apache.kafka.common.serialization.BooleanDeserializer;

/** Reads a boolean as Kafka's BooleanSerializer writes it: one byte, 1 true and 0 false. */
public class BooleanSerdes {

	public static boolean deserialize(byte[] data) {
		return new BooleanDeserializer().deserialize(null, data);
	}
}
