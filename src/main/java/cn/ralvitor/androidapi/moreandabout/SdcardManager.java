/*
 * Copies the file at a network address to an absolute local path in 512-byte chunks through
 * buffered streams, but only while external storage is mounted. The method is static and
 * synchronized, so concurrent calls run one at a time.
 */
package cn.ralvitor.androidapi.moreandabout;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 管理下载图片,使用时注意修改权限
 * 
 */

public class SdcardManager {
	
	/**
	 * sd卡是否可用
	 */
	public static boolean isSDCardAvailable() {
		String temp = Environment.getExternalStorageState();
		return temp.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 在网络上下载一张文件，写到本地
	 * @param NetPath 网络上的完整地址
	 * @param localPath 本地的文件地址（绝对）
	 */
	public static synchronized void Download(String NetPath, String localPath) { // 下载文件的实现
		URL url;
		File file = null;
		BufferedInputStream reader = null;
		BufferedOutputStream out = null;
		InputStream in = null;
		try {
			// An empty address, the literal text "null" or unmounted storage skip the download,
			// and nothing is written.
			if(SdcardManager.isSDCardAvailable() && !NetPath.equals("") && !NetPath.equals("null")) { // sd卡可用且网络地址有效
				url = new URL(NetPath);
				in = url.openStream();
				reader = new BufferedInputStream(in,1024);
					file = new File(localPath);
					File fp = file.getParentFile();
					// Missing parent directories are created first so the output file can be
					// opened.
					if(!fp.exists()){
						fp.mkdirs();
					}
					if(!file.exists()){
						file.createNewFile();
					}
					
					out = new BufferedOutputStream(new FileOutputStream(file), 1024);
					byte[] bytes = new byte[512];
					int l = 0;
					while((l = reader.read(bytes)) != -1) { // 写入本地文件
						out.write(bytes, 0, l);
					}
			}
		} catch(Exception e) {
			e.printStackTrace();
			// file is assigned only after the stream opens. From then on, any failure deletes the
			// local file, so a partial download does not pass a later exists check.
			if(file != null) {
				file.delete();
			}
		} finally {
			// Closing the buffered output first flushes its remaining bytes to the file.
			try{
				if(out != null){
					out.close();
				}
				if(reader != null){
					reader.close();
				}
				if(in != null){
					in.close();
				}
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	
}
