package com.obbevio.sayitenglish;

import java.time.LocalDate;
import java.time.Month;

/** Real-world date checks for the holiday season (December and New Year, Jan 1-6). */
public final class Holiday {
    private Holiday() {}

    /** December, or January 1-6. */
    public static boolean season() {
        // The date comes from the system clock in the default time zone.
        LocalDate d = LocalDate.now();
        return d.getMonth() == Month.DECEMBER
                || (d.getMonth() == Month.JANUARY && d.getDayOfMonth() <= 6);
    }

    /** Which holiday greeting is due today, else null.
     *  Dec 31 and Jan 1-6 greet with new_year, Dec 20-30 with holidays. */
    public static String greeting() {
        LocalDate d = LocalDate.now();
        // && binds before ||. Dec 31 is tested here, ahead of the Dec 20+ branch, so it gets
        // new_year. Dec 1-19 are in season() but return null.
        if (d.getMonth() == Month.JANUARY && d.getDayOfMonth() <= 6
                || (d.getMonth() == Month.DECEMBER && d.getDayOfMonth() == 31))
            return "new_year";
        if (d.getMonth() == Month.DECEMBER && d.getDayOfMonth() >= 20)
            return "holidays";
        return null;
    }

    /** Stems that are holiday greetings. */
    public static boolean isGreeting(String stem) {
        return "holidays".equals(stem) || "new_year".equals(stem);
    }
}
