/*
 * Describes a battery-powered ambient light sensor node. Its reading is a four-byte, big-endian,
 * unsigned count registered as OID 0x0202, next to the inherited battery OID. The get parser
 * decodes the count from the receive buffer. The rule provider encodes a user string into the same
 * four bytes and decodes them back, so both directions use one byte order.
 */
package com.tortenex.service.node;

import com.tortenex.common.CircularBuffer;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

public class NodeUV_Bestom extends BatteryNode {
    public NodeUV_Bestom(CoreService service, Gateway gateway, String nodeId) {
        super(service, gateway, nodeId, 2.125f, 3.0f);

        addSensorDataOID(OID_DEV_INFO_BATTERY);
        addSensorDataOID(OID_DEV_INFO_AMBIENT_LIGHT);
    }

    @Override
    public String getName() {
        return _service.helper.str.get(R.string.node_uv_name);
    }

    @Override
    public int getIconResId() {
        return R.drawable.ehome_v2_icon_lux;
    }

    @Override
    public Node createInstance(Gateway gateway, String nodeId) {
        return new NodeUV_Bestom(gateway.getService(), gateway, nodeId);
    }

    @Override
    public void destroyInstance() {

    }

    @Override
    public int getRawProductId() {
        // Uses the Product.LightSensor entry, with raw id 0xD2 and product id 0x06D2.
        return Product.LightSensor.getRawId();
    }

    @Override
    public int getProductId() {
        return Product.LightSensor.getId();
    }

    public OID OID_DEV_INFO_AMBIENT_LIGHT = OID.reg(this, "OID_DEV_INFO_AMBIENT_LIGHT", 0x0202)
            .setRequestDataLength(4)
            .setLanguage(
                    "node_uv_ambient",
                    R.string.node_uv_ambient_unit)
            .setOptional(true, true)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID oid, CircularBuffer entriesBuffer, int offset, int length) {
                    // Most significant byte first: 0x00 0x01 0x02 0x03 gives 65536 + 512 + 3 =
                    // 66051.
                    return oid.setValue(
                            (int) (entriesBuffer.getInt(offset + 0) * Math.pow(256, 3)) +
                                    (int) (entriesBuffer.getInt(offset + 1) * Math.pow(256, 2)) +
                                    (int) (entriesBuffer.getInt(offset + 2) * Math.pow(256, 1)) +
                                    entriesBuffer.getInt(offset + 3));
                }
            })
            .setRange(0, (int) Math.pow(256, 4))
            .setToControllable(
                    false,
                    4,
                    4,
                    0x00,
                    new OID.RuleProvider() {
                        @Override
                        public byte[] getSavePayload(OID oid, String data) {
                            double convertData = 0;

                            convertData = Float.parseFloat(data);

                            // Takes one base-256 digit per byte. For "66051": 66051 / 16777216
                            // gives 0, (66051 % 16777216) / 65536 gives 1, (66051 % 65536) / 256
                            // gives 2, and 66051 % 256 gives 3. These are exactly the bytes the
                            // parser turns back into 66051.
                            byte b0 = (byte) (convertData / Math.pow(256, 3));
                            byte b1 = (byte) ((convertData % Math.pow(256, 3)) / Math.pow(256, 2));
                            byte b2 = (byte) ((convertData % Math.pow(256, 2)) / Math.pow(256, 1));
                            byte b3 = (byte) (convertData % 256);

                            return new byte[]{b0, b1, b2, b3};
                        }

                        @Override
                        public String parseFromFilePayload(OID oid, byte[] data) {
                            return String.valueOf((int) (helper.bytes
                                    .toInt(data[0]) * Math.pow(256, 3)) +
                                    (int) (helper.bytes.toInt(data[1]) * Math.pow(256, 2)) +
                                    (int) (helper.bytes.toInt(data[2]) * Math.pow(256, 1)) +
                                    (helper.bytes.toInt(data[3])));
                        }
                    });

}
