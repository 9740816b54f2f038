/*
 * Holds one weekday's time ranges. Callers add ranges, which are normalized so that start is not
 * after end, then look them up by start hour, end hour or an hour inside the range, test overlap
 * and sort by midpoint. Times are hours and minutes compared through toMinutes, and weekIdx
 * records which day, 0 Sunday to 6 Saturday, the schedule belongs to.
 */
package com.tortenex.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Schedule {
    private int weekIdx = 0;
    public static final int MAX_DAYS_OF_WEEK = 7;
    public static final int WEEK_SUNDAY = 0;
    public static final int WEEK_MONDAY = 1;
    public static final int WEEK_TUESDAY = 2;
    public static final int WEEK_WEDNESDAY = 3;
    public static final int WEEK_THURSDAY = 4;
    public static final int WEEK_FRIDAY = 5;
    public static final int WEEK_SATURDAY = 6;


    public class Time {
        public int hour;
        public int min;
        public Time() {
            // -1 marks an unset time; toMinutes then gives -61.
            hour = min = -1;
        }
        public Time(int hour, int min) {
            this.hour = hour;
            this.min = min;
        }
        public Time(Time time) {
            copy(time);
        }
        public void copy(Time time) {
            hour = time.hour;
            min = time.min;
        }
        public void set(int hour, int min) {
            this.hour = hour;
            this.min = min;
        }
        /**
         * Minutes since midnight, for example 7:30 gives 450; every comparison in this class goes
         * through it.
         */
        public int toMinutes() {
            return (60*this.hour) + this.min;
        }
    }

    public class RangeData {
        public Time start;
        public Time end;
        public boolean enable;
        public RangeData(Time start, Time end, boolean enable) {
            this.start = start;
            this.end = end;
            this.enable = enable;
        }
        public RangeData(int startHour, int startMin, int endHour, int endMin, boolean enable) {
            this.start = new Time(startHour, startMin);
            this.end = new Time(endHour, endMin);
            this.enable = enable;
        }
        public void onDestroy() {
            start = end = null;
        }
        /**
         * Swaps the two Time objects when start is later, so 22:00 to 06:00 becomes 06:00 to
         * 22:00; a range crossing midnight is not kept as such.
         */
        public void checkAndSwitchStartEnd() {
            if (start.toMinutes() > end.toMinutes()) {
                Time tmp = start;
                start = end;
                end = tmp;
            }
        }
        public void set(boolean isStart, int hour, int min) {
            if (isStart) {
                start.set(hour, min);
            }
            else {
                end.set(hour, min);
            }
        }
    }

    /**
     * Orders ranges by the integer midpoint of their minutes: 08:00 to 10:00 sorts at 540, ahead
     * of 09:00 to 12:00 at 630.
     */
    public class RangeComparator implements  Comparator<RangeData> {

        @Override
        public int compare(RangeData a, RangeData b) {
            long aMin = (a.start.toMinutes()+a.end.toMinutes())/2;
            long bMin = (b.start.toMinutes()+b.end.toMinutes())/2;
            if(aMin < bMin) return -1;
            if(aMin > bMin) return 1;
            return 0;
        }

    }

    /**
     * Returned as is by getRangeDataList, so callers can change it directly, bypassing the
     * start/end swap that addRange applies.
     */
    private ArrayList<RangeData> rangeDataList = new ArrayList<>();

    public Schedule(int weekIdx) {
        this.weekIdx = weekIdx;
    }

    /**
     * Clears every range and drops the list; the schedule must not be used afterwards.
     */
    public void onDestroy() {
        for(RangeData itr : rangeDataList) {
            itr.onDestroy();
        }
        rangeDataList.clear();
        rangeDataList = null;
    }

    public void addRange(int startHour, int startMin, int endHour, int endMin, boolean enable) {
        Time start = new Time(startHour, startMin);
        Time end = new Time(endHour, endMin);
        addRange(new RangeData(start, end, enable));
    }

    public void addRange(RangeData data) {
        data.checkAndSwitchStartEnd();
        rangeDataList.add(data);
    }

    /**
     * Matches on the hour only and returns the first range in list order, or null.
     */
    public RangeData getRangeByStart(int hour) {
        for(RangeData itr : rangeDataList) {
            if (itr.start.hour == hour) return itr;
        }
        return null;
    }

    public RangeData getRangeByMid(int time, RangeData exclude) {
        // time is a whole hour converted to minutes. Endpoints count, so hour 10 matches 08:00 to
        // 10:00, and exclude skips one given range.
        long minutes = time * 60;
        for(RangeData itr : rangeDataList) {
            if(itr == exclude) continue;
            if(minutes >= itr.start.toMinutes() && minutes <= itr.end.toMinutes())
                return itr;
        }
        return null;
    }

    public RangeData getRangeByOnlyMid(int time, RangeData exclude) {
        long minutes = time * 60;
        for(RangeData itr : rangeDataList) {
            if(itr == exclude) continue;
            // Strict bounds: hour 10 does not match 08:00 to 10:00; only hours strictly inside do,
            // such as 9.
            if(minutes > itr.start.toMinutes() && minutes < itr.end.toMinutes())
                return itr;
        }
        return null;
    }

    public RangeData getRangeByMid(int time) {
        return getRangeByMid(time, null);
    }

    public RangeData getRangeByOnlyMid(int time) {
        return getRangeByOnlyMid(time, null);
    }

    public RangeData getRangeByEnd(int hour) {
        for(RangeData itr : rangeDataList) {
            if (itr.end.hour == hour) return itr;
        }
        return null;
    }

    public boolean checkRangeOverlap(RangeData range) {
        for(RangeData itr : rangeDataList) {
            // Strict comparisons let ranges touch: 08:00 to 10:00 and 10:00 to 12:00 do not
            // overlap, since 600 < 600 fails. A range already in the list overlaps itself unless
            // its length is zero.
            if (range.start.toMinutes() < itr.end.toMinutes() && range.end.toMinutes() > itr.start.toMinutes()) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<RangeData> getRangeDataList() {
        return rangeDataList;
    }

    public void sort() {
        Collections.sort(rangeDataList, new RangeComparator());
    }

    public int getIndex() {
        return weekIdx;
    }
}
