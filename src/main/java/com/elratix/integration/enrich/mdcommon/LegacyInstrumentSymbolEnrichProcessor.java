package com.elratix.integration.enrich.mdcommon;

import com.nice.cts.mdservices.centralmdservice.InstrumentRecord;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.HeaderFields;
import com.elratix.util.FatalConfigurationFailureHandler;
import com.elratix.util.SystemExitFatalFailureHandler;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Description:
 * <pre>
 * {@link DataEventProcessor} to enrich an event with instrument data by cross-checking with a file.
 * Here though you supply a symbol to check against. If found you can conclude it was on that market.
 * This field is called the MIC and the value is an ISO value.
 * <br/>
 * Instruments are looked up by market and symbol. For markets listed in marketsWithMaturityDays
 * (in CONFIG, e.g. marketsWithMaturityDays = LSE), the last 2 characters of the file's symbol are
 * stripped off when building the lookup key.
 * </pre>
 * Configuration:
 * <pre>
 *  &lt;jee:local-slsb id=&quot;symbolEnrichProcessor&quot; business-interface=&quot;com.elratix.integration.data.DataEventProcessor&quot;
    defaultObject=&quot;com.elratix.integration.enrich.mdcommon.LegacyInstrumentSymbolEnrichProcessor&quot; scope=&quot;singleton&quot;&gt;
    &lt;jee:property name=&quot;listener&quot; ref=&quot;stream.terminator&quot; /&gt;
    &lt;jee:property name=&quot;enforceDeprecation&quot; value=&quot;true&quot; /&gt;
    &lt;jee:property name=&quot;filename&quot; value=&quot;classpath:CTSFULL(INTL).TXT&quot; /&gt;
    &lt;jee:property name=&quot;failurelogger&quot; ref=&quot;failedSymbolEnrichesLogger&quot; /&gt;
    &lt;jee:property name=&quot;marketsByName&quot;&gt;
        &lt;jee:map key-type=&quot;java.lang.String&quot; value-type=&quot;java.util.List&quot;&gt;
            &lt;jee:entry key=&quot;FTSE&quot;&gt;&lt;jee:list&gt;&lt;jee:value&gt;FTSE&lt;/jee:value&gt;&lt;/jee:list&gt;&lt;/jee:entry&gt;
            &lt;jee:entry key=&quot;FTSE100&quot;&gt;&lt;jee:list&gt;&lt;jee:value&gt;FTSE100&lt;/jee:value&gt;&lt;/jee:list&gt;&lt;/jee:entry&gt;
        &lt;/jee:map&gt;
    &lt;/jee:property&gt;
    &lt;jee:property name=&quot;marketsByGroup&quot;&gt;
        &lt;jee:map key-type=&quot;java.lang.String&quot; value-type=&quot;java.util.List&quot;&gt;
            &lt;jee:entry key=&quot;LDN&quot;&gt;&lt;jee:list&gt;&lt;jee:value&gt;FTSE&lt;/jee:value&gt;&lt;jee:value&gt;FTSE100&lt;/jee:value&gt;&lt;/jee:list&gt;&lt;/jee:entry&gt;
        &lt;/jee:map&gt;
    &lt;/jee:property&gt;
    &lt;jee:property name=&quot;marketsWithMaturityDays&quot;&gt;&lt;jee:set&gt;&lt;jee:value&gt;LSE&lt;/jee:value&gt;&lt;/jee:set&gt;&lt;/jee:property&gt;
    &lt;/jee:local-slsb&gt;
 * </pre>
 * If there's an EXCHANGEGROUP field, the markets of that group are tried in turn and EXCHANGEID is
 * set to the first market with a match (FTSE in the example). Otherwise EXCHANGEID is used as the market.
 * 
 * 
 */
public class LegacyInstrumentSymbolEnrichProcessor extends LegacyInstrumentEnrichProcessor {

	private static final Logger logger = LogManager.getLogger(LegacyInstrumentSymbolEnrichProcessor.class);

	/**
	 * Defaults to true. setListener reads this flag when it is called, so a false value only takes
	 * effect if enforceDeprecation is set before listener.
	 */
	private boolean enforceDeprecation = true;
	private FatalConfigurationFailureHandler configurationFailureHandler = SystemExitFatalFailureHandler.INSTANCE;

	public void setEnforceDeprecation(boolean enforceDeprecation) {
		this.enforceDeprecation = enforceDeprecation;
	}

	/**
	 * The deprecation check runs here because this setter is called while the bean is being wired.
	 * If enforceDeprecation is true, the failure goes to configurationFailureHandler.
	 */
	@Override
	public void setListener(DataEventProcessor listener) {
		if (enforceDeprecation) {
			configurationFailureHandler.handleFailure(getClass(), "You are attempting to use a deprecated bean!",
					"Please use LargeMarketSymbolEnrichProcessor. See Wiki page https://wiki.example/wiki/pages/viewpage.action?pageId=64028677 for configuration details.");
		} else {
			super.setListener(listener);
		}
	}

	/**
	 * A match returns the listener's result. On any miss, the event gets LAST_EXCEPTION, goes to
	 * failurelogger, and the method returns false. SYMBOL must be present, and so must EXCHANGEID
	 * when EXCHANGEGROUP is absent, because toString is called on them.
	 */
	@Override
	public boolean process(DataEvent payload) throws Exception {
		
		Object group = payload.getDataField("EXCHANGEGROUP");
		String symbol = payload.getDataField("SYMBOL").toString();
		if (group != null) {
			List<String> markets = marketsByGroup.get(group.toString());
			if (markets == null) {
				String failureString = "Cannot map market group " + group + " to a market - no mapping defined";
				logger.warn(failureString);
				payload.setHeaderField(HeaderFields.LAST_EXCEPTION, failureString);
				failurelogger.process(payload);
				return false;
			}
			// Markets are tried in their configured list order and the first match wins. If a
			// symbol exists on several markets in the group, the list order decides EXCHANGEID.
			for (String m : markets) {
				// The key must have the same form returnMapKey builds: market, "+", symbol. For
				// maturity-day markets the stored keys are shortened, so the event symbol must
				// already lack those two characters.
				String instrumentKey = m + "+" + symbol;
				InstrumentRecord ir = instrumentBySymbol_Mic.get(instrumentKey);
				if (ir != null) {
					updateInstrumentFields(payload, ir);
					// This overwrites any incoming EXCHANGEID with the market that matched.
					payload.setDataField("EXCHANGEID", m);
					return listener.process(payload);
				}
			}
			String failureString = "Cannot determine market for group " + group + " symbol " + symbol
					+ " - no instrument matches";
			logger.warn(failureString);
			payload.setHeaderField(HeaderFields.LAST_EXCEPTION, failureString);
			failurelogger.process(payload);
			return false;
		} else {
			String market = payload.getDataField("EXCHANGEID").toString();
			
			String instrumentKey = market + "+" + symbol;
			InstrumentRecord ir = instrumentBySymbol_Mic.get(instrumentKey);
			if (ir != null) {
				updateInstrumentFields(payload, ir);
				return listener.process(payload);
			}

			String failureString = "Unsupported instrument " + symbol + " on market " + market;
			logger.warn(failureString);
			payload.setHeaderField(HeaderFields.LAST_EXCEPTION, failureString);
			failurelogger.process(payload);
			return false;
		}
	}

	/**
	 * Builds the key each record is stored under. Example: mic LSE and symbol ABC12 give
	 * LSE+ABC12. If LSE is in marketsWithMaturityDays, the key is cut to LSE+ABC. The cut applies
	 * to the whole key, so a symbol shorter than two characters eats into the "+" and the mic.
	 */
	@Override
	public String returnMapKey(InstrumentRecord instrumentRecord) {
		String micSymbol = instrumentRecord.mic + "+" + instrumentRecord.symbol;
		if (marketsWithMaturityDays.contains(instrumentRecord.mic)) {
			micSymbol = micSymbol.substring(0, micSymbol.length() - 2);
		}
		return micSymbol;
	}

	/**
	 * Empty by default, so no key is shortened unless configured. The match against the record's
	 * mic is exact.
	 */
	private Set<String> marketsWithMaturityDays = Collections.emptySet();

	public void setMarketsWithMaturityDays(Set<String> marketsWithMaturityDays) {
		this.marketsWithMaturityDays = marketsWithMaturityDays;
	}

}
