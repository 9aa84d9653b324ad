/*
 * Splits mapping by source: lines whose file path contains "order", in any case, emit an
 * "order-flag" value with call count and status. All other lines are treated as passenger records
 * and kept only when registered before the day after customTime and their status is "0". Both
 * kinds are keyed by passenger id. Counters in the "records" group record totals, malformed lines
 * and valid passengers for the driver to log.
 */
package com.didi.zipper.mapper;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class PassengerZipperMapper extends Mapper<LongWritable, Text, Text, Text> {
	
	/**
	 * These are reused across map calls and reset before each write.
	 */
	private Text k = new Text();
	private Text v = new Text();
	
	private static final String SEPARATOR = "||";


	@Override
	public void map(LongWritable key, Text value, Context context)
			throws IOException, InterruptedException {
		String line = value.toString();
		
		String path = ((FileSplit) context.getInputSplit()).getPath().toString();
		
		// The match is on the whole path, so a directory named with "order" also routes its files
		// here.
		if (path.toLowerCase().contains("order")) {
			context.getCounter("records", "totalorder").increment(1);
			
			// A positive limit keeps trailing empty fields and leaves extra separators inside the
			// last part, so only lines with fewer than 38 fields are rejected.
			final String[] fields = line.split("\\|\\|", 38);
			if (fields.length != 38) {
				System.out.println(line);
				context.getCounter("records", "order length invalid").increment(1);
				return;
			}
			String pid = fields[1];
			String callCount = fields[14];
			String status = fields[4];
			k.set(pid);
			v.set("order-flag"+SEPARATOR+callCount+SEPARATOR+status);
			context.write(k, v);
		}else{
			context.getCounter("records", "totalPassenger").increment(1);
			
			// The same rule applies with 24 fields, counted under "Passenger length invalid".
			String[] fields = line.split("\\|\\|", 24);
			if (fields.length != 24) {
				System.out.println(line);
				context.getCounter("records", "Passenger length invalid").increment(1);
				return;
			}
			
			String customTime = context.getConfiguration().get("customTime");  //yyyy/MM/dd
			// For example, 2013/12/23 becomes 2013-12-23.
			String beginDate = customTime.replaceAll("/", "-");
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
			Calendar cal = Calendar.getInstance();
			try {
				// If parsing fails, the calendar keeps the current time, so endDate becomes the
				// day after today.
				cal.setTime(df.parse(customTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			cal.add(Calendar.DATE, 1);
			String endDate = df.format(cal.getTime()).replaceAll("/", "-");
			
			String area = fields[15];
			String channel = fields[14];
			String pid = fields[0];
			String status = fields[12];
			String regTime = fields[8];
			// Passengers with an empty registration time are dropped without being counted.
			if (regTime == null || regTime.equals("")) {
				return;
			}
			final DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date d1 = df1.parse(regTime);
				Date d2 = df1.parse(endDate+" 00:00:00");
				// With customTime 2013/12/23 the cutoff is 2013-12-24 00:00:00, so a registration
				// at 2013-12-23 23:59:59 with status "0" is kept.
				if (!(d1.compareTo(d2) < 0) || status == null || !status.equals("0")) {
					return;
				}
				
				context.getCounter("records", "validPassenger").increment(1);
				
				k.set(pid);
				// The value field order is begin, end, channel, area, pid, status, regTime.
				v.set(beginDate+SEPARATOR+
						endDate+SEPARATOR+
						channel+SEPARATOR+
						area+SEPARATOR+
						pid+SEPARATOR+
						status+SEPARATOR+
						regTime);
				
				context.write(k, v);
				
			} catch (ParseException e) {
				// A registration time not in yyyy-MM-dd HH:mm:ss form drops the record after the
				// trace is printed.
				e.printStackTrace();
			}
			
		}
		
	}
}
