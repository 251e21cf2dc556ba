/*
 * Starts a one-node Kafka cluster in-process, writes three records to partition 0 of topic t, and
 * checks what KafkaPreparedStatement's result set returns for them. The records carry keys k0 to
 * k2, integer values 0, 10 and 20, timestamps 1000 to 1002, and headers price, ok and f. Both
 * tests read these same records and neither writes more. The shared connection has auto-commit
 * off, which the second query in the first test relies on.
 */
package com.torrimex.jdbc.kafka;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.FloatSerializer;
import org.apache.kafka.common.serialization.IntegerSerializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KafkaResultSetTest {

	static KafkaClusterTestKit kafka;
	static KafkaConnection connection;

	@BeforeAll
	static void start() throws Exception {
		// One node acts as both broker and controller. With a single broker, the offsets topic
		// needs replication factor 1, and a zero rebalance delay lets a new group get its
		// partitions within readTimeout.
		kafka = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder().setCombined(true).setNumBrokerNodes(1)
				.setNumControllerNodes(1).build()).setConfigProp("offsets.topic.replication.factor", "1")
				.setConfigProp("group.initial.rebalance.delay.ms", "0").build();
		kafka.format();
		kafka.startup();
		kafka.waitForReadyBrokers();
		Properties p = new Properties();
		p.put("bootstrap.servers", kafka.bootstrapServers());
		connection = new KafkaConnection(p, false);
		try (KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(p, new ByteArraySerializer(), new ByteArraySerializer())) {
			for (int i = 0; i < 3; i++) {
				// Partition 0 and timestamp 1000 + i are set explicitly, so the assertions can
				// expect offsets 0 to 2 and timestamps 1000 to 1002. The value is the 4-byte
				// big-endian int i * 10.
				ProducerRecord<byte[], byte[]> r = new ProducerRecord<>("t", 0, 1000L + i, ("k" + i).getBytes(),
						new IntegerSerializer().serialize("t", i * 10));
				// For i = 1: price holds the bytes of BigInteger 121, read with scale 2 as 1.21;
				// ok is byte 1, read as true; f is 1.5f.
				r.headers().add("price", BigInteger.valueOf(120 + i).toByteArray()).add("ok", new byte[] { (byte) (i % 2) })
						.add("f", new FloatSerializer().serialize("t", i + 0.5f));
				// get() waits for each send, so all three records are stored in order before any
				// test runs.
				producer.send(r).get();
			}
		}
	}

	@AfterAll
	static void stop() throws Exception {
		kafka.close();
	}

	/**
	 * cols alternates name and dataType. Every column gets precision 5 and scale 2, and that scale
	 * is how the price header's 121 becomes 1.21.
	 */
	static ResultSet query(KafkaPreparedStatement.ConsumeDescriptor d, String... cols) throws SQLException {
		for (int i = 0; i < cols.length; i += 2)
			d.columns.add(new KafkaPreparedStatement.Column(cols[i], cols[i + 1], 5, 2));
		return new KafkaPreparedStatement(connection, d).executeQuery();
	}

	@Test
	void readsSubscribedTopicAsTypedRows() throws Exception {
		KafkaPreparedStatement.ConsumeDescriptor d = new KafkaPreparedStatement.ConsumeDescriptor();
		d.prop.put("group.id", "g1");
		d.topics.add("t");
		d.readTimeout = 4000;
		// Ten columns in all. A null dataType reads raw bytes, h_none names a header that no
		// record has, p_kafkaConsumeID is expected as topic-group-partition-offset, and h_price
		// appears twice, as decimal and as numeric.
		ResultSet rs = query(d, "key", "string", "value", "integer", "h_price", "decimal", "h_ok", "boolean",
				"p_offset", "long", "p_timestamp", "timestamp", "p_kafkaConsumeID", "string", "h_none", null, "value", null,
				"h_price", "numeric");
		for (int i = 0; i < 3; i++) {
			assertTrue(rs.next());
			assertEquals("k" + i, rs.getObject(1));
			assertEquals(i * 10, rs.getObject(2));
			assertEquals(i * 10L, rs.getLong(2));
			assertEquals(new BigDecimal("1.2" + i), rs.getObject(3));
			assertEquals(i % 2 == 1, rs.getObject(4));
			assertEquals(String.valueOf(i % 2 == 1), rs.getString(4));
			assertEquals((long) i, rs.getObject(5));
			assertEquals(new Timestamp(1000 + i), rs.getObject(6));
			assertEquals("t-g1-0-" + i, rs.getString(7));
			assertFalse(rs.wasNull());
			// The absent h_none header gives SQL null. wasNull reports on the last column read, so
			// it flips between these two checks.
			assertNull(rs.getObject(8));
			assertTrue(rs.wasNull());
			assertArrayEquals(new IntegerSerializer().serialize("t", i * 10), (byte[]) rs.getObject(9));
			assertEquals(Double.parseDouble("1.2" + i), rs.getDouble(10));
		}
		assertFalse(rs.next());
		rs.close();
		// closing left the group and, auto-commit being off, committed nothing: the same group reads again
		d.columns.clear();
		// Caps the reread at a single poll call.
		d.readMaxPollCalls = 1;
		ResultSet again = query(d, "key", "string");
		assertTrue(again.next());
		assertEquals("k0", again.getString(1));
		again.close();
	}

	@Test
	void assignedPartitionsFetchSizeFloatAndPollLimit() throws Exception {
		KafkaPreparedStatement.ConsumeDescriptor d = new KafkaPreparedStatement.ConsumeDescriptor();
		// topics has an entry too, but because partitions are given they are assigned and the
		// topic list goes unused. No group.id is set.
		d.topics.add("other");
		d.partitions.add(new TopicPartition("t", 0));
		d.readMaxPollCalls = 1;
		ResultSet rs = query(d, "value", "integer", "h_f", "float");
		// Set before the first next. The later attempt to raise it to 5 after reading has started
		// fails with the bundle's KafkaResultSet.1 text.
		rs.setFetchSize(2);
		assertTrue(rs.next());
		assertEquals(0.5f, rs.getObject(2));
		assertEquals(0.5, rs.getDouble(2));
		assertEquals(new BigDecimal("0.5"), rs.getBigDecimal(2));
		SQLException e = assertThrows(SQLException.class, () -> rs.setFetchSize(5));
		assertEquals(Messages.getString("KafkaResultSet.1"), e.getMessage());
		// Column 1 is an integer, and getFloat on it fails with the KafkaResultSet.0 text. Column
		// 2, a float, converted to both double and BigDecimal above.
		e = assertThrows(SQLException.class, () -> rs.getFloat(1));
		assertEquals(Messages.getString("KafkaResultSet.0"), e.getMessage());
		assertTrue(rs.next());
		assertEquals(10, rs.getInt(1));
		// the fetch size capped the one poll allowed at two records
		assertFalse(rs.next());
	}
}
