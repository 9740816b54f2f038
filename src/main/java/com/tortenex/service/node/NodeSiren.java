/*
 * Describes a siren node. Its buzzer state is read from a one-byte report and switched through an
 * on/off command OID at 0x0301 that is linked to that state. The command encodes its value by
 * parsing it as a signed byte, both when sending and when saving, and it is marked as a scene
 * item.
 */
package com.tortenex.service.node;

import com.tortenex.common.CircularBuffer;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

public class NodeSiren extends NormalNode {
    public NodeSiren(CoreService service, Gateway gateway, String addr) {
        super(service, gateway, addr);
        addSensorDataOID(OID_DEV_INFO_BUZZER_STATE);
    }

    @Override
    public String getName() {
        return _service.helper.str.get(R.string.node_siren_name);
    }

    @Override
    public Node createInstance(Gateway gateway, String addr) {
        return new NodeSiren(gateway.getService(), gateway, addr);
    }

    @Override
    public void destroyInstance() {

    }

    @Override
    public int getIconResId() {
        return R.drawable.ehome_v2_icon_siren;
    }

    @Override
    public int getProductId() {
        return 170;
    }

    @Override
    public int getRawProductId() {
        return 170;
    }

    public OID OID_DEV_INFO_BUZZER_STATE = OID.reg(this, "OID_DEV_INFO_BUZZER_STATE ", 0x0201)
            .setRequestDataLength(1)
            .setLanguage("node_siren_buzzer", -1)
            .setOptional(true, true)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID oid, CircularBuffer buf, int start, int dataLen) {
                    // Only bit 0 counts: 0x01 and 0x03 give 1, and 0x02 gives 0.
                    return oid.setValue(buf.getInt(start) & 1);
                }
            })
            .setHA(1, 16, 85, 16, "0", 1.0)
            ;

    public OID OID_DEV_CTRL_BUZZER = OID.reg(this, "OID_DEV_CTRL_BUZZER", 0x0301)
            .setCommand(true, true, OID.CommandType.OnOff, false, OID_DEV_INFO_BUZZER_STATE)
            .setSetProvider(new OID.DataProvider() {
                @Override
                public byte[] get(OID oid, String value) {
                    // Byte.parseByte accepts decimal text from -128 to 127 and throws
                    // NumberFormatException for anything else; "1" becomes {1}.
                    byte b = Byte.parseByte(value);
                    return new byte[] {b};
                }
            })
            .setToControllable(0, new OID.RuleProvider() {
                @Override
                public byte[] getSavePayload(OID oid, String value) {
                    byte b = Byte.parseByte(value);
                    return new byte[] {b};
                }

                @Override
                public String parseFromFilePayload(OID oid, byte[] payload) {
                    // Reads back the first saved byte as signed decimal text, the inverse of
                    // getSavePayload for values in byte range.
                    return String.valueOf(payload[0]);
                }
            }).setSceneItem(true);
    ;
}
