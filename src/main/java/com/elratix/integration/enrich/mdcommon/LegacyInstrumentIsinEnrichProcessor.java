package com.elratix.integration.enrich.mdcommon;

import com.nice.cts.mdservices.centralmdservice.InstrumentRecord;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.HeaderFields;
import com.elratix.util.FatalConfigurationFailureHandler;
import com.elratix.util.SystemExitFatalFailureHandler;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * Given a message containing an 'ISIN' field (single precise field) OR a
 * CURRENCY, SECURITYIDTYPE, SECURITYID, this looks up a matching
 * instrument and enriches the payload with any instrument directed "output"
 * fields supported by that instrument. Payloads with no such matching
 * enrichment are forwarded as failures.
 * </p>
 * <p>
 * The fields written are those set in updateInstrumentFields, which can be
 * overriden.
 * </p>
 *
 */
public class LegacyInstrumentIsinEnrichProcessor extends LegacyInstrumentEnrichProcessor {

	private static final Logger logger = LogManager
					.getLogger(LegacyInstrumentIsinEnrichProcessor.class);

	private boolean enforceDeprecation = true;
	private FatalConfigurationFailureHandler configurationFailureHandler = SystemExitFatalFailureHandler.INSTANCE;

	/**
	 * enable deprecation (default)
	 */
	public void setEnforceDeprecation(boolean enforceDeprecation) {
		this.enforceDeprecation = enforceDeprecation;
	}

	/**
	 * The flag is read at call time, so enforceDeprecation must be set to false before the
	 * listener is injected.
	 */
	@Override
	public void setListener(DataEventProcessor listener) {
		// this will exit the JVM by default
		if (enforceDeprecation) {
			configurationFailureHandler.handleFailure(this.getClass(),
				"You are attempting to use a deprecated bean!", "Please use LargeMarketInstrumentIsinEnrichProcessor. See Wiki page https://docs.example/wiki/pages/viewpage.action?pageId=64028677 for configuration details.");
		} else {
			super.setListener(listener);
		}
	}

	@Override
	public boolean process(DataEvent payload) throws Exception {

		Object group = payload.getDataField("EXCHANGEGROUP");

		// A raw ISIN field wins over SECURITYID. Without it, SECURITYIDTYPE must equal "4" or
		// "ISIN", and the comparison uses equals, so a non-String value is rejected.
		Object isinO = payload.getDataField("ISIN");
		String isin = null;
		if (isinO != null) {
			isin = isinO.toString();
		} else {

			Object sid = payload.getDataField("SECURITYIDTYPE");
			if (!"4".equals(sid) && !"ISIN".equals(sid)) {
				fail(payload, "SECURITYIDTYPE is not ISIN, and no raw ISIN field was provided, so cannot lookup instrumentid");
				return false;
			}

			Object si = payload.getDataField("SECURITYID");
			if (si == null) {
				fail(payload, "SECURITYIDTYPE indicates ISIN, but SECURITYID is missing, and no raw ISIN field was provided, so cannot lookup instrumentid");
				return false;
			} else {
				isin = si.toString();
			}
		}


		// The cast requires a String, so any other type throws ClassCastException instead of
		// failing through failurelogger.
		String currency = (String) payload.getDataField("CURRENCY");
		if (currency == null) {
			fail(payload, "CURRENCY is not set, and is required to do an instrumentid lookup");
			return false;
		}

		// we do a market group lookup
		if (group != null) {

			// The list order sets priority. The first MIC with a record wins and overwrites
			// EXCHANGEID. An empty list fails with an empty checked-keys text.
			List<String> markets = marketsByGroup.get(group.toString());
			if (markets == null) {
				fail(payload, "Cannot map market group " + group + " to a market - no mapping defined");
				return false;
			}

			// loop over mics until we find a match, first to match wins
			for (String m : markets) {
				// Must match returnMapKey. For example, MIC "M1", ISIN "I1" and currency "EUR"
				// give "M1+I1+EUR".
				String instrumentKey = m + "+" + isin+"+"+currency;
				InstrumentRecord ir = instrumentBySymbol_Mic.get(instrumentKey);
				if (ir != null) {
					updateInstrumentFields(payload, ir);
					payload.setDataField("EXCHANGEID", m);
					return listener.process(payload);
				}
			}

			String checkedKeys = "";
			for (String m : markets) {
				String instrumentKey = "'" +m + "+" + isin +"+"+currency+"' ";
				checkedKeys += instrumentKey;
			}
			fail(payload, "Cannot determine market for group " + group + " isin " + isin + " - no instrument matches, checked with keys " + checkedKeys);
			return false;

		} else {
			// no group, we do a market exchange lookup
			String market = payload.getDataField("EXCHANGEID").toString();
			// This path requires EXCHANGEID, because the toString above throws
			// NullPointerException when it is absent.
			String instrumentKey = market + "+" + isin+"+"+currency;
			InstrumentRecord ir = instrumentBySymbol_Mic.get(instrumentKey);
			if (ir != null) {
				updateInstrumentFields(payload, ir);
				return listener.process(payload);
			}
			// no ticket enrichment, we fail
			fail(payload, "Unsupported instrument " + isin + " on market "
							+ market + " currency " + currency + " instrument key used : " + instrumentKey);
			return false;
		}
	}

	@Override
	public String returnMapKey(InstrumentRecord instrumentRecord) {
		// Null parts become the text "null" in the key.
		return instrumentRecord.mic + "+" + instrumentRecord.isin+"+"+instrumentRecord.currency;
	}

	/**
	 * Sends the event to failurelogger rather than the listener. Every caller returns false
	 * afterwards.
	 */
	private void fail (DataEvent payload, String failureString) throws Exception {
		logger.warn(failureString);
		payload.setHeaderField(HeaderFields.LAST_EXCEPTION, failureString);
		failurelogger.process(payload);
	}

}
