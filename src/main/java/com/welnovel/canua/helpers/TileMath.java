/*
 * Converts between coordinates and Web Mercator tile numbers and lists the tiles that cover a
 * bounding box at a zoom level. Tile holds x, y and zoom and computes its bounds on construction.
 * serializeTiles writes tiles as x,y,zoom entries joined by semicolons, the form the string
 * constructor parses, while toKey gives a separate underscore form in the order zoom, x, y.
 */
package com.welnovel.canua.helpers;

import org.osmdroid.util.BoundingBox;

import java.util.ArrayList;

public class TileMath {

    public static class Tile {

        public Tile(int x, int y, int zoom) {
            tileX = x;
            tileY = y;
            this.zoom = zoom;

            bounds = tileBounds(tileX, tileY, zoom);
        }

        public Tile(String key) {
            // parse "x,y,zoom"
            String[] parts = key.split(",");
            tileX = Integer.parseInt(parts[0]);
            tileY = Integer.parseInt(parts[1]);
            zoom = Integer.parseInt(parts[2]);

            bounds = tileBounds(tileX, tileY, zoom);
        }

        public String toKey() {
            return String.format("_%d_%d_%d", zoom, tileX, tileY);
        }

        private int tileX, tileY, zoom;
        private BoundingBox bounds;

        public int getTileX() {
            return tileX;
        }

        public int getTileY() {
            return tileY;
        }

        public int getZoom() {
            return zoom;
        }
    }

    // Conversions between coordinates and slippy map (Web Mercator) tile numbers

    private static double tileToLongitude(int x, int zoom) {
        return x / Math.pow(2.0, zoom) * 360.0 - 180;
    }

    public static int longitudeToTileX(Double lon, int zoom) {
        // At zoom z there are 2^z columns; longitude 0 at zoom 1 gives floor(180 / 360 * 2) = 1.
        return (int) Math.floor((lon + 180) / 360 * (1<<zoom));
    }

    private static double tileToLatitude(int y, int zoom) {
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, zoom);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public static int latitudeToTileY(Double lat, int zoom) {
        // Rows grow southward; latitude 0 at zoom 1 gives log(tan 0 + 1 / cos 0) = 0, so (1 - 0) /
        // 2 * 2 = 1.
        return (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1 << zoom));
    }

    public static String serializeTiles(ArrayList<Tile> tiles) {
        String ret = "";

        for (int i = 0; i< tiles.size(); i++) {
            Tile tile = tiles.get(i);
            if (i == 0) {
                // x,y,zoom entries separated by ';'
                ret = String.format("%d,%d,%d", tile.getTileX(), tile.getTileY(), tile.getZoom());
            } else {
                ret = String.format("%s;%d,%d,%d", ret, tile.getTileX(), tile.getTileY(), tile.getZoom());
            }
        }

        return ret;
    }

    public static ArrayList<Tile> tilesCovering(BoundingBox bb, int zoom) {
        ArrayList<Tile> tiles = new ArrayList<>();
        if (bb != null) {
            // determine tilex + tiley for corners on which bb depends
            int tilexNW = longitudeToTileX(bb.getLonWest(), zoom);
            int tilexSE = longitudeToTileX(bb.getLonEast(), zoom);
            int tileyNW = latitudeToTileY(bb.getLatNorth(), zoom);
            int tileySE = latitudeToTileY(bb.getLatSouth(), zoom);

            // North maps to the smaller row, so y runs from the north corner down; a box from -10
            // to 10 in both latitude and longitude at zoom 1 spans x 0..1 and y 0..1, which gives
            // four tiles, column by column.
            for (int tx =tilexNW; tx <= tilexSE; tx++) {
                for (int ty = tileyNW; ty <= tileySE; ty++) {
                    Tile tile = new Tile(tx,ty,zoom);
                    tiles.add(tile);
                }
            }
        }
        return tiles;
    }

    public static BoundingBox tileBounds(int x, int y,  int zoom) {
        double n = tileToLatitude(y, zoom);
        double s = tileToLatitude(y + 1, zoom);
        double w = tileToLongitude(x, zoom);
        double e = tileToLongitude(x + 1, zoom);
        // A tile's south edge is the next row's north edge; tile 0,0 at zoom 1 spans about 85.05
        // down to 0 degrees latitude and -180 to 0 degrees longitude, passed as north, east,
        // south, west.
        return new BoundingBox(n, e, s,w);
    }
}
