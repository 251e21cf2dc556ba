package com.torrimex.jdbc.kafka;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

/**
 * Holds the consumer settings shared by the statements of one connection, and per group the
 * first offset polled on each partition.
 */
public class KafkaConnection {

	public static class ConsumerWrapper {
		public final KafkaConsumer<byte[], byte[]> consumer ;
		public final String group ;
		/** Next offset to read per partition, filled as records are read. */
		public final Map<TopicPartition, OffsetAndMetadata> offsets = new HashMap<>() ;

		ConsumerWrapper(KafkaConsumer<byte[], byte[]> consumer, String group) {
			this.consumer = consumer ;
			this.group = group ;
		}
	}

	private final Properties properties ;

	private final boolean autoCommit ;

	private final Map<String, Map<TopicPartition, Long>> baseOffsets = new HashMap<>() ;

	public KafkaConnection(Properties properties, boolean autoCommit) {
		this.properties = properties ;
		this.autoCommit = autoCommit ;
	}

	public Properties getProperties() {
		return properties ;
	}

	public boolean getAutoCommit() {
		return autoCommit ;
	}

	public ConsumerWrapper createConsumer(Properties prop) {
		return new ConsumerWrapper(new KafkaConsumer<>(prop), prop.getProperty("group.id")) ;
	}

	/**
	 * Keeps the first offset seen on each partition for the group; later polls leave it as it is.
	 */
	public void setBaseOffsets(String group, ConsumerRecords<byte[], byte[]> records) {
		Map<TopicPartition, Long> base = baseOffsets.computeIfAbsent(group, g -> new HashMap<>()) ;
		for (ConsumerRecord<byte[], byte[]> r : records)
			base.putIfAbsent(new TopicPartition(r.topic(), r.partition()), r.offset()) ;
	}
}
