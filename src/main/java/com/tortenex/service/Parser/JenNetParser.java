/*
 * Reassembles framed packets from a byte stream and dispatches them. parse appends incoming bytes
 * to a circular buffer, scans for the fixed prefix and postfix markers, and passes each framed
 * region to parseHeader. parseHeader reads the 26-byte header, resolves the node and OID, and then
 * either runs the authentication handshake or hands the payload to the OID's own parser.
 * genCommand builds outgoing packets in the same layout, with a 30-byte header that includes the
 * prefix. The buffer, the reused MAC scratch array and the auth state are shared across calls, so
 * one instance serves one stream and its calls should not overlap.
 */
package com.tortenex.service.Parser;

import com.tortenex.common.CircularBuffer;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.PreferencesWrap;
import com.tortenex.ehomeV2.Tools;
import com.tortenex.service.CoreService;
import com.tortenex.service.SessionId;
import com.tortenex.service.node.Gateway;
import com.tortenex.service.node.Node;
import com.tortenex.service.node.property.OID;

import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JenNetParser
 *
 * 用來解釋 JenNet 實體裝置回復封包內容與解釋後認證
 */
public class JenNetParser implements IParser
{
    /**
     * Bit values tested in the flags byte, which sits at header offset 11 on receive and at packet
     * index 15 in genCommand; several can be set at once, for example 128 | 64 marks a failed
     * reply.
     */
    public static final int CMD_FLAG_SET      = 0;
    public static final int CMD_FLAG_GET      = 1;
    public static final int CMD_FLAG_AUTO_SEND= 2;
    public static final int CMD_FLAG_REPLY_NG = 64;
    public static final int CMD_FLAG_REPLY    = 128;
    /**
     * Counts bytes from just after the prefix up to the payload: offsets 1, 2, 11, 12 to 19, 20 to
     * 21, 22 to 23 and 24 to 25 hold depth, bridge id, flags, MAC, node id, OID and payload
     * length, with the two-byte values big-endian.
     */
    private static final int FULL_HEADER_LEN = 26;


    /**
     * Handshake progress: Init waits for a request, Process is set while the reply is being built,
     * and WaitForResult waits for the gateway's verdict on the reply that was sent.
     */
    private enum AuthState
    {
        Init,
        Process,
        WaitForResult,
    }

    private enum AuthResult
    {
        Success,
        Failed,
    }

    /**
     * Markers that bracket every packet in both directions; parse compares them byte by byte.
     */
    private static final byte[] prefix = { -34, -83, -66, -81 };
    private static final byte[] postfix = { -70, -35, -22, -33 };
    private boolean mIsStartAuth;
    private Gateway _gateway;
    private CoreService _service;
    /**
     * Keeps bytes across parse calls, so a packet split over several reads is joined before
     * framing.
     */
    private CircularBuffer mDataBuffer = new CircularBuffer(8192);
    /**
     * Scratch space reused for each header's MAC, so parseHeader is not reentrant.
     */
    private byte[] mMac = new byte[8];
    private byte[] mEmptyPayload = new byte[0];
    /**
     * isAuthSuccessful needs both fields together: the state back at Init and the result Success.
     */
    private AuthState mAuthState = AuthState.Init;
    private AuthResult mAuthResult = AuthResult.Failed;

    /**
     * JenNetParser建構
     *
     * @param gateway Gateway 控制物件
     */
    public JenNetParser(Gateway gateway) {
        _gateway = gateway;
        _service = gateway.getService();
    }

    /**
     * Drops the buffer, MAC array and gateway; parse and parseHeader dereference them, so the
     * instance must not be used afterwards.
     */
    public void onDestroy() {
        mDataBuffer = null;
        mMac = null;
        _gateway = null;
        mEmptyPayload = null;
    }

    /**
     * JenNet封包結構解析
     *
     * @param start buffer 的起始需要開始判斷
     * @param end buffer 的結束需要開始判斷
     * @throws Exception input params error
     */
    private void parseHeader(int start, int end) throws Exception {
        // end is inclusive (the byte before the postfix), hence the plus one; for start 4 and end
        // 33 the region is 30 bytes, leaving 4 for the payload.
        int packetLen = end - start + 1;
        if(packetLen < FULL_HEADER_LEN) {
            _gateway.Log.w("Parse Header Failed, Packet Length(%d) less than Std(%d)", packetLen, FULL_HEADER_LEN);
            return;
        }
        // Only the low nibble of offset 1 is the depth. It later decides whether two link-quality
        // bytes precede the payload and, for the device-info OID, sets the node's branch id.
        byte depth = (byte)(mDataBuffer.getInt(start+1) & 0x0F);
        byte bridgeId = 0;
        // The bridge id at offset 2 is read only for a cloud gateway; otherwise 0 is used for the
        // rule check and node resolution.
        if(_gateway.isCloud()) {
            bridgeId = mDataBuffer.get(start + 2);
        }
        _gateway.checkRuleManagerList(bridgeId);
        byte flags = mDataBuffer.get(start + 11);
        for(int i=0; i<8; i++) {
            mMac[i] = mDataBuffer.get(start + 12 + i);
        }
        String mac = _service.helper.bytes.toString(mMac);
        // Two-byte fields are big-endian: bytes 0x01 and 0x02 give 1 * 256 + 2 = 258.
        int nodeId = mDataBuffer.getInt(start + 20) * 256 + mDataBuffer.getInt(start + 21);
        int oidCode = mDataBuffer.getInt(start + 22) * 256 + mDataBuffer.getInt(start + 23);
        int payloadLen = mDataBuffer.getInt(start + 24) * 256 + mDataBuffer.getInt(start + 25);
        int payloadStart = start + FULL_HEADER_LEN;
        // Rejects a payload that would run past the byte before the postfix. With start 4 and a
        // 30-byte region the payload starts at 30 and must end by 33, so it may be at most 4
        // bytes.
        if(payloadStart + payloadLen > packetLen + start) {
            _gateway.Log.w("Payload length ERROR!!(PayLoad=%d, Total=%d+%d)", payloadLen, FULL_HEADER_LEN, packetLen - FULL_HEADER_LEN);
            return;
        }
        Node node = _gateway.getService().getNode(mac, nodeId, _gateway, true, true, bridgeId, true);
        // For a cloud gateway, a resolved node other than the gateway itself takes the packet's
        // bridge id.
        if(_gateway.isCloud()) {
            if(node != _gateway && node != null) node.bridgeId = bridgeId;
        }
        if(node == null) {
            _gateway.Log.w("Can't find node, OID 0x%04X", oidCode);
            return;
        }
        // For WiFi products depth is forced to 0, so no link-quality bytes are stripped and the
        // branch id is set to 0.
        if(Tools.chkFlag(node.getProductId(), Node.PID_FLAG_WIFI)) depth = 0;
        OID oid = OID.get(node, oidCode);
        if(oid == null) {
            _gateway.Log.w("%s no support OID 0x%04X", node.getName(), oidCode);
            return;
        }
        // An authentication OID is diverted to the handshake and does not reach oid.parse or the
        // reply bookkeeping below.
        if(oid.equals(_gateway.OID_GW_CTRL_AUTH) && Tools.chkFlag(flags, CMD_FLAG_SET)) {
            _gateway.stopAuthCommandCheck();
            _gateway.Log.i(_gateway.getName(), "Get Auth request, Connect to Gateway");
            authProcess(flags, payloadLen, payloadStart);
            return;
        }
        // Any other OID sets the handshake to Init with Success, so ordinary traffic alone makes
        // isAuthSuccessful report true.
        mAuthResult = AuthResult.Success;
        mAuthState = AuthState.Init;
        // The OID keeps the source MAC and bridge id of the latest packet that named it.
        oid.headerMacStr = mac;
        oid.bridgeId = bridgeId;
        if(oid == node.OID_DEV_INFO_GROUP) {
            node.setBranchId(depth);
        }
        boolean isAutoSend = Tools.chkFlag(flags, CMD_FLAG_AUTO_SEND);
        boolean isGet = Tools.chkFlag(flags, CMD_FLAG_GET);
        boolean checkReplyNg = Tools.chkFlag(flags, CMD_FLAG_REPLY_NG);
        boolean checkReply = Tools.chkFlag(flags, CMD_FLAG_REPLY);
        // Replies and auto-sent reports share this path. A packet carrying both reply bits is
        // recorded as failed without parsing, anything else is parsed, and a pending wait on the
        // gateway is then cleared with the resulting error text.
        if (isAutoSend|| checkReply) {
            String errCode = "";
            if (checkReply && checkReplyNg) {
                errCode = "OID " + oid.toString() + " reply failed(Code=)";
                oid.setReplyFailed();
                _gateway.Log.e(errCode);
            }
            else {
                // At depth 1 the first two payload bytes go to setLQI and are skipped, so a
                // 10-byte payload reaches oid.parse as 8 bytes starting two bytes later.
                if(depth == 1) {
                    node.setLQI(mDataBuffer.getInt(payloadStart), mDataBuffer.getInt(payloadStart + 1));
                    payloadStart += 2;
                    payloadLen -= 2;
                }
                errCode = oid.parse(isGet | isAutoSend, mDataBuffer, payloadStart, payloadLen);
                // Listeners are notified only for auto-sent reports from nodes other than the
                // gateway itself.
                if(isAutoSend && node.getGateway() != node) _service.notifyNodeStatusChanged(node);
            }
            if (checkReply && _gateway.isWaitingReply()) _gateway.clearWaitReplyFlag(oid, errCode);
        }
        else {
            // Packets that are neither replies nor auto-sent are parsed directly, and only a get
            // of the app-id OID is answered.
            oid.parse(isGet, mDataBuffer, payloadStart, payloadLen);
            if(isGet && oid == _gateway.OID_BASIC_INFO_APP_ID) {
                // should reply app id to GW
                _gateway.OID_BASIC_INFO_APP_ID.reply(mEmptyPayload, isGet);
            }
        }
    }

    /**
     * Returns the handshake to its initial state with the result Failed, so isAuthSuccessful stays
     * false until a handshake succeeds or ordinary traffic arrives.
     */
    public void reset() {
        mIsStartAuth = false;
        mAuthState = AuthState.Init;
        mAuthResult = AuthResult.Failed;
    }

    /**
     * True once an authentication request has been seen since the last reset, whether or not it
     * succeeded.
     */
    public boolean isStartAuth() {
        return mIsStartAuth;
    }

    public boolean isAuthSuccessful() {
        if(mAuthState == AuthState.Init && mAuthResult == AuthResult.Success) return true;
        return false;
    }

    /**
     * Appends the new bytes, then loops while at least a full header plus both markers (34 bytes)
     * are buffered, taking one framed packet per pass. A packet still missing its postfix stays
     * buffered for the next call.
     */
    public void parse(String mac, byte[] data, int length) {
        try {
            mDataBuffer.push(data, length);
            int prefixIndex;
            int lenToCheck;
            while(mDataBuffer.getLength() >= FULL_HEADER_LEN + prefix.length + postfix.length) {
                // --- 尋找 prefix 位置 ---
                prefixIndex = -1;
                // Stops four bytes before the end so the four-byte comparison never reads past the
                // buffered data; prefixIndex then points at the first header byte.
                lenToCheck = mDataBuffer.getLength() - prefix.length;
                for(int i=0; i<=lenToCheck; i++) {
                    if(mDataBuffer.get(i+0) == prefix[0] &&
                       mDataBuffer.get(i+1) == prefix[1] &&
                       mDataBuffer.get(i+2) == prefix[2] &&
                       mDataBuffer.get(i+3) == prefix[3]) {
                        prefixIndex = i + prefix.length;
                        break;
                    }
                }
                if(prefixIndex == -1) {
                    // 保留最後 3 bytes，可能是不完整的 prefix
                    _gateway.Log.v("Can't found prefix, drop " + String.valueOf(lenToCheck + 1) + " byte(s)");
                    mDataBuffer.removeHead(lenToCheck + 1);
                    return;
                }
                _gateway.Log.v("Found prefix, index= " + String.valueOf(prefixIndex));
                // --- 尋找 postfix 位置 ---
                lenToCheck = mDataBuffer.getLength() - prefix.length;
                int postfixIndex = -1;
                // If another prefix appears before a postfix, the start moves to it, so a
                // truncated packet is skipped and parsing resyncs on the newer frame.
                for(int i=prefixIndex; i<=lenToCheck; i++) {
                    if(mDataBuffer.get(i+0) == prefix[0] &&
                       mDataBuffer.get(i+1) == prefix[1] &&
                       mDataBuffer.get(i+2) == prefix[2] &&
                       mDataBuffer.get(i+3) == prefix[3]) {
                        prefixIndex = i + prefix.length;
                        _gateway.Log.w("Start index changed!!, found prefix when finding postfix");
                    }
                    if(mDataBuffer.get(i+0) == postfix[0] &&
                       mDataBuffer.get(i+1) == postfix[1] &&
                       mDataBuffer.get(i+2) == postfix[2] &&
                       mDataBuffer.get(i+3) == postfix[3]) {
                        // postfixIndex is the last byte before the postfix, which is the inclusive
                        // end that parseHeader expects.
                        postfixIndex = i - 1;
                        break;
                    }
                }
                // With no postfix yet, nothing is discarded, so the rest of the packet can
                // complete the frame on a later call.
                if(postfixIndex == -1) return;
                _gateway.Log.v("Found postfix, index= " + String.valueOf(postfixIndex));
                // --- 進行解析 ---
                try {
                    parseHeader(prefixIndex, postfixIndex);
                }
                catch(Exception e) {
                    _gateway.Log.e(e);
                }
                // Removes everything from the buffer head through the last postfix byte. The
                // postfix occupies postfixIndex + 1 to postfixIndex + 4, so postfixIndex + 5 bytes
                // go, including any junk before the prefix.
                mDataBuffer.removeHead(postfixIndex + postfix.length + 1);
                _gateway.Log.v("Parse finish, remove " + String.valueOf(postfixIndex + postfix.length + 1) + " byte(s)");
            }
        }
        catch(Exception e) {
            _gateway.Log.e(e);
        }
    }

    /**
     * Lays out the prefix, ten zero bytes, session id, flag, eight MAC bytes, then node id, OID
     * and payload length (two bytes each, big-endian), the payload and the postfix. For a 2-byte
     * payload the packet is 36 bytes, with the payload at 30 to 31 and the postfix at 32 to 35.
     */
    public byte[] genCommand(SessionId id, byte ctrlFlag, String mac, int nodeId, int oid, byte[] payload) {
        // A null payload is sent as zero-length, giving a 34-byte packet.
        if(payload == null) payload = mEmptyPayload;
        int packetLen = 4 + 30 + payload.length;
        byte[] packet = new byte[packetLen];
        for(int i=0; i<4; i++) {
            packet[i] = prefix[i];
            packet[packet.length - 4 + i] = postfix[i];
        }
        for(int i=0; i<10; i++) packet[4 + i] = 0;
        packet[14] = (byte)id.id;
        packet[15] = ctrlFlag;
        // Separators are stripped before conversion; the converted array must hold at least eight
        // bytes for the MAC field.
        mac = mac.replaceAll("#", "").replace(":", "");
        byte[] macInBytes = _service.helper.str.toByteArray(mac);
        for(int i=0; i<8; i++) packet[16 + i] = macInBytes[i];
        // nodeId 258 yields high byte 1 and low byte 2; values above 65535 lose their upper bits
        // in the byte casts.
        packet[24] = (byte)Math.floor(nodeId / 256.0);
        packet[25] = (byte)(nodeId % 256);
        packet[26] = (byte)Math.floor(oid / 256.0);
        packet[27] = (byte)(oid % 256);
        packet[28] = (byte)Math.floor(payload.length / 256);
        packet[29] = (byte)(payload.length % 256);
        for(int i=0; i<payload.length; i++) packet[30 + i] = payload[i];
        return packet;
    }

    /**
     * Runs the two-step handshake. In Init it answers the gateway's 4-byte random number with a
     * CRC-based proof and moves to WaitForResult; in WaitForResult the next auth packet's reply-NG
     * bit decides the result. The return value is always false.
     */
    private boolean authProcess(int ctrlFlags, int payLoadLength, int start) {
        /** authentication */
        if (mAuthState == AuthState.Init) {
            _gateway.Log.d("Authentication Request");
            mIsStartAuth = true;
            mAuthState = AuthState.Process;
            // The challenge must be exactly four bytes; anything else returns to Init so a later
            // request can start over.
            if (payLoadLength != 4) {
                _gateway.Log.e("Error random number: length:%d", payLoadLength);
                mAuthState = AuthState.Init;
                return false;
            }
            CoreService service = _gateway.getService();
            String mUserName = service.getUserName();
            _gateway.Log.d("mUserName=" + mUserName);
            // The password is hashed to lowercase MD5 and used only inside the CRC input; it is
            // never placed in authData.
            String mPasswdMd5 = _service.helper.security.getMD5(service.getPassword()).toLowerCase();
            byte[] rn = new byte[4];
            String rnLog = "Random Num=";
            for (int i = 0; i < payLoadLength; i++) {
                rn[i] = mDataBuffer.get(start + i);
                rnLog += String.format("%02X ", mDataBuffer.getInt(start + i));
            }
            _gateway.Log.d(rnLog);
            byte randomKey;
            byte[] additionalPayload;
            byte[] payLoad;
            byte[] authData;

            // For a cloud gateway, app details are appended. The JSON text is XOR-ed byte by byte
            // with the XOR of the four random bytes and followed by two fixed marker bytes and its
            // plain length, big-endian; for example, 300 bytes gives 1 and 44.
            if (_gateway.isCloud()) {
                // XOR of the four random bytes
                randomKey = (byte) ((rn[0] ^ rn[1] ^ rn[2] ^ rn[3]) & 0xFF);
                _gateway.Log.d("randomKey=" + randomKey);
                JSONObject appInfoJson = new JSONObject();
                try {
                    PreferencesWrap pref = new PreferencesWrap(_service);
                    appInfoJson.put("Guid", _service.getGuid());
                    appInfoJson.put("OS", "Android");
                    appInfoJson.put("OsVersion", pref.getString("Pref_Ver", ""));
                    appInfoJson.put("AppVersion", pref.getString("Pref_AppVer", ""));
                    appInfoJson.put("Location", _service.getString(R.string.app_lang_name));
                } catch (JSONException e) {
                    _gateway.Log.e(e);
                }
                String info = appInfoJson.toString();
                byte[] infoBytes = info.getBytes();
                byte[] xorInfoBytes = new byte[infoBytes.length + 4];
                for(int i=0; i<infoBytes.length; i++) {
                    xorInfoBytes[i] = (byte)(infoBytes[i] ^ randomKey);
                }
                xorInfoBytes[xorInfoBytes.length-4] = (byte)0xFE;
                xorInfoBytes[xorInfoBytes.length-3] = (byte)0xCA;
                xorInfoBytes[xorInfoBytes.length-2] = (byte)Math.floor((double)infoBytes.length / 256);
                xorInfoBytes[xorInfoBytes.length-1] = (byte)((double)infoBytes.length % 256);
                additionalPayload = xorInfoBytes;
            }
            else {
                additionalPayload = new byte[0];
            }
            // The CRC32 input is the username, the hashed password and the four random bytes
            // concatenated, so the proof changes with every challenge.
            payLoad = (mUserName + mPasswdMd5).getBytes();
            byte[] cycCheckObj = new byte[4 + payLoad.length];
            for (int i = 0; i < payLoad.length; i++) cycCheckObj[i] = payLoad[i];
            for (int i = 0; i < rn.length; i++) cycCheckObj[payLoad.length + i] = rn[i];
            CRC32 crc = new CRC32();
            crc.reset();
            crc.update(cycCheckObj);
            String crcLog = "";
            long crcValue = crc.getValue();
            crcLog += crcValue + ", ";
            // Holds four CRC bytes, then the username at one byte per char, then the cloud extra
            // if there is one.
            authData = new byte[4 + mUserName.length() + additionalPayload.length];
            // Writes the CRC big-endian by dividing by 256^3, 256^2, 256 and 1 and keeping each
            // remainder; 0x12345678 becomes 0x12, 0x34, 0x56, 0x78.
            for (int i = 0; i < rn.length; i++) {
                double c = Math.pow(256, 3 - i);
                int rs = (int) Math.floor(crcValue / c);
                authData[i] = (byte) (rs & 0xFF);
                crcValue %= c;
                crcLog += String.format("0x%02X ", rs);
            }
            _gateway.Log.d("CRC=" + crcLog);
            for (int i = 4; i < 4 + mUserName.length(); i++)
                authData[i] = (byte) mUserName.charAt(i - 4);
            int start_pos = 4 + mUserName.length();
            for (int i = 0; i < additionalPayload.length; i++, start_pos++)
                authData[start_pos] = additionalPayload[i];
            // The state changes before the reply goes out, so the gateway's answer is handled by
            // the WaitForResult branch.
            mAuthState = AuthState.WaitForResult;
            boolean needReply = false;
            _gateway.OID_GW_CTRL_AUTH.reply(authData, needReply);

        } else if (mAuthState == AuthState.WaitForResult) {
            // A reply-NG bit means rejection, which also raises the gateway's retry count; any
            // other flags count as success.
            if (Tools.chkFlag(ctrlFlags, CMD_FLAG_REPLY_NG)) {
                _gateway.Log.e("Auth Failed!!!");
                mAuthResult = AuthResult.Failed;
                _gateway.setAuthStatus(false);
                _gateway.addRetryCount("Auth failed");
            } else {
                _gateway.Log.i("Auth Successful");
                mAuthResult = AuthResult.Success;
                _gateway.setAuthStatus(true);
            }
            // The state returns to Init either way. After success isAuthSuccessful is true and the
            // initial state requests below are sent; after failure the next request restarts the
            // handshake.
            mAuthState = AuthState.Init;
            if (isAuthSuccessful()) {
                _gateway.Log.i("Get timezone");
                _gateway.OID_GW_INFO_TIMEZONE.get("", false);
                _gateway.Log.i("Get control rule v2");
                _gateway.OID_GW_CTRL_CONTROL_RULE_V2.get("", false);
                _gateway.Log.i("Get scenario");
                _gateway.OID_GW_CTRL_SCENARIO.get("", false);
                _gateway.Log.i("Get all node status");
                _gateway.OID_GW_INFO_NODE_STATUS.get("", false);
            }
        }
        return false;
    }
}
