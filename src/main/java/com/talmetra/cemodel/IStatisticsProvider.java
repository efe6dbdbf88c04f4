/*
 * Supplies a statistics object and lets callers reset it.
 */
package com.talmetra.cemodel;

public interface IStatisticsProvider {

	CEStatistics<?> getStatistics();

	void resetStatistics();

}
