/*
 * Checks that filters added after a gap in the numbering keep distinct numbers, so none is dropped
 * or overwritten.
 */
package com.britevio.boom.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.britevio.boom.gui.views.FilterProvider;
import com.britevio.shared.ext.ForwardFilter;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class FilterProviderTest {

	/** Two "New" filters after filter 5 arrives next to 1 and 2 take numbers no filter has. */
	@Test
	void newFilterNumbersDoNotCollideAfterAGap() {
		FilterProvider fp = new FilterProvider(Arrays.asList(filter(1), filter(2)));
		fp.addFFilters(List.of(filter(5)));
		// The next number comes from the highest one held, so after filter 5 the two new filters
		// expect 6 and then 7; five filters remain only if neither collides.
		fp.addFFilters(List.of(filter(fp.getHighestNumber() + 1)));
		fp.addFFilters(List.of(filter(fp.getHighestNumber() + 1)));
		assertEquals(5, fp.getFilters().size());
	}

	private static ForwardFilter filter(int number) {
		return ForwardFilter.getFakeFilter(number);
	}
}
