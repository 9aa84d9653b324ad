/*
 * Joins driver records with order and statistic records that share one key and adds counters to
 * each driver record. Each value starts with a flag, then "||", then its payload. Driver-flag
 * values are buffered, and the other flags feed local counters. After the whole group has been
 * read, every buffered driver line is written out with the online time and four counts appended.
 */
package com.didi.zipper.reduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class DriverZipperReduce extends Reducer<Text, Text, Text, NullWritable> {
    /**
     * This one output Text is reused: set() replaces its content before each write.
     */
    private Text k = new Text();
    private static final String SEPARATOR = "||";

    @Override
    public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
        //按key(did)取出相同key的整个集合后进行累计
        //累计结果拼接到原数据后输出
        String onlineTime = "0";
        long broadcastOrderCnt = 0;
        long striveOrderCnt = 0;
        long answerOrderCnt = 0;
        long aboardOrderCnt = 0;

        //定义一个集合来存放原数据，后续输出
        List<String> list = new ArrayList<>();
        for (Text val : values) {
            //对集合中的数据进行判断
            String v = val.toString();
            // The limit of 2 keeps everything after the first "||" together in vs[1], so a driver
            // payload can hold more separators. A value with no "||" gives a one-element array.
            String[] vs = v.split("\\|\\|", 2);
            if (vs[0].equals("driver-flag")) {
                //放入传过来的val中
                list.add(val.toString());
            } else if (vs[0].equals("order-flag")) {
                //求出接单数量
                if (!key.toString().equals("0")) {
                    answerOrderCnt++;
                }
                //求出上车量
                if (!vs[1].equals("")) {
                    try {
                        int s = Integer.parseInt(vs[1]);
                        // Only payloads 1, 2 or 3 count as boarded. For "order-flag||2" the count
                        // goes up by one; "order-flag||5" is skipped; "order-flag||x" prints a
                        // stack trace and is skipped.
                        if (s > 0 && s < 4) {
                            aboardOrderCnt++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            } else if (vs[0] != null && vs[0].equals("staticstic-flag")) {
                // If several statistic records arrive, the last one read sets the online time.
                onlineTime = vs[1];
                if (onlineTime == null || onlineTime.equals("")) {
                    onlineTime = "0";
                }
            } else if (vs[0] != null && vs[0].equals("orderbroadcast-flag")) {
                //进行广播量计算
                broadcastOrderCnt++;
            } else if (vs[0] != null && vs[0].equals("orderstrive-flag")) {
                //进行抢单量的计算
                striveOrderCnt++;
            }
        }
        //将所有信息组织起来写入Text文本
        for (String s : list) {
            // With key "7" and values "order-flag||2", "order-flag||5" and "driver-flag||a", the
            // output is "driver-flag||a||0||0||0||2||1".
            k.set(s + SEPARATOR + onlineTime + SEPARATOR + broadcastOrderCnt + SEPARATOR + striveOrderCnt + SEPARATOR + answerOrderCnt + SEPARATOR + aboardOrderCnt);
            context.write(k, NullWritable.get());
        }
    }
}
