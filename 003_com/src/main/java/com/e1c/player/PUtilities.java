/*
 * Gathers static helpers for preparing native libraries and inspecting the device: hex and list
 * formatting, searching ZIP archives by entry name, copying one entry to a file, reading library
 * paths and the CPU architecture from the class loader, listing files for the log, and checking
 * whether a package is installed. extractNativeLibs ties the ZIP helpers together, using
 * findFileInZip to locate each library under an architecture folder and unzipFile to copy it to a
 * target directory. All methods are stateless.
 */
package com.e1c.player;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PUtilities
{
  /**
   * Keys of the Properties returned by GetEnvironment.
   */
  static final public String NATIVE_LIB_PATH = "NativeLibraryDirectories";
  static final public String APK_LIB_PATH = "APKLibraryPath";
  static final public String ARCH = "Arch";

  /////////////////////////////////////////////////////////////////////////////
  private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
  public static String byteArray2HexString(byte[] bytes) {
      char[] hexChars = new char[bytes.length * 2];
      for ( int j = 0; j < bytes.length; j++ ) {
        // Masking with 0xFF turns a signed byte such as -81 into 175, so both indexes stay in
        // 0..15; 175 becomes "AF".
        int v = bytes[j] & 0xFF;
        hexChars[j * 2] = HEX_ARRAY[v >>> 4];
        hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
      }
      return new String(hexChars);
  }

  /**
   * Joins the elements with String.valueOf semantics; {"a","b"} with "," gives "a,b", and null
   * gives "".
   */
  public static String array2String( Object[] arr, String delimiter ) {
    if( arr == null )
      return "";
    String result = "";
    for( int i = 0; i < arr.length; i++ ) {
      if( i > 0 )
        result += delimiter;
      result += arr[i];
    }
    return result;
  }

  public static boolean checkFileInZip( String path, final String entryName ) throws IOException {
    try( ZipInputStream inputStream = new ZipInputStream( new FileInputStream(path) ) ) {
      ZipEntry entry;
      while( (entry = inputStream.getNextEntry()) != null ) {
        // A substring match, so "libx.so" also matches "lib/arm64-v8a/libx.so".
        if( entry.getName().contains(entryName) )
          return true;
      }
    }
    return false;
  }

  /**
   * Returns the full name of the first entry containing entryName, or "" when none does.
   */
  public static String findFileInZip( String path, final String entryName ) throws IOException {
    try( ZipInputStream inputStream = new ZipInputStream( new FileInputStream(path) ) ) {
      ZipEntry entry;
      while( (entry = inputStream.getNextEntry()) != null ) {
        if( entry.getName().contains(entryName) )
          return entry.getName();
      }
    }
    return "";
  }


  public static void unzipFile( String zipName,  final String entryName, String filename ) throws IOException, SecurityException {
    File file = new File(filename );
    // Refuses to overwrite an existing file, so a destination left by an earlier run makes the
    // call fail.
    if( file.exists() )
      throw new IOException( filename + " already exists");

    try( ZipInputStream inputStream = new ZipInputStream( new FileInputStream(zipName) ) ) {
      ZipEntry entry;
      while( (entry = inputStream.getNextEntry()) != null ) {
        // The name must match exactly; when no entry matches, no file is created and the call
        // fails below.
        if( entry.getName().equals(entryName) )
        {
          if( entry.isDirectory() )
            throw new IOException( "requested entry not file");
          if( !file.createNewFile() )
            throw new IOException( "failed to create file " + filename);

          try( FileOutputStream fileOut = new FileOutputStream( file ) ) {

            final int buflen = 1024;
            byte buffer[] = new byte[buflen];
            int read;
            // The stream stops at the end of the current entry, so only that entry's bytes are
            // copied.
            while( (read = inputStream.read( buffer )) > 0 )
              fileOut.write( buffer, 0, read );
          }
          inputStream.closeEntry();
          break;
        }
      }
    }
    if( !file.exists() )
      throw new IOException( entryName + " not found in " + zipName );
  }

  public static Properties GetEnvironment() {
    PLogger.write("GetEnvironment:");
    // получаем архитектуру устройства
    String arch = Build.SUPPORTED_ABIS[0];

    String nativeLibsPath = "";
    String apkLibsPath = "";
    // Пути берем из описания загрузчика классов; если путей к нативным либам
    // несколько, берем первый.
    String classloader = PUtilities.class.getClassLoader().toString();
    int start = classloader.indexOf("nativeLibraryDirectories=[");
    int end = classloader.indexOf("]", start );
    // For "nativeLibraryDirectories=[/a/lib, /b]" the first path "/a/lib" is kept.
    if(  start > 0 || end > 0 ) {
      nativeLibsPath = classloader.substring( start + "nativeLibraryDirectories=[".length(), end );
      nativeLibsPath = nativeLibsPath.split(",")[0];
    }

    start = classloader.indexOf("DexPathList[[");
    end = classloader.indexOf("]", start );
    if(  start > 0 || end > 0 ) {
      // The APK path is cut out of the text that follows "DexPathList[[".
      apkLibsPath = classloader.substring( start + 23, end - 1 );
    }

    Properties result = new Properties();
    result.setProperty( NATIVE_LIB_PATH, nativeLibsPath );
    result.setProperty( APK_LIB_PATH, apkLibsPath );
    result.setProperty( ARCH, arch );
    PLogger.write("GetEnvironment: done");
    return result;
  }


  public static int extractNativeLibs( String path, String destPath, String archName, String libs[] ) {
    PLogger.write("extractNativeLibs: " + path + " | " + archName + " | " + array2String(libs, ","));

    File location = new File( destPath );
    // When the target directory does not exist nothing is extracted and 0 is returned.
    if( !location.exists() )
      return 0;

    int totalUnpacked = 0;

    for( String libName: libs ) {
      // For architecture "arm64-v8a" and "libx.so" the search text is "arm64-v8a/libx.so", matched
      // as a substring of entry names.
      String fullLibPath = archName + "/" + libName;
      try
      {
        PUtilities.unzipFile( path, PUtilities.findFileInZip( path, fullLibPath), location.getAbsolutePath() + File.separator + libName);
        // Counts each library whose unzipFile call returned without throwing; a library that fails
        // is logged and the loop goes on with the next one.
        totalUnpacked++;
      } catch (Throwable e) {
        PLogger.write("extractNativeLibs: fail to extract " + fullLibPath + " from " + path +": " + e);
      }
    }

    PLogger.write("extractNativeLibs:  done " + totalUnpacked);
    return totalUnpacked;
  }



  public static void logPathsContent( File pathName, boolean recursive ) {
    // listFiles returns null for a path that is not a readable directory, in which case nothing is
    // logged.
    File files[] = pathName.listFiles();
    if( files != null ) {
      for( File file: files ) {
        if( file.isFile() )
          PLogger.write("dumpPath:" + file.getAbsolutePath());
        else if( file.isDirectory() && recursive ) {
          logPathsContent( file, true );
        }
      }
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  public static boolean isApplInstalled( Activity activity, String application ) {
    PLogger.write("isApplInstalled");
    boolean result = false;
    PackageManager pm = activity.getPackageManager();
    try
      {
        // Before Android 11 the installed application list is scanned by package name.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R )
        {
          List<ApplicationInfo> packages = pm.getInstalledApplications(0);
          for( ApplicationInfo packageInfo: packages ) {
            if( packageInfo.packageName.equals( application ) ) {
              result = true;
              break;
            }
          }
        }
        else
        {
          // From Android 11 on, getPackageInfo throws when the package is not found, and the catch
          // leaves the result false.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            pm.getPackageInfo(application, PackageManager.PackageInfoFlags.of(0));
          else
            pm.getPackageInfo(application, 0);
          result = true;
        }
      } catch (Throwable e)
      {
        PLogger.write("" + e);
      }
    return result;
  }
};
