/*
 * Implements the payload handlers for gateways that wrap raw device messages in JSON with a
 * sequence number, command byte, device id, product id, OID index and hex content. Reports and
 * events are decoded the same way and passed to parseRawJenNet. A node list is an array of such
 * objects, each handled as a report. parseRawJenNet loads the content into a shared circular
 * buffer, finds the node and its OID, then branches on the command's flags. It either parses a
 * reply or automatic report, recording failures and clearing the gateway's wait for a reply, or
 * parses a get and answers app-id queries with an empty payload.
 */
package com.tortenex.service.Parser;

import com.tortenex.common.CircularBuffer;
import com.tortenex.ehomeV2.JsonHelper;
import com.tortenex.ehomeV2.Tools;
import com.tortenex.service.node.Gateway;
import com.tortenex.service.node.Node;
import com.tortenex.service.node.property.OID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttJnParser extends MqttBasicParser {
    /**
     * Reused for the empty reply to the app-id query.
     */
    private byte[] _emptyPayload = new byte[0];
    /**
     * An 8 KiB buffer shared by all calls. Each message clears and refills it, and the lock in
     * parseRawJenNet keeps one message's parse from seeing another's bytes.
     */
    private CircularBuffer _dataBuffer = new CircularBuffer(8 * 1024);

    public MqttJnParser(Gateway gateway) {
        super(gateway);
    }

    /**
     * snLow serves as the branch level. It sets the node's branch id when the OID is the
     * device-info group, and a value of 1 means the content starts with two link-quality bytes.
     */
    private void parseRawJenNet(String szMac, byte snHigh, byte snLow, byte cmd, long tick, String szDevId, int pid, int oidIdx, byte[] cont) {
        boolean bReplyNg, bAutoSend, bGet, bReply;
        byte bBridge = 0;
        byte branch_level = snLow;

        synchronized (_dataBuffer) {
            int len = cont.length;
            int start = 0;

            // Clearing first means the buffer holds only this message's content, starting at index
            // 0.
            _dataBuffer.clear();
            _dataBuffer.push(cont, len);

            // Bridge 0 is used both for the node lookup and as the OID's bridge id.
            Node node = _gateway.getService().getNode(szDevId, pid, _gateway, true, true, bBridge, true);

            if (node == null) {
                Log.w("Can't find node, OID 0x%04X", oidIdx);
            } else {
                node.haGatewayMac = szMac;
                OID oid = OID.get(node, oidIdx);

                if (oid == null) {
                    Log.w("%s no support OID 0x%04X", node.getName(), oidIdx);
                } else {
                    oid.headerMacStr = szDevId;
                    oid.bridgeId = bBridge;

                    if (oid == node.OID_DEV_INFO_GROUP) {
                        node.setBranchId(branch_level);
                    }

                    // cmd is tested against the masks 2 for auto send, 1 for get, 64 for reply NG
                    // and 128 for reply.
                    bAutoSend = Tools.chkFlag(cmd, JenNetParser.CMD_FLAG_AUTO_SEND);
                    bGet = Tools.chkFlag(cmd, JenNetParser.CMD_FLAG_GET);
                    bReplyNg = Tools.chkFlag(cmd, JenNetParser.CMD_FLAG_REPLY_NG);
                    bReply = Tools.chkFlag(cmd, JenNetParser.CMD_FLAG_REPLY);

                    if (bAutoSend || bReply) {
                        String outcome = "";
                        // A failure is recorded only when both the reply and reply-NG bits are
                        // set; a reply without bit 64 is parsed as normal content.
                        if (bReply == true && bReplyNg == true) {
                            outcome = "OID " + oid.toString() + " reply failed(Code=)";
                            oid.setReplyFailed();
                            Log.e(outcome);
                        } else {
                            // At branch level 1 the first two content bytes go to setLQI, and the
                            // OID parses from offset 2 with two fewer bytes. Content shorter than
                            // two bytes throws here.
                            if (branch_level == 1) {
                                node.setLQI(cont[0], cont[1]);
                                start = 2;
                                len -= 2;
                            }
                            // Parsing is treated as a get when either the get or the auto-send bit
                            // is set. The returned text becomes the outcome handed to
                            // clearWaitReplyFlag.
                            outcome = oid.parse(bGet | bAutoSend, _dataBuffer, start, len);
                            // Notification follows only auto sends, and never for the gateway
                            // node itself.
                            if (bAutoSend && (node.getGateway() != node)) {
                                //報告器進入的值需要呼叫通知...
                                _service.notifyNodeStatusChanged(node);
                            }
                        }

                        // The waiting reply is cleared only for replies, failed or not.
                        if (bReply && _gateway.isWaitingReply()) {
                            _gateway.clearWaitReplyFlag(oid, outcome);
                        }

                    } else {
                        // Gets and other messages parse from offset 0, and no link-quality
                        // bytes are stripped here.
                        oid.parse(bGet, _dataBuffer, 0, len);

                        //以空內容回覆app id...
                        if (bGet && (oid == _gateway.OID_BASIC_INFO_APP_ID)) {
                            _gateway.OID_BASIC_INFO_APP_ID.reply(_emptyPayload, bGet);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void parseNodeList(String szMac, String szVal) throws JSONException {
        JsonHelper j = new JsonHelper(szVal);
        JSONArray nodeArray = j.getJSONArray("sensors");
        for (int idx = 0; idx < nodeArray.length(); idx++) {
            JSONObject nodeObj = nodeArray.getJSONObject(idx);
            // Each sensor object is serialised again and handled exactly as a report, so it needs
            // the same sn, cmd, tick, dev_id, pid, oid and cont fields.
            parseReport(szMac, nodeObj.toString());
        }
    }

    @Override
    protected void parseReport(String szMac, String szVal) throws JSONException {
        JSONObject jsObj = new JSONObject(szVal);

        int sn = jsObj.getInt("sn");
        // sn splits into its high and low bytes, and the low byte keeps only its lower four bits.
        // For example, sn 291 (0x123) gives snHigh 1 and snLow 0x23 masked to 3, which
        // parseRawJenNet uses as the branch level.
        byte snHigh = (byte) (Math.floor(sn / 256.0));
        byte snLow = (byte) (sn % 256);
        snLow &= 0x0f; //sequence number

        // Only the low 8 bits of cmd are kept; they carry the flag bits tested in parseRawJenNet.
        byte cmd = (byte) jsObj.getInt("cmd");
        //hex to long
        long tick = Long.parseLong(jsObj.getString("tick").replace("0x", ""), 16);

        String szDevId = jsObj.getString("dev_id");
        szDevId = szDevId.replace("0x", "");
        int pid = jsObj.getInt("pid");
        int oidIndex = jsObj.getInt("oid");
        String szContent = jsObj.getString("cont");

        // cont is turned into bytes by Tools.toByteArray and passed whole; any link-quality prefix
        // is stripped later.
        byte b_cont[] = Tools.toByteArray(szContent);
        parseRawJenNet(szMac, snHigh, snLow, cmd, tick, szDevId, pid, oidIndex, b_cont);
    }

    @Override
    protected void parseEvent(String szMac, String szVal) throws JSONException {
        // Decoded exactly as in parseReport and routed to the same handler, so an event differs
        // only by its JSON key.
        JSONObject jsObj = new JSONObject(szVal);

        int sn = jsObj.getInt("sn");
        byte snHigh = (byte) (Math.floor(sn / 256.0));
        byte snLow = (byte) (sn % 256);
        snLow &= 0x0f; //sequence number

        byte cmd = (byte) jsObj.getInt("cmd");
        //hex to long
        long tick = Long.parseLong(jsObj.getString("tick").replace("0x", ""), 16);
        String szDevId = jsObj.getString("dev_id");
        szDevId = szDevId.replace("0x", "");
        int pid = jsObj.getInt("pid");
        int oidIndex = jsObj.getInt("oid");
        String szContent = jsObj.getString("cont");

        byte b_cont[] = Tools.toByteArray(szContent);
        parseRawJenNet(szMac, snHigh, snLow, cmd, tick, szDevId, pid, oidIndex, b_cont);
    }

}
