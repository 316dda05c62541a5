/*
 * Combines two predicates into one that holds when exactly one of them holds, an exclusive or;
 * both predicates run on every call, with no short-circuit.
 */
package com.elratix.integration.enrich.statistics.updaters.predicates;

import com.google.common.base.Predicate;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

public class MorePredicateImpl<T> implements Predicate<T>, Serializable {

	private static final Logger LOGGER = LogManager.getLogger(MorePredicateImpl.class);

	private final Predicate<? super T> first;
	private final Predicate<? super T> second;

	public MorePredicateImpl(Predicate<? super T> first, Predicate<? super T> second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean apply(@Nullable T input) {
		boolean firstHolds = first.apply(input);
		boolean secondHolds = second.apply(input);
		// Worked cases: true and false gives true && true, so true; true and true gives true &&
		// false, so false; false and false fails the first clause.
		return (firstHolds || secondHolds) && (!firstHolds || !secondHolds);
	}

}
