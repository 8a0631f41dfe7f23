package com.zalvebex.ads;

import java.util.Date;

public class DurationTimer {

    private Date startTime;

    public Date getStartTime() {
        return startTime;
    }

    /**
     * @return  The duration in seconds since startTiming() was called
     * @throws  IllegalStateException if timer has not yet been started
     */
    public float getDurationInSeconds() throws IllegalStateException {

        // check for start
        if(startTime == null) {
            throw new IllegalStateException("Duration timer has not been started yet");
        }
        else {
            Date end = new Date();
            long durationMilliseconds = end.getTime() - this.startTime.getTime();

            // Milliseconds to seconds, e.g. 2500 ms gives 2.5. Both ends come from the wall clock,
            // so clock changes shift the result.
            float durationInSeconds = durationMilliseconds / 1000.0F;
            return durationInSeconds;
        }
    }


    /**
     * Simply stores the current date for calculating duration later
     */
    public void startTiming() {
        // Overwrites any earlier start; only the latest call counts.
        this.startTime = new Date();
    }
}
