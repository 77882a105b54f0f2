/*
 * Groups timestamped sleep records into sleep segments on a 5-minute grid. buildSleepSegments
 * places each record in its floored 5-minute slot, fills empty slots by stepping a status chain,
 * and cuts each run from a status-1 slot to a status-3 slot into one SleepData. That SleepData's
 * status string holds one intensity digit per slot, and computeSleepStats then derives minute
 * totals, wake runs and a level from it.
 */
package com.calrovia.ble.sleep;

import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.SleepData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SleepDataBuilder {
    public static final SimpleDateFormat FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * 整理睡眠数据，分析多段睡眠
     */
    public static List<SleepData> buildSleepSegments(
            List<PedometerData> originSleepDataList) {
        // Null or empty input returns null rather than an empty list; input with no complete
        // segment returns an empty list.
        if (originSleepDataList != null && originSleepDataList.size() > 0) {

            Calendar cal = Calendar.getInstance();
            long minTime = parseDate(originSleepDataList.get(0).getDate())
                    .getTime();
            long maxTime = minTime;

            // One pass finds the earliest and latest record times in any input order, with the
            // first record seeding both.
            for (PedometerData data : originSleepDataList) {
                Date date = parseDate(data.getDate());
                long currTime = date.getTime();
                if (currTime < minTime) {
                    minTime = currTime;
                } else if (currTime > maxTime) {
                    maxTime = currTime;
                }
            }

            cal.setTimeInMillis(minTime);
            // Floors the time to the start of its 5-minute slot, e.g. 22:07:31 becomes 22:05:00.
            cal.set(Calendar.MINUTE, (cal.get(Calendar.MINUTE) / 5) * 5);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long minTimeMillis = cal.getTimeInMillis();

            cal.setTimeInMillis(maxTime);
            cal.set(Calendar.MINUTE, (cal.get(Calendar.MINUTE) / 5) * 5);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long maxTimeMillis = cal.getTimeInMillis();
            // Counts the 5-minute slots from the first floored bound to the last, both included,
            // e.g. 22:00 to 23:00 gives 13, so the latest record gets its slot too.
            int length = (int) ((maxTimeMillis - minTimeMillis) / (60 * 1000 * 5)) + 1;

            long[] timeArray = new long[length];
            int[] statusArray = new int[length];
            int[] intensityLevelArray = new int[length];

            for (PedometerData data : originSleepDataList) {
                cal.setTime(parseDate(data.getDate()));
                cal.set(Calendar.MINUTE, (cal.get(Calendar.MINUTE) / 5) * 5);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                long currTimeMillis = cal.getTimeInMillis();

                // The slot index counts from the floored start, e.g. a start of 22:05 and a record
                // at 22:17, floored to 22:15, give index 2. A later record in the same slot
                // overwrites an earlier one.
                int index = (int) ((currTimeMillis - minTimeMillis) / (60 * 1000 * 5));
                if (index >= 0 && index < length) {
                    timeArray[index] = currTimeMillis;
                    statusArray[index] = data.getSleepStatus();
                    intensityLevelArray[index] = data.getIntensityLevel();
                }
            }

            // 补齐缺失的 5 分钟时段
            for (int i = 1; i < length; i++) {
                // A slot whose time is still 0 got no record; slot 0 always holds the earliest
                // record. An empty slot takes the previous slot's time plus 300000 ms and the next
                // status in the chain 1, 2, 3, 0, so 1,_,_,_ becomes 1,2,3,0.
                if (timeArray[i] <= 0) {
                    timeArray[i] = timeArray[i - 1] + 300000;

                    if (statusArray[i - 1] == 1) {
                        statusArray[i] = 2;
                    } else if (statusArray[i - 1] == 2) {
                        statusArray[i] = 3;
                    } else {
                        statusArray[i] = 0;
                    }
                }
            }

            List<SleepData> sleepList = new ArrayList<SleepData>();

            for (int i = 0; i < length; i++) {
                // A segment opens at a status-1 slot, and each slot through its end adds one
                // intensity digit. Repeated status-1 slots move the start time to the last of
                // them.
                if (statusArray[i] == 1) {
                    SleepData data = new SleepData();
                    StringBuffer sleepStatus = new StringBuffer();
                    boolean isFull = false;

                    for (int j = i; j < length; j++) {
                        // Status 0 abandons the segment; i jumps to that slot, so the outer loop
                        // resumes after it.
                        if (statusArray[j] == 0) {
                            isFull = false;
                            i = j;
                            break;
                        } else if (statusArray[j] == 1) {
                            data.setStartTime(timeArray[j]);
                        } else if (statusArray[j] == 3) {
                            // Status 3 closes the segment, taking its time as the end and
                            // appending its digit before the break.
                            data.setEndTime(timeArray[j]);
                            isFull = true;
                            sleepStatus.append(intensityLevelArray[j]);
                            i = j;
                            break;
                        }
                        sleepStatus.append(intensityLevelArray[j]);
                    }

                    // Segments that reach the end of the array without a 0 or a 3 are dropped.
                    if (isFull) {
                        data.setSleepStatus(sleepStatus.toString());
                        computeSleepStats(data);
                        sleepList.add(data);
                    }
                }
            }
            return sleepList;
        }
        return null;
    }

    private static void computeSleepStats(SleepData sleep) {
        if (sleep == null) {
            return;
        }
        int deepSleep = 0, somnolence = 0, wakeUp = 0;
        // Each digit counts 5 minutes: '0' toward deepSleep, '1' toward somnolence, and any other
        // digit toward wakeUp.
        for (char status : sleep.getSleepStatusArray()) {
            if (status == '0') {
                deepSleep += 5;
            } else if (status == '1') {
                somnolence += 5;
            } else {
                wakeUp += 5;
            }
        }
        sleep.setDeepSleep(deepSleep);
        sleep.setSomnolence(somnolence);
        sleep.setWakeUp(wakeUp);

        int timeWakeUp = 0;

        // Counts separate runs of two or more consecutive digits from 2 to 5, e.g. "0230455" has
        // the runs "23" and "455", giving 2.
        Pattern p = Pattern.compile("[2-5][2-5]+");
        Matcher m = p.matcher(sleep.getSleepStatus());
        while (m.find()) {
            timeWakeUp++;
        }

        sleep.setTimeWakeUp(timeWakeUp);

        // The share of deepSleep in all counted minutes sets the level, e.g. 90 of 100 gives 0.9
        // and level 0, 0.7 gives level 1, and 0.65 or less gives level 2.
        double avg = (double) sleep.getDeepSleep()
                / (double) (sleep.getWakeUp() + sleep.getDeepSleep() + sleep
                .getSomnolence());

        if (avg > 0.85) {
            sleep.setAvgLevel(0);
        } else if (avg > 0.65) {
            sleep.setAvgLevel(1);
        } else {
            sleep.setAvgLevel(2);
        }

    }

    private static Date parseDate(String dateString) {
        try {
            return FORMAT.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
