/*
 * Builds an AdPage from the multi-category XML feed through SAX callbacks, sorting ads into games,
 * appList and must lists. startElement opens a new AdInfo on each ads element, and characters
 * collects text. endElement writes the trimmed text into the field for the closing tag, then
 * empties the buffer. page and total elements feed the category named by XmlPageParser.key. tab1,
 * tab2 and tab3 set the three totals regardless of that key. On a closing ads element, the ad's
 * own key decides which list it joins and which page and total it gets.
 */
package cn.torralor.exitpage.adparse;

import android.text.TextUtils;

import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdPage;

import org.xml.sax.Attributes;

final class XmlAdHandler extends BaseSaxHandler {
	public XmlAdHandler(XmlPageParser parser) {
		super();
		owner = parser;
	}

	private StringBuffer text  = new StringBuffer();
    private AdPage result = new AdPage();
    /**
     * Never reset, so after the first ads element every later matching tag writes into the most
     * recent ad.
     */
    private boolean inAds = false;
    private AdInfo currentAd;
    final XmlPageParser owner;

   
    public final AdPage getResult() {
        return result;
    }
    
    @Override
    public final void characters(char[] ch, int start, int len) {
    	// Text is trimmed as a whole in endElement, so whitespace inside a value is kept.
    	text.append(ch, start, len);
    }

    @Override
    public final void endElement(String ns, String name, String qName) {
    	text.replace(0, text.length(), text.toString().trim());
    	// Only the category matching the requested key gets page and total: with key "appList",
    	// page 2 sets appListPage to 2 and leaves gamesPage alone. Any other key ignores both
    	// elements.
    	if (!TextUtils.isEmpty(owner.key)) {
    		if ("page".equals(name)) {
    			if ("games".equals(owner.key)) {
    				result.gamesPage = Integer.parseInt(text.toString());
    			} else if ("appList".equals(owner.key)) {
    				result.appListPage = Integer.parseInt(text.toString());
    			} else if ("must".equals(owner.key)) {
    				result.mustPage = Integer.parseInt(text.toString());
    			}
    		} else if ("total".equals(name)) {
    			if ("games".equals(owner.key)) {
    				result.gamesTotal = Integer.parseInt(text.toString());
    			} else if ("appList".equals(owner.key)) {
    				result.appListTotal = Integer.parseInt(text.toString());
    			} else if ("must".equals(owner.key)) {
    				result.mustTotal = Integer.parseInt(text.toString());
    			}
    		}
    	}

    	// tab1, tab2 and tab3 carry totals for games, appList and must in that order. A
    	// non-numeric value makes parseInt throw and ends the parse.
    	if ("tab1".equals(name)) {
    		result.gamesTotal = Integer.parseInt(text.toString());
    	} else if ("tab2".equals(name)) {
    		result.appListTotal = Integer.parseInt(text.toString());
    	} else if ("tab3".equals(name)) {
    		result.mustTotal = Integer.parseInt(text.toString());
    	}

    	if (inAds) {
    		if ("key".equals(name)) {
    			currentAd.adKey = text.toString();
    		} else if ("keyName".equals(name)) {
				currentAd.keyName = text.toString();
			} else if ("title".equals(name)) {
				currentAd.title = text.toString();
			} else if ("icon".equals(name)) {
				currentAd.iconUrl = text.toString();
			} else if ("banner".equals(name)) {
				currentAd.banner = text.toString();
			} else if ("pkg".equals(name)) {
				currentAd.pkg = text.toString();
			} else if ("actionUrl".equals(name)) {
				currentAd.actionUrl = text.toString();
			} else if ("desc".equals(name)) {
				currentAd.desc = text.toString();
			} else if ("details".equals(name)) {
				currentAd.details = text.toString();
			} else if ("size".equals(name)) {
				currentAd.size = text.toString();
			} else if ("vercode".equals(name)) {
				// XmlPageParser reads this value back from cache column 16 into the same field.
				currentAd.downCount = text.toString();
			} else if ("ads".equals(name)) {
				// hasLayout turns true for every closed ad, even one whose key matches no category
				// and is dropped below. A first page holding only such ads therefore skips the
				// full invalidation in load.
				result.hasLayout = true;
				if ("games".equals(currentAd.adKey)) {
					currentAd.page = result.gamesPage;
					currentAd.totalPage = result.gamesTotal;
					result.gameAds.add(currentAd);
				} else if ("appList".equals(currentAd.adKey)) {
					currentAd.page = result.appListPage;
					currentAd.totalPage = result.appListTotal;
					result.appListAds.add(currentAd);
				} else if ("must".equals(currentAd.adKey)) {
					currentAd.page = result.mustPage;
					currentAd.totalPage = result.mustTotal;
					result.mustAds.add(currentAd);
				} 
			}
    	}
    	text.delete(0, text.length());
    }

    @Override
    public final void startElement(String ns, String name, String qName, Attributes atts) {
    	if ("ads".equals(name)) {
            inAds = true;
            currentAd = new AdInfo();
            // A missing id attribute makes Long.parseLong(null) throw NumberFormatException, which
            // aborts the parse.
            currentAd.adId = Long.parseLong(atts.getValue("id"));
            currentAd.platform = atts.getValue("platform");
        } 
    }
    
}
