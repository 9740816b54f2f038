/*
 * Node built on BatteryNode with a one-byte state OID at 0x0202, masked to bit 0, which is
 * registered as sensor data together with the inherited battery OID. Basic events update the
 * state.
 */
package com.tortenex.service.node;

import com.tortenex.common.CircularBuffer;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

public class NodeCO extends BatteryNode {
    public OID	OID_DEV_INFO_STATE		= OID.reg(this, "OID_DEV_INFO_STATE", 	0x0202)
            .setRequestDataLength(1)		.setLanguage("node_co_state", -1)			.setOptional(true, true)	.setMask(0x01)
            .setGetParser(new OID.DataParser() { public String parse(OID _this, CircularBuffer b, int o, int length) { return _this.setValue(b.getInt(o)); }})	.setToControllable("ff0b 0002 0001", "ff0b 0002 0000").setHA(1, 0x402, 0, 41, "0", 1.0);

    public NodeCO(CoreService service, Gateway parent, String id) { super(service, parent, id, 2.125f, 3.0f);
        addSensorDataOID(OID_DEV_INFO_BATTERY);
        addSensorDataOID(OID_DEV_INFO_STATE); }
    @Override public String getName()                               { return _service.helper.str.get(R.string.node_co_name); }
	@Override public int getIconResId()                             { return R.drawable.ehome_v2_icon_co; }
	@Override public void destroyInstance()                         {}
    @Override public Node createInstance(Gateway p, String id)      { return new NodeCO(p.getService(), p, id); }
    @Override public int getProductId()                             { return 0x04a8; }
    @Override public int getRawProductId()                          { return 0x00a8; }

    /**
     * The base handler always runs first but its result is dropped. Only an event with v1 == 0
     * writes v2 into the state and returns the setter's result; any other v1 returns an empty
     * string.
     */
    @Override public String onBasicEventTrigger(int v1, int v2) {
        super.onBasicEventTrigger(v1, v2);
        if(v1 == 0) return OID_DEV_INFO_STATE.setValue(v2);
        else return ""; }
}
