/*
 * Downloads the server's property settings as JSON on a new thread and passes them to
 * CrashReporter.applyServerProperties. fetchPropertiesAsync creates a fetcher holding the base URL
 * and service name and starts it. run() builds the request URL, reads the whole response, parses
 * it and applies it. Any failure is printed and nothing is applied.
 */
package com.sybenex.crashreport.util;

import com.sybenex.crashreport.CrashReporter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST 를 통해 System Properties 를 Fetch 하여 읽어온다.
 */
public class PropertiesFetcher implements Runnable {

    /**
     * 크래시 리포팅 서버의 Base URL
     */
    private String baseUrl;
    /**
     * 서비스 이름
     */
    private String serviceName;
    
    public PropertiesFetcher(final String baseUrl, final String serviceName) {
        this.baseUrl = baseUrl;
        this.serviceName = serviceName;
    }
    
    /**
     * 크래시 리포팅 서버에서 System Properties 를 Fetch 하여 읽어온다...
     */
    public static void fetchPropertiesAsync(String baseUrl, String serviceName) {
        (new Thread(new PropertiesFetcher(baseUrl, serviceName))).start();
    }
    
    @Override
    public void run() {
        // For service "svc" the path becomes "/cr/v1.0/svc:1/properties" after the base URL, so
        // the base URL needs no trailing slash.
        String requestUrlString = this.baseUrl + "/cr/v1.0/" + serviceName + ":1/properties";
        try {
            URL httpUrl = new URL(requestUrlString);
            
            BufferedReader in = new BufferedReader(new InputStreamReader(httpUrl.openStream()));
            
            String jsonString = "";
            try {
                // Lines are joined without their line breaks, which JSON parsing tolerates.
                for(String line = ""; (line = in.readLine()) != null;  jsonString += line);
            } finally {
                in.close();
            }
            
            JSONObject json = new JSONObject(jsonString);
            CrashReporter.applyServerProperties(json);
        }
        catch(MalformedURLException ex) {
            ex.printStackTrace();
            return;
        }
        catch(JSONException ex) {
            ex.printStackTrace();
            return;
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

}
