package com.torrimex.jdbc.kafka.serdes;

import java.sql.Timestamp;

import org.apache.kafka.common.serialization.LongDeserializer;

/** Reads a timestamp from the 8-byte big-endian long of its epoch milliseconds. */
public class TimestampSerdes {

	public static Timestamp deserialize(byte[] data) {
		return new Timestamp(new LongDeserializer().deserialize(null, data));
	}
}
