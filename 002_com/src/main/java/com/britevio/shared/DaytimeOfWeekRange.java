/*
 * Tests whether a moment falls in a weekly window given as "days; HH:mm; HH:mm", the days being
 * digits 1 (Monday) to 7 (Sunday), using the default time zone.
 */
package com.britevio.shared;

import java.util.Calendar;

public class DaytimeOfWeekRange
{
	public String m_doyOfweek = "1234567";
	public String m_startStr = null;
	public String m_endStr = null;
	
	int m_startTime = 0;
	int m_endTime = 0;
	
	public DaytimeOfWeekRange(String config)
	{
		//1234567; 01:00; 02:00 - weekdays from 1 to 7 (7 - Sunday); from 01:00 to 02:00.

		String [] arr = config.split("\\s*\\Q;\\E\\s*");
		
		if (arr.length == 3)
		{
			m_doyOfweek = arr[0];
			m_startStr = arr[1];
			m_endStr = arr[2];
			
			// Times become hhmm integers, e.g. "23:30" gives 2330.
			m_startTime = Integer.parseInt(arr[1].replace(":", ""));
			m_endTime = Integer.parseInt(arr[2].replace(":", ""));
		} else
		{
			throw new RuntimeException("Wrong format. Expected 3 elements");
		}
	}
	
	public boolean matched(long ms)
	{
		Calendar c = Calendar.getInstance();
		
		c.setTimeInMillis(ms);
		
		int dowAmerican = c.get(Calendar.DAY_OF_WEEK);
		
		int dow = getDayOfWeekForEurope(dowAmerican);
		
		if (m_doyOfweek.contains("" + dow))
		{
			int h = c.get(Calendar.HOUR_OF_DAY);
			int m = c.get(Calendar.MINUTE);

			int res = h * 100 + m;
			
			// An end below the start crosses midnight: for 23:00 to 02:00, 2330 and 159 match, 200
			// does not. The day digit is checked for the moment itself, so hours after midnight
			// need the next day's digit. Equal start and end match nothing.
			if (m_endTime < m_startTime)
			{
				//from 23 to 02
				return (res >= m_startTime && res <= 2400) || res < m_endTime;
			}
			else
			{
				//from 01 to 02
				return res >= m_startTime && res < m_endTime;
			}
		}
		
		return false;
	}
	
	public static int getDayOfWeekForAmerica(int europe)
	{
		switch (europe)
		{
			case 1:
				return 2;
			case 2:
				return 3;
			case 3:
				return 4;
			case 4:
				return 5;
			case 5:
				return 6;
			case 6:
				return 7;
			default:
				break;
		}
		
		return 1;//7->1
	}
	
	public static int getDayOfWeekForEurope(int american)
	{
		switch (american)
		{
			case 2:
				return 1;
			case 3:
				return 2;
			case 4:
				return 3;
			case 5:
				return 4;
			case 6:
				return 5;
			case 7:
				return 6;
			default:
				break;
		}
		
		return 7;//1->7
	}
}
