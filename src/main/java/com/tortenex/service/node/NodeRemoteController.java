/*
 * Describes a remote controller node built on BatteryNode. The constructor passes 2.125 and 3.0 to
 * the parent, registers the inherited battery OID as sensor data and starts the emergency OID at
 * 0. A basic event on endpoint 0 with value 1 sets that OID to "1" and raises its alarm. Every
 * event is then handed to the parent.
 */
package com.tortenex.service.node;

import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

public class NodeRemoteController extends BatteryNode {
    public NodeRemoteController(CoreService service, Gateway gateway, String addr) {
        super(service, gateway, addr, 2.125f, 3.0f);
        addSensorDataOID(OID_DEV_INFO_BATTERY);

        OID_INFO_EMERGENCY.setValue(0);
    }

    @Override
    public String getName() {
        return _service.helper.str.get(R.string.node_remote_controller_name);
    }

    @Override
    public Node createInstance(Gateway gateway, String addr) {
        return new NodeRemoteController(gateway.getService(), gateway, addr);
    }

    @Override
    public void destroyInstance() {

    }

    @Override
    public int getIconResId() {
        return R.drawable.ehome_v2_icon_remote_controller;
    }

    @Override
    public int getProductId() {
        return 1236;
    }

    @Override
    public int getRawProductId() {
        return 212;
    }

    /**
     * Address -1: no data report fills this OID, only onBasicEventTrigger and the 0 set in the
     * constructor.
     */
    public OID OID_INFO_EMERGENCY = OID.reg(this, "OID_INFO_EMERGENCY", -1)
            .setOptional(true, true)
            .setLanguage("node_remote_controller_emergency", -1)
            .setToControllable("ff0b 0002 0001", "ff0b 0002 0000");
            ;

    @Override
    public String onBasicEventTrigger(int sourceEndpoint, int value) {
        switch (sourceEndpoint) {
            case 0:
                // Only value 1 on endpoint 0 changes the OID; other values and endpoints leave it
                // as it is, and this method never sets it back to 0.
                if (value == 1) {
                    OID_INFO_EMERGENCY.setValue("1");
                    OID_INFO_EMERGENCY.setAlarm(true);
                }
        }
        // Runs for every event, including the emergency case, and its result is what this method
        // returns.
        return super.onBasicEventTrigger(sourceEndpoint, value);
    }

}
