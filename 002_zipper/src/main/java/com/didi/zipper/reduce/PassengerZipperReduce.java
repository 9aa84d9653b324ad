/*
 * Joins, per key, passenger records with order records and emits one line for each passenger
 * record with order totals appended. Values tagged order-flag are folded into three running counts
 * as they stream in. All other values are buffered, because the totals are only known after the
 * whole group has been read. Each buffered record is then rewritten as stat id 0, its seven fields
 * and the three totals.
 */
package com.didi.zipper.reduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class PassengerZipperReduce extends Reducer<Text, Text, Text, NullWritable>{
	
	/**
	 * A single output key is reset before each write instead of a new one being allocated per
	 * record.
	 */
	private Text k = new Text();
	private static final String SEPARATOR="||";

	@Override
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException { 
		boolean passengerFlag = false;
		boolean orderFlag = false;
		String order_call_cnt = null;
    	String order_status = null;
		long order_cnt = 0;
		long success_order_cnt = 0;
		long order_call_total = 0;
		
		List<String> list = new ArrayList<>();
		for(Text val : values){
			String v = val.toString();
			// Limit 3 splits an order value into tag, call count and status; any further || stays
			// inside the status.
			String[] vs = v.split("\\|\\|",3);
			if(vs[0].equals("order-flag")){
                order_cnt++;
				order_call_cnt = vs[1];
				order_status = vs[2];
				// A status that fails to parse is printed and skipped, but the order still counts
				// toward order_cnt. Example: the values order-flag||3||2 and order-flag||5||7 give
				// order_cnt 2, success_order_cnt 1 and order_call_total 8.
				try{
    				if(order_status!=null){
    					long os = Integer.parseInt(order_status);
                        // statuses 1 to 3 count as successful orders
                        if(os>0 && os<4){
                            success_order_cnt++;
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
				try{
					if(order_call_cnt!=null){
						order_call_total += Integer.parseInt(order_call_cnt);
					}
				}catch (Exception e){
					e.printStackTrace();
				}
				orderFlag = true;
			}else{
				passengerFlag = true;
				list.add(val.toString());
			}
		}

		if(key.toString().equals("1746828")){
            System.out.println(order_cnt);

        }
		// Both branches write the same lines, and only the join or unjoin counter differs, once
		// per key. A key with only order values writes nothing, and a key with only passenger
		// values writes zero totals.
		if((orderFlag) && (passengerFlag)){
			context.getCounter("records", "join").increment(1L);
			for(String s:list){
				String[] strs = s.split("\\|\\|",7);
				// Passenger values must split into exactly seven fields; any other value is
				// printed and dropped.
				if(strs.length != 7){
					System.out.println(s);
					continue;
				}
				String start_date =  strs[0];
				String end_date = strs[1];
				String plat_channel = strs[2];
				String network_id = strs[3];
				String pid = strs[4];
				String state = strs[5];
				String regist_date = strs[6];
				
				String stat_id = "0";
				this.k.set(stat_id+SEPARATOR+start_date+SEPARATOR+end_date+SEPARATOR+plat_channel+SEPARATOR+network_id+SEPARATOR+pid+
				SEPARATOR+state+SEPARATOR+regist_date+SEPARATOR+order_cnt+SEPARATOR+success_order_cnt+SEPARATOR+order_call_total);
				
				context.write(this.k, NullWritable.get());
			}
		}else{
			context.getCounter("records", "unjoin").increment(1L);
			for(String s:list){
				String[] strs = s.split("\\|\\|",7);
				if(strs.length != 7){
					System.out.println(s);
					continue;
				}

				String start_date =  strs[0];
				String end_date = strs[1];
				String plat_channel = strs[2];
				String network_id = strs[3];
				String pid = strs[4];
				String state = strs[5];
				String regist_date = strs[6];
				
				String stat_id = "0";
				this.k.set(stat_id+SEPARATOR+start_date+SEPARATOR+end_date+SEPARATOR+plat_channel+SEPARATOR+network_id+SEPARATOR+pid+
				SEPARATOR+state+SEPARATOR+regist_date+SEPARATOR+order_cnt+SEPARATOR+success_order_cnt+SEPARATOR+order_call_total);

				context.write(this.k, NullWritable.get());
				
			}
		}
	}
}
