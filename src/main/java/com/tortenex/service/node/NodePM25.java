/*
 * Describes a PM2.5 sensor node that also reports temperature and humidity. Each reading is an OID
 * registered in a field initializer, and its get parser turns two report bytes into a float value.
 * The temperature and humidity OIDs also carry rule providers that encode a value into two bytes
 * for saving and decode a saved pair again. OID_INFO_NOTIFY has no report address and is fed by
 * onBasicEventTrigger.
 */
package com.tortenex.service.node;

import com.tortenex.common.CircularBuffer;
import com.tortenex.common.Define;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

public class NodePM25 extends NormalNode {
    public NodePM25(CoreService service, Gateway gateway, String addr) {
        super(service, gateway, addr);
        // Java runs field initializers after the parent constructor and before this body, so the
        // three reading OIDs already exist when addSensorDataOID is called.
        addSensorDataOID(OID_DEV_INFO_PM2Dot5);
        addSensorDataOID(OID_DEV_INFO_TEMPERATURE);
        addSensorDataOID(OID_DEV_INFO_HUMIDITY);

        // The notify OID has no report address, so it starts at 0 until onBasicEventTrigger sets
        // it.
        OID_INFO_NOTIFY.setValue(0);
    }

    @Override
    public String getName() {
        return _service.helper.str.get(R.string.node_pm2dot5_name);
    }

    @Override
    public Node createInstance(Gateway gateway, String addr) {
        return new NodePM25(gateway.getService(), gateway, addr);
    }

    @Override
    public void destroyInstance() {
    }

    @Override
    public int getIconResId() {
        return R.drawable.ehome_v2_icon_pm2dot5;
    }

    @Override
    public int getProductId() {
        return 726;
    }

    @Override
    public int getRawProductId() {
        return 214;
    }

    /**
     * Address -1 means no data report fills this OID; its value comes from onBasicEventTrigger and
     * the 0 set in the constructor. The last byte of the three strings runs 00, 01, 02.
     */
    public OID OID_INFO_NOTIFY = OID.reg(this, "OID_INFO_NOTIFY", -1)
            .setOptional(true, false)
            .setLanguage("node_pm25_notify", -1)
            .setToControllable(new String[]{"ff0b 0001 00", "ff0b 0001 01", "ff0b 0001 02"})
            ;

    public OID OID_DEV_INFO_PM2Dot5 = OID.reg(this, "OID_DEV_INFO_PM2Dot5", 0x0201)
            .setRequestDataLength(2)
            .setLanguage("node_pm2dot5_pm2dot5", Define.CN ? R.string.node_pm2dot5_pm2dot5_unit_cn : R.string.node_pm2dot5_pm2dot5_unit)
            .setOptional(true, true)
            .setRange(0, 9999)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID oid, CircularBuffer buf, int start, int dataLen) {
                    // Unsigned 16-bit, high byte first, stored as a float: 0x01 0x2C gives 300.0.
                    return oid.setValue( 1f * (buf.getInt(start) * 256 + buf.getInt(start + 1)));
                }
            });

    public OID OID_DEV_INFO_TEMPERATURE = OID.reg(this, "OID_DEV_INFO_TEMPERATURE", 0x0202)
            .setRequestDataLength(2)
            .setLanguage("node_pm2dot5_temperature", R.string.node_pm2dot5_temp_unit)
            .setOptional(true, true)
            .setRange(-50, 100)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID oid, CircularBuffer buf, int start, int dataLen) {
                    // Two bytes, high byte first, signed, in hundredths: 0x10 0xD8 = 4312 gives
                    // 43.12, and 0xFE 0x0C = -500 gives -5.00.
                    return oid.setValue( (float)((short) (buf.getInt(start) * 256 + buf.getInt(start + 1)) * 0.01) );
                }
            })
            .setToControllable(0, new OID.RuleProvider() {
                @Override
                public byte[] getSavePayload(OID oid, String value) {
                    // 4312 --> 43.12, 扩大100倍后再存入
                    float v = Float.parseFloat(value);
                    // The scaled value is split into a high byte (the signed 16-bit value >> 8)
                    // and a low byte (v % 256); any fraction left after scaling is dropped by the
                    // casts.
                    v *= 100;
                    return new byte[] {(byte)((short) v >> 8), (byte)(v % 0x100)};
                }

                @Override
                public String parseFromFilePayload(OID oid, byte[] payload) {
                    // Decodes the saved pair with the same signed rule but casts to int, which
                    // cuts the fraction: 0x10 0xD8 reads back as "43" and 0xFE 0x0C (-500) as
                    // "-5".
                    return String.valueOf((int) ((short) (helper.bytes.toInt(payload[0]) * 256 + helper.bytes.toInt(payload[1])) * 0.01));
                }
            });
    ;

    public OID OID_DEV_INFO_HUMIDITY = OID.reg(this, "OID_DEV_INFO_HUMIDITY", 0x0203)
            .setRequestDataLength(2)
            .setLanguage("node_pm2dot5_humidity", R.string.node_pm2dot5_hum_unit)
            .setOptional(true, true)
            .setRange(0, 0x64)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID oid, CircularBuffer buf, int start, int dataLen) {
                    // Unsigned, high byte first, in hundredths: 0x13 0x88 = 5000 gives 50.00.
                    // There is no short cast here, unlike temperature, so the result is never
                    // negative.
                    return oid.setValue( (float)((buf.getInt(start) * 256 + buf.getInt(start + 1)) * 0.01) );
                }
            })
            .setToControllable(0, new OID.RuleProvider() {
                @Override
                public byte[] getSavePayload(OID oid, String value) {
                    float v = Float.parseFloat(value);
                    v *= 100;
                    // Splits the hundredths into v / 256 and v % 256: 50 becomes 5000, stored as
                    // 19 (0x13) and 136 (0x88).
                    return new byte[] {(byte)(v / 0x100), (byte)(v % 0x100)};
                }

                @Override
                public String parseFromFilePayload(OID oid, byte[] payload) {
                    // Reads the pair back unsigned and truncates it to a whole number: 0x13 0x88
                    // gives 50.00 and the string "50".
                    return String.valueOf((int) ((helper.bytes.toInt(payload[0]) * 256 + helper.bytes.toInt(payload[1])) * 0.01));
                }
            });
    ;

    @Override
    public String onBasicEventTrigger(int sourceEndpoint, int value) {
        // Stores the raw event value before the parent handles the event, and returns the parent's
        // result.
        OID_INFO_NOTIFY.setValue(value);
        return super.onBasicEventTrigger(sourceEndpoint, value);
    }
}
