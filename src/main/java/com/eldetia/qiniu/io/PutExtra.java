/*
 * Options for one upload: a MIME type, a crc32 value with a checkCrc mode for how it is used, and
 * extra string parameters; checkCrc starts as UNUSE_CRC32.
 */
package com.eldetia.qiniu.io;

import java.util.HashMap;

public class PutExtra {
	public static final int UNUSE_CRC32 = 0;
	public static final int AUTO_CRC32 = 1;
	public static final int SPECIFY_CRC32 = 2; // 用户手动指定crc32的值

	public String mimeType;
	public long crc32;
	public HashMap<String, String> params;
	public PutExtra() {
		this.params = new HashMap<String, String>();
		this.checkCrc = UNUSE_CRC32;
	}
	
	public int checkCrc;
}
