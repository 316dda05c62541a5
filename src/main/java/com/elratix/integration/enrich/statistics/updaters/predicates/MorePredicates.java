/*
 * Static factory building a MorePredicateImpl, which holds when exactly one of the two given
 * predicates holds.
 */
package com.elratix.integration.enrich.statistics.updaters.predicates;

import com.google.common.base.Predicate;

import java.io.Serializable;

public class MorePredicates implements Serializable{

	public static <T> MorePredicateImpl<T> xor(Predicate<? super T> first, Predicate<? super T> second) {
		return new MorePredicateImpl<>(first, second);
	}

}
