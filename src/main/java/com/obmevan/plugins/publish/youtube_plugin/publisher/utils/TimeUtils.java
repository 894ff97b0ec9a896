/*
 * Static time helpers: one polls a condition until it returns true or a time limit passes, and the
 * other converts a Duration, a millisecond number or a "<number> <unit>" string into a Duration.
 */
package com.obmevan.plugins.publish.youtube_plugin.publisher.utils;

import com.obmevan.share.utils.time.Time;
import com.google.common.base.Splitter;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class TimeUtils {
    public static boolean waitUntilCondition(Duration waitTime, Callable<Boolean> condition) throws Exception {
        long start = System.currentTimeMillis();
        // The condition is checked at least once, even for a zero wait, because an elapsed time of
        // 0 still passes the <= test.
        while (System.currentTimeMillis() - start <= waitTime.toMillis()) {
            // An exception thrown by the condition ends the wait and reaches the caller.
            if (condition.call()) return true;
            Time.sleep(Duration.of(100, ChronoUnit.MILLIS).toMillis());
        }
        return false;
    }

    public static Duration durationFromPrimitive(Object object){
        if (object instanceof Duration){
            return (Duration) object;
        } else if (object instanceof Number){
            // Any Number counts as milliseconds, and its fractional part is dropped, so 1500.9
            // gives 1500 ms.
            return Duration.of(((Number) object).longValue(), ChronoUnit.MILLIS);
        } else if (object instanceof String){
            // parse out the string
            List<String> parts = Splitter.on(' ').trimResults().splitToList((String) object);
            long number = Long.parseLong(parts.get(0));
            StringBuilder unitString = new StringBuilder(parts.get(1).toUpperCase());
            // Appending S accepts singular units: "2 hour" becomes HOURS.
            if (!unitString.toString().endsWith("S")) unitString.append('S');
            // check java time first
            try {
                ChronoUnit unit = ChronoUnit.valueOf(unitString.toString());
                return Duration.of(number, unit);
            }
            // check java.util.concurrent
            catch(IllegalArgumentException exception){
                // Reached for names that only TimeUnit knows: "250 milliseconds" becomes
                // MILLISECONDS, since ChronoUnit calls that unit MILLIS, and gives 250 ms. An
                // unknown name throws IllegalArgumentException here.
                TimeUnit unit = TimeUnit.valueOf(unitString.toString());
                return Duration.of(unit.toMillis(number), ChronoUnit.MILLIS);
            }
        } else throw new IllegalArgumentException("expected something that can be parsed into a duration");
    }
}
