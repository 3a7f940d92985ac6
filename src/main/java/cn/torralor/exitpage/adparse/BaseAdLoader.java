package cn.torralor.exitpage.adparse;

/**
 * Base of the ad loaders.
 */
public abstract class BaseAdLoader {
}
