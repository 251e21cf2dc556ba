package com.torrimex.jdbc.kafka.serdes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * Reads a decimal from its unscaled two's-complement big-endian integer and the column's scale,
 * rounded to the column's precision (0: unlimited).
 */
public class BigDecimalSerdes {

	public static BigDecimal deserialize(byte[] data, int scale, int precision) {
		return new BigDecimal(new BigInteger(data), scale, new MathContext(precision));
	}
}
