/*
 * Describes a smoke sensor node built on BatteryNode. The inherited battery OID and a one-byte
 * state OID are registered as sensor data. The state OID is filled from data reports through its
 * parser, and from basic events on endpoint 0.
 */
package com.tortenex.service.node;

import com.tortenex.common.CircularBuffer;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

public class NodeSmoke extends BatteryNode {

    public NodeSmoke(CoreService service, Gateway gateway, String addr) {
        super(service, gateway, addr, 2.125f, 3.0f);
        addSensorDataOID(OID_DEV_INFO_BATTERY);
        addSensorDataOID(OID_DEV_INFO_STATE);
    }

    @Override
    public String getName() {
        return _service.helper.str.get(R.string.node_smoke_name);
    }

    @Override
    public Node createInstance(Gateway gateway, String addr) {
        return new NodeSmoke(gateway.getService(), gateway, addr);
    }

    @Override
    public void destroyInstance() {
    }

    @Override
    public int getIconResId() {
        return R.drawable.ehome_v2_icon_smoke;
    }

    @Override
    public int getProductId() {
        return 1186;
    }

    @Override
    public int getRawProductId() {
        return 162;
    }

    public OID OID_DEV_INFO_STATE = OID.reg(this, "OID_DEV_INFO_STATE", 0x0202)
            .setRequestDataLength(1)
            .setLanguage("node_co_state", -1)
            .setOptional(true, true)
            .setMask(1)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID oid, CircularBuffer buf, int start, int dataLen) {
                    // Stores the whole byte as read; the setMask(1) above is kept on the OID and
                    // is not applied in this parser.
                    return oid.setValue( buf.getInt(start));
                }
            })
            .setToControllable("ff0b 0002 0001", "ff0b 0002 0000")
            .setHA(1, 16, 85, 16, "0", 1.0)

            ;

    @Override
    public String onBasicEventTrigger(int sourceEndpoint, int value) {
        // The parent handles every event first and its result is dropped; this method returns its
        // own result instead.
        super.onBasicEventTrigger(sourceEndpoint, value);
        switch (sourceEndpoint) {
            case 0:
                // On endpoint 0 the event value becomes the state and setValue's result is
                // returned; other endpoints return an empty string.
                return OID_DEV_INFO_STATE.setValue(value);
        }
        return "";
    }
}
