package com.bravenix.sholawat.walisongo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntents that differ only in extras replace each other unless their request codes differ.
 */
final class RequestCodeGenerator
	{
	// Seeded from the clock so a new process does not reuse the codes of PendingIntents that an
	// earlier one left behind.
	private static final AtomicInteger counter
			= new AtomicInteger((int)System.currentTimeMillis());

	static int next()
		{
		// Wraps from Integer.MAX_VALUE to MIN_VALUE; codes stay distinct for 2^32 calls.
		return counter.incrementAndGet();
		}
	}
