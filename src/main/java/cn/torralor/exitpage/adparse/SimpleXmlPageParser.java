/*
 * Loads one page of single-category ads from the XML feed, replaces that page's cached rows and
 * returns the page as read back from the cache. load stores key and page on the instance before
 * parsing, because SimpleXmlHandler reads owner.key while it runs. Inside one database
 * transaction, load then invalidates old rows and saves each parsed ad under the request's dexid.
 * The result always comes from loadCached, so calls without network still return cached data, or
 * null. Params "dexid", "key" and "page" are strings.
 */
package cn.torralor.exitpage.adparse;

import android.content.Context;
import android.database.Cursor;

import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.cache.HttpHelper;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdPage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * 请求参数：dexid, key, page
 */
public final class SimpleXmlPageParser extends BaseAdLoader {
	/**
	 * Set by load before parsing; the handler uses it to decide whether page and total elements
	 * count.
	 */
	String key = "";
	int page = 1;
	Context context;
	
	public SimpleXmlPageParser(Context ctx) {
		context = ctx;
	}

	/**
	 * Network and parse errors propagate after the stream is closed. Database errors are only
	 * printed, and the result is then whatever the cache holds.
	 */
	public final AdPage load(Map params) throws Exception {
		if (HttpHelper.isNetworkAvailable(context)) {
			String dexid = (String) params.get("dexid");
			key = (String) params.get("key");
			page = Integer.parseInt((String) params.get("page"));
			AdPage newPage = null;
			InputStream in = null;
			try {
				HttpHelper http = HttpHelper.getInstance(context);
				in = http.getStream(AdHelper.adsUrl, params);
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
				SimpleXmlHandler handler = new SimpleXmlHandler(this);
				parser.parse(in, handler);
				newPage = handler.getResult();
			} catch (Exception e) {
				throw e;
			} finally {
				if (in != null) {
					in.close();
				}
			}
			// save to db
			AdDatabase.getInstance(context);
			try {
				AdDatabase.beginTransaction();

				// When the first page arrives with no ads at all, every cached ad for dexid and
				// key is marked invalid. Otherwise only the requested page is, e.g. page 3 leads
				// to markAdsInvalidByPage(dexid, key, "3"), and page 1 with ads marks only "1".
				if (page == 1 && !newPage.hasLayout) {
					AdDatabase.markAdsInvalid(dexid, key);
				} else {
					AdDatabase.markAdsInvalidByPage((String) params.get("dexid"), key, String.valueOf(page));
				}

				int len = newPage.gameAds.size();
				for (int i = 0; i < len; ++i) {
					AdDatabase.saveAdInfo(newPage.gameAds.get(i), dexid);
				}
				// Reached only when every save succeeded; the finally block ends the transaction
				// in both cases.
				AdDatabase.markTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				AdDatabase.endTransactionSafely();
			}
		}
		return loadCached(params);
	}

	/**
	 * Builds a page from every cached row for dexid, key and page, reading columns by index. The
	 * page-level gamesPage, gamesTotal and cacheTime end up with the values of the last row. Every
	 * row is kept, with no isShowable check. Returns null when the cursor is null or has no rows.
	 */
	public final AdPage loadCached(Map params) {
		AdPage page = new AdPage();
		AdDatabase.getInstance(context);
		String key = (String) params.get("key");
		Cursor cursor = AdDatabase.queryCache((String) params.get("dexid"), key, Integer.parseInt((String) params.get("page")));
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					AdInfo info = new AdInfo();
					info.adId = cursor.getLong(1);
					info.adKey = cursor.getString(2);
					info.keyName = cursor.getString(3);
					info.title = cursor.getString(4);
					info.pkg = cursor.getString(5);
					info.iconUrl = cursor.getString(6);
					info.banner = cursor.getString(7);
					info.actionUrl = cursor.getString(8);
					info.desc = cursor.getString(9);
					info.details = cursor.getString(10);
					info.page = cursor.getInt(11);
					info.totalPage = cursor.getInt(12);
					page.cacheTime = cursor.getLong(14);
					info.size = cursor.getString(15);
					info.dexId = cursor.getString(17);
					info.returnType = cursor.getString(18);
					info.npath = cursor.getString(19);
					info.viewCount = cursor.getInt(20);
					info.limitView = cursor.getInt(21);
					info.extraData = cursor.getString(22);
					// Must run after extraData is read, since it unpacks that field.
					info.unpackExtra();
					
						page.gamesPage = info.page;
						page.gamesTotal = info.totalPage;
						page.gameAds.add(info);
				} while (cursor.moveToNext());
			} else {
				page = null;
			}
			cursor.close();
		} else {
			page = null;
		}
		
		return page;
	}
	
}
