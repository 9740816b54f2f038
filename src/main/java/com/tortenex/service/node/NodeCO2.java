/*
 * Models a sensor node that reports CO2, temperature and humidity as two-byte, high-byte-first
 * readings under ids 0x0201 to 0x0203, plus a notify OID with no id of its own. Each reading's get
 * parser turns the raw bytes into a stored value. The temperature and humidity rule providers turn
 * a saved rule value back into the same two bytes, and read it back from a stored payload. The
 * constructor registers the three readings as sensor data, and onBasicEventTrigger keeps the
 * notify OID in step with the latest event value.
 */
package com.tortenex.service.node;

import com.tortenex.common.CircularBuffer;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

public class NodeCO2 extends NormalNode {
    /**
     * Has id -1, so no report fills it; it starts at 0 in the constructor and is then set from
     * each basic event value, offering three fixed controllable choices.
     */
    public OID OID_INFO_NOTIFY = OID.reg(this, "OID_INFO_NOTIFY", -1)
            .setOptional(true, false)
            .setLanguage("node_co2_notify", -1)
            .setToControllable(
                    new String[]{"ff0b 0001 00", "ff0b 0001 01", "ff0b 0001 02"}
            );
    public OID OID_DEV_INFO_CO2 = OID.reg(this, "OID_DEV_INFO_CO2", 0x0201)
            .setRequestDataLength(2)
            .setLanguage("node_co2_co2", R.string.node_co2_co2_unit)
            .setOptional(true, true)
            .setRange(0x00, 3000)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID oid, CircularBuffer b, int offset, int size) {
                    // Unsigned, high byte first: 0x01, 0xF4 gives 1 * 256 + 244 = 500.
                    return oid.setValue(b.getInt(offset) * 256 + b.getInt(offset + 1));
                }
            })
            .setHA(1, 20, 0x55, 0x21, "0", 1.0);

    public OID OID_DEV_INFO_TEMPERATURE = OID.reg(this, "OID_DEV_INFO_TEMPERATURE", 0x0202)
            .setRequestDataLength(2)
            .setLanguage("node_co2_temperature", R.string.node_co2_temp_unit)
            .setOptional(true, true)
            .setRange(-50, 100)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID oid, CircularBuffer b, int offset, int size) {
                    // The reading is signed, in hundredths of a degree: 0x09, 0xC4 gives 2500,
                    // stored as 25.0, and 0xFE, 0x0C gives -500, stored as -5.0.
                    return oid.setValue((float) ((short) (b.getInt(offset) * 256 + b.getInt(offset + 1)) * 0.01));
                }
            })
            .setToControllable(0,
                    new OID.RuleProvider() {
                        public byte[] getSavePayload(OID oid, String save_value) {
                            // This is the inverse of the parser: "23.5" becomes 2350 and is sent
                            // as {9, 46}; "-5" becomes -500, sent as {0xFE, 0x0C}.
                            float value = Float.parseFloat(save_value);
                            value *= 100;
                            byte first = (byte) ((short) value >> 8);
                            byte second = (byte) (value % 256);
                            return new byte[]{first, second};
                        }

                        @Override
                        public String parseFromFilePayload(OID oid, byte[] payload) {
                            // Reads the saved bytes back and truncates toward zero: {9, 46} gives
                            // 2350, then 23.5, then "23", while {0xFE, 0x0C} still gives -500
                            // after the short cast and so returns "-5".
                            return String.valueOf((int) (0.01 * (short) (helper.bytes.toInt(payload[0]) * 256 + helper.bytes.toInt(payload[1]))));
                        }
                    }
            )
            .setHA(1, 0x0402, 0x00, 0x29, "0", 0.01, "%.2f");

    public OID OID_DEV_INFO_HUMIDITY = OID.reg(this, "OID_DEV_INFO_HUMIDITY", 0x0203)
            .setRequestDataLength(2)
            .setLanguage("node_co2_humidity", R.string.node_co2_hum_unit)
            .setOptional(true, true)
            .setRange(0, 100)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID oid, CircularBuffer b, int offset, int size) {
                    // Unlike temperature there is no short cast, so the reading is unsigned: 0x17,
                    // 0x70 gives 6000, stored as 60.0.
                    return oid.setValue((float) ((b.getInt(offset) * 256 + b.getInt(offset + 1)) * 0.01));
                }
            })
            .setToControllable(0,
                    new OID.RuleProvider() {
                        public byte[] getSavePayload(OID oid, String save_value) {
                            float value = Float.parseFloat(save_value);
                            value *= 100;
                            // For values in the 0 to 100 range, dividing gives the same high byte
                            // a shift would: "45.5" becomes 4550, sent as 17 and 198 (0x11, 0xC6).
                            byte first = (byte) (value / 256);
                            byte second = (byte) (value % 256);
                            return new byte[]{first, second};
                        }

                    @Override
                    public String parseFromFilePayload(OID oid, byte[] payload) {
                        // Truncates like the temperature reader: {0x17, 0x70} gives 6000, then
                        // 60.0, then "60".
                        return String.valueOf((int) (0.01 * (helper.bytes.toInt(payload[0]) * 256 + helper.bytes.toInt(payload[1]))));
                    }
                }
            )
            .setHA(1, 0x0405, 0x00, 0x21, "0", 0.01, "%.2f");

    @Override
    public String getName() {
        return _service.helper.str.get(R.string.node_co2_name);
    }

    public NodeCO2(CoreService s, Gateway gt, String node_id) {
        super(s, gt, node_id);

        // The notify OID is not added as sensor data; basic events feed it instead.
        addSensorDataOID(OID_DEV_INFO_CO2);
        addSensorDataOID(OID_DEV_INFO_TEMPERATURE);
        addSensorDataOID(OID_DEV_INFO_HUMIDITY);

        OID_INFO_NOTIFY.setValue(0);
    }

    @Override
    public Node createInstance(Gateway gt, String node_id) {
        return new NodeCO2(gt.getService(), gt, node_id);
    }

    @Override
    public String onBasicEventTrigger(int port_number, int value) {
        // The notify value is stored before the base handling runs, and the base method's result
        // is returned unchanged.
        OID_INFO_NOTIFY.setValue(value);
        return super.onBasicEventTrigger(port_number, value);
    }

    @Override
    public void destroyInstance() {

    }

    @Override
    public int getIconResId() {
        return R.drawable.ehome_v2_icon_co2;
    }

    @Override
    public int getProductId() {
        // Both ids are 0x00A5 here; NodeCO2_Bestom and NodeCO2_WiFi OR flags into getProductId
        // only, so getRawProductId keeps the plain id.
        return 0x00A5;
    }

    @Override
    public int getRawProductId() {
        return 0x00A5;
    }
}
