/*
 * Loads a page of ads covering three categories (games, appList, must) from the XML feed,
 * refreshes their cached rows and returns the page rebuilt from the cache. load records key and
 * page on the instance for XmlAdHandler, parses the response stream, and then works inside a
 * single transaction. There it invalidates stale rows and saves the ads of all three lists under
 * the request's dexid. loadCached groups cached rows by their own key and skips rows that
 * isShowable rejects. It also copies category names cached under dexid "2" into
 * AppConfig.categories. Because the result always comes from the cache, an offline call still
 * returns stored ads, or null. Params "dexid", "key" and "page" are strings.
 */
package cn.torralor.exitpage.adparse;

import android.content.Context;
import android.database.Cursor;

import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.cache.HttpHelper;
import cn.torralor.exitpage.common.AppConfig;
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
public final class XmlPageParser extends BaseAdLoader {
	/**
	 * Written by load before parsing; XmlAdHandler compares it with "games", "appList" and "must"
	 * to place page and total values.
	 */
	String key = "";
	private int page = 1;
	
	private Context context;
	
	public XmlPageParser(Context ctx) {
		context = ctx;
	}

	/**
	 * Network and parse errors propagate after the stream is closed. Database errors are printed
	 * and do not stop the cached read at the end.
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
				XmlAdHandler handler = new XmlAdHandler(this);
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

				// A first page with no ads at all invalidates every cached row for dexid and key.
				// Any other response invalidates only the requested page, e.g. page 2 gives
				// markAdsInvalidByPage(dexid, key, "2").
				if (page == 1 && !newPage.hasLayout) {
					AdDatabase.markAdsInvalid(dexid, key);
				} else {
					AdDatabase.markAdsInvalidByPage(dexid, key, String.valueOf(page));
				}
				
				// save ad info to database
				int len = newPage.gameAds.size();
				for (int i = 0; i < len; ++i) {
					AdDatabase.saveAdInfo(newPage.gameAds.get(i), dexid);
				}
				len = newPage.appListAds.size();
				for (int i = 0; i < len; ++i) {
					AdDatabase.saveAdInfo(newPage.appListAds.get(i), dexid);
				}
				len = newPage.mustAds.size();
				for (int i = 0; i < len; ++i) {
					AdDatabase.saveAdInfo(newPage.mustAds.get(i), dexid);
				}
				// Reached only if every save in all three loops succeeded; endTransactionSafely
				// runs in any case.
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
	 * Rebuilds the page from cached rows for dexid, key and page, reading columns by index. It
	 * returns null when the cursor is null or empty, but the category-name lookup below still
	 * runs. Rows whose key is none of the three categories are ignored.
	 */
	public final AdPage loadCached(Map params) {
		AdPage page = new AdPage();
		AdDatabase.getInstance(context);
		Cursor cursor = AdDatabase.queryCache((String) params.get("dexid"), 
				(String) params.get("key"), Integer.parseInt((String) params.get("page")));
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
					info.downCount = cursor.getString(16);
					info.dexId = cursor.getString(17);
					info.viewCount = cursor.getInt(20);
					info.limitView = cursor.getInt(21);
					
					// Page and total are taken before the isShowable check, so a hidden ad still
					// updates the counts. In a do-while, continue jumps to the moveToNext
					// condition, so the cursor keeps advancing.
					if ("games".equals(info.adKey)) {
						page.gamesPage = info.page;
						page.gamesTotal = info.totalPage;
						if (!info.isShowable()) {
							continue;
						}
						page.gameAds.add(info);
					} else if ("appList".equals(info.adKey)) {
						page.appListPage = info.page;
						page.appListTotal = info.totalPage;
						if (!info.isShowable()) {
							continue;
						}
						page.appListAds.add(info);
					} else if ("must".equals(info.adKey)) {
						page.mustPage = info.page;
						page.mustTotal = info.totalPage;
						if (!info.isShowable()) {
							continue;
						}
						page.mustAds.add(info);
					}
				} while (cursor.moveToNext());
			} else {
				page = null;
			}
			cursor.close();
		} else {
			page = null;
		}
		// category names for games, appList and must
		cursor = AdDatabase.queryKeysByDexid("2");
		// Names are applied only when exactly three key rows exist; with two or four rows
		// AppConfig.categories keeps its previous names. Column 1 holds the key and column 2 the
		// display name.
		if (cursor != null && cursor.getCount() == 3) {
			if (cursor.moveToFirst()) {
				do {
					String key = cursor.getString(1);
					String name = cursor.getString(2);
					if ("games".equals(key)) {
						AppConfig.categories[0] = name;
					} else if ("appList".equals(key)) {
						AppConfig.categories[1] = name;
					} else if ("must".equals(key)) {
						AppConfig.categories[2] = name;
					}
				} while (cursor.moveToNext());
			}
		}
		// Closes the cursor in every case, including when the count check above failed.
		if (cursor != null) {
			cursor.close();
		}
		
		return page;
	}
	
}
