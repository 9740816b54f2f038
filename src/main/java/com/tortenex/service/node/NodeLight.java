/*
 * Models a dimmable light with an info OID holding the level in the range 0–250 and a control OID
 * that writes it. A control write turns a decimal string into one byte. The reply to that write is
 * parsed back into the info OID, so the shown level follows the device and not the request. The
 * same one-byte form is used to save and reload the level for rules, and the control OID is
 * offered as a scene item.
 */
package com.tortenex.service.node;

import com.tortenex.common.CircularBuffer;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

public class NodeLight extends NormalNode
{
    public OID OID_DEV_INFO_LIGHT = OID.reg(this, "OID_DEV_INFO_LIGHT", 0x201)
        .setRequestDataLength(1)
        .setLanguage("node_light_light", -1)
        .setOptional(true, true)
        .setRange(0, 250)
        .setGetParser(new OID.DataParser() {
            @Override
            public String parse(OID oid, CircularBuffer data, int offset, int length)
            {
                // Read replies and set replies both end in the info OID, so both paths report
                // through the same value.
                return oid.setValue(data.getInt(offset));
            }
        });

    public OID OID_DEV_CTRL_LIGHT = OID.reg(this, "OID_DEV_CTRL_LIGHT", 0x301)
        .setCommand(true, true, OID.CommandType.Analog, false, OID_DEV_INFO_LIGHT)
        .setSetProvider(new OID.DataProvider() {
            @Override
            public byte[] get(OID oid, String data)
            {
                // Integer.parseInt throws on non-numeric text, and the byte cast keeps only the
                // low 8 bits, so "200" is sent as 0xC8 and "300" as 44.
                return new byte[]{(byte) (Integer.parseInt(data))};
            }
        })
        .setSetParser(new OID.DataParser() {
            @Override
            public String parse(OID oid, CircularBuffer data, int offset, int length)
            {
                int value = data.getInt(offset);

                // The set reply updates the info OID, not the control OID.
                return OID_DEV_INFO_LIGHT.setValue(value);
            }
        })
        .setRemovePreSendQueue(true)
        .setToControllable(0, new OID.RuleProvider() {
            @Override
            public byte[] getSavePayload(OID oid, String data)
            {
                // Rules store the level as the same single byte that a control write sends.
                return new byte[]{(byte)(Integer.parseInt(data))};
            }

            @Override
            public String parseFromFilePayload(OID oid, byte[] data)
            {
                // Only the first byte is read back, and helper.bytes.toInt turns it into the
                // decimal string that getSavePayload accepts.
                return String.valueOf(helper.bytes.toInt(data[0]));
            }
        })
        .setSceneItem(true);

    public NodeLight(CoreService service, Gateway gateway, String key)
    {
        super(service, gateway, key);

        addSensorDataOID(OID_DEV_INFO_LIGHT);
    }

    @Override
    public String getName()
    {
        return _service.helper.str.get(R.string.node_light_name);
    }

    @Override
    public Node createInstance(Gateway gateway, String key)
    {
        return new NodeLight(gateway.getService(), gateway, key);
    }

    @Override
    public void destroyInstance()
    {
    }

    @Override
    public int getIconResId()
    {
        return R.drawable.ehome_v2_icon_light;
    }

    @Override
    public int getProductId()
    {
        // 0x02D8 is 728; its low byte 0xD8 is the 216 returned by getRawProductId.
        return 0x02D8;
    }

    @Override
    public int getRawProductId()
    {
        return 216;
    }
}
