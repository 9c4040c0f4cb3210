/*
 * Holds one job's fields as public strings plus a read-only flag, and renders them as a JSONObject
 * or as one line of text. It is Serializable, so instances can pass through Java serialization.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Job implements Serializable
{

	public String _id;
	public String _name;
	public String _jobdata;

	public String _lat;
	public String _lon;
	public String _type;
	public String _jobtype;
	public String _key;
	public String _datakey;
	public boolean _readonly;

	public Job(String id,String lat,String lon,String type,String jobtype,String name,String datakey, String key, boolean readonly)
	{
		// Delegates with a null jobdata.
		this(id,lat,lon,type,jobtype,name,datakey,key,null,readonly);
	}

	public Job(String id,String lat,String lon,String type,String jobtype,String name, String datakey, String key, String jobdata, boolean readonly)
	{
		this._id = id;
		this._lat = lat;
		this._lon = lon;
		this._type = type;
		this._jobtype = jobtype;
		this._name = name;
		this._datakey = datakey;
		this._key = key;
		this._jobdata = jobdata;
		this._readonly = readonly;
	}

	/**
	 * Leaves out _jobdata. org.json drops a key whose value is null, and a JSONException is
	 * swallowed, so the object returned may be partial.
	 */
	public JSONObject toJSON()
	{
		JSONObject j = new JSONObject();
		try{
			j.put("id",_id);
			j.put("name",_name);
			j.put("type",_type);
			j.put("jobtype",_jobtype);
			j.put("lat",_lat);
			j.put("long",_lon);
			j.put("datakey",_datakey);
			j.put("key",_key);
			j.put("readonly",_readonly);
		}catch(JSONException e){

		}
		return j;
	}

	@Override
    public String toString(){
        // Commas are removed from the name so the ", " separators stay unambiguous, for example
        // "Main, North" prints as "Main North". A null name prints as null.
        return "id::"+_id+", name::"+(_name!=null?_name.replace(",",""):null)+", type::"+_type+", jobtype::"+_jobtype+", lat::"+_lat+", long::"+_lon+", datakey::"+_datakey+", key::"+_key+", readonly::"+_readonly;
    }

}
