/*
 * Runs one MapReduce job for a single day and then records its counters. The day comes from the
 * single command-line argument, else the passengerzipperMR.custom setting, else yesterday. Five
 * configured input directories for that day feed DriverZipperMapper and DriverZipperReduce, and
 * the day's output1 directory is cleared and rewritten. Afterwards every counter in the "records"
 * group is appended to a per-day monitoring log. DriverZipperMR1 reads this output1 directory, so
 * this job must finish first for the same day.
 */
package com.didi.zipper.job;

import com.didi.zipper.mapper.DriverZipperMapper;
import com.didi.zipper.reduce.DriverZipperReduce;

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

public class DriverZipperMR {
	public static void main(String[] args) throws ParseException, IOException, InterruptedException, ClassNotFoundException {

		Configuration conf = new Configuration();
		conf.addResource("configuration.xml");
		
		String customTime = "";
		// Only exactly one argument overrides the configuration; with none, or two or more, the
		// configured day or yesterday in yyyy/MM/dd form is used.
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

		// The mapper reads customTime from the job configuration to build its date bounds, so it
		// must be set before the Job is created.
		conf.set("customTime", customTime);

		Job job = new Job(conf, "ODS-DriverZipperMR");

		job.setJarByClass(DriverZipperMR.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);

		job.setMapperClass(DriverZipperMapper.class);
		job.setReducerClass(DriverZipperReduce.class);

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		// The day string is appended directly to each configured prefix, so a prefix without a
		// trailing separator names a different directory.
		String input = conf.get("Log2OrdbroadcastMR.input") + customTime;
		String input1 = conf.get("Log2OrdbroadcastMR.input1") + customTime;
		String input2 = conf.get("Log2OrdbroadcastMR.input2") + customTime;
		String input3 = conf.get("Log2OrdbroadcastMR.input3") + customTime;
		String input4 = conf.get("Log2OrdbroadcastMR.input4") + customTime;

		DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		Calendar cal = Calendar.getInstance();
		// Parsing here throws ParseException for a day string that does not start with a
		// yyyy/MM/dd date, which stops the run before the output directory is deleted.
		cal.setTime(df.parse(customTime));
		String output = conf.get("Log2OrdbroadcastMR.output1") + customTime;

		FileInputFormat.addInputPath(job, new Path(input));
		FileInputFormat.addInputPath(job, new Path(input1));
		FileInputFormat.addInputPath(job, new Path(input2));
		FileInputFormat.addInputPath(job, new Path(input3));
		FileInputFormat.addInputPath(job, new Path(input4));

		FileSystem fs = FileSystem.get(conf);
		// FileOutputFormat rejects an existing output directory, so a rerun for the same day first
		// removes the earlier result.
		fs.delete(new Path(output));
		
		FileOutputFormat.setOutputPath(job, new Path(output));

		// This blocks until the job ends and prints progress; on failure the exception skips the
		// monitoring log.
		if (!job.waitForCompletion(true))
			throw new IOException(job.getJobName() + " failed for " + customTime);

		Path out = new Path(
				"/user/bi_etl/data/bi/monitor/driverzipper/" + customTime
						+ "/m.log");
		// createNewFile leaves an existing log in place, so each run, and the second job, appends
		// more name=value lines.
		fs.createNewFile(out);
		FSDataOutputStream fos = fs.append(out);

		// The mapper names its counters in the "records" group, and each one becomes a separate
		// line.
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
