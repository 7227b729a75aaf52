/*
 * Holds one named BLE protocol: its JSON parameters give the service UUID, other UUIDs by key and
 * the writeNoResponse flag.
 */
package com.quaderen.logger;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class BleProtocol {
	String mName;
	JSONObject mParameters;
	UUID mUUID = null;

	BleProtocol(String name, JSONObject parameters) {
		mName = name;
		mParameters = parameters;
		try {
			// A missing "service" key leaves mUUID null, so getProtocolForService never matches.
			mUUID = UUID.fromString(parameters.getString("service"));
		} catch (JSONException je) {
		}
	}

	public String getProtocolForService(UUID suuid) {
		if ((suuid == null) || !suuid.equals(mUUID)) {
			return null;
		}
		return mName;
	}

	/**
	 * Returns null for a missing key; a present but malformed string makes UUID.fromString throw.
	 */
	public UUID getUUID(String key) {
		try {
			String id = mParameters.getString(key);
			if (id == null) {
				return null;
			}
			return UUID.fromString(id);
		} catch (JSONException je) {
		}
		return null;
	}

	public boolean isWriteNoResponse() {
		try {
			return mParameters.getBoolean("writeNoResponse");
		} catch (JSONException je) {
		}
		return false;
	}

}
