/*
 * Runs one MapReduce pass that keys a day's order lines and passenger lines by passenger id and
 * writes the reducer's lines to a dated output directory. The day comes from a single argument,
 * else from the configuration, else yesterday, always as yyyy/MM/dd. It is appended to each
 * configured path prefix and passed to tasks as "customTime". After the job succeeds, each counter
 * in the "records" group is appended as a name=value line to that day's monitor log.
 */
package com.didi.zipper.job;

import com.didi.zipper.mapper.PassengerZipperMapper;
import com.didi.zipper.reduce.PassengerZipperReduce;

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

public class PassengerZipperMR {

	public static void main(String[] args) throws ParseException, IOException, InterruptedException, ClassNotFoundException {
		Configuration conf = new Configuration();
		conf.addResource("configuration.xml");
		String customTime = "";
		// Only exactly one argument counts as a date; zero or several arguments fall back to the
		// configured or computed date.
		if (args != null && args.length == 1){
			customTime = args[0];
		}else{
			customTime = conf.get("passengerzipperMR.custom");
			if (customTime == null || customTime.equals("")) {
				DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, -1);
				customTime = df.format(cal.getTime());
			}
		}
		// This is set before the Job is built, because the job takes its own copy of the
		// configuration; the mapper parses this value as yyyy/MM/dd.
		conf.set("customTime", customTime);
		Job job = new Job(conf,"ODS-PassengerZipperMR");
		
		job.setJarByClass(PassengerZipperMR.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		
		job.setMapperClass(PassengerZipperMapper.class);
		job.setReducerClass(PassengerZipperReduce.class);
		
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		
		// Prefixes are joined directly to the date, so each prefix must end with a separator; a
		// prefix ".../order/" gives ".../order/2013/12/23".
		String input = conf.get("passengerzipperMR.input")+customTime;
		String input1 = conf.get("passengerzipperMR.input1")+customTime;
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		Calendar cal = Calendar.getInstance();
		// A malformed date throws ParseException here, before any output directory is deleted.
		cal.setTime(df.parse(customTime));
		// The output goes under the "input2" prefix, which is the path the second pass reads as
		// its first input for the same date.
		String output = conf.get("passengerzipperMR.input2")+customTime;
		
		FileInputFormat.addInputPath(job, new Path(input));
		FileInputFormat.addInputPath(job, new Path(input1));
		
		FileSystem fs = FileSystem.get(conf);
		// An earlier run's output for this date is removed first, since FileOutputFormat refuses
		// an output directory that already exists.
		fs.delete(new Path(output));
		
		FileOutputFormat.setOutputPath(job, new Path(output));
		
		// This blocks until the job ends and prints its progress; a failed job throws, so no
		// monitor lines are written.
		if(!job.waitForCompletion(true)){
			throw new IOException(job.getJobName()+" failed for "+customTime);
		}
		
		// append the "records" counters to the monitor log
		Path out = new Path("/user/etluser/data/bi/monitor/passengerzipper/"+customTime+"/m.log");
		// createNewFile leaves an existing file in place, so reruns and the second pass append
		// further lines to the same log.
		fs.createNewFile(out);
		FSDataOutputStream fos = fs.append(out);
		CounterGroup cg = job.getCounters().getGroup("records");
		Iterator<Counter> it1 =  cg.iterator();
		while(it1.hasNext()){
			Counter count = it1.next();
			fos.writeBytes(count.getName()+"="+count.getValue()+"\n");
		}
		fos.flush();
		fos.close();

	}

}
