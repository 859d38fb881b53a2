/*
 * Holds the result of one latency measurement: the network, region code, country and city, plus
 * two float latencies from a simple ping and an HTTP ping, each set and read through a plain
 * setter and getter.
 */
package com.sybenex.android.mop.internal;

public class LatencyInfo  {
	
	private String network;

	private String regionCode;
	
	private String country;
	
	private String city;
	
	/**
	 * Fields that are never set read back as 0.0.
	 */
	private float simplePingLatency;
	
	private float httpPingLatency;
	
	
	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}
	
	public float getHttpPingLatency() {
		return httpPingLatency;
	}
	
	public String getNetwork() {
		return network;
	}

	
	public String getRegionCode() {
		return regionCode;
	}
	
	
	public float getSimplePingLatency() {
		return simplePingLatency;
	}
	
	
	public void setCity(String city) {
		this.city = city;
	}

	public void setCountry(String country) {
		this.country = country;
	}
	
	
	public void setHttpPingLatency(float httpPingLatency) {
		this.httpPingLatency = httpPingLatency;
	}
	
	public void setNetwork(String network) {
		this.network = network;
	}

	public void setRegionCode(String regionCode) {
		this.regionCode = regionCode;
	}
	
	public void setSimplePingLatency(float simplePingLatency) {
		this.simplePingLatency = simplePingLatency;
	}

	
	/**
	 * Writes each field as name:value followed by ", ", the last one included; unset strings print
	 * as null, for example "network:null, ... httpPingLatency:0.0, ".
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("network").append(":").append(network).append(", ");
		sb.append("regionCode").append(":").append(regionCode).append(", ");
		sb.append("country").append(":").append(country).append(", ");
		sb.append("city").append(":").append(city).append(", ");
		sb.append("simplePingLatency").append(":").append(simplePingLatency).append(", ");
		sb.append("httpPingLatency").append(":").append(httpPingLatency).append(", ");
		
		return sb.toString();
	}

}
