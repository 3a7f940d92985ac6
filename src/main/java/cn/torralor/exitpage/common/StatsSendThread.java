/*
 * Thread that passes one ordered parameter map to a SimpleXmlPageParser's load method, away from
 * the calling thread.
 */
package cn.torralor.exitpage.common;

import cn.torralor.exitpage.adparse.SimpleXmlPageParser;

import java.util.LinkedHashMap;

final class StatsSendThread extends Thread {
    final PeacockController controller;
    final SimpleXmlPageParser sender;
    final LinkedHashMap params;

    StatsSendThread(PeacockController controller, SimpleXmlPageParser sender, LinkedHashMap params) {
        this.controller = controller;
        this.sender = sender;
        this.params = params;
    }

    @Override
    public final void run() {
        // Any exception from load is printed and dropped, so a failed send ends the thread
        // quietly.
        try {
            this.sender.load(this.params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
