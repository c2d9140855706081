package com.welnovel.gpx;

/** The track statistics extension under a name apart from canua.custom.TrackStatistics. */
public class TrackSummary extends TrackStatistics {
}
