/*
 * Adds up a driver's running totals: one total record per key is merged with that key's driver
 * lines, and each driver line is written out in a wider layout. The values are read in two passes
 * over the group. The first pass buffers the driver-flag lines and loads the total record into
 * five counters. The second pass splits each buffered line into 18 fields, adds its five trailing
 * counters to the totals, and writes the totals and that line's own counters side by side.
 */
package com.didi.zipper.reduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class DriverZipperReduce1 extends Reducer<Text, Text, Text, NullWritable> {
    private Text k = new Text();
    private static final String SEPARATOR = "||";

    @Override
    public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
        // These totals stay 0 when the group has no non-driver record.
        long totalOnlineMins = 0;
        long totalBroadcastOrderCnt = 0;
        long totalStriveOrderCnt = 0;
        long totalAnswerOrderCnt = 0;
        long totalAboardOrderCnt = 0;

        //定义一个集合来存放原数据，后续输出
        List<String> list = new ArrayList<>();

        for (Text val : values) {
            //对集合中的数据进行判断
            String v = val.toString();
            // A total record holds five "||"-separated fields with no flag: online minutes,
            // broadcast, strive, answer and aboard counts.
            String[] vs = v.split("\\|\\|", 5);

            // A total record with fewer than five fields makes the later vs[1] to vs[4] lookups
            // throw.
            if (vs[0].equals("driver-flag")) {
                //放入传过来的val中
                list.add(val.toString());
            } else {
                //求出总的上线时长
                if (vs[0] != null && !vs[0].equals("")) {
                    try {
                        // Each total is assigned, not added. If several total records arrive, the
                        // last one read wins. A field that fails to parse keeps the earlier value.
                        totalOnlineMins = Integer.parseInt(vs[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //求出总广播次数
                if (vs[1] != null && !vs[1].equals("")) {
                    try {
                        totalBroadcastOrderCnt = Integer.parseInt(vs[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //求出总抢单次数
                if (vs[2] != null && !vs[2].equals("")) {
                    try {
                        totalStriveOrderCnt = Integer.parseInt(vs[2]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //求出总接单量
                if (vs[3] != null && !vs[3].equals("")) {
                    try {
                        totalAnswerOrderCnt = Integer.parseInt(vs[3]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //求出总上客量
                if (vs[4] != null && !vs[4].equals("")) {
                    try {
                        totalAboardOrderCnt = Integer.parseInt(vs[4]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        //将所有信息组织起来写入Text文本
        for (String s : list) {
            // Index 0 holds the flag and 1 to 12 hold the driver's descriptive fields. Indexes 13
            // to 17 hold online time and the broadcast, strive, answer and aboard counts.
            String[] strs = s.split("\\|\\|", 18);
            String beginDate = strs[1];
            String endDate = strs[2];
            String channel = strs[3];
            String area = strs[4];
            String did = strs[5];
            String status = strs[6];
            String regTime = strs[7];
            String reportTime = strs[8];
            String regDate = strs[9];
            String checkDate = strs[10];
            String activeDate = strs[11];
            String source = strs[12];

            // An empty counter is read as 0. Any other text that is not a number, or that lies
            // outside the int range, throws NumberFormatException, which is not caught here.
            long onlineTime = Integer.parseInt(strs[13].equals("") ? "0" : strs[13]);
            long broadcastOrderCnt = Integer.parseInt(strs[14].equals("") ? "0" : strs[14]);
            long striveOrderCnt = Integer.parseInt(strs[15].equals("") ? "0" : strs[15]);
            long answerOrderCnt = Integer.parseInt(strs[16].equals("") ? "0" : strs[16]);
            long aboardOrderCnt = Integer.parseInt(strs[17].equals("") ? "0" : strs[17]);

            // The totals carry over from one buffered line to the next, so each line's output
            // includes the counters of every line written before it.
            totalOnlineMins += onlineTime;
            totalBroadcastOrderCnt += broadcastOrderCnt;
            totalStriveOrderCnt += striveOrderCnt;
            totalAnswerOrderCnt += answerOrderCnt;
            totalAboardOrderCnt += aboardOrderCnt;

            // statId is always "0", and the 0 fields written below are fixed placeholders.
            String statId = "0";
            // With totals 100||5||4||3||2 loaded and one line whose counters are 10||1||1||1||1,
            // the totals become 110||6||5||4||3. The line's own counters 10||1||1||1||1 are
            // written after them.
            k.set(statId + SEPARATOR + beginDate + SEPARATOR + endDate + SEPARATOR + channel + SEPARATOR + area
                    + SEPARATOR + did + SEPARATOR + status + SEPARATOR + reportTime + SEPARATOR + totalOnlineMins
                    + SEPARATOR + totalBroadcastOrderCnt + SEPARATOR + totalStriveOrderCnt
                    + SEPARATOR + totalAnswerOrderCnt + SEPARATOR + totalAboardOrderCnt + SEPARATOR + 0 + SEPARATOR + 0
                    + SEPARATOR + onlineTime + SEPARATOR + broadcastOrderCnt + SEPARATOR + striveOrderCnt + SEPARATOR
                    + answerOrderCnt + SEPARATOR + aboardOrderCnt + SEPARATOR + 0 + SEPARATOR + 0 + SEPARATOR + regDate
                    + SEPARATOR + checkDate + SEPARATOR + activeDate + SEPARATOR + source);
            context.write(k, NullWritable.get());
        }
    }
}
