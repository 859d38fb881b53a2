/*
 * A fragment with no layout of its own that fetches one image from the camera or the gallery and
 * hands it back as a Base64 string through InternalCallbackHelper under GET_DEVICE_RESOURCE.
 * onCreate reads the source type, size limit and format from its arguments, then asks for the
 * matching runtime permission. If granted, it starts the capture or pick activity, and
 * onActivityResult decodes the image, rotates camera shots by their EXIF orientation, scales and
 * compresses it. mTempFile is shared by takePhoto and the camera result branch, which deletes it
 * once read. A result other than RESULT_OK clears isFinished, so onDestroy reports a user
 * cancellation.
 */
package com.sybenex.android.mop.internal;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;

import com.sybenex.android.mop.BaseNcFragment;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class DeviceResourceFragment extends BaseNcFragment {

    /**
     * These request codes also serve as the TYPE argument values that onCreate switches on.
     */
    public static final int REQUEST_FROM_CAMERA = 1000;
    public static final int REQUEST_FROM_GALLERY = 1001;

    /**
     * Argument keys read in onCreate.
     */
    public static final String TYPE = "type";
    public static final String IMAGE_SIZE = "image_size";
    public static final String IMAGE_FORMAT = "image_format";

    private static final String TAG = DeviceResourceFragment.class.getSimpleName();

    private int mType;
    /**
     * Limit in pixels for the longer side; getInt yields 0 when the key is absent, and 0 or a
     * negative value skips scaling.
     */
    private int mImageSize;
    /**
     * "png" selects PNG output and any other value selects JPEG; a missing argument becomes "png".
     */
    private String mImageFormat;
    /**
     * Camera output file, created in takePhoto and read then deleted in onActivityResult.
     */
    private File mTempFile;

    /**
     * createTempFile adds random characters between prefix and suffix, so two photos taken in the
     * same second still get distinct names.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPG_" + timeStamp + "_";
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
        );
    }

    /**
     * Only the three pure rotation values map to degrees; every other orientation, including the
     * mirrored ones, gives 0 and leaves the image unrotated.
     */
    private int exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    private void getPhotoFromCamera() {
        NcPlatformSdk.checkRuntimePermission(getActivity(), Manifest.permission.CAMERA, new NcCallback() {
            @Override
            public void onCompleted(NcResult ncResult) {
                LogUtils.d(TAG, ncResult.toJsonString());
                // optBoolean returns false when the key is missing, so an incomplete result is
                // handled as a denial.
                if (ncResult.getData().optBoolean("is_granted_all")) {
                    takePhoto();
                } else {
                    // Denial is reported as a failure with RESOURCE_DENY, and no activity is
                    // started.
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE, false, NcError.Error.RESOURCE_DENY.getErrorCode(), "permission error");
                    finish();
                }
            }
        });
    }

    private void getPhotoFromGallery() {
        NcPlatformSdk.checkRuntimePermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, new NcCallback() {
            @Override
            public void onCompleted(NcResult ncResult) {
                LogUtils.d(TAG, ncResult.toJsonString());
                if (ncResult.getData().optBoolean("is_granted_all")) {
                    final Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
                    // EXTRA_MIME_TYPES exists only from API 19, so older devices rely on setType
                    // alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});
                    }
                    startActivityForResult(intent, REQUEST_FROM_GALLERY);
                } else {
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE, false, NcError.Error.RESOURCE_DENY.getErrorCode(), "permission error");
                    finish();
                }
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return -1;
    }

    /**
     * Returns null when the URI or context is null, the bitmap cannot be decoded, or opening the
     * descriptor throws IOException; otherwise the Base64 text of the compressed image.
     */
    private String processImageToBytes(Uri imageUrl, ExifInterface exifInterface) {
        String result = null;
        if (imageUrl != null && getContext() != null) {

            // process image
            try {
                ParcelFileDescriptor parcelFileDescriptor = getContext().getContentResolver().openFileDescriptor(imageUrl, "r");
                if (parcelFileDescriptor != null) {
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                    // The descriptor can be closed right after decoding because the bitmap is
                    // fully in memory.
                    parcelFileDescriptor.close();

                    if (exifInterface != null) {
                        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        int rotationAngle = exifOrientationToDegrees(orientation);
                        // rotate returns the bitmap unchanged for 0 degrees or a null bitmap.
                        image = rotate(image, rotationAngle);
                    }

                    Bitmap.CompressFormat imageFormat = TextUtils.equals(mImageFormat, "png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;

                    if (image != null) {
                        // The longer side is scaled down to the requested size, keeping the aspect
                        // ratio; a size of 0 keeps the full resolution.
                        int longer = Math.max(image.getWidth(), image.getHeight());
                        if (mImageSize > 0 && longer > mImageSize) {
                            // Example: 4000x3000 with a limit of 1000 gives longer 4000, width
                            // 4000*1000/4000 = 1000 and height 3000*1000/4000 = 750. Math.max
                            // keeps a thin side from reaching 0, as with 5000x2, whose height
                            // becomes 1.
                            image = Bitmap.createScaledBitmap(image, Math.max(1, image.getWidth() * mImageSize / longer),
                                    Math.max(1, image.getHeight() * mImageSize / longer), true);
                        }
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Quality 100 is the best JPEG setting; PNG is lossless and ignores the
                        // quality value.
                        image.compress(imageFormat, 100, baos);
                        // Base64.DEFAULT inserts line breaks into the encoded text.
                        result = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                    }
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "Error image to byteString");
            }
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d(TAG, "requestCode=%s, resultCode=%s, data=%s", requestCode, resultCode, data);
        if (data != null) {
            LogUtils.d(TAG, "data.getData()=%s", data.getData());
        }

        if (resultCode == Activity.RESULT_OK) {
            String result = null;
            switch (requestCode) {
                case REQUEST_FROM_CAMERA: {
                    // Content resolvers accept file URIs, so processImageToBytes can read the temp
                    // file directly.
                    Uri fileUrl = Uri.fromFile(mTempFile);

                    ExifInterface exifInterface = null;
                    try {
                        // EXIF is read from the path here, before the file is deleted below; if it
                        // fails, the image is left unrotated.
                        exifInterface = new ExifInterface(mTempFile.getAbsolutePath());
                    } catch (IOException ignored) {
                        LogUtils.e(TAG, "Couldn't create ExifInterface object: ", ignored.getMessage());
                    }

                    result = processImageToBytes(fileUrl, exifInterface);

                    // Deletion comes only after processImageToBytes has read the file.
                    if (mTempFile != null && mTempFile.exists()) {
                        if (mTempFile.delete()) {
                            LogUtils.d(TAG, mTempFile.getName() + " was deleted.");
                        }
                    }
                    mTempFile = null;

                    // Success is reported even when result is null, for example if decoding
                    // failed.
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE, true, result);
                    finish();

                    break;
                }
                case REQUEST_FROM_GALLERY: {
                    // A missing intent or URI leads to a null result, which is still sent as a
                    // success.
                    Uri fileUrl = data != null ? data.getData() : null;
                    result = processImageToBytes(fileUrl, null);
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE, true, result);
                    finish();
                    break;
                }
            }
        } else {
            // Cancelled or failed captures still leave a temp file, so it is removed here too.
            if (mTempFile != null && mTempFile.exists()) {
                if (mTempFile.delete()) {
                    LogUtils.d(TAG, mTempFile.getName() + " was deleted.");
                }
            }
            mTempFile = null;
            finish();
            // Cleared after finish() so onDestroy sends the user-cancelled callback rather than
            // treating this as a completed request.
            this.isFinished = false;
        }
    }

    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // If creation fails, mTempFile stays null and the capture activity is not launched.
            mTempFile = createImageFile();
        } catch (IOException ex) {
            LogUtils.e(TAG, "takePhoto ioException");
        }
        if (mTempFile != null) {
            // From API 24, passing a file URI to another app throws FileUriExposedException, so a
            // FileProvider content URI is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // This authority must match a FileProvider declared for the app with the same
                // name.
                String authority = Objects.requireNonNull(getActivity()).getPackageName() + ".ncmop_image";
                Uri photoURI = FileProvider.getUriForFile(Objects.requireNonNull(getContext()), authority, mTempFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            } else {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
            }
            startActivityForResult(takePictureIntent, REQUEST_FROM_CAMERA);
        }
    }

    /**
     * Rotates about the centre; createBitmap with a matrix sizes the output to the rotated bounds,
     * so 90 or 270 degrees swaps width and height. The source is recycled only when a new bitmap
     * was produced, and on OutOfMemoryError the original is returned unrotated.
     */
    private Bitmap rotate(Bitmap bitmap, int degree) {
        if (degree != 0 && bitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(degree, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            try {
                Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                if (bitmap != converted) {
                    bitmap.recycle();
                    bitmap = converted;
                }
            } catch (OutOfMemoryError ex) {
                LogUtils.e(TAG, "OutOfMemoryError");
            }
        }
        return bitmap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extra = getArguments();
        // Arguments are required because every setting comes from them.
        if (extra == null) {
            throw new NullPointerException("getIntent() is null.");
        }

        mType = extra.getInt(TYPE);
        mImageSize = extra.getInt(IMAGE_SIZE);
        mImageFormat = extra.getString(IMAGE_FORMAT) == null ? "png" : extra.getString(IMAGE_FORMAT);

        LogUtils.d(TAG, "type=%s, image size=%s, image format=%s", mType, mImageSize, mImageFormat);
        // Type values other than the two request codes start nothing.
        switch (mType) {
            case REQUEST_FROM_CAMERA:
                getPhotoFromCamera();
                break;
            case REQUEST_FROM_GALLERY:
                getPhotoFromGallery();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sends a user-cancelled callback whenever the fragment is destroyed without isFinished
        // set.
        if (!this.isFinished) {
            InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE);
        }
    }
}
