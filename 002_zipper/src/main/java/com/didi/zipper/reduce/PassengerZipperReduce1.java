/*
 * Merges, per key, starting order totals with buffered zipper lines and produces an 18-field line
 * for each zipper line. A temp-flag value supplies the starting call total, order count and
 * successful order count. Every other value is buffered until the group has been fully read. Each
 * buffered line's own counts are then added to the running totals. The output carries both the
 * running totals and that line's own counts, padded with zero fields.
 */
package com.didi.zipper.reduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class PassengerZipperReduce1 extends Reducer<Text, Text, Text, NullWritable>{

	private Text k = new Text();
	private static final String SEPARATOR="||";

	@Override
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {
		boolean tempFlag = false;
		boolean zipperFlag = false;
		long order_call_total = 0;
		long order_cnt = 0;
		long success_order_cnt = 0;
		List<String> list = new ArrayList<>();
		for(Text val:values){
			String v1 = val.toString();
			// Limit 4 yields tag, call total, order count and success count, in that order. If
			// several temp-flag values arrive, each later one overwrites earlier totals for any
			// field that is non-empty.
			String[] vs = v1.split("\\|\\|",4);
			// a temp-flag record carries the starting totals
			if(vs[0].equals("temp-flag")){
				tempFlag = true;
				if(vs[1] !=null && !vs[1].equals("")){
					try{
						order_call_total = Integer.parseInt(vs[1]);
					}catch(Exception e){
						e.printStackTrace();
					}
				}

				if(vs[2] !=null && !vs[2].equals("")){
					try{
						order_cnt = Integer.parseInt(vs[2]);
					}catch(Exception e){
						e.printStackTrace();
					}
				}

				if(vs[3] !=null && !vs[3].equals("")){
					try{
						success_order_cnt = Integer.parseInt(vs[3]);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}else{
				zipperFlag = true;
				list.add(val.toString());
			}
		}
		
		if(tempFlag && zipperFlag){
			// Here the counters count buffered lines, not keys. Totals accumulate in iteration
			// order, so a second line sees the first line's counts already added.
			for(String s:list){
				context.getCounter("records", "join").increment(1L);
				// Input fields 8 to 10 hold order count, success count and call total, and an
				// empty field reads as 0.
				String[] strs = s.split("\\|\\|",11);
				if(strs.length != 11){
					System.out.println(s);
					continue;
				}
				String stat_id = strs[0];
				String start_date =  strs[1];
				String end_date = strs[2];
				String plat_channel = strs[3];
				String network_id = strs[4];
				String pid = strs[5];
				String state = strs[6];
				String regist_date = strs[7];
				int order_cnt2 = strs[8].equals("")?0:Integer.parseInt(strs[8]);
				int success_order_cnt2 = strs[9].equals("")?0:Integer.parseInt(strs[9]);
				int order_call_total2 = strs[10].equals("")?0:Integer.parseInt(strs[10]);
				
				// Example: temp-flag||10||4||2, then a line ending in 3||1||5, gives order_cnt2 3,
				// success_order_cnt2 1 and order_call_total2 5. The totals then become call 15,
				// orders 7 and successes 3.
				order_call_total += order_call_total2;
				success_order_cnt += success_order_cnt2;
				order_cnt += order_cnt2;
				
				// The output order differs from the input order. The running call total comes
				// before the order and success counts, and regist_date follows two zero fields.
				// After it come this line's own call, order and success counts and two more zeros.
				this.k.set(stat_id+SEPARATOR+start_date+SEPARATOR+end_date+SEPARATOR+plat_channel+SEPARATOR+network_id+SEPARATOR+pid+SEPARATOR+state+SEPARATOR+order_call_total+
					SEPARATOR+order_cnt+SEPARATOR+success_order_cnt+SEPARATOR+"0"+SEPARATOR+"0"+SEPARATOR+regist_date+
					SEPARATOR+order_call_total2+SEPARATOR+order_cnt2+SEPARATOR+success_order_cnt2+SEPARATOR+"0"+SEPARATOR+"0");
				
				context.write(this.k, NullWritable.get());
			}
		}else{
			// Without a temp-flag value the totals start at 0, and the lines match the joined
			// branch except for the unjoin counter.
			for(String s:list){
				context.getCounter("records", "unjoin").increment(1L);

				String[] strs = s.split("\\|\\|",11);
				if(strs.length != 11){
					System.out.println(s);
					continue;
				}
				
				String stat_id = strs[0];
				String start_date =  strs[1];
				String end_date = strs[2];
				String plat_channel = strs[3];
				String network_id = strs[4];
				String pid = strs[5];
				String state = strs[6];
				String regist_date = strs[7];
				int order_cnt2 = strs[8].equals("")?0:Integer.parseInt(strs[8]);
				int success_order_cnt2 = strs[9].equals("")?0:Integer.parseInt(strs[9]);
				int order_call_total2 = strs[10].equals("")?0:Integer.parseInt(strs[10]);
				
				order_call_total += order_call_total2;
				success_order_cnt += success_order_cnt2;
				order_cnt += order_cnt2;
				
				this.k.set(stat_id+SEPARATOR+start_date+SEPARATOR+end_date+SEPARATOR+plat_channel+SEPARATOR+network_id+SEPARATOR+pid+SEPARATOR+state+SEPARATOR+order_call_total+
					SEPARATOR+order_cnt+SEPARATOR+success_order_cnt+SEPARATOR+"0"+SEPARATOR+"0"+SEPARATOR+regist_date+
					SEPARATOR+order_call_total2+SEPARATOR+order_cnt2+SEPARATOR+success_order_cnt2+SEPARATOR+"0"+SEPARATOR+"0");
                context.write(this.k, NullWritable.get());
			}
		}
	}
}
