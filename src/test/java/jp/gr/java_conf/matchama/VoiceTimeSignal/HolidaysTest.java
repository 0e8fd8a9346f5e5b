package jp.gr.java_conf.matchama.VoiceTimeSignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HolidaysTest {
    private final Context context = RuntimeEnvironment.getApplication();

    // The dates as "MM/dd", joined in list order, as the settings dialog pairs them with names.
    private static String dates(List<Calendar> list) {
        StringBuilder sb = new StringBuilder();
        for (Calendar cal : list) {
            sb.append(String.format(Locale.US, " %02d/%02d", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
        }
        return sb.toString().trim();
    }

    private static Calendar day(int iYear, int iMonth, int iDay) {
        Calendar cal = Calendar.getInstance();
        cal.set(iYear, iMonth - 1, iDay, 10, 30, 15);
        return cal;
    }

    @Test
    public void japan2026_substituteEquinoxAndCitizensHoliday() {
        List<String> names = new ArrayList<String>();
        List<Calendar> list = Holidays.HolidayList(context, 0, 2026, names);
        // 5/3 is a Sunday, 5/4 and 5/5 are holidays, so the substitute falls on 5/6;
        // 9/22 lies between Respect for the Aged Day (9/21) and the Autumnal Equinox (9/23).
        assertEquals("01/01 01/12 02/11 02/23 03/20 04/29 05/03 05/04 05/05 05/06 07/20 08/11"
                + " 09/21 09/22 09/23 10/12 11/03 11/23", dates(list));
        assertEquals(list.size(), names.size());
        assertEquals("Vernal Equinox Day", names.get(4));
        assertEquals("Substitute Holiday", names.get(9));
        assertEquals("Citizens' Holiday", names.get(13));

        Calendar cal = day(2026, 9, 22);
        long lTime = cal.getTimeInMillis();
        assertTrue(Holidays.isHoliday(context, 0, cal));
        assertEquals(lTime, cal.getTimeInMillis());
        assertFalse(Holidays.isHoliday(context, 0, day(2026, 9, 24)));
    }

    @Test
    public void unitedStates_mondayHolidaysThanksgivingAndObservedDays() {
        List<String> names = new ArrayList<String>();
        List<Calendar> list = Holidays.HolidayList(context, 1, 2026, names);
        // July 4, 2026 is a Saturday, so Friday July 3 is observed as well.
        assertEquals("01/01 01/19 02/16 05/25 06/19 07/03 07/04 09/07 10/12 11/11 11/26 12/25", dates(list));
        assertEquals("Independence Day (observed)", names.get(5));
        assertEquals("Thanksgiving Day", names.get(10));

        assertTrue(Holidays.isHoliday(context, 1, day(2026, 11, 26)));
        assertFalse(Holidays.isHoliday(context, 1, day(2026, 5, 6)));
        // January 1, 2028 is a Saturday: it is observed on Friday, December 31, 2027.
        assertTrue(Holidays.isHoliday(context, 1, day(2027, 12, 31)));
    }
}
