/*
 * Frees or closes resources and skips nulls; each release method returns the single shared
 * instance, so calls can be chained in a finally block.
 */
package net.belrerix.util;

import java.io.Closeable;
import java.io.IOException;

import net.belrerix.pki.Freeable;

/**
 * 释放工具类
 */
public class ReleaseHelper {

	private static final ReleaseHelper instance;

	static {
		instance = new ReleaseHelper();
	}

	public static ReleaseHelper getInstance() {
		return instance;
	}

	public ReleaseHelper release(Freeable freeable) {
		if (freeable != null)
			freeable.free();
		return instance;
	}
	
	public ReleaseHelper release(Closeable closeable) {
		if (closeable != null)
			try {
				closeable.close();
			} catch (IOException e) {
				// The IOException is printed and swallowed, so a chained release still goes on to
				// its next step.
				e.printStackTrace();
			}
		return instance;
	}

	/**
	 * 批量执行freeable的释放操作
	 */
	public ReleaseHelper release(Freeable[] freeables) {
		if (freeables != null)
			for (Freeable f : freeables) {
				if (f != null)
					f.free();
			}
		return instance;
	}
}
