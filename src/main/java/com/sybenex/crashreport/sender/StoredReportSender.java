/*
 * Turns native crash dump files in a report directory into "dumprp" info files, then uploads the
 * stored report files from that directory on a background thread. convertDumpFiles reads each
 * ".dmp" file as Base64, decides by sampling rate whether to keep the dump payload, writes an info
 * file through NCCRCollector and deletes the dump. startStoredReportSender runs run(), which sends
 * each file to a URL chosen by the file's name and pauses intervalMs after each one. The global
 * breadcrumb queue in CrashReporter is shared: conversion appends to it and reads it, then clears
 * it once the scan ends.
 */
package com.sybenex.crashreport.sender;

import com.sybenex.crashreport.Collector.NCCRBreadCrumbs;
import com.sybenex.crashreport.Collector.NCCRCollector;
import com.sybenex.crashreport.Config;
import com.sybenex.crashreport.CrashReporter;
import com.sybenex.crashreport.NccrLog;
import com.sybenex.crashreport.util.CompressUtil;
import com.sybenex.crashreport.util.TimeUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Random;
import java.util.Queue;

public class StoredReportSender implements Runnable {

	String path;
	NCCRCollector collector;
	int intervalMs;
	boolean forceSend;

	public StoredReportSender(final String path, final NCCRCollector collector, final int intervalMs, final boolean forceSend) {
		this.path = path;
		this.collector = collector;
		this.intervalMs = intervalMs;
	    this.forceSend = forceSend;
	}
	
	/**
	 * Crash Dump 를 읽어서, byte[] -> base64 String 으로 변환한다.
	 * @return 변환된 Base64 string
	 */
	static String readDumpBase64(final File file) {
		// The buffer is sized from the file length, so an empty file gives an empty Base64 string,
		// which convertDumpFiles treats as a read failure.
		byte[] dumpBuffer = new byte[(int)file.length()];
		
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new FileInputStream(file));
			dis.readFully(dumpBuffer);
		} catch (final FileNotFoundException e) {
			NccrLog.logError("FileNotFoundException예외가 발생하였습니다");
			e.printStackTrace();
		} catch (final IOException e) {
			NccrLog.logError("IOException 예외가 발생하였습니다");
			e.printStackTrace();
			// A null buffer is the failure signal: the method then returns null instead of
			// encoding.
			dumpBuffer = null;
		} catch (final Exception e) {
			NccrLog.logError("ChangeDumpFileToReport : 처리하지 않은 예외가 발생하였습니다");
			e.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(dumpBuffer == null) {
			return null;
		} else {
			return CompressUtil.encodeBase64(dumpBuffer);
		}
	}
	
	/**
	 * Breadcrumbs are cleared on the empty-directory path and after the loop, but not when the
	 * directory is missing.
	 */
	public static void convertDumpFiles(final String path) {

	    NccrLog.logInfo("ChangeDumpFileToReport");
		File dir = new File(path);
		
		if(dir.exists() == false) {
			NccrLog.logInfo("ChangeDumpFileToReport : " + path + " 폴더가 존재하지 않습니다.");
			return;
		}
		
		File[] dumpfiles = dir.listFiles();
		
		if(dumpfiles.length == 0) {
			NccrLog.logInfo("ChangeDumpFileToReport : " + path + " 에 파일이 존재하지 않습니다.");
			CrashReporter.clearBreadCrumbs();

			return;
		}
		
		for(File f : dumpfiles) {
			if (f.isFile()) {
				String filename = f.getName();
				
				if (filename.contains(".dmp")) {
				    NccrLog.logInfo("Crash dump 파일을 정보파일로 변환합니다.");
				    NCCRCollector.CRASHDATA_TYPE sampleType = NCCRCollector.CRASHDATA_TYPE.DUMP;
					//sampling 의 결과에 따라, 샘플되었을 경우에도, 정보 파일을 생성한다.
				    
				    int samplingRate = CrashReporter.getSamplingRate();
				    // A rate of 100 keeps every dump. Otherwise a draw from 0..99 at or above the
				    // rate marks the crash as SAMPLED. For example, with rate 30, draws 0..29 keep
				    // the dump (about 30%) and 30..99 sample it out; rate 0 samples out every
				    // crash.
				    if(samplingRate != 100 && new Random().nextInt(100) >= samplingRate) {
				        sampleType = NCCRCollector.CRASHDATA_TYPE.SAMPLED;
	                } 
					
					final String dumpData = readDumpBase64(f);
					
					// A failed read leaves the dump file in place, so a later call tries it again.
					if(dumpData == null || dumpData.length() == 0) {
					    NccrLog.logError("Fail to ReadBytesFromDump = " + filename);
						continue;
					} else {
					    NCCRCollector collector = new NCCRCollector();

			            // The crash time comes from the dump file's modification time, because the
			            // crash happened before this conversion runs.
			            String ts = TimeUtil.formatTimestamp(new Date(f.lastModified()));
						collector.setCrashTime(ts);
						
						// sampling 안된 것만 dump 데이터, logcat 데이터, breadcrumb 을 전송한다.
					    if (sampleType != NCCRCollector.CRASHDATA_TYPE.SAMPLED) {
					        collector.setDumpData(dumpData);

						    // For example, "a1.dmp" gives "a1.logcat", the companion file that
						    // run() leaves untouched.
						    final String logcatFilename = filename.replace(".dmp", ".logcat");
						    collector.setLogFileName(logcatFilename);
	    
	                        NccrLog.logInfo("dumpFileName = " + filename);
	                        NccrLog.logInfo("logcatFilename = " + logcatFilename);
                            
					        // An unhandled-exception crumb stamped with the crash time is added
					        // first, so the queue read next includes it.
					        CrashReporter.leaveBreadCrumb("", NCCRBreadCrumbs.BREADCRUMB_TYPE.UN_HANDLED_EXCEPTION, ts);
	                        Queue<Object> breadcrumbs = CrashReporter.getBreadCrumbs(false);
						    collector.setBreadcrumbs( breadcrumbs );
	                    }
	                    
						
						// The path is joined without a separator, so it needs a trailing one for
						// the file to land in the scanned directory. The "dumprp" tag is what
						// run() matches to route this file to the crash URL.
						String crashDumpInfoFileName = path + CrashReporter.createUniqueName("dumprp");
	                    NccrLog.logInfo("crashDumpInfoFileName = " + crashDumpInfoFileName);
	                    
	                    collector.writeCrashInfoToFile(sampleType, crashDumpInfoFileName);
	                    
						// The dump is deleted only if the info file now exists, so a failed write
						// keeps the dump for another try. A sampled crash still gets an info file
						// (crash time only), and its dump is deleted too.
						if(new File(crashDumpInfoFileName).exists() && f.exists())
						{
							f.delete();
						    NccrLog.logInfo("file deleted = " + filename);
						}
	                    
						NccrLog.logInfo("SaveCrashInfo Success : " + crashDumpInfoFileName);
						
					}
				} else {
					NccrLog.logInfo("ChangeDumpFileToReport : Crash dump 파일이 아니어서 변환하지 않고 스킵합니다.");
					continue;
				}
			}
		}
		
        CrashReporter.clearBreadCrumbs();
        
		return;
	}
	
	/**
	 * 저장된 리포트를 백그라운드 쓰레드로 전송한다.
	 */
	public static void startStoredReportSender(String path, NCCRCollector collector, int intervalMs, boolean forceSend) {
		StoredReportSender sender = new StoredReportSender(path, collector, intervalMs, forceSend);
		new Thread(sender).start();
	}

	/**
     * 해당 File 을 원하는 채널로 전송한다.
     */
    public void sendReport(final String url, final String filepath, final boolean isForced) {

        // The match is a substring match, so "https" anywhere in the URL selects the HTTPS sender.
        if (url.contains("https")) {
            HttpsReportSender.send(url, filepath, isForced);
            NccrLog.logInfo("ReportSenderHttp with https... url is = " + url + " file is = " + filepath);
        } else {
            HttpReportSender.send(url, filepath, isForced);
            NccrLog.logInfo("ReportSenderHttp with non-https... url is = " + url + " file is = " + filepath);
        }
    }

	/*
	 * 저장된 리포트 파일들을 종류별로 전송한다.
	 */
	@Override
	public void run() {

	    try{ 
            File dir = new File(path);
            if (!dir.exists()) {
                NccrLog.logError("[ StoredReportSender ] no directory. path = " + path);
                return;
            }
    
            File[] fileList = dir.listFiles();
    
            if (fileList.length == 0) {
                NccrLog.logError("[ StoredReportSender ] no files. path = " + path);
                return;
            }
            
            NccrLog.logInfo("[ StoredReportSender ] total files = " + fileList.length);
            
            for (File file : fileList) {
                if (file.isFile()) {
                    
                    // A name containing "gz" is skipped and is neither sent nor deleted here.
                    if ( file.getName().contains("gz") ) {
                        NccrLog.logInfo("[ StoredReportSender ] gzip file 은 skip 합니다. : " + file.getName());
                        continue;
                    }
                    
                    if ( file.getName().contains("runrp") ) {
                        NccrLog.logInfo("[ StoredReportSender ] App 실행 정보 파일을 전송합니다. : " + file.getName());
                        sendReport(Config.runInfoUrl, file.getPath(), forceSend);
                    } else if (file.getName().contains("tracerp")) {
                        NccrLog.logInfo("[ StoredReportSender ] 예외처리 정보 파일을 전송합니다. : " + file.getName());
                        sendReport(Config.crashUrl, file.getPath(), forceSend);
                    } else if (file.getName().contains("dumprp")) {
                        NccrLog.logInfo("[ StoredReportSender ] CrashDump 정보 파일을 전송합니다. : " + file.getName());
                        sendReport(Config.crashUrl, file.getPath(), forceSend);
                    } else if (file.getName().contains(".logcat")) {
                        // drop 하지 않고 file 을 그대로 둔다
                        // .logcat 파일을 보내지 않는다.
                    } else {
                        NccrLog.logError("[StoredReportSender] 정의되지 않은 확장자를 가진 파일이 있습니다. : " + file.getName());
                        file.delete();
                    }
                        
                    // The pause follows every handled file, including kept .logcat and deleted
                    // unknown files, to space out uploads. An interrupt or any other exception
                    // ends the whole scan.
                    Thread.currentThread().sleep(intervalMs);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
	}

}
