/*
 * Java side of the native mxalnat library, which is loaded once when the class is first used. The
 * shared-memory methods return a string whose first character callers read as a status, with "0"
 * meaning success. The static handles hid and hidtmp are passed into the get, set and free calls.
 */
package dornebex;

public class mxalnat {

  static long hid;
  static long hidtmp;

  static {
    String jvmModel = System.getProperty("sun.arch.data.model");
    if (jvmModel.equals("64")) {
      System.loadLibrary("mxalnat");
    } else {
      System.loadLibrary("mxalnat");
    }
  }

  public native String GetSystemDirectory();
  public native String GetWindowsDirectory();
  public native String ShaMemRead(String shid, long lSize);
  public native String ShaMemWrite(String shid, long lSize, String szStringa);
  public native String ShaMemCreate(String shid, long lSize, String szStringa);
  public native String ShaMemGet(long hid, String shid, long lSize);
  public native String ShaMemGetHandle(String shid, long lSize);
  public native String ShaMemSet(long hid, String shid, long lSize, String szStringa);
  public native String ShaMemFree(long hid);
  public native String FindWindow(String szClass, String szWindow);
  public native String CryptPwd(String szPwd);
  public native String DeCryptPwd(String szPwd);
  public native String BloccoTastiera(long lDelay);
  public native String print();


}
