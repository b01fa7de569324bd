/*
 * Holds the API base URL, which the coronaads.api.base system property can override, the endpoint
 * paths appended to it, and the request header names.
 */
package com.quatadex.coronaads;

class Constants {
	static class URLs {
        static String BASE 	    = System.getProperty("coronaads.api.base", "https://monetize-api.example");
        static String INIT 	    = "/v1/init.json";
        static String AD    	= "/v2/ad.json";
        static String BEACON 	= "/v2/beacon.json";
    }
    static class Headers {
        static String DEVICE_INFO 	= "Device-Info";
        static String NETWORK_IDENT	= "X-Network-Ident";
    }
}
