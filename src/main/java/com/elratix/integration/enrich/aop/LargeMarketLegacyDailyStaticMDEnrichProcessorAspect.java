/*
 * Declares an empty public class with no fields, methods or state.
 */
package com.elratix.integration.enrich.aop;

public class LargeMarketLegacyDailyStaticMDEnrichProcessorAspect {

}
