/*
 * Keys the second pass's lines by the passenger id at field index 5. Lines whose path contains
 * "temp" are passed through unchanged. Other lines are reduced to "temp-flag" followed by the
 * three count fields at indexes 7 to 9. A "records" counter counts each source.
 */
package com.didi.zipper.mapper;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class PassengerZipperMapper1 extends Mapper<LongWritable, Text, Text, Text> {
	
	private Text k = new Text();
	private Text v = new Text();
	
	private static final String SEPARATOR  = "||";

	@Override
	public void map(LongWritable key, Text value, Context context)
			throws IOException, InterruptedException {
		String line = value.toString();
		
		String path = ((FileSplit) context.getInputSplit()).getPath().toString();
		if (path.toLowerCase().contains("temp")) {
			context.getCounter("records", "temppassengerzipper").increment(1);
			
			// No field-count check is made, so a line needs at least six fields for index 5 to
			// exist.
			String[] fields = line.split("\\|\\|", 11);
			String pid = fields[5];
			k.set(pid);
			context.write(k, value);
		}else{
			context.getCounter("records", "prePassengerzipper").increment(1);
			
			String[] fields = line.split("\\|\\|", 18);
			String pid = fields[5];
			String totalOrderCallCnt = fields[7];
			String totalOrderCnt = fields[8];
			String totalSuccOrderCnt = fields[9];
			
			k.set(pid);
			// For example, counts 12, 10 and 8 give "temp-flag||12||10||8".
			v.set("temp-flag"+SEPARATOR+
					totalOrderCallCnt+SEPARATOR+
					totalOrderCnt+SEPARATOR+
					totalSuccOrderCnt);
			context.write(k, v);
		}
	}
}
