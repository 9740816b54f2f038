/*
 * Base class whose basic-event handler marks the node connected, ignores both event values and
 * returns an empty string.
 */
package com.tortenex.service.node;

import com.tortenex.service.CoreService;

public abstract class NormalNode extends Node {

    public NormalNode(CoreService service, Gateway gateway, String nodeId) {
        super(service, gateway, nodeId);

    }

    @Override
    public String onBasicEventTrigger(int value1, int value2) {
        setConnected(true);
        return "";
    }


}
