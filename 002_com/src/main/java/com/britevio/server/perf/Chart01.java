/*
 * Periodically turns the server's event history into PNG chart images under srv/html. onGetData,
 * called by the scheduler, throttles runs and calls generateCharts. generateCharts builds one
 * Stats7 through process() and hands it to the pie, time-series and bar chart methods. process
 * feeds each event from two engine iterators into Stats7.add, which counts events by severity,
 * active or closed state, host, and local day and hour within a seven-day window ending today.
 * Each chart method reads that one snapshot and writes its own image file, and errors are logged
 * rather than passed back to the scheduler.
 */
package com.britevio.server.perf;

import com.britevio.log.RTLogger;
import com.britevio.sa.SchedulerTask;
import com.britevio.server.ServerEngine;
import com.britevio.shared.Interval;
import com.britevio.shared.SEventFwd;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.DateTickUnitType;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Scheduler task whose only work is drawing charts; every lifecycle hook except onGetData does
 * nothing and reports success.
 */
public class Chart01 extends SchedulerTask {
    /**
     * Shared 9-point font for pie titles, refresh-time subtitles and pie labels.
     */
    public static final Font TITLE_FONT = new Font("SansSerif", Font.PLAIN, 9);
    private static final Color COLOR_LIGHT_GREY = new Color(0xef, 0xef, 0xef);
    /**
     * Per-severity colors used by every chart; series 0..5 in each chart run from critical
     * (COLOR_RED) down to unknown, and the setSeriesPaint calls depend on that order.
     */
    private static final Color COLOR_UNKNOWN = new Color(0x96, 0x96,0x96);
    private static final Color COLOR_NORMAL = new Color(0x14, 0xff,0x14);
    private static final Color COLOR_WARNING = new Color(0x25, 0x44, 0x83);
    private static final Color COLOR_MINOR = new Color(0xff, 0xff, 0x0a);
    private static final Color COLOR_MAJOR = new Color(0xde, 0x8e, 0x23);
    private static final Color COLOR_RED = new Color(0xff, 0x00,0x00);

 /**
  * Wall-clock milliseconds when the last chart run finished; starting at 0 lets the first call
  * pass the 60-second gate.
  */
 private long m_lastTime = 0;
    /**
     * True only while a run is in progress, so a call that overlaps a run returns without starting
     * a second one.
     */
    private boolean m_isRunning = false;
    
    public Chart01 (String taskName) {
        super(taskName);
        // Scheduler interval for onGetData; the method adds its own 60-second gate, measured from
        // the end of the previous run.
        setInterval(Interval.getSimpleInterval(300));
    }

    @Override
    public boolean onGetData() {
        if (!m_isRunning) {
            long time = System.currentTimeMillis();
            //check if 1 minute has been passed
            if (time - m_lastTime > 60000L) {
                try {
                    // Set before drawing and cleared in finally, so a run that throws cannot leave
                    // the flag set and block all later runs.
                    m_isRunning = true;
                    generateCharts();
                } catch (Throwable e) {
                    RTLogger.print(5, "Charting error: " + e);
                } finally {
                    m_isRunning = false;
                    // Read after the run rather than reusing time, so the gap counts from
                    // completion: a run that starts at t and takes 20 s allows the next one only
                    // after t + 80 s.
                    m_lastTime = System.currentTimeMillis();
                }
                // Elapsed time is measured from the time read before the gate, so it is logged
                // whether the run succeeded or failed.
                RTLogger.print(5, "Charting " + (System.currentTimeMillis() - time) + "ms");
            }
        }
        // Returns true on every path, whether charts were drawn, skipped by the gate or failed.
        return true;
    }

    @Override
    public boolean onInit() throws Exception {
        return true;
    }

    @Override
    public boolean onStartRun() {
        return true;
    }

    @Override
    public boolean onStopRun() {
        return true;
    }

    @Override
    protected boolean onStopTask() {
        return true;
    }

    @Override
    public boolean refresh() {
        return true;
    }

    /**
     * Runs the whole pipeline once. A single Stats7 snapshot feeds every chart, so all images come
     * from the same pass over the events. A throwable from any step stops the charts that follow
     * it and is logged instead of being thrown.
     */
    public void generateCharts() {
        try {
            Stats7 stat = process();
            generateMessagesPieActive(stat, "srv/html/activeMsgPie.png", "Active Indications by Severity");
            generateMessagesPieClosed(stat, "srv/html/acknMsgPie.png", "Closed Indications by Severity");
            
            // The auto-versus-operator split covers closed events only, because Stats7.add
            // increments these two counters only for events that are not active.
            DefaultPieDataset pieDataset = new DefaultPieDataset();
            pieDataset.setValue("Auto ackn.", stat.autoClosed.get());
            pieDataset.setValue("Operator ackn.", stat.opClosed.get());
            saveFile("srv/html/auto_op_ackn.png", pieDataset, "Auto vs Operator closed");
            
            //get top hosts and save it
            Map<Integer, String> byCount = new TreeMap<Integer, String>(new Comparator<Integer>() {
                @Override
                public int compare(Integer o1, Integer o2) {
                    // Reversed arguments sort counts from highest to lowest, so the iteration
                    // below yields the busiest hosts first. Equal counts never compare as equal,
                    // so hosts with the same count are all kept.
                    int c = Integer.compare(o2, o1);
                    return c != 0 ? c : 1;
                }                
            });
            // Turns host-to-count into count-to-host. The comparator never returns 0, so each host
            // gets its own entry even when counts tie. Tied hosts appear in HashMap iteration
            // order.
            for (Map.Entry<String, AtomicInteger> en: stat.byHosts.entrySet()) {
                byCount.put(en.getValue().get(), en.getKey());
            }            
            pieDataset = new DefaultPieDataset();
            Iterator<Map.Entry<Integer, String>> it = byCount.entrySet().iterator();
            // Takes at most the first five entries, which are the five hosts with the most events.
            // With fewer hosts the pie simply has fewer slices.
            for (int count = 5; it.hasNext() && count > 0; --count) {
                Map.Entry<Integer, String> en = it.next();
                // Host names are the slice keys. saveFile sets section colors by severity name, so
                // these slices use the library's default colors.
                pieDataset.setValue(en.getValue(), en.getKey());                
            }
            saveFile("srv/html/hostsInd.png", pieDataset, "Active Indications Top 5 Hosts");
            //generate indication graphics            
            generateActivityCharts(stat);
            generateActivityBarCharts(stat);
        } catch (Throwable e) {
            RTLogger.print(3, "Error generating charts." , e);
        }
    }
    
    /**
     * generate activity charts by severity for last 7 days and today by hour.
     * @param stat
     * @throws IOException
     */
    public void generateActivityCharts(Stats7 stat) throws IOException {
        // One series per severity. The order in which they are added to the dataset below fixes
        // the series indices 0..5 that the renderer colors.
        TimeSeries ts_crit = new TimeSeries("critical");
        TimeSeries ts_majo = new TimeSeries("major");
        TimeSeries ts_mino = new TimeSeries("minor");
        TimeSeries ts_warn = new TimeSeries("warning");
        TimeSeries ts_norm = new TimeSeries("normal");
        TimeSeries ts_unkn = new TimeSeries("unknown");
        
        // Day index i is the same as Stats7's first array index: day 0 is min (local midnight six
        // days ago) and day 6 is today.
        for (int i = 0; i < 7; ++i) {
            // Each day gets a fresh calendar that is moved by calendar days from min rather than
            // by fixed milliseconds, so a DST change does not shift the hours.
            Calendar curr = Calendar.getInstance();
            curr.setTimeInMillis(stat.min.getTimeInMillis());
            curr.add(Calendar.DATE, i);
            for (int j = 0; j < 24; ++j) {
                // min has zero minutes and seconds, so each step lands on the start of hour j of
                // day i.
                curr.set(Calendar.HOUR_OF_DAY, j);
                //stop if we went too far
                if (curr.after(Calendar.getInstance())) break;
                Hour hour = new Hour(curr.getTime());
                // addOrUpdate takes the AtomicInteger as a Number. The cells are non-null only
                // because process() ran fillNullsAll, and a repeated Hour replaces its point
                // instead of adding a second one.
                ts_crit.addOrUpdate(hour, stat.crtitical[i][j]);
                ts_majo.addOrUpdate(hour, stat.major[i][j]);
                ts_mino.addOrUpdate(hour, stat.minor[i][j]);
                ts_warn.addOrUpdate(hour, stat.warning[i][j]);
                ts_norm.addOrUpdate(hour, stat.normal[i][j]);
                ts_unkn.addOrUpdate(hour, stat.unknown[i][j]);
            }
        }
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        dataset.addSeries(ts_crit);
        dataset.addSeries(ts_majo);
        dataset.addSeries(ts_mino);
        dataset.addSeries(ts_warn);
        dataset.addSeries(ts_norm);
        dataset.addSeries(ts_unkn);        
                
        // Legend on, tooltips and URLs off.
        JFreeChart chart = ChartFactory.createTimeSeriesChart("Indication activity last 7 days", 
                "Time", "Indications count", dataset, true, false, false);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The subtitle shows when the image was rendered, not when the counts were gathered.
        TextTitle timeOfRefresh = new TextTitle(sdf.format(new Date(System.currentTimeMillis())));
        timeOfRefresh.setFont(TITLE_FONT);
        chart.addSubtitle(timeOfRefresh);
        chart.getLegend().setBorder(0, 0, 0, 0);
        
        XYPlot plot = (XYPlot)chart.getPlot();
        chart.getLegend().setBackgroundPaint(COLOR_LIGHT_GREY);
        
        XYItemRenderer br = plot.getRenderer();        
        br.setSeriesPaint(0, COLOR_RED);                                          
        br.setSeriesPaint(1, COLOR_MAJOR);                                          
        br.setSeriesPaint(2, COLOR_MINOR);                                          
        br.setSeriesPaint(3, COLOR_WARNING);                                          
        br.setSeriesPaint(4, COLOR_NORMAL);                                          
        br.setSeriesPaint(5, COLOR_UNKNOWN);
	    
        plot.setOutlineVisible(false);
        plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
	    
        DateAxis dateAxis = (DateAxis) plot.getDomainAxis();
        dateAxis.setVerticalTickLabels(true);
        // Ticks every 8 hours across the seven-day span keep the vertical date labels from
        // crowding.
        dateAxis.setTickUnit(new DateTickUnit(DateTickUnitType.HOUR, 8));
        SimpleDateFormat SDF_dmhm = new SimpleDateFormat("dd MMM HH:mm");
        dateAxis.setDateFormatOverride(SDF_dmhm);
        	    
        ChartUtils.saveChartAsPNG(new File("srv/html/indActivity7d.png"), chart, 600, 300);
                
        //now generate similar plot, but for today and 1 hour interval
        Day dayNow = new Day();
        // The second chart reuses the same seven-day dataset. Only the domain range set below,
        // from the start to the end of today, narrows the view to the current day.
        JFreeChart chart2 = ChartFactory.createTimeSeriesChart("Indication activity today", 
                "Time", "Indication count", dataset, true, false, false);
        TextTitle timeOfRefresh2 = new TextTitle(sdf.format(new Date(System.currentTimeMillis())));
        timeOfRefresh2.setFont(TITLE_FONT);
        chart2.addSubtitle(timeOfRefresh);
        chart2.getLegend().setBorder(0, 0, 0, 0);
        
        XYPlot plot2 = (XYPlot)chart2.getPlot();
        chart2.getLegend().setBackgroundPaint(COLOR_LIGHT_GREY);
        
        XYItemRenderer br2 = plot2.getRenderer();        
        br2.setSeriesPaint(0, COLOR_RED);                                          
        br2.setSeriesPaint(1, COLOR_MAJOR);                                          
        br2.setSeriesPaint(2, COLOR_MINOR);                                          
        br2.setSeriesPaint(3, COLOR_WARNING);                                          
        br2.setSeriesPaint(4, COLOR_NORMAL);                                          
        br2.setSeriesPaint(5, COLOR_UNKNOWN);
        
        DateAxis domainAxis = (DateAxis) plot2.getDomainAxis();
        // Day() is the current local day. Without this range the axis would fit itself to all
        // seven days of data.
        domainAxis.setRange(dayNow.getStart(), dayNow.getEnd());
        
        plot2.setOutlineVisible(false);
        plot2.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
        
        domainAxis.setVerticalTickLabels(true);
        // Hourly ticks labelled HH:mm, giving 24 ticks across the 600-pixel width.
        domainAxis.setTickUnit(new DateTickUnit(DateTickUnitType.HOUR, 1));
        SimpleDateFormat SDF_hm = new SimpleDateFormat("HH:mm");
        domainAxis.setDateFormatOverride(SDF_hm);
        	    
        ChartUtils.saveChartAsPNG(new File("srv/html/indActivity1d.png"), chart2, 600, 300);
    }
    
    /**
     * Shows the same seven days as grouped bars. Each day's 24 hourly cells are summed per
     * severity, which gives one category per day labelled dd MMM and six bars in each category.
     */
    public void generateActivityBarCharts(Stats7 stat) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        SimpleDateFormat sdf_ddMM = new SimpleDateFormat("dd MMM");
        for(int i = 0; i < 7; ++i) {
            Calendar curr = Calendar.getInstance();
            // The day's date is rebuilt from min in the same way as in the time-series chart, here
            // only to make the category label.
            curr.setTimeInMillis(stat.min.getTimeInMillis());
            curr.add(Calendar.DATE, i);
            
            int crit = 0, majo = 0, mino = 0, warn = 0, norm = 0, unkn = 0;
            for (int j = 0; j < 24; ++j) {
                // Relies on fillNullsAll having filled every cell. Example: two critical events in
                // the 09:00 hour and one in the 17:00 hour of day 2 give crit = 3 for that day.
                crit += stat.crtitical[i][j].get();
                majo += stat.major[i][j].get();
                mino += stat.minor[i][j].get();
                warn += stat.warning[i][j].get();
                norm += stat.normal[i][j].get();
                unkn += stat.unknown[i][j].get();
            }            
            String day = sdf_ddMM.format(curr.getTime());
            
            // Row keys added in this order become series 0..5, which the setSeriesPaint calls
            // below depend on.
            dataset.addValue(crit, "critical", day);
            dataset.addValue(majo, "major", day);
            dataset.addValue(mino, "minor", day);
            dataset.addValue(warn, "warning", day);
            dataset.addValue(norm, "normal", day);
            dataset.addValue(unkn, "unknown", day);
        }
        
        JFreeChart chart = ChartFactory.createBarChart("Indication activity last 7 days", "Time", 
                "Indications count", dataset, PlotOrientation.VERTICAL, true, false, false);
        chart.getLegend().setBorder(0, 0, 0, 0);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TextTitle timeOfRefresh = new TextTitle(sdf.format(new Date(System.currentTimeMillis())));
        timeOfRefresh.setFont(TITLE_FONT);
        chart.addSubtitle(timeOfRefresh);
        
        CategoryPlot plot = (CategoryPlot)chart.getPlot();
        chart.getLegend().setBackgroundPaint(COLOR_LIGHT_GREY);
        
        CategoryAxis domainAxis = plot.getDomainAxis();
        // Category labels are rotated to vertical.
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_90);
        
        BarRenderer br = (BarRenderer)plot.getRenderer();
        
        br.setSeriesPaint(0, COLOR_RED);                                          
        br.setSeriesPaint(1, COLOR_MAJOR);                                          
        br.setSeriesPaint(2, COLOR_MINOR);                                          
        br.setSeriesPaint(3, COLOR_WARNING);                                          
        br.setSeriesPaint(4, COLOR_NORMAL);                                          
        br.setSeriesPaint(5, COLOR_UNKNOWN);                                  
                
        // No gap between the six bars within a day's group.
        br.setItemMargin(0);
        
        // Write errors are caught and logged here, so a failed bar chart leaves the files written
        // before it in place.
        try {
            ChartUtils.saveChartAsPNG(new File("srv/html/indBarActivity7d.png"), chart, 600, 500);
        } catch (IOException e) {
            RTLogger.print(3, "Error generating charts." , e);
        }
    }
    
    /**
     * Slot indices follow Stats7.add: slot 5 is critical down to slot 0 for unknown, after
     * negative severities are shifted by 6. Errors are logged and swallowed, so generateCharts
     * goes on to the next chart.
     */
    public void generateMessagesPieActive(Stats7 stat, String filename, String title) {
        try {
            DefaultPieDataset pieDataset = new DefaultPieDataset();
            pieDataset.setValue("critical", stat.active[5]);
            pieDataset.setValue("major", stat.active[4]);
            pieDataset.setValue("minor", stat.active[3]);
            pieDataset.setValue("warning", stat.active[2]);
            pieDataset.setValue("normal", stat.active[1]);
            pieDataset.setValue("unknown", stat.active[0]);
            saveFile(filename, pieDataset, title);
        } catch (Throwable e) {
            RTLogger.print(3, "Error generating charts." , e);
        }
    }
    
    /**
     * Same layout as the active pie but over the closed counts. The keys must stay exactly the six
     * severity names for saveFile's section colors to match.
     */
    public void generateMessagesPieClosed(Stats7 stat, String filename, String title) {
        try {
            DefaultPieDataset pieDataset = new DefaultPieDataset();
            pieDataset.setValue("critical", stat.closed[5]);
            pieDataset.setValue("major", stat.closed[4]);
            pieDataset.setValue("minor", stat.closed[3]);
            pieDataset.setValue("warning", stat.closed[2]);
            pieDataset.setValue("normal", stat.closed[1]);
            pieDataset.setValue("unknown", stat.closed[0]);
            saveFile(filename, pieDataset, title);
        } catch (Throwable e) {
            RTLogger.print(3, "Error generating charts." , e);
        }
    }
    
    /**
     * Renders any pie dataset to a 300x200 PNG at filename, with a title, a refresh-time subtitle,
     * no legend, and labels showing the key, its value in brackets and, on a second line, its
     * percentage. Section colors are set by key name, so only datasets keyed by the six severity
     * names get them. IOException is passed to the caller.
     */
    public void saveFile(String filename, DefaultPieDataset pieDataset, String titleStr) throws IOException {        
        //need to create string title
        JFreeChart chart = ChartFactory.createPieChart(titleStr, pieDataset, false, false, false);
        TextTitle title = chart.getTitle();
        title.setFont(TITLE_FONT);
        title.setBorder(0, 0, 0, 0);
        //create time title
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TextTitle timeOfRefresh = new TextTitle(sdf.format(new Date(System.currentTimeMillis())));
        timeOfRefresh.setFont(TITLE_FONT);
        chart.addSubtitle(timeOfRefresh);
        Color color_white = new Color(0xff, 0xff, 0xff);
        PiePlot plot = (PiePlot)chart.getPlot();
        plot.setSectionPaint("critical", COLOR_RED);                                          
        plot.setSectionPaint("major", COLOR_MAJOR);                                          
        plot.setSectionPaint("minor", COLOR_MINOR);                                          
        plot.setSectionPaint("warning", COLOR_WARNING);                                          
        plot.setSectionPaint("normal", COLOR_NORMAL);                                          
        plot.setSectionPaint("unknown", COLOR_UNKNOWN);
        plot.setLabelFont(TITLE_FONT);
        plot.setLabelOutlinePaint(color_white);
        plot.setLabelGenerator(new StandardPieSectionLabelGenerator(
                "{0} ({1})\n{2}"));            

        plot.setLabelBackgroundPaint(color_white);
        plot.setOutlinePaint(color_white);
        plot.setOutlineVisible(false);
        // Interior gap 0.1 reserves 10 percent of the plot area around the pie. A label gap of 0
        // puts the labels right against the plot edge.
        plot.setInteriorGap(0.1);
        plot.setLabelGap(0);
        
        // The path is relative, so it resolves against the process's working directory.
        ChartUtils.saveChartAsPNG(new File(filename),
                chart, 300, 200);        
    }
    
    /**
     * Builds a fresh Stats7 on every call, first from the active-and-inserted-as-closed iterator
     * and then from the closed iterator. If either iteration throws, the stack trace is printed
     * and the counts gathered so far are kept.
     */
    public Stats7 process() {
        Stats7 stat = new Stats7();
        try {
            Iterator<SEventFwd> it = ServerEngine.getInstance().getEventsRouter().getEventOperations().getActiveAndInsertedAsClosedIterator();
            while (it.hasNext()) {
                stat.add(it.next());
            }
            it = ServerEngine.getInstance().getEventsRouter().getEventOperations().getClosedIterator();
            while (it.hasNext()) {
                stat.add(it.next());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }        
        // Must come after every add, on both paths, because add creates buckets only for hours
        // that had events.
        stat.fillNullsAll();
        return stat;
    }
    
    /**
     * Stats for last N days.
     *
     */
    public static class Stats7 {
        /**
         * Per-severity counts indexed [day][hour], where the day is counted from min's local date
         * and the hour is the local HOUR_OF_DAY. Cells start as null, apply creates a cell on its
         * first event, and fillNullsAll sets every remaining cell to a zero counter.
         */
        public AtomicInteger unknown[][] = new AtomicInteger[7][24];
        public AtomicInteger normal[][] = new AtomicInteger[7][24];
        public AtomicInteger warning[][] = new AtomicInteger[7][24];
        public AtomicInteger minor[][] = new AtomicInteger[7][24];
        public AtomicInteger major[][] = new AtomicInteger[7][24];
        public AtomicInteger crtitical[][] = new AtomicInteger[7][24];
        
        /**
         * Totals by severity index 0..5 (unknown through critical), split by whether the event is
         * active. Unlike the grids, they count events of any age, including those older than min.
         */
        public AtomicInteger[] active = new AtomicInteger[6];
        public AtomicInteger[] closed = new AtomicInteger[6];
        
        /**
         * Closed events only, split by isClosedByOperator.
         */
        public AtomicInteger autoClosed = new AtomicInteger(0);
        public AtomicInteger opClosed = new AtomicInteger(0);
        
        public Calendar start = null;
        /**
         * Local midnight six days before now. It opens the seven-day window and is the origin of
         * the day index.
         */
        public Calendar min = null;
        
        /**
         * map hostname and count of indications
         */
        public Map<String, AtomicInteger> byHosts = new HashMap<String, AtomicInteger>();
        
        /**
         * 86,400,000 ms, a fixed 24-hour day, which is why add corrects for DST before dividing by
         * it.
         */
        public final static int MILLIS_IN_DAY = 3600000 * 24;
                
        public Stats7() {
            for (int i = 0; i < 6; ++i) {
                active[i] = new AtomicInteger(0);
                closed[i] = new AtomicInteger(0);
            }
            //get current time
            start = Calendar.getInstance();
            min = Calendar.getInstance();            
            //calc minimum time            
            min.set(Calendar.MILLISECOND, 0);
            min.set(Calendar.SECOND, 0);
            min.set(Calendar.MINUTE, 0);
            min.set(Calendar.HOUR_OF_DAY, 0);
            // Going back 6 days rather than 7 keeps today inside the window: run on the 10th, min
            // is the 4th at 00:00, and indices 0..6 cover the 4th through the 10th.
            min.add(Calendar.DATE, -6);
        }
        
        /**
         * Must run after every add and before any chart reads the grids, because the charts call
         * get() on every cell.
         */
        public void fillNullsAll() {
            fillNulls(unknown);
            fillNulls(normal);
            fillNulls(warning);
            fillNulls(minor);
            fillNulls(major);
            fillNulls(crtitical);            
        }
        
        public void fillNulls(AtomicInteger[][] array) {
            for (int i = 0; i < array.length; ++i) {
                // Uses the first row's length for every row, which holds because all six grids are
                // 7x24.
                for (int j = 0; j < array[0].length; ++j) {
                    if (array[i][j] == null) {
                        array[i][j] = new AtomicInteger(0);
                    }
                }
            }
        }
        
        /**
         * Counts one event into the severity totals and its host's count. If the event is not
         * older than min, it also goes into the hourly grid for its severity.
         */
        public void add(SEventFwd se) {    
            int sev = se.getSeverityInt();
            // Severity is used as an array index, so values -6..-1 are shifted by 6 onto the same
            // slots 0..5 as values 0..5; for example -1 becomes 5, the critical slot.
            if (sev < 0) {
                sev += 6;
            }
            
            if (se.isActive()) {
                active[sev].incrementAndGet();
            } else {
                closed[sev].incrementAndGet();
                if (se.isClosedByOperator()) {
                    opClosed.incrementAndGet();
                } else {
                    autoClosed.incrementAndGet();
                }
            }
            //process host stat
            String node = se.getNode();
            // Host fallback: an empty node uses the agent node, and if that is also empty the
            // event is filed under the fixed name BOOM_SERVER.
            if (node.length() == 0) {
                if (se.getAgentNode().length() > 0) {
                    node = se.getAgentNode();
                } else {
                    node = "BOOM_SERVER";
                }
            }
            // A host's first event creates its counter at 1, and each later event of any age or
            // state adds 1.
            AtomicInteger countByHost = byHosts.get(node);
            if (countByHost == null) {
                countByHost = new AtomicInteger(1);
                byHosts.put(node, countByHost);
            } else {
                countByHost.incrementAndGet();
            }
            // get time diff from minimum date and use this as index
            long diffMillis = se.getSTime() - min.getTimeInMillis();
            // Events older than min are left out of the grid but are still counted in the totals
            // above.
            if (diffMillis >= 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(se.getSTime());

                // Turns the UTC gap into a local-clock gap by adding the event's zone and DST
                // offsets and subtracting min's, then divides by a 24-hour day. Example: if DST
                // (+1 h) begins between min and an event at 00:30 local three days later, the raw
                // gap is 2 days 23.5 h. Adding the 1 h gives 3 days 0.5 h, so the index is 3;
                // without the correction the event would fall on day 2.
                int daysFromMin = (int) ((diffMillis + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)
                        - min.get(Calendar.ZONE_OFFSET) - min.get(Calendar.DST_OFFSET)) / MILLIS_IN_DAY);  //index from start of N days                 
                // The event's local hour is the grid's second index.
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                // negative and positive severity values map to the same bucket
                switch (se.getSeverityInt()) {
                    case -6:
                    case 0:
                        apply(unknown, daysFromMin, hour);
                        break;
                    case -5:
                    case 1:
                        apply(normal, daysFromMin, hour);
                        break;
                    case -4:
                    case 2:
                        apply(warning, daysFromMin, hour);
                        break;
                    case -3:
                    case 3:
                        apply(minor, daysFromMin, hour);
                        break;
                    case -2:
                    case 4:
                        apply(major, daysFromMin, hour);
                        break;
                    case -1:
                    case 5:
                        apply(crtitical, daysFromMin, hour);
                        break;
                }
            }
        }
        
        /**
         * Creates a cell at 1 on its first use, so until fillNulls runs a grid holds counters only
         * for hours that had events.
         */
        private void apply(AtomicInteger[][] array, int daysFromMin, int hour) {
            AtomicInteger count = array[daysFromMin][hour];
            if (count == null) {
                array[daysFromMin][hour] = new AtomicInteger(1);
            } else {
                count.incrementAndGet();
            }              
        }
    }
    
}
