/*
 * Builds on NodeTHZ_Battery, and in its constructor installs new rules at index 0 on the inherited
 * temperature and humidity OIDs. Both rules save a value as two bytes in hundredths, high byte
 * first, with temperature signed and humidity unsigned. Both read a saved pair back as a whole
 * number with the fraction cut off. The product id and the raw product id are both 132.
 */
package com.tortenex.service.node;

import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

public class NodeTHZ extends NodeTHZ_Battery {
    public NodeTHZ(CoreService service, Gateway gateway, String addr) {
        super(service, gateway, addr);

        // Runs after the parent constructor, so the inherited OIDs already exist here.
        OID_DEV_INFO_TEMPERATURE.setToControllable(0, new OID.RuleProvider() {
            @Override
            public byte[] getSavePayload(OID oid, String value) {
                // 4312 --> 43.12, 扩大100倍后再存入
                float v = Float.parseFloat(value);
                v *= 100;
                // High and low bytes of the signed 16-bit value in hundredths: 25.5 becomes
                // 2550, stored as 0x09, 0xF6, and -5 becomes -500, stored as 0xFE, 0x0C.
                return new byte[] {(byte)((short) v >> 8), (byte)(v % 0x100)};
            }

            @Override
            public String parseFromFilePayload(OID oid, byte[] payload) {
                // Signed read-back, truncated toward zero: 0xFE 0x0C (-500) gives "-5", and 0xFF
                // 0x6A (-150) gives -1.5 and so "-1".
                return String.valueOf((int) ((short) (helper.bytes.toInt(payload[0]) * 256 + helper.bytes.toInt(payload[1])) * 0.01));
            }
        });

        OID_DEV_INFO_HUMIDITY.setToControllable(0, new OID.RuleProvider() {
            @Override
            public byte[] getSavePayload(OID oid, String value) {
                float v = Float.parseFloat(value);
                v *= 100;
                // Unsigned split by division: 45.5 becomes 4550, stored as 17 (0x11) and 198
                // (0xC6).
                return new byte[] {(byte)(v / 0x100), (byte)(v % 0x100)};
            }

            @Override
            public String parseFromFilePayload(OID oid, byte[] payload) {
                // Reads back 17 * 256 + 198 = 4550, so 45.5 is returned as "45".
                return String.valueOf((int) ((helper.bytes.toInt(payload[0]) * 256 + helper.bytes.toInt(payload[1])) * 0.01));
            }
        });
    }

    @Override
    public String getName() {
        return _service.helper.str.get(R.string.node_thz_name);
    }

    @Override
    public Node createInstance(Gateway gateway, String addr) {
        return new NodeTHZ(gateway.getService(), gateway, addr);
    }

    @Override
    public void destroyInstance() {
    }

    @Override
    public int getProductId() {
        return 132;
    }

    @Override
    public int getRawProductId() {
        return 132;
    }

}
