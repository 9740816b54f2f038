/*
 * The same node as NodePM25, except that its product id carries the PID_FLAG_WIFI bit on top of
 * the parent's 726.
 */
package com.tortenex.service.node;

import com.tortenex.service.CoreService;

public class NodePM25_WiFi extends NodePM25 {

    public NodePM25_WiFi(CoreService service, Gateway gateway, String addr) {
        super(service, gateway, addr);
    }

    @Override
    public int getProductId() {
        return super.getProductId() | PID_FLAG_WIFI;
    }

    @Override
    public Node createInstance(Gateway gateway, String addr) {
        // Overridden so that copies keep this class and its flagged product id.
        return new NodePM25_WiFi(gateway.getService(), gateway, addr);
    }
}
