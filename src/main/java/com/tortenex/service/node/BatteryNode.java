/*
 * Adds battery reporting to a node. The 0x0201 OID decodes a two-byte big-endian reading and
 * scales it by 0.001. Each decode also sets the inherited low-battery flag when getBatteryPercent
 * gives 0.2 or less. getBatteryPercent maps the reading onto the min/max range passed to the
 * constructor, except in "zb" mode, where it divides the stored value by 100.
 */
package com.tortenex.service.node;

import com.tortenex.common.CircularBuffer;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

public abstract class BatteryNode extends Node {

    private float _minBattery = 0;
    private float _maxBattery = 0;

    public BatteryNode(CoreService service, Gateway parent, String mac, float minBattery, float maxBattery) {
        super(service, parent, mac);
        _minBattery = minBattery;
        _maxBattery = maxBattery;
    }

    public OID OID_DEV_INFO_BATTERY = OID.reg(this,"OID_DEV_INFO_BATTERY", 0x0201)
            .setRequestDataLength(2)
            .setLanguage("node_g_battery", R.string.node_g_battery_unit)
            .setOptional(true,false)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID sender, CircularBuffer buffer, int offset, int length) {
                    int high = buffer.getInt(offset);
                    int low = buffer.getInt(offset + 1);
                    // Example: bytes 0x0B, 0xB8 give (11*256+184)*0.001 = 3.0.
                    float battery = (high * 256 + low) * 0.001f;
                    String pvl = sender.setValue(battery);
                    //update low battery oid
                    OID_BASIC_EVENT_LOW_BATTERY.setValue(getBatteryPercent() <= 0.2);
                    return pvl;
                }
            })
            .setHA(1, 1, 0x21, 0x20, "0", 1.0);

    public float getBatteryPercent() {
        try {
            // In "zb" mode the stored value is read as a 0–100 figure and is not clamped.
            if (parseType.compareTo("zb") == 0)
                return OID_DEV_INFO_BATTERY.getFloat() / 100f;

            // Example with min 2.0 and max 3.0: a reading of 2.6 gives 0.6, and readings outside
            // the range clamp to 0 or 1.
            float percent = (OID_DEV_INFO_BATTERY.getFloat() - _minBattery)
                    / (_maxBattery - _minBattery);
            if (percent < 0) return 0;
            if (percent > 1.0f) return 1.0f;
            return percent;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    @Override
    public String onBasicEventTrigger(int index, int data)
    {
        // Any trigger event marks this node connected; index and data are not used.
        setConnected(true);
        return "";
    }
}
