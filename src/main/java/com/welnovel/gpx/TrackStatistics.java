/*
 * Keeps a track's length, its duration and an average speed derived from them, written as children
 * after the extensions body.
 */
package com.welnovel.gpx;

public class TrackStatistics extends ExtensionsElement
{

    private Double length;
    private Double averageSpeed;
    private Long duration;

    public TrackStatistics()
    {
        length = 0.0D;
        averageSpeed = 0.0D;
        duration = 0L;
    }

    public Double getLength()
    {
        return length;
    }

    public void setDuration(long seconds)
    {
        duration = seconds;
        double speed;
        // Speed is length over duration, and 0 while duration is 0, so 1200 over 600 gives 2.0.
        // setLength repeats this, so either setter order works.
        if (duration == 0L)
        {
            speed = 0.0D;
        } else
        {
            speed = length / duration;
        }
        averageSpeed = speed;
    }

    public void setLength(Double metres)
    {
        length = metres;
        double speed;
        if (duration == 0L)
        {
            speed = 0.0D;
        } else
        {
            speed = length / duration;
        }
        averageSpeed = speed;
    }

    @Override
    public void writeBody(StringBuilder xml, int level)
    {
        super.writeBody(xml, level);
        // Length is truncated, so 1234.9 prints as 1234. Speed is rounded to one decimal in the
        // default locale, so the separator may be a comma.
        appendField(xml, String.format("%d", length.intValue()), "length", level);
        appendField(xml, String.format("%.1f", averageSpeed), "averageSpeed", level);
        appendField(xml, String.format("%d", duration), "duration", level);
    }

    public int getDuration()
    {
        return duration.intValue();
    }
}
