/*
 * Builds a consume descriptor for one topic under group kafka-example, with six columns for the
 * record's partition, offset, timestamp, key, value and source header. It runs the descriptor
 * through KafkaPreparedStatement on a connection with auto-commit off, and prints each row as
 * name=value pairs.
 */
package examples;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Properties;

import com.torrimex.jdbc.kafka.KafkaConnection;
import com.torrimex.jdbc.kafka.KafkaPreparedStatement;
import com.torrimex.jdbc.kafka.KafkaPreparedStatement.Column;

/**
 * Prints the records of a topic as rows. Arguments: bootstrap servers (e.g. localhost:9092),
 * topic (default orders).
 */
public class KafkaExample {

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		// args[0] is required. args[1] is optional and falls back to orders.
		props.put("bootstrap.servers", args[0]);
		KafkaPreparedStatement.ConsumeDescriptor d = new KafkaPreparedStatement.ConsumeDescriptor();
		d.prop.put("group.id", "kafka-example");
		d.topics.add(args.length > 1 ? args[1] : "orders");
		d.readTimeout = 5000;
		d.columns.add(new Column("p_partition", "integer", 0, 0));
		d.columns.add(new Column("p_offset", "long", 0, 0));
		d.columns.add(new Column("p_timestamp", "timestamp", 0, 0));
		d.columns.add(new Column("key", "string", 0, 0));
		d.columns.add(new Column("value", "string", 0, 0));
		d.columns.add(new Column("h_source", "string", 0, 0));
		ResultSet rs = new KafkaPreparedStatement(new KafkaConnection(props, false), d).executeQuery();
		ResultSetMetaData md = rs.getMetaData();
		// Column indexes run from 1 to getColumnCount, in the descriptor's column order. A record
		// without an h_source header prints null for that column.
		while (rs.next()) {
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= md.getColumnCount(); i++)
				row.append(md.getColumnName(i)).append('=').append(rs.getObject(i)).append(i < md.getColumnCount() ? ", " : "");
			System.out.println(row);
		}
		// Closing the result set is the only cleanup here, since KafkaConnection itself holds only
		// properties, the auto-commit flag and base offsets.
		rs.close();
	}
}
