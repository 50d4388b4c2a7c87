/*
 * Static helpers over BPoint series: the population standard deviation about a given mean, an
 * incremental update of a running mean, and a mean that also appends running-average trend points,
 * already converted to pixel coordinates, to a caller's list.
 */
package com.britevio.boom.gui.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Calculates the std. deviation
 */
public class StandardDeviation 
{
    public static double getStandardDeviation(Collection<BPoint> col, double average)
    {
        // The initial -1 is always overwritten by the square root below.
        double res = -1;

        Iterator<BPoint> it = col.iterator();
        double x, sum = 0;
        while(it.hasNext())
        {
        	x = it.next().getValue();
            sum += Math.pow(x - average, 2);
        }

        // Divides by the number of points, not by one less; an empty collection gives 0/0, which
        // is NaN.
        res = Math.sqrt(sum / col.size());

        return res;
    }
    
    public static double ajustAverage( double currentAvrg, double value, long counter )
    {
    	// Folds one more value into a mean over counter values: a mean of 4 over 3 values plus 8
    	// gives (12 + 8) / 4 = 5.
    	return ( counter * currentAvrg + value) / (counter + 1);
    }
    
    
    public static double getAverage(Collection<BPoint> col, double startX, double startY, double scaleX, double scaleY, int textSpaceLeft, int height, List<BPoint> m_trend)
    {
        Iterator<BPoint> it = col.iterator();
        double x, sum = 0, average;
        int count = 0;
        while(it.hasNext())
        {
        	BPoint bbp = it.next();
        	x = bbp.getValue();
            sum += x;
            count++;
            
            // No trend point is added for the first two values; the trend starts at the third
            // point with the mean of the first three.
            if ( count > 2 )
            {
            	average = sum / (double)count;
            	
                int xp = textSpaceLeft + (int) ((bbp.getTime() - startX) * scaleX);
                // Pixel y is measured down from the top, so it is subtracted from height and
                // larger averages are drawn higher; for example height 200, average 5, startY 0
                // and scaleY 10 give y = 150.
                int yp = height - (int) ((average - startY) * scaleY);
               
                BPoint bp = new BPoint( xp, yp );
                bp.setTime( bbp.getTime() );
                bp.setValue( average );
                m_trend.add( bp );
            }
        }

        // The overall mean of all values; an empty collection gives NaN.
        return sum / col.size();
    }
    
}
