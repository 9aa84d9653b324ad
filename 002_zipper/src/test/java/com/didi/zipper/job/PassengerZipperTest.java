/*
 * Writes two identical days of passenger and order files into the shared MiniDFSCluster, then
 * calls each passenger job's main and compares its part files and monitor logs with fixed text.
 * The merge test depends on the 2013/12/23 temp output left by the join test, so methods run in
 * name order.
 */
package com.didi.zipper.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs both passenger jobs through their own main on HDFS, as the daily pipeline does: the second
 * test reads what the first one writes under input2, so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PassengerZipperTest extends ZipperHdfs {
	private static final String DATA = "/user/etluser/data/";

	@BeforeClass
	public static void writeInputs() throws IOException {
		for (String day : new String[] { "2013/12/23", "2013/12/24" }) {
			// Passenger lines have 24 fields; 201 is the one counted valid, and 204 is the short
			// line behind Passenger length invalid=1.
			write(DATA + "ods/passenger/" + day + "/p.txt",
					line(24, 0, "201", 8, "2013-12-01 10:00:00", 12, "0", 14, "ch", 15, "010"),
					line(24, 0, "202", 8, "2013-12-01 10:00:00", 12, "1"),
					line(24, 0, "203", 8, "2013-12-25 10:00:00", 12, "0"),
					"204||short");
			// Orders for 201 hold 3 and 4 in field 14, giving the 7 in the output; 9||201 is the
			// line counted as order length invalid.
			write(DATA + "ods/order/" + day + "/o.txt", line(38, 1, "201", 4, "2", 14, "3"),
					line(38, 1, "201", 4, "5", 14, "4"), "9||201");
		}
	}

	@Test
	public void failedJobEndsTheRunWithAnError() throws Exception {
		fs.mkdirs(new Path(DATA + "ods/passenger/2014/01/01"));
		// The order day holds only a subdirectory, and main must turn the failed job into an
		// IOException naming the job and day.
		fs.mkdirs(new Path(DATA + "ods/order/2014/01/01/folder"));
		assertEquals("ODS-PassengerZipperMR failed for 2014/01/01",
				assertThrows(IOException.class, () -> PassengerZipperMR.main(new String[] { "2014/01/01" })).getMessage());

		// For the merge job the previous day holds a short line and the temp input is an empty
		// directory.
		write(DATA + "bi/passengerzipper/2014/01/01/part-r-00000", "1||2");
		fs.mkdirs(new Path(DATA + "bi/temp/passengerzipper/2014/01/02"));
		assertEquals("ODS-PassengerZipperMR1 failed for 2014/01/02",
				assertThrows(IOException.class, () -> PassengerZipperMR1.main(new String[] { "2014/01/02" })).getMessage());
	}

	@Test
	public void joinOfPassengerZipperMRByPassenger() throws Exception {
		PassengerZipperMR.main(new String[] { "2013/12/23" });

		// Only passenger 201 is written, with 2 orders and their field 14 sum of 7.
		assertEquals("0||2013-12-23||2013-12-24||ch||010||201||0||2013-12-01 10:00:00||2||1||7\n",
				read(DATA + "bi/temp/passengerzipper/2013/12/23/part-*"));
		assertEquals("Passenger length invalid=1\njoin=1\norder length invalid=1\ntotalPassenger=4\ntotalorder=3\n"
				+ "validPassenger=1\n", read(DATA + "bi/monitor/passengerzipper/2013/12/23/m.log"));
	}

	@Test
	public void mergeOfPassengerZipperMR1CarriesTheTotals() throws Exception {
		fs.mkdirs(new Path(DATA + "bi/passengerzipper/2013/12/22"));
		PassengerZipperMR1.main(new String[] { "2013/12/23" });
		PassengerZipperMR.main(new String[] { "2013/12/24" });
		PassengerZipperMR1.main(new String[] { "2013/12/24" });

		// Each day's own fields repeat unchanged, while the carried totals double from 7, 2, 1 to
		// 14, 4, 2 and the end date moves forward one day.
		String daily = "||0||0||2013-12-01 10:00:00||7||2||1||0||0\n";
		assertEquals("0||2013-12-23||2013-12-24||ch||010||201||0||7||2||1" + daily,
				read(DATA + "bi/passengerzipper/2013/12/23/part-*"));
		assertEquals("0||2013-12-24||2013-12-25||ch||010||201||0||14||4||2" + daily,
				read(DATA + "bi/passengerzipper/2013/12/24/part-*"));
		// The 24th log holds the join's counters followed by the merge's prePassengerzipper and
		// temppassengerzipper lines.
		assertEquals("Passenger length invalid=1\njoin=1\norder length invalid=1\ntotalPassenger=4\ntotalorder=3\n"
				+ "validPassenger=1\njoin=1\nprePassengerzipper=1\ntemppassengerzipper=1\n",
				read(DATA + "bi/monitor/passengerzipper/2013/12/24/m.log"));
	}
}
