/*
 * Describes a wall switch node with up to four channels. Two sensor-data OIDs drive it. The
 * channel-count parser shows or hides each channel's info and control OIDs. The status parser
 * copies one status byte into all four info switch OIDs, which differ only by their masks 0x01 to
 * 0x08. Every control OID uses command id 0x0301, is bound to one info switch, and sends a channel
 * index followed by on or off. The constructor starts the count at zero with all controls hidden,
 * so they stay hidden until a count is parsed.
 */
package com.tortenex.service.node;

import com.tortenex.common.CircularBuffer;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.Tools;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

public class NodeWallSwitch extends NormalNode {

    /**
     * Channel count is one byte at 0x0201. The parser refers to switch fields declared further
     * down; this works because it reads them only when it runs, and construction has filled them
     * in by then.
     */
    private OID OID_DEV_INFO_CHANNEL_NUMBER = OID.reg(this, "OID_DEV_INFO_CHANNEL_NUMBER", 0x0201)
            .setRequestDataLength(1)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID oid, CircularBuffer entriesBuffer, int offset, int length) {

                    int count = entriesBuffer.getInt(offset);

                    // The thresholds are cumulative. A count of 2 shows channels 0 and 1 and hides
                    // 2 and 3. A count of 0 hides all four, and any count of 4 or more shows all
                    // four.
                    if (count >= 4) {
                        OID_DEV_INFO_SWITCH_3.setVisible(true);
                        OID_DEV_CTRL_SWITCH_3.setVisible(true);
                    } else {
                        OID_DEV_INFO_SWITCH_3.setVisible(false);
                        OID_DEV_CTRL_SWITCH_3.setVisible(false);

                    }

                    if (count >= 3) {
                        OID_DEV_INFO_SWITCH_2.setVisible(true);
                        OID_DEV_CTRL_SWITCH_2.setVisible(true);
                    } else {
                        OID_DEV_INFO_SWITCH_2.setVisible(false);
                        OID_DEV_CTRL_SWITCH_2.setVisible(false);
                    }

                    if (count >= 2) {
                        OID_DEV_INFO_SWITCH_1.setVisible(true);
                        OID_DEV_CTRL_SWITCH_1.setVisible(true);
                    } else {
                        OID_DEV_INFO_SWITCH_1.setVisible(false);
                        OID_DEV_CTRL_SWITCH_1.setVisible(false);
                    }
                    if (count >= 1) {
                        OID_DEV_INFO_SWITCH_0.setVisible(true);
                        OID_DEV_CTRL_SWITCH_0.setVisible(true);
                    } else {
                        OID_DEV_INFO_SWITCH_0.setVisible(false);
                        OID_DEV_CTRL_SWITCH_0.setVisible(false);
                    }

                    return oid.setValue(count);
                }
            });

    /**
     * Status is one byte at 0x0202 that holds the state of every channel at once.
     */
    private OID OID_DEV_INFO_STATUS = OID.reg(this, "OID_DEV_INFO_STATUS", 0x0202)
            .setRequestDataLength(1)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID oid, CircularBuffer entriesBuffer, int offset, int length) {

                    int value = entriesBuffer.getInt(offset);
                    // The whole byte goes to every switch OID; only the mask set on each (0x01,
                    // 0x02, 0x04, 0x08) tells them apart.
                    OID_DEV_INFO_SWITCH_0.setValue(value);
                    OID_DEV_INFO_SWITCH_1.setValue(value);
                    OID_DEV_INFO_SWITCH_2.setValue(value);
                    OID_DEV_INFO_SWITCH_3.setValue(value);

                    return oid.setValue(value);
                }
            });

    /**
     * Info switch OIDs are registered with -1. In this class their values come from the status
     * parser, and each one is bound to one control OID below.
     */
    public OID OID_DEV_INFO_SWITCH_0 = OID.reg(this, "OID_DEV_INFO_SWITCH_0", -1)
            .setLanguage("node_wall_switch_0", -1)
            .setMask(0x01)
            .setOptional(false, false);

    public OID OID_DEV_INFO_SWITCH_1 = OID.reg(this, "OID_DEV_INFO_SWITCH_1", -1)
            .setLanguage("node_wall_switch_1", -1)
            .setMask(0x02)
            .setOptional(false, false);

    public OID OID_DEV_INFO_SWITCH_2 = OID.reg(this, "OID_DEV_INFO_SWITCH_2", -1)
            .setLanguage("node_wall_switch_2", -1)
            .setMask(0x04)
            .setOptional(false, false);

    public OID OID_DEV_INFO_SWITCH_3 = OID.reg(this, "OID_DEV_INFO_SWITCH_3", -1)
            .setLanguage("node_wall_switch_3", -1)
            .setMask(0x08)
            .setOptional(false, false);

    /**
     * Encodes a channel as its mask followed by data times mask. Mask 0x04 with "1" gives {0x04,
     * 0x04}, and with "0" gives {0x04, 0x00}. Decoding divides back: 0x04 / 0x04 = 1.
     * Integer.valueOf throws on non-numeric text.
     */
    private OID.RuleProvider outputRuleProvider = new OID.RuleProvider() {
        @Override
        public byte[] getSavePayload(OID oid, String data) {
            return new byte[]{(byte) oid.getMask(), (byte) (Integer.valueOf(data) * oid.getMask())};
        }

        @Override
        public String parseFromFilePayload(OID oid, byte[] data) {
            return String.valueOf(data[1] / oid.getMask());
        }
    };

    /**
     * Control for channel 0. All four controls share command id 0x0301, so the first byte of each
     * payload is what separates them.
     */
    public OID OID_DEV_CTRL_SWITCH_0 = OID.reg(this, "OID_DEV_CTRL_SWITCH_0", 0x0301).setCommand(
            true,
            true,
            OID.CommandType.OnOff,
            true,
            OID_DEV_INFO_SWITCH_0
    )
            .setSetProvider(new OID.DataProvider() {
                @Override
                public byte[] get(OID oid, String value) {
                    // The payload is channel index 0x00 followed by 0x01 or 0x00, depending on
                    // whether Tools.chkFlag accepts the parsed value against the mask of the bound
                    // info switch. Integer.parseInt throws NumberFormatException on non-numeric
                    // text.
                    return new byte[]{
                            0x00,
                            (byte) (Tools.chkFlag(
                                    Integer.parseInt(value),
                                    oid.getBindingOID().getMask()
                            ) ? 0x01 : 0x00)
                    };
                }
            })
            .setSceneItem(true)
            .setToControllable(0, new OID.RuleProvider() {
                @Override
                public byte[] getSavePayload(OID oid, String data) {
                    // The saved form is the channel index followed by the state byte, so "1" gives
                    // {0x00, 0x01}. Byte.parseByte rejects text outside -128..127.
                    return new byte[]{0x00, Byte.parseByte(data)};
                }

                @Override
                public String parseFromFilePayload(OID oid, byte[] data) {
                    // Reads back only the state byte, so {0x00, 0x01} returns "1".
                    return String.valueOf(helper.bytes.toInt(data[1]));
                }
            });

    /**
     * Same layout as channel 0, with index 0x01 in every payload, bound to OID_DEV_INFO_SWITCH_1.
     */
    public OID OID_DEV_CTRL_SWITCH_1 = OID.reg(this, "OID_DEV_CTRL_SWITCH_1", 0x0301).setCommand(
            true,
            true,
            OID.CommandType.OnOff,
            true,
            OID_DEV_INFO_SWITCH_1
    )
            .setSetProvider(new OID.DataProvider() {
                @Override
                public byte[] get(OID oid, String value) {
                    return new byte[]{
                            0x01,
                            (byte) (Tools.chkFlag(
                                    Integer.parseInt(value),
                                    oid.getBindingOID().getMask()
                            ) ? 0x01 : 0x00)
                    };
                }
            })
            .setSceneItem(true)
            .setToControllable(1, new OID.RuleProvider() {
                @Override
                public byte[] getSavePayload(OID oid, String data) {
                    return new byte[]{0x01, Byte.parseByte(data)};
                }

                @Override
                public String parseFromFilePayload(OID oid, byte[] data) {
                    return String.valueOf(helper.bytes.toInt(data[1]));
                }
            });

    /**
     * Same layout as channel 0, with index 0x02 in every payload, bound to OID_DEV_INFO_SWITCH_2.
     */
    public OID OID_DEV_CTRL_SWITCH_2 = OID.reg(this, "OID_DEV_CTRL_SWITCH_2", 0x0301).setCommand(
            true,
            true,
            OID.CommandType.OnOff,
            true,
            OID_DEV_INFO_SWITCH_2
    )
            .setSetProvider(new OID.DataProvider() {
                @Override
                public byte[] get(OID oid, String value) {
                    return new byte[]{
                            0x02,
                            (byte) (Tools.chkFlag(
                                    Integer.parseInt(value),
                                    oid.getBindingOID().getMask()
                            ) ? 0x01 : 0x00)
                    };
                }
            })
            .setSceneItem(true)
            .setToControllable(2, new OID.RuleProvider() {
                @Override
                public byte[] getSavePayload(OID oid, String data) {
                    return new byte[]{0x02, Byte.parseByte(data)};
                }

                @Override
                public String parseFromFilePayload(OID oid, byte[] data) {
                    return String.valueOf(helper.bytes.toInt(data[1]));
                }
            });

    /**
     * Same layout as channel 0, with index 0x03 in every payload, bound to OID_DEV_INFO_SWITCH_3.
     */
    public OID OID_DEV_CTRL_SWITCH_3 = OID.reg(this, "OID_DEV_CTRL_SWITCH_3", 0x0301).setCommand(
            true,
            true,
            OID.CommandType.OnOff,
            true,
            OID_DEV_INFO_SWITCH_3
    )
            .setSetProvider(new OID.DataProvider() {
                @Override
                public byte[] get(OID oid, String value) {
                    return new byte[]{
                            0x03,
                            (byte) (Tools.chkFlag(
                                    Integer.parseInt(value),
                                    oid.getBindingOID().getMask()
                            ) ? 0x01 : 0x00)
                    };
                }
            })
            .setSceneItem(true)
            .setToControllable(3, new OID.RuleProvider() {
                @Override
                public byte[] getSavePayload(OID oid, String data) {
                    return new byte[]{0x03, Byte.parseByte(data)};
                }

                @Override
                public String parseFromFilePayload(OID oid, byte[] data) {
                    return String.valueOf(helper.bytes.toInt(data[1]));
                }
            });

    public NodeWallSwitch(CoreService service, Gateway gateway, String nodeId) {
        super(service, gateway, nodeId);

        // Both are sensor data; the switch OIDs depend on them for their visibility and their
        // state.
        addSensorDataOID(OID_DEV_INFO_CHANNEL_NUMBER);
        addSensorDataOID(OID_DEV_INFO_STATUS);

        // Starts the count at 0, so getIconResId falls back to its default until the channel-count
        // parser stores a real count.
        OID_DEV_INFO_CHANNEL_NUMBER.setValue(0);

        // Controls start hidden; in this class, only the channel-count parser makes them visible.
        OID_DEV_CTRL_SWITCH_0.setVisible(false);
        OID_DEV_CTRL_SWITCH_1.setVisible(false);
        OID_DEV_CTRL_SWITCH_2.setVisible(false);
        OID_DEV_CTRL_SWITCH_3.setVisible(false);
    }

    @Override
    public String getName() {
        return _service.helper.str.get(R.string.node_wall_switch_name);
    }

    @Override
    public int getIconResId() {
        int channelCount = OID_DEV_INFO_CHANNEL_NUMBER.getInt();
        // Counts 1 to 4 pick the matching icon. A count of 0, which is the starting value, and any
        // other count use the same drawable as case 3.
        switch (channelCount) {
            case 1:
                return R.drawable.ehome_v2_icon_wall_switch_1;
            case 2:
                return R.drawable.ehome_v2_icon_wall_switch_2;
            case 3:
                return R.drawable.ehome_v2_icon_wall_switch_3;
            case 4:
                return R.drawable.ehome_v2_icon_wall_switch_4;
            default:
                return R.drawable.ehome_v2_icon_wall_switch_3;
        }
    }

    @Override
    public Node createInstance(Gateway gateway, String nodeId) {
        return new NodeWallSwitch(gateway.getService(), gateway, nodeId);
    }

    @Override
    public void destroyInstance() {

    }

    @Override
    public int getProductId() {
        return Product.WallSwitch.getId();
    }

    @Override
    public int getRawProductId() {
        return Product.WallSwitch.getRawId();
    }

}
