/*
 * Models a four-input digital node whose inputs share one status byte under id 0x0201. A report is
 * parsed into the combined OID and handed whole to each per-input OID; their masks 0x01, 0x02,
 * 0x04 and 0x08 give each one its own bit. Basic events for ports 0 to 3 change just one bit of
 * the combined value and then pass the new byte to the matching input OID, so polled reports and
 * events work on the same state.
 */
package com.tortenex.service.node;

import com.tortenex.common.CircularBuffer;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.Tools;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

public class NodeDI extends NormalNode {
    /**
     * Holds the combined byte that onBasicEventTrigger reads and rewrites one bit at a time.
     */
    private OID OID_DEV_INFO_INPUT = OID.reg(this, "OID_DEV_INFO_INPUT", 0x0201)
            .setRequestDataLength(1)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(final OID oid, final CircularBuffer b, final int offset, final int size) {
                    int tmp_v = b.getInt(offset);
                    // The input OIDs are declared further down, but this runs when a report is
                    // parsed, after construction, so they exist by then.
                    NodeDI.this.OID_DEV_INFO_INPUT_1.setValue(tmp_v);
                    NodeDI.this.OID_DEV_INFO_INPUT_2.setValue(tmp_v);
                    NodeDI.this.OID_DEV_INFO_INPUT_3.setValue(tmp_v);
                    NodeDI.this.OID_DEV_INFO_INPUT_4.setValue(tmp_v);

                    return OID_DEV_INFO_INPUT.setValue(tmp_v);
                }
            });
    public OID OID_DEV_INFO_INPUT_1 = OID.reg(this, "OID_DEV_INFO_INPUT_1", -1)
            .setLanguage("node_di_1", -1)
            .setMask(0x01)
            .setOptional(true, true)
            .setToControllable(
                    "ff0b 0002 0001",
                    "ff0b 0002 0000"
            );

    public OID OID_DEV_INFO_INPUT_2 = OID.reg(this, "OID_DEV_INFO_INPUT_2", -1)
            .setLanguage("node_di_2", -1)
            .setMask(0x02)
            .setOptional(true, true)
            .setToControllable(
                    "ff0b 0002 0101",
                    "ff0b 0002 0100"
            );

    public OID OID_DEV_INFO_INPUT_3 = OID.reg(this, "OID_DEV_INFO_INPUT_3", -1)
            .setLanguage("node_di_3", -1)
            .setMask(0x04)
            .setOptional(true, true)
            .setToControllable(
                    "ff0b 0002 0201",
                    "ff0b 0002 0200"
            );

    public OID OID_DEV_INFO_INPUT_4 = OID.reg(this, "OID_DEV_INFO_INPUT_4", -1)
            .setLanguage("node_di_4", -1)
            .setMask(0x08)
            .setOptional(true, true)
            .setToControllable(
                    "ff0b 0002 0301",
                    "ff0b 0002 0300"
            );


    @Override
    public String getName() {
        return _service.helper.str.get(R.string.node_di);
    }

    public NodeDI(CoreService s, Gateway gt, String node_id) {
        super(s, gt, node_id);

        addSensorDataOID(OID_DEV_INFO_INPUT);
    }

    @Override
    public Node createInstance(Gateway gt, String node_id) {
        return new NodeDI(gt.getService(), gt, node_id);
    }

    @Override
    public String onBasicEventTrigger(int port_number, int value) {
        // The base handler runs first and its result is dropped; this method returns its own text.
        super.onBasicEventTrigger(port_number, value);
        int current = OID_DEV_INFO_INPUT.getInt();

        OID target = null;

        switch (port_number) {
            case 0:
                target = OID_DEV_INFO_INPUT_1;
                break;
            case 1:
                target = OID_DEV_INFO_INPUT_2;
                break;
            case 2:
                target = OID_DEV_INFO_INPUT_3;
                break;
            case 3:
                target = OID_DEV_INFO_INPUT_4;
                break;
        }

        // Port numbers outside 0 to 3 leave the state untouched and return an empty string.
        if (target == null) return "";

        // Any value other than 1 counts as off. From 0x05, port 1 on gives 0x07 and port 2 off
        // gives 0x01. The XOR runs only when Tools.chkFlag passes, since on a clear bit it would
        // set the bit.
        if (value == 1) {
            current |= target.getMask();
        } else {
            if (Tools.chkFlag(current, target.getMask())) {
                current ^= target.getMask();
            }
        }

        // The combined OID is updated first, and what its setValue returns is passed on as the
        // target input's value.
        target.setValue(OID_DEV_INFO_INPUT.setValue(current));

        // For port 2 turning off this returns "Port=2, State=0".
        return String.format("Port=%d, State=%d", port_number, value);
    }

    @Override
    public void destroyInstance() {

    }

    @Override
    public int getIconResId() {
        return R.drawable.ehome_v2_icon_di;
    }

    @Override
    public int getProductId() {
        return 0x0087;
    }

    @Override
    public int getRawProductId() {
        return 0x0087;
    }
}
