/*
 * Declares a set of interfaces for reaching an SAP system: a nested factory opens a connection
 * from a configuration function name and Properties, then builds the API object around that
 * connection. The API hands out function objects and an IDoc factory. Functions expose import,
 * export, changing and table parameter lists, which lead to structures, tables, fields and
 * metadata. IDoc documents lead to a root segment whose metadata forms a tree with per-field
 * record metadata. The string constants are the property keys for the connection settings.
 */
package com.zenriza.connector.sap.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

public interface ISAPReverseAPI {

	// JCO SYSTEM CONNECTION INFORMATION SYSTEM PROPERTIES CONSTANTS
	//Message Server
	public final static String JCO_MSHOST = "jco.mshost";

	//SAP Group Name
	public final static String JCO_GROUP = "jco.group";

	//SAP Server Name (ONLY FOR LOAD BALANCING)
	public final static String JCO_R3NAME = "jco.r3name";

	//Application Server 
	public final static String JCO_ASHOST = "jco.ahost";

	//System Number
	public final static String JCO_SYSNR = "jco.sysnr";

	//Client
	public final static String JCO_CLIENT = "jco.client";

	//User
	public final static String JCO_USER = "jco.user";

	//Password
	public final static String JCO_PASSWD = "jco.pwd";

	//Language
	public final static String JCO_LANG = "jco.lang";

	//Repository Destination
	public final static String JCO_REPOSITORY_DEST = "jco.repositoryDest";

	/**
	 * Gives the factory that builds IDoc documents by type, with an optional version.
	 */
	@SuppressWarnings("unchecked")
	public WIDocFactory getIDocFactory() throws Exception;

	/**
	 * The type string selects which function object is built.
	 */
	public IJCoFunction createFunction(String type) throws Exception;

	/**
	 * A connection must be created first, because createAPI takes the connection it will work
	 * through.
	 */
	public interface ISAPReverseFactory {

		public ISAPConnection createConnection(String sConfigFtnName, Properties configProperties) throws Exception;

		public ISAPReverseAPI createAPI(ISAPConnection connection);

	}

	public interface ISAPConnection {

		public void close();

		public boolean isValid();

		/**
		 * Can throw, so callers must handle a failure to get a transaction ID from the connection.
		 */
		String createTID() throws Exception;

	}

	public interface IJCoFunction {

		IJCoParameterList getImportParameterList();

		IJCoParameterList getExportParameterList();

		void execute() throws Exception;

		IJCoParameterList getChangingParameterList();

		IJCoParameterList getTableParameterList();

	}

	/**
	 * <p>Counterpart of the "Function Template" of the JCO Developers Guide (SAP);
	 * it declares no members.
	 * </p>
	 *
	 */
	public interface IJCoFunctionTemplate {

	}

	/**
	 * Field access takes only a field name, while the row is chosen through setRow, firstRow and
	 * nextRow; appendRow and appendRows add rows.
	 */
	interface IJCoTable {

		IJCoMetaData getMetaData();

		int getNumRows();

		void setRow(int rowIndex);

		String getString(String name);

		boolean nextRow();

		int getNumColumns();

		void clear();

		void appendRows(int numberOfRows);

		void setValue(String fieldName, Object value);

		void firstRow();

		void appendRow();

		Object getValue(String fieldName);

	}

	interface IJCoStructure {

		IJCoMetaData getMetaData();

		String getString(String name);

		void clear();

		void setValue(String fieldName, Object value);

		Object getValue(String fieldName);
	}

	interface IJCoParameterList {

		IJCoListMetaData getListMetaData();

		IJCoStructure getStructure(String name);

		IJCoTable getTable(String name);

		void clear();

		/**
		 * Takes a plain Object, so the value is not tied to any one field type.
		 */
		void setValue(String tableName, Object oTable);

		IJCoParameterFieldIterator getParameterFieldIterator();

	}

	interface IJCoField {
		String getString();

		String getName();
	};

	/**
	 * Extends Iterator, so implementers must supply hasNext and next as well as hasNextField and
	 * nextField.
	 */
	interface IJCoParameterFieldIterator extends Iterator<IJCoField> {

		boolean hasNextField();

		IJCoField nextField();

	}

	/**
	 * Every per-field lookup is indexed by an int position; getFieldCount gives how many positions
	 * there are.
	 */
	interface IJCoMetaData {

		String getName(int position);

		String getTypeAsString(int position);

		int getDecimals(int row);

		int getLength(int row);

		String getDescription(int counter);

		int getFieldCount();

	}

	/**
	 * Adds per-position flags that classify each parameter in a function's parameter list.
	 */
	interface IJCoListMetaData extends IJCoMetaData {

		boolean isStructure(int position);

		boolean isImport(int position);

		boolean isExport(int position);

		boolean isTable(int position);

		boolean isOptional(int position);

		boolean isChanging(int position);

	}

	interface WIDocFactory {

		WIDocDocument createIDocDocument(String idocType) throws Exception;

		WIDocDocument createIDocDocument(String idocType, String idocVersion) throws Exception;

	}

	interface WIDocDocument {

		WIDocSegment getRootSegment();

		void setClient(String client) throws Exception;

	}

	interface WIDocSegment {

		WIDocSegmentMetaData getSegmentMetaData();

	}

	interface WIDocRepository {

	}

	/**
	 * Segment types nest through getChildren, forming a tree that starts at the document's root
	 * segment; the occurrence bounds are longs.
	 */
	interface WIDocSegmentMetaData {

		WIDocRecordMetaData getRecordMetaData();

		long getMaxOccurrence();

		long getMinOccurrence();

		String getDescription();

		String getType();

		Collection<WIDocSegmentMetaData> getChildren();

	}

	/**
	 * Per-field details for one segment's record, each looked up by field position.
	 */
	interface WIDocRecordMetaData {

		boolean isDatatypeDecimal(int fieldPosition);

		String getDescription(int fieldPosition);

		String getDataTypeName(int fieldPosition);

		String getDomainName(int position);

		String getName(int fieldPosition);

		String getDataElementName(int fieldPosition);

		Integer getNumFields();

		int getLength(int fieldPosition);

		int getInternalLength(int fieldPosition);

		int getOutputLength(int fieldPosition);

	}

}
