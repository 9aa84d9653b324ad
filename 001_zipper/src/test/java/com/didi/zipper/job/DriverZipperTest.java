/*
 * Writes two identical days of driver, order, broadcast, strive and op inputs into the shared
 * MiniDFSCluster, then calls each driver job's main and compares its part files and monitor log
 * with fixed text. The superclass startHdfs runs before writeInputs, so every test sees the same
 * files. The merge test reads the 2013/12/23 temp output that the join test leaves behind, which
 * is why methods run in name order.
 */
package com.didi.zipper.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.text.ParseException;

import org.apache.hadoop.fs.Path;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs both driver jobs through their own main on HDFS, as the daily pipeline does: the second
 * test reads the output1 that the first one writes, so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DriverZipperTest extends ZipperHdfs {
	private static final String ODS = "/user/bi_etl/data/ods/";
	private static final String BI = "/user/bi_etl/data/bi/";

	@BeforeClass
	public static void writeInputs() throws IOException {
		// Both days get the same inputs, so each day's own fields repeat while the carried totals
		// double in the merge test.
		for (String day : new String[] { "2013/12/23", "2013/12/24" }) {
			// Driver lines have 54 fields: 101 is filled out, 102 carries times after both run
			// days, 103 only field 12, and 104 is the one short line behind driver length
			// invalid=1.
			write(ODS + "driver/" + day + "/d.txt",
					line(54, 0, "101", 12, "2013-12-01 10:00:00", 16, "1", 21, "2013-12-02 08:00:00", 23, "ch1", 24,
							"010", 29, "src", 45, "2013-12-01", 46, "2013-12-02", 47, "2013-12-03"),
					line(54, 0, "102", 12, "2013-12-25 10:00:00", 21, "2013-12-25 11:00:00"),
					line(54, 0, "103", 12, "2013-12-01 10:00:00"),
					"104||short");
			// Two order lines for driver 101 give totalorder=2 and the 2 in its output row.
			write(ODS + "order/" + day + "/o.txt", line(38, 3, "101", 4, "1"), line(38, 3, "101", 4, "5"));
			write(ODS + "orderbroadcast/" + day + "/b.txt", line(9, 5, "101"), line(9, 5, "101"));
			write(ODS + "orderstrive/" + day + "/s.txt", line(7, 5, "101"));
			// The op line keys driver 101 in field 8 and puts 30 in field 4, the 30 seen in the
			// output.
			write(ODS + "op_staticstic_driver/" + day + "/op.txt", line(9, 4, "30", 8, "101"));
		}
	}

	@Test
	public void failedJobEndsTheRunWithAnError() throws Exception {
		// All inputs exist for 2014/01/01, but the only order line has a single field, and main
		// must report the failed job as an IOException naming the job and day.
		for (String input : new String[] { "driver", "orderbroadcast", "orderstrive", "op_staticstic_driver" })
			fs.mkdirs(new Path(ODS + input + "/2014/01/01"));
		write(ODS + "order/2014/01/01/o.txt", "101");
		assertEquals("ODS-DriverZipperMR failed for 2014/01/01",
				assertThrows(IOException.class, () -> DriverZipperMR.main(new String[] { "2014/01/01" })).getMessage());

		// For the merge job the previous day holds a short line and the temp input is an empty
		// directory.
		write(BI + "driverzipper/2014/01/01/part-r-00000", "1||2");
		fs.mkdirs(new Path(BI + "temp/driverzipper/2014/01/02"));
		assertEquals("ODS-DriverZipperMR1 failed for 2014/01/02",
				assertThrows(IOException.class, () -> DriverZipperMR1.main(new String[] { "2014/01/02" })).getMessage());
	}

	@Test
	public void joinOfDriverZipperMRByDriver() throws Exception {
		DriverZipperMR.main(new String[] { "2013/12/23" });

		// Only driver 101 is written; 102 and 103 leave no row.
		assertEquals("driver-flag||2013-12-23||2013-12-24||ch1||010||101||1||2013-12-01 10:00:00||2013-12-02 08:00:00"
				+ "||2013-12-01||2013-12-02||2013-12-03||src||30||2||1||2||1\n",
				read(BI + "temp/driverzipper/2013/12/23/part-*"));
		assertEquals("driver length invalid=1\norderbroadcast=2\norderstrive=1\ntotaldriver=4\ntotalorder=2\n"
				+ "validdriver=1\nvaliddrivertime=2\nvalidop_staticstic_driver=1\n",
				read(BI + "monitor/driverzipper/2013/12/23/m.log"));
	}

	@Test
	public void mergeOfDriverZipperMR1CarriesTheTotals() throws Exception {
		fs.mkdirs(new Path(BI + "driverzipper/2013/12/22"));
		// The first merge reads the temp output of the join test plus the empty 2013/12/22
		// directory made above.
		DriverZipperMR1.main(new String[] { "2013/12/23" });
		DriverZipperMR.main(new String[] { "2013/12/24" });
		// Merging the 24th onto the 23rd doubles the totals, 30 to 60, 2 to 4 and 1 to 2, and
		// moves the end date from 2013-12-24 to 2013-12-25.
		DriverZipperMR1.main(new String[] { "2013/12/24" });

		String daily = "||0||0||30||2||1||2||1||0||0||2013-12-01||2013-12-02||2013-12-03||src\n";
		assertEquals("0||2013-12-23||2013-12-24||ch1||010||101||1||2013-12-02 08:00:00||30||2||1||2||1" + daily,
				read(BI + "driverzipper/2013/12/23/part-*"));
		assertEquals("0||2013-12-24||2013-12-25||ch1||010||101||1||2013-12-02 08:00:00||60||4||2||4||2" + daily,
				read(BI + "driverzipper/2013/12/24/part-*"));
		// The day must be written with slashes; a dashed day makes main throw ParseException.
		assertThrows(ParseException.class, () -> DriverZipperMR1.main(new String[] { "2013-12-24" }));
	}
}
