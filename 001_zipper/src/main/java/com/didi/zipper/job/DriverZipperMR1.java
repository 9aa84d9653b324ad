/*
 * Builds the chained daily result for each driver. It combines the previous day's output2 with the
 * current day's output1 from DriverZipperMR and writes the current day's output2. That output2
 * then becomes the input of the next day's run, so the days must be processed in order. Ten
 * reducers run DriverZipperReduce1. The "records" counters are then appended to the same
 * monitoring log that the first job writes. Unlike DriverZipperMR, it does not store customTime in
 * the configuration.
 */
package com.didi.zipper.job;

import com.didi.zipper.mapper.DriverZipperMapper1;
import com.didi.zipper.reduce.DriverZipperReduce1;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.CounterGroup;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class DriverZipperMR1 {
	public static void main(String[] args) throws ParseException, IOException, InterruptedException, ClassNotFoundException {

		Configuration conf = new Configuration();
		conf.addResource("configuration.xml");
		
		String customTime = "";
		if (args != null && args.length == 1)
			customTime = args[0];
		else {
			customTime = conf.get("passengerzipperMR.custom");
			if (customTime == null || customTime.equals("")) {
				DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_MONTH, -1);
				customTime = df.format(cal.getTime());
			}
		}

		Job job = new Job(conf, "ODS-DriverZipperMR1");

		job.setJarByClass(DriverZipperMR1.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);

		job.setMapperClass(DriverZipperMapper1.class);
		job.setReducerClass(DriverZipperReduce1.class);

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		Calendar cal = Calendar.getInstance();
		// The day is parsed and moved back one day, so the first of a month yields the last day of
		// the previous month.
		cal.setTime(df.parse(customTime));
		cal.add(Calendar.DAY_OF_MONTH, -1);
		String lastTime = df.format(cal.getTime());
		// Yesterday's output2 must already exist, or the job fails when it lists its inputs.
		String input = conf.get("Log2OrdbroadcastMR.output2") + lastTime;
		String input1 = conf.get("Log2OrdbroadcastMR.output1") + customTime;
		String output = conf.get("Log2OrdbroadcastMR.output2") + customTime;

		FileInputFormat.addInputPath(job, new Path(input));
		FileInputFormat.addInputPath(job, new Path(input1));

		FileSystem fs = FileSystem.get(conf);
		// Today's output2 is deleted before the run, so a rerun replaces it; yesterday's output2
		// is only read.
		fs.delete(new Path(output));
		FileOutputFormat.setOutputPath(job, new Path(output));

		// Ten reduce tasks produce up to ten part files in the output directory, split by driver
		// id.
		job.setNumReduceTasks(10);
		if (!job.waitForCompletion(true))
			throw new IOException(job.getJobName() + " failed for " + customTime);

		// This is the same per-day log as DriverZipperMR, so one file gathers the counters of both
		// jobs.
		Path out = new Path(
				"/user/bi_etl/data/bi/monitor/driverzipper/" + customTime
						+ "/m.log");
		fs.createNewFile(out);
		FSDataOutputStream fos = fs.append(out);

		CounterGroup cg = job.getCounters().getGroup("records");
		Iterator<Counter> it1 = cg.iterator();
		while (it1.hasNext()) {
			Counter count = it1.next();
			fos.writeBytes(count.getName() + "=" + count.getValue() + "\n");
		}

		fos.flush();
		fos.close();
	}

}
