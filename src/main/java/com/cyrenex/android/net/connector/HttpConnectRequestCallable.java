/*
 * Runs one POPMessage request as a Callable. call decides whether the message is cacheable, then
 * either goes through CacheHelper with a loader or calls doInvoke directly, and it always reports
 * the outcome to the FeedbackCallback instead of returning it. doInvoke builds a signed POST URL
 * with buildURLConnection, sends a body serialized by the DataFormatSupport chosen from
 * msg.protocol, and turns the HTTP status into an InvokeResult. Cached entries store the
 * Java-serialized result plus a CacheDescription holding expiry and ETag, which later requests use
 * to skip the network or to send If-None-Match. The static format map is shared by all instances;
 * all other state belongs to the single message.
 */
package com.cyrenex.android.net.connector;

import com.cyrenex.android.cache.ChocolateCache;
import com.cyrenex.android.common.util.Ulog;
import com.cyrenex.android.net.FeedbackCallback;
import com.cyrenex.android.net.POPClientPolicy;
import com.cyrenex.android.net.POPMessage;
import com.alibaba.fastjson.JSON;
import com.qx.wz.wznativeglue.WzNativeGlueUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import main.java.com.pop.android.cache.CacheHelper;

/**
 * Typed by the expected result class, but the raw Callable's call always returns null, so results
 * reach callers only through the callback.
 */
public class HttpConnectRequestCallable<T> implements Callable {
    public static final String LOG_TAG = "POPClient.Http";

    /**
     * Prefix for system query parameters; SIGNATURE gives the query name "_sign" that carries the
     * request signature appended in buildURLConnection.
     */
    public static final String SYS_PARAM_REF = "_";
    public static final String SIGNATURE = SYS_PARAM_REF + "sign";

    /**
     * 将params参数的value的值，由object对象转为String
     */
    private Map<String, String> convertMapValue(Map<String, Object> params) {
        // Strings pass unchanged and every other value becomes fastjson JSON text, the same rule
        // RestFormatSupport.buildParam applies before URL-encoding, so the signed values match the
        // body values. Null or empty params give an empty map, never null.
        Map<String, String> resultMap = new HashMap<String, String>();
        if(params == null || params.isEmpty()){
            return resultMap;
        }
        for(Map.Entry<String, Object> entry : params.entrySet()){
            Object obj = entry.getValue();
            String value = "";

            if(obj instanceof String){
                value = (String)obj;
            }else{
                value = JSON.toJSONString(obj);
            }
            resultMap.put(entry.getKey(),value);
        }
        return resultMap;
    }

    /**
     * result holds the decoded body and exception any failure. notModified marks a 304 with no
     * body, and cacheDescription is filled only when doInvoke received a cache key.
     */
    private static class InvokeResult {
        Object result;
        Exception exception;
        CacheDescription cacheDescription;
        boolean notModified;
    }

    /**
     * Cache metadata: 8 bytes big-endian expiry time followed by the UTF-8 ETag.
     */
    private static class CacheDescription {
        long timeout;
        String etag;

        /**
         * Decodes the layout written by toBytes. Fewer than 8 bytes leave timeout 0 and etag null,
         * and exactly 8 bytes leave etag null. Each step shifts the earlier bytes left and ORs in
         * the next one unsigned, so 00 00 00 00 00 00 03 E8 gives 1000; the 0xff mask stops a
         * negative byte such as E8 from sign-extending.
         */
        public CacheDescription(byte[] bytes) {
            if (bytes.length >= 8) {

                for (int ix = 0; ix < 8; ix++) {
                    timeout <<= 8;
                    timeout |= (((long)bytes[ix]) & 0xff);
                }
                if (bytes.length > 8) {
                    try {
                        etag = new String(bytes, 8, bytes.length - 8, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }
        }

        public CacheDescription(long timeout, String etag) {
            this.timeout = timeout;
            this.etag = etag;
        }

        /**
         * The ETag is copied first at offset 8, then the first 8 bytes take timeout from its
         * highest byte down: offset is 56 for ix 0 and 0 for ix 7. A null or empty ETag yields
         * only the 8 timeout bytes, which read back as a null etag.
         */
        public byte[] toBytes() {
            byte[] bytes = null;
            if (etag != null) {
                byte[] original = null;
                try {
                    original = etag.getBytes("UTF-8");
                    bytes = new byte[8 + original.length];
                    System.arraycopy(original, 0, bytes, 8, original.length);

                } catch (UnsupportedEncodingException e) {
                }
            }
            if (bytes == null) {
                bytes = new byte[8];
            }
            for (int ix = 0; ix < 8; ix++) {
                int offset = 64 - (ix + 1) * 8;
                bytes[ix] = (byte)((timeout >> offset) & 0xff);
            }
            return bytes;
        }
    }

    /**
     * Sent as the User-Agent header on every request.
     */
    private final String ua;

    public HttpConnectRequestCallable(POPMessage msg, Class<T> resultType, FeedbackCallback<T> callback, String ua) {
        this.msg = msg;
        this.resultType = resultType;
        this.mCallback = callback;
        this.ua = ua;
    }

    /**
     * Protocol names compared in buildURLConnection: an "original" message is addressed under the
     * "rest" path segment.
     */
    final String ORIGINAL = "original";
    final String REST = "rest";

    /**
     * Maps msg.protocol to its body codec and is filled once in the static block. "rest" and
     * "json" share one RestFormatSupport instance, and any other protocol makes doInvoke fail.
     */
    private static Map<String, DataFormatSupport> formatSupports
            = new HashMap<String, DataFormatSupport>();
    static {
        DataFormatSupport restFormatSupport = new RestFormatSupport();
       formatSupports.put("rest", restFormatSupport);
       formatSupports.put("json", restFormatSupport);
       formatSupports.put("original", new OriginalFormatSupport());
    }

    private final POPMessage msg;
    private final Class<T> resultType;

    private final FeedbackCallback<T>  mCallback;

    /**
     * Performs one HTTP exchange. Any exception inside the try, from URL building through
     * decoding, is caught and stored as a RuntimeException in result.exception; only close errors
     * in finally can still propagate. A non-null key means the caller caches, so expiry and ETag
     * headers are read, and cacheObject supplies the previous ETag.
     */
    private InvokeResult doInvoke(String key, ChocolateCache.CacheObject cacheObject) throws Exception {
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection urlConnection = null;
        InvokeResult result = new InvokeResult();
        try {
            long time = System.currentTimeMillis();
            urlConnection = buildURLConnection();

            // A stored non-empty ETag is sent back as a weak validator: etag abc becomes
            // If-None-Match: W/"abc", so the server may answer 304 instead of resending the body.
            if (cacheObject != null && cacheObject.mDescription != null) {
                CacheDescription description = new CacheDescription(cacheObject.mDescription);
                if (description.etag != null && description.etag.length() > 0) {
                    urlConnection.addRequestProperty("If-None-Match", "W/\"" + description.etag + "\"");
                }

            }

            // The connection is opened before the format lookup, so an unknown protocol surfaces
            // only after connect, as a wrapped IllegalArgumentException.
            urlConnection.connect();

            // Flushing below pushes the buffered body out before getResponseCode waits for the
            // reply.
            out = new BufferedOutputStream(new NetworkFlowStat.OutputStreamWrapper(urlConnection.getOutputStream()));

            DataFormatSupport formatSupport = formatSupports.get(msg.protocol);
            if (formatSupport == null) {
                throw new IllegalArgumentException("Unsport Data Format: " + msg.protocol);
            }
            formatSupport.serialize(msg, out);

            out.flush();

            Ulog.d(LOG_TAG, "StatusCode: " + urlConnection.getResponseCode());
            switch (urlConnection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK :
                    String etag = null;
                    long timeout = 0;
                    String cacheLine = null;
                    List<String> values = null;
                    Map<String, List<String>> headers = urlConnection.getHeaderFields();
                    // Cache headers are read only when the caller caches. Only the first value of
                    // each header is used, and the ETag is stored exactly as received.
                    if (key != null) {
                        values = headers.get("ETag");
                        if (values != null) {
                            if (values.size() > 0) {
                                etag = values.get(0);
                            }
                        }
                        headers = urlConnection.getHeaderFields();
                        NetworkFlowStat.countSize(headers);
                        values = headers.get("Cache-Control");
                        if (values != null) {
                            if (values.size() > 0) {
                                cacheLine = values.get(0);
                                // Only a value starting with max-age= counts: "max-age=60, public"
                                // yields "60", while "no-cache" or "public, max-age=60" yield no
                                // expiry.
                                if (cacheLine.startsWith("max-age=")) {
                                    cacheLine = cacheLine.substring("max-age=".length()).split(",")[0].trim();
                                } else {
                                    cacheLine = null;
                                }
                            }
                        }
                        if (cacheLine != null && cacheLine.length() > 0) {
                            // Seconds become an absolute millisecond deadline, so 60 gives now +
                            // 60000. Without max-age the timeout stays 0, which buildData in call
                            // never treats as fresh, but the ETag can still be revalidated. A
                            // non-numeric value throws and ends in result.exception.
                            timeout = System.currentTimeMillis() + Integer.parseInt(cacheLine) * 1000L;
                        }
                        result.cacheDescription = new CacheDescription(timeout, etag);
                    }

                    in = new BufferedInputStream(new NetworkFlowStat.InputStreamWrapper(urlConnection.getInputStream()));
                    // The whole body is buffered, then decoded by the same codec that serialized
                    // the request.
                    byte[] rbuffer = readStream(in);
                    result.result = formatSupport.deserialize(resultType, rbuffer);
                    break;
                // On a 304 no body is read; the loader in call reuses the cached bytes. The
                // description built here carries a fresh expiry but no ETag.
                case HttpURLConnection.HTTP_NOT_MODIFIED :
                    Ulog.e(LOG_TAG, " http response NOT_MODIFIED");
                    // Header sizes are counted for every 304, while the 200 branch counts them
                    // only when key is non-null.
                    headers = urlConnection.getHeaderFields();
                    NetworkFlowStat.countSize(headers);
                    if (key != null) {
                        cacheLine = null;
                        etag = null;
                        timeout = 0;
                        values = headers.get("Cache-Control");
                        if (values != null) {
                            if (values.size() > 0) {
                                cacheLine = values.get(0);
                                if (cacheLine.startsWith("max-age=")) {
                                    cacheLine = cacheLine.substring("max-age=".length()).split(",")[0].trim();
                                } else {
                                    cacheLine = null;
                                }
                            }
                        }
                        if (cacheLine != null && cacheLine.length() > 0) {
                            timeout = System.currentTimeMillis() + Integer.parseInt(cacheLine) * 1000L;
                        }
                        result.cacheDescription = new CacheDescription(timeout, etag);
                    }
                    result.notModified = true;
                    break;
                default:
                    // errMsg starts from the connection's null-key header and is replaced by the
                    // body's error_message when a body can be read.
                    String errMsg = urlConnection.getHeaderField(null);
                    int status = urlConnection.getResponseCode();

                    InputStream inputStream = null;
                    // getInputStream throws IOException for error statuses, so the error stream is
                    // read instead. The available() > 0 test skips a body that is absent or not
                    // yet buffered.
                    try {
                        inputStream = urlConnection.getInputStream();
                    }catch (IOException e){
                        Ulog.e(LOG_TAG, e.getMessage() + "");
                        inputStream = urlConnection.getErrorStream();
                    }

                    if (inputStream != null && inputStream.available() > 0) {
                        byte[] erbuffer = readStream(new NetworkFlowStat.InputStreamWrapper(inputStream));
                        errMsg = formatSupport.deserializeErrorMsg(status, erbuffer);
                    }
                    // 404 and 509 are not treated as failures: a synthetic body such as
                    // {"code":404} is decoded into resultType and delivered as a normal result.
                    // Every other status becomes an IllegalStateException.
                    if(status == HttpURLConnection.HTTP_NOT_FOUND || status == 509){
                        String errJson = "{\"code\":" + status + "}";
                        byte[] erbuffer = errJson.getBytes();
                        result.result = formatSupport.deserialize(resultType, erbuffer);
                    }else{
                        result.exception = new IllegalStateException("HTTP_STATUS  " + status + " errorMsg: " + errMsg);
                    }
                    break;
            }
            return result;
        } catch (Exception e) {
            result.exception = new RuntimeException(e.getMessage(), e);
            return result;
        } finally {
            // Streams are closed and the connection disconnected on every path; an IOException
            // from these closes propagates out of doInvoke.
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Reverses the ObjectOutputStream write in call, rebuilding a cached result from its bytes. It
     * returns null on any failure, such as corrupt data or a class that no longer matches.
     */
    private Object readObject(byte[] data) {
        ByteArrayInputStream bistream = new ByteArrayInputStream(data);
        ObjectInputStream istream = null;
        try {
            istream = new ObjectInputStream(bistream);
            return istream.readObject();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                bistream.close();
                if (istream != null) {
                    istream.close();
                }
            } catch (IOException e) {
            }
        }

    }

    @Override
    public T call() throws Exception {
        try {
            // Caching applies only with a positive cacheType and a cacheKey. The key is scoped per
            // device, so device d1 and cacheKey list give d1:list.
            if (msg.cacheType > 0 && msg.cacheKey != null) {
                String key = msg.deviceId() + ":" + msg.cacheKey;

                Object result = CacheHelper.getOrLoad(
                        key,
                        msg.cacheType,
                        new CacheHelper.CacheDataLoader() {
                    @Override
                    public Object buildData(ChocolateCache.CacheObject cacheObject) {
                        // buildData returns null whenever the stored entry cannot be served: a
                        // refresh forced by policy, no entry, missing data or description, or a
                        // zero or past timeout.
                        if (msg.policy.refreshCache) {
                            return null;
                        }
                        if (cacheObject == null) {
                            return null;
                        } else if (cacheObject.mDescription == null || cacheObject.mData == null) {
                            return null;
                        } else {
                            CacheDescription cacheDescription = new CacheDescription(cacheObject.mDescription);
                            // serve from cache only while the entry has not expired
                            if(cacheDescription.timeout > 0 && cacheDescription.timeout > System.currentTimeMillis()){
                        	return readObject(cacheObject.mData);
                            }
                            return null;
                        }
                    }

                    @Override
                    public CacheHelper.ResultAndCache loadAndBuildCache(
                            String key,
                            ChocolateCache.CacheObject cacheObject) throws Exception {
                        // The stored entry is passed so its ETag is sent, and any failure from
                        // doInvoke is thrown out of the loader.
                        InvokeResult iresult = doInvoke(key, cacheObject);
                        if (iresult.exception != null) {
                            throw iresult.exception;
                        } else {
                            CacheHelper.ResultAndCache resultAndCache = new CacheHelper.ResultAndCache();
                            // On a 304 the cached bytes are deserialized again and copied into a
                            // new entry under the old description, so the old expiry and ETag are
                            // kept.
                            if (iresult.notModified) {
                                resultAndCache.result = readObject(cacheObject.mData);
                                resultAndCache.cacheObject = new ChocolateCache.CacheObject();
                                resultAndCache.cacheObject.mData = cacheObject.mData;
                                resultAndCache.cacheObject.mDescription = cacheObject.mDescription;
                            } else {
                                // A fresh result is Java-serialized, so it must be Serializable or
                                // writeObject throws. The stored description takes the expiry and
                                // ETag from this response.
                                ByteArrayOutputStream bostream = new ByteArrayOutputStream();
                                ObjectOutputStream ostream = new ObjectOutputStream(bostream);
                                try {
                                    ostream.writeObject(iresult.result);

                                    resultAndCache.result = (T)iresult.result;
                                    resultAndCache.cacheObject = new ChocolateCache.CacheObject();
                                    resultAndCache.cacheObject.mData = bostream.toByteArray();
                                    resultAndCache.cacheObject.mDescription = iresult.cacheDescription.toBytes();
                                } finally {
                                    bostream.close();
                                    bostream.close();
                                }
                            }


                            return resultAndCache;
                        }
                    }
                });

                // Whatever getOrLoad returns, cached or freshly loaded, goes to the callback
                // through an unchecked cast to T.
                mCallback.feedbackBody((T) result);
            } else {
                // Uncached path: with no key and no entry, doInvoke skips the cache headers and
                // sends no If-None-Match.
                InvokeResult invokeResult = doInvoke(null, null);
                if (invokeResult.exception != null) {
                    mCallback.failed(invokeResult.exception);
                } else {
                    mCallback.feedbackBody((T)invokeResult.result);
                }
            }

        } catch (Exception e) {
            // Exceptions from the loader, the cache layer or the callback's own feedbackBody all
            // reach failed here.
            mCallback.failed(e);
        }
        // Always null; the outcome is delivered only through mCallback.
        return null;
    }

    /**
     * Builds the POST connection but does not open it. It returns null when msg.policy or msg.name
     * is null, and doInvoke then fails on the null connection and reports that in
     * result.exception.
     */
    private HttpURLConnection buildURLConnection() throws IOException {
        HttpURLConnection urlConnection = null;

        POPClientPolicy policy = msg.policy;
        String api = msg.name;

        if (policy != null && api != null) {
            String protocol = null;
            if (policy.serverHost == null) {
                throw new IllegalArgumentException("Server Host cannot be null");
            } else if (policy.serverHost.indexOf("://") > 0) {
                throw new IllegalArgumentException("Server Host is wrong: " + policy.serverHost);
            }
            if (ORIGINAL.equals(msg.protocol)) {
                protocol = REST;
            } else {
                protocol = msg.protocol;
            }
            String appKey = policy.appKey == null ? msg.client.policy.appKey : policy.appKey;
            // The path is /protocol/name/appKey, so rest, user.get and k1 give /rest/user.get/k1.
            // appKey falls back to the client's policy when the message policy has none.
            String basePath = "/" + protocol + "/" + api + "/"
                    + appKey;


            // One timestamp feeds both the signature and the wz-acs-timestamp header, so the two
            // always match.
            String currentTimeStamp = String.valueOf(new Date().getTime());

            try {
                // The signature covers the path plus the raw device id and the convertMapValue
                // strings. The URL then gets the URL-encoded device id and the _sign query. If
                // signing throws, the error is logged and the request goes out without device id
                // or signature.
                String signature = WzNativeGlueUtil.buildSignature(basePath + "/" + msg.deviceId(), convertMapValue(msg.params),
                        currentTimeStamp, appKey, policy.appSecret);
                basePath += "/"+URLEncoder.encode(msg.deviceId(), "UTF-8");
                basePath += "?" + SIGNATURE + "=" + signature;
            } catch (Exception ex) {
                Ulog.e(LOG_TAG, "SecurityUtil.buildSignature", ex);
            }
            // Uses plain http. The port falls back to the client's policy when the message
            // policy's port is zero or less.
            String urlStr =
                    "http://" +
                            (policy.serverHost == null ? msg.client.policy.serverHost : policy.serverHost) + ":" +
                            ((policy.port <= 0) ? msg.client.policy.port : policy.port) +
                            basePath;

            Ulog.d(LOG_TAG, urlStr);

            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            // 需要求数据流写出
            urlConnection.setDoOutput(true);
            urlConnection.setReadTimeout(policy.readTimeout);
            urlConnection.setConnectTimeout(policy.connTimeout);
            // Matches the gzip-compressed form body written by RestFormatSupport.serialize.
            urlConnection.setRequestProperty("Content-Encoding", "gzip");
            urlConnection.setRequestProperty("User-Agent", ua);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Connection", "keep-alive");
            urlConnection.setRequestProperty("wz-acs-method", "sdk");
            urlConnection.setRequestProperty("wz-acs-timestamp", currentTimeStamp);
            urlConnection.setRequestMethod("POST");
        }
        return urlConnection;
    }

    private void writeStream(OutputStream out) {

    }

    /**
     * 读取响应
     */
    private byte[] readStream(InputStream inputStream) {
        // Reads 1024-byte chunks until end of stream and returns every byte read, or null on an
        // exception. The input stream is closed on every path, so callers must not reuse it.
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        try {
            int readCount = -1;
            long totalBytesRead = 0;
            byte[] buffer = new byte[1024];

            while((readCount = inputStream.read(buffer)) >= 0){
                ostream.write(buffer, 0, readCount);
                totalBytesRead+=readCount;
            }
            return ostream.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(ostream!=null){
                try {
                    ostream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

}
