/*
 * Builds default year and period member codes from the server's current date.
 */
package kd.epm.epdm.business.di.util;

import java.time.LocalDate;

/**
 * 集成默认成员：按当前日期取年（FY2024）和期间（M01）
 */
public class DIIntegrationUtil {

    public static String getDefaultYearString() { return "FY" + LocalDate.now().getYear(); }

    /**
     * Months are zero-padded to two digits, so May gives M05 and November gives M11.
     */
    public static String getDefaultPeriodString() { return String.format("M%02d", LocalDate.now().getMonthValue()); }
}
