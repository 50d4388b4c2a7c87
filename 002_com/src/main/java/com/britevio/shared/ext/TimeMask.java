/*
 * Computes the next or previous instant that matches a crontab-like mask with year, month, day,
 * weekday, weekday occurrence, hour, minute and second parts. setMask parses each part into a list
 * of allowed values: an empty list means the part is unrestricted, and negative values count back
 * from the month's end. getTimeFrom moves a Calendar one second per step and then rolls seconds,
 * minutes and hours, then year, month and day, forward or backward in that fixed order until each
 * field sits on an allowed value. The filter lists, the time zone and the reference time in
 * internalTime are state shared by these methods, so a mask must be set before any time is
 * computed.
 */
package com.britevio.shared.ext;

import com.britevio.shared.PatternB;
import com.britevio.shared.PatternMatchResult;
import com.google.gson.annotations.JsonAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Similar to <code>crontab</code> time scheduling.<br/>
 * <br/>
 * <ul>
 * <li>Month: 1-12=JAN-DEC,3 chars as ENG month</li>
 * <li>Day: 1-31,L - counted from the end of month</li>
 * <li>Hour: 0-23</li>
 * <li>Minute: 0-59</li>
 * <li>Second: 0-59</li>
 * <li>Day of week: 1-7=Mon-Sun, 3 chars as ENG day of week</li>
 * <li>Day of week modificator: 1-5, 1 to 5 week of the month,L - counted from the end of the month</li>
 * </ul>
 */
@JsonAdapter(TimeMaskJsonAdapter.class)
public class TimeMask {

    /**
     * Reference time read by getNextTime and getTime. Each constructor calls setTime, which
     * replaces this clock-reading supplier with one returning a fixed value, so the reference time
     * does not move until setTime is called again.
     */
    private transient Supplier<Long> internalTime = ()-> System.currentTimeMillis(); // default supplier from system

    /**
     * Allowed values parsed from the mask, one list per field; an empty list means the field is
     * not restricted. Months are stored as 1-12 and weekdays as 1-7 with Monday as 1. Day and
     * weekday-occurrence entries written with L are stored negated, so "1L" becomes -1.
     */
    protected transient List<Integer> filterYear = null;
    protected transient List<Integer> filterMonth = null;
    protected transient List<Integer> filterDay = null;
    protected transient List<Integer> filterHour = null;
    protected transient List<Integer> filterMin = null;
    protected transient List<Integer> filterSec = null;
    protected transient List<Integer> filterDOW = null;
    protected transient List<Integer> filterDOWMOD = null;

    /**
     * Splits one mask part into tokens made of an optional ',' or '-' separator, a number and an
     * optional L; "1-5,10" yields ("",1), ("-",5) and (",",10). A bare '*' contains no digits, so
     * it yields no tokens and leaves the filter empty.
     */
    private static final Pattern splitArray = Pattern.compile("\\s*([,-]?)\\s*(\\d+)([Ll]?)\\s*");

    // digits, commas, ranges, spaces, '*' and 'L' only
    private static final Pattern checkDigitsAndPunkt = Pattern.compile("[\\d\\,\\-\\ \\*L]+");

    /**
     * Source text of the mask; it is the only non-transient field and the sole basis of equals and
     * hashCode.
     */
    protected String mask = null;

    /**
     * Result of the latest getTimeFrom call with milliseconds dropped; it is reset to -1 by
     * setTime and by each new mask.
     */
    protected transient long nextTime = -1;

    /**
     * Zone in which all calendar fields are read, so the same mask matches different instants
     * under different zones.
     */
    protected transient TimeZone timeZone = TimeZone.getDefault();


    /**
     * Throws when the mask text does not parse or a value lies outside its field's range.
     */
    public TimeMask(String mask, long time) throws Exception {
        setTime(time);
        setMask(mask);
    }

    /**
     * Uses the system clock at construction as the fixed reference time.
     */
    public TimeMask(String mask) throws Exception {
        this(mask, System.currentTimeMillis());
    }

    public long getTime() {
        return internalTime.get();
    }

    /**
     * Freezes the reference time at the given value and clears the cached nextTime.
     */
    public void setTime(long time){
        internalTime = ()-> time;
        nextTime = -1;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Builds year/MON/day, the weekday name with its occurrence number in parentheses, the time,
     * the zone ID, and then the day position and weekday occurrence counted from the month end,
     * both of which are negative.
     */
    public String getTimeString(long time) {
        Calendar cal = Calendar.getInstance(getTimeZone(), Locale.ENGLISH);
        cal.setTimeInMillis(time);
        StringBuilder sb = new StringBuilder();

        String year = String.format("%04d", cal.get(Calendar.YEAR));
        String day = String.format("%02d", cal.get(Calendar.DATE));
        String mon = getMonth(cal.get(Calendar.MONTH) + 1);
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        dow = getOurDayOfWeek(dow);
        String dayOfWeek = getDayOfWeek(dow);

        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
        sdf2.setTimeZone(getTimeZone());
        String timeStr = sdf2.format(cal.getTime());

        int days2mothEnd = getDayNumberFromEnd(cal);
        int countofDayOfWeekWithinMonth = getDOWnumber(cal);  // positive value
        int countofDayOfWeekWithinMonthNegative = getDOWnumberFromEnd(cal);  // negative value


        sb.append(year).append('/').append(mon).append('/').append(day);
        sb.append(' ').append(dayOfWeek).append('(').append(countofDayOfWeekWithinMonth).append(") ");
        sb.append(timeStr);
        sb.append(" ").append(cal.getTimeZone().getID()).append(" ");
        sb.append(" D2ME:").append(days2mothEnd);
        sb.append(" WDME:").append(countofDayOfWeekWithinMonthNegative);
        return sb.toString();
    }

    /**
     * Position of the date counted back from the month end, with the last day as -1. On day 30 of
     * a 30-day month this gives 30 - 30 - 1 = -1, and on day 29 it gives -2, matching day filter
     * entries "1L" and "2L".
     */
    public int getDayNumberFromEnd(Calendar cal) {
        return cal.get(Calendar.DATE) - cal.getActualMaximum(Calendar.DAY_OF_MONTH) - 1;
    }

    /**
     * Counts the 7-day steps forward a copy takes to leave its month and returns that count
     * negated, so the last occurrence of a weekday gives -1. On day 25 of a 31-day month one step
     * leaves the month, giving -1. Day 20 needs two steps (to 27, then past 31), giving -2.
     */
    public int getDOWnumberFromEnd(Calendar current) {
        int countofDayOfWeekWithinMonthNegative = 0;
        Calendar cal = (Calendar) current.clone();
        int month2 = cal.get(Calendar.MONTH);
        while (month2 == cal.get(Calendar.MONTH)) {
            cal.add(Calendar.DAY_OF_YEAR, 7);
            countofDayOfWeekWithinMonthNegative++;
        }
        return countofDayOfWeekWithinMonthNegative * (-1);
    }

    /**
     * Occurrence number of the date's weekday within its month, found by stepping a copy 7 days
     * back until the month changes: days 1-7 give 1 and days 8-14 give 2. For day 10 the copy
     * reaches day 3 and then the previous month, so the result is 2.
     */
    public int getDOWnumber(Calendar current) {
        int countofDayOfWeekWithinMonth = 0; // positive value
        Calendar cal = (Calendar) current.clone();
        int month = cal.get(Calendar.MONTH);
        while (month == cal.get(Calendar.MONTH)) {
            cal.add(Calendar.DAY_OF_YEAR, -7);
            countofDayOfWeekWithinMonth++;
        }
        return countofDayOfWeekWithinMonth;
    }

    /**
     * Public accessor
     *
     * @param calendarDoW Calendar day of week (SUN=1,...,SAT=7) (Sunday - first day of
     *            week)
     * @return our internal day of week (SUN=7,MON=1,...,SAT=6) (Sunday - last
     *         day of week)
     */
    public int getOurDayOfWeek(int calendarDoW) {
        // Calendar SUNDAY (1) wraps to 7, and every other value shifts down by one, so MONDAY (2)
        // becomes 1.
        if (calendarDoW == 1) {
            calendarDoW = 7;
        } else {
            calendarDoW--;
        }
        return calendarDoW;
    }

    /**
     * Public accessor
     *
     * @param dow our internal day of week (SUN=7,MON=1,...,SAT=6) (Sunday -
     *            last day of week)
     * @return Calendar day of week (SUN=1,...,SAT=7) (Sunday - first day of
     *         week)
     */
    public int getCalendarDayOfWeek(int dow) {
        // 7 maps back to Calendar SUNDAY (1), and every other value shifts up by one.
        if (dow == 7) {
            dow = 1;
        } else {
            dow++;
        }
        return dow;
    }

    /**
     * mask is assigned before init runs, so after a parse failure getMask returns the rejected
     * text. Filters that init assigned before failing keep their new values, and the rest keep
     * their old ones.
     */
    public void setMask(String mask) throws Exception {
        this.mask = mask;
        init(mask);
    }

    public String getMask() {
        return this.mask;
    }

    /**
     * Returns next schedule time forward from internal timestamp.
     * The internal timestamp must be updated by the user, using setTime.
     */
    public long getNextTime() throws Exception {
        // Starts one step from the frozen reference time, so repeated calls return the same value
        // until setTime changes the reference.
        return getNextTimeFrom(internalTime.get(), 1);
    }

    /**
     * Returns the scheduleStep-th schedule time after the given timestamp
     */
    public long getNextTimeFrom(long fromTime, int scheduleStep) throws Exception{
        return getTimeFrom(fromTime, scheduleStep, false);
    }

    /**
     * Returns the scheduleStep-th schedule time before the given timestamp
     */
    public long getPreviousTimeFrom(long fromTime, int scheduleStep) throws Exception{
        return getTimeFrom(fromTime, scheduleStep, true);
    }

    /**
     * Computes the schedule time scheduleStep steps forward or backward (inverted) from the given timestamp
     */
    public long getTimeFrom(long fromTime, int scheduleStep, boolean inverted) throws Exception {
        // filterDay stays null until init reaches its assignment, so it serves as the sign that a
        // mask has been parsed.
        if (filterDay == null)
            throw new Exception("Please set mask first");

        Calendar cal = Calendar.getInstance(getTimeZone(), Locale.ENGLISH);
        cal.setTimeInMillis(fromTime);

        boolean isDST = timeZone.inDaylightTime(cal.getTime());
        if( isDST ) {
            if( !timeZone.inDaylightTime(cal.getTime() )) {
                // outside of DST interval, handle +1 hour advancement
                cal.add(Calendar.MILLISECOND, -1 * timeZone.getDSTSavings());
            }
        }

        // Each step measures its fine adjustment against the time reached by the previous step.
        // With scheduleStep of zero or less the loop does not run, and fromTime is returned cut to
        // the whole second.
        long baseline = fromTime;
        for(int i=0; i < scheduleStep; i++) {

            // Moving one second first makes the search strict, so a fromTime that already matches
            // is not returned. Example with hour filter [10], minute filter [30] and no second
            // filter, starting at 09:00:00: the step gives 09:00:01 and minutes roll to 09:30:01.
            // Hours then roll to 10:30:01, and fineAdjustmentHMS zeroes the seconds because more
            // than a minute has elapsed, giving 10:30:00.
            cal.add(Calendar.SECOND, inverted ? -1 : 1);
            rollUp(cal, Calendar.SECOND, 60, filterSec, inverted);
            rollUp(cal, Calendar.MINUTE, 60, filterMin, inverted);
            rollUp(cal, Calendar.HOUR_OF_DAY, 25, filterHour, inverted);

            // Larger units are aligned after the time of day. When the year or month jumps,
            // doRollUpHMS resets the time to the first allowed time of the new period, or the last
            // one when inverted.
            rollUpYear(filterYear, cal, inverted);
            rollUpMonth(filterMonth, cal, inverted);
            rollUpDays(filterDay, filterDOW, filterDOWMOD, cal, inverted);
            fineAdjustmentHMS(cal, baseline, inverted);

            baseline = cal.getTimeInMillis();
        }

        // The day-of-month branch of rollUpDays tests only the date, so its scan can end in a
        // month outside the filter. This check turns that case into an exception carrying the time
        // reached.
        if (!filterMonth.isEmpty()) {
            if (!filterMonth.contains(cal.get(Calendar.MONTH) + 1)) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy-MM-dd_HH:mm:ss.SSS z");
                simpleDateFormat.setTimeZone(getTimeZone());
                throw new Exception("expired Interval: " + simpleDateFormat.format(cal.getTime()));
            }
        }

        // The milliseconds of fromTime survive the second-based arithmetic, so they are subtracted
        // here to land on a whole second.
        cal.add(Calendar.MILLISECOND, -1 * cal.get(Calendar.MILLISECOND)); // drop milliseconds
        this.nextTime = cal.getTimeInMillis();
        return this.nextTime;
    }

    /**
     * Returns the duration between two consecutive schedule times after now
     */
    public long getDuration() throws Exception {
        // Measures the gap between the second and third matching instants after the system clock,
        // not after the stored reference time. Both calls also overwrite nextTime.
        if (filterDay == null)
            throw new Exception("Please set mask first");

        long currentTime = System.currentTimeMillis();
        long schedule1 = getNextTimeFrom(currentTime, 2);
        long schedule2 = getNextTimeFrom(currentTime, 3);

        return schedule2 - schedule1;
    }

    /**
     * Sets time to current and calculates nearest next time point
     */
    public long getNextTimeFromNow() throws Exception {
        // Refreshes the frozen reference time to the system clock before computing, which
        // getNextTime alone does not do.
        setTime(System.currentTimeMillis());
        return getNextTime();
    }

    /**
     * Matches the whole mask against a PatternB template and reads its parts back by the names y,
     * m, d, dow, dowMod, hh, mm and ss. Each part is converted with getArray.
     */
    private void init(String pattern) throws Exception {
        this.nextTime = -1;
        PatternB p = PatternB.getPattern(
                "<^[\\d\\,\\-\\*\\ ]+^.y>/<^[\\w\\d\\,\\-\\*\\ L]+^.m>/<^[\\d\\,\\-\\*\\ L]+^.d><_><^[\\w\\d\\,\\-\\*\\ L]+^.dow>(<^[\\d\\,\\-\\*\\ L]+^.dowMod>)<_><^[\\d\\,\\-\\*\\ L]+^.hh>:<^[\\d\\,\\-\\*\\ L]+^.mm>:<^[\\d\\,\\-\\*\\ L]+^.ss>");
        PatternMatchResult matchesR = p.matchesR(pattern);

        if (matchesR.isMatch()) {
            filterYear = getArray(matchesR.getValue("y"), Calendar.YEAR);
            // Month names become numbers before validation, so "jan-mar" turns into "1-3" and is
            // then read as a range. After replacement only digits, ',', '-', ' ', '*' and 'L' may
            // remain.
            String monthes = replaceMonths(matchesR.getValue("m"));
            Matcher matcher = checkDigitsAndPunkt.matcher(monthes);
            /**
             * exception if the mask contains any symbol besides digits and punctuation
             */
            if(!matcher.matches())
                throw new Exception("Invalid month pattern: "+monthes);

            filterMonth = getArray(monthes, Calendar.MONTH);
            filterDay = getArray(matchesR.getValue("d"), Calendar.DATE);
            filterHour = getArray(matchesR.getValue("hh"), Calendar.HOUR_OF_DAY);
            filterMin = getArray(matchesR.getValue("mm"), Calendar.MINUTE);
            filterSec = getArray(matchesR.getValue("ss"), Calendar.SECOND);
            // Weekday names become 1-7 with Monday first, the same numbering getOurDayOfWeek
            // produces.
            String days = replaceDaysOfWeek(matchesR.getValue("dow"));
            matcher = checkDigitsAndPunkt.matcher(days);
            /**
             * exception if the mask contains any symbol besides digits and punctuation
             */
            if(!matcher.matches())
                throw new Exception("Invalid month pattern");

            filterDOW = getArray(days, Calendar.DAY_OF_WEEK);
            // Calendar.DAY_OF_WEEK_IN_MONTH selects the 1-5 range and permits L, so "1L" here
            // means the last occurrence of the weekday in the month.
            filterDOWMOD = getArray(matchesR.getValue("dowMod"), Calendar.DAY_OF_WEEK_IN_MONTH);

            // The second filter is left out of this test, so a mask whose only restriction is on
            // seconds, or that restricts nothing, is rejected.
            if (filterYear.isEmpty() && filterMonth.isEmpty() && filterDay.isEmpty() && filterHour.isEmpty() && filterMin.isEmpty()
                    && filterDOW.isEmpty() && filterDOWMOD.isEmpty())
                throw new Exception("Incorrect configuration: " + pattern + ". less than 1 minute is not supported.");
        } else {
            throw new Exception("Incorrect configuration: " + pattern);
        }
    }

    /**
     * Picks the nearest allowed year that is not earlier than the current year, or not later when
     * inverted; a filter of [Y, Y+2] starting from Y+1 gives Y+2. On a change, the calendar moves
     * to the first day of that year (the last day when inverted) and the time resets to the first
     * allowed value. When no allowed year remains, an exception is thrown.
     */
    public void rollUpYear(List<Integer> filterYear, Calendar cal, boolean inverted) throws Exception {
        if (!filterYear.isEmpty()) {
            boolean foundNext = false;
            int currentValue = cal.get(Calendar.YEAR);

            if(inverted){
                // Among years not after the current one, the smallest distance picks the latest.
                // orElse(-1) marks that no such year is left.
                int prevYear = filterYear.stream().filter(y -> y <= currentValue).min(Comparator.comparingInt(y -> Math.abs(y - currentValue))).orElse(-1);
                if (prevYear > 0) {
                    if(prevYear != currentValue){
                        cal.set(Calendar.YEAR, prevYear);
                        cal.set(Calendar.MONTH, Calendar.DECEMBER);
                        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                        doRollUpHMS(cal, inverted);
                    }
                    foundNext = true;
                }
            } else {
                int nextYear = filterYear.stream().filter(y -> y >= currentValue).min(Comparator.comparingInt(y -> Math.abs(y - currentValue))).orElse(-1);
                if (nextYear > 0) {
                    if(nextYear != currentValue) {
                        cal.set(Calendar.YEAR, nextYear);
                        cal.set(Calendar.MONTH, Calendar.JANUARY);
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        doRollUpHMS(cal, inverted);
                    }
                    foundNext = true;
                }
            }
            if (!foundNext)
                throw new Exception("expired Interval: year");
        }
    }

    /**
     * Runs the same search over months 1-12 within the current year. If no month remains, the
     * calendar moves to the first moment of the next year, or the last moment of the previous year
     * when inverted, and searches again. Every stored month lies in 1-12, so that second search
     * always succeeds and the recursion goes one level deep.
     */
    public void rollUpMonth(List<Integer> filterMonth, Calendar cal, boolean inverted) throws Exception {
        if (!filterMonth.isEmpty()) {
            boolean foundNext = false;
            int currentValue = cal.get(Calendar.MONTH) + 1;

            if(inverted){
                int prevMonth = filterMonth.stream().filter(m -> m <= currentValue).min(Comparator.comparingInt(m -> Math.abs(m - currentValue))).orElse(-1);
                if (prevMonth > 0) {
                    if(prevMonth != currentValue){
                        // Day 1 is set before the month, so when getActualMaximum forces the
                        // fields to be computed, a day such as 31 cannot overflow a shorter target
                        // month into the following one.
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        cal.set(Calendar.MONTH, prevMonth - 1);
                        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                        doRollUpHMS(cal, inverted);
                    }
                    foundNext = true;
                }
            } else {
                int nextMonth = filterMonth.stream().filter(y -> y >= currentValue).min(Comparator.comparingInt(y -> Math.abs(y - currentValue))).orElse(-1);
                if (nextMonth > 0) {
                    if(nextMonth != currentValue) {
                        cal.set(Calendar.MONTH, nextMonth - 1);
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        doRollUpHMS(cal, inverted);
                    }
                    foundNext = true;
                }
            }

            // Compares with the present year from the system clock, not with the reference time. A
            // search that has reached a year five or more years past the present stops with an
            // exception.
            if (!foundNext) {
                if( cal.get(Calendar.YEAR) >= Calendar.getInstance(getTimeZone(), Locale.ENGLISH).get(Calendar.YEAR) + 5){
                    // mask will be good while next 5 years
                    throw new Exception("Scheduling interval is too far ahead!");
                } else {
                    if(inverted) {
                        cal.add(Calendar.YEAR, -1);
                        cal.set(Calendar.MONTH, Calendar.DECEMBER);
                        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                        doRollUpHMS(cal, inverted);
                        rollUpMonth(filterMonth, cal, inverted);
                    } else {
                        cal.add(Calendar.YEAR, 1);
                        cal.set(Calendar.MONTH, Calendar.JANUARY);
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        doRollUpHMS(cal, inverted);
                        rollUpMonth(filterMonth, cal, inverted);
                    }
                }
            }
        }
    }

    /**
     * Scans day by day from the calendar's date for at most 366 days, keeping the time of day, and
     * copies the first matching day back into cal. Without a day-of-month filter, a day matches by
     * weekday and weekday occurrence plus the year and month filters. With one, only the date or
     * its position from the month end is tested.
     */
    public void rollUpDays(List<Integer> filterDay, List<Integer> filterDOW, List<Integer> filterDOWMOD, Calendar cal, boolean inverted) throws Exception {
        if (filterDay.isEmpty() && filterDOW.isEmpty() && filterDOWMOD.isEmpty())
            return;
        int maxIteration = 366;
        if (filterDay.isEmpty()) {
            Calendar cal2 = (Calendar) cal.clone();
            while (maxIteration > 0) {
                int cal2DOW = getOurDayOfWeek(cal2.get(Calendar.DAY_OF_WEEK));
                int cal2WeekNumber = getDOWnumber(cal2);
                int dowNumberFromEnd = getDOWnumberFromEnd(cal2);
                // For example, weekday filter [5] with occurrence filter [-1] accepts only the
                // last Friday of each month.
                if (checkDayOfWeek(cal2DOW, cal2WeekNumber, dowNumberFromEnd, filterDOW, filterDOWMOD)) {
                    if (checkDay(cal2)) {
                        cal.setTimeInMillis(cal2.getTimeInMillis());
                        break;
                    }
                }
                cal2.add(Calendar.DAY_OF_YEAR, inverted ? -1 : 1);
                maxIteration--;
            }

        } else {
            Calendar cal2 = (Calendar) cal.clone();
            while (maxIteration > 0) {
                int dayNumber = cal2.get(Calendar.DATE);
                int dayNumberFromEnd = getDayNumberFromEnd(cal2);
                // A day entry of -1 (written "1L") matches the month's last day, because
                // getDayNumberFromEnd gives -1 there.
                if (filterDay.contains(dayNumber) || filterDay.contains(dayNumberFromEnd)) {

                    cal.setTimeInMillis(cal2.getTimeInMillis());
                    break;
                }
                cal2.add(Calendar.DAY_OF_YEAR, inverted ? -1: 1);
                maxIteration--;
            }
        }
        // maxIteration reaches 0 only when no day in the scanned range matched.
        if (maxIteration == 0) {
            throw new Exception("incorrect mask");
        }
    }

    /**
     * Steps one field by one unit, backward when inverted, until its value is in the filter;
     * Calendar.add carries into the larger fields. maxItr must cover a full cycle of the field: 60
     * for seconds and minutes, 25 for the 24 hours. A filter holding no reachable value uses up
     * the limit and throws.
     */
    public void rollUp(Calendar cal, int field, int maxItr, List<Integer> filter, boolean inverted) throws Exception {
        if (!filter.isEmpty()) {
            int maxIteration = maxItr;
            while (maxIteration > 0) {
                if (filter.contains(cal.get(field)))
                    break;
                cal.add(field, inverted ? -1: 1);
                maxIteration--;
            }
            if (maxIteration == 0) {
                throw new Exception("incorrect mask");
            }
        }
    }

    /**
     * Forward shorthand; the rollDown variants below pass inverted = true.
     */
    public void rollUp(Calendar cal, int field, int maxItr, List<Integer> filter) throws Exception {
        rollUp(cal, field, maxItr, filter, false);
    }

    public void rollDown(Calendar cal, int field, int maxItr, List<Integer> filter) throws Exception {
        rollUp(cal, field, maxItr, filter, true);
    }

    public void rollUpDays(List<Integer> filterDay, List<Integer> filterDOW, List<Integer> filterDOWMOD, Calendar cal) throws Exception {
        rollUpDays(filterDay, filterDOW, filterDOWMOD, cal, false);
    }

    public void rollDownDays(List<Integer> filterDay, List<Integer> filterDOW, List<Integer> filterDOWMOD, Calendar cal) throws Exception {
        rollUpDays(filterDay, filterDOW, filterDOWMOD, cal, true);
    }

    public void rollUpMonth(List<Integer> filterMonth, Calendar cal) throws Exception {
        rollUpMonth(filterMonth, cal, false);
    }

    public void rollDownMonth(List<Integer> filterMonth, Calendar cal) throws Exception {
        rollUpMonth(filterMonth, cal, true);
    }

    public void rollUpYear(List<Integer> filterYear, Calendar cal) throws Exception {
        rollUpYear(filterYear, cal, false);
    }

    public void rollDownYear(List<Integer> filterYear, Calendar cal) throws Exception {
        rollUpYear(filterYear, cal, true);
    }

    /**
     * Each check is skipped when its list is empty. Otherwise the weekday must be listed, and its
     * occurrence must be listed either counted from the start (1-5) or from the end (negative).
     */
    public boolean checkDayOfWeek(int dow, int weekNumber, int dowNumberFromEnd, List<Integer> dows, List<Integer> dowMods) {
        if (!dows.isEmpty()) {
            if (!dows.contains(dow)) {
                return false;
            }
        }
        if (!dowMods.isEmpty()) {
            if (dowMods.contains(weekNumber) || dowMods.contains(dowNumberFromEnd)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * A date passes when each non-empty year, month (1-12) and day filter contains its field.
     * Negative day entries are not tested here, but the only caller uses this method when the day
     * filter is empty.
     */
    public boolean checkDay(Calendar cal) {
        return (filterYear.isEmpty() || filterYear.contains(cal.get(Calendar.YEAR)))
                && (filterMonth.isEmpty() || filterMonth.contains(cal.get(Calendar.MONTH) + 1))
                && (filterDay.isEmpty() || filterDay.contains(cal.get(Calendar.DATE)));
    }

    /**
     * Starting from the first or last second of the day means each roll stays within its field's
     * range and never carries into a larger field, so the date chosen by the caller is kept.
     */
    private void doRollUpHMS(Calendar cal, boolean inverted) throws Exception {
        if(inverted) {
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
        } else {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
        }
        rollUp(cal, Calendar.SECOND, 60, filterSec, inverted);
        rollUp(cal, Calendar.MINUTE, 60, filterMin, inverted);
        rollUp(cal, Calendar.HOUR_OF_DAY, 25, filterHour, inverted);
    }


    /**
     * Unfiltered fields have been carried along from fromTime by the one-second step. When the
     * result has passed a larger unit boundary, they are reset to that unit's start (or end, when
     * inverted), so they sit at the first instant of the new minute, hour or day.
     */
    public void fineAdjustmentHMS(Calendar cal, long fromTime, boolean inverted) {
        /**
         * move to boundaries of the larger unit when seconds, minutes or hours are not in the list
         */
        if(inverted){
            // Uses timeZone, so fields are compared in the same zone as cal.
            Calendar from = Calendar.getInstance(getTimeZone(), Locale.ENGLISH);
            from.setTimeInMillis(fromTime);
            // Going back, if the minute is now below fromTime's minute, unfiltered seconds move to
            // 59, the last second of that minute. Minutes and hours follow the same rule against
            // the hour and the day of year.
            if (filterSec.isEmpty() && (cal.get(Calendar.MINUTE) < from.get(Calendar.MINUTE)))
                cal.add(Calendar.SECOND, 59 - cal.get(Calendar.SECOND));
            if (filterMin.isEmpty() && (cal.get(Calendar.HOUR_OF_DAY) < from.get(Calendar.HOUR_OF_DAY)))
                cal.add(Calendar.MINUTE, 59 - cal.get(Calendar.MINUTE));
            if (filterHour.isEmpty() && (cal.get(Calendar.DAY_OF_YEAR) < from.get(Calendar.DAY_OF_YEAR)))
                cal.add(Calendar.HOUR_OF_DAY, 23 - cal.get(Calendar.HOUR_OF_DAY));
        } else {
            Calendar from = Calendar.getInstance();
            from.setTimeInMillis(fromTime);
            // Only the instant is read from from, so its zone does not affect elapsed. Seconds are
            // zeroed after more than a minute, minutes after more than an hour, and hours only
            // after more than a day, each only when that field has no filter.
            long elapsed = cal.getTimeInMillis() - from.getTimeInMillis();
            if (filterSec.isEmpty() && elapsed > 60 * 1000)
                cal.add(Calendar.SECOND, -1 * cal.get(Calendar.SECOND));
            if (filterMin.isEmpty() && elapsed > 60 * 60 * 1000)
                cal.add(Calendar.MINUTE, -1 * cal.get(Calendar.MINUTE));
            if (filterHour.isEmpty() && elapsed > 24 * 60 * 60 * 1000)
                cal.add(Calendar.HOUR_OF_DAY, -1 * cal.get(Calendar.HOUR_OF_DAY));
        }
    }

    /**
     * Counts occurrences of a weekday (Monday = 1 ... Sunday = 7) in the calendar's month: it
     * finds the first occurrence from day 1, then steps 7 days until the month changes. A 31-day
     * month starting on a Monday has Mondays on days 1, 8, 15, 22 and 29, giving 5.
     */
    public int getMaxDOWNumberInMonth(int ourDOW, Calendar current) {
        int max = 0;
        Calendar cl = (Calendar) current.clone();
        cl.set(Calendar.DAY_OF_MONTH, 1);
        while (cl.get(Calendar.DAY_OF_WEEK) != getCalendarDayOfWeek(ourDOW)) {
            cl.add(Calendar.DAY_OF_YEAR, 1);
        }
        while (cl.get(Calendar.MONTH) == current.get(Calendar.MONTH)) {
            cl.add(Calendar.DAY_OF_YEAR, 7);
            max++;
        }
        return max;
    }

    /**
     * Turns one mask part into its allowed values, checking each number against its field's range;
     * the year has no range check. A trailing L negates the value and is accepted only for types
     * reaching the default branch, which among the callers are the day and the weekday occurrence.
     * "1-3,7" gives [1, 2, 3, 7], and "2L" for days gives [-2].
     */
    public List<Integer> getArray(String text, int type) throws Exception {
        int fixedType = type;

        List<Integer> list = new LinkedList<>();
        if (text == null || text.length() == 0)
            return list;
        Matcher m = splitArray.matcher(text);
        while (m.find()) {
            int digit = Integer.parseInt(m.group(2));
            switch (type) {
                // Calendar.DATE and Calendar.DAY_OF_MONTH are the same constant, so this case
                // checks the day part passed as DATE.
                case Calendar.DAY_OF_MONTH:
                    if (digit < 1 || digit > 31) {
                        throw new Exception("Invalid Day: " + digit);
                    }
                    break;
                case Calendar.MONTH:
                    if (digit < 1 || digit > 12) {
                        throw new Exception("Invalid Month: " + digit);
                    }
                    break;
                case Calendar.DAY_OF_WEEK_IN_MONTH:
                    if (digit < 1 || digit > 5) {
                        throw new Exception("Invalid Reverse modificator: " + digit);
                    }
                    break;
                case Calendar.HOUR_OF_DAY:
                    if (digit < 0 || digit > 23) {
                        throw new Exception("Invalid Hour: " + digit);
                    }
                    break;
                case Calendar.MINUTE:
                case Calendar.SECOND:
                    if (digit < 0 || digit > 59) {
                        throw new Exception("Invalid Minute: " + digit);
                    }
                    break;
                case Calendar.DAY_OF_WEEK:
                    if (digit < 1 || digit > 7) {
                        throw new Exception("Invalid Day of Week: " + digit);
                    }
                    break;
                default:
            }
            boolean isReverse = false;
            if ("L".equalsIgnoreCase(m.group(3))) {
                switch (fixedType) {
                    case Calendar.MONTH:
                    case Calendar.YEAR:
                    case Calendar.DAY_OF_WEEK:
                    case Calendar.HOUR_OF_DAY:
                    case Calendar.SECOND:
                    case Calendar.MINUTE:
                        throw new Exception("Invalid pattern");
                    default:
                        digit *= -1;
                        isReverse = true;
                }
            }
            // A token with no separator or with ',' adds one value. '-' closes a range that starts
            // after the previously added value, and an L value cannot end a range.
            String nchar = m.group(1);
            if (nchar == null || "".equals(nchar)) {
                list.add(digit);
            } else if ("-".equals(nchar)) {
                /* Value span */
                if (isReverse) {
                    throw new Exception("Invalid syntax near: " + m.group(0));
                }
                // When the start is not below the end nothing more is added, so "5-3" keeps only
                // 5.
                int lastD = list.get(list.size() - 1);
                for (int i = lastD + 1; i <= digit; i++) {
                    list.add(i);
                }
            } else if (",".equals(nchar)) {
                list.add(digit);
            }
        }
        return list;
    }

    /**
     * Case-insensitive three-letter names become month numbers 1-12, so "Jan,MAR" becomes "1,3".
     * Any other letters are left for the caller's character check to reject.
     */
    public String replaceMonths(String months) {
        String m = months;
        m = m.replaceAll("(?i)jan", "" + (Calendar.JANUARY + 1));
        m = m.replaceAll("(?i)feb", "" + (Calendar.FEBRUARY + 1));
        m = m.replaceAll("(?i)mar", "" + (Calendar.MARCH + 1));
        m = m.replaceAll("(?i)apr", "" + (Calendar.APRIL + 1));
        m = m.replaceAll("(?i)may", "" + (Calendar.MAY + 1));
        m = m.replaceAll("(?i)jun", "" + (Calendar.JUNE + 1));
        m = m.replaceAll("(?i)jul", "" + (Calendar.JULY + 1));
        m = m.replaceAll("(?i)aug", "" + (Calendar.AUGUST + 1));
        m = m.replaceAll("(?i)sep", "" + (Calendar.SEPTEMBER + 1));
        m = m.replaceAll("(?i)oct", "" + (Calendar.OCTOBER + 1));
        m = m.replaceAll("(?i)nov", "" + (Calendar.NOVEMBER + 1));
        m = m.replaceAll("(?i)dec", "" + (Calendar.DECEMBER + 1));
        return m;
    }

    /**
     * Numbers outside 1-12 give "*".
     */
    public String getMonth(int number) {
        switch (number) {
            case 1:
                return "JAN";
            case 2:
                return "FEB";
            case 3:
                return "MAR";
            case 4:
                return "APR";
            case 5:
                return "MAY";
            case 6:
                return "JUN";
            case 7:
                return "JUL";
            case 8:
                return "AUG";
            case 9:
                return "SEP";
            case 10:
                return "OCT";
            case 11:
                return "NOV";
            case 12:
                return "DEC";
            default:
                return "*";
        }
    }

    /**
     * Replaces day names with our internal day of week numbers (MON=1,...,SUN=7)
     */
    public String replaceDaysOfWeek(String days) {
        // The numbers match getOurDayOfWeek, so "mon-fri" becomes "1-5".
        String d = days;
        d = d.replaceAll("(?i)mon", "1");
        d = d.replaceAll("(?i)tue", "2");
        d = d.replaceAll("(?i)wed", "3");
        d = d.replaceAll("(?i)thu", "4");
        d = d.replaceAll("(?i)fri", "5");
        d = d.replaceAll("(?i)sat", "6");
        d = d.replaceAll("(?i)sun", "7");
        return d;
    }

    /**
     * Numbers outside 1-7 give "*".
     */
    public String getDayOfWeek(int number) {
        switch (number) {
            case 1:
                return "MON";
            case 2:
                return "TUE";
            case 3:
                return "WED";
            case 4:
                return "THU";
            case 5:
                return "FRI";
            case 6:
                return "SAT";
            case 7:
                return "SUN";
            default:
                return "*";
        }
    }

    /**
     * Equality and hash depend only on the mask text, so masks with different time zones or
     * reference times compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TimeMask)) {
            return false;
        }
        TimeMask other = (TimeMask) obj;
        return Objects.equals(this.mask, other.mask);
    }

    @Override
    public int hashCode() {
        return mask == null ? 0 : mask.hashCode();
    }
}
