package cn.torralor.exitpage.adparse;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SAX handlers that turn an ad feed into an AdPage.
 */
abstract class BaseSaxHandler extends DefaultHandler {
}
