/*
 * Keeps a small set of string key/value pairs as one JSON object, stored on a single line of a
 * file under the app cache directory. getInfo and putInfo both go through readInfoFile, which
 * reads only that first line. putInfo rewrites the whole file with the merged object. Keys are
 * write-once: a key already present is never overwritten. ensureDirectory is a separate helper for
 * creating nested directories.
 */
package cn.torralor.exitpage.imageloader;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import cn.torralor.exitpage.common.AppConfig;

public final class FileCache {

	public static String cacheDir = AppConfig.cacheDir + "system/";
	public static String fileName = "info";
	
	public static String getInfo(String key) {
	    String result = "";
	    try {
	        String data = readInfoFile();
	        if (!TextUtils.isEmpty(data)) {
	            JSONObject jsonObject = new JSONObject(data);
	            // optString yields an empty string for a missing key, so callers get the same
	            // result for an absent key, an empty file and a failed read.
	            result = jsonObject.optString(key);
	        }
	    } catch (Exception ex) { 
	        ex.printStackTrace(); 
	    }
	    return result;
	}
	
	public static void putInfo(String key, String value) {
	    // Null or empty values are never stored.
	    if(TextUtils.isEmpty(value)) 
	        return;
	    try {
	        JSONObject infoObject = null;
	        String data = readInfoFile();
	        try {
	            if(TextUtils.isEmpty(data)) 
	                infoObject = new JSONObject();
	            else
	                infoObject = new JSONObject(data);
	            if(infoObject.has(key))	    // does not put again
	                return;
	            infoObject.put(key, value);
	        } catch (JSONException ex) {
	            ex.printStackTrace();
	        }	
	        // infoObject is null only when the stored text could not be parsed as JSON; the file
	        // is then left unchanged.
	        if (infoObject == null) 
	            return;
	        
	        File dir = new File(cacheDir);
	        if (!dir.exists()) 
	            dir.mkdirs();
	        File cacheFile = new File(cacheDir + fileName);
	        if (!cacheFile.exists()) {
	        	try {
	        		cacheFile.createNewFile();
	        	} catch (IOException ex) {
	        		ex.printStackTrace();
	        }
	    }
	    BufferedOutputStream outputStream = new BufferedOutputStream(
	    		new FileOutputStream(cacheFile));
	    // The JSON is written without line breaks, which matters because readInfoFile reads back
	    // only the first line.
	    outputStream.write(infoObject.toString().getBytes()); 
	    outputStream.close();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
    public static String readInfoFile() {
        String data = "";
        try {
            File cacheInfo = new File(cacheDir + fileName);
            if (cacheInfo.exists()) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(cacheInfo)));
                // Only the first line is read. For an empty file, readLine returns null, and the
                // isEmpty check below turns that into an empty string.
                data = reader.readLine();
                reader.close();
            }
            if(TextUtils.isEmpty(data)) 
                return "";
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return data;
    }
    
	public static boolean ensureDirectory(String dir) {
		if (dir == null) 
			return false;
		try {
			File file = new File(dir);
			// An existing path counts as success even if it is a file rather than a directory.
			if (file.exists())
				return true;
			/** 
			 * 注意二级目录若不存在是无法生成的...
			 * 所以下面使用了mkdirs不使用mkdir...
			 */
			return file.mkdirs();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
	
}
