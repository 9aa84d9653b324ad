/*
 * Runs the second pass for a day, reading the first pass's output for that day together with the
 * previous day's result. Lines are keyed by passenger id through PassengerZipperMapper1, and the
 * reducer's lines are written under the same "output" prefix for the current day. The day is
 * chosen as in the first pass: one argument, else configuration, else yesterday. When the job
 * succeeds, the "records" counters are appended to the shared monitor log for that day.
 */
package com.didi.zipper.job;

import com.didi.zipper.mapper.PassengerZipperMapper1;
import com.didi.zipper.reduce.PassengerZipperReduce1;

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

public class PassengerZipperMR1 {

	public static void main(String[] args) throws IOException, ParseException,
			InterruptedException, ClassNotFoundException {
		Configuration conf  = new Configuration();
		conf.addResource("configuration.xml");
		String customTime = "";
		if (args != null && args.length == 1) {
			customTime = args[0];
		}else{
			customTime = conf.get("passengerzipperMR.custom");
			if(customTime == null || customTime.equals("")){
				DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, -1);
				customTime = df.format(cal.getTime());
			}
		}
		Job job = new Job(conf,"ODS-PassengerZipperMR1");
		
		job.setJarByClass(PassengerZipperMR1.class);
		
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		
		job.setMapperClass(PassengerZipperMapper1.class);
		job.setReducerClass(PassengerZipperReduce1.class);
		
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		
		// This is the directory the first pass wrote for the same date.
		String input1 = conf.get("passengerzipperMR.input2")+customTime;
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		Calendar cal = Calendar.getInstance();
		cal.setTime(df.parse(customTime));
		// Calendar handles rollover, so 2013/12/23 gives 2013/12/22 and 2014/01/01 gives
		// 2013/12/31.
		cal.add(Calendar.DATE, -1);
		String lastTime = df.format(cal.getTime());
		// Yesterday's result is read from the same prefix that today's result is written to, so
		// each day's run depends on the previous day's output.
		String input2 = conf.get("passengerzipperMR.output")+lastTime;
		String output = conf.get("passengerzipperMR.output")+customTime;
		FileInputFormat.addInputPath(job, new Path(input1));
		FileInputFormat.addInputPath(job, new Path(input2));
		
		FileSystem fs = FileSystem.get(conf);
		// Today's directory is cleared before it is set as output, so a rerun replaces it.
		fs.delete(new Path(output));
		
		FileOutputFormat.setOutputPath(job, new Path(output));
		
		if(!job.waitForCompletion(true)){
			throw new IOException(job.getJobName()+" failed for "+customTime);
		}
		
		// append the "records" counters to the monitor log
		Path out = new Path("/user/etluser/data/bi/monitor/passengerzipper/"+customTime+"/m.log");
		// The path matches the first pass's log, so these counter lines follow the ones written
		// there for the same date.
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
