/*
 * Keeps a copy of the bundled media.zip asset extracted into the app's private files directory,
 * and offers small helpers that read and write files there by relative name, plus MD5 checksums.
 * UnzipMedia hashes the asset and compares that hash with the one stored in media_checksum. Only
 * on a mismatch does it delete media/, extract every entry and store the new hash. The file
 * helpers resolve names against getFilesDir(), log and swallow I/O errors, and show failure by
 * returning null or by leaving the file unwritten. Both checksum overloads format the digest
 * through DigestToString, so they give the same 32-character lowercase hex form.
 */
package com.alderex;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class util {
	private static final String TAG = "exe.util";
	
    /**
     * Comparing MD5 hashes means a call with an unchanged asset costs one read of the archive and
     * no writes. Any error is logged and swallowed, and the method returns without telling the
     * caller.
     */
    public static void UnzipMedia(Activity act) {
        try {  
        	String appDir = act.getApplicationContext().getFilesDir().getPath() + "/";
	        InputStream istream = act.getAssets().open("media.zip");
	        String nowChecksum = util.CalculateChecksum(istream);
	        if (nowChecksum == null || nowChecksum.length() <= 0) {
	        	Log.w(TAG, "UnzipMedia: calculate checksum failed");
        		istream.close();
	        	return;
	        }
	        File cfile = new File(appDir + "media_checksum");
	        String oldChecksum = null;
	        if (cfile.exists()) {
	        	BufferedReader creader = new BufferedReader(new FileReader(cfile));
	        	oldChecksum = creader.readLine();
	        	creader.close();
	        }
	        if (oldChecksum != null) {
	        	if (oldChecksum.equals(nowChecksum)) {
	        		Log.i(TAG, "UnzipMedia: checksum match: " + nowChecksum + ", ignore unzip");
	        		istream.close();
	        		return;
	        	} else {
	        		Log.i(TAG, "UnzipMedia: checksum not match, old: " + oldChecksum + " now: " + nowChecksum);
	        	}
	        } else {
	        	Log.i(TAG, "UnzipMedia: no exist checksum");
	        }
	        File mediaDir = new File(appDir + "media/");
	        if (mediaDir.exists()) {
	        	Log.i(TAG, "UnzipMedia: media/ already exist, delete it");
	        	util.DeleteFileRecursive(mediaDir);
	        }
            // The checksum pass read the stream to its end, so reset has to bring it back to the
            // start before the archive can be parsed.
            istream.reset();
            ZipInputStream zis = new ZipInputStream(istream);
            byte[] buffer = new byte[2048];
            ZipEntry ze = null;
            // Entries are written under the files directory by their stored names. Only media/ was
            // cleared beforehand, so existing files elsewhere are overwritten in place.
            while ((ze = zis.getNextEntry()) != null) {
            	Log.i(TAG, "UnzipMedia: unzipping " + ze.getName());
            	if (ze.isDirectory()) {
            		File dir = new File(appDir + ze.getName());
            		if (!dir.isDirectory())  {
            			dir.mkdirs();
            		}
            	} else {
            		// An archive need not hold an entry for each folder, so the parent is made here.
            		new File(appDir + ze.getName()).getParentFile().mkdirs();
	                FileOutputStream fileout = new FileOutputStream(appDir + ze.getName());
	                BufferedOutputStream bufferout = new BufferedOutputStream(fileout, buffer.length);
	                int bytesRead;
	                while ((bytesRead = zis.read(buffer, 0, buffer.length)) != -1) {
	                    bufferout.write(buffer, 0, bytesRead);
	                }
	                bufferout.flush();
	                bufferout.close();
	                fileout.close();
	                Log.i(TAG, "UnzipMedia: write " + ze.getName());
            	}
            }
            zis.close();
            // The hash is stored only after the last entry is written, so an extraction that
            // throws part way keeps the old hash, and the next call extracts again.
            FileWriter cwriter = new FileWriter(cfile);
            cwriter.write(nowChecksum);
            cwriter.close();
        	Log.i(TAG, "UnzipMedia: saved checksum: " + nowChecksum);
        } catch (Exception e) {
        	Log.e(TAG, "UnzipMedia", e);
        }
	}
    
    /**
     * Children are removed first because File.delete does not remove a directory that still has
     * entries. Failed deletions are not reported.
     */
    public static void DeleteFileRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
            	DeleteFileRecursive(child);
        }
        fileOrDirectory.delete();
    }
    
    /**
     * Returns the whole file, or null when the file is missing or empty (File.length gives 0 for
     * both) or when reading throws. The array is sized from the file length and filled by one read
     * call.
     */
    public static byte[] LoadFileContents(Activity act, String file) {
        String appDir = act.getApplicationContext().getFilesDir().getPath() + "/";
        appDir += file;
	    File f = new File(appDir);
	    if (f.length() <= 0) {
	    	return null;
	    }
	    byte[] result = new byte[(int) f.length()];
        BufferedInputStream buf;
        try {
            buf = new BufferedInputStream(new FileInputStream(f));
            buf.read(result, 0, result.length);
            buf.close();
        } catch (Exception e) {
        	Log.e(TAG, "LoadFileContents", e);
        	result = null;
        }
		return result;
    }
    
    /**
     * Creates or truncates the file and writes every byte. A failure is only logged, so callers
     * cannot tell it happened.
     */
    public static void SaveFileContents(Activity act, String file, byte[] contents) {
    	String appDir = act.getApplicationContext().getFilesDir().getPath() + "/";
        appDir += file;
	    File f = new File(appDir);
        BufferedOutputStream buf = null;
		try {
	        buf = new BufferedOutputStream(new FileOutputStream(f));
            buf.write(contents);
            buf.close();
		} catch (Exception e) {
        	Log.e(TAG, "SaveFileContents", e);
		}
    }
    
     /**
      * Returns only the first line, without its terminator. It returns null when the file is
      * missing, empty or unreadable.
      */
     public static String LoadFileContentsString(Activity act, String file) {
    	 String result = null;
    	 String appDir = act.getApplicationContext().getFilesDir().getPath() + "/";
    	 appDir += file;
    	 File f = new File(appDir);
    	 if (f.exists()) {
	    	 try {
	    		 BufferedReader reader = new BufferedReader(new FileReader(f));
	    		 result = reader.readLine();
	    		 reader.close();
	    	 } catch (Exception e) {
	        	 Log.e(TAG, "LoadFileContentsString", e);
	    	 }
    	 }
    	 return result;
     }
     
     /**
      * A null value writes nothing and leaves any existing file as it was.
      */
     public static void SaveFileContentsString(Activity act, String file, String contents) {
     	 if (contents != null) {
    		 String appDir = act.getApplicationContext().getFilesDir().getPath() + "/";
    		 appDir += file;
    		 try {
    	         FileWriter writer = new FileWriter(new File(appDir));
    	         writer.write(contents);
    	         writer.close();
    		 } catch (Exception e) {
    			 Log.e(TAG, "SaveFileContentsString", e);
    		 }
     	 }
     }
     
     public static String CalculateChecksum(byte[] save) {
   		try {
	 		MessageDigest md = MessageDigest.getInstance("MD5");
	 		md.update(save);
	 		return DigestToString(md);
   		} catch (Exception e) {
			Log.e(TAG, "CalculateChecksum", e);
   		}
   		return null;
     }
     
     /**
      * Hashes whatever remains in the stream from its current position, in 2048-byte chunks. It
      * leaves the stream at its end and does not close it.
      */
     public static String CalculateChecksum(InputStream istream) {
    	try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[2048];
			int count;
			while ((count = istream.read(buffer)) > 0) {
				md.update(buffer, 0, count);
			}
			return DigestToString(md);
		} catch (Exception e) {
			Log.e(TAG, "CalculateChecksum", e);
		}
		return null;
     }
     
     /**
      * BigInteger with signum 1 reads the 16 digest bytes as a positive number, but toString(16)
      * drops leading zeros. For a digest starting 0x00 0x1f the text starts "1f" and is 30
      * characters long, so "%32s" pads it with two spaces, which the replace turns into "00".
      */
     private static String DigestToString(MessageDigest md) {
		BigInteger bi = new BigInteger(1, md.digest());
	    String result = bi.toString(16);
    	result = String.format("%32s", result).replace(' ', '0');
    	return result;
     }
 }
