/*
 * Models a power meter plug node: each OID field registers one protocol property on the node, with
 * a parser that turns raw reply bytes into a value. The constructor marks the seven info OIDs,
 * from power state to temperature, as sensor data. Control OIDs switch power, reset the energy
 * counter and request the on-device schedule. The schedule reply arrives in chunks that the
 * OID_DEV_CTRL_SCHEDULE parser collects in tmpTimeDataList. On the last chunk it pairs those
 * entries into time ranges on the seven per-day Schedule objects from getScheduleList, and
 * loadingSchedule stays true until then.
 */
package com.tortenex.service.node;

import com.tortenex.common.CircularBuffer;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.Tools;
import com.tortenex.service.CoreService;
import com.tortenex.service.Schedule;
import com.tortenex.service.node.property.OID;

import java.util.ArrayList;

public class NodeMeter extends NormalNode {

	public NodeMeter(CoreService s, Gateway gw, String addr) {
		super(s, gw, addr);

		addSensorDataOID(OID_DEV_INFO_POWER_STATE);
		addSensorDataOID(OID_DEV_INFO_POWER_VOLTAGE);
		addSensorDataOID(OID_DEV_INFO_POWER_CURRENT);
		addSensorDataOID(OID_DEV_INFO_POWER_FACTOR);
		addSensorDataOID(OID_DEV_INFO_POWER);
		addSensorDataOID(OID_DEV_INFO_ACCU_ENERGY);
		addSensorDataOID(OID_DEV_INFO_TEMPERATURE);
		
		// Seven Schedule objects, indexed 0 to 6; the schedule parser picks one by clearing bit
		// 0x80 from an entry's week byte, so this count bounds the usable week values. The
		// constructor body runs after every field initializer, so scheduleList, declared last in
		// the class, already exists here.
		for (int i=0; i<7; i++) {
			scheduleList.add(new Schedule(i));
		}
	}

	@Override
	public void destroyInstance() {
		// Each schedule is told to release itself before the list is dropped; afterwards
		// scheduleList is null, so getScheduleList returns null and clearSchedule or the schedule
		// parser must not run again on this node.
		for (Schedule s : scheduleList) {
			s.onDestroy();
		}
		scheduleList.clear();
		scheduleList = null;
		if (tmpTimeDataList != null) {
			tmpTimeDataList.clear();
			tmpTimeDataList = null;
		}
	}

	public int getIconResId() {
		return R.drawable.ehome_v2_icon_power_plug;
	}
	
	/**
	 * The product id and the raw product id are the same value for this node.
	 */
	public int getProductId() {
		return 0x0095;
	}
	
	public int getRawProductId() {
		return 0x0095;
	}

	public String getName() {
		return _service.helper.str.get(R.string.node_meter_name);
	}
	
	@Override
	public Node createInstance(Gateway gw, String addr) {
		return new NodeMeter(gw.getService(), gw, addr);
	}

	/**
	 * A single byte taken as-is, the on/off state that OID_DEV_CTRL_POWER is linked to.
	 */
	public OID OID_DEV_INFO_POWER_STATE = OID.reg(this, "OID_DEV_INFO_POWER_STATE", 0x0201)
										.setRequestDataLength(1)
										.setLanguage("node_meter_power_state", -1)
										.setOptional(true, true)
										.setGetParser(new OID.DataParser() {
											public String parse(OID oid, CircularBuffer data, int index, int length) {
												return oid.setValue(data.getInt(index));
									}
			});
	public OID OID_DEV_INFO_POWER_VOLTAGE = OID.reg(this, "OID_DEV_INFO_POWER_VOLTAGE", 0x0202)
										.setRequestDataLength(2)
										.setLanguage("node_meter_voltage", R.string.node_meter_voltage_unit)
										.setOptional(true, true)
										.setRange(0, 250)
										.setGetParser(new OID.DataParser() {
											public String parse(OID oid, CircularBuffer data, int index, int length) {
												// Whole volts are in the first byte and hundredths
												// in the second: bytes 230 and 45 give 230 + 45 *
												// 0.01 = 230.45.
												return oid.setValue(data.getInt(index) + (float)data.getInt(index + 1) * 0.01f);
									}
									})
									.setToControllable(0, new OID.RuleProvider() {
										// The saved rule keeps only the whole part, as one byte
										// followed by a zero fraction byte, and reading it back
										// uses just the first byte; "230" saves as {(byte)230, 0}.
										public byte[] getSavePayload(OID oid, String payload) {
											return new byte[] {(byte)Integer.parseInt(payload), 0};
										}
										public String parseFromFilePayload(OID oid, byte[] payload) {
											return String.valueOf(helper.bytes.toInt(payload[0]));
										}
			});
	public OID OID_DEV_INFO_POWER_CURRENT = OID.reg(this, "OID_DEV_INFO_POWER_CURRENT", 0x0203)
										.setRequestDataLength(2)
										.setLanguage("node_meter_current", R.string.node_meter_current_unit)
										.setOptional(true, true)
										.setRange(0, 30)
										.setGetParser(new OID.DataParser() {
											public String parse(OID oid, CircularBuffer data, int index, int length) {
												// This uses the same whole-plus-hundredths layout as
												// the voltage: bytes 2 and 5 give 2.05.
												return oid.setValue(data.getInt(index) + (float)data.getInt(index + 1) * 0.01f);
									}
									})
									.setToControllable(0, new OID.RuleProvider() {
										// This is the same single whole-number byte rule as the
										// voltage.
										public byte[] getSavePayload(OID oid, String payload) {
											return new byte[] {(byte)Integer.parseInt(payload), 0};
										}
										public String parseFromFilePayload(OID oid, byte[] payload) {
											return String.valueOf(helper.bytes.toInt(payload[0]));
										}
			});
	public OID OID_DEV_INFO_POWER_FACTOR = OID.reg(this, "OID_DEV_INFO_POWER_FACTOR", 0x0204)
										.setRequestDataLength(2)
										.setLanguage("node_meter_power_factor", -1)
										.setOptional(true, false)
										.setGetParser(new OID.DataParser() {
											public String parse(OID oid, CircularBuffer data, int index, int length) {
												return oid.setValue(data.getInt(index) + (float)data.getInt(index + 1) * 0.01f);
									}
			});
	public OID OID_DEV_INFO_POWER = OID.reg(this, "OID_DEV_INFO_POWER", 0x0205)
										.setRequestDataLength(2)
										.setLanguage("node_meter_power", R.string.node_meter_power_unit)
										.setOptional(true, true)
										.setGetParser(new OID.DataParser() {
											public String parse(OID oid, CircularBuffer data, int index, int length) {
												// Power is a big-endian 16-bit integer with no
												// fraction: bytes 0x01 and 0x2C give 256 + 44 = 300.
												return oid.setValue(data.getInt(index) * 256 + data.getInt(index + 1));
									}
			}).setTriggerValue("-999999", "0");
	public OID OID_DEV_INFO_ACCU_ENERGY = OID.reg(this, "OID_DEV_INFO_ACCU_ENERGY", 0x0206)
										.setRequestDataLength(4)
										.setLanguage("node_meter_accu_energy", -1)
										.setOptional(true, true)
										.setGetParser(new OID.DataParser() {
											public String parse(OID oid, CircularBuffer data, int index, int length) {
												// Four bytes are read big-endian into a long, with
												// each step going through a double from Math.pow and
												// cast back: bytes 0, 1, 0, 2 give 65536 + 2 =
												// 65538.
												long value = 0;
												for (int i=0; i<4; i++) {
													value = (long)(value + Math.pow(256.0, 3-i) * data.getInt(index + i));
												}
												return oid.setValue(value);
									}
			});
	public OID OID_DEV_INFO_TEMPERATURE = OID.reg(this, "OID_DEV_INFO_TEMPERATURE", 0x0207)
										.setRequestDataLength(2)
										.setLanguage("node_meter_temp", R.string.node_meter_temp_unit)
										.setOptional(true, false)
										.setRange(0, 125)
										.setGetParser(new OID.DataParser() {
											public String parse(OID oid, CircularBuffer data, int index, int length) {
												// Whole degrees plus hundredths are computed in
												// double, then narrowed to float: bytes 45 and 50
												// give 45.5.
												return oid.setValue((float) (data.getInt(index) + (double) data.getInt(index + 1) * 0.01));
									}
									})
									.setToControllable(0, new OID.RuleProvider() {
										public byte[] getSavePayload(OID oid, String payload) {
											return new byte[] {(byte)Integer.parseInt(payload), 0};
										}
										public String parseFromFilePayload(OID oid, byte[] payload) {
											return String.valueOf(helper.bytes.toInt(payload[0]));
										}
			});
	/**
	 * This must stay declared after OID_DEV_INFO_POWER_STATE because field initializers run in
	 * textual order; placed earlier, the state OID passed to setCommand would still be null.
	 */
	public OID OID_DEV_CTRL_POWER = OID.reg(this, "OID_DEV_CTRL_POWER", 0x0301)
										.setCommand(true, true, OID.CommandType.OnOff, false, OID_DEV_INFO_POWER_STATE)
										.setSetProvider(OID.DataProvider_Byte)
										.setRemovePreSendQueue(true)
										.setToControllable(0, new OID.RuleProvider() {
											public byte[] getSavePayload(OID oid, String payload) {
												// Byte.parseByte accepts only -128 to 127, so the
												// payload must be a small number such as "1", which
												// saves as {1} and reads back as "1".
												return new byte[] {Byte.parseByte(payload)};
											}
											public String parseFromFilePayload(OID oid, byte[] payload) {
												return String.valueOf(payload[0]);
											}
										})
										.setSceneItem(true);
	public OID OID_DEV_CTRL_RESET_ENERGY_TIMER = OID.reg(this, "OID_DEV_CTRL_RESET_ENERGY_TIMER", 0x0302)
										.setGetParser(new OID.DataParser() {
											public String parse(OID oid, CircularBuffer data, int index, int length) {
												// The reply is reduced to its first byte as a
												// decimal string; sending converts the value through
												// toByteArray with length 1.
												return String.valueOf(data.getInt(index));
									}
			}).setGetProvider(OID.DataProvider_Empty).setSetProvider(new OID.DataProvider() {
				public byte[] get(OID oid, String value) {
					return _service.helper.str.toByteArray(value, 1);
				}
			});
	private ArrayList<LoadTimeData> tmpTimeDataList = new ArrayList<LoadTimeData>();
	public OID OID_DEV_CTRL_SCHEDULE = OID.reg(this, "OID_DEV_CTRL_SCHEDULE", 0x0305)
										.setGetParser(new OID.DataParser() {
											public String parse(OID oid, CircularBuffer data, int index, int length) {
												// The byte layout is the total entry count, then the
												// first and last entry index of this chunk, then
												// four bytes per entry (week, hour, minute, action).
												// A count of zero ends loading at once and leaves
												// the existing schedules untouched.
												int iCount = data.getInt(index);
												if (iCount == 0) {
													loadingSchedule = false;
													return "No Schedule";
												}
												int iStartIndex = data.getInt(index + 1);
												int iEndIndex = data.getInt(index + 2);
												int iDataCount = iEndIndex - iStartIndex + 1;
												
												// A chunk starting at index 0 begins a fresh load,
												// wiping every day's ranges and the entries
												// collected so far; later chunks only append.
												if (iStartIndex == 0) {
													for (Schedule sd : scheduleList) {
														sd.getRangeDataList().clear();
													}
													loadingSchedule = true;
													tmpTimeDataList.clear();
												}
												
												// Start 0 and end 2 mean three entries, read at
												// offsets index+3, index+7 and index+11.
												for (int i=0; i<iDataCount; i++) {
													int iPosBase = index + 3 + i * 4;
													int iWeekIdx = data.getInt(iPosBase + 0);
													int iHour = data.getInt(iPosBase + 1);
													int iMin = data.getInt(iPosBase + 2);
													int iAction = data.getInt(iPosBase + 3);
													
													// Only entries whose week byte has bit 0x80 set are
													// kept; the others are skipped but still take up
													// their four bytes.
													if (Tools.chkFlag(iWeekIdx, 0x80)) {
														LoadTimeData ld = new LoadTimeData(iStartIndex + i, iWeekIdx, iHour, iMin, iAction);
														tmpTimeDataList.add(ld);
													}
												}
												
												// The chunk whose last index is count - 1 finishes
												// the load.
												if (iEndIndex == iCount - 1) {
													// complete
													int iTotalCount = tmpTimeDataList.size();
													// Kept entries are read as start/end pairs. Two
													// neighbours with the same week byte become one
													// range, and the extra i++ consumes both of them. A
													// neighbour with a different week byte leaves the
													// first entry unpaired and becomes the next start.
													// For example, entries 0x81 08:00 and 0x81 17:30 add
													// an 08:00 to 17:30 range to scheduleList.get(1).
													for (int i=0; i<iTotalCount; i++) {
														LoadTimeData data1 = tmpTimeDataList.get(i);
														if (i + 1 >= iTotalCount) {
															break;
														}
														LoadTimeData data2 = tmpTimeDataList.get(i+1);
														if (data1.weekIdx == data2.weekIdx) {
															Schedule sd = scheduleList.get(data1.weekIdx ^ 0x80);
															if (sd != null) {
																sd.addRange(data1.hour, data1.min, data2.hour, data2.min, true);
																Log.d("New Schedule[%02d] Range Week=0x%02X, %02d:%02d -> %02d:%02d", data1.idx, data1.weekIdx, data1.hour, data1.min, data2.hour, data2.min);
															}
															i++;
														}
													}
													loadingSchedule = false;
												}
												// Partial chunks and the final chunk both return an
												// empty string; only the zero-count case returns
												// text.
												return "";
									}
			}).setGetProvider(OID.DataProvider_Empty);
	public OID OID_DEV_EVENT_TEMPERATURE_ALARM = OID.reg(this, "OID_DEV_EVENT_TEMPERATURE_ALARM", 0xFE01)
										.setGetParser(new OID.DataParser() {
											// This reads no payload bytes: any reply marks this
											// OID as an alarm under the over-temperature name and
											// tells the service that the node's status changed.
											public String parse(OID oid, CircularBuffer data, int index, int length) {
												oid.setCustomName(_service.helper.str.get(R.string.node_meter_event_over_temperature));
												oid.setAlarm(true);
												_service.notifyNodeStatusChanged(NodeMeter.this);
												return "Get alarm, meter temperature is too high";
									}
			});
	
	/**
	 * This is true from the first chunk of a schedule load, or from clearSchedule, until the final
	 * chunk or an empty reply arrives.
	 */
	public boolean loadingSchedule;

	/**
	 * Holds one kept schedule entry as received; idx is its position counted across all chunks.
	 */
	private class LoadTimeData {
		public int idx;
		public int weekIdx;
		public int hour, min;
		public int action;
		
		public LoadTimeData(int i, int wi, int h, int m, int a) {
			idx = i;
			weekIdx = wi;
			hour = h;
			min = m;
			action = a;
		}
	}
	
	/**
	 * Performs the same reset that a chunk at index 0 does; loadingSchedule then stays true until
	 * the parser sees the final chunk or an empty reply.
	 */
	public void clearSchedule() {
		for (Schedule sd : scheduleList) {
			sd.getRangeDataList().clear();
		}
		loadingSchedule = true;
		tmpTimeDataList.clear();
	}
	
	/**
	 * Returns the live list rather than a copy, so callers see the ranges the parser adds.
	 */
	public ArrayList<Schedule> getScheduleList() {
		return scheduleList;
	}

	private ArrayList<Schedule> scheduleList = new ArrayList<Schedule>();
}
