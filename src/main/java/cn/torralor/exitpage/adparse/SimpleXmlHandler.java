/*
 * Builds one AdPage holding a single list of ads from the server's XML feed through SAX callbacks.
 * startElement opens a new AdInfo on each ads element, and characters collects text. endElement
 * writes the trimmed text into the field matching the closing tag, then empties the buffer. Page
 * and total come from page/total elements, which count only when the owner's key is non-empty, or
 * from tab1. Each closing ads element stamps them onto the ad and appends it to gameAds.
 * SimpleXmlPageParser makes one handler per parse and reads getResult afterwards.
 */
package cn.torralor.exitpage.adparse;

import android.text.TextUtils;

import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdPage;

import org.xml.sax.Attributes;

final class SimpleXmlHandler extends BaseSaxHandler {
	public SimpleXmlHandler(SimpleXmlPageParser parser) {
		super();
		owner = parser;
	}

	/**
	 * The buffer is emptied at the end of every element, so an element with children only sees the
	 * text that follows its last child.
	 */
	private StringBuffer text  = new StringBuffer();
    private AdPage result = new AdPage();
    /**
     * Never reset to false, so once the first ads element opens, any later key, title or other
     * matching tag is written into the most recent ad.
     */
    private boolean inAds = false;
    private AdInfo currentAd;
    final SimpleXmlPageParser owner;

   
    public final AdPage getResult() {
        return result;
    }
    
    @Override
    public final void characters(char[] ch, int start, int len) {
    	text.append(ch, start, len);
    }

    @Override
    public final void endElement(String ns, String name, String qName) {
    	// Trimming happens once on the joined text because characters may deliver one value in
    	// several chunks.
    	text.replace(0, text.length(), text.toString().trim());
    	if (!TextUtils.isEmpty(owner.key)) {
    		if ("page".equals(name)) {
    			// An empty or non-numeric value makes parseInt throw, which ends the parse;
    			// SimpleXmlPageParser.load rethrows it.
    			result.gamesPage = Integer.parseInt(text.toString());
    		} else if ("total".equals(name)) {
    			result.gamesTotal = Integer.parseInt(text.toString());
    		}
    	}

    	if ("tab1".equals(name)) {
    		result.gamesTotal = Integer.parseInt(text.toString());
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
			} else if ("returnType".equals(name)) {
				currentAd.returnType = text.toString();
			} else if ("npath".equals(name)) {
				currentAd.npath = text.toString();
			} else if ("ads".equals(name)) {
				result.hasLayout = true;
					currentAd.page = result.gamesPage;
					currentAd.totalPage = result.gamesTotal;
					result.gameAds.add(currentAd);
			}
    	}
    	text.delete(0, text.length());
    }

    @Override
    public final void startElement(String ns, String name, String qName, Attributes atts) {
    	if ("ads".equals(name)) {
            inAds = true;
            currentAd = new AdInfo();
            // The id attribute is required: when it is missing, Long.parseLong(null) throws
            // NumberFormatException and parsing stops.
            currentAd.adId = Long.parseLong(atts.getValue("id"));
            currentAd.platform = atts.getValue("platform");
        } 
    }
    
}
