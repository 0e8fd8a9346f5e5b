/*
 * Builds a year's holidays in a map keyed by day of year, which keeps one name per day and sorts
 * by date; HolidayList then turns the keys into midnight Calendars. The Japanese set adds fixed
 * dates, Mondays counted from a start day and approximated equinoxes, then days between two
 * holidays, then substitutes for Sunday holidays. The US set adds fixed dates with Friday or
 * Monday observed days and weekday-counted holidays. isHoliday rebuilds the whole list on every
 * call.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.content.Context;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holiday calendars. Type 0 is Japan (national holidays under the current law), any other type
 * the United States federal holidays.
 */
public class Holidays {
    private Holidays() {
    }

    //***********************************************************************
    //  機能概要    指定年の祝日一覧（日付順、00:00）を返す
    //  引数        context ... [In ] コンテキスト（名称の取得用）
    //              iType   ... [In ] 0:日本 1:それ以外
    //              iYear   ... [In ] 年
    //              names   ... [Out] 祝日名称（戻り値と同じ順番、null可）
    //***********************************************************************
    public static List<Calendar> HolidayList(Context context, int iType, int iYear, List<String> names) {
        // key: 年内の通算日（DAY_OF_YEAR）, value: 祝日名称
        TreeMap<Integer, String> map = new TreeMap<Integer, String>();
        if (iType == 0) {
            setHolidays_JP(context, iYear, map);
        } else {
            setHolidays_US(context, iYear, map);
        }

        List<Calendar> list = new ArrayList<Calendar>();
        // Cleared first so that names lines up index for index with the returned list.
        if (names != null) names.clear();
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            // The key is a day of year. The lenient Calendar rolls January past its end, for
            // example day 60 of 2024 becomes 29 February.
            list.add(getDay(iYear, 1, entry.getKey()));
            if (names != null) names.add(entry.getValue());
        }
        return list;
    }

    //----- 指定日（cal は変更しない）が祝日かどうか
    public static boolean isHoliday(Context context, int iType, Calendar cal) {
        // Only month and day are compared, since the list is built for cal's own year.
        for (Calendar day : HolidayList(context, iType, cal.get(Calendar.YEAR), null)) {
            if (day.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
                    && day.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH)) {
                return true;
            }
        }
        return false;
    }

    //----- 日本の国民の祝日（現行法）
    private static void setHolidays_JP(Context context, int iYear, TreeMap<Integer, String> map) {
        // 春分・秋分の日は 1980-2099 年の近似式
        int iDiff = iYear - 1980;
        // The integer division iDiff / 4 is the leap-year correction, and the cast truncates. For
        // 2024, iDiff is 44: 20.8431 + 10.6565 - 11 = 20.4996, so 20 March, and the autumnal value
        // 22.9053 gives 22 September.
        int iVernal = (int) (20.8431 + 0.242194 * iDiff - iDiff / 4);
        int iAutumnal = (int) (23.2488 + 0.242194 * iDiff - iDiff / 4);

        put(context, map, iYear, 1, 1, R.string.holiday_jp_newyear);
        // Starting at the 8th gives the second Monday; starting at the 15th gives the third.
        put(context, map, iYear, 1, getWeekDay(iYear, 1, 8, Calendar.MONDAY), R.string.holiday_jp_comingofage);
        put(context, map, iYear, 2, 11, R.string.holiday_jp_foundation);
        put(context, map, iYear, 2, 23, R.string.holiday_jp_emperor);
        put(context, map, iYear, 3, iVernal, R.string.holiday_jp_vernalequinox);
        put(context, map, iYear, 4, 29, R.string.holiday_jp_showa);
        put(context, map, iYear, 5, 3, R.string.holiday_jp_constitution);
        put(context, map, iYear, 5, 4, R.string.holiday_jp_greenery);
        put(context, map, iYear, 5, 5, R.string.holiday_jp_children);
        put(context, map, iYear, 7, getWeekDay(iYear, 7, 15, Calendar.MONDAY), R.string.holiday_jp_marine);
        put(context, map, iYear, 8, 11, R.string.holiday_jp_mountain);
        put(context, map, iYear, 9, getWeekDay(iYear, 9, 15, Calendar.MONDAY), R.string.holiday_jp_respectaged);
        put(context, map, iYear, 9, iAutumnal, R.string.holiday_jp_autumnalequinox);
        put(context, map, iYear, 10, getWeekDay(iYear, 10, 8, Calendar.MONDAY), R.string.holiday_jp_sports);
        put(context, map, iYear, 11, 3, R.string.holiday_jp_culture);
        put(context, map, iYear, 11, 23, R.string.holiday_jp_laborthanks);

        // A copy of the keys taken before the two loops, so they test only the holidays above, not
        // days they add.
        List<Integer> nationals = new ArrayList<Integer>(map.keySet());
        //国民の休日（祝日に挟まれた日）
        for (int iDay : nationals) {
            // For 2026, Respect for the Aged Day is 21 September and the equinox is 23 September,
            // so the 22nd is added.
            if (!map.containsKey(iDay + 1) && nationals.contains(iDay + 2)) {
                map.put(iDay + 1, context.getString(R.string.holiday_jp_citizens));
            }
        }
        //振替休日（日曜の祝日は、次の祝日でない日を休日とする）
        for (int iDay : nationals) {
            // Runs after the in-between days are added, so the search skips those too. In 2026, 3
            // May is a Sunday and 4 and 5 May are taken, so 6 May becomes the substitute.
            if (getDay(iYear, 1, iDay).get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                int iNext = iDay + 1;
                while (map.containsKey(iNext)) iNext++;
                map.put(iNext, context.getString(R.string.holiday_jp_substitute));
            }
        }
    }

    //----- 米国の連邦祝日
    private static void setHolidays_US(Context context, int iYear, TreeMap<Integer, String> map) {
        putObserved(context, map, iYear, iYear, 1, 1, R.string.holiday_us_newyear);
        // Next year's New Year's Day is stored only when its observed Friday falls on 31 December
        // of this year.
        putObserved(context, map, iYear, iYear + 1, 1, 1, R.string.holiday_us_newyear); // 翌年元日の振替が12/31になる場合
        put(context, map, iYear, 1, getWeekDay(iYear, 1, 15, Calendar.MONDAY), R.string.holiday_us_mlk);
        put(context, map, iYear, 2, getWeekDay(iYear, 2, 15, Calendar.MONDAY), R.string.holiday_us_washington);
        // The first Monday on or after the 25th is the last Monday of May; from the 22nd it is the
        // fourth Thursday.
        put(context, map, iYear, 5, getWeekDay(iYear, 5, 25, Calendar.MONDAY), R.string.holiday_us_memorial);
        putObserved(context, map, iYear, iYear, 6, 19, R.string.holiday_us_juneteenth);
        putObserved(context, map, iYear, iYear, 7, 4, R.string.holiday_us_independence);
        put(context, map, iYear, 9, getWeekDay(iYear, 9, 1, Calendar.MONDAY), R.string.holiday_us_labor);
        put(context, map, iYear, 10, getWeekDay(iYear, 10, 8, Calendar.MONDAY), R.string.holiday_us_columbus);
        putObserved(context, map, iYear, iYear, 11, 11, R.string.holiday_us_veterans);
        put(context, map, iYear, 11, getWeekDay(iYear, 11, 22, Calendar.THURSDAY), R.string.holiday_us_thanksgiving);
        putObserved(context, map, iYear, iYear, 12, 25, R.string.holiday_us_christmas);
    }

    //----- 日付固定の祝日：当日に加え、土曜なら前の金曜、日曜なら翌月曜も振替休日（observed）とする
    private static void putObserved(Context context, TreeMap<Integer, String> map, int iYear, int iDateYear, int iMonth, int iDay, int iResId) {
        Calendar cal = getDay(iDateYear, iMonth, iDay);
        if (iDateYear == iYear) map.put(cal.get(Calendar.DAY_OF_YEAR), context.getString(iResId));
        int iWeek = cal.get(Calendar.DAY_OF_WEEK);
        // The shift can cross into another year, which the year check below filters out.
        if (iWeek == Calendar.SATURDAY) cal.add(Calendar.DAY_OF_MONTH, -1);
        else if (iWeek == Calendar.SUNDAY) cal.add(Calendar.DAY_OF_MONTH, 1);
        else return;
        if (cal.get(Calendar.YEAR) == iYear) {
            map.put(cal.get(Calendar.DAY_OF_YEAR), context.getString(R.string.holiday_us_observed, context.getString(iResId)));
        }
    }

    private static void put(Context context, TreeMap<Integer, String> map, int iYear, int iMonth, int iDay, int iResId) {
        map.put(getDay(iYear, iMonth, iDay).get(Calendar.DAY_OF_YEAR), context.getString(iResId));
    }

    //----- iMonth 月 iFromDay 日以降で最初の iWeek 曜日の日（例：第2月曜は 8 日以降の最初の月曜）
    private static int getWeekDay(int iYear, int iMonth, int iFromDay, int iWeek) {
        // Days forward to the wanted weekday, modulo 7. For January 2026, the 8th is a Thursday
        // (5): (2 - 5 + 7) % 7 = 4, giving Monday the 12th.
        return iFromDay + (iWeek - getDay(iYear, iMonth, iFromDay).get(Calendar.DAY_OF_WEEK) + 7) % 7;
    }

    //----- 00:00 のカレンダーを作る（iMonth は 1 始まり。1 月 n 日は年内の通算日 n 日目として使える）
    private static Calendar getDay(int iYear, int iMonth, int iDay) {
        Calendar cal = Calendar.getInstance();
        // Clearing first zeroes the time fields, so the day is at 00:00 and not at the current
        // time.
        cal.clear();
        cal.set(iYear, iMonth - 1, iDay);
        return cal;
    }
}
