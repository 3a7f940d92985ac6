package cn.torralor.exitpage.imageloader;

import java.io.File;

/**
 * Where a downloaded image of a url is kept on disk.
 */
interface DiskCache {
	/**
	 * The file may not exist yet; the caller writes the download to it.
	 */
	File getFile(String url);
}
