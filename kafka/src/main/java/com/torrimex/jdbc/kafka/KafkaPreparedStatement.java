package com.torrimex.jdbc.kafka;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.rowset.RowSetMetaDataImpl;

import org.apache.kafka.common.TopicPartition;

/**
 * Reads the records a ConsumeDescriptor names as rows of its columns.
 */
public class KafkaPreparedStatement {

	/** A column: key, value, p_&lt;record field&gt; or h_&lt;header&gt;, read as its dataType. */
	public static class Column {
		public final String name ;
		public final String dataType ;
		public final int precision ;
		public final int scale ;

		public Column(String name, String dataType, int precision, int scale) {
			this.name = name ;
			this.dataType = dataType ;
			this.precision = precision ;
			this.scale = scale ;
		}
	}

	/**
	 * What to read: partitions, when given, are assigned; otherwise the topics are subscribed.
	 * readMaxPollCalls below zero means no limit on poll calls.
	 */
	public static class ConsumeDescriptor {
		public Properties prop = new Properties() ;
		public List<String> topics = new ArrayList<>() ;
		public List<TopicPartition> partitions = new ArrayList<>() ;
		public List<Column> columns = new ArrayList<>() ;
		public long readTimeout = 10000 ;
		public int readMaxPollCalls = -1 ;
	}

	private static final Map<String, Integer> TYPES = Map.ofEntries(Map.entry("string", Types.VARCHAR),
			Map.entry("integer", Types.INTEGER), Map.entry("long", Types.BIGINT), Map.entry("short", Types.SMALLINT),
			Map.entry("double", Types.DOUBLE), Map.entry("float", Types.FLOAT), Map.entry("decimal", Types.DECIMAL),
			Map.entry("numeric", Types.NUMERIC), Map.entry("boolean", Types.BOOLEAN), Map.entry("date", Types.DATE),
			Map.entry("time", Types.TIME), Map.entry("timestamp", Types.TIMESTAMP)) ;

	private final KafkaConnection connection ;

	private final ConsumeDescriptor descriptor ;

	public KafkaPreparedStatement(KafkaConnection connection, ConsumeDescriptor descriptor) {
		this.connection = connection ;
		this.descriptor = descriptor ;
	}

	/**
	 * Columns are added in the descriptor's order, as KafkaResultSet indexes both lists alike. A
	 * column without a known dataType is raw bytes.
	 */
	public ResultSet executeQuery() throws SQLException {
		KafkaResultSet rs = new KafkaResultSet() ;
		rs.setQueryResult(connection, descriptor) ;
		RowSetMetaDataImpl md = new RowSetMetaDataImpl() ;
		md.setColumnCount(descriptor.columns.size()) ;
		int i = 0 ;
		for (Column c : descriptor.columns) {
			rs.addColumn(c.name) ;
			md.setColumnName(++i, c.name) ;
			md.setColumnType(i, c.dataType == null ? Types.VARBINARY : TYPES.getOrDefault(c.dataType.toLowerCase(), Types.VARBINARY)) ;
			md.setPrecision(i, c.precision) ;
			md.setScale(i, c.scale) ;
		}
		rs.setMetaData(md) ;
		return rs ;
	}
}
