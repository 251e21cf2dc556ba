/*
 * Exposes Kafka records as JDBC rows. `setQueryResult` only stores the connection and descriptor;
 * the first `next()` builds the consumer from merged properties, and each later `next()` walks the
 * records of one poll after another. `addColumn` maps every column name to a source slot: key,
 * value, a record metadata field or a header. `getFieldValue` turns that slot into raw bytes,
 * which the typed getters decode with Kafka serdes or the project's serdes, chosen by the JDBC
 * column type from `getMetaData()`. Getters that read a field keep the raw bytes in `lastValue` so
 * `wasNull` can report on the last read.
 */
package com.torrimex.jdbc.kafka;

import com.torrimex.jdbc.kafka.serdes.BigDecimalSerdes;
import com.torrimex.jdbc.kafka.serdes.BooleanSerdes;
import com.torrimex.jdbc.kafka.serdes.DateSerdes;
import com.torrimex.jdbc.kafka.serdes.TimeSerdes;
import com.torrimex.jdbc.kafka.serdes.TimestampSerdes;
import com.torrimex.udriver.jdbc.ResultSetImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.Serdes;

public class KafkaResultSet extends ResultSetImpl {

	/**
	 * Consumer configuration assembled by `_init`; it stays empty until the first `next()`.
	 */
	Properties prop = new Properties();

	/**
	 * Null until `_init` runs and again after `close`, so it also serves as the "consumer already
	 * created" test in `_next` and `setFetchSize`.
	 */
	KafkaConnection.ConsumerWrapper consumerWrapper ;

	/**
	 * Filled from the descriptor only in `_init`, so `getObject` cannot find a column's declared
	 * type before the first `next()`.
	 */
	List<KafkaPreparedStatement.Column> columns = new ArrayList<>();

	private KafkaConnection connection ;

	private KafkaPreparedStatement.ConsumeDescriptor descriptor ;

	/**
	 * No consumer is created here; that is deferred to the first `next()`, so fetch size can still
	 * be changed after this call.
	 */
	public void setQueryResult(KafkaConnection connection, KafkaPreparedStatement.ConsumeDescriptor descriptor) throws SQLException {
		this.connection = connection ;
		this.descriptor = descriptor ;
	}

	/**
	 * Later `putAll` and `put` calls overwrite earlier ones: statement properties override
	 * connection properties, and the commit mode and deserializers override both.
	 * `auto.offset.reset` is defaulted to earliest only when neither source set it.
	 */
	private void _init() throws SQLException {
		prop.putAll(connection.getProperties());
		prop.putAll(descriptor.prop);
		if (connection.getAutoCommit()) prop.put("enable.auto.commit", "true") ; else prop.put("enable.auto.commit", "false") ;
		if (!prop.containsKey("auto.offset.reset")) prop.put("auto.offset.reset", "earliest") ;
		// Both deserializers must be byte arrays because `getFieldValue` casts key and value
		// straight to `byte[]` and the getters decode them later.
		prop.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer") ;
		prop.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer") ;
		// The default of -1 leaves Kafka's own `max.poll.records`, so a positive fetch size caps
		// the records returned by one poll, and thus per batch of rows.
		if (fetchSize > 0) {
			prop.put("max.poll.records", String.valueOf(fetchSize)) ;
			
		}
		// Kafka resolves class names given as strings, such as the deserializers above, through
		// the thread context class loader, so it is pointed at the driver's loader before the
		// consumer is built.
		Thread.currentThread().setContextClassLoader(connection.getClass().getClassLoader());
		consumerWrapper = connection.createConsumer(prop);
		// Explicit partitions take precedence; topics are subscribed only when the descriptor
		// lists no partitions.
		if (descriptor.partitions.size() > 0) {
			consumerWrapper.consumer.assign(descriptor.partitions);
		}
		else {
			consumerWrapper.consumer.subscribe(descriptor.topics);
		}
		columns.addAll(descriptor.columns);
	}


	/**
	 * Parallel arrays indexed by `columnIndex - 1`, each grown by one slot per `addColumn` call,
	 * so columns must be added in result-set order.
	 */
	String[] colNames = new String[]{} ;
	int[] valuePosition=new int[] {} ;

	/**
	 * Slot codes are: 1 key, 2 value, 3–8 metadata, 0 header. For example, adding "key",
	 * "p_offset" and "h_trace" gives {1, 4, 0}. `Arrays.copyOf` pads with 0, so a name with no
	 * known prefix, or an unknown "p_" name, is also read as a header named after its first two
	 * characters.
	 */
	public void addColumn(String name) {
		this.colNames=Arrays.copyOf(this.colNames, this.colNames.length+1) ;
		this.valuePosition=Arrays.copyOf(this.valuePosition, this.valuePosition.length+1) ;

		this.colNames[this.colNames.length-1]=name ;
		if (name.equals("key")) {
			this.valuePosition[this.valuePosition.length-1]=1 ;
		}
		else if (name.equals("value")) {
			this.valuePosition[this.valuePosition.length-1]=2 ;
		}
		else if (name.startsWith("p_")) {
			String propName = name.substring(2) ;
			if (propName.equals("topic"))
				this.valuePosition[this.valuePosition.length-1]=3 ;
			else if (propName.equals("offset"))
				this.valuePosition[this.valuePosition.length-1]=4 ;
			else if (propName.equals("partition"))
				this.valuePosition[this.valuePosition.length-1]=5 ;
			else if (propName.equals("timestamp"))
				this.valuePosition[this.valuePosition.length-1]=6 ;
			else if (propName.equals("timestampType"))
				this.valuePosition[this.valuePosition.length-1]=7 ;
			else if (propName.equals("kafkaConsumeID"))
				this.valuePosition[this.valuePosition.length-1]=8 ;

		}
		else if (name.startsWith("h_")) {
			this.valuePosition[this.valuePosition.length-1]=0 ;
		}
		
	}

	@Override
	public boolean next() throws SQLException {
		return _next();
	}

	/**
	 * `count` counts poll calls for `readMaxPollCalls`; `startMillis` marks the first `next()` and
	 * is never reset.
	 */
	private long count = 0 ;
	private long startMillis = 0 ;
	/**
	 * `readTimeout` is one budget shared by all polls, measured from the first call. With 5000 ms
	 * and 3000 ms already spent, the next poll waits at most 2000 ms. A new poll happens only when
	 * the current batch is used up and the poll limit is not reached (a negative limit means
	 * unlimited). A poll that returns no records ends the result set.
	 */
	private boolean _next() throws SQLException {
		if ( consumerWrapper == null && !isClosed()) {
			_init();
		}
		if ( startMillis == 0 ) startMillis = System.currentTimeMillis();
		if ((all == null || !iterator.hasNext()) && (descriptor.readMaxPollCalls<0 || (count < descriptor.readMaxPollCalls) )) {
			long nextTimeout = descriptor.readTimeout - (System.currentTimeMillis()-startMillis);
			if (nextTimeout <= 0) return false;
			all = consumerWrapper.consumer.poll(Duration.ofMillis(nextTimeout));
			connection.setBaseOffsets(consumerWrapper.group, all);
			iterator = all.iterator();
			count ++;
		}
		if (iterator != null && iterator.hasNext()) {
			current = iterator.next();
			// The stored offset is one past the row just returned, following Kafka's rule that a
			// committed offset names the next record to read.
			consumerWrapper.offsets.put(new TopicPartition(current.topic(), current.partition()), new OffsetAndMetadata(current.offset()+1));
			return true ;
		}

		return false;
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		// The declared `dataType` is matched case-insensitively against a fixed list; a null or
		// unmatched type returns the raw field bytes.
		KafkaPreparedStatement.Column col = columns.get(columnIndex-1);
		if (col.dataType != null) {
			if (col.dataType.equalsIgnoreCase("string"))
				return getString(columnIndex);
			else if (col.dataType.equalsIgnoreCase("integer"))
				return getInt(columnIndex);
			else if (col.dataType.equalsIgnoreCase("long"))
				return getLong(columnIndex);
			else if (col.dataType.equalsIgnoreCase("double"))
				return getDouble(columnIndex);
			else if (col.dataType.equalsIgnoreCase("decimal") || col.dataType.equalsIgnoreCase("numeric"))
				return getBigDecimal(columnIndex);
			else if (col.dataType.equalsIgnoreCase("short"))
				return getShort(columnIndex);
			else if (col.dataType.equalsIgnoreCase("float"))
				return getFloat(columnIndex);
			else if (col.dataType.equalsIgnoreCase("time"))
				return getTime(columnIndex);
			else if (col.dataType.equalsIgnoreCase("timestamp"))
				return getTimestamp(columnIndex);
			else if (col.dataType.equalsIgnoreCase("date"))
				return getDate(columnIndex);
			else if (col.dataType.equalsIgnoreCase("boolean"))
				return getBoolean(columnIndex);
		}
		lastValue = getFieldValue(columnIndex);
		return lastValue;
	}

	Charset charset = Charset.forName("UTF-8") ;

	byte[] lastValue ;

	@Override
	public String getString(int columnIndex) throws SQLException {
		// A BOOLEAN column is rendered as "true" or "false"; any other type has its bytes decoded
		// with Kafka's String deserializer.
		int type = getMetaData().getColumnType(columnIndex);
		switch (type) {
		case Types.BOOLEAN :
			return String.valueOf(getBoolean(columnIndex));
		default:
			lastValue = getFieldValue(columnIndex);
			if (lastValue != null) {
				return Serdes.String().deserializer().deserialize(current.topic(), lastValue);
			}
		}
		return null;
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		String str = getString(columnIndex) ;
		if (str != null)
			return new StringReader(str);
		return null;
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		byte[] bytes = getBytes(columnIndex) ;
		if (bytes != null)
			return new ByteArrayInputStream(bytes);
		return null;
	}


	@Override
	public Blob getBlob(int columnIndex) throws SQLException {
		byte[] bytes = getBytes(columnIndex) ;
		// Only `length` and `getBinaryStream()` work on the returned Blob; every other method
		// throws `SQLFeatureNotSupportedException`, and a null field yields a null Blob.
		if (bytes != null)
			return new Blob()
			{
				@Override
				public long length()
						throws SQLException
				{
					return bytes.length;
				}

				@Override
				public byte[] getBytes(long l, int i)
						throws SQLException
				{
					throw new SQLFeatureNotSupportedException("getBytes");
				}

				@Override
				public InputStream getBinaryStream()
						throws SQLException
				{
					return new ByteArrayInputStream(bytes);
				}

				@Override
				public long position(byte[] abyte0, long l)
						throws SQLException
				{
					throw new SQLFeatureNotSupportedException("position");
				}

				@Override
				public long position(Blob blob, long l)
						throws SQLException
				{
					throw new SQLFeatureNotSupportedException("position");
				}

				@Override
				public int setBytes(long l, byte[] abyte0)
						throws SQLException
				{
					throw new SQLFeatureNotSupportedException("position");
				}

				@Override
				public int setBytes(long l, byte[] abyte0, int i, int j)
						throws SQLException
				{
					throw new SQLFeatureNotSupportedException("position");
				}

				@Override
				public OutputStream setBinaryStream(long l)
						throws SQLException
				{
					throw new SQLFeatureNotSupportedException("position");
				}

				@Override
				public void truncate(long l)
						throws SQLException
				{
					throw new SQLFeatureNotSupportedException("position");
				}

				@Override
				public void free()
						throws SQLException
				{
					throw new SQLFeatureNotSupportedException("position");
				}

				@Override
				public InputStream getBinaryStream(long l, long l1)
						throws SQLException
				{
					throw new SQLFeatureNotSupportedException("position");
				}

			};
		return null;
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		// A null field reads as false, as JDBC expects; `wasNull` then tells it apart from a
		// stored false.
		lastValue = getFieldValue(columnIndex);
		if (lastValue != null) {
			return BooleanSerdes.deserialize(lastValue);
		}
		else
			return false;
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		lastValue = getFieldValue(columnIndex);
		if (lastValue != null) {
			return Serdes.ByteArray().deserializer().deserialize(current.topic(), lastValue);
		}
		else
			return null;
	}

	/**
	 * Metadata is serialized with the same Kafka serdes the getters decode with, so reads are
	 * symmetric. For example, `p_offset` becomes 8 big-endian bytes for `getLong`, and
	 * `p_partition` becomes 4 bytes for `getInt`. Code 8 joins topic, group, partition and offset
	 * with dashes, such as "orders-g1-3-42".
	 */
	byte[] getFieldValue(int columnIndex) {
		int pos = columnIndex -1 ;
		if ( valuePosition[pos] > 0)
			switch (valuePosition[pos]) {
			case 1:
				return (byte[]) current.key() ;
			case 2 :
				return (byte[]) current.value();
			case 3 :
				return Serdes.String().serializer().serialize(current.topic(), current.topic()) ;
			case 4 :
				return Serdes.Long().serializer().serialize(current.topic(), current.offset()) ;
			case 5 :
				return Serdes.Integer().serializer().serialize(current.topic(), current.partition()) ;
			case 6 :
				return Serdes.Long().serializer().serialize(current.topic(), current.timestamp()) ;
			case 7 :
				return Serdes.String().serializer().serialize(current.topic(), current.timestampType().name()) ;
			case 8 :
				return Serdes.String().serializer().serialize(current.topic(), current.topic() + "-" + this.consumerWrapper.group + "-" + current.partition() + "-" + current.offset()) ;
			default :
				return null ;
			}

		else {
			// The header key is the column name after its two-character prefix; only the first
			// header with that key is returned, and a missing header reads as null.
			String name=colNames[pos].substring(2) ;
			Iterable<Header> it = current.headers().headers(name);
			Iterator<Header> it2 = it.iterator() ;
			if (it2.hasNext())
				return it2.next().value();
			return null ;
		}

	}

	@Override
	public boolean wasNull() throws SQLException {
		return lastValue == null ;
	}

	@Override
	public void close() throws SQLException {
		// A second call does nothing; the consumer is closed once and the wrapper cleared.
		if (!isClosed()) {
			if (consumerWrapper != null && consumerWrapper.consumer != null) {
				consumerWrapper.consumer.close();
				consumerWrapper = null ;
			}
			super.close();
		}
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		int type = getMetaData().getColumnType(columnIndex);
		switch (type) {
		// Decimal and numeric columns are decoded with scale and precision, then narrowed to double.
		case Types.DECIMAL:
		case Types.NUMERIC:
			return getBigDecimal(columnIndex).doubleValue();
		case Types.FLOAT:
			// Read as 4 bytes through `getFloat`, which is the only path that accepts FLOAT
			// columns.
			return getFloat(columnIndex);
		default:
			lastValue = getFieldValue(columnIndex);
			if (lastValue != null) {
				Double d = Serdes.Double().deserializer().deserialize(current.topic(), lastValue);
				return d.doubleValue();
			}
		}
		return 0;
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException {
		int type = getMetaData().getColumnType(columnIndex);
		switch (type) {
		case Types.FLOAT:
			lastValue = getFieldValue(columnIndex);
			if (lastValue != null) {
				Float d = Serdes.Float().deserializer().deserialize(current.topic(), lastValue);
				return d.floatValue();
			}
			return 0;
		default:
			break;
		}
		throw new SQLException(Messages.getString("KafkaResultSet.0"));
	}

	@Override
	public int getInt(int columnIndex) throws SQLException {
		int type = getMetaData().getColumnType(columnIndex);
		switch (type) {
		// TINYINT and SMALLINT values are stored as 2 bytes, so they go through `getShort` rather
		// than the 4-byte Integer deserializer.
		case Types.TINYINT:
		case Types.SMALLINT:
			return getShort(columnIndex);
		default :
			lastValue = getFieldValue(columnIndex);
			if (lastValue != null) {
				Integer d = Serdes.Integer().deserializer().deserialize(current.topic(), lastValue);
				return d.intValue();
			}
		}
		return 0;
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		// Always decodes 2 bytes whatever the column type; callers such as `getInt` route only
		// small integer types here.
		lastValue = getFieldValue(columnIndex);
		if (lastValue != null) {
			Short d = Serdes.Short().deserializer().deserialize(current.topic(), lastValue);
			return d.shortValue();
		}
		return 0;
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		// Scale and precision come from the metadata and are passed to `BigDecimalSerdes` only for
		// DECIMAL and NUMERIC columns. A null decimal, or an unlisted type, returns zero rather
		// than null, so callers must check `wasNull`.
		int type = getMetaData().getColumnType(columnIndex);
		int scale = getMetaData().getScale(columnIndex);
		int precision = getMetaData().getPrecision(columnIndex);
		switch (type) {
		// Floating point columns hold IEEE bytes, so they are read as such and widened here.
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return BigDecimal.valueOf(getDouble(columnIndex));
		case Types.DECIMAL:
		case Types.NUMERIC:
			lastValue = getFieldValue(columnIndex);
			if (lastValue != null) {
				return BigDecimalSerdes.deserialize(lastValue, scale, precision);
			}
			break;
		case Types.BIGINT :
			return new BigDecimal( getLong(columnIndex));
		default:
			break;
		}

		return new BigDecimal(0);
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException {
		// Date, time and timestamp columns are each decoded by their own project serde; a missing
		// field gives null.
		lastValue = getFieldValue(columnIndex);
		if (lastValue != null) {
			return DateSerdes.deserialize(lastValue);
		}
		return null;
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException {
		lastValue = getFieldValue(columnIndex);
		if (lastValue != null) {
			return TimeSerdes.deserialize(lastValue);
		}
		return null;
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		lastValue = getFieldValue(columnIndex);
		if (lastValue != null) {
			return TimestampSerdes.deserialize(lastValue);
		}
		return null;
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		int type = getMetaData().getColumnType(columnIndex);
		switch (type) {
		// Smaller integer types are narrowed through `getInt`, which may route further to
		// `getShort`; other types are decoded as an 8-byte long.
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.TINYINT :
			return getInt(columnIndex);
		default :
			lastValue = getFieldValue(columnIndex);
			if (lastValue != null) {
				Long d = Serdes.Long().deserializer().deserialize(current.topic(), lastValue);
				return d.longValue();
			}
		}
		return 0;
	}

	/**
	 * `current` is the row every getter reads; it stays null until `next()` first returns true.
	 */
	Iterator<ConsumerRecord<byte[], byte[]>> iterator;
	ConsumerRecords<byte[], byte[]> all ;
	ConsumerRecord<byte[], byte[]> current ;

	int fetchSize = -1 ;

	@Override
	public void setFetchSize(int rows) throws SQLException {
		// `max.poll.records` is applied only when the consumer is built, so changing the fetch
		// size afterwards is refused.
		if (consumerWrapper != null) {
			throw new SQLException(Messages.getString("KafkaResultSet.1")) ;
		}
		fetchSize = rows ;
	}

	@Override
	public int getFetchSize() throws SQLException {
		return fetchSize ;
	}
}
