/*
 * Keys two kinds of lines by the driver id in field index 5. Lines from paths containing "temp"
 * are passed on unchanged. All other lines are cut down to five cumulative totals joined by "||".
 */
package com.didi.zipper.mapper;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class DriverZipperMapper1 extends Mapper<LongWritable, Text, Text, Text> {
	private Text k = new Text();
	private Text v = new Text();

	private static final String SEPARATOR = "||";
	
	@Override
	public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
		String line = value.toString();
		String path = ((FileSplit) context.getInputSplit()).getPath().toString();
		
		if (path.toLowerCase().contains("temp")) {
			// The limit only caps the split; field index 5 must exist, and the original line is
			// written as the value.
			String[] fields = line.split("\\|\\|", 18);
			String did = fields[5];
			
			k.set(did);
			context.write(k, value);
		} else {
			String[] fields = line.split("\\|\\|", 26);
			String did = fields[5];
			k.set(did);
			
			// 总的在线时长
			String totalOnlineMins = fields[8];
			// 总的播单数
			String totalBroadcastOrderCnt = fields[9];
			// 总的抢单数
			String totalStriveOrderCnt = fields[10];
			// 总的应答单数
			String totalAnswerOrderCnt = fields[11];
			// 总的完单数
			String totalAboardOrderCnt = fields[12];
			// The totals are online minutes and the counts of broadcast, strive, answer and aboard
			// orders, in this order.
			v.set(totalOnlineMins + SEPARATOR + totalBroadcastOrderCnt + SEPARATOR + 
					totalStriveOrderCnt + SEPARATOR + totalAnswerOrderCnt + SEPARATOR +
					totalAboardOrderCnt);
			
			context.write(k, v);
		}
	}
}
