package com.ralrevo.workbench_prod_esda_mobile;

import android.content.ContentValues;

import com.ralrevo.esda.transport.TransportReader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKTWriter;

/**
 * Implementation of the FeatureStreamProcessor in the transport api.
 * This holds the data in memory, then processes it for insertion in bulk into
 * the database.
 */
public class ProcessFeatures implements TransportReader.FeatureStreamProcessor {

    public String _datakey;
    public ArrayList<ContentValues> _mapFeatures;
    public ArrayList<ContentValues> _mapFeatureTypes;

    /**
     * The datakey goes into every row so storeMapFeaturesInDB can replace a job's rows by key.
     */
    public ProcessFeatures(String datakey){
        _mapFeatures = new ArrayList<>();
        _mapFeatureTypes = new ArrayList<>();
        _datakey = datakey;
    }

    /**
     * Called once per feature by the transport reader. Geometry arrives as WKB and is stored as
     * WKT text. A feature whose geometry fails to parse, is invalid or is empty is dropped without
     * notice and never reaches _mapFeatures.
     */
    public void processFeature(int fid, byte[] geom, int featuretypeid, String description, String attr, float sizeFactor, float rotation, Integer color, Integer fillColor, Float linewidth, float[] dashPattern, String symbolName){
        //Load geometry as Well Known Text
        WKBReader wkbReader = new WKBReader();
        WKTWriter wktWriter = new WKTWriter();
        String wkt;
        try
        {
            Geometry geometry = wkbReader.read(geom);
            //Make sure the geometry is valid and not empty
            if (geometry.isValid() && !geometry.isEmpty()){
                wkt = wktWriter.write(geometry);
            } else {
                //do not proceed, invalid or empty geometry
                return;
            }
        } catch (ParseException e) {
            //do not process invalid geometry
            return;
        }

        ContentValues values = new ContentValues();
        values.put("datakey", _datakey);
        values.put("fid", fid);
        values.put("geom", wkt);
        values.put("featuretypeid", featuretypeid);
        values.put("description", description);
        values.put("attr", attr);
        values.put("sizefactor", sizeFactor);
        values.put("rotation", rotation);
        // color, fillcolor and linewidth may be null and are then stored as NULL.
        values.put("color", color);
        values.put("fillcolor", fillColor);
        values.put("linewidth", linewidth);
        values.put("symbolname", symbolName);
        if(dashPattern != null) {
            // The dashpattern column is left out when the pattern is null. A JSONException from a
            // NaN or infinite value also leaves it out, but the feature is still kept.
            try {
                final JSONArray array = new JSONArray();
                for (int i = 0; i < dashPattern.length; ++i) {
                    array.put(i, dashPattern[i]);
                }
                values.put("dashpattern", array.toString());//JSONArray.toString() is a valid JSON string (ie '[20,15]' )
            } catch (JSONException je) {
                //Data is not valid JSON, continue...
            }
        }
        _mapFeatures.add(values);
    }

    /**
     * Called once per feature type. The booleans are stored as SQLite integers.
     */
    public void processFeatureType(int featuretypeid, String name, String description, boolean issymboltype, boolean isselectable){
        ContentValues values = new ContentValues();
        values.put("datakey", _datakey);
        values.put("featuretypeid", featuretypeid);
        values.put("name", name);
        values.put("description", description);
        values.put("issymboltype", issymboltype);
        values.put("isselectable", isselectable);
        _mapFeatureTypes.add(values);
    }
}
