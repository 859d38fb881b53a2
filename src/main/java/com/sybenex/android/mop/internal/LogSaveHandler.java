/*
 * Stores JSON log entries as lines in rotating files under an ncmaplog folder inside the app's
 * files directory, and lets callers read them back file by file. Each file is named
 * map_<index>.log_<errorCount>. Writes go to the highest-index file, and a new file with the next
 * index and error count 0 is started once that file reaches mLogMaxCount lines. Callers walk saved
 * files in index order with getSavedFileName, read them with readLog, bump a file's error count by
 * renaming it, and decide deletion by error count or age. checkPolicy caps total folder size
 * before a write, either dropping the oldest file or refusing the write.
 */
package com.sybenex.android.mop.internal;

import android.text.TextUtils;

import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LogSaveHandler {
	
	private static final String TAG = LogSaveHandler.class.getSimpleName();
	
	private final String MAP_LOG_FOLDER = "/ncmaplog";
	private final String FILE_NAME_PREFIX = "map_";
	private final String FILE_NAME_POSTFIX = ".log_";
	/**
	 * Matches names such as map_3.log_0; the name list and every parsing helper below rely on this
	 * shape.
	 */
	private final String FILE_REGEX = "^map_\\d+.log_\\d+$";
	private final int DELETE_FILE_ERROR_COUNT = 5;
	private final int DELETE_FILE_DATE = 30;
	/**
	 * 30 days in milliseconds (30 × 24 × 3600 × 1000); files at least this old qualify for
	 * deletion in checkDeleteFileByDate.
	 */
	private final long DELETE_FILE_MDATE = 2592000000l;
	
	/**
	 * Values accepted by setLogOverflowPolicy; checkPolicy treats any other value as no action and
	 * allows the write.
	 */
	private final int OVERFLOW_POLICY_BEFORE = 0;
	private final int OVERFLOW_POLICY_AFTER = 1;
	
	/**
	 * Total folder size limit in bytes; 0, the default, disables the size check in checkPolicy.
	 */
	private long mLogLimitSize;
	/**
	 * Lines per file before rotation; init sets 100 unless setLogMaxCount changes it.
	 */
	private int mLogMaxCount;
	private int mLogOverflowPolicy;
	
	private static LogSaveHandler mInstance;
	private File mFolder;
	
	private LogSaveHandler() {
		init();
	}
	
	/**
	 * Reports whether get() has already created the instance, without creating it.
	 */
	public static boolean checkInstance() {
		return (mInstance != null) ? true : false;
	}
	
	/**
	 * Lazily creates the single instance; the second null check inside the lock stops two threads
	 * that both saw null from each building one.
	 */
	public static LogSaveHandler get() {
		if (mInstance == null) {
			synchronized (LogSaveHandler.class) {
				if (mInstance == null) {
					mInstance = new LogSaveHandler();
				}
			}
		}
		return mInstance;
	}
	
	private void init() {
		// Requires NcPlatformSdk to already hold an application context; mkdir leaves an existing
		// folder as it is.
		String path = NcPlatformSdk.getApplicationContext().getFilesDir().getAbsolutePath();					
		mFolder = new File(path.concat(MAP_LOG_FOLDER));		
		mFolder.mkdir();
		mLogMaxCount = 100;
	}
	
	/**
	 * Returns matching file names sorted by ascending index, or null rather than an empty list
	 * when the folder has none or cannot be listed.
	 */
	private List<String> getFileNameList() {
		List<String> mapLogFileNameList = null;
		
		File[] mapLogFiles = mFolder.listFiles(new FilenameFilter() {			
			@Override
			public boolean accept(File dir, String filename) {
				if (filename.matches(FILE_REGEX)) {
					return true;
				}
				return false;
			}
		});
		
		if (mapLogFiles != null && mapLogFiles.length > 0) {
			mapLogFileNameList = new ArrayList<String>();
			for (File file : mapLogFiles) {
				mapLogFileNameList.add(file.getName());
			}
		}
		
		if (mapLogFileNameList != null && mapLogFileNameList.size() > 1) {
			// Sorting by the parsed integer keeps map_10 after map_9, which plain string order
			// would not.
			Collections.sort(mapLogFileNameList, new Comparator<String>() {
				
				@Override
				public int compare(String lhs, String rhs) {
					return ((Integer) getFileIndex(lhs)).compareTo(getFileIndex(rhs));
				}
			});
		}
		
		return mapLogFileNameList;
	}
	
	/**
	 * Builds the next file name with error count 0: null or empty input yields map_0.log_0, and
	 * map_4.log_2 yields map_5.log_0.
	 */
	private String getNewFileName(String beforeFileName) {
		StringBuffer sb = new StringBuffer();
		int fileIndex = 0;

		if (!TextUtils.isEmpty(beforeFileName)) {
			fileIndex = getFileIndex(beforeFileName) + 1;
		}
		sb.append(FILE_NAME_PREFIX)
		.append(fileIndex)
		.append(FILE_NAME_POSTFIX)
		.append(0);
		
		return sb.toString();
	}
	
	/**
	 * Parses the digits between the prefix and ".log_", so map_12.log_3 gives 12; empty input
	 * gives 0.
	 */
	private int getFileIndex(String fileName) {
		int beforeIndex = 0;
		
		if (!TextUtils.isEmpty(fileName)) {
			beforeIndex = Integer.parseInt(fileName.substring(FILE_NAME_PREFIX.length(), fileName.indexOf(FILE_NAME_POSTFIX)));
		}
		
		return beforeIndex;
	}
	
	/**
	 * Parses the digits after ".log_", so map_12.log_3 gives 3; empty input gives 0.
	 */
	private int getFileErrorCount(String fileName) {
		int errorCount = 0;
		
		if (!TextUtils.isEmpty(fileName)) {
			errorCount = Integer.parseInt(fileName.substring(fileName.indexOf(FILE_NAME_POSTFIX) + FILE_NAME_POSTFIX.length()));
		}
		
		return errorCount;
	}
	
	/**
	 * Picks the file for the next write: the newest sorted file, unless it already holds
	 * mLogMaxCount lines, in which case a next-index name is returned that the appending writer in
	 * inputLog then creates.
	 */
	private File getFile() {
		List<String> fileNameList = getFileNameList();
		String fileName = null;
		File file = null;
		
		if (fileNameList == null || fileNameList.size() < 1) {
			fileName = getNewFileName(null);
		} else {
			fileName = fileNameList.get(fileNameList.size() - 1);
			int linCount = countLineNumber(fileName);
			
			LogUtils.d(TAG, "lineCount : %s, mLogMaxCount : %s", linCount, mLogMaxCount);
			
			if (linCount >= mLogMaxCount) {
				fileName = getNewFileName(fileName); 
			}
		}
		
		file = getFileByFileName(fileName);
		
		return file;
	}
	
	private File getFileByFileName(String fileName) {
		File file = null;
		
		if (!TextUtils.isEmpty(fileName)) {
			file = new File(mFolder, fileName);
		} 
		
		return file;
	}
	
	/**
	 * Acts as a cursor over saved files: an empty or unknown name gives the first file, a known
	 * name gives the one after it, and the last file gives null, ending the walk. Returns null
	 * when no files exist.
	 */
	public String getSavedFileName(String fileName) {	
		String result = null;
		int beforeIndex = -1;
		List<String> fileNameList = getFileNameList();
		
		if (fileNameList != null && fileNameList.size() >= 1) {
			
			if (TextUtils.isEmpty(fileName)) {
				result = fileNameList.get(0);
			} else {
				beforeIndex = fileNameList.indexOf(fileName);
				LogUtils.d(TAG, "beforeIndex : %s", beforeIndex);
				
				if (beforeIndex == -1) {
					result = fileNameList.get(0);
				} else {
					if (fileNameList.size() > beforeIndex + 1) {
						result = fileNameList.get(beforeIndex + 1);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Renames map_12.log_3 to map_12.log_4 and returns the new name; the name is returned even
	 * when the rename fails, so it may not exist on disk.
	 */
	public String increaseFileErrorCount(String fileName) {
		String resultErrorFileName = null;
		
		if (!TextUtils.isEmpty(fileName)) {
			int errorCount = getFileErrorCount(fileName);			
			errorCount++;	

			String newFileName = fileName.substring(0, fileName.indexOf(FILE_NAME_POSTFIX) + FILE_NAME_POSTFIX.length()) + errorCount;
			
			File file = new File(mFolder, fileName);
			File newFile = new File(mFolder, newFileName);
			
			if (file.renameTo(newFile)) {
				file.delete();
			}
			resultErrorFileName = newFile.getName();
		}
		
		return resultErrorFileName;
	}
	
	public boolean checkDeleteFileByErrorCount(String fileName) {
		boolean result = false;
		
		if (!TextUtils.isEmpty(fileName)) {
			int errorCount = getFileErrorCount(fileName);
			
			if (errorCount >= DELETE_FILE_ERROR_COUNT) {
				result = true;
			}
		}
		
		return result;
	}
	
	public boolean checkDeleteFileByDate(String deleteFileName) {
		boolean result = false;
		
		if (!TextUtils.isEmpty(deleteFileName)) {
			File file = getFileByFileName(deleteFileName);
			// Holds the file's age in milliseconds, not the current time; a missing file has
			// lastModified 0, which gives a very large age.
			long now = System.currentTimeMillis() - file.lastModified();
			LogUtils.d(TAG, "now : %s, mdate : %s", now, DELETE_FILE_MDATE);
			if (now >= DELETE_FILE_MDATE) {
				result = true;
			}
		}
		
		return result;
	}
	
	public void deleteSavedFile(String fileName) {
		if (!TextUtils.isEmpty(fileName)) {
			File file = getFileByFileName(fileName);
			
			if (file != null) {
				file.delete();
			}
		}
	}
	
	/**
	 * Converts megabytes to bytes, e.g. 5 becomes 5242880.
	 */
	public void setLogLimitSize(int size) {
		mLogLimitSize = size * 1024 * 1024;
	}
	
	public void setLogMaxCount(int count) {
		mLogMaxCount = count;
	}
	
	public void setLogOverflowPolicy(int policy) {
		mLogOverflowPolicy = policy;
	}
	
	/**
	 * Called before a write of writeSize bytes; the return value says whether that write may go
	 * ahead.
	 */
	public boolean checkPolicy(int writeSize) {
		LogUtils.d(TAG, ">>>>>>>>>>folder : %s", folderMemoryCheck());
		LogUtils.d(TAG, "logLimitSize : %s, logOverflowPolicy : %s, logMaxCount : %s", 
				mLogLimitSize, mLogOverflowPolicy, mLogMaxCount);
		
		List<String> savedFileNameList = getFileNameList();
		
		// Over the limit: either drop the oldest file or refuse the new entry
		if (mLogLimitSize != 0 && mLogLimitSize <= folderMemoryCheck() + writeSize) {
			// Only the single oldest file is removed, even if the folder stays over the limit, and
			// the write is still allowed.
			if (mLogOverflowPolicy == OVERFLOW_POLICY_BEFORE) {
				if (savedFileNameList != null && savedFileNameList.size() > 0) {
					String deleteFileName = savedFileNameList.remove(0);
					deleteSavedFile(deleteFileName);
				}
				return true;
			} else if (mLogOverflowPolicy == OVERFLOW_POLICY_AFTER) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Sums the sizes of every file in the folder, including ones that do not match the log name
	 * pattern.
	 */
	private long folderMemoryCheck() {
		long result = 0;
		
		File[] files = mFolder.listFiles();
		if (files != null) {
			for (File file : files) {
				result += file.length();
			}
		}
		
		return result;
	}
	
	/**
	 * Appends the object's string form plus a newline to the file chosen by getFile, so each entry
	 * is one line and countLineNumber counts entries; returns false if writing throws.
	 */
	public boolean inputLog(NcJSONObject jsonObj) {
		boolean result = false;
		FileWriter fw = null;
		BufferedWriter bw = null;
		File file = getFile();
		
		if (file != null) {
			try {
				
				fw = new FileWriter(file, true);
				bw = new BufferedWriter(fw);
				
				bw.write(jsonObj.toString());
				bw.newLine();
				bw.flush();
				result = true;
			} catch (Exception e) {
				LogUtils.d(TAG, "InputLog Exception:%s", e.getMessage());
			} finally {
				if (fw != null) {
					try {
						fw.close();
					} catch (Exception e) {
						LogUtils.d(TAG, "fw Exception:%s", e.getMessage());
					}
				}
				
				if (bw != null) {
					try {
						bw.close();
					} catch (Exception e) {
						LogUtils.d(TAG, "bw Exception:%s", e.getMessage());
					}					
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Parses each line of the named file as one NcJSONObject; returns null for an empty name, an
	 * empty file, or any read or parse failure, because result is only set after the whole file is
	 * read.
	 */
	public NcJSONObject[] readLog(String saveFileName) {
		NcJSONObject[] result = null;
		File file = null;
		
		if (!TextUtils.isEmpty(saveFileName)) {
			file = getFileByFileName(saveFileName);
		} else {
			return result;
		}
		
		if (file != null) {			
			LogUtils.d(TAG, "readLog file:%s", file.getName());
			BufferedReader br = null;
			FileReader fr = null;
			
			try {
				fr = new FileReader(file);
				br = new BufferedReader(fr);
				String readLine = null;
				List<NcJSONObject> list = new ArrayList<NcJSONObject>();
				
				while((readLine = br.readLine()) != null) {
					list.add(new NcJSONObject(readLine));
				}
				
				if (list != null && list.size() > 0) {
					result = list.toArray(new NcJSONObject[0]);
				}
				
			} catch (Exception e) {
				LogUtils.d(TAG, "ReadLog Exception:%s", e.getMessage());
			} finally {
				
				if (fr != null) {
					try {
						fr.close();
					} catch (Exception e) {
						LogUtils.d(TAG, "fr Exception:%s", e.getMessage());
					}
				}
				
				if (br != null) {
					try {
						br.close();
					} catch (Exception e) {
						LogUtils.d(TAG, "br Exception:%s", e.getMessage());
					}					
				}
			}
		} 
		
		return result;
	}

	/**
	 * Skipping to the end makes the reader count every line terminator, so the result equals the
	 * number of entries inputLog wrote; a missing file logs an error and gives 0.
	 */
	private int countLineNumber(String fileName) {
		int linNumber = 0;
		
		if (TextUtils.isEmpty(fileName)) {
			return linNumber;
		}
		
		LineNumberReader lineNumberReader = null;
		File file = getFileByFileName(fileName);
		
		try {
			lineNumberReader = new LineNumberReader(new FileReader(file));
			lineNumberReader.skip(Long.MAX_VALUE);
			linNumber = lineNumberReader.getLineNumber();
		} catch (FileNotFoundException e) {
			LogUtils.e(TAG, "FileNotFoundException Occurred:%s",  e.getMessage());
		} catch (Exception e) {
			LogUtils.e(TAG, "Exception Occurred:%s", e.getMessage());
		} finally {
			if (lineNumberReader != null) {
				try {
					lineNumberReader.close();
				} catch (Exception e) {
					LogUtils.e(TAG, "Exception Occurred:%s", e.getMessage());
				}
			}
		}

		return linNumber;
	}
}
