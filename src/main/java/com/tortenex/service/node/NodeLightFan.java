/*
 * Models a combined light-and-fan device node: it turns short text codes reported by the device
 * into state values and builds the text commands sent back to it. Five info OIDs (fan, light,
 * dimming, color, timer) each parse an incoming buffer slice. They strip `#` and `$`, substitute a
 * default for empty data, and keep the previous value when the slice is an `ACK\r` echo. Five
 * control OIDs, each paired with one info OID, offer a fixed list of codes and send the chosen
 * code with a `$` prefix. The same `$`-prefixed form is used for saving and reloading scene data.
 * The nested enums hold the code strings that both sides share.
 */
package com.tortenex.service.node;

import android.text.TextUtils;

import com.tortenex.common.CircularBuffer;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CommandAction;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

import lombok.AllArgsConstructor;

/**
 * All OID fields are created by field initializers, which run after the superclass constructor and
 * before the constructor body below, so every OID exists by the time the constructor registers the
 * info OIDs.
 */
public class NodeLightFan extends NormalNode {
    /**
     * Factory hook: builds a fresh node bound to the creator's service, with the creator as its
     * parent gateway and `skey` as the node id.
     */
    @Override public Node createInstance(Gateway creator, String skey) { return new NodeLightFan(creator.getService(), creator, skey); }
    /**
     * No per-instance resources are held, so teardown has nothing to release.
     */
    @Override public void destroyInstance() { }

    @Override public int getIconResId() { return R.drawable.ehome_v2_icon_light_fan; }
    /**
     * The product id and raw product id return the same value, so no translation between the two
     * is applied for this device.
     */
    @Override public int getProductId() { return 0xDB; }
    @Override public int getRawProductId() { return 0xDB; }
    /**
     * The display name is resolved from the localized string resources through the service helper
     * on every call.
     */
    @Override public String getName() { return _service.helper.str.get(R.string.node_light_fan_name); }

    /**
     * Read-only fan state. The parser below normalises whatever the device reports into a FanState
     * key such as `F03`.
     */
    public OID  OID_DEV_INFO_FAN_STATE = OID.reg(this, "OID_DEV_INFO_FAN_STATE ", 0x201)
                        .setRequestDataLength(5)
                        .setLanguage("node_light_fan_fan_state", -1)
                        .setOptional(true, false)
                        .setGetParser(new OID.DataParser() {
                            @Override
                            public String parse(OID o, CircularBuffer b, int offset, int len) {
                                // Decodes the slice and removes every `#` and `$`, so a report
                                // like `#F05$` becomes `F05` before any comparison.
                                String v = _service.helper.bytes.toRealString(b, offset, len).replace("#", "").replace("$","");
                                // Empty data after stripping is treated as the stopped state
                                // rather than being stored as an empty value.
                                if(TextUtils.isEmpty(v)) {
                                    v = FanState.ForwardStop.toString(); // forward stop
                                }

                                // The comparison ignores case, so `b00` is folded into `F00` as
                                // well; FanState has no entry for `B00`, and this keeps the value
                                // inside the enum's key set.
                                if( v.compareToIgnoreCase("B00") == 0) { // reversal stop
                                    v = FanState.ForwardStop.toString();
                                }

                                // `ACK\r` is a command acknowledgement, not a state. Returning the
                                // existing value leaves the OID unchanged, so an ack never
                                // overwrites the last real reading.
                                if( v.compareToIgnoreCase("ACK\r") == 0 ) {
                                    Log.w("GOT ACK, should not got this value");
                                    return o.getValue();
                                }
                                // Any other string is stored as-is, including codes not in
                                // FanState, and the stored value is what the parser returns.
                                return o.setValue(v);
                            }
                        })
    ;

    /**
     * Read-only light state. Besides storing the value, its parser switches the dimming and color
     * controls on or off.
     */
    public OID  OID_DEV_INFO_LIGHT_STATE = OID.reg(this, "OID_DEV_INFO_LIGHT_STATE ", 0x202)
            .setRequestDataLength(5)
            .setLanguage("node_light_fan_light_state", -1)
            .setOptional(true, false)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID o, CircularBuffer b, int offset, int len) {
                    // Same stripping as the fan parser: every `#` and `$` is removed before
                    // matching.
                    String v = _service.helper.bytes.toRealString(b, offset, len).replace("#", "").replace("$","");
                    if(TextUtils.isEmpty(v)) {
                        v = LightState.Off.toString();
                    }
                    if( v.compareToIgnoreCase("ACK\r") == 0 ) {
                        Log.w("GOT ACK, should not got this value");
                        return o.getValue();
                    }

                    // if light off, disable other relative OIDs
                    if(v.compareToIgnoreCase(LightState.Off.toString()) == 0) {
                        // The two controls are declared further down. The parser reads those
                        // fields only when it runs, not while this field is initialised, so the
                        // forward reference is resolved by then.
                        OID_DEV_CTRL_DIMMING_STATE.setEnable(false);
                        OID_DEV_CTRL_COLOR.setEnable(false);
                    } else {
                        // Any value other than `LS0` re-enables both controls, including `LS1` and
                        // any unrecognised code.
                        OID_DEV_CTRL_DIMMING_STATE.setEnable(true);
                        OID_DEV_CTRL_COLOR.setEnable(true);
                    }

                    // The enable flags are changed before the value is stored, so the controls
                    // already reflect the new light state when it is stored.
                    return o.setValue(v);
                }
            })
    ;

    /**
     * Read-only brightness level, with a unit string from resources. Its request length is 6,
     * where the other info OIDs use 5.
     */
    public OID  OID_DEV_INFO_DIMMING_STATE = OID.reg(this, "OID_DEV_INFO_DIMMING_STATE ", 0x203)
            .setRequestDataLength(6)
            .setLanguage("node_light_fan_dimming_state", R.string.node_light_fan_dimming_unit)
            .setOptional(true, false)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID o, CircularBuffer b, int offset, int len) {
                    // Strips framing characters. A carriage return is not stripped, which is why
                    // the single-digit forms below are matched with `\r` included.
                    String v = _service.helper.bytes.toRealString(b, offset, len).replace("#", "").replace("$","");
                    if (TextUtils.isEmpty(v)) {
                        // Empty data falls back to the lowest listed level, `DM01`.
                        v = "DM01";
                    }

                    // single-digit levels ending in a carriage return are mapped to their two-digit keys
                    if (v.compareToIgnoreCase("DM1\r") == 0) {
                        // Example: a report of `#DM1\r` strips to `DM1\r`, matches here and is
                        // stored as `DM01`, the same key the dimming control offers.
                        v = "DM01";
                    }
                    if (v.compareToIgnoreCase("DM3\r") == 0) {
                        v = "DM03";
                    }
                    if (v.compareToIgnoreCase("DM5\r") == 0) {
                        v = "DM05";
                    }
                    if (v.compareToIgnoreCase("DM7\r") == 0) {
                        v = "DM07";
                    }
                    if (v.compareToIgnoreCase("DM9\r") == 0) {
                        v = "DM09";
                    }
                    // The ack check comes after the level rewrites. Because `ACK\r` matches none
                    // of them, the order makes no difference to the outcome.
                    if( v.compareToIgnoreCase("ACK\r") == 0 ) {
                        Log.w("GOT ACK, should not got this value");
                        return o.getValue();
                    }

                    // Two-digit levels such as `DM27` reach this point untouched and are stored as
                    // reported.
                    return o.setValue(v);
                }
            })
    ;

    /**
     * Read-only color state. Reported codes are normalised so they stay within the five colors the
     * color control offers.
     */
    public OID  OID_DEV_INFO_COLOR_STATE = OID.reg(this, "OID_DEV_INFO_COLOR_STATE ", 0x204)
            .setRequestDataLength(5)
            .setLanguage("node_light_fan_color_state", -1)
            .setOptional(true, false)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID o, CircularBuffer b, int offset, int len) {
                    // Strips `#` and `$`. A trailing `\r` is not removed, so the `CL6`..`CL8`
                    // checks below match only when the report carries no carriage return.
                    String v = _service.helper.bytes.toRealString(b, offset, len).replace("#", "").replace("$","");
                    if(TextUtils.isEmpty(v)) {
                        // Empty data falls back to `CL1`.
                        v = ColorState.Color1.toString();
                    }

                    if( v.compareToIgnoreCase("ACK\r") == 0 ) {
                        Log.w("GOT ACK, should not got this value");
                        return o.getValue();
                    }

                    // CL6, CL7 and CL8 are mapped onto the selectable colors
                    if(v.compareToIgnoreCase("CL6") == 0) {
                        v = "CL4";
                    }
                    if(v.compareToIgnoreCase("CL7") == 0) {
                        v = "CL3";
                    }
                    if(v.compareToIgnoreCase("CL8") == 0) {
                        v = "CL2";
                    }
                    // `CL1`..`CL5`, and any unmatched string, are stored unchanged.
                    return o.setValue(v);
                }
            })
    ;

    /**
     * Read-only timer state, parsed with the same strip, default and ack rules as the other info
     * OIDs.
     */
    public OID  OID_DEV_INFO_TIME_STATE = OID.reg(this, "OID_DEV_INFO_TIME_STATE ", 0x205)
            .setRequestDataLength(5)
            .setLanguage("node_light_fan_time_state", -1)
            .setOptional(true, false)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID o, CircularBuffer b, int offset, int len) {
                    String v = _service.helper.bytes.toRealString(b, offset, len).replace("#", "").replace("$","");
                    if(TextUtils.isEmpty(v)) {
                        // Empty data falls back to `T00`.
                        v = TimeState.Time1.toString();
                    }

                    if( v.compareToIgnoreCase("ACK\r") == 0 ) {
                        Log.w("GOT ACK, should not got this value");
                        return o.getValue();
                    }

                    // No remapping is done for timer codes, so any non-ack string, known or not,
                    // is stored directly.
                    return o.setValue(v);
                }
            })
    ;

    //////////////////////////////////////////////////////////////////////////////////////////////////
    public OID  OID_DEV_CTRL_FAN_SPEED = OID.reg(this, "OID_DEV_CTRL_FAN_SPEED", 0x301)
                    .setCommand(true, OID_DEV_INFO_FAN_STATE, new CommandAction[]{
                        new CommandAction(R.string.node_light_fan_fan_state_f00, FanState.ForwardStop.toString()),
                        new CommandAction(R.string.node_light_fan_fan_state_f01, FanState.ForwardSpeed_1.toString()),
                        new CommandAction(R.string.node_light_fan_fan_state_f02, FanState.ForwardSpeed_2.toString()),
                        new CommandAction(R.string.node_light_fan_fan_state_f03, FanState.ForwardSpeed_3.toString()),
                        new CommandAction(R.string.node_light_fan_fan_state_f04, FanState.ForwardSpeed_4.toString()),
                        new CommandAction(R.string.node_light_fan_fan_state_f05, FanState.ForwardSpeed_5.toString()),

                        new CommandAction(R.string.node_light_fan_fan_state_b01, FanState.ReversalSpeed_1.toString()),
                        new CommandAction(R.string.node_light_fan_fan_state_b02, FanState.ReversalSpeed_2.toString()),
                        new CommandAction(R.string.node_light_fan_fan_state_b03, FanState.ReversalSpeed_3.toString()),
                        new CommandAction(R.string.node_light_fan_fan_state_b04, FanState.ReversalSpeed_4.toString()),
                        new CommandAction(R.string.node_light_fan_fan_state_b05, FanState.ReversalSpeed_5.toString()),
                    })
                    .setSetProvider(new OID.DataProvider() {
                        // Builds the outgoing command by prefixing the chosen code with `$`.
                        // Example: selecting ForwardSpeed_2 gives value `F03`, sent as the bytes
                        // of `$F03` (4 bytes). String.getBytes() uses the platform default
                        // charset, which for these ASCII codes gives one byte per character.
                        @Override
                        public byte[] get(OID o, String value) {
                            return ("$" + value).getBytes();
                        }
                    }).setToControllable(0, new OID.RuleProvider() {
                        @Override
                        public byte[] getSavePayload(OID o, String value) {
                            // The saved payload has the same `$`-prefixed form as the live
                            // command, so a stored scene replays exactly what a manual command
                            // would send.
                            return ("$" + value).getBytes();
                        }

                        @Override
                        public String parseFromFilePayload(OID o, byte[] value) {
                            // Reverses getSavePayload: `$F03` becomes `F03`. Any `#` is removed
                            // too, so both framing characters are dropped on reload.
                            return new String(value).replace("#", "").replace("$", "");
                        }
                    })
                    .setSceneItem(true)
                    .setCmdWaitAfterMSec(3000)
    ;

    /**
     * Light on/off control, offering only `LS0` and `LS1`. Unlike the fan control it sets no
     * post-command wait.
     */
    public OID  OID_DEV_CTRL_LIGHT_STATE = OID.reg(this, "OID_DEV_CTRL_LIGHT_STATE", 0x302)
                    .setCommand(true, OID_DEV_INFO_LIGHT_STATE, new CommandAction[]{
                            new CommandAction(R.string.node_light_fan_light_state_ls0, LightState.Off.toString()),
                            new CommandAction(R.string.node_light_fan_light_state_ls1, LightState.On.toString()),
                    })
                    .setSetProvider(new OID.DataProvider() {
                        @Override
                        public byte[] get(OID o, String value) {
                            // `LS1` is sent as `$LS1`. The resulting light report then drives the
                            // enable flags on the dimming and color controls.
                            return ("$" + value).getBytes();
                        }
                    }).setToControllable(0, new OID.RuleProvider() {
                        @Override
                        public byte[] getSavePayload(OID o, String value) {
                            return ("$" + value).getBytes();
                        }

                        @Override
                        public String parseFromFilePayload(OID o, byte[] value) {
                            // Strips framing characters so a saved `$LS0` reloads as `LS0`.
                            return new String(value).replace("#", "").replace("$", "");
                        }
                    })
                    .setSceneItem(true)
    ;

    /**
     * Brightness control offering the 32 odd levels `DM01` to `DM63`. The light parser disables it
     * while the light reports off.
     */
    public OID  OID_DEV_CTRL_DIMMING_STATE = OID.reg(this, "OID_DEV_CTRL_DIMMING_STATE", 0x303)
                        .setCommand(true, OID_DEV_INFO_DIMMING_STATE, new CommandAction[]{
                            new CommandAction(R.string.node_light_fan_dimming_state_dm01, "DM01"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm03, "DM03"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm05, "DM05"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm07, "DM07"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm09, "DM09"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm11, "DM11"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm13, "DM13"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm15, "DM15"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm17, "DM17"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm19, "DM19"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm21, "DM21"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm23, "DM23"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm25, "DM25"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm27, "DM27"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm29, "DM29"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm31, "DM31"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm33, "DM33"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm35, "DM35"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm37, "DM37"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm39, "DM39"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm41, "DM41"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm43, "DM43"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm45, "DM45"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm47, "DM47"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm49, "DM49"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm51, "DM51"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm53, "DM53"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm55, "DM55"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm57, "DM57"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm59, "DM59"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm61, "DM61"),
                            new CommandAction(R.string.node_light_fan_dimming_state_dm63, "DM63"),
                        })
                        .setSetProvider(new OID.DataProvider() {
                            @Override
                            public byte[] get(OID o, String value) {
                                // Example: `DM27` is sent as `$DM27`, 5 bytes.
                                return ("$" + value).getBytes();
                            }
                        }).setToControllable(0, new OID.RuleProvider() {
                            @Override
                            public byte[] getSavePayload(OID o, String value) {
                                return ("$" + value).getBytes();
                            }

                            @Override
                            public String parseFromFilePayload(OID o, byte[] payload) {
                                // A saved `$DM09` reloads as `DM09`, which matches one of the
                                // listed actions.
                                return new String(payload).replace("#", "").replace("$","");
                            }
                    })
                    .setSceneItem(true)
    ;

    /**
     * Color control offering only `CL1`..`CL5`. `CL6`..`CL8` exist in ColorState but are never
     * offered here. Like dimming, the light parser disables it while the light is off.
     */
    public OID  OID_DEV_CTRL_COLOR = OID.reg(this, "OID_DEV_CTRL_COLOR", 0x304)
            .setCommand(true, OID_DEV_INFO_COLOR_STATE, new CommandAction[]{
                    new CommandAction(R.string.node_light_fan_color_state_cl1, ColorState.Color1.toString()),
                    new CommandAction(R.string.node_light_fan_color_state_cl2, ColorState.Color2.toString()),
                    new CommandAction(R.string.node_light_fan_color_state_cl3, ColorState.Color3.toString()),
                    new CommandAction(R.string.node_light_fan_color_state_cl4, ColorState.Color4.toString()),
                    new CommandAction(R.string.node_light_fan_color_state_cl5, ColorState.Color5.toString()),
            })
            .setSetProvider(new OID.DataProvider() {
                @Override
                public byte[] get(OID o, String value) {
                    // Example: Color3 is sent as `$CL3`.
                    return ("$" + value).getBytes();
                }
            }).setToControllable(0, new OID.RuleProvider() {
                @Override
                public byte[] getSavePayload(OID o, String value) {
                    return ("$" + value).getBytes();
                }

                @Override
                public String parseFromFilePayload(OID o, byte[] payload) {
                    // Strips `#` and `$` from the stored payload to recover the bare color code.
                    return new String(payload).replace("#", "").replace("$","");
                }
            })
            .setSceneItem(true)
    ;

    /**
     * Timer control offering the ten codes `T00`..`T09`. It is the only control that calls
     * setOptional(false, false), while every info OID uses (true, false).
     */
    public OID  OID_DEV_CTRL_TIME_STATE = OID.reg(this, "OID_DEV_CTRL_TIME_STATE", 0x305)
            .setCommand(true, OID_DEV_INFO_TIME_STATE, new CommandAction[]{
                    new CommandAction(R.string.node_light_fan_time_state_tm0, TimeState.Time1.toString()),
                    new CommandAction(R.string.node_light_fan_time_state_tm1, TimeState.Time2.toString()),
                    new CommandAction(R.string.node_light_fan_time_state_tm2, TimeState.Time3.toString()),
                    new CommandAction(R.string.node_light_fan_time_state_tm3, TimeState.Time4.toString()),
                    new CommandAction(R.string.node_light_fan_time_state_tm4, TimeState.Time5.toString()),
                    new CommandAction(R.string.node_light_fan_time_state_tm5, TimeState.Time6.toString()),
                    new CommandAction(R.string.node_light_fan_time_state_tm6, TimeState.Time7.toString()),
                    new CommandAction(R.string.node_light_fan_time_state_tm7, TimeState.Time8.toString()),
                    new CommandAction(R.string.node_light_fan_time_state_tm8, TimeState.Time9.toString()),
                    new CommandAction(R.string.node_light_fan_time_state_tm9, TimeState.Time10.toString()),
            })
            .setSetProvider(new OID.DataProvider() {
                @Override
                public byte[] get(OID o, String value) {
                    // Example: Time5 is sent as `$T04`. The enum constant numbers run one ahead of
                    // the code digits.
                    return ("$" + value).getBytes();
                }
            }).setToControllable(0, new OID.RuleProvider() {
                @Override
                public byte[] getSavePayload(OID o, String value) {
                    return ("$" + value).getBytes();
                }

                @Override
                public String parseFromFilePayload(OID o, byte[] payload) {
                    // A saved `$T04` reloads as `T04`.
                    return new String(payload).replace("#", "").replace("$","");
                }
            })
            .setOptional(false, false)
            .setSceneItem(true)
    ;

    //////////////////////////////////////////////////////////////////////////////////////////////////
    @AllArgsConstructor
    public enum FanState {
        ForwardStop("F00"),
        ForwardSpeed_1("F01"),
        ForwardSpeed_2("F03"),
        ForwardSpeed_3("F05"),
        ForwardSpeed_4("F07"),
        ForwardSpeed_5("F08"),
        ReversalSpeed_1("B01"),
        ReversalSpeed_2("B03"),
        ReversalSpeed_3("B05"),
        ReversalSpeed_4("B07"),
        ReversalSpeed_5("B08");

        /**
         * Public and mutable. Assigning to it changes what toString() returns everywhere,
         * including the command values built from it.
         */
        public String key;
        /**
         * Linear scan with case-sensitive compareTo, unlike the case-insensitive matching in the
         * parsers. An unknown code falls back to ForwardStop, and a null argument throws
         * NullPointerException from compareTo.
         */
        public static FanState findByKey(String _in) {
            for(FanState s : values())
                if(s.key.compareTo(_in) == 0)
                    return s;
            // Fallback for unmatched input, e.g. `f01` in lower case or `B00`.
            return ForwardStop;
        }

        /**
         * Overridden to return the wire code rather than the constant name, which is why
         * `FanState.X.toString()` is used as the command and default value throughout the node.
         */
        public String toString() {
            return this.key;
        }
    }

    @AllArgsConstructor
    public enum LightState {
        /**
         * `LS0` is also the key the light parser compares against to disable the dimming and color
         * controls.
         */
        Off("LS0"),
        On("LS1");

        public String key;
        /**
         * Exact match only; any unknown code resolves to Off.
         */
        public static LightState findByKey(String _in) {
            for(LightState s : values())
                if(s.key.compareTo(_in) == 0)
                    return s;
            return Off;
        }

        public String toString() {
            return this.key;
        }
    }

    @AllArgsConstructor
    public enum  ColorState {
        /**
         * Eight keys are defined, but the color parser rewrites `CL6`..`CL8` before storing.
         */
        Color1("CL1"),
        Color2("CL2"),
        Color3("CL3"),
        Color4("CL4"),
        Color5("CL5"),
        Color6("CL6"),
        Color7("CL7"),
        Color8("CL8");

        public String key;
        /**
         * Case-sensitive lookup; unmatched codes resolve to Color1.
         */
        public static ColorState findByKey(String _in) {
            for(ColorState s : values())
                if(s.key.compareTo(_in) == 0)
                    return s;
            return Color1;
        }

        /**
         * Returns the wire code so the constants can be passed straight into command actions and
         * defaults.
         */
        public String toString() { return this.key; }
    }

    @AllArgsConstructor
    public enum  TimeState {
        /**
         * Constant numbering starts at 1 while the codes start at `T00`, so TimeN maps to code
         * `T0(N-1)`.
         */
        Time1("T00"),
        Time2("T01"),
        Time3("T02"),
        Time4("T03"),
        Time5("T04"),
        Time6("T05"),
        Time7("T06"),
        Time8("T07"),
        Time9("T08"),
        Time10("T09");

        public String key;
        /**
         * Exact-match scan; an unknown code resolves to Time1 (`T00`).
         */
        public static TimeState findByKey(String _in) {
            for(TimeState s : values())
                if(s.key.compareTo(_in) == 0)
                    return s;
            return Time1;
        }

        public String toString() { return this.key; }
    }

    /**
     * The superclass constructor runs first, then the field initializers that create the OIDs,
     * then this body.
     */
    public NodeLightFan(CoreService owner, Gateway parent, String node_id) {
        super(owner, parent, node_id);

        // Only the five info OIDs are registered as sensor data. The control OIDs are reached
        // through the info OID each one was paired with in setCommand.
        addSensorDataOID(OID_DEV_INFO_FAN_STATE); // fan state
        addSensorDataOID(OID_DEV_INFO_LIGHT_STATE);
        addSensorDataOID(OID_DEV_INFO_DIMMING_STATE);
        addSensorDataOID(OID_DEV_INFO_COLOR_STATE);
        addSensorDataOID(OID_DEV_INFO_TIME_STATE);
    }
}
