/*
 * Registry of BleProtocol objects by name; lookups by protocol name delegate to the matching
 * entry, and an unknown name gives null or false.
 */
package com.quaderen.logger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

class BleProtocols {
	HashMap<String,BleProtocol> mProtocols = new HashMap<String,BleProtocol>();

	/**
	 * The first registration of a name wins; later ones with the same name are ignored.
	 */
	public void registerProtocol(String name, JSONObject parameters) {
		if (!mProtocols.containsKey(name)) {
			mProtocols.put(name, new BleProtocol(name,parameters));
		}
	}

	public String getProtocolForService(UUID suuid) {
		String protocol = null;
		// Every entry is checked, so if several share the UUID the one returned depends on HashMap
		// iteration order.
		for (Map.Entry<String, BleProtocol> entry : mProtocols.entrySet()) {
			String result = entry.getValue().getProtocolForService(suuid);
			if (result != null) {
				protocol = result;
			}
		}
		return protocol;
	}

	public UUID getUUID(String protocol, String key) {
		try {
			BleProtocol bleProtocol = mProtocols.get(protocol);
			// An unknown name makes bleProtocol null and the NullPointerException is caught,
			// returning null.
			return bleProtocol.getUUID(key);
		} catch (Exception e) {
		}
		return null;
	}

	public boolean isWriteNoResponse(String protocol) {
		try {
			BleProtocol bleProtocol = mProtocols.get(protocol);
			return bleProtocol.isWriteNoResponse();
		} catch (Exception e) {
		}
		return false;
	}

}
