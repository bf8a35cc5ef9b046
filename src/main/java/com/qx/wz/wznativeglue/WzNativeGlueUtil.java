/*
 * Loads a native signing library when the class is initialized and exposes a signature builder
 * backed by it. The static block picks the library from getSoVersion, then compares that version
 * with the one the library reports, leaving sCode as NORMAL, NOSO or VERSIONWRONG. buildSignature
 * checks the credentials and returns null unless sCode is NORMAL. Otherwise it splits off the
 * "extra" parameter and passes the parameters, secret, path and timestamp to a native call.
 */
package com.qx.wz.wznativeglue;

import android.util.Log;

import java.util.Map;

public class WzNativeGlueUtil {

    public static final int NORMAL = 0;//正常
    public static final int VERSIONWRONG = 1;//sdk版本和so库版本不一致
    public static final int NOSO = 2;//加载so文件失败
    private static int sCode = NORMAL;
    static {
        sCode = NORMAL;
        String version = WzNativeGlueUtil.getSoVersion();
        // An exception thrown here escapes the static initializer, so the first use of the class
        // fails with ExceptionInInitializerError.
        if(isEmpty(version)){
            throw new IllegalArgumentException("so verion is null");
        }
        try {
            // A Throwable from loading is caught, so class initialization still completes with
            // sCode set to NOSO.
            System.loadLibrary("qxsignature-v"+version);
        }catch(Throwable e) {
            sCode = NOSO;
            Log.e("QXLOG","load signature failed");
        }
        try{

            // If loading failed, this call throws and sCode stays NOSO.
            String suffix = nativeVersion();
            if(!version.equals(suffix)){
                sCode = VERSIONWRONG;
                Log.e("QXLOG","so version is wrong");
            }
        }catch (Throwable ex){
            // NOSO is kept when loading already failed; any other throw from nativeVersion is
            // treated as a version mismatch.
            sCode = sCode == NOSO ? NOSO : VERSIONWRONG;
            Log.e("QXLOG","so version is wrong");
        }

    }

    static native String nativeUnknow0(String client_key, String urlPath, String params, byte[] extra, String time_ms);
    static native String nativeUnknow1(String client_key, String urlPath, Object params, byte[] extra, String time_ms);
    static native String nativeVersion();

    /**
     *
     * @return true if the library loaded and its version matches, else false
     */
    public static boolean isLibLoadedSuccess(){
        return sCode == NORMAL;
    }
    /**
     * build Signature
     *
     * @param uri request url path   example:/gnss/beidou/agnss_pos/v1.0/
     * @param params the map of request params, may be null
     * @param time_ms timestamp
     * @param appKey param
     * @param appSecret  param
     * @throws Exception param exception
     * @return signature, or null if the library is not loaded
     */
    public static String buildSignature(String uri, Map<String, String> params, String time_ms, String appKey, String appSecret) throws Exception{
        // Credentials are checked before the load status, so blank keys throw even when the
        // library is missing; appKey is checked but never passed on.
        if(isEmpty(appKey) || isEmpty(appSecret)){
            throw new IllegalArgumentException("Invalid appKey or appSecret");
        }
        if(!WzNativeGlueUtil.isLibLoadedSuccess()){
            return null;
        }
        // appSecret is passed as the native client_key argument.
        return callNativeSignature1(uri,params,time_ms,appSecret);

    }


    /**
     * Flattens the entries in map iteration order with a trailing "&", taking "extra" out as
     * bytes: {a=1, extra=x} becomes "a=1&" plus the bytes of "x".
     */
    private static String callNativeSignature0(String uri,Map<String, String> params, String time_ms,String appSecret){
        StringBuilder sb = new StringBuilder();
        String extra = "";
        if (null != params) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if("extra".equals(entry.getKey())){
                    extra = entry.getValue();
                    continue;
                }
                sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
        }
        return WzNativeGlueUtil.nativeUnknow0(appSecret,uri,sb.toString(),extra.getBytes(),time_ms);
    }
    private static String callNativeSignature1(String uri,Map<String, String> params, String time_ms,String appSecret){
        StringBuilder sb = new StringBuilder();
        String extra = "";
        if (null != params) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if("extra".equals(entry.getKey())){
                    extra = entry.getValue();
                    continue;
                }
                sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
        }
        // The original map, including any "extra" entry, goes to native as an Object; a null value
        // under "extra" makes getBytes throw NullPointerException.
        return WzNativeGlueUtil.nativeUnknow1(appSecret,uri,params,extra.getBytes(),time_ms);
    }
    static private boolean isEmpty(String str) {
        if (null == str) {
            return true;
        }
        // Whitespace-only strings count as empty.
        return "".equals(str.trim());
    }
    public static String getVersion(){
        return  "1.1.0";
    }
    public static String getSoVersion(){
        // The static block builds the library name from this value, so changing it changes which
        // library is loaded and which reported version is accepted.
        return  "1.1.0";
    }
    public static int getsCode() {
        return sCode;
    }

}
