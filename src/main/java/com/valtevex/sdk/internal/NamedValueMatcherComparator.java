/*
 * Orders WireMock named-value matchers by name and then by expected value, and offers one shared
 * instance for sorting.
 */
package com.valtevex.sdk.internal;

import com.github.tomakehurst.wiremock.matching.NamedValueMatcher;
import com.google.common.collect.ComparisonChain;

import java.util.Comparator;

public class NamedValueMatcherComparator implements Comparator<NamedValueMatcher<?>> {

    public static final NamedValueMatcherComparator NAMED_VALUE_MATCHER_COMPARATOR = new NamedValueMatcherComparator();

    @Override
    public int compare(NamedValueMatcher<?> left, NamedValueMatcher<?> right) {
        // Names decide the order, and the expected value only breaks ties between equal names.
        return ComparisonChain.start()
                .compare(left.getName(), right.getName())
                .compare(left.getExpected(), right.getExpected())
                .result();
    }
}
