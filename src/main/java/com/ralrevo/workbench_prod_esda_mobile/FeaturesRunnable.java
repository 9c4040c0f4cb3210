/*
 * Downloads a job's map features, stores them and reports success to the optional callback.
 * Whatever the outcome, it then advances the shared progress dialog once.
 */
package com.ralrevo.workbench_prod_esda_mobile;

public class FeaturesRunnable implements Runnable {

    private final MapData mapData;
    private final Callback callback;

    public FeaturesRunnable(MapData mapData, Callback callback){
        this.mapData = mapData;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Set before incrementProgress, which reads it to pick the job's highlight colour; null
        // means nothing needed downloading, so the callback is skipped.
        mapData._featuresLoaded = mapData.downloadMapFeatures(); //true, false or null
        if(mapData._featuresLoaded != null && mapData._featuresLoaded){
            //Successful download...feature based job, insert into DB
            mapData.storeMapFeaturesInDB();
            if(callback != null){
                //success...execute callback
                callback.success(mapData._job);
            }
        }
        mapData.incrementProgress();
    }
}
