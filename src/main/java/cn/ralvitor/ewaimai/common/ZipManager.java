/*
 * Unpacks each entry of a zip stream beneath a destination directory, creating parent directories
 * as needed, and closes the stream once the last entry is written.
 */
package cn.ralvitor.ewaimai.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压zip包
 */
public class ZipManager {

	/**
	 * 把zip包里的每个文件解压到destDir + 文件名
	 */
	public static void extractZipFileList(InputStream zip, String destDir) throws IOException {
		ZipInputStream in = new ZipInputStream(zip);
		byte[] buf = new byte[8192];
		ZipEntry entry;
		while ((entry = in.getNextEntry()) != null) {
			// destDir is concatenated rather than joined, so it must end with a separator; for
			// example "/sd/pic/" plus "a.png".
			File file = new File(destDir + entry.getName());
			if (entry.isDirectory()) {
				file.mkdirs();
				continue;
			}
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			for (int n; (n = in.read(buf)) != -1;)
				out.write(buf, 0, n);
			out.close();
		}
		in.close();
	}
}
