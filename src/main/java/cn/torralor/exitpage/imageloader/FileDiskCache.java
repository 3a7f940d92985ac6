package cn.torralor.exitpage.imageloader;

import java.io.File;

import cn.torralor.exitpage.common.AppConfig;

/**
 * Keeps images in AppConfig.cacheDir + "images/", one file per url named by the url's hash code.
 */
final class FileDiskCache implements DiskCache {
	private String cacheDir;

	public FileDiskCache() {
		// The path is read once. A cache built before start keeps the tmpdir folder.
		cacheDir = AppConfig.cacheDir + "images/";
		FileCache.ensureDirectory(cacheDir);
	}

	@Override
	public final File getFile(String url) {
		// A negative hash gives a name such as "-123". Urls with equal hash codes share one file.
		String fileName = String.valueOf(url.hashCode());
		return new File(cacheDir, fileName);
	}
}
