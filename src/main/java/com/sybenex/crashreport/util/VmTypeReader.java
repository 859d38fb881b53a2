/*
 * Detects the VM type on a background thread and saves it in the "nccrPref" shared preferences,
 * retrying with growing waits until a known type is found or the time budget is used up. run()
 * first reads the saved value and does nothing more if a type other than Unknown is already
 * stored. Otherwise it calls CrashReporter.detectVmType repeatedly. Each result is stored, and a
 * breadcrumb is added for it.
 */
package com.sybenex.crashreport.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybenex.crashreport.Config;
import com.sybenex.crashreport.CrashReporter;
import com.sybenex.crashreport.NccrLog;

public class VmTypeReader implements Runnable {
    
    /**
     * These defaults are replaced by the constructor's arguments.
     */
    private long timeLimit            = 5000;
    private long interval             = 1000;
    private long backoffFactor        = 2;
    
    
    public VmTypeReader(long timeLimitMillis, long initIntervalMillis, long backoffFactor) {
        timeLimit = timeLimitMillis;
        interval = initIntervalMillis;
        this.backoffFactor = backoffFactor;
    }

    public static void startVmTypeCheck(long timeLimitMillis, long initIntervalMillis, long backoffFactor) {
        Runnable rr = new VmTypeReader(timeLimitMillis, initIntervalMillis, backoffFactor);
        (new Thread(rr)).start();
    }
    

    @Override
    public void run() {
        long currentRunTime = 0;
        long lastRunTime = 0;

        NccrLog.logInfo("[NcgmVMTypeReader] VM Type 검사를 시작합니다.");

        SharedPreferences settings = CrashReporter.getContext().getSharedPreferences("nccrPref", Context.MODE_PRIVATE);
        String vmType = settings.getString("nccrPref_key_vmtype", null);
        if(vmType == null || vmType.equals(Config.VM_TYPE.Unknown.toString())) {
        	
        	Config.VM_TYPE currentVmType = Config.VM_TYPE.Unknown;
        	long initialInterval = interval + 1;
            // The budget counts scheduled intervals, not elapsed time. With limit 5000, interval
            // 1000 and factor 2, attempts start at once, then after more than 2000 ms, then after
            // more than 4000 ms, and the total of 7000 ends the loop after three tries.
            while(currentRunTime < timeLimit) {
                boolean needAnotherRun = (currentVmType == null || currentVmType == Config.VM_TYPE.Unknown);
                if(!needAnotherRun) {
                    break;
                }
                // The loop polls the clock rather than sleeping. A zero lastRunTime makes the
                // first attempt start immediately.
                if(needAnotherRun && System.currentTimeMillis() - lastRunTime > interval) {
                    currentRunTime += interval;
                    interval *= backoffFactor;
                    lastRunTime = System.currentTimeMillis();

                    long vmTypeLongValue = CrashReporter.detectVmType();
                    // These two results, logged as a missing module or method, leave the type
                    // Unknown, so the loop keeps trying until the budget runs out.
                    if(vmTypeLongValue == 10001L) {
                        NccrLog.logInfo("[Ncgm VM Type Reader] Could not find ncgm module");
                        continue;
                    }
                    else if(vmTypeLongValue == 10002L) {
                        NccrLog.logInfo("[Ncgm VM Type Reader] Could not find ncgm method");
                        continue;
                    }
                    
                    currentVmType = Config.VM_TYPE.fromValue(vmTypeLongValue);
                    // A value with no matching enum entry is saved as NotYetAdded, but a null type
                    // keeps the loop running. Only a type that is neither null nor Unknown stops
                    // it early.
                    String currentVmTypeName = currentVmType != null ? currentVmType.toString() : Config.VM_TYPE.NotYetAdded.toString();
                    
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("nccrPref_key_vmtype", currentVmTypeName);
                    // commit writes synchronously, which suits this background thread.
                    editor.commit();
                    
                    CrashReporter.addBreadCrumb("VM type is " + currentVmTypeName);
                    NccrLog.logInfo("[Ncgm VM Type Reader] VM Type이 새로 저장되었습니다.." + currentVmTypeName);
                }
            }
            
            NccrLog.logInfo("[Ncgm VM Type Reader finish] time limit is " + timeLimit);
        }
        else {
            NccrLog.logInfo("[NcgmVMTypeReader] VM Type이 이미 저장 되어 있습니다. : " + vmType);
        }
    }
}
