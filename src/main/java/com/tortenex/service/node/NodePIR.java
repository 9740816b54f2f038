/*
 * Models a battery-powered motion sensor whose one-byte state OID, masked to bit 0x01, is filled
 * either from a polled reply or from a basic event pushed by the device. Battery and state are
 * registered as sensor data.
 */
package com.tortenex.service.node;

import com.tortenex.common.CircularBuffer;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

public class NodePIR extends BatteryNode {

	public NodePIR(CoreService s, Gateway gw, String addr) {
		super(s, gw, addr, 2.875f, 3f);

		addSensorDataOID(OID_DEV_INFO_BATTERY);
		addSensorDataOID(OID_DEV_INFO_STATE);
	}
	
	/**
	 * The superclass handles the event first. Only event type 0 carries the state, and its data
	 * becomes the state value; other types return an empty string.
	 */
	public String onBasicEventTrigger(int eventType, int eventData) {
		super.onBasicEventTrigger(eventType, eventData);
		switch (eventType) {
		case 0:
			return OID_DEV_INFO_STATE.setValue(eventData);
		}
		return "";
	}
	
	public void destroyInstance() {
		
	}

	public int getIconResId() {
		return R.drawable.ehome_v2_icon_pir;
	}
	
	public int getProductId() {
		return 0x04a1;
	}
	
	public int getRawProductId() {
		return 0x00a1;
	}
	
	public boolean isContinuePushMsgSupport() {
		return true;
	}
	
	public String getName() {
		return _service.helper.str.get(R.string.node_pir_name);
	}
	
	@Override
	public Node createInstance(Gateway gw, String addr) {
		return new NodePIR(gw.getService(), gw, addr);
	}

	public OID OID_DEV_INFO_STATE = OID.reg(this, "OID_DEV_INFO_STATE", 0x0202)
										.setRequestDataLength(1)
										.setLanguage("node_pir_status", -1)
										.setMask(0x01)
										.setOptional(true, true)
										.setGetParser(new OID.DataParser() {
											public String parse(OID oid, CircularBuffer data, int index, int length) {
												return oid.setValue(data.getInt(index));
									}
									})
										.setToControllable("ff0b 0002 0001", "ff0b 0002 0000")
										.setHA(1, 1030, 0, 32, "0", 1.0);
	/**
	 * This OID is registered with code -1 and no parser, and is not added as sensor data.
	 */
	public OID OID_DEV_INFO_TAMPER = OID.reg(this, "OID_DEV_INFO_TAMPER", -1);
}
