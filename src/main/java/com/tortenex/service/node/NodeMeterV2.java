/*
 * Models a power meter node whose readings are four bytes each. Voltage, current and power carry a
 * big-endian 16-bit whole part and a 16-bit hundredths part, which are formatted into a string.
 * Accumulated energy is a 32-bit count. The constructor marks the five info OIDs as sensor data,
 * and OID_DEV_CTRL_POWER switches the plug, linked to the power state it changes. This node keeps
 * no schedules, so destroyInstance has nothing to release.
 */
package com.tortenex.service.node;

import com.tortenex.common.CircularBuffer;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

public class NodeMeterV2 extends NormalNode {
	public NodeMeterV2(CoreService s, Gateway gw, String addr) {
		super(s, gw, addr);

		addSensorDataOID(OID_DEV_INFO_POWER_STATE);
		addSensorDataOID(OID_DEV_INFO_POWER_VOLTAGE);
		addSensorDataOID(OID_DEV_INFO_POWER_CURRENT);
		addSensorDataOID(OID_DEV_INFO_POWER);
		addSensorDataOID(OID_DEV_INFO_ACCU_ENERGY);
	}

	@Override
	public void destroyInstance() {

	}

	public int getIconResId() {
		return R.drawable.ehome_v2_icon_power_plug;
	}

	/**
	 * The product id here differs from the raw id 0x0095 that getRawProductId reports.
	 */
	public int getProductId() {
		return 0x0097;
	}

	public int getRawProductId() {
		return 0x0095;
	}

	public String getName() {
		return _service.helper.str.get(R.string.node_meter_name);
	}

	@Override
	public Node createInstance(Gateway gw, String addr) {
		return new NodeMeterV2(gw.getService(), gw, addr);
	}

	public OID OID_DEV_INFO_POWER_STATE = OID.reg(this, "OID_DEV_INFO_POWER_STATE", 0x0201)
										.setRequestDataLength(1)
										.setLanguage("node_meter_power_state", -1)
										.setOptional(true, true)
										.setGetParser(new OID.DataParser() {
											public String parse(OID oid, CircularBuffer data, int index, int length) {
												return oid.setValue(data.getInt(index));
									}
			});
	public OID OID_DEV_INFO_POWER_VOLTAGE = OID.reg(this, "OID_DEV_INFO_POWER_VOLTAGE", 0x0202)
										.setRequestDataLength(4)
										.setLanguage("node_meter_voltage", R.string.node_meter_voltage_unit)
										.setOptional(true, true)
										.setRange(0, 250)
										.setGetParser(new OID.DataParser() {
											public String parse(OID oid, CircularBuffer data, int index, int length) {
												// Both halves are big-endian 16-bit values: bytes
												// 0x00 and 0xDC give 220 whole units.
												int INTEGER_PART = data.getInt(index) * 256 + data.getInt(index + 1);
												int DECIMAL_PART = data.getInt(index + 2) * 256 + data.getInt(index + 3);
												// The fraction is in hundredths, printed with two
												// digits: whole 220 with fraction 5 gives "220.05",
												// and with fraction 50 gives "220.50".
												String value = String.format("%d.%02d", INTEGER_PART, DECIMAL_PART);
												return oid.setValue(value);
									}
			});
	public OID OID_DEV_INFO_POWER_CURRENT = OID.reg(this, "OID_DEV_INFO_POWER_CURRENT", 0x0203)
										.setRequestDataLength(4)
										.setLanguage("node_meter_current", R.string.node_meter_current_unit)
										.setOptional(true, true)
										.setRange(0, 30)
										.setGetParser(new OID.DataParser() {
											public String parse(OID oid, CircularBuffer data, int index, int length) {
												// This follows the voltage layout: bytes 0, 1, 0, 25
												// give "1.25".
												int INTEGER_PART = data.getInt(index) * 256 + data.getInt(index + 1);
												int DECIMAL_PART = data.getInt(index + 2) * 256 + data.getInt(index + 3);
												String value = String.format("%d.%02d", INTEGER_PART, DECIMAL_PART);
												return oid.setValue(value);
									}
			});
	public OID OID_DEV_INFO_POWER = OID.reg(this, "OID_DEV_INFO_POWER", 0x0204)
										.setRequestDataLength(4)
										.setLanguage("node_meter_power", R.string.node_meter_power_unit)
										.setOptional(true, true)
										.setGetParser(new OID.DataParser() {
											public String parse(OID oid, CircularBuffer data, int index, int length) {
												// Power uses the same whole-plus-hundredths layout
												// here: bytes 0x01, 0x2C, 0, 0 give "300.00".
												int INTEGER_PART = data.getInt(index) * 256 + data.getInt(index + 1);
												int DECIMAL_PART = data.getInt(index + 2) * 256 + data.getInt(index + 3);
												String value = String.format("%d.%02d", INTEGER_PART, DECIMAL_PART);
												return oid.setValue(value);
									}
			}).setTriggerValue("-999999", "0");
	public OID OID_DEV_INFO_ACCU_ENERGY = OID.reg(this, "OID_DEV_INFO_ACCU_ENERGY", 0x0205)
										.setRequestDataLength(4)
										.setLanguage("node_meter_accu_energy", -1)
										.setOptional(true, true)
										.setGetParser(new OID.DataParser() {
											public String parse(OID oid, CircularBuffer data, int index, int length) {
												// Four bytes are read big-endian into a long through
												// Math.pow doubles: bytes 0, 0, 1, 0 give 256.
												long value = 0;
												for (int i=0; i<4; i++) {
													value = (long)(value + Math.pow(256.0, 3-i) * data.getInt(index + i));
												}
												return oid.setValue(value);
									}
			});

	/**
	 * This must follow OID_DEV_INFO_POWER_STATE, because field initializers run in order and
	 * setCommand needs that OID already created.
	 */
	public OID OID_DEV_CTRL_POWER = OID.reg(this, "OID_DEV_CTRL_POWER", 0x0301)
										.setCommand(true, true, OID.CommandType.OnOff, false, OID_DEV_INFO_POWER_STATE)
										.setSetProvider(OID.DataProvider_Byte)
										.setRemovePreSendQueue(true)
										.setToControllable(0, new OID.RuleProvider() {
											public byte[] getSavePayload(OID oid, String payload) {
												// The saved rule is one signed byte parsed from the
												// string; for example, "0" saves as {0} and reads
												// back as "0".
												return new byte[] {Byte.parseByte(payload)};
											}
											public String parseFromFilePayload(OID oid, byte[] payload) {
												return String.valueOf(payload[0]);
											}
										})
										.setSceneItem(true);
}
