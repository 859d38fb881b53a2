/*
 * Tracks whether billing work is in progress, held in one shared instance. It keeps two separate
 * records. The first is a single flag with an optional method name, written by setRunning. The
 * second is a set of per-domain flags in a sparse array, written by putRunningStatus and scanned
 * by the isRunningStatus family. Both writers overwrite latestRunningMethod, so getRunningMethod
 * reports whichever of them ran last. Only instance creation is synchronized; the state itself is
 * plain fields.
 */
package com.sybenex.android.mop.billing;

import android.util.SparseBooleanArray;

import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.utils.LogUtils;

/**
 * class BillingStatus
 */
public class BillingStatus {
	private static final String TAG 			= BillingStatus.class.getSimpleName();
	
    /**
     * Created on the first getInstance call and reused for the life of the process.
     */
    private static BillingStatus mInstance 		= null;
    private boolean isRunning 					= false;
    private String latestRunningMethod 			= null;
    /**
     * Maps a domain id to its running flag. Keys are only ever added or overwritten, never
     * removed, so a domain set to false stays in the array and the scans below skip it.
     */
    private SparseBooleanArray storedStatusArray;
    
    /**
    *
    * constructor
    */
    private BillingStatus() {
        isRunning = false;
        latestRunningMethod = null;
        storedStatusArray = new SparseBooleanArray();
    }

    /**
     * get instance
     * @return
     */
    public static BillingStatus getInstance() {
        if (mInstance == null) {
        	synchronized(BillingStatus.class) {
        	    if(mInstance == null) {
        	    	mInstance = new BillingStatus();
        	    }
        	}
        }
        return mInstance;
    }

    /**
     * get running method name
     * @return
     */
    public String getRunningMethod() {
        return latestRunningMethod;
    }

    /**
     * is running status
     * @return
     */
    public boolean isRunning() {
        return isRunning;
    }


    /**
     * is running status
     * @return
     */
    public boolean isRunningStatus() {
        // Returns true if any stored domain flag is true, and false on an empty array. The loop
        // does not stop at the first match, so every key is logged.
        boolean result = false;
        for (int i = 0; i < storedStatusArray.size(); i++) {
	        int key = storedStatusArray.keyAt(i);
	        LogUtils.d(TAG, "isRunningStatus-> key: " + key + ", runningAtLeast: " + result);
	        if (storedStatusArray.get(key) == Boolean.TRUE) {
	            result = true;
	        }
	    }
        return result;
    }
    
    public boolean isRunningStatus(int domain) {
    	// A domain that was never put returns the default false.
    	return storedStatusArray.get(domain, false);
    }

    /**
     * is running status
     * @return
     */
    public boolean isRunningStatusInDomains(int... domains) {
        // True only for a domain that is both stored as true and listed. Example: with {1:true,
        // 2:false}, passing (2, 3) gives false and passing (1) gives true. Passing no domains
        // always gives false.
        boolean result = false;
        for (int i = 0; i < storedStatusArray.size(); i++) {
	        int key = storedStatusArray.keyAt(i);
	        LogUtils.d(TAG, "isRunningStatusInDomains-> key: " + key + ", runningAtLeast: " + result);
	        if (storedStatusArray.get(key) == Boolean.TRUE) {
	        	for (int domain : domains) {
	        		if (key == domain) {
	        			result = true;
	        			break;
	        		}
	        	}
	        }
	    }
        return result;
    }
    
    /**
     * is running status
     * @return
     */
    public boolean isRunningStatusWithoutExceptDomains(int... domains) {
        // True when some domain stored as true is not in the exclusion list. Example: with
        // {1:true, 2:true}, excluding (1) still gives true through 2. With an empty list this
        // behaves like isRunningStatus().
        boolean result = false;
        for (int i = 0; i < storedStatusArray.size(); i++) {
	        int key = storedStatusArray.keyAt(i);
	        LogUtils.d(TAG, "isRunningStatusWithoutExceptDomains-> key: " + key + ", runningAtLeast: " + result);
	        if (storedStatusArray.get(key) == Boolean.TRUE) {
	        	boolean except = false;
	        	for (int domain : domains) {
	        		if (key == domain) {
	        			except = true;
	        			break;
	        		}
	        	}
	        	if (!except) {
        			result = true;
        		}
	        	
	        }
	    }
        return result;
    }

	public void putRunningStatus(int domain, boolean status) {
    	storedStatusArray.put(domain, status);
    	// The name is recorded even when status is false, so it reflects the last domain touched,
    	// not necessarily one that is running.
    	latestRunningMethod = NcDomain.valueOf(domain).name();
    }
    
    /**
     * set the running status as false or performed method name
     * @param status
     */
    public void setRunning(boolean status) {
        setRunning(status, null);
    }

    /**
     * set the running status as true or false and performed method name
     * @param status
     * @param methodName
     */
    public void setRunning(boolean status, String methodName) {
        // The name is dropped when status is false, so stopping always clears it.
        latestRunningMethod = status ? methodName : null;
        isRunning = status;
    }
}
