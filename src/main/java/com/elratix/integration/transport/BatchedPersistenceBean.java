/*
 * Writes order, amendment, cancellation and execution events to database tables in batches over
 * one JDBC connection with auto-commit off. init reads each target table's column list with a desc
 * query and builds one INSERT per event kind; the amendment and cancellation inserts select from
 * orders so that columns left null inherit the original order's values. process queues each event,
 * and once the queue reaches batchSize or more than maxWaitBetweenBatchesInMillis has passed since
 * lastBatchTime, persistQueue binds every queued event into its statement's batch and commits all
 * four batches together. If that fails, each event is retried on its own, and those that still
 * fail go to failurelogger with LAST_EXCEPTION set; stored events are passed on to listener. When
 * a push notifier is set before init, each event's CLIENT value is also recorded in a counterparty
 * set that shares the connection.
 */
package com.elratix.integration.transport;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.HeaderFields;
import com.elratix.redeye.entity.Counterparties;
import com.elratix.redeye.notifier.FrontEndListener;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.regex.Matcher;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

/**
 * This class is used to persist orders, executions, amendments and
 * cancellations to a database connected via direct JDBC. It queues records and
 * every batchSize records (or maxWaitBetweenBatchesInMillis elapsed time since
 * the last batch) attempts to execute the batch against the DB. If
 * unsuccessful, the exception is logged in a payload via the failurelogger.
 * 
 * 
 */
@Deprecated
public class BatchedPersistenceBean implements DataEventProcessor {

	private static final Logger logger = LogManager.getLogger(BatchedPersistenceBean.class);

	/**
	 * These table names are static, so a setter call changes them for every instance, and they
	 * must be set before init builds the SQL.
	 */
	private static String ORDER_TABLE = "orderinsertionview";
	private static String AMEND_TABLE = "orderinsertionview";
	private static String CANCEL_TABLE = "orderinsertionview";
	private static String EXECUTION_TABLE = "executioninsertionview";

	/**
	 * Static, so all instances share one queue of events that have not yet been written.
	 */
	private static LinkedList<DataEvent> jobQueue = new LinkedList<>();

	DataSource cpds;
	Connection con;

	PreparedStatement orderStatement;
	PreparedStatement amendStatement;
	PreparedStatement cancelStatement;
	PreparedStatement execStatement;

	/**
	 * totalTries counts attempts for the current event only; lastException holds the message of
	 * the most recently recorded failure and is copied into LAST_EXCEPTION for events that end up
	 * in failurelogger.
	 */
	int totalTries = 0;
	String lastException = "";

	private String dbName;
	/**
	 * Upper-cased column names in table order, so list position k binds to placeholder k+1; the
	 * amendment and cancellation lists also get ORIGINALCLIENTORDERID appended to bind the
	 * trailing CLORDID placeholder.
	 */
	private ArrayList<String> orderFields = new ArrayList<String>();
	private ArrayList<String> amendFields = new ArrayList<String>();
	private ArrayList<String> cancelFields = new ArrayList<String>();
	private ArrayList<String> execFields = new ArrayList<String>();

	/**
	 * A numberOfRetries of -1 retries without limit; the default 3 allows up to four binding
	 * attempts per event.
	 */
	private long millisBetweenRetries = 100;
	private int numberOfRetries = 3;

	/**
	 * With the default of 1, every event is flushed as soon as it is queued.
	 */
	private int batchSize = 1;
	private DataEventProcessor listener;
	private String orderStatementString;
	private String amendStatementString;
	private String cancelStatementString;
	private String execStatementString;
	private long lastBatchTime = DateTime.now().getMillis();
	private long maxWaitBetweenBatchesInMillis = 100;
	private DataEventProcessor failurelogger;
	
	/**
	 * Stays null unless setPushNotifier was called before init, in which case recordCounterparty
	 * does nothing.
	 */
	private AutoPersistedCounterpartySet counterpartySet;
	private FrontEndListener pushNotifier = null;

	public static void setORDER_TABLE(String oRDER_TABLE) {
		ORDER_TABLE = oRDER_TABLE;
	}

	public static void setAMEND_TABLE(String aMEND_TABLE) {
		AMEND_TABLE = aMEND_TABLE;
	}

	public static void setCANCEL_TABLE(String cANCEL_TABLE) {
		CANCEL_TABLE = cANCEL_TABLE;
	}

	public static void setEXECUTION_TABLE(String eXECUTION_TABLE) {
		EXECUTION_TABLE = eXECUTION_TABLE;
	}

	/**
	 * Builds a comma-separated placeholder list, for example n = 3 gives "?, ?, ?"; zero or a
	 * negative n gives an empty string.
	 */
	private static String makeQuestionMarks(int n) {
		if (n > 0) {
			String working = "?";
			for (int i = 1; i < n; i++) {
				working += ", ?";
			}
			return working;
		}
		return "";
	}

	public void setFailurelogger(DataEventProcessor logger) {
		this.failurelogger = logger;

	}

	public void setDataSource(DataSource dataSource) throws SQLException {
		this.cpds = dataSource;
	}

	public void setMaxWaitBetweenBatchesInMillis(
			long maxWaitBetweenBatchesInMillis) {
		this.maxWaitBetweenBatchesInMillis = maxWaitBetweenBatchesInMillis;
	}

	public void setNumberOfRetries(int numberOfRetries) {
		this.numberOfRetries = numberOfRetries;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public void setListener(DataEventProcessor dataProcessor) {

		this.listener = dataProcessor;
	}

	public void setMillisBetweenRetries(long millisBetweenRetries) {

		this.millisBetweenRetries = millisBetweenRetries;
	}

	/**
	 * Replaces the connection and re-prepares the four statements from the strings built by init,
	 * so init must have run first; the new statements start with empty batches.
	 */
	private void connect() throws SQLException {

		logger.debug("Batched persistence bean attempting connect");

		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		con = cpds.getConnection();
		// Auto-commit is off so that executeAndCommitBatch commits all four batches as one unit
		// and a failure can be rolled back.
		con.setAutoCommit(false);

		orderStatement = con.prepareStatement(orderStatementString);
		logger.debug("orderStatement is "
				+ (orderStatement == null ? "NULL" : orderStatement.toString()));

		amendStatement = con.prepareStatement(amendStatementString);
		logger.debug("amendStatement is "
				+ (amendStatement == null ? "NULL" : amendStatement.toString()));

		cancelStatement = con.prepareStatement(cancelStatementString);
		logger.debug("cancelStatement is "
				+ (cancelStatement == null ? "NULL" : cancelStatement
						.toString()));

		execStatement = con.prepareStatement(execStatementString);
		logger.debug("execStatement is "
				+ (execStatement == null ? "NULL" : execStatement.toString()));

	}

	/**
	 * Returns true when the event was only queued or when the whole flush succeeded, and false
	 * when any event went to failurelogger or an exception escaped.
	 */
	@Override
	public boolean process(DataEvent payload) throws Exception {

		/*
		 * First try and persist the entire batch
		 */
		try {
			logger.debug("Entering batched persistence bean");

			// add the payload to the queue
			jobQueue.add(payload);
			recordCounterparty(payload);

			// if we are small enough, exit
			if (jobQueue.size() < batchSize
					&& DateTime.now().getMillis() - lastBatchTime <= maxWaitBetweenBatchesInMillis) {
				return true;
			} else {

				/*
				 * The queue is big enough, or the last batch is too old
				 */

				// get a reference to the payloads currently in the queue
				DataEvent[] payloads = new DataEvent[jobQueue.size()];
				// A snapshot is needed because persistQueue polls the queue empty, and both the
				// listener loop and the fallback path work from this array.
				jobQueue.toArray(payloads);

				// attempt to persist the contents of the queue
				boolean success = persistQueue();
				boolean anyFailed = false;

				for (DataEvent backPayment : payloads) {
					if (success) {
						logger.debug("Exiting batched persistence bean");
						if (listener != null) {
							listener.process(backPayment);
						}
					} else {
						// Fallback path. Each event is batched and committed on its own.
						// An event that still fails gets LAST_EXCEPTION set and goes to
						// failurelogger, and process returns false once all are handled.
						jobQueue.clear();
						// The queue and all batches are emptied before each event, so the commit
						// below writes only that event's row; events that persistQueue left
						// unpolled are dropped from the queue but still handled from the snapshot.
						orderStatement.clearBatch();
						amendStatement.clearBatch();
						cancelStatement.clearBatch();
						execStatement.clearBatch();
						boolean individualSuccess = addJobToBatch(backPayment);

						if (individualSuccess) {
							try {
								executeAndCommitBatch();
								if (listener != null) {
									listener.process(backPayment);
								}
							} catch (SQLException e) {
								individualSuccess = false;
								// the persist queue call failed, so the
								// statements will still be populated
								con.rollback();
							}
						}

						if (!individualSuccess) {
							// The event carries the message of the most recent recorded failure
							// when it goes to failurelogger.
							backPayment.setHeaderField(
									HeaderFields.LAST_EXCEPTION, lastException);
							failurelogger.process(backPayment);
							anyFailed = true;
						}
					}
				}
				if (anyFailed) {
					return false;
				}
			}
		} catch (Exception e) {
			// Any exception, including one from listener or failurelogger, ends the call with
			// false, and events later in the snapshot are not handled.
			logger.error("Exception caught in batched persistence bean");
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Adds the event's CLIENT value to the counterparty set; the set itself ignores null, empty
	 * and already known names and inserts new ones into its table.
	 */
	private void recordCounterparty(DataEvent payload) {

		if (this.counterpartySet == null) {
			return;
		}

		final String counterpartyName = (String) payload
				.getDataField("CLIENT");
		
		if (this.counterpartySet.add(counterpartyName)) {
			Counterparties counterpartyNameToSend = new Counterparties();
			counterpartyNameToSend.setCounterParty(counterpartyName);
		}
	}

	/**
	 * Finds the field's position k in the column list, locates the (k+1)th placeholder and wraps
	 * it as COALESCE(?, inheritedField), so a null bound value falls back to the order row's
	 * column. For fields [A, SIDE, B] and "SELECT ?, ?, ? from ...", the result is "SELECT ?,
	 * COALESCE(?, o.SIDE), ? from ...". Each wrapped version still holds one placeholder, so later
	 * positions keep lining up; a field not in the list leaves the string unchanged.
	 */
	private String injectCoalesce(String fieldToCoalesce,
			String inheritedField, String statementString,
			ArrayList<String> fields) {
		int listInjectionIndex = fields.indexOf(fieldToCoalesce);
		if (listInjectionIndex != -1) {
			int stringInjectionIndex = StringUtils.ordinalIndexOf(
					statementString, "?", listInjectionIndex + 1);
			statementString = statementString.substring(0, stringInjectionIndex)
					+ "COALESCE(?, " + inheritedField
					+ ")"
					+ statementString.substring(stringInjectionIndex + 1,
							statementString.length());
		}
		return statementString;
	}

	/**
	 * Must run after setDataSource and setDbName, and after any table-name changes, and before the
	 * first process call; it opens the connection that the batches later use.
	 */
	public void init() throws SQLException {

		Statement stmt = null;

		try {
			con = cpds.getConnection();
			stmt = con.createStatement();

			// ORDER
			String orderQuery = "desc " + dbName + "." + ORDER_TABLE;
			ResultSet rs = stmt.executeQuery(orderQuery);

			while (rs.next()) {
				// The first column of each desc row is the column name; upper-casing lets it match
				// names such as ROOTORDID and MSGTYPE and the payload field keys used in binding.
				String next = rs.getString(1).toUpperCase();
				orderFields.add(next);
			}
			orderStatementString = "INSERT INTO " + dbName + "." + ORDER_TABLE
					+ " VALUES (" + makeQuestionMarks(orderFields.size()) + ")";

			// replace "ROOTORDID" with "CLIENTORDERID"
			int orderRootordidIndex = orderFields.indexOf("ROOTORDID");
			if (orderRootordidIndex != -1) {
				orderFields.set(orderRootordidIndex, "CLIENTORDERID");
			}

			// AMEND
			String amendQuery = "desc " + dbName + "." + AMEND_TABLE;
			rs = stmt.executeQuery(amendQuery);

			while (rs.next()) {
				String next = rs.getString(1).toUpperCase();
				amendFields.add(next);
			}
			/*
			 * Amendment/cancel statements have inherited fields populated from
			 * the original order via a select from the order table.
			 */
			amendStatementString = "INSERT INTO " + dbName + "." + AMEND_TABLE
					+ " SELECT " + makeQuestionMarks(amendFields.size())
					+ " from orders o where CLORDID = ? limit 1";
			// Appended after the placeholder count was taken, so it is not one of the selected
			// columns but binds the final CLORDID placeholder, and limit 1 picks a single matching
			// order row.
			amendFields.add("ORIGINALCLIENTORDERID");
			// add or default inherited fields
			amendStatementString = injectCoalesce("SIDE", "o.SIDE",
					amendStatementString, amendFields);
			amendStatementString = injectCoalesce("QUANTITY", "o.QUANTITY",
					amendStatementString, amendFields);
			amendStatementString = injectCoalesce("SYMBOL", "o.SYMBOL",
					amendStatementString, amendFields);
			amendStatementString = injectCoalesce("EXCHANGEID", "o.MIC",
					amendStatementString, amendFields);
			amendStatementString = injectCoalesce("ROOTORDID", "o.ROOTORDID",
					amendStatementString, amendFields);
			amendStatementString = injectCoalesce("ORDERTYPE", "o.ORDTYPE",
					amendStatementString, amendFields);
			amendStatementString = injectCoalesce("ORDERCAPACITY",
					"o.TRADERCAPACITY", amendStatementString, amendFields);
			amendStatementString = injectCoalesce("CURRENCY", "o.CURRENCY",
					amendStatementString, amendFields);
			amendStatementString = injectCoalesce("SECURITYTYPE",
					"o.SECURITYTYPE", amendStatementString, amendFields);
			amendStatementString = injectCoalesce("SECURITYID", "o.SECURITYID",
					amendStatementString, amendFields);

			// CANCEL
			String cancelQuery = "desc " + dbName + "." + CANCEL_TABLE;
			rs = stmt.executeQuery(cancelQuery);

			while (rs.next()) {
				String next = rs.getString(1).toUpperCase();
				cancelFields.add(next);
			}
			/*
			 * Amendment/cancel statements have inherited fields populated from
			 * the original order via a select from the order table.
			 */
			cancelStatementString = "INSERT INTO " + dbName + "."
					+ CANCEL_TABLE + " SELECT "
					+ makeQuestionMarks(cancelFields.size())
					+ " from orders o where CLORDID = ? limit 1";
			cancelFields.add("ORIGINALCLIENTORDERID");
			// add or default inherited fields
			cancelStatementString = injectCoalesce("SIDE", "o.SIDE",
					cancelStatementString, cancelFields);
			cancelStatementString = injectCoalesce("QUANTITY", "o.QUANTITY",
					cancelStatementString, cancelFields);
			cancelStatementString = injectCoalesce("SYMBOL", "o.SYMBOL",
					cancelStatementString, cancelFields);
			cancelStatementString = injectCoalesce("EXCHANGEID", "o.MIC",
					cancelStatementString, cancelFields);
			cancelStatementString = injectCoalesce("ROOTORDID", "o.ROOTORDID",
					cancelStatementString, cancelFields);
			cancelStatementString = injectCoalesce("ORDERTYPE", "o.ORDTYPE",
					cancelStatementString, cancelFields);
			cancelStatementString = injectCoalesce("ORDERCAPACITY",
					"o.TRADERCAPACITY", cancelStatementString, cancelFields);
			cancelStatementString = injectCoalesce("CURRENCY", "o.CURRENCY",
					cancelStatementString, cancelFields);
			cancelStatementString = injectCoalesce("SECURITYTYPE",
					"o.SECURITYTYPE", cancelStatementString, cancelFields);
			cancelStatementString = injectCoalesce("SECURITYID", "o.SECURITYID",
					cancelStatementString, cancelFields);

			// EXECUTION
			String executionQuery = "desc " + dbName + "." + EXECUTION_TABLE;
			rs = stmt.executeQuery(executionQuery);

			while (rs.next()) {
				execFields.add(rs.getString(1).toUpperCase());
			}
			// Execution rows are inserted directly with VALUES, so no columns are inherited from
			// orders.
			execStatementString = "INSERT INTO " + dbName + "."
					+ EXECUTION_TABLE + " VALUES ("
					+ makeQuestionMarks(execFields.size()) + ")";

			con.setAutoCommit(false);
			orderStatement = con.prepareStatement(orderStatementString);
			logger.debug("orderStatement is "
					+ (orderStatement == null ? "NULL" : orderStatement
					.toString()));

			amendStatement = con.prepareStatement(amendStatementString);
			logger.debug("amendStatement is "
					+ (amendStatement == null ? "NULL" : amendStatement
					.toString()));

			cancelStatement = con.prepareStatement(cancelStatementString);
			logger.debug("cancelStatement is "
					+ (cancelStatement == null ? "NULL" : cancelStatement
					.toString()));

			execStatement = con.prepareStatement(execStatementString);
			logger.debug("execStatement is "
					+ (execStatement == null ? "NULL" : execStatement.toString()));
			
			if (this.pushNotifier != null) {
				// The set uses this same connection, which already has auto-commit off, so its
				// inserts join the current transaction and are committed with the next batch
				// commit.
				counterpartySet = new AutoPersistedCounterpartySet(con, "uniquecounterpartylist");
			}
			
		} catch (SQLException e) {
			// The error is logged and rethrown, so the caller knows the statements were not
			// all prepared.
			logger.error("Caught exception processing DB load ", e);
			throw e;
		} finally {

			// maybe tidy up the db statements
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					logger.debug("Ignoring exception " + e
							+ " during db statement close ");
				}
			}
			// con stays open for the later batches

		}

	}

	/**
	 * Reconnects until the connection and all four statements exist, then moves every queued event
	 * into a batch and commits once. An SQLException from any step, including connect, is recorded
	 * in lastException, rolled back and reported as false.
	 */
	private boolean persistQueue() {
		try {

			// Check the connection is up the the DB
			while (con == null || con.isClosed() || orderStatement == null
					|| amendStatement == null || cancelStatement == null
					|| execStatement == null) {
				connect();
			}

			orderStatement.clearBatch();
			amendStatement.clearBatch();
			cancelStatement.clearBatch();
			execStatement.clearBatch();

			/*
			 * Do the work for this batch
			 */
			while (!(Thread.interrupted()) && !jobQueue.isEmpty()) {
				DataEvent job = jobQueue.poll();

				boolean notBatched = !addJobToBatch(job);
				if (notBatched) {
					// something went wrong, so rollback
					con.rollback();
					return false;
				}
			}

			executeAndCommitBatch();

		} catch (SQLException e) {
			logger.error("Caught exception persisting payload ", e);
			lastException = e.getMessage();
			try {
				con.rollback();
			} catch (SQLException e1) {
				logger.error("Rollback failed", e1);
				e1.printStackTrace();
			}
			return false;
		}

		return true;
	}

	private void executeAndCommitBatch() throws SQLException {
		orderStatement.executeBatch();
		amendStatement.executeBatch();
		cancelStatement.executeBatch();
		execStatement.executeBatch();

		con.commit();
	}

	/**
	 * Binds one event into the batch for its kind, retrying up to numberOfRetries + 1 times
	 * (without limit at -1) with a pause of millisBetweenRetries between attempts. Events whose
	 * EVENTTYPE is missing or not one of the six handled kinds return true without adding a row,
	 * so they count as stored.
	 */
	private boolean addJobToBatch(DataEvent job) {
		Boolean success = false;
		totalTries = 0;

		while (!success && (this.numberOfRetries == -1 || totalTries <= this.numberOfRetries)) {

			try {
				// is the connection up?
				while (con == null || con.isClosed()) {
					connect();
				}

				// determine the kind of event
				String messageType = (String) job.getDataField("EVENTTYPE");
				boolean order = messageType != null && messageType.equals("ORDER");
				boolean amend = messageType != null && messageType.equals("AMEND");
				boolean cancel = messageType != null && messageType.equals("CANCEL");
				boolean exec = messageType != null && messageType.equals("EXEC");
				boolean rfq = messageType != null && messageType.equals("RFQ");
				boolean qr = messageType != null && messageType.equals("QR");

				// Partition keys are added to the event before binding so they can be bound like
				// any other field.
				if (exec) {
					// Inject the partition key to send to the persistence layer
					PartitioningHelperUtils.injectDatePartitionKey(job, "TRADEDATETIME", "EXECUTIONDATEPARTITIONKEY");						
				} else if (amend || cancel || order || rfq || qr) {
					// Inject the order date partition key to send to the persistence layer
					PartitioningHelperUtils.injectDatePartitionKey(job, "ORDERDATETIME", "ORDERDATEPARTITIONKEY");
				}

				ArrayList<String> fields = null;
				PreparedStatement statement = null;
				String msgType = null;
				// This copy is only for the debug log: each placeholder is replaced in order by
				// the bound value, and Matcher.quoteReplacement stops $ or \ in a value from being
				// read as a group reference.
				String statementString = "UNREPLACED STATEMENT STRING";
				if (order) {
					fields = orderFields;
					statement = orderStatement;
					msgType = "D";
					statementString = orderStatementString;
				} else if (amend) {
					fields = amendFields;
					statement = amendStatement;
					msgType = "G";
					statementString = amendStatementString;
				} else if (cancel) {
					fields = cancelFields;
					statement = cancelStatement;
					msgType = "F";
					statementString = cancelStatementString;
				} else if (exec) {
					fields = execFields;
					statement = execStatement;
					msgType = "8";
					statementString = execStatementString;
				} else if (rfq) {
					fields = orderFields;
					statement = orderStatement;
					msgType = "R";
					statementString = orderStatementString;
				} else if (qr) {
					fields = orderFields;
					statement = orderStatement;
					msgType = "S";
					statementString = orderStatementString;
				}else {
					logger.debug("Payload did not represent a supported order or exec. Must be a control message or some other nasty.");
					return true;
				}

				if (order || amend || cancel || exec || rfq || qr) {
					// Clears the previous event's values so this row starts with no bound
					// parameters.
					statement.clearParameters();
					int i = 1;
					for (String field : fields) {
						// The MSGTYPE column gets the code chosen by event kind rather than a
						// payload field, so an RFQ event goes into the order statement with "R".
						if (field.equals("MSGTYPE")) {
							statement.setString(i, msgType);
							statementString = statementString.replaceFirst(
									"\\?", msgType);
						} else {
							Object dataField = job.getDataField(field);
							// Strings and characters are bound as strings; every other value, null
							// included, goes through setObject.
							if (dataField instanceof String
									|| dataField instanceof Character) {
								logger.debug("Persistence bean inserting string/char "
										+ dataField.toString()
										+ " into "
										+ i
										+ "th field- "
										+ field);
								statement.setString(i, dataField.toString());
							} else {
								statement.setObject(i, dataField);
							}
							statementString = statementString.replaceFirst(
									"\\?", Matcher.quoteReplacement(dataField == null ? "NULL"
											: dataField.toString()));
						}
						i++;
					}
					logger.debug("About to attempt to add the following to the batch:\n"
							+ statementString);
					statement.addBatch();
				}

				success = true;
			} catch (Exception e) {
				logger.error("Caught exception persisting payload ", e);
				// Each failure counts one attempt and records its message; an interrupted sleep is
				// only logged and the loop goes on.
				totalTries++;
				lastException =  e.getMessage();
				try{
				Thread.sleep(millisBetweenRetries); 
				} catch (Exception e2) {
					logger.error("Thread couldn't sleep!!!!: ", e2);
				}
			}
		}

		return success;
	}

	public void setDbName(String dbName) {

		this.dbName = dbName;
	}

	public void setPushNotifier(FrontEndListener pushNotifier) {
		this.pushNotifier = pushNotifier;
	}

}
