/*
 * Drives an IR device with up to five learned command slots. The constructor makes one push-button
 * OID per slot, all at address 0x0301, told apart by their ext data "1" to "5", which is the byte
 * each one sends; every slot starts disabled. A report on OID_DEV_INFO_IR is a list of records,
 * each made of an index, a name length and the name bytes. Index 0 sets the node alias, and
 * indexes 1 to 5 name and enable a slot. setIrAlias builds records in the same layout and sends
 * them on the alias OID, while deleteIrLearning sends the ext data bytes of the chosen slots on
 * the delete OID.
 */
package com.tortenex.service.node;

import com.tortenex.common.CircularBuffer;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

import java.util.ArrayList;

public class NodeStkIr extends NormalNode {

    /**
     * The number of command slots, and also the largest index the report parser accepts.
     */
    private static int MAX_IR_CMD_COUNT = 5;

    public NodeStkIr(CoreService service, Gateway gateway, String addr) {
        super(service, gateway, addr);
        // Field initializers run before this body, including OID_DEV_CTRL_ARRAY and
        // OID_DEV_INFO_IR declared further down, so both are ready for the loop.
        addSensorDataOID(OID_DEV_INFO_IR);
        for (int i = 0; i < MAX_IR_CMD_COUNT; i++) {
            OID oid = OID.reg(this, String.format("OID_DEV_CTRL_IR_%d",  i), 0x0301)
                    .setCommand(true, true, OID.CommandType.PushButton, false, OID_DEV_INFO_IR)
                    .setSetProvider(new OID.DataProvider() {
                        @Override
                        public byte[] get(OID oid, String value) {
                            // The value is ignored; the byte sent is this slot's ext data, so the
                            // slot at array index 2 sends {3}.
                            return new byte[] {Byte.parseByte(oid.getExtData())};
                        }
                    })
                    .setToControllable(i, new OID.RuleProvider() {
                        @Override
                        public byte[] getSavePayload(OID oid, String value) {
                            return new byte[] {Byte.parseByte(oid.getExtData())};
                        }

                        @Override
                        public String parseFromFilePayload(OID oid, byte[] payload) {
                            // Ignores the payload and returns the slot's own ext data.
                            return oid.getExtData();
                        }
                    })
                    .setSceneItem(true);
            // Slot numbers start at 1 to match report indexes 1 to 5, because index 0 is kept for
            // the node alias.
            oid.setExtData(String.valueOf(i + 1));
            oid.setCustomName(CoreService.getInstance().getString(R.string.node_ir_cmd) + String.valueOf(i + 1));
            // Stays disabled until a report lists this slot.
            oid.setEnable(false);
            OID_DEV_CTRL_ARRAY.add(oid);
        }
    }

    @Override
    public String getName() {
        return _service.helper.str.get(R.string.node_ir);
    }

    @Override
    public Node createInstance(Gateway gateway, String addr) {
        // Takes the service from CoreService.getInstance() rather than from the gateway.
        return new NodeStkIr(CoreService.getInstance(), gateway, addr);
    }

    @Override
    public void destroyInstance() {

    }

    @Override
    public int getIconResId() {
        return R.drawable.ehome_v2_icon_ir;
    }

    @Override
    public int getProductId() {
        return 257;
    }

    @Override
    public int getRawProductId() {
        return 1;
    }

    /**
     * Holds the five slot OIDs in slot order; array index k belongs to report index k + 1.
     */
    public ArrayList<OID> OID_DEV_CTRL_ARRAY = new ArrayList<>();

    public OID OID_DEV_INFO_IR = OID.reg(this, "OID_DEV_INFO_IR", 0x0201)
            .setRequestDataLength(OID.DYNAMIC_DATA_LENGTH)
            .setLanguage("node_ir_ctrl", -1)
            .setOptional(true, false)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID oid, CircularBuffer buf, int start, int dataLen) {
                    // Offset of the next record, counted from start.
                    int pos = 0;

                    setAlias(_service.helper.str.get(R.string.node_ir));

                    // Resets the alias and every slot first, so any slot missing from this report
                    // ends up disabled with its default name.
                    for( int i = 0; i < OID_DEV_CTRL_ARRAY.size(); i++) {
                        OID cmdOid = OID_DEV_CTRL_ARRAY.get(i);
                        cmdOid.setEnable(false);
                        cmdOid.setCustomName(CoreService.getInstance().getString(R.string.node_ir_cmd) + String.valueOf(i + 1));
                    }
                    // 更新按键显示
                    for( int i =0; i < dataLen; ) {
                        int idx = buf.getInt(pos + start);
                        // An index above 5 stops the loop; records already applied stay in place.
                        if (idx > MAX_IR_CMD_COUNT) {
                            Log.e("FATAL!!! keyIdx > %d", MAX_IR_CMD_COUNT);
                            break;
                        }
                        pos++;
                        int nameLen = buf.getInt(pos + start); // keyName Len
                        pos++;
                        // The new String calls below decode names with the platform default
                        // charset.
                        byte[] nameData = new byte[nameLen];
                        for (int c = 0; c < nameLen; c++) {
                            nameData[c] = buf.get(pos + start + c);
                        }
                        pos += nameLen;
                        i = pos;

                        // Index 0 names the node itself, and an empty name clears the alias.
                        if (idx == 0) {
                            if(nameData.length > 0)
                                setAlias(new String(nameData));     // 存别名
                            else
                                setAlias("");
                            continue;
                        }

                        // Indexes 1 to 5 map to array positions 0 to 4.
                        OID cmdOid = OID_DEV_CTRL_ARRAY.get(idx - 1);
                        if(nameData.length > 0)
                            cmdOid.setCustomName( new String(nameData));
                        else
                            cmdOid.setCustomName(CoreService.getInstance().getString(R.string.node_ir_cmd) + String.valueOf(idx));
                        cmdOid.setEnable(true);
                    }
                    // The stored value is the report's byte length, not a slot number.
                    return oid.setValue(dataLen);
                }});

    /**
     * A list position becomes the record index, so position 0 is the node alias and positions 1 to
     * 5 are the slots, the same layout the report parser reads. Null entries are skipped but still
     * use up their position, so later entries keep their indexes: ["Box", null, "Fan"] gives 00 03
     * 'B' 'o' 'x' 02 03 'F' 'a' 'n', ten bytes.
     */
    public void setIrAlias(ArrayList<String> aliasList) {
        // The first pass sizes the buffer at two header bytes plus the name bytes for each
        // non-null entry.
        int dataLen = 0;
        for (String alias : aliasList) {
            if (alias != null) {
                dataLen += 1;   // index
                byte[] data = alias.getBytes();
                dataLen += 1;   // length
                dataLen += data.length; // name
            }
        }

        byte[] setData = new byte[dataLen];
        int aliasPos = 0;
        for( int i = 0; i < aliasList.size(); i++ ) {
            String alias = aliasList.get(i);
            if (alias != null) {
                byte[] data = alias.getBytes();
                setData[aliasPos++] = (byte)i;
                setData[aliasPos++] = (byte)data.length;
                for (int s = 0; s < data.length; s++) {
                    setData[aliasPos + s] = data[s];
                }
                aliasPos += data.length;
            }
        }
        // The record bytes are handed to the gateway as built here.
        _gateway.sendCommand(OID_DEV_CTRL_ALIAS, false, false, false, setData);
    }

    public OID OID_DEV_CTRL_ALIAS = OID.reg(this, "OID_DEV_CTRL_ALIAS", 0x0302)
            .setCommand(false, false, OID.CommandType.PushOnOff, false, OID_DEV_INFO_IR)
            .setSetProvider(new OID.DataProvider() {
                @Override
                public byte[] get(OID oid, String value) {
                    // Encodes the value text as its bytes with the default charset.
                    return value.getBytes();
                }
            });

    public OID OID_DEV_CTRL_LEARNING = OID.reg(this, "OID_DEV_CTRL_LEARNING", 0x0303)
            .setCommand(false, false, OID.CommandType.PushOnOff, false, OID_DEV_INFO_IR)
            .setSetProvider(new OID.DataProvider() {
                @Override
                public byte[] get(OID oid, String value) {
                    // Parses the value as one signed byte; non-numeric text, or a number outside
                    // -128 to 127, throws NumberFormatException.
                    byte b = Byte.parseByte(value);
                    return new byte[] {b};
                }
            });

    /**
     * Sends one byte per chosen slot, taken from its ext data: slots with "1" and "4" give {1, 4},
     * and an empty list sends an empty payload.
     */
    public void deleteIrLearning( ArrayList<OID> values ) {
        byte[] setData = new byte[values.size()];
        for( int i = 0; i < values.size(); i++) {
            setData[i] = Byte.parseByte(values.get(i).getExtData());
        }
        _gateway.sendCommand(OID_DEV_CTRL_DELETE_LEARNING, false, false, false, setData);
    }

    public OID OID_DEV_CTRL_DELETE_LEARNING = OID.reg(this, "OID_DEV_CTRL_DELETE_LEARNING", 0x0304)
            .setCommand(false, false, OID.CommandType.PushOnOff, false, OID_DEV_INFO_IR)
            .setSetProvider(new OID.DataProvider() {
                @Override
                public byte[] get(OID oid, String value) {
                    return value.getBytes();
                }
            });

}
