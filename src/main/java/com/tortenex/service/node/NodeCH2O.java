/*
 * Sensor node with three two-byte readings and a notify state fed by basic events. Each parser
 * turns the count hi × 256 + lo into a float. Temperature and humidity also have rule providers
 * that encode a text value back into two bytes and decode a stored payload as a whole number. The
 * constructor registers the three readings as sensor data and sets notify to 0, and
 * onBasicEventTrigger keeps notify in step with the second event value.
 */
package com.tortenex.service.node;

import com.tortenex.common.CircularBuffer;
import com.tortenex.common.Helper;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

public class NodeCH2O extends NormalNode {
    /**
     * Registered with -1 in place of an address; in this class its value is set only by the
     * constructor and onBasicEventTrigger.
     */
    public OID				OID_INFO_NOTIFY			= OID.reg(this, "OID_INFO_NOTIFY", -1).setOptional(true, false).setLanguage("node_ch2o_notify", -1).setToControllable(new String[] { "ff0b 0001 00", "ff0b 0001 01", "ff0b 0001 02" });
    public OID				OID_DEV_INFO_CH2O		= OID.reg(this, "OID_DEV_INFO_CH2O", 0x0201)        .setRequestDataLength(2).setLanguage("node_ch2o_ch2o", R.string.node_ch2o_ch2o_unit).setOptional(true, true).setRange(0, 5000)
            .setGetParser(new OID.DataParser() { public String parse(OID _this, CircularBuffer b, int o, int length) { return _this.setValue((float)((float)Math.floor((float)((b.getInt(o) * 256 + b.getInt(o + 1)) * 0.1)) * 0.01)); }});
    public OID				OID_DEV_INFO_TEMPERATURE= OID.reg(this, "OID_DEV_INFO_TEMPERATURE", 0x0202). setRequestDataLength(2).setLanguage("node_ch2o_temperature", R.string.node_ch2o_temp_unit).setOptional(true, true).setRange(-50, 100)
            .setGetParser(new OID.DataParser() { public String parse(OID _this, CircularBuffer b, int o, int length) { return _this.setValue((float)((short) (b.getInt(o) * 256 + b.getInt(o + 1)) * 0.01)); }}).setToControllable(0, new OID.RuleProvider() {
        // Scales by 100, takes the high byte from the signed shift and the low byte from the
        // remainder, so "-2" gives -200 and bytes {0xFF, 0x38}.
        @Override public byte[] getSavePayload			(OID _this, String s) { float real = Float.parseFloat(s) * 100.0f; return new byte[] { (byte) ((short) real >> 8), (byte) (int) (real % 256) }; }
        // The decoded value is truncated to an int, so a stored 25.5 (count 2550) reads back as
        // "25".
        @Override public String parseFromFilePayload	(OID _this, byte[] b) { Helper h = NodeCH2O.this.helper; return String.valueOf((int) ((short) (h.bytes.toInt(b[0]) * 256 + h.bytes.toInt(b[1])) * 0.01)); }});
    public OID				OID_DEV_INFO_HUMIDITY	= OID.reg(this, "OID_DEV_INFO_HUMIDITY", 0x0203).   setRequestDataLength(2).setLanguage("node_ch2o_humidity", R.string.node_ch2o_hum_unit).setOptional(true, true).setRange(0, 100)
            .setGetParser(new OID.DataParser() { public String parse(OID _this, CircularBuffer b, int o, int length) { return _this.setValue((float)((b.getInt(o) * 256 + b.getInt(o + 1)) * 0.01)); }}).setToControllable(0, new OID.RuleProvider() {
        // Unsigned split: "45.5" becomes 4550, then 4550 / 256 = 17 and 4550 % 256 = 198.
        @Override public byte[] getSavePayload			(OID _this, String s) { float real = Float.parseFloat(s) * 100.0f; return new byte[] { (byte) (int) (real / 256), (byte) (int) (real % 256) }; }
        // Truncates like temperature, so count 4550 reads back as "45".
        @Override public String parseFromFilePayload	(OID _this, byte[] b) { Helper h = NodeCH2O.this.helper; return String.valueOf((int) ((h.bytes.toInt(b[0]) * 256 + h.bytes.toInt(b[1])) * 0.01)); }});

    public NodeCH2O(CoreService service, Gateway parent, String id) { super(service, parent, id);
        addSensorDataOID(OID_DEV_INFO_CH2O);
        addSensorDataOID(OID_DEV_INFO_TEMPERATURE);
        addSensorDataOID(OID_DEV_INFO_HUMIDITY);
        OID_INFO_NOTIFY.setValue(0); }

    @Override public String getName()                               { return _service.helper.str.get(R.string.node_ch2o_name); }
    @Override public int getIconResId()                             { return R.drawable.ehome_v2_icon_ch2o; }
    @Override public void destroyInstance()                         {}
    @Override public Node createInstance(Gateway p, String id)      { return new NodeCH2O(p.getService(), p, id); }
    @Override public int getProductId()                             { return 0x02d7; }
    @Override public int getRawProductId()                          { return 0x00d7; }

    /**
     * Stores the second event value as the notify state before delegating, and returns the base
     * handler's result.
     */
    @Override public String onBasicEventTrigger(int v1, int v2) {
        OID_INFO_NOTIFY.setValue(v2);

        return super.onBasicEventTrigger(v1, v2); }
}
