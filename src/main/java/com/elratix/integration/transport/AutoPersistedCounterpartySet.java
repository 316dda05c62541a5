/*
 * Keeps an in-memory set of counterparty names that is loaded once from the CounterParty column of
 * a named table and then grows only through add and addAll, which insert each new non-empty name
 * into that same table before keeping it. The constructor prepares the insert statement first and
 * then loads the existing rows, so the connection must stay usable for as long as names are added.
 * remove, removeAll and retainAll throw instead of shrinking the set.
 */
package com.elratix.integration.transport;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extension of HashSet<String> that persists each newly added counterparty to
 * the database and cannot have items removed.
 * 
 */
public class AutoPersistedCounterpartySet extends HashSet<String> implements
		Serializable {

	private static final Logger LOGGER = LogManager.getLogger(AutoPersistedCounterpartySet.class);

	private static final String LOAD_ALL_DATA_SQL = "SELECT * FROM %s";
	private static final String COUNTERPARTY_HEADER = "CounterParty";
	private static final String INSERT_NEW_COUNTERPARTY_SQL = "INSERT INTO %s (%s) VALUES (?)";

	private final Connection con;
	
	/**
	 * Prepared once in the constructor and reused for every insert, with parameter 1 bound to the
	 * new name.
	 */
	private final PreparedStatement insertNewCounterparty;

	public AutoPersistedCounterpartySet(final Connection con,
			final String counterPartyTableName) throws SQLException {

		LOGGER.info("Instantiating new AutoPersistedCounterpartySet...");
		
		this.con = con;
		
		// Table and column names cannot be bound as parameters, so they are formatted into the SQL
		// text and only the name value is bound later.
		this.insertNewCounterparty = con.prepareStatement(String.format(
				INSERT_NEW_COUNTERPARTY_SQL, counterPartyTableName,
				COUNTERPARTY_HEADER));

		loadPreviouslyStoredCounterparties(con, counterPartyTableName);
	}

	private void loadPreviouslyStoredCounterparties(final Connection con,
			final String counterPartyTableName) throws SQLException {

		final String query = String.format(LOAD_ALL_DATA_SQL,
				counterPartyTableName);

		final PreparedStatement statement = con.prepareStatement(query);

		LOGGER.info(String.format(
				"Loading current CounterParties from the database using query: %s", query));

		final ResultSet resultSet = statement.executeQuery();

		while (resultSet.next()) {

			// Rows whose CounterParty value is null are skipped, and repeated names collapse
			// because this is a set, so the logged count is of unique names.
			String counterparty = resultSet.getString("CounterParty");

			if (counterparty != null) {
				// super.add bypasses the overridden add, so names read from the table are not
				// inserted back into it.
				super.add(counterparty);
			}
		}

		statement.close();

		LOGGER.info(String.format("Loaded %d unique counterparties into memory!", super.size()));
		
	}

	@Override
	public boolean add(final String s) {

		// Null and empty names are rejected before any database work.
		if (s == null || s.isEmpty()) {
			return false;
		}

		if (this.contains(s)) {
			return false;
		}

		// The insert runs first and the name is kept in memory only if it succeeded, so after an
		// SQLException the set is unchanged and a later add of the same name tries the insert
		// again.
		if (persistNewCounterpartyToDatabase(s)) {
			super.add(s);
			return true;
		}

		return false;
	}

	@Override
	public boolean addAll(Collection<? extends String> collection) {
		boolean collectionChanged = false;
		for (String s : collection) {
			// add is evaluated before the OR so every element is attempted; with the operands
			// swapped, elements after the first new one would be skipped. For ["a","b"] with only
			// "a" new the result is true.
			collectionChanged = this.add(s) || collectionChanged;
		}
		return collectionChanged;
	}

	/**
	 * SQL errors are logged and turned into false because add cannot throw checked exceptions.
	 */
	private boolean persistNewCounterpartyToDatabase(String counterparty) {
		try {
			
			LOGGER.info(String.format("Persisting new counterparty (%s) to database.", counterparty));
			insertNewCounterparty.setString(1, counterparty);
			insertNewCounterparty.execute();
			return true;
			
		} catch (SQLException e) {
			LOGGER.error(String.format("Encountered error persisting new counterparty (%s) to database!", counterparty), e);
			return false;
		}
	}

	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException(
				"You cannot remove items from this set!");
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		throw new UnsupportedOperationException(
				"You cannot remove items from this set!");
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		throw new UnsupportedOperationException(
				"You cannot remove items from this set!");
	}

}
