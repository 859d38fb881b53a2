/*
 * Validates an image file given either as a content Uri or as a File, then sends it as a multipart
 * upload. checkBeforeImageFileUpload turns the Uri into a file path through the application
 * context, or derives a Uri from the File, and then checks that the file exists. It then matches
 * the file name against a comma-separated extension list and compares the file length with a byte
 * limit stored as a string. Only a fully passing check lets sendImageFile run, so the check must
 * be called first and again after any failure.
 */
package com.sybenex.android.mop.internal;

import android.net.Uri;
import android.text.TextUtils;

import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.apigate.MultiPartClient;
import com.sybenex.android.mop.utils.LogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ImageFileUploadHelper {

	private static final String TAG 			= ImageFileUploadHelper.class.getSimpleName();
	public  static final short ERR_URI_IS_NULL 				= -1;
	public  static final short ERR_FILE_PATH_IS_NULL 		= -2;
	public  static final short ERR_FILE_IS_NULL 			= -3;
	public  static final short ERR_FILE_NOT_EXIST 			= -4;
	public	static final short ERR_INVALID_EXTENSION		= -5;
	public	static final short ERR_OVER_FILE_SIZE			= -6;
	public	static final short ERR_NOT_CHECK_BEFORE_FILE_UPLOAD	= -7;
	public  static final short OK = 0;
	
	private Uri    mFileUri;
	private String mFilename;
	private File   mFile;
	private String mSize;
	private String mExtensions;
	private String mUploadUrl;

	/**
	 * Only a fully passing check sets this to OK. Each check first resets this field, so a failing
	 * check returns its code and leaves this field not OK.
	 */
	private short  mResultBeforeFileUpload = ERR_NOT_CHECK_BEFORE_FILE_UPLOAD;
	
	/**
	 * True when built from a File; it decides whether the check derives the File from the Uri or
	 * the Uri from the File.
	 */
	private boolean isFileInstance;
	
	public ImageFileUploadHelper(final Uri fileUri, 
			final String size, 
			final String extension, 
			final String uploadUrl){
		mFileUri = fileUri;
		isFileInstance = false;
		init(size, extension, uploadUrl);
	}
	
	public ImageFileUploadHelper(final File file,
			final String size,
			final String extension,
			final String uploadUrl){
		mFile = file;
		isFileInstance = true;
		init(size, extension, uploadUrl);
	}
	
	private void init(final String size, final String extension, final String uploadUrl){
		mSize = size;
		mExtensions = extension;
		// A null upload URL is stored as an empty string, so the later URL building never receives
		// null.
		mUploadUrl = uploadUrl == null ? "" : uploadUrl;
	}
	
	public short checkBeforeImageFileUpload() {
		mResultBeforeFileUpload = ERR_NOT_CHECK_BEFORE_FILE_UPLOAD;
		
		// The Uri constructor has only a Uri, so a real path is resolved and wrapped in a File.
		// The File constructor needs a Uri, because the upload map sends the Uri rather than the
		// File.
		if(isFileInstance == false) {
			if(mFileUri == null){
				LogUtils.w(TAG, "Uri is null");
				return ERR_URI_IS_NULL;
			}
			
			String mFilePath = Utils.getRealPathFromUri(NcPlatformSdk.getApplicationContext(), mFileUri);
			
			if( TextUtils.isEmpty(mFilePath) == true ){
				LogUtils.w(TAG, "File path is null or empty");
				return ERR_FILE_PATH_IS_NULL;
			}
			mFile = new File(mFilePath);
		}
		else {
			mFileUri = Uri.fromFile(mFile);
			if(mFileUri == null){
				LogUtils.w(TAG, "Uri is null");
				return ERR_URI_IS_NULL;
			}
		}
		
		if( mFile == null ){
			LogUtils.w(TAG, "File is null");
			return ERR_FILE_IS_NULL;
		}
		
		
		if( mFile.exists() == true ){
		
			mFilename = mFile.getName();
			LogUtils.d(TAG, "File Info[name=%s, size=%dbyte, mime_type=%s]", mFile.getName(), mFile.length(), Utils.getMimeType(mFile.getName()));
			
			// A null or empty extension list leaves this array empty, so no name can match and the
			// check returns ERR_INVALID_EXTENSION.
			String[] extensions = {};
			if(TextUtils.isEmpty(mExtensions) == false) {
				extensions = mExtensions.split(",");
			}
			
			boolean isValidExtension = false;
			// The match is a case-insensitive suffix test; for example, "jpg,png" accepts
			// "Photo.PNG" because "photo.png" ends with "png".
			for(String extension : extensions) {
				extension = extension.toLowerCase();
				if (mFile.getName().toLowerCase().endsWith(extension)) {
					isValidExtension = true;
					break;
				}
			}
			if (isValidExtension == false) return ERR_INVALID_EXTENSION;
	
			// The limit is compared in bytes and a file of exactly the limit passes; with a limit
			// of "1048576", a 1048576-byte file is OK and a 1048577-byte file is
			// ERR_OVER_FILE_SIZE.
			final long fileSize = getFileSize();
			final long length = mFile.length();
			if (length > fileSize) return ERR_OVER_FILE_SIZE;
			// The assignment records OK so that sendImageFile can proceed, and it also supplies
			// the return value.
			return mResultBeforeFileUpload = OK;
		}
		else {
			LogUtils.w(TAG, "File is not exist");
			return ERR_FILE_NOT_EXIST;
		}				
	}
	
	public String getExtensions() {
		return mExtensions;
	}
	
	/**
	 * Parses the size string on every call, so a null or non-numeric size throws
	 * NumberFormatException out of the check.
	 */
	public long getFileSize() {
		return Long.parseLong(mSize);
	}
	
	/**
	 * Throws if the most recent check failed or never ran; the message carries the stored code.
	 */
	public void sendImageFile(final MultiPartClient.IResponseHandler responseHandler) throws Exception {
		if(mResultBeforeFileUpload != OK) {
			throw new Exception("Make sure to perform a check before sending the file. (" + mResultBeforeFileUpload + ")");
		} 
		
		final Map<String, Uri> filesToUpload = new HashMap<String, Uri>();
		filesToUpload.put("attachment", mFileUri);
		
		final Map<String, String> params = new HashMap<String, String>();
		params.put("json", "true");
		params.put("attachment_filename", mFilename);
		
		// The same params are appended to the URL and also passed as form parameters, with the
		// file under the "attachment" key.
		MultiPartClient.executeMultiPartRequest(Utils.addParameterToUrl(mUploadUrl, params), null, params, filesToUpload, responseHandler);
	}
}
