/*
 * Turns raw daily lines into (driver id, tagged value) pairs so the reducer can gather every
 * source for one driver. The source is chosen by a case-insensitive substring match on the input
 * file's path. The order of the checks matters: "op_staticstic_driver" is tested before "driver",
 * and "orderbroadcast" and "orderstrive" before "order". Otherwise the shorter substrings would
 * also match the longer names. Lines from paths that match none of these are dropped. Counts in
 * the "records" group are later written to the monitoring log by the job.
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

public class DriverZipperMapper extends Mapper<LongWritable, Text, Text, Text> {
	/**
	 * Both objects are reused for each output pair of this mapper instance.
	 */
	private Text k = new Text();
	private Text v = new Text();

	private static final String SEPARATOR = "||";
	
	@Override
	public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
		String line = value.toString();
		String path = ((FileSplit) context.getInputSplit()).getPath().toString();
		
		if (path.toLowerCase().contains("op_staticstic_driver")) {
			// Lines here need at least nine ||-separated fields; the limit keeps any further
			// separators inside the last field.
			String[] fields = line.split("\\|\\|", 9);
			context.getCounter("records", "validop_staticstic_driver").increment(1);
			
			String did = fields[8];
			// 在线时长
			String onlineTime = fields[4];

			k.set(did);
			v.set("staticstic-flag" + SEPARATOR + onlineTime);
			context.write(k, v);
			
		} else if (path.toLowerCase().contains("driver")) {
			context.getCounter("records", "totaldriver").increment(1);
			String customTime = context.getConfiguration().get("customTime");
			// beginDate is the job's day with dashes, and endDate is the next day, so the end of a
			// month rolls into the next month.
			String beginDate = customTime.replaceAll("/", "-");
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
			Calendar cal = Calendar.getInstance();
			try {
				// If parsing fails, only the stack trace is printed, and the calendar keeps the
				// current time.
				cal.setTime(df.parse(customTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
			String endDate = df.format(cal.getTime()).replaceAll("/", "-");

			// 按|| 切分
			String[] fields = line.split("\\|\\|", 54);
			// The limit of 54 caps the length, so this check skips shorter lines after counting
			// them and printing them to stdout.
			if (fields.length != 54) {
				context.getCounter("records", "driver length invalid").increment(1);
				System.out.println(line);
				return;
			}

			String area = fields[24];
			String channel = fields[23];
			String did = fields[0];
			String status = fields[16];
			// 首次激活时间
			String reportTime = fields[21];
			// 注册日期
			String regDate = fields[45];
			// 认证日期
			String checkDate = fields[46];
			// 激活日期
			String activeDate = fields[47];
			String source = fields[29];

			// 司机注册时间
			String regTime = fields[12];
			if (regTime != null) {
				
				// Any stray single pipe characters are removed before the time is parsed.
				regTime = regTime.replaceAll("\\|", "");
				DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					if (regTime.equals(""))
						regTime = "00-00-00 00:00:00";

					Date d1 = df1.parse(regTime);
					Date d2 = df1.parse(endDate + " 00:00:00");
					// The driver is kept only if registered before midnight at the start of
					// endDate, that is, by the end of the job's day.
					if (d1.compareTo(d2) < 0) {
						context.getCounter("records", "validdrivertime").increment(1);
						k.set(did);
						v.set("driver-flag" + SEPARATOR + beginDate + SEPARATOR + endDate + SEPARATOR + channel + SEPARATOR
								+ area + SEPARATOR + did + SEPARATOR + status + SEPARATOR + regTime + SEPARATOR + reportTime + SEPARATOR
								+ regDate + SEPARATOR + checkDate + SEPARATOR + activeDate + SEPARATOR + source);

						// validdrivertime counts every driver that passed the date check, but a
						// record is written only when the first activation time is present and not
						// all zeros.
						if (reportTime != null && (!reportTime.equals("")) && (!reportTime.equals("0000-00-00 00:00:00"))) {
							context.write(k, v);
							context.getCounter("records", "validdriver").increment(1);
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
		} else if (path.toLowerCase().contains("orderbroadcast")) {
			String[] fields = line.split("\\|\\|", 9);
			context.getCounter("records", "orderbroadcast").increment(1);
			//	司机ID
			String did = fields[5];

			k.set(did);
			v.set("orderbroadcast-flag");
			context.write(k, v);
			
		} else if (path.toLowerCase().contains("orderstrive")) {
			String[] fields = line.split("\\|\\|", 7);
			// 司机ID
			String did = fields[5];
			
			context.getCounter("records", "orderstrive").increment(1);

			k.set(did);
			v.set("orderstrive-flag");
			context.write(k, v);
			
		} else if (path.toLowerCase().contains("order")) {
			context.getCounter("records", "totalorder").increment(1);
			String[] fields = line.split("\\|\\|", 38);
			// 司机ID
			String did = fields[3];
			// 订单状态
			String status = fields[4];

			k.set(did);
			v.set("order-flag" + SEPARATOR + status);
			context.write(k, v);
		}
	}
}
