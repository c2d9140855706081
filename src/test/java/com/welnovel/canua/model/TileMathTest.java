/*
 * Checks TileMath on one box around Wesenberg: the zoom-10 tiles covering it, their "x,y,z;…" text
 * and key, parsing a tile back, and the longitude edges of a tile.
 */
package com.welnovel.canua.model;

import static org.junit.Assert.assertEquals;

import com.welnovel.canua.helpers.TileMath;

import org.junit.Test;
import org.osmdroid.util.BoundingBox;

import java.util.ArrayList;

public class TileMathTest {

    @Test
    public void tilesCoveringABoxAreSerialised() {
        // north, east, south, west around Wesenberg: z10 tiles x 548..549, y 332
        ArrayList<TileMath.Tile> tiles = TileMath.tilesCovering(new BoundingBox(53.33, 13.2, 53.25, 12.9), 10);
        assertEquals("548,332,10;549,332,10", TileMath.serializeTiles(tiles));
        assertEquals("_10_548_332", tiles.get(0).toKey());
        TileMath.Tile parsed = new TileMath.Tile("549,332,10");
        assertEquals(549, parsed.getTileX());
        BoundingBox bounds = TileMath.tileBounds(548, 332, 10);
        // West edge = 548 / 1024 * 360 − 180 = 12.65625. East edge = 549 / 1024 * 360 − 180 =
        // 13.0078125.
        assertEquals(12.65625, bounds.getLonWest(), 1e-9);
        assertEquals(13.0078125, bounds.getLonEast(), 1e-9);
        // Here east (12.9) lies west of west (13.2), and this box with east and west swapped
        // covers no tile.
        assertEquals(0, TileMath.tilesCovering(new BoundingBox(53.3, 12.9, 53.2, 13.2), 10).size());
    }
}
