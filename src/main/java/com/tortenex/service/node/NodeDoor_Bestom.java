/*
 * Adds PID_FLAG_BESTOM to NodeDoor's product id and otherwise behaves as NodeDoor, including its
 * raw id of 160.
 */
package com.tortenex.service.node;

import com.tortenex.service.CoreService;

public class NodeDoor_Bestom extends NodeDoor
{
    public NodeDoor_Bestom(CoreService service, Gateway gateway, String key)
    {
        super(service, gateway, key);
    }

    @Override
    public int getProductId()
    {
        // The flag is OR-ed onto NodeDoor's 1184, so the low bits still match the base door.
        return PID_FLAG_BESTOM | super.getProductId();
    }

    @Override
    public Node createInstance(Gateway gateway, String key)
    {
        return new NodeDoor_Bestom(gateway.getService(), gateway, key);
    }

}
