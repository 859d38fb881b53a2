/*
 * Small file helpers: Base64 encoding of a byte array without line breaks, and streaming gzip
 * compression of one file into another.
 */
package com.sybenex.crashreport.util;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class CompressUtil {
    public static String encodeBase64(final byte[] data) {
        byte[] base64 = Base64.encode(data, Base64.NO_WRAP);
        return new String(base64);
    }

    
    public static void gzipFile(final String file_source, final String file_target) {
        try (FileOutputStream out = new FileOutputStream(file_target);
             GZIPOutputStream gzip = new GZIPOutputStream(out)) {
  
          // The file is copied in 8192-byte chunks, so memory use stays flat for any size. Closing
          // the resources in reverse order finishes the gzip trailer before the output stream
          // closes. On error the trace is printed and a partial target may remain.
          byte[] buffer = new byte[8192];
          int length;
  
          try (FileInputStream in = new FileInputStream(file_source)) {
          
          while ((length = in.read(buffer, 0, buffer.length)) != -1) {
              gzip.write(buffer, 0, length);
          }
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
    }

}
