/*
 * Lists recorded GPX tracks from the track directory. When a row is bound, FastGpxScanner reads
 * the file and supplies the name, start and end dates, and statistics. TrackFormatter turns these
 * into a date range and a duration and length summary. Tapping a row starts TrackResultActivity
 * for a result with request code 8765, allowing delete but not save. setTracks replaces the file
 * list and redraws every row.
 */
package com.welnovel.canua.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.welnovel.canua.R;
import com.welnovel.canua.activity.TrackResultActivity;
import com.welnovel.canua.helpers.StoragePaths;
import com.welnovel.canua.helpers.TrackFormatter;
import com.welnovel.gpx.FastGpxScanner;
import com.welnovel.gpx.TrackStatistics;

import java.io.File;

public class GpxTracksAdapter extends RecyclerView.Adapter {


    /**
     * Holds bare file names, resolved against StoragePaths.getTrackDirectory(). Null is allowed
     * and gives zero rows.
     */
    private String[] tracks;

    private AppCompatActivity activity;

    public GpxTracksAdapter(AppCompatActivity activity, String[] tracks){
        super();

        this.tracks = tracks;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return (tracks != null ? tracks.length : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTrackViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){

        bindTrack((TrackViewHolder)holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView){
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * A non-static inner class, so each holder keeps a reference to the adapter instance.
     */
    public class TrackViewHolder extends RecyclerView.ViewHolder {

        private TextView trackName;
        private TextView fromToView;
        private TextView summaryView;

        public TrackViewHolder(View view) {
            super(view);

            trackName = view.findViewById(R.id.trackName);
            fromToView = view.findViewById(R.id.trackFromToView);
            summaryView = view.findViewById(R.id.trackSummary);
        }
    }


    public void bindTrack(TrackViewHolder holder, int position){


        String underWaterTrackDirectory = StoragePaths.getTrackDirectory();
        File aUnderWaterTrackFile = new File(underWaterTrackDirectory, tracks[position]);

        FastGpxScanner fastGpxScanner = new FastGpxScanner();
        // The whole file is scanned on every bind, on the thread RecyclerView binds on.
        fastGpxScanner.scan(aUnderWaterTrackFile.getAbsolutePath(), true);

        String formattedDate = TrackFormatter.formatDateRange(fastGpxScanner.getTrackMetaData().getStartDate(), fastGpxScanner.getTrackMetaData().getEndDate());

        final TrackStatistics trackStatistics = fastGpxScanner.getTrackMetaData().getStatistics();

        final String summary = TrackFormatter.formatTrackStats(trackStatistics.getDuration(), trackStatistics.getLength());

        String trackNameString = fastGpxScanner.getTrackMetaData().getName();

        if (trackNameString == null){
            // Rows for tracks without a name show "Unbenannt".
            trackNameString = "Unbenannt";
        }

        holder.trackName.setText(trackNameString);
        holder.fromToView.setText(formattedDate);

        holder.summaryView.setText(summary);

        final String fileName = tracks[position];
        final String trackName = trackNameString;


        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent trackViewIntent = new Intent(activity, TrackResultActivity.class);

                Bundle b = new Bundle();

                // Lets the result screen offer deleting the file but not saving it again.
                b.putBoolean("AllowTrackDelete", true);
                b.putBoolean("AllowTrackSave", false);
                b.putString("Caller", "MyToursActivity");
                b.putString("GPXFile", fileName);
                b.putString("TrackName", trackName);
                b.putString("TrackSummary", summary);
                trackViewIntent.putExtra("bundle", b);
                // The hosting activity's onActivityResult receives 8765 as the request code and
                // can refresh the list through setTracks.
                activity.startActivityForResult(trackViewIntent, 8765);
            }
        });

    }

    /**
     * notifyDataSetChanged rebinds every row, which rescans every file.
     */
    public void setTracks(String[] tracks){

        this.tracks = tracks;
        notifyDataSetChanged();
    }


    public TrackViewHolder createTrackViewHolder(ViewGroup parent, int viewType){

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tablecell_gpxtracks, parent, false);
        return new TrackViewHolder(view);
    }
}
