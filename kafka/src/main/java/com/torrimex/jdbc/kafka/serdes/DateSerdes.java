package com.torrimex.jdbc.kafka.serdes;

import java.sql.Date;

import org.apache.kafka.common.serialization.LongDeserializer;

/** Reads a date from the 8-byte big-endian long of its epoch milliseconds. */
public class DateSerdes {

	public static Date deserialize(byte[] data) {
		return new Date(new LongDeserializer().deserialize(null, data));
	}
}
