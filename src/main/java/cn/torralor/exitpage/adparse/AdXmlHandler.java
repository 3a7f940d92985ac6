/*
 * Builds an AdPage from ad XML fed by a SAX parser. Character data collects in text and is applied
 * when each element closes. Page and total values go to the slot whose AppConfig key equals
 * config.key, and field elements fill the current ad. Closing an ads element files that ad into
 * the top, bottom, middle, float or next list by its key. Keys seen for the first time are
 * appended to config.items and, on page 1, become the AppConfig slot keys, so this state outlasts
 * one parse.
 */
package cn.torralor.exitpage.adparse;

import android.text.TextUtils;

import cn.torralor.exitpage.common.AppConfig;
import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdPage;

import org.xml.sax.Attributes;

final class AdXmlHandler extends BaseSaxHandler {
	final AdRepository config;

	/**
	 * Set when a single_ad or ads element opens; field elements are read only while it is true.
	 */
	private boolean inAd;
	private boolean hasNewKey;

	private AdInfo currentAd;
	/**
	 * When true, title and actionUrl go to result.singleAd instead of currentAd.
	 */
	boolean isSingleAd;
	private AdPage result = new AdPage();
	/**
	 * Holds the character data of the element being closed and is emptied at the end of every
	 * element.
	 */
	private StringBuffer text = new StringBuffer();

	public AdXmlHandler(AdRepository config) {
		this.config = config;
	}

	/**
	 * Returns the one AdPage filled during parsing, so read it after the document ends.
	 */
	public final AdPage getResult() {
		// Side effect: getResult turns AppConfig.hasCategories on only if this parse added a key to
		// config.items that was not there before.
		AppConfig.hasCategories = this.hasNewKey;

		return this.result;
	}

	@Override
	public final void characters(char[] ch, int start, int length) {
		// The text is trimmed as a whole in endElement, so whitespace inside a value is kept.
		this.text.append(ch, start, length);
	}

	@Override
	public final void endElement(String uri, String localName, String qName) {
		this.text.replace(0, this.text.length(), this.text.toString().trim());
		// Page numbers apply only when config.key is set. For example, with config.key equal to
		// AppConfig.bottomKey, <page>3</page> sets bottomPage to 3. Text that is not an integer
		// throws NumberFormatException.
		if (!TextUtils.isEmpty(this.config.key)) {

			if ("page".equals(localName)) {
				if (this.config.key.equals(AppConfig.topKey))
					this.result.topPage = Integer.parseInt(this.text.toString());
				else if (this.config.key.equals(AppConfig.bottomKey))
					this.result.bottomPage = Integer.parseInt(this.text.toString());
				else if (this.config.key.equals(AppConfig.middleKey))
					this.result.middlePage = Integer.parseInt(this.text.toString());
				else if (this.config.key.equals(AppConfig.floatKey))
					this.result.floatPage = Integer.parseInt(this.text.toString());

			} else if ("total".equals(localName)) {
				if (this.config.key.equals(AppConfig.topKey))
					this.result.topTotalPage = Integer.parseInt(this.text.toString());
				else if (this.config.key.equals(AppConfig.bottomKey))
					this.result.bottomTotalPage = Integer.parseInt(this.text.toString());
				else if (this.config.key.equals(AppConfig.middleKey))
					this.result.middleTotalPage = Integer.parseInt(this.text.toString());
				else if (this.config.key.equals(AppConfig.floatKey))
					this.result.floatTotalPage = Integer.parseInt(this.text.toString());
			}
		}
		// tab1 to tab4 set the top, bottom, middle and float totals whatever config.key is. If
		// another total for the same slot appears, the later one wins.
		if ("tab3".equals(localName)) {
			this.result.middleTotalPage = Integer.parseInt(this.text.toString());
		} else if ("tab2".equals(localName)) {
			this.result.bottomTotalPage = Integer.parseInt(this.text.toString());
		} else if ("tab4".equals(localName)) {
			this.result.floatTotalPage = Integer.parseInt(this.text.toString());
		} else if ("tab1".equals(localName)) {
			this.result.topTotalPage = Integer.parseInt(this.text.toString());
		}

		if (this.inAd) {
			if ("key".equals(localName)) {
				this.currentAd.adKey = this.text.toString();
				// Each new key other than "next" is appended once, in order of first appearance,
				// and sets hasNewKey.
				if ((!this.config.items.contains(this.currentAd.adKey))
						&& (!"next".equals(this.currentAd.adKey))) {
					this.config.items.add(this.currentAd.adKey);
					this.hasNewKey = true;
				}
			} else if ("keyName".equals(localName)) {
				this.currentAd.keyName = this.text.toString();
			} else if ("title".equals(localName)) {
				AdInfo ad = this.isSingleAd ? this.result.singleAd : this.currentAd;
				ad.title = this.text.toString();
			} else if ("icon".equals(localName)) {
				this.currentAd.iconUrl = this.text.toString();
			} else if ("banner".equals(localName)) {
				this.currentAd.banner = this.text.toString();
			} else if ("pkg".equals(localName)) {
				this.currentAd.pkg = this.text.toString();
			} else if ("actionUrl".equals(localName)) {
				AdInfo ad = this.isSingleAd ? this.result.singleAd : this.currentAd;
				ad.actionUrl = this.text.toString();
			} else if ("desc".equals(localName)) {
				this.currentAd.desc = this.text.toString();
			} else if ("details".equals(localName)) {
				this.currentAd.details = this.text.toString();
			}

			else if ("ads".equals(localName)) {
				this.result.hasLayout = true;

				// 首次进入设置APPID,APPKEY
				if (this.config.page == 1) {
					// Slot keys follow the order of config.items. With items [a, b, c], top
					// becomes a, bottom becomes b and middle becomes c, while floatKey keeps its
					// value. Zero items, or more than four, change nothing. This runs at every
					// closing ads on page 1, so the slots fill up as new keys appear.
					switch (this.config.items.size()) {
					case 1:
						AppConfig.topKey = this.config.items.get(0);
						break;
					case 2:
						AppConfig.topKey = this.config.items.get(0);
						AppConfig.bottomKey = this.config.items.get(1);
						break;
					case 3:
						AppConfig.topKey = this.config.items.get(0);
						AppConfig.bottomKey = this.config.items.get(1);
						AppConfig.middleKey = this.config.items.get(2);
						break;
					case 4:
						AppConfig.topKey = this.config.items.get(0);
						AppConfig.bottomKey = this.config.items.get(1);
						AppConfig.middleKey = this.config.items.get(2);
						AppConfig.floatKey = this.config.items.get(3);
						break;
					default:
						break;
					}
				}
				// Slots are tried in the order top, bottom, middle, float, then "next", and an ad
				// that matches none is dropped. The page and total copied are the ones parsed
				// before this closing tag.
				if (AppConfig.topKey.equals(this.currentAd.adKey)) {
					this.currentAd.page = this.result.topPage;
					this.currentAd.totalPage = this.result.topTotalPage;
					this.result.topAds.add(this.currentAd);
				} else if (AppConfig.bottomKey.equals(this.currentAd.adKey)) {
					this.currentAd.page = this.result.bottomPage;
					this.currentAd.totalPage = this.result.bottomTotalPage;
					this.result.bottomAds.add(this.currentAd);
				} else if (AppConfig.middleKey.equals(this.currentAd.adKey)) {
					this.currentAd.page = this.result.middlePage;
					this.currentAd.totalPage = this.result.middleTotalPage;
					this.result.middleAds.add(this.currentAd);
				} else if (AppConfig.floatKey.equals(this.currentAd.adKey)) {
					this.currentAd.page = this.result.floatPage;
					this.currentAd.totalPage = this.result.floatTotalPage;
					this.result.floatAds.add(this.currentAd);
				} else if ("next".equals(this.currentAd.adKey)) {
					this.result.nextAds.add(this.currentAd);
				}
			}
		}

		this.text.delete(0, this.text.length());
	}

	@Override
	public final void startElement(String uri, String localName,
			String qName, Attributes attributes) {
		// Creates result.singleAd with the id attribute and the fixed key "single_ad", and records
		// single-ad mode in AppPrefs. Long.parseLong throws if id is missing or is not a number.
		if ("single_ad".equals(localName)) {
			this.isSingleAd = true;
			this.inAd = true;

			this.result.singleAd = new AdInfo();
			this.result.singleAd.adId = Long.parseLong(attributes.getValue("id"));
			this.result.singleAd.adKey = "single_ad";

			AppPrefs.getInstance(this.config.context).setCurAdMode(true);
		} else if ("ads".equals(localName)) {
			this.isSingleAd = false;
			this.inAd = true;

			// Each ads element gets a fresh AdInfo, so fields from the previous ad never carry
			// over.
			this.currentAd = new AdInfo();
			this.currentAd.adId = Long.parseLong(attributes.getValue("id"));
			this.currentAd.platform = attributes.getValue("platform");

			AppPrefs.getInstance(this.config.context).setCurAdMode(false);
		}
	}
}
