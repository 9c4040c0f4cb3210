/*
 * Downloads a job's map tiles and, on success, stores them and writes their images. Whatever the
 * outcome, it then advances the progress dialog once.
 */
package com.ralrevo.workbench_prod_esda_mobile;

public class TilesRunnable implements Runnable {

    private final MapData mapData;

    public TilesRunnable(MapData mapData){
        this.mapData = mapData;
    }

    @Override
    public void run() {
        mapData._tilesLoaded = mapData.downloadMapTiles(); //true, false or null
        if(mapData._tilesLoaded != null && mapData._tilesLoaded){
            //Successful download...insert tiles into DB
            mapData.storeMapTilesInDB();
        }
        mapData.incrementProgress();
    }
}
