/*
 * Accumulates per-method timing in a shared map keyed by class name and method name. Callers pair
 * start with end on one thread; thread-local flags turn a nested start into a recursion count. The
 * first instance launches a thread that logs all totals every 60 seconds, and getStats returns
 * copies for later delta printing.
 */
package com.obrorio.android.internal;

import com.obrorio.android.logger.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Profiler {
	public static class Item {
		int totalRecursiveCalls;
		long totalMsecs;
		int totalExecutions;

		Item() {
		}

		Item(Item other) {
			totalMsecs = other.totalMsecs;
			totalExecutions = other.totalExecutions;
		}
	}

	private long delta;
	private String methodName;
	private Class<?> clazz;
	private Logger logger = Logger.getRootLogger().createChildLogger(this);

	private static ThreadLocal<Boolean> isProfiling = new ThreadLocal<Boolean>();
	private static ThreadLocal<Integer> numberOfRecursionCalls = new ThreadLocal<Integer>();

	private static HashMap<String, Item> results = new HashMap<String, Item>();
	private static Thread profileThread = null;

	public Profiler(Class<?> clazz, String methodName) {
		this.clazz = clazz;
		this.methodName = methodName;

		synchronized (results) {
			// Only the first Profiler starts the logging thread; the results lock keeps two
			// constructors from both starting one.
			if (profileThread == null) {
				profileThread = new SafeThread(
						new Runnable() {
							@Override
							public void run() {
								while (true) {
									HashMap<String, Item> r = results;
									synchronized (r) {
										try {
											results.wait(60 * 1000);
										} catch (InterruptedException e) {
											return;
										}
										logger.v("---------------------------");
										Profiler.printStats(null, logger);
									}
								}
							}
						});
				profileThread.start();
			}
		}
	}

	public static void printStats(Map<String, Item> old, Logger logger) {
		for (Map.Entry<String, Item> e : results.entrySet()) {
			Item current = e.getValue();
			// With no old map, or no earlier entry for a key, totals and average milliseconds per
			// execution are logged; otherwise only the differences since the snapshot.
			Item previous = (old == null) ? null : old.get(e.getKey());
			if (previous == null) {
				logger.v(e.getKey() + ": total_executions=" + current.totalExecutions + ", "
						+ "total_msecs=" + current.totalMsecs + ", "
						+ "recursion_calls=" + current.totalRecursiveCalls + ", "
						+ "ratio=" + ((double) current.totalMsecs / current.totalExecutions));
				continue;
			}
			logger.v(e.getKey() + ": (delta) total_executions=" + (current.totalExecutions - previous.totalExecutions)
					+ ", " + "total_msecs=" + (current.totalMsecs - previous.totalMsecs) + ", "
					+ "recursion_calls=" + (current.totalRecursiveCalls - previous.totalRecursiveCalls));
		}
	}

	public static Map<String, Item> getStats() {
		HashMap<String, Item> stats = new HashMap<String, Item>();
		synchronized (results) {
			for (Map.Entry<String, Item> entry : results.entrySet()) {
				stats.put(entry.getKey(), new Item(entry.getValue()));
			}
		}
		return stats;
	}

	public void start() {
		// A nested start on a thread already profiling only counts recursion and leaves this
		// instance's delta at zero, so its end records nothing.
		if ((isProfiling.get() != null) && isProfiling.get().booleanValue()) {
			numberOfRecursionCalls.set(numberOfRecursionCalls.get().intValue() + 1);
			return;
		}

		delta = new Date().getTime();
		isProfiling.set(true);
		numberOfRecursionCalls.set(0);
	}

	public void end() {
		// delta holds the start timestamp until here, then becomes the elapsed time: started at
		// 1000 and ended at 1250 adds 250.
		if (delta == 0) {
			return;
		}
		delta = new Date().getTime() - delta;
		isProfiling.set(false);
		synchronized (results) {
			String key = clazz.getName() + ":" + methodName;
			Item item = results.get(key);
			if (item == null) {
				item = new Item();
				results.put(key, item);
			}

			item.totalExecutions++;
			item.totalMsecs += delta;
			// Overwritten with the latest call's recursion count rather than summed.
			item.totalRecursiveCalls = numberOfRecursionCalls.get().intValue();
		}
	}
}
