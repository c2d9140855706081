/*
 * Lists saved GPX route plans in a RecyclerView, one row per file name found in the route plan
 * directory. Binding a row reads and parses that file. The row shows the metadata name, or "Route"
 * when there is none. Tapping a row opens PlanningActivity with the file name, title and
 * description in a nested bundle. Because the file is read during binding, every rebind of a row
 * reads it from storage again, on the thread that binds.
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
import com.welnovel.canua.activity.PlanningActivity;
import com.welnovel.canua.helpers.StoragePaths;
import com.welnovel.gpx.GpxBuilder;
import com.welnovel.gpx.GpxParser;
import com.welnovel.gpx.Metadata;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;

public class GpxRoutesAdapter extends RecyclerView.Adapter {


    /**
     * Holds bare file names, resolved against StoragePaths.getRoutePlanDirectory(). A null array
     * gives zero rows.
     */
    private String[] routeFiles;
    private AppCompatActivity activity;

    public GpxRoutesAdapter(AppCompatActivity activity, String[] routeFiles){
        super();

        this.routeFiles = routeFiles;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return (routeFiles != null ? routeFiles.length : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRouteViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){

        bindRoute((RouteViewHolder)holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView){
        super.onAttachedToRecyclerView(recyclerView);
    }


    public void bindRoute(RouteViewHolder holder, int position){

        String planningDirectory = StoragePaths.getRoutePlanDirectory();
        File aUnderWaterTrackFile = new File(planningDirectory, routeFiles[position]);

        // Get last modified date
        Date modifiedDate = new Date(aUnderWaterTrackFile.lastModified());

        GpxBuilder gpxBuilder = null;

        // An IOException is only printed. The row then falls back to the title "Route" and an
        // empty summary.
        try {
            String xmlString = FileUtils.readFileToString(aUnderWaterTrackFile, Charset.defaultCharset());
            gpxBuilder = GpxParser.parse(xmlString);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String summary = "";
        String title = null;

        // Both the builder and its metadata must exist before name and description are read.
        // Otherwise the defaults stay in place.
        if ((gpxBuilder != null) && (gpxBuilder.getMetadata() != null)){

            Metadata m = gpxBuilder.getMetadata();

            summary = m.getDesc();
            title = m.getName();
        }

        if (title == null){
            title = "Route";
        }

        holder.routeName.setText(title);

        // Copied into final locals so the click listener captures the values as they were at bind
        // time.
        final String fileName = routeFiles[position];
        final String routeName = title;
        final String routeSummary = summary;

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent trackViewIntent = new Intent(activity, PlanningActivity.class);

                Bundle b = new Bundle();

                // PlanningActivity receives "MyToursActivity" as the caller name.
                b.putString("Caller", "MyToursActivity");
                b.putString("GPXFile", fileName);
                b.putString("TrackName", routeName);
                b.putString("TrackSummary", routeSummary);
                // The extras are nested under the "bundle" key, so the receiver must read that
                // bundle rather than top-level extras.
                trackViewIntent.putExtra("bundle", b);
                activity.startActivity(trackViewIntent);
            }
        });

    }


    public RouteViewHolder createRouteViewHolder(ViewGroup parent, int viewType){

        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tablecell_gpxroutes, parent, false);
        return new RouteViewHolder(view);
    }

    public static class RouteViewHolder extends RecyclerView.ViewHolder {

        private TextView routeName;

        public RouteViewHolder(View view) {
            super(view);

            routeName = view.findViewById(R.id.routeName);
        }
    }
}
