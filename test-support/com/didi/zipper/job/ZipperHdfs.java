package com.didi.zipper.job;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * HDFS for both parts' job tests: a MiniDFSCluster on the port of conf/core-site.xml, which each
 * job's main reaches, and helpers to write its inputs and read its outputs.
 */
public abstract class ZipperHdfs {
	private static MiniDFSCluster cluster;
	static FileSystem fs;

	@BeforeClass
	public static void startHdfs() throws IOException {
		Configuration conf = new Configuration();
		cluster = new MiniDFSCluster.Builder(conf).nameNodePort(FileSystem.getDefaultUri(conf).getPort()).build();
		fs = cluster.getFileSystem();
	}

	@AfterClass
	public static void stopHdfs() {
		cluster.shutdown();
	}

	/** A line of count empty "||" fields, with the given index, value pairs set. */
	static String line(int count, Object... set) {
		String[] fields = new String[count];
		Arrays.fill(fields, "");
		for (int i = 0; i < set.length; i += 2)
			fields[(Integer) set[i]] = (String) set[i + 1];
		return String.join("||", fields);
	}

	static void write(String file, String... lines) throws IOException {
		try (FSDataOutputStream out = fs.create(new Path(file))) {
			out.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	static String read(String glob) throws IOException {
		StringBuilder text = new StringBuilder();
		for (FileStatus file : fs.globStatus(new Path(glob)))
			try (FSDataInputStream in = fs.open(file.getPath())) {
				text.append(new String(IOUtils.readFullyToByteArray(in), StandardCharsets.UTF_8));
			}
		return text.toString();
	}
}
