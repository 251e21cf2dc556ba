/*
 * Gives the driver's result sets one base for the JDBC ResultSet interface: it stores the metadata
 * passed to setMetaData and a closed flag, and makes every method it lists throw through nf.
 * Methods it does not declare stay abstract, so a concrete subclass must supply them and so
 * decides which reads work. Among these are next, wasNull, setFetchSize and most index getters
 * such as getObject(int) and getString(int). As far as this class goes, access is forward-only,
 * read-only and by index: label lookups, scrolling and every update fail with the same exception.
 */
package com.torrimex.udriver.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Base of the driver's result sets: keeps the closed state and the metadata. Every other method
 * is unsupported unless a subclass overrides it.
 */
public abstract class ResultSetImpl implements ResultSet {

	/**
	 * Starts false, and close sets it. Nothing here resets it, so a result set cannot be reopened.
	 */
	private boolean closed ;

	/**
	 * Null until setMetaData is called. KafkaPreparedStatement.executeQuery sets it before
	 * returning, so callers of that method always find it filled.
	 */
	private ResultSetMetaData metaData ;

	/**
	 * Keeps the reference it is given, not a copy, so later changes to that object show through
	 * getMetaData. A second call replaces the first.
	 */
	public void setMetaData(ResultSetMetaData metaData) {
		this.metaData = metaData ;
	}

	/**
	 * Returns whatever setMetaData stored, or null before any call. Callers such as KafkaExample
	 * read getColumnCount and getColumnName from it, using the same 1-based indexes as the
	 * getters.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return metaData ;
	}

	/**
	 * True only once close has run on this object.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		return closed ;
	}

	/**
	 * Only flips the flag, so calling it twice is harmless. A subclass holding resources releases
	 * them in its own override and keeps isClosed accurate by calling super.close().
	 */
	@Override
	public void close() throws SQLException {
		closed = true ;
	}

	/**
	 * Builds a fresh SQLFeatureNotSupportedException for each throw, so every stack trace points
	 * at the method actually called. It has no message, and because it is a subtype of
	 * SQLException, callers catching SQLException also catch it.
	 */
	private static SQLException nf() {
		return new SQLFeatureNotSupportedException();
	}

	/**
	 * Both typed getObject overloads are refused, so no conversion to a requested class is
	 * offered. Plain getObject(int) is not declared here and is left to the subclass.
	 */
	public <T> T getObject(String a, Class<T> b) throws SQLException { throw nf(); }
	public <T> T getObject(int a, Class<T> b) throws SQLException { throw nf(); }
	/**
	 * unwrap and isWrapperFor both throw. A tool probing for a vendor interface therefore gets an
	 * exception rather than false.
	 */
	public <T> T unwrap(Class<T> a) throws SQLException { throw nf(); }
	/**
	 * Array, Blob, Clob, NClob, Ref, RowId and SQLXML reads are refused at this level. Of these,
	 * only getBlob(int) is undeclared here and so falls to the subclass.
	 */
	public Array getArray(String a) throws SQLException { throw nf(); }
	public Array getArray(int a) throws SQLException { throw nf(); }
	/**
	 * The label form and both scale-taking forms of getBigDecimal throw. getBigDecimal(int) is
	 * left to the subclass, which the Kafka test uses to read a float column as BigDecimal.
	 */
	public BigDecimal getBigDecimal(String a) throws SQLException { throw nf(); }
	public BigDecimal getBigDecimal(String a, int b) throws SQLException { throw nf(); }
	public BigDecimal getBigDecimal(int a, int b) throws SQLException { throw nf(); }
	public Blob getBlob(String a) throws SQLException { throw nf(); }
	public Clob getClob(String a) throws SQLException { throw nf(); }
	public Clob getClob(int a) throws SQLException { throw nf(); }
	/**
	 * Calendar-taking date, time and timestamp reads throw, so no time-zone adjustment is offered.
	 * The plain getDate(int), getTime(int) and getTimestamp(int) stay abstract.
	 */
	public Date getDate(String a) throws SQLException { throw nf(); }
	public Date getDate(String a, Calendar b) throws SQLException { throw nf(); }
	public Date getDate(int a, Calendar b) throws SQLException { throw nf(); }
	/**
	 * Every stream reader throws except getBinaryStream(int) and getCharacterStream(int), which
	 * are not declared here.
	 */
	public InputStream getAsciiStream(String a) throws SQLException { throw nf(); }
	public InputStream getAsciiStream(int a) throws SQLException { throw nf(); }
	public InputStream getBinaryStream(String a) throws SQLException { throw nf(); }
	public InputStream getUnicodeStream(String a) throws SQLException { throw nf(); }
	public InputStream getUnicodeStream(int a) throws SQLException { throw nf(); }
	public NClob getNClob(String a) throws SQLException { throw nf(); }
	public NClob getNClob(int a) throws SQLException { throw nf(); }
	/**
	 * Every lookup by column label throws, from getObject(String) to getShort(String). With
	 * findColumn also refused, callers must address columns by their 1-based index in the
	 * descriptor's order.
	 */
	public Object getObject(String a) throws SQLException { throw nf(); }
	public Object getObject(String a, Map<String, Class<?>> b) throws SQLException { throw nf(); }
	public Object getObject(int a, Map<String, Class<?>> b) throws SQLException { throw nf(); }
	public Reader getCharacterStream(String a) throws SQLException { throw nf(); }
	public Reader getNCharacterStream(String a) throws SQLException { throw nf(); }
	public Reader getNCharacterStream(int a) throws SQLException { throw nf(); }
	public Ref getRef(String a) throws SQLException { throw nf(); }
	public Ref getRef(int a) throws SQLException { throw nf(); }
	public RowId getRowId(String a) throws SQLException { throw nf(); }
	public RowId getRowId(int a) throws SQLException { throw nf(); }
	/**
	 * getWarnings and clearWarnings both throw, so a caller that checks warnings after reading
	 * must catch SQLFeatureNotSupportedException.
	 */
	public SQLWarning getWarnings() throws SQLException { throw nf(); }
	public SQLXML getSQLXML(String a) throws SQLException { throw nf(); }
	public SQLXML getSQLXML(int a) throws SQLException { throw nf(); }
	/**
	 * No statement is kept here, so getStatement has nothing to return and throws.
	 */
	public Statement getStatement() throws SQLException { throw nf(); }
	/**
	 * No cursor name is kept, so getCursorName throws.
	 */
	public String getCursorName() throws SQLException { throw nf(); }
	public String getNString(String a) throws SQLException { throw nf(); }
	public String getNString(int a) throws SQLException { throw nf(); }
	public String getString(String a) throws SQLException { throw nf(); }
	public Time getTime(String a) throws SQLException { throw nf(); }
	public Time getTime(String a, Calendar b) throws SQLException { throw nf(); }
	public Time getTime(int a, Calendar b) throws SQLException { throw nf(); }
	public Timestamp getTimestamp(String a) throws SQLException { throw nf(); }
	public Timestamp getTimestamp(String a, Calendar b) throws SQLException { throw nf(); }
	public Timestamp getTimestamp(int a, Calendar b) throws SQLException { throw nf(); }
	public URL getURL(String a) throws SQLException { throw nf(); }
	public URL getURL(int a) throws SQLException { throw nf(); }
	/**
	 * All cursor moves except next are refused: absolute, first, last, previous, relative,
	 * beforeFirst and afterLast. Unless a subclass overrides them, the rows can be read only once,
	 * front to back, which is how the Kafka test reads them.
	 */
	public boolean absolute(int a) throws SQLException { throw nf(); }
	public boolean first() throws SQLException { throw nf(); }
	public boolean getBoolean(String a) throws SQLException { throw nf(); }
	/**
	 * Position queries throw as well, getRow included, so a caller learns it has reached the end
	 * only when next returns false.
	 */
	public boolean isAfterLast() throws SQLException { throw nf(); }
	public boolean isBeforeFirst() throws SQLException { throw nf(); }
	public boolean isFirst() throws SQLException { throw nf(); }
	public boolean isLast() throws SQLException { throw nf(); }
	public boolean isWrapperFor(Class<?> a) throws SQLException { throw nf(); }
	public boolean last() throws SQLException { throw nf(); }
	public boolean previous() throws SQLException { throw nf(); }
	public boolean relative(int a) throws SQLException { throw nf(); }
	/**
	 * rowDeleted, rowInserted and rowUpdated throw, since no row is ever changed through this
	 * object.
	 */
	public boolean rowDeleted() throws SQLException { throw nf(); }
	public boolean rowInserted() throws SQLException { throw nf(); }
	public boolean rowUpdated() throws SQLException { throw nf(); }
	/**
	 * Both getByte forms throw. Unlike most index getters, getByte(int) is declared here, so a
	 * subclass must override it to read a single byte.
	 */
	public byte getByte(String a) throws SQLException { throw nf(); }
	public byte getByte(int a) throws SQLException { throw nf(); }
	public byte[] getBytes(String a) throws SQLException { throw nf(); }
	public double getDouble(String a) throws SQLException { throw nf(); }
	public float getFloat(String a) throws SQLException { throw nf(); }
	public int findColumn(String a) throws SQLException { throw nf(); }
	/**
	 * getConcurrency, getHoldability, getType and getFetchDirection throw instead of reporting a
	 * value, so tools that query these attributes must handle the exception.
	 */
	public int getConcurrency() throws SQLException { throw nf(); }
	public int getFetchDirection() throws SQLException { throw nf(); }
	public int getHoldability() throws SQLException { throw nf(); }
	public int getInt(String a) throws SQLException { throw nf(); }
	public int getRow() throws SQLException { throw nf(); }
	public int getType() throws SQLException { throw nf(); }
	public long getLong(String a) throws SQLException { throw nf(); }
	public short getShort(String a) throws SQLException { throw nf(); }
	/**
	 * beforeFirst and afterLast throw, so rows cannot be rewound and read twice. Running the query
	 * again, as the Kafka test does, gives a fresh result set.
	 */
	public void afterLast() throws SQLException { throw nf(); }
	public void beforeFirst() throws SQLException { throw nf(); }
	/**
	 * cancelRowUpdates, deleteRow, insertRow, refreshRow and both insert-row moves throw, so no
	 * row is ever staged or written back.
	 */
	public void cancelRowUpdates() throws SQLException { throw nf(); }
	public void clearWarnings() throws SQLException { throw nf(); }
	public void deleteRow() throws SQLException { throw nf(); }
	public void insertRow() throws SQLException { throw nf(); }
	public void moveToCurrentRow() throws SQLException { throw nf(); }
	public void moveToInsertRow() throws SQLException { throw nf(); }
	public void refreshRow() throws SQLException { throw nf(); }
	/**
	 * setFetchDirection throws. setFetchSize is not declared here, and the subclass decides which
	 * sizes it accepts.
	 */
	public void setFetchDirection(int a) throws SQLException { throw nf(); }
	/**
	 * Every update method from here on throws, whether by index or by label, and for every value
	 * type and stream length. The ResultSet interface's default updateObject forms that take an
	 * SQLType throw the same exception.
	 */
	public void updateArray(String a, Array b) throws SQLException { throw nf(); }
	public void updateArray(int a, Array b) throws SQLException { throw nf(); }
	/**
	 * The three updateAsciiStream lengths (none, int and long) mirror the interface overloads one
	 * for one. Each throws before touching the stream, so the caller's stream is left unread and
	 * open.
	 */
	public void updateAsciiStream(String a, InputStream b) throws SQLException { throw nf(); }
	public void updateAsciiStream(String a, InputStream b, int c) throws SQLException { throw nf(); }
	public void updateAsciiStream(String a, InputStream b, long c) throws SQLException { throw nf(); }
	public void updateAsciiStream(int a, InputStream b) throws SQLException { throw nf(); }
	public void updateAsciiStream(int a, InputStream b, int c) throws SQLException { throw nf(); }
	public void updateAsciiStream(int a, InputStream b, long c) throws SQLException { throw nf(); }
	public void updateBigDecimal(String a, BigDecimal b) throws SQLException { throw nf(); }
	public void updateBigDecimal(int a, BigDecimal b) throws SQLException { throw nf(); }
	public void updateBinaryStream(String a, InputStream b) throws SQLException { throw nf(); }
	public void updateBinaryStream(String a, InputStream b, int c) throws SQLException { throw nf(); }
	public void updateBinaryStream(String a, InputStream b, long c) throws SQLException { throw nf(); }
	public void updateBinaryStream(int a, InputStream b) throws SQLException { throw nf(); }
	public void updateBinaryStream(int a, InputStream b, int c) throws SQLException { throw nf(); }
	public void updateBinaryStream(int a, InputStream b, long c) throws SQLException { throw nf(); }
	public void updateBlob(String a, Blob b) throws SQLException { throw nf(); }
	public void updateBlob(String a, InputStream b) throws SQLException { throw nf(); }
	public void updateBlob(String a, InputStream b, long c) throws SQLException { throw nf(); }
	public void updateBlob(int a, Blob b) throws SQLException { throw nf(); }
	public void updateBlob(int a, InputStream b) throws SQLException { throw nf(); }
	public void updateBlob(int a, InputStream b, long c) throws SQLException { throw nf(); }
	public void updateBoolean(String a, boolean b) throws SQLException { throw nf(); }
	public void updateBoolean(int a, boolean b) throws SQLException { throw nf(); }
	public void updateByte(String a, byte b) throws SQLException { throw nf(); }
	public void updateByte(int a, byte b) throws SQLException { throw nf(); }
	public void updateBytes(String a, byte[] b) throws SQLException { throw nf(); }
	public void updateBytes(int a, byte[] b) throws SQLException { throw nf(); }
	public void updateCharacterStream(String a, Reader b) throws SQLException { throw nf(); }
	public void updateCharacterStream(String a, Reader b, int c) throws SQLException { throw nf(); }
	public void updateCharacterStream(String a, Reader b, long c) throws SQLException { throw nf(); }
	public void updateCharacterStream(int a, Reader b) throws SQLException { throw nf(); }
	public void updateCharacterStream(int a, Reader b, int c) throws SQLException { throw nf(); }
	public void updateCharacterStream(int a, Reader b, long c) throws SQLException { throw nf(); }
	public void updateClob(String a, Clob b) throws SQLException { throw nf(); }
	public void updateClob(String a, Reader b) throws SQLException { throw nf(); }
	public void updateClob(String a, Reader b, long c) throws SQLException { throw nf(); }
	public void updateClob(int a, Clob b) throws SQLException { throw nf(); }
	public void updateClob(int a, Reader b) throws SQLException { throw nf(); }
	public void updateClob(int a, Reader b, long c) throws SQLException { throw nf(); }
	public void updateDate(String a, Date b) throws SQLException { throw nf(); }
	public void updateDate(int a, Date b) throws SQLException { throw nf(); }
	public void updateDouble(String a, double b) throws SQLException { throw nf(); }
	public void updateDouble(int a, double b) throws SQLException { throw nf(); }
	public void updateFloat(String a, float b) throws SQLException { throw nf(); }
	public void updateFloat(int a, float b) throws SQLException { throw nf(); }
	public void updateInt(String a, int b) throws SQLException { throw nf(); }
	public void updateInt(int a, int b) throws SQLException { throw nf(); }
	public void updateLong(String a, long b) throws SQLException { throw nf(); }
	public void updateLong(int a, long b) throws SQLException { throw nf(); }
	public void updateNCharacterStream(String a, Reader b) throws SQLException { throw nf(); }
	public void updateNCharacterStream(String a, Reader b, long c) throws SQLException { throw nf(); }
	public void updateNCharacterStream(int a, Reader b) throws SQLException { throw nf(); }
	public void updateNCharacterStream(int a, Reader b, long c) throws SQLException { throw nf(); }
	public void updateNClob(String a, NClob b) throws SQLException { throw nf(); }
	public void updateNClob(String a, Reader b) throws SQLException { throw nf(); }
	public void updateNClob(String a, Reader b, long c) throws SQLException { throw nf(); }
	public void updateNClob(int a, NClob b) throws SQLException { throw nf(); }
	public void updateNClob(int a, Reader b) throws SQLException { throw nf(); }
	public void updateNClob(int a, Reader b, long c) throws SQLException { throw nf(); }
	public void updateNString(String a, String b) throws SQLException { throw nf(); }
	public void updateNString(int a, String b) throws SQLException { throw nf(); }
	/**
	 * updateNull is refused like the rest, so not even clearing a column is possible.
	 */
	public void updateNull(String a) throws SQLException { throw nf(); }
	public void updateNull(int a) throws SQLException { throw nf(); }
	public void updateObject(String a, Object b) throws SQLException { throw nf(); }
	public void updateObject(String a, Object b, int c) throws SQLException { throw nf(); }
	public void updateObject(int a, Object b) throws SQLException { throw nf(); }
	public void updateObject(int a, Object b, int c) throws SQLException { throw nf(); }
	public void updateRef(String a, Ref b) throws SQLException { throw nf(); }
	public void updateRef(int a, Ref b) throws SQLException { throw nf(); }
	/**
	 * updateRow throws, so a subclass that allowed column updates would also have to override this
	 * for them to be stored.
	 */
	public void updateRow() throws SQLException { throw nf(); }
	public void updateRowId(String a, RowId b) throws SQLException { throw nf(); }
	public void updateRowId(int a, RowId b) throws SQLException { throw nf(); }
	public void updateSQLXML(String a, SQLXML b) throws SQLException { throw nf(); }
	public void updateSQLXML(int a, SQLXML b) throws SQLException { throw nf(); }
	public void updateShort(String a, short b) throws SQLException { throw nf(); }
	public void updateShort(int a, short b) throws SQLException { throw nf(); }
	public void updateString(String a, String b) throws SQLException { throw nf(); }
	public void updateString(int a, String b) throws SQLException { throw nf(); }
	/**
	 * Time and timestamp updates throw like the others. Such values can only be read, through the
	 * subclass's index getters.
	 */
	public void updateTime(String a, Time b) throws SQLException { throw nf(); }
	public void updateTime(int a, Time b) throws SQLException { throw nf(); }
	public void updateTimestamp(String a, Timestamp b) throws SQLException { throw nf(); }
	public void updateTimestamp(int a, Timestamp b) throws SQLException { throw nf(); }
}
