/*
 * Describes a battery-powered temperature and humidity sensor node built on BatteryNode. Each
 * reading is an OID. Its get parser decodes two bytes from the receive buffer as a count of
 * hundredths. Its rule provider turns a user string into a two-byte saved payload and decodes that
 * payload back to text. Temperature is read as signed 16-bit and humidity as unsigned. The OID
 * fields are set by instance initializers, which Java runs as soon as super returns, so they
 * already exist when the constructor body passes them and the inherited battery OID to
 * addSensorDataOID.
 */
package com.tortenex.service.node;

import com.tortenex.common.CircularBuffer;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

public class NodeTHZ_Battery extends BatteryNode {


    public NodeTHZ_Battery(CoreService service, Gateway gateway, String nodeId) {
        super(service, gateway, nodeId, 2.125f, 3.0f);

        addSensorDataOID(OID_DEV_INFO_BATTERY);
        addSensorDataOID(OID_DEV_INFO_TEMPERATURE);
        addSensorDataOID(OID_DEV_INFO_HUMIDITY);


    }

    @Override
    public String getName() {
        return _service.helper.str.get(R.string.node_thz_battery_name);
    }

    @Override
    public int getIconResId() {
        return R.drawable.ehome_v2_icon_thz;
    }

    @Override
    public Node createInstance(Gateway gateway, String nodeId) {
        return new NodeTHZ_Battery(gateway.getService(), gateway, nodeId);
    }

    @Override
    public void destroyInstance() {

    }

    @Override
    public int getRawProductId() {
        // Raw id 0x84 is shared with Thz and Thz_Battery_V2 in Product; the product id below,
        // 0x0484, belongs to this product alone.
        return Product.Thz_Battery.getRawId();
    }

    @Override
    public int getProductId() {
        return Product.Thz_Battery.getId();
    }

    /**
     * Temperature uses OID 0x0202 and two bytes, the same two that the get parser reads and the
     * save payload writes.
     */
    public OID OID_DEV_INFO_TEMPERATURE = OID.reg(this, "OID_DEV_INFO_TEMPERATURE", 0x0202)
            .setToControllable(
                    false,
                    2,
                    4,
                    0x00,
                    new OID.RuleProvider() {
                        @Override
                        public byte[] getSavePayload(OID oid, String data) {
                            float convertData = 0;

                            Log.e(data);
                            // Scales to hundredths, so "23.45" gives 2345; Float.parseFloat throws
                            // NumberFormatException on text that is not a number.
                            convertData = Float.parseFloat(data) * 100;

                            // 2345 >> 8 gives high byte 9, and 2345 % 256 gives low byte 41
                            // (0x29); -500 gives 0xFE and 0x0C (signed 16 bits).
                            byte b0 = (byte) ((short) convertData >> 8);
                            byte b1 = (byte) (convertData % 256);

                            return new byte[]{b0, b1};
                        }

                        @Override
                        public String parseFromFilePayload(OID oid, byte[] data) {
                            // The saved value comes back in whole units: 0x09 0x29 is 2345, times
                            // 0.01 is 23.45, returned as "23". The short cast turns 0xFE 0x0C into
                            // -500, so that gives "-5".
                            return String.valueOf((int) ((short) (helper.bytes
                                    .toInt(data[0]) * 256 + helper.bytes.toInt(data[1])) * 0.01));
                        }
                    })
            .setRequestDataLength(2)
            .setLanguage(
                    "node_thz_temperature",
                    R.string.node_thz_temp_unit
            )
            .setOptional(true, true)
            .setRange(-50, 100)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID oid, CircularBuffer entriesBuffer, int offset, int length) {
                    // Big-endian signed hundredths: 0x09 0x29 gives (9 * 256 + 41) * 0.01 = 23.45,
                    // and 0xFE 0x0C gives -5.00.
                    return oid.setValue((float) ((short) ((entriesBuffer.getInt(offset) * 256) + entriesBuffer.getInt(offset + 1)) * 0.01));
                }
            })
            .setHA(1,
                    1026,
                    0,
                    41,
                    "0",
                    0.01d,
                    "%.2f"
            );

    /**
     * Humidity uses OID 0x0203 with the same two-byte hundredths layout, but nothing here casts to
     * short, so both bytes are read as an unsigned count.
     */
    public OID OID_DEV_INFO_HUMIDITY = OID.reg(this, "OID_DEV_INFO_HUMIDITY", 0x0203)
            .setToControllable(
                    false,
                    2,
                    6,
                    0x00,
                    new OID.RuleProvider() {
                        @Override
                        public byte[] getSavePayload(OID oid, String data) {
                            float convertData = 0;

                            Log.e(data);
                            convertData = Float.parseFloat(data) * 100;

                            // "55.5" gives 5550. Then 5550 / 256 = 21.68, which casts to 21
                            // (0x15), and 5550 % 256 = 174 (0xAE).
                            byte b0 = (byte) (convertData / 256);
                            byte b1 = (byte) (convertData % 256);

                            return new byte[]{b0, b1};
                        }

                        @Override
                        public String parseFromFilePayload(OID oid, byte[] data) {
                            // Truncates the same way as the temperature form: 0x15 0xAE is 5550,
                            // so this returns "55".
                            return String.valueOf((int) ((helper.bytes
                                    .toInt(data[0]) * 256 + helper.bytes.toInt(data[1])) * 0.01));
                        }
                    })
            .setRequestDataLength(2)
            .setLanguage(
                    "node_thz_humidity",
                    R.string.node_thz_hum_unit
            )
            .setOptional(true, true)
            .setRange(0, 100)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID oid, CircularBuffer entriesBuffer, int offset, int length) {
                    // Keeps the fraction: 0x15 0xAE sets the OID to 55.5.
                    return oid.setValue((float) (((entriesBuffer.getInt(offset) * 256) + entriesBuffer.getInt(offset + 1)) * 0.01));
                }
            })
            .setHA(1,
                    1029,
                    0,
                    33,
                    "0",
                    0.01d,
                    "%.2f"
            );

}
