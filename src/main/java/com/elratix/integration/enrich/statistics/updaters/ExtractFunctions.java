/*
 * Static factories for extract functions: a constant, a single field read with a default, and sums
 * or products over several fields.
 */
package com.elratix.integration.enrich.statistics.updaters;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.enrich.statistics.updaters.AggregatingExtractFunction.AggregateOperation;
import com.elratix.integration.enrich.statistics.updaters.ExtractAndApplyUpdater.ExtractFunction;

import java.util.ArrayList;
import java.util.Collection;

public final class ExtractFunctions {

    private ExtractFunctions() {
    }


    /**
     * The event is ignored, and the same value is returned for every event.
     */
    public static ExtractFunction returnConstant(final double constant) {
        return new ExtractFunction() {
            @Override
            public double extract(DataEvent event) {
                return constant;
            }
        };
    }

    public static ExtractFunction getFieldFromDataEvent(String fieldName, double defaultReturn) {
        return new DataEventFieldExtractFunction(fieldName, defaultReturn);
    }

    /**
     * Defaults to 0 when the field is missing or not numeric.
     */
    public static ExtractFunction getFieldFromDataEvent(String fieldName) {
        return getFieldFromDataEvent(fieldName, 0);
    }

    /**
     * Missing fields default to the operation's identity, so they have no effect: a product over
     * a=3 and an absent b gives 1 * 3 * 1 = 3, and a sum counts them as 0.
     */
    public static ExtractFunction fieldsSum(Collection<String> fieldNames) {
        return new AggregatingExtractFunction(transformToFieldExtractors(fieldNames, AggregateOperation.SUM.identity), AggregateOperation.SUM);
    }

    public static ExtractFunction fieldsProduct(Collection<String> fieldNames) {
        return new AggregatingExtractFunction(transformToFieldExtractors(fieldNames, AggregateOperation.PRODUCT.identity), AggregateOperation.PRODUCT);
    }

    /**
     * Keeps the iteration order of fieldNames; an empty collection yields no extractors, so the
     * aggregate returns the identity.
     */
    private static Collection<ExtractFunction> transformToFieldExtractors(Collection<String> fieldNames, double defaultReturn) {
        ArrayList<ExtractFunction> extractors = new ArrayList<>(fieldNames.size());
        for (String fieldName : fieldNames) {
            extractors.add(getFieldFromDataEvent(fieldName, defaultReturn));
        }
        return extractors;
    }
}
