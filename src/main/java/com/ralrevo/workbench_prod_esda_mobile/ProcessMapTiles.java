package com.ralrevo.workbench_prod_esda_mobile;

import android.content.ContentValues;

import com.ralrevo.esda.transport.TransportReader;

import java.util.ArrayList;

/**
 * Implementation of the MapTileProcessor in the transport api.
 * This holds the tiles in memory until MapData.storeMapTilesInDB inserts them in bulk.
 */
public class ProcessMapTiles implements TransportReader.MapTileProcessor {

    public String _datakey;
    public ArrayList<ContentValues> _mapTiles;
    public ArrayList<ContentValues> _mapTileLookup;
    public ArrayList<ContentValues> _mapTileUsage;

    /**
     * The datakey goes into every usage row so storeMapTilesInDB can replace a datakey's rows.
     */
    public ProcessMapTiles(String datakey){
        _mapTiles = new ArrayList<>();
        _mapTileLookup = new ArrayList<>();
        _mapTileUsage = new ArrayList<>();
        _datakey = datakey;
    }

    /**
     * Called once per tile record of the stream. A tile without image or hash bytes is skipped.
     * The hash is stored as lowercase hex text in both map_tiles and map_tile_lookup, so the two
     * tables join on it whatever bytes the server sends.
     */
    public void processMapTile(int z, int x, int y, byte[] image, byte[] hash){
        if(image == null || hash == null){
            return;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        String hashText = hex.toString();

        ContentValues tile = new ContentValues();
        tile.put("hash", hashText);
        tile.put("image", image);
        _mapTiles.add(tile);

        ContentValues lookup = new ContentValues();
        lookup.put("z", z);
        lookup.put("x", x);
        lookup.put("y", y);
        lookup.put("hash", hashText);
        _mapTileLookup.add(lookup);

        ContentValues usage = new ContentValues();
        usage.put("datakey", _datakey);
        usage.put("z", z);
        usage.put("x", x);
        usage.put("y", y);
        _mapTileUsage.add(usage);
    }
}
