/*
 * Combines several extract functions into one by folding their results with a sum or a product,
 * starting from the operation's identity value.
 */
package com.elratix.integration.enrich.statistics.updaters;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.enrich.statistics.updaters.ExtractAndApplyUpdater.ExtractFunction;

import java.util.Collection;

public class AggregatingExtractFunction implements ExtractFunction {

    private final Collection<ExtractFunction> extractFunctions;
    private final AggregateOperation aggregateOperation;

    public AggregatingExtractFunction(Collection<ExtractFunction> extractFunctions, AggregateOperation aggregateOperation) {
        this.extractFunctions = extractFunctions;
        this.aggregateOperation = aggregateOperation;
    }

    @Override
    public double extract(DataEvent event) {
        // Starting at the identity makes an empty collection return 0 for SUM and 1 for PRODUCT;
        // for SUM with extractors giving 2.5 and 4, the fold is 0 + 2.5 + 4 = 6.5.
        double aggregate = aggregateOperation.identity;
        for (ExtractFunction extractFunction : extractFunctions) {
            aggregate = aggregateOperation.apply(aggregate, extractFunction.extract(event));
        }
        return aggregate;
    }

    public static enum AggregateOperation {
        SUM(0) {
            @Override
            protected double apply(double i1, double i2) {
                return i1 + i2;
            }
        },
        PRODUCT(1) {
            @Override
            protected double apply(double i1, double i2) {
                return i1 * i2;
            }
        };

        /**
         * Neutral start of the fold; ExtractFunctions also uses it as the default for missing
         * fields, so such fields leave the result unchanged.
         */
        final double identity;

        private AggregateOperation(double identity) {
            this.identity = identity;
        }

        protected abstract double apply(double i1, double i2);
    }
}
