package com.welnovel.gpx;

public class TrackStatistics extends ExtensionsElement
{

    /**
     * All three start at zero; averageSpeed is derived and recomputed by both setters.
     */
    private Double length;
    private Double averageSpeed;
    private Long duration;

    public TrackStatistics()
    {
        length = Double.valueOf(0.0D);
        averageSpeed = Double.valueOf(0.0D);
        duration = Long.valueOf(0L);
    }

    public Double getLength()
    {
        return length;
    }

    /**
     * averageSpeed = length / duration, e.g. 1500 / 300 = 5.0; a duration of 0 gives 0 instead of
     * dividing. Whichever setter runs last sees both values.
     */
    public void setDuration(long l)
    {
        duration = Long.valueOf(l);
        double d;
        if (duration.longValue() == 0L)
        {
            d = 0.0D;
        } else
        {
            d = length.doubleValue() / (double)duration.longValue();
        }
        averageSpeed = Double.valueOf(d);
    }

    public void setLength(Double double1)
    {
        length = double1;
        if (duration.longValue() == 0.0D)
        {
            double1 = Double.valueOf(0.0D);
        } else
        {
            double1 = Double.valueOf(length.doubleValue() / (double)duration.longValue());
        }
        averageSpeed = double1;
    }

    @Override
    public void writeBody(StringBuilder stringbuilder, int i)
    {
        super.writeBody(stringbuilder, i);
        // length is truncated to a whole number; averageSpeed gets one decimal in the default
        // locale.
        appendField(stringbuilder, String.format("%d", new Object[] {
            Integer.valueOf(length.intValue())
        }), "length", i);
        appendField(stringbuilder, String.format("%.1f", new Object[] {
            averageSpeed
        }), "averageSpeed", i);
        appendField(stringbuilder, String.format("%d", new Object[] {
            duration
        }), "duration", i);
    }

    /**
     * Narrows the stored long to int.
     */
    public int getDuration()
    {
        return duration.intValue();
    }
}
