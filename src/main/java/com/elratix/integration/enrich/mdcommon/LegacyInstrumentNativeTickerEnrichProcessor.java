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
 * Given a message containing a SYMBOL and an EXCHANGEID or EXCHANGEGROUP field,
 * this looks up a matching instrument by its native exchange ticker and enriches
 * the payload with any instrument directed "output" fields supported by that
 * instrument.  Payloads with no such matching enrichment are forwarded as failures.
 * </p>
 * <p>
 * The fields written are those set in updateInstrumentFields, which can be
 * overriden.
 * </p>
 *
 */
public class LegacyInstrumentNativeTickerEnrichProcessor extends LegacyInstrumentEnrichProcessor {

	private static final Logger logger = LogManager
					.getLogger(LegacyInstrumentNativeTickerEnrichProcessor.class);

	//Whether to overwrite the input SYMBOL field or not
    //Set to false by default meaning the SYMBOL field in the input message will not be overwritten by the mapped symbol
	private boolean overWriteClientSymbol = false;

	private boolean enforceDeprecation = true;
	private FatalConfigurationFailureHandler configurationFailureHandler = SystemExitFatalFailureHandler.INSTANCE;

	/**
	 * enforce deprecation (default)
	 */
	public void setEnforceDeprecation(boolean enforceDeprecation) {
		this.enforceDeprecation = enforceDeprecation;
	}

	public void setOverWriteClientSymbol(boolean overWriteClientSymbol) {
		this.overWriteClientSymbol = overWriteClientSymbol;
	}

	public boolean getOverWriteClientSymbol() {
		return  this.overWriteClientSymbol;
	}


	
	@Override
	public void setListener(DataEventProcessor listener) {
		if (enforceDeprecation) {
			// will exit by default
			configurationFailureHandler.handleFailure(this.getClass(),
				"You are attempting to use a deprecated bean!", "Please use LargeMarketNativeTicketEnrichProcessor. See Wiki page https://docs.example/wiki/pages/viewpage.action?pageId=64028677 for configuration details.");
		} else {
			super.setListener(listener);
		}
	}

	@Override
	public boolean process(DataEvent payload) throws Exception {
		
		Object group = payload.getDataField("EXCHANGEGROUP");

		Object symbolO = payload.getDataField("SYMBOL");
		// SYMBOL is required on every event. A missing value throws NullPointerException before
		// any failure routing.
		String symbol = symbolO.toString();

		// we do a market group lookup
		if (group != null) {

			// The list order sets priority. The first MIC with a record wins and overwrites
			// EXCHANGEID with that MIC.
			List<String> markets = marketsByGroup.get(group.toString());
			if (markets == null) {
				String failureString = "Cannot map market group " + group + " to a market - no mapping defined";
				logger.warn(failureString);
				payload.setHeaderField(HeaderFields.LAST_EXCEPTION, failureString);
				failurelogger.process(payload);
				return false;
			}
			
			// loop over mics until we find a match, first to match wins
			for (String m : markets) {
				// Matches returnMapKey, so the client SYMBOL is compared with the record's native
				// exchange ticker. For example, "M1" and "ABC" give "M1+ABC".
				String instrumentKey = m + "+" + symbol;
				InstrumentRecord ir = instrumentBySymbol_Mic.get(instrumentKey);
				if (ir != null) {
					updateInstrumentFields(payload, ir);
					payload.setDataField("EXCHANGEID", m);
					return listener.process(payload);					
				}
			}
			
			String failureString = "Cannot determine market for group " + group + " symbol " + symbol + " - no instrument matches";
			logger.warn(failureString);
			payload.setHeaderField(HeaderFields.LAST_EXCEPTION, failureString);
			failurelogger.process(payload);
			return false;
		
		} else {
			// no group, we do a market exchange lookup			
			String market = payload.getDataField("EXCHANGEID").toString();
			String instrumentKey = market + "+" + symbol;
			InstrumentRecord ir = instrumentBySymbol_Mic.get(instrumentKey);
			if (ir != null) {
				updateInstrumentFields(payload, ir);
				return listener.process(payload);					
			}
			// no ticket enrichment, we fail
			String failureString = "Unsupported instrument "+symbol+" on market "+market;
			logger.warn(failureString);
			payload.setHeaderField(HeaderFields.LAST_EXCEPTION, failureString);
			failurelogger.process(payload);
			return false;
		}
	}


	@Override
	void updateInstrumentFields(DataEvent payload, InstrumentRecord ir) {
		// Captured before the superclass overwrites SYMBOL with the record's symbol, so it can be
		// restored when overWriteClientSymbol is false, which is the default.
		String clientSymbol = payload.getDataField("SYMBOL").toString();
		super.updateInstrumentFields(payload, ir);
		// Replaces the SECURITYID set by the superclass (ISIN or symbol) with the native ticker.
		// The type becomes EXCHANGESYMBOL even when an ISIN was known, and the ISIN and CURRENCY
		// fields remain.
		if (ir.nativeExchangeTicker != null) {
			payload.setDataField("SECURITYID", ir.nativeExchangeTicker);
			payload.setDataField("SECURITYIDTYPE", "EXCHANGESYMBOL");
		}
		if (!overWriteClientSymbol){
			payload.setDataField("SYMBOL", clientSymbol);
		}
	}
	
	@Override
	public String returnMapKey(InstrumentRecord instrumentRecord) {
		// Must match the key built in process from the event's EXCHANGEID or group MIC plus its
		// SYMBOL.
		return instrumentRecord.mic + "+" + instrumentRecord.nativeExchangeTicker;
	}
	
}
