/*
 * Models a node with three inputs, each a two-byte count turned into a float with a base and a
 * ratio. Each input's parser computes base + count × ratio, and its rule provider does the reverse
 * when saving a value and the same sum when reading a stored payload. The mode OID is requested on
 * the first auto-send, and its reply sets the shared base and ratio, copies the mode into
 * OID_DEV_INFO_MODE, and rescales and relabels the inputs. _specBase picks whether the inputs use
 * their own fixed scales or the shared mode scale.
 */
package com.tortenex.service.node;

import com.tortenex.common.CircularBuffer;
import com.tortenex.common.Helper;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CommandAction;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

public class NodeAI extends NormalNode {
    /**
     * When true, each input converts with its own base, ratio and unit key (the numbered fields
     * below); when false, all three use the shared _valueBase and _valueRatio set by the mode
     * parser.
     */
    private boolean			_specBase = true;
    /**
     * Shared offset and step per count, rewritten by the mode parser on each mode reply; they hold
     * 0 and 1.0 until the first reply.
     */
    private float			_valueBase = 0;
    private float			_valueRatio = 1.0f;
    /**
     * Guards the one-time requests in parseAutoSend; it is set true before they are sent, so they
     * go out once per instance.
     */
    private boolean			_unitInitialize = false;

    /**
     * Fixed scale for input 1: a count of 1024 gives 0 + 1024 × 7/2048 = 3.5.
     */
    private float			_valueBase1 = 0.0f, _valueRatio1 = 7 / 2048.0f;
    private int				_valueUnitKey1 = R.string.node_ai_unit_ph;
    private float			_valueBase2 = 0.0f, _valueRatio2 = 5 / 512.0f;
    private int				_valueUnitKey2 = R.string.node_ai_unit_mgl;
    /**
     * Inputs 2 and 3 scale the same way: a count of 512 on input 2 gives 5.0, and a count of 4096
     * on input 3 gives 50.0.
     */
    private float			_valueBase3 = 0.0f, _valueRatio3 = 50 / 4096.0f;
    private int				_valueUnitKey3 = R.string.node_ai_unit_temp;

    public OID				OID_DEV_INFO_MODE		= OID.reg(this, "OID_DEV_INFO_MODE", 							-1)	.setLanguage("node_ai_mode", -1);
    /**
     * Combines the high and low byte as count = hi × 256 + lo. The scale is read at parse time, so
     * a mode change takes effect on the next reading with no re-registration.
     */
    public OID				OID_DEV_INFO_INPUT_1	= OID.reg(this, "OID_DEV_INFO_INPUT_1", 				0x0201)	.setGetParser(new OID.DataParser() { public String parse(OID _this, CircularBuffer b, int o, int length) { float vb = _specBase ? _valueBase1 : _valueBase, vr = _specBase ? _valueRatio1 : _valueRatio; return _this.setValue(vb + (b.getInt(o) * 256 + b.getInt(o + 1)) * vr); }})	.setRequestDataLength(2)	.setLanguage("node_ai_1", -1)				.setOptional(true, true)	.setRange(0, 5000)			.setToControllable(false, 2, 2, 0, new OID.RuleProvider() {
        // [Mode1] 4096 ~ 5V
        // [Mode2] 4096 ~ 1V
        // [Mode3] 4096 ~ 20mA
        // [Mode4] 4096 ~ 20mA
        // [Mode1] Formula: Reading x (5.000 / 4096)
        @Override public byte[] getSavePayload			(OID _this, String s)											{ float vb = _specBase ? _valueBase1 : _valueBase, vr = _specBase ? _valueRatio1 : _valueRatio; int i = (int) ((Float.parseFloat(s) - vb) / vr); return	new byte[]	{ (byte) (i / 256), (byte) (i % 256) }; }
        // Uses the scale in force now, not the one in force when the payload was stored.
        @Override public String parseFromFilePayload	(OID _this, byte[] b)											{ Helper h = NodeAI.this.helper; float vb = _specBase ? _valueBase1 : _valueBase, vr = _specBase ? _valueRatio1 : _valueRatio; return String.valueOf(vb + (h.bytes.toInt(b[0]) * 256 + h.bytes.toInt(b[1])) * vr); } } );
    /**
     * Inputs 2 and 3 repeat input 1's layout and differ only in address, scale fields, language
     * key and controllable arguments.
     */
    public OID				OID_DEV_INFO_INPUT_2	= OID.reg(this, "OID_DEV_INFO_INPUT_2", 				0x0202)	.setGetParser(new OID.DataParser() { public String parse(OID _this, CircularBuffer b, int o, int length) { float vb = _specBase ? _valueBase2 : _valueBase, vr = _specBase ? _valueRatio2 : _valueRatio; return _this.setValue(vb + (b.getInt(o) * 256 + b.getInt(o + 1)) * vr); }})	.setRequestDataLength(2)	.setLanguage("node_ai_2", -1)				.setOptional(true, true)	.setRange(0, 5000)			.setToControllable(false, 2, 4, 0, new OID.RuleProvider() {
        @Override public byte[] getSavePayload			(OID _this, String s)											{ float vb = _specBase ? _valueBase2 : _valueBase, vr = _specBase ? _valueRatio2 : _valueRatio; int i = (int) ((Float.parseFloat(s) - vb) / vr); return	new byte[]	{ (byte) (i / 256), (byte) (i % 256) }; }
        @Override public String parseFromFilePayload	(OID _this, byte[] b)											{ Helper h = NodeAI.this.helper; float vb = _specBase ? _valueBase2 : _valueBase, vr = _specBase ? _valueRatio2 : _valueRatio; return String.valueOf(vb + (h.bytes.toInt(b[0]) * 256 + h.bytes.toInt(b[1])) * vr); } } );
    public OID				OID_DEV_INFO_INPUT_3	= OID.reg(this, "OID_DEV_INFO_INPUT_3", 				0x0203) .setGetParser(new OID.DataParser() { public String parse(OID _this, CircularBuffer b, int o, int length) { float vb = _specBase ? _valueBase3 : _valueBase, vr = _specBase ? _valueRatio3 : _valueRatio; return _this.setValue(vb + (b.getInt(o) * 256 + b.getInt(o + 1)) * vr); }}).setRequestDataLength(2)	.setLanguage("node_ai_3", -1)				.setOptional(true, true)	.setRange(0, 5000)			.setToControllable(false, 2, 6, 0, new OID.RuleProvider() {
        @Override public byte[] getSavePayload			(OID _this, String s)											{ float vb = _specBase ? _valueBase3 : _valueBase, vr = _specBase ? _valueRatio3 : _valueRatio; int i = (int) ((Float.parseFloat(s) - vb) / vr); return	new byte[]	{ (byte) (i / 256), (byte) (i % 256) }; }
        @Override public String parseFromFilePayload	(OID _this, byte[] b)											{ Helper h = NodeAI.this.helper; float vb = _specBase ? _valueBase3 : _valueBase, vr = _specBase ? _valueRatio3 : _valueRatio; return String.valueOf(vb + (h.bytes.toInt(b[0]) * 256 + h.bytes.toInt(b[1])) * vr); } } );

    /**
     * A set sends the chosen mode as one byte through Byte.parseByte, so "3" becomes {3} and
     * non-numeric text throws NumberFormatException.
     */
    public OID				OID_DEV_CTRL_MODE		= OID.reg(this, "OID_DEV_CTRL_MODE", 					0x0301) .setGetProvider(OID.DataProvider_Empty).setSetProvider(new OID.DataProvider() { @Override public byte[] get(OID _this, String s) { return new byte[] { Byte.parseByte(s) }; }}).setGetParser(new OID.DataParser() { public String parse(OID _this, CircularBuffer b, int o, int length) {
                // b0 and r0 keep the scale from before this reply, which is needed to undo the old
                // scaling of the inputs' current values.
                int v = b.getInt(o), u = 0; float b0 = _valueBase, r0 = _valueRatio;
                switch (v) {
                    // Each mode sets a base and a ratio spanning from the base to the mode's
                    // full-scale value over 4096 counts; mode 4 gives base 4 and ratio 16/4096, so
                    // a count of 0 reads 4 and a count of 4096 reads 20.
                    case 3: _valueBase = 0.0f; _valueRatio = (20.0f - _valueBase) / 4096.0f; u = R.string.node_ai_unit_3; break;
                    case 4: _valueBase = 4.0f; _valueRatio = (20.0f - _valueBase) / 4096.0f; u = R.string.node_ai_unit_4; break;
                    case 2: _valueBase = 0.0f; _valueRatio = ( 1.0f - _valueBase) / 4096.0f; u = R.string.node_ai_unit_2; break;
                    case 1: _valueBase = 0.0f; _valueRatio = ( 5.0f - _valueBase) / 4096.0f; u = R.string.node_ai_unit_1; break;
                    // Any byte outside 1 to 4 is treated as mode 0 (full scale 10 over 4096
                    // counts), and v is forced to 0 as well.
                    default: v = 0; _valueBase = 0.0f; _valueRatio = (10.0f - _valueBase) / 4096.0f; u = R.string.node_ai_unit_0; break;
                }
                // Takes the mode after defaulting, so an unknown byte shows as 0.
                OID_DEV_INFO_MODE.setValue(v);
                // Each input's current value is already scaled: with the per-input scales it
                // stays, otherwise it is carried from the previous mode's base and ratio (b0, r0)
                // to the new ones. Each gets its unit label; the mode's unit u is used only when
                // _specBase is off.
                if(_specBase) { float real = OID_DEV_INFO_INPUT_1.getFloat(); OID_DEV_INFO_INPUT_1.setValue(real); OID_DEV_INFO_INPUT_1.setLanguage("node_ai_1", _valueUnitKey1); } else {float real = _valueBase  + (OID_DEV_INFO_INPUT_1.getFloat() - b0) / r0 * _valueRatio;  OID_DEV_INFO_INPUT_1.setValue(real); OID_DEV_INFO_INPUT_1.setLanguage("node_ai_1", u         ); }
                if(_specBase) { float real = OID_DEV_INFO_INPUT_2.getFloat(); OID_DEV_INFO_INPUT_2.setValue(real); OID_DEV_INFO_INPUT_2.setLanguage("node_ai_2", _valueUnitKey2); } else {float real = _valueBase  + (OID_DEV_INFO_INPUT_2.getFloat() - b0) / r0 * _valueRatio;  OID_DEV_INFO_INPUT_2.setValue(real); OID_DEV_INFO_INPUT_2.setLanguage("node_ai_2", u         ); }
                if(_specBase) { float real = OID_DEV_INFO_INPUT_3.getFloat(); OID_DEV_INFO_INPUT_3.setValue(real); OID_DEV_INFO_INPUT_3.setLanguage("node_ai_3", _valueUnitKey3); } else {float real = _valueBase  + (OID_DEV_INFO_INPUT_3.getFloat() - b0) / r0 * _valueRatio;  OID_DEV_INFO_INPUT_3.setValue(real); OID_DEV_INFO_INPUT_3.setLanguage("node_ai_3", u         ); }
                // Stores the same defaulted mode on the control OID itself.
                return _this.setValue(v); }})
            .setCommand(true, OID_DEV_INFO_MODE, new CommandAction[] {
                    new CommandAction(R.string.node_ai_mode_0, "0"),
                    new CommandAction(R.string.node_ai_mode_1, "1"),
                    new CommandAction(R.string.node_ai_mode_2, "2"),
                    new CommandAction(R.string.node_ai_mode_3, "3"),
                    new CommandAction(R.string.node_ai_mode_4, "4") });

    /**
     * The inputs start at "0" so they hold a value before any reading, because the mode parser
     * reads them back with getFloat when rescaling; all three are then registered as sensor data.
     */
    public NodeAI(CoreService service, Gateway parent, String id) { super(service, parent, id);
        OID_DEV_INFO_INPUT_1.setValue("0");
        OID_DEV_INFO_INPUT_2.setValue("0");
        OID_DEV_INFO_INPUT_3.setValue("0");

        addSensorDataOID(OID_DEV_INFO_INPUT_1);
        addSensorDataOID(OID_DEV_INFO_INPUT_2);
        addSensorDataOID(OID_DEV_INFO_INPUT_3); }

    @Override public String getName()                               { return  _service.helper.str.get(R.string.node_ai); }
    @Override public int getIconResId()                             { return R.drawable.ehome_v2_icon_ai; }
    @Override public void destroyInstance()                         {}
    @Override public Node createInstance(Gateway p, String id)		{ return new NodeAI(p.getService(), p, id); }
    /**
     * The product id and the raw id are both 0x88, with no flag bits added.
     */
    @Override public int getProductId()                             { return 0x88; }
    @Override public int getRawProductId()                          { return 0x88; }

    /**
     * Runs the base parser first and returns its result unchanged; the one-time requests only add
     * side effects.
     */
    @Override public String parseAutoSend(OID _this, CircularBuffer b, int o, int length) {
        String r = super.parseAutoSend(_this, b, o, length);
        // On the first auto-send, query the mode and set the report interval once
        if(!_unitInitialize) { _unitInitialize = true; OID_DEV_CTRL_MODE.get("", false); OID_BASIC_INFO_TIME_INTERVAL.set("5", false); }
        return r; }
}
