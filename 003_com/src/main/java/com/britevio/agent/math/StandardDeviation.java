/*
 * Computes the population mean and standard deviation of a collection of doubles, and updates a
 * running mean and deviation with one new value without walking the collection again; main prints
 * both routes over the same sample.
 */
package com.britevio.agent.math;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class StandardDeviation {
	
	/**
	 * Divides the sum of squared distances from the given average by the count, not by count minus
	 * one; for 2,2,2,10,10,4 with average 5 the sum is 78, 78/6 = 13, giving about 3.606. An empty
	 * collection gives NaN.
	 */
	public static double getStandardDeviation (Collection<Double> col, double average) {
		double res = -1;
		Iterator<Double> it = col.iterator();
		double sum=0;
		while (it.hasNext()) {
			double x = it.next();
			sum += Math.pow(x - average, 2.0);
		}
		res = Math.sqrt(sum/col.size());
		return res;
	}
	
	public static double ajustStandardDeviation (double currentStdev, double currAvrg, double value, long count) {
		double res = -1;
		// Rebuilds the old squared-distance sum from the deviation (13 × 6 = 78); that sum stays
		// measured around the old average, not the new one.
		double prevsumd = Math.pow(currentStdev, 2.0) * count; 
		double averageNew = ajustAverage(currAvrg, value, count);
		double deltaAvrg = averageNew - currAvrg;
		double sum = prevsumd + Math.pow(value - averageNew, 2.0);
		// Adds a tenth of the average shift on top; adding 25 to the sample above gives
		// sqrt(371.88/7) ≈ 7.289 plus 0.286 ≈ 7.575.
		res = (Math.sqrt( sum/(count+1))+deltaAvrg*0.1);
		return res;
	}
	
	public static double getAverage (Collection<Double> col) {
		Iterator<Double> it = col.iterator();
		double sum=0;
		while (it.hasNext()) {
			double x = it.next();
			sum += x;
		}
		return sum/col.size();
	}
	
	/**
	 * Weights the old average by the count already seen: (6 × 5 + 25) / 7 ≈ 7.857.
	 */
	public static double ajustAverage (double currentAvrg, double value, long counter) {
		return (counter*currentAvrg + value)/(counter+1);
	}
	
	public static void main(String[] args) {
		List<Double> values = new ArrayList<Double>();
		values.add(2.0);
		values.add(2.0);
		values.add(2.0);
		values.add(10.0);
		values.add(10.0);
		values.add(4.0);
		double avg = getAverage(values);
		double stdev = getStandardDeviation(values, avg);
		System.out.println( avg + " +- " + stdev);
		System.out.println( ajustAverage(avg, 25.0, values.size()) );
		System.out.println( ajustStandardDeviation(stdev, avg, 25.0, values.size()) );
		values.add(25.0);
		avg = getAverage(values);
		System.out.println( avg );
		System.out.println( getStandardDeviation(values, avg) );
		System.out.println("-----------------------------");
		System.out.println( avg + " +- " + stdev);
		values.add(5.0);
		System.out.println( avg + " +- " + stdev);
		values.add(7.0);
		System.out.println( avg + " +- " + stdev);
		values.add(9.0);
		System.out.println( avg + " +- " + stdev);
		avg = getAverage(values);
		System.out.println( avg );
		System.out.println( getStandardDeviation(values, avg) );
		System.exit(0);
		
		values = new ArrayList<Double>();
		values.add(3.0);
		values.add(7.0);
		values.add(7.0);
		values.add(19.0);
		values.add(7.0);
		values.add(7.0);
		values.add(7.0);
		avg = getAverage(values);
		System.out.println( avg );
		System.out.println( getStandardDeviation(values, avg) );
	}

}
