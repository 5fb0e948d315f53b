/*
 * Captures one snapshot of device and SDK identity, either from the live device plus a
 * LogSessionConfig or from stored JSON. toJson and fromJson convert to and from a JSON object with
 * fixed key names. toString, hashCode and equals all work on that serialized text, so two
 * instances are equal exactly when their JSON strings match. Parse failures are logged and yield
 * an instance whose every field is null.
 */
package com.pritavex.sdk.framework;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each DeviceInformation object is a potential 'version' 
 * of a device.
 */
final class DeviceInformation extends Object	{

	private static final String 
		LOG_TAG = "TUDeviceInformation";
	
	private final String devId, manufacturer, model,
	                     operatingSystem, buildNumber, deploymentKey, 
	                     sdkVersion, dbVersion, gpsVersion;
	
	/**
	 * All-null instance returned by fromJson when parsing fails. toJson turns it into "{}",
	 * because putting a null value into a JSONObject removes the key.
	 */
	private DeviceInformation()	{

	    devId = null;
	    manufacturer = null;
	    model = null;
	    operatingSystem = null;
	    buildNumber = null;
	    deploymentKey = null;
	    sdkVersion = null;
	    dbVersion = null;
	    gpsVersion = null;
	}
	
	private DeviceInformation(String devId, String manufacturer, String model,
	                          String operatingSystem, String buildNumber, 
	                          String deploymentKey, String sdkVersion, 
	                          String dbVersion, String gpsVersion)	{

	    this.devId = devId;
	    this.manufacturer = manufacturer;
	    this.model = model;
	    this.operatingSystem = operatingSystem;
	    this.buildNumber = buildNumber;
	    this.deploymentKey = deploymentKey;
	    this.sdkVersion = sdkVersion;
	    this.dbVersion = dbVersion;
	    this.gpsVersion = gpsVersion;
	}
	
	/**
	 * Hardware values come through DeviceInfo and SDK values from the configuration. The
	 * configuration is dereferenced, so it must be non-null; its context is used only for the
	 * device id.
	 */
	DeviceInformation(LogSessionConfig configuration)	{
		
		this.devId = DeviceInfo.getDeviceId(configuration.getContext());
		this.manufacturer = DeviceInfo.getManufacturer();
		this.model = DeviceInfo.getModel();
		this.operatingSystem = DeviceInfo.getAndroidVersion();
		this.buildNumber = DeviceInfo.getDisplayBuild();
		this.deploymentKey = configuration.getDeploymentKey();
		this.sdkVersion = configuration.getSdkVersion();
		this.dbVersion = configuration.getDbVersion();
		this.gpsVersion = configuration.getGpsVersion();
	}

	  /**
     * Convert a String to a DeviceInformation object
     */
    static DeviceInformation fromJson(String json)   {
        
        try {
            
            // Malformed text raises JSONException here and ends in the same all-null result as a
            // missing key.
            JSONObject jsonObject = new JSONObject(json);
            
            // getString throws JSONException when a key is absent. One missing field therefore
            // fails the whole parse and returns the all-null instance, not a partly filled one.
            String deviceId = jsonObject.getString("deviceId");
            String deviceManufacturer = jsonObject.getString("deviceManufacturer");
            String deviceModel = jsonObject.getString("deviceModel");
            String deviceOperatingSystem = jsonObject.getString("deviceOperatingSystem");
            String deviceBuildNumber = jsonObject.getString("deviceBuildNumber");
            String deploymentKey = jsonObject.getString("deploymentKey");
            String sdkVersion = jsonObject.getString("sdkVersion");
            String dbVersion = jsonObject.getString("dbVersion");
            String gpsVersion = jsonObject.getString("gpsVersion");
            
            return new DeviceInformation(deviceId, deviceManufacturer, deviceModel,
                deviceOperatingSystem, deviceBuildNumber, deploymentKey,
                sdkVersion, dbVersion, gpsVersion);
            
        }
        catch (JSONException e)  {
            Logger.log(LogLevel.WARNING.minCode, LOG_TAG, "Error during converting JSON to Strings: " + e.getMessage(), e);
        }
        
        // Reached only after the catch has logged a parse failure.
        return new DeviceInformation();
    }
    
    /**
     * Convert a DeviceInformation to a String
     */
    String toJson()     {
        
        // Keys written here must match those read in fromJson. A null field is left out of the
        // output and fromJson then rejects that string, so any instance with a null field
        // round-trips to the all-null instance.
        JSONObject jsonObject = new JSONObject();
        
        try {
            jsonObject.put("deviceId", this.devId);
            jsonObject.put("deviceManufacturer", this.manufacturer);
            jsonObject.put("deviceModel", this.model);
            jsonObject.put("deviceOperatingSystem", this.operatingSystem);
            jsonObject.put("deviceBuildNumber", this.buildNumber);
            jsonObject.put("deploymentKey", this.deploymentKey);
            jsonObject.put("sdkVersion", this.sdkVersion);
            jsonObject.put("dbVersion", this.dbVersion);
            jsonObject.put("gpsVersion", this.gpsVersion);
            
        }       
        catch (JSONException e)  {
            Logger.log(LogLevel.WARNING.minCode, LOG_TAG, "Error during converting JSON to Strings: " + e.getMessage(), e);
        }
        
        return jsonObject.toString();
    }

	protected final String getDeploymentKey() 	{
		return deploymentKey;
	}

    /**
     * Generate a String representation of the object
     */
    @Override
    public String toString()  {
        // equals and hashCode both use this whole string, prefix included.
        return "DI: [" + this.toJson() + "]";
    }

    /**
     * Override object hashCode
     */
    @Override
    public int hashCode()  {
        // Derived from the same string that equals compares, so equal objects always share a hash
        // code.
        return this.toString().hashCode();
    }

    /**
     * Override object equals
     */
    @Override
    public boolean equals(Object o) {
        
        if (o == null) {
            return false;
        } 
        else if (!(o instanceof DeviceInformation)) {
            return false;
        }
        
        DeviceInformation other = (DeviceInformation) o;

        // Fields are compared through the serialized text, so two null fields count as equal
        // because both are omitted from the JSON.
        return this.toString().equals(other.toString());
    }
}
