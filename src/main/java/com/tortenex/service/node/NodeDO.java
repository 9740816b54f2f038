/*
 * Models a three-output digital node with optional per-port pulse times. A status byte under id
 * 0x0201 goes to three output OIDs with masks 0x01, 0x02 and 0x04. Each parse also calls get on
 * the pulse-interval OID (id 0x0302), whose parser fills turnOffTime and sets fullMask and the
 * controls' pre-send-queue flag. fullMask shapes the payload that the shared set provider builds
 * for the on/off controls. The icon switches to the pulse one whenever any port has a nonzero
 * time.
 */
package com.tortenex.service.node;

import com.tortenex.common.CircularBuffer;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

public class NodeDO extends NormalNode {
    private OID OID_DEV_INFO_OUTPUT = OID.reg(this, "OID_DEV_INFO_OUTPUT", 0x0201)
            .setRequestDataLength(1)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(final OID oid, final CircularBuffer b, final int offset, final int size) {
                    // Each output report also calls get on the pulse-interval OID, whose get
                    // parser is what fills turnOffTime and fullMask.
                    OID_DEV_CTRL_PULSE_INTERVAL.get("", false);
                    int tmp_v = b.getInt(offset);

                    NodeDO.this.OID_DEV_INFO_OUTPUT_1.setValue(tmp_v);
                    NodeDO.this.OID_DEV_INFO_OUTPUT_2.setValue(tmp_v);
                    NodeDO.this.OID_DEV_INFO_OUTPUT_3.setValue(tmp_v);

                    return oid.setValue(tmp_v);
                }
            });

    public OID OID_DEV_INFO_OUTPUT_1 = OID.reg(this, "OID_DEV_INFO_OUTPUT_1", -1)
            .setLanguage("node_do_1", -1)
            .setMask(0x01)
            .setOptional(true, true);

    public OID OID_DEV_INFO_OUTPUT_2 = OID.reg(this, "OID_DEV_INFO_OUTPUT_2", -1)
            .setLanguage("node_do_2", -1)
            .setMask(0x02)
            .setOptional(true, true);

    public OID OID_DEV_INFO_OUTPUT_3 = OID.reg(this, "OID_DEV_INFO_OUTPUT_3", -1)
            .setLanguage("node_do_3", -1)
            .setMask(0x04)
            .setOptional(true, true);

    /**
     * Shared by all three on/off controls, so the mask in the payload comes from whichever control
     * OID is being set; all three output OIDs take the saved string.
     */
    private OID.DataProvider outputSetProvider = new OID.DataProvider() {
        @Override
        public byte[] get(OID oid, String save_v) {

            NodeDO.this.addIgnoreSensorDataCount();

            NodeDO.this.OID_DEV_INFO_OUTPUT_1.setValue(save_v);
            NodeDO.this.OID_DEV_INFO_OUTPUT_2.setValue(save_v);
            NodeDO.this.OID_DEV_INFO_OUTPUT_3.setValue(save_v);
            byte[] result = new byte[2];

            // With no pulse times fullMask is 0x07, so this byte is 0x07 for any mask within the
            // low three bits; with pulse times fullMask is 0 and the byte is just the mask. The
            // second byte needs a decimal string in byte range, since Byte.parseByte throws
            // otherwise.
            result[0] = (byte) (fullMask | oid.getMask());
            result[1] = Byte.parseByte(save_v);

            return result;
        }
    };

    /**
     * Rule payloads are the mask and the mask times the value: saving "1" with mask 0x04 gives {4,
     * 4}, "0" gives {4, 0}, and parseFromFilePayload divides back, 4 / 4 giving "1".
     */
    private OID.RuleProvider outputRuleProvider = new OID.RuleProvider() {
        public byte[] getSavePayload(OID oid, String save_value) {
            int value = Integer.valueOf(save_value);
            value *= oid.getMask();
            return new byte[]{(byte) oid.getMask(), (byte) value};
        }

        @Override
        public String parseFromFilePayload(OID oid, byte[] payload) {
            return String.valueOf(payload[1] / oid.getMask());
        }
    };

    /**
     * All three controls use id 0x0301; the index passed to setToControllable and the linked
     * output OID tell them apart.
     */
    public OID OID_DEV_CTRL_OUTPUT_1 = OID.reg(this, "OID_DEV_CTRL_OUTPUT_1", 0x0301)
            .setCommand(true, true, OID.CommandType.OnOff, true, OID_DEV_INFO_OUTPUT_1)
            .setSetProvider(outputSetProvider)
            .setToControllable(0, outputRuleProvider)
            .setSceneItem(true);

    public OID OID_DEV_CTRL_OUTPUT_2 = OID.reg(this, "OID_DEV_CTRL_OUTPUT_2", 0x0301)
            .setCommand(true, true, OID.CommandType.OnOff, true, OID_DEV_INFO_OUTPUT_2)
            .setSetProvider(outputSetProvider)
            .setToControllable(1, outputRuleProvider)
            .setSceneItem(true);


    public OID OID_DEV_CTRL_OUTPUT_3 = OID.reg(this, "OID_DEV_CTRL_OUTPUT_3", 0x0301)
            .setCommand(true, true, OID.CommandType.OnOff, true, OID_DEV_INFO_OUTPUT_3)
            .setSetProvider(outputSetProvider)
            .setToControllable(2, outputRuleProvider)
            .setSceneItem(true);

    /**
     * Copies the on/off control as a push command on the same output and drops the controllable
     * setting the copy inherits.
     */
    public OID OID_DEV_CTRL_OUTPUT_1_PUSH = OID.copy(this, "OID_DEV_CTRL_OUTPUT_1_PUSH", OID_DEV_CTRL_OUTPUT_1)
            .setCommand(true, false, OID.CommandType.PushOnOff, true, OID_DEV_INFO_OUTPUT_1)
            .unsetToControllable();

    public OID OID_DEV_CTRL_OUTPUT_2_PUSH = OID.copy(this, "OID_DEV_CTRL_OUTPUT_2_PUSH", OID_DEV_CTRL_OUTPUT_2)
            .setCommand(true, false, OID.CommandType.PushOnOff, true, OID_DEV_INFO_OUTPUT_2)
            .unsetToControllable();

    public OID OID_DEV_CTRL_OUTPUT_3_PUSH = OID.copy(this, "OID_DEV_CTRL_OUTPUT_3_PUSH", OID_DEV_CTRL_OUTPUT_3)
            .setCommand(true, false, OID.CommandType.PushOnOff, true, OID_DEV_INFO_OUTPUT_3)
            .unsetToControllable();


    /**
     * Registered under a name that differs from the field name; it reads and writes the three
     * per-port turn-off times.
     */
    public OID OID_DEV_CTRL_PULSE_INTERVAL = OID.reg(this, "OID_DEV_CTRL_TURN_OFF_TIME", 0x0302)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID oid, CircularBuffer b, int offset, int size) {
                    StringBuilder sb = new StringBuilder();
                    boolean haveInterval = false;
                    for (int i = 0; i < turnOffTime.length; i++) {
                        // Each byte is in 10 ms units: bytes {0, 5, 0} give {0, 50, 0} ms and the
                        // text "\nPort1=0 ms\nPort2=50 ms\nPort3=0 ms".
                        turnOffTime[i] = 10 * b.getInt(offset + i);

                        if (turnOffTime[i] != 0) {
                            haveInterval = true;
                        }

                        sb.append(String.format("\nPort%d=%d ms", i + 1, turnOffTime[i]));
                    }

                    // Any nonzero time sets fullMask to 0x00 and gives setRemovePreSendQueue
                    // false; with all times zero fullMask is 0x07 and the flag is true.
                    fullMask = haveInterval ? 0x00 : 0x07;
                    OID_DEV_CTRL_OUTPUT_1.setRemovePreSendQueue(!haveInterval);
                    OID_DEV_CTRL_OUTPUT_2.setRemovePreSendQueue(!haveInterval);
                    OID_DEV_CTRL_OUTPUT_3.setRemovePreSendQueue(!haveInterval);

                    return sb.toString();
                }
            })
            .setGetProvider(OID.DataProvider_Empty)
            .setSetProvider(new OID.DataProvider() {
                @Override
                public byte[] get(OID oid, String save_v) {
                    // Expects three millisecond values split by ASCII or full-width commas; each
                    // must be a bare integer, since Integer.parseInt throws on " 30" with a
                    // leading space.
                    String[] intervalInfo = save_v.split(",");

                    if (intervalInfo.length == 1) {
                        intervalInfo = save_v.split("，");
                    }

                    // Eight bytes are sent, but only the first three are filled; the rest stay 0.
                    byte[] result = new byte[8];

                    for (int i = 0; i < 3; i++) {
                        if (intervalInfo.length != 3) {
                            // Any count other than three resends the current times: 50 ms goes out
                            // again as 5.
                            result[i] = (byte) (turnOffTime[i] / 10);
                        } else {
                            int v = Integer.parseInt(intervalInfo[i]);
                            // Values round up to 10 ms units, so 25 becomes 3 (30 ms), up to the
                            // one byte's 255 (2550 ms). A value of 10 or less becomes 0, meaning
                            // no pulse.
                            if (v > 10) {
                                v = (int) Math.ceil(v / 10.0f);
                                result[i] = (byte) Math.min(v, 255);
                            } else {
                                result[i] = (byte) (0);
                            }
                        }
                    }

                    return result;
                }
            })
            .setSetParser(new OID.DataParser() {
                @Override
                public String parse(OID oid, CircularBuffer b, int offset, int size) {
                    // After a set reply the times are requested again through get, so the get
                    // parser can refresh turnOffTime and fullMask.
                    OID_DEV_CTRL_PULSE_INTERVAL.get("", false);

                    return "";
                }
            });

    /**
     * Per-port turn-off times in milliseconds, zero meaning no pulse. fullMask is 0x07 or 0x00
     * once an interval reply is parsed, and 0 before any.
     */
    private int[] turnOffTime = new int[3];
    private int fullMask;

    @Override
    public String getName() {
        return _service.helper.str.get(R.string.node_do);
    }

    public NodeDO(CoreService s, Gateway gt, String node_id) {
        super(s, gt, node_id);

        addSensorDataOID(OID_DEV_INFO_OUTPUT);
    }

    @Override
    public int getIconResId() {
        // Follows turnOffTime, so the icon changes only after an interval reply has been parsed.
        return isPulseMode() ? R.drawable.ehome_v2_icon_do_pulse : R.drawable.ehome_v2_icon_do;
    }

    @Override
    public Node createInstance(Gateway gt, String node_id) {
        return new NodeDO(gt.getService(), gt, node_id);
    }

    @Override
    public void setConnected(boolean b) {
        super.setConnected(b);

    }

    public boolean isPulseMode() {
        for (int t : turnOffTime) {
            if (t != 0) return true;
        }
        return false;
    }

    @Override
    public void destroyInstance() {

    }

    @Override
    public int getProductId() {
        return 0x008a;
    }

    @Override
    public int getRawProductId() {
        return 0x008a;
    }
}
