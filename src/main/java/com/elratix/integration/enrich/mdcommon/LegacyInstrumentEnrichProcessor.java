package com.elratix.integration.enrich.mdcommon;

import com.google.common.base.Strings;
import com.nice.cts.mdservices.centralmdservice.InstrumentRecord;
import com.nice.cts.mdservices.centralmdservice.InstrumentRecordKeyGenerator;
import com.nice.cts.mdservices.centralmdservice.MarketDataService;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.enrich.mdcommon.logging.EnrichProcessorAbstract;
import com.elratix.util.DateUtils;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

/**
 * <p>
 * Implementation of this abstract class maps identifying information in a data
 * event (such as CURRENCY / EXCHANGEID(MIC) / ISIN to INSTRUMENTID and related
 * information.
 * </p>
 * <p>
 * The implementation subclass is responsible for supplying the instrument
 * mapping key for _all_ instrument records via returnMapKey(..). The key built
 * from data events must match it. This is typically either
 * EXCHANGEID+ISIN+CURRENCY, EXCHANGEID+SYMBOL, or a more unique variant.
 * <p>
 * The implementation subclass is also responsible for building that key from
 * the data event.
 * </p>
 *
 */
public abstract class LegacyInstrumentEnrichProcessor extends EnrichProcessorAbstract implements
				DataEventProcessor, DataEventPushSource, InstrumentRecordKeyGenerator, Serializable {

	private static final Logger logger = LogManager
					.getLogger(LegacyInstrumentEnrichProcessor.class);

	DataEventProcessor listener;
	DataEventProcessor failurelogger;

	// map of exchangegroup to a ordered list of mics
	Map<String, List<String>> marketsByGroup = Collections.emptyMap();

	private MarketDataService mdService;

	@Override
	public void setListener(DataEventProcessor listener) {
		this.listener = listener;
	}

	/**
	 * the listener to receive data if no enrichement is found
	 */
	public void setFailurelogger(DataEventProcessor failurelogger) {
		this.failurelogger = failurelogger;
	}

	/**
	 * mdService
	 *
	 */
	public void setMarketDataService(MarketDataService mdService) {
		this.mdService = mdService;
	}

	// instrument records keyed by returnMapKey(..)
	Map<String, InstrumentRecord> instrumentBySymbol_Mic = null;

	/**
	 * if an instrument id cannot be determine, try to use the named group to find an exchange as an ordered fallback list.
	 * this is a map of exchange group to ordered list of mics to try.  e.g. EURONEXT
	 */
	public void setMarketsByGroup(Map<String, List<String>> marketsByGroup) {
		this.marketsByGroup = marketsByGroup;
	}

	/**
	 * Loads the instrument records from the market data service, keyed by
	 * returnMapKey(..).
	 */
	public void init() throws SQLException {
		// Must run before any event is processed, because the map is null until then. Keys come
		// from this instance's returnMapKey.
		instrumentBySymbol_Mic = mdService
						.getInstrumentRecordsMap(this);
	}

	/**
	 * SYMBOL, SECURITYID and SECURITYIDTYPE are always overwritten. CURRENCY, ISIN, VALOREN and
	 * BOURSECODE are written only when the record has an ISIN, and they are written as-is even if
	 * null. UMIC, UNDERLYINGISIN, CONTRACTSIZE and MICNAME are skipped when absent, so earlier
	 * values survive.
	 */
	void updateInstrumentFields(DataEvent payload, InstrumentRecord ir) {

		// client wants instrumentid, update
		payload.setDataField("INSTRUMENTID", ir.instrumentID);

		if (ir.umic != null)
			payload.setDataField("UMIC", ir.umic);

		// update the symbol with the kite symbol
		payload.setDataField("SYMBOL", ir.symbol);

		if (ir.isin != null) {
			// if we have an isin, populate securityid
			payload.setDataField("SECURITYID", ir.isin);
			payload.setDataField("SECURITYIDTYPE", "ISIN");
			payload.setDataField("CURRENCY", ir.currency);
			payload.setDataField("ISIN", ir.isin);
			payload.setDataField("VALOREN", ir.valoren);
			payload.setDataField("BOURSECODE", ir.bourseCode);
		} else {
			// if we don't have an isin, populate securityid with the symbol
			payload.setDataField("SECURITYID", ir.symbol);
			payload.setDataField("SECURITYIDTYPE", "EXCHANGESYMBOL");
		}

		// is always included, if known
		if (ir.underlyingIsin != null)
			payload.setDataField("UNDERLYINGISIN", ir.underlyingIsin);

		// is always included, if known
		if (ir.contractSize != null)
			payload.setDataField("CONTRACTSIZE", ir.contractSize);

		if (!Strings.isNullOrEmpty(ir.exchangeName)) {
			payload.setDataField("MICNAME", ir.exchangeName);
		}
	}

	/**
	 * Returns null only when MARKETBUSINESSDAY is missing and required. When it is missing but not
	 * required, today's date from DateUtils is used, narrowed from long to int. A non-numeric
	 * value throws NumberFormatException.
	 */
	public Integer getBusinessDay(DataEvent payload, boolean requireBusinessDay) {
		Integer businessDay;
		String businessDayStr = (String)payload.getDataField("MARKETBUSINESSDAY");

		if (businessDayStr == null && requireBusinessDay) {
			return null;
		}
		if (businessDayStr ==  null) {
			logger.warn("MARKETBUSINESSDAY is not set, so cannot guarantee correct instrument id will be using the latest instrument on record at the central mds server");
			 businessDay = (int)DateUtils.getLongDateFromDateTime(new DateTime()).longValue();
		} else {
			businessDay = Integer.parseInt(businessDayStr);
		}
		return businessDay;

	}

	/**
	 * Must produce exactly the string that the subclass's process builds from an event, otherwise
	 * every lookup misses.
	 */
	public abstract String returnMapKey(InstrumentRecord instrumentRecord);

}
