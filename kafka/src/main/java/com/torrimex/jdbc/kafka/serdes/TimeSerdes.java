package com.torrimex.jdbc.kafka.serdes;

import java.sql.Time;

import org.apache.kafka.common.serialization.LongDeserializer;

/** Reads a time from the 8-byte big-endian long of its epoch milliseconds. */
public class TimeSerdes {

	public static Time deserialize(byte[] data) {
		return new Time(new LongDeserializer().deserialize(null, data));
	}
}
