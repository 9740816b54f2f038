/*
 * Implements the three payload handlers for gateways that describe devices by hex-string ids,
 * cluster ids and typed attributes. A node list looks up each sensor and records which gateway mac
 * it sits behind. A report finds the node, decodes each attribute's hex value through parseAttr
 * onto every matching OID, then signals one status change. An event marks a node disconnected when
 * it leaves. Ids may carry a "0x" prefix, which is removed before hex parsing.
 */
package com.tortenex.service.Parser;

import com.tortenex.ehomeV2.JsonHelper;
import com.tortenex.service.node.Gateway;
import com.tortenex.service.node.Node;
import com.tortenex.service.node.property.OID;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttHaParser extends MqttBasicParser {
    public MqttHaParser(Gateway gateway) {
        super(gateway);
    }

    /**
     * {"sensors":[{"dev_id":"00213c63","prod_id":"6300"}]}
     *
     * @param szMac
     * @param szVal
     * @throws JSONException
     */
    @Override
    protected void parseNodeList(String szMac, String szVal) throws JSONException {
        // Expects a "sensors" array. Each dev_id is kept as text and each prod_id is parsed as
        // hex, so "0x6300" gives 25344.
        JsonHelper j = new JsonHelper(szVal);
        JSONArray nodeArray = j.getJSONArray("sensors");
        for (int idx = 0; idx < nodeArray.length(); idx++) {
            JSONObject nodeObj = nodeArray.getJSONObject(idx);

            String macId = nodeObj.getString("dev_id");
            macId = macId.replace("0x", "");
            String szProductId = nodeObj.getString("prod_id");
            szProductId = szProductId.replace("0x", "");
            int productId = Integer.parseInt(szProductId, 16);

            Node node = _service.getNode(macId, productId, _gateway, true, false, _gateway.bridgeId, true);
            // A missing node skips only that entry; the rest of the list is still processed.
            if (node == null) {
                Log.w("Can't find node. Mac=%s, ProductId=0x%04X", macId, productId);
                continue;
            }
            node.haGatewayMac = szMac;
        }
    }

    /**
     * {"tick":"0x012342","dev_id":"00213c63","ep":1,"cluster_id":"0x0402",
     * "atts":[{"id":"0x0000","type":"0x29","value":"0000"}]}
     *
     * @param szMac
     * @param szVal
     */
    @Override
    protected void parseReport(String szMac, String szVal) throws JSONException {
        JSONObject jsObj = new JSONObject(szVal);

        //hex to long
        long tick = Long.parseLong(jsObj.getString("tick").replace("0x", ""), 16);

        String macStr = jsObj.getString("dev_id");
        macStr = macStr.replace("0x", "");
        int nEndpoint = jsObj.getInt("ep");
        String szClusterId = jsObj.getString("cluster_id").replace("0x", "");
        int clusterId = Integer.parseInt(szClusterId, 16);
        JSONArray attrs = jsObj.getJSONArray("atts");

        int nAttrIdx, nAttr;
        String szContent;

        // The report carries no product id, so -1 is passed.
        int productId = -1;

        Node node = _service.getNode(macStr, productId, _gateway, false, true, _gateway.bridgeId, false);
        if (node == null) {
            Log.w("Got Report. But Can't find node. Mac=%s", macStr);
            return;
        }
        for (int idx = 0; idx < attrs.length(); idx++) {
            try {
                JSONObject attrObj = attrs.getJSONObject(idx);

                String szAttrIdx = attrObj.getString("id");
                szAttrIdx = szAttrIdx.replace("0x", "");
                nAttrIdx = Integer.parseInt(szAttrIdx, 16);
                String szAttr = attrObj.getString("type");
                szAttr = szAttr.replace("0x", "");
                nAttr = Integer.parseInt(szAttr, 16);

                szContent = attrObj.getString("value");
                // The value is hex text decoded two characters per byte, so "0000" becomes two
                // zero bytes, which type 0x29 reads as 0.
                byte b_cont[] = hexStrToByte(szContent);

                // Several OIDs can match one endpoint, cluster, attribute id and type, and each
                // one is given the same bytes.
                ArrayList<OID> oids = OID.get(node, nEndpoint, clusterId, nAttrIdx, nAttr);
                if (oids.size() == 0) {
                    Log.w("[Report]%s's %d_%04X_%04X_%02X, Value=%s",
                            node.getAlias(), nEndpoint, clusterId, nAttrIdx, nAttr, szContent);
                    continue;
                }

                for (OID oid : oids) {
                    String _v = MqttBasicParser.parseAttr(oid, b_cont);
                    Log.w("[Report]%s's %s, Value=%s", node.getAlias(), oid.getName(), _v);
                }
            } catch (Exception ex) {
                Log.e(ex);
            }
        }

        // Notification comes once after all attributes, even when some of them failed.
        _service.notifyNodeStatusChanged(node);
    }

    /**
     * {event:{tick:0x012342, dev_id:’9823012’，type:’left’ or ’joined’}}
     *
     * @param szMac
     * @param szVal
     */
    @Override
    protected void parseEvent(String szMac, String szVal) throws JSONException {
        JsonHelper j = new JsonHelper(szVal);
        String macStr = j.getString("dev_id", "").replace("0x", "");
        String szType = j.getString("type", "");

        // A join is only logged and a leave marks the node disconnected and notifies. Any other
        // type, or a missing one, does nothing.
        if (szType.compareTo("joined") == 0) {
            Log.i("Node %s Joined to %s!!!", macStr, szMac);

        } else if (szType.compareTo("left") == 0) {
            Node node = _service.getNode(macStr, -1, _gateway, false, false, _gateway.bridgeId, false);
            if (node == null) {
                Log.w("Got Node Left. But Can't find node. Mac=%s", macStr);
                return;
            }
            node.setConnected(false);
            _service.notifyNodeStatusChanged(node);
        }

    }

}
