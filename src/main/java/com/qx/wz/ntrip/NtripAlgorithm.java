/*
 * Keeps a streaming client connection to an NTRIP caster on its own thread and passes the received
 * RTCM correction bytes to an NtripChangedCallback. The constructor starts the thread at once; run
 * polls mRunningStatus and, while it is STARTED and the network is available, calls processNtrip,
 * which connects, sends the request and a first GGA, checks the caster's first reply line, then
 * streams data until end of stream, stop, or a GGA timeout, and always closes the socket. Status
 * codes go through cloudLogRecord into mConditions, which has this object as its listener, and
 * come back through getParam to onStatusBack, which skips repeats. sendGga writes position
 * sentences on the open socket from any thread.
 */
package com.qx.wz.ntrip;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.ConditionsTrueDo;
import com.cyrenex.android.common.util.Ulog;
import com.qx.wz.util.internal.net.NetworkManager;
import com.cyrenex.android.location.impl.outloc.nmea.parser.GGAParser;
import net.sf.marineapi.nmea.util.Position;
import com.qx.wz.dataservice.common.CloudLogCode;
import com.qx.wz.exception.WzException;
import com.qx.wz.util.WzUtils;
import com.qx.wz.util.internal.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public class NtripAlgorithm implements Runnable , ConditionsTrueDo.ConditionsTrueListener<Integer> {

    private static final String TAG = "NtripAlgorithm";

    /**
     * These are matched against the start of the first chunk the caster sends after the request.
     */
    private static final String NTRIP_ICY_200_OK = "ICY 200 OK";
    private static final String NTRIP_SOURCETABLE_200_OK = "SOURCETABLE 200 OK";
    private static final String NTRIP_UNAUTHORIZED = "HTTP/1.0 401 Unauthorized";
    private static final String NTRIP_UNAUTHORIZED_2 = "HTTP 401 Unauthorized";


    // api listener
    private NtripChangedCallback mWzRtcmChangedCallback;

    // init status
    public static final int RUNNING_STATUS_CREATED = 1;
    /**
     * The status only moves from CREATED to STARTED through start and to STOPPED through stop;
     * once STOPPED, the worker loop exits and is never restarted.
     */
    public static final int RUNNING_STATUS_STARTED = 2;
    public static final int RUNNING_STATUS_STOPPED = 3;

    // app context
    private Context mApplicationContext;


    // status
    private volatile int mRunningStatus = RUNNING_STATUS_CREATED;
    // socket
    private Socket nsocket = null;
    private InputStream nis = null;
    private OutputStream nos = null;

    //protocol version
    private String nProtocol = "ntripv1";

    // ntrip param
    private WzNtripSetting mWzNtripSetting;

    //send GGA status
    private volatile boolean isSendGGA = false;

    /**
     * Position used for the GGA sentence sent right after every connection; the two-argument
     * constructor passes 0.0 for both.
     */
    private double initLat;
    private double initLon;


    /**
     * Last flag passed to the callback; onStatusBack drops a flag equal to this, so each status is
     * reported once until a different one arrives.
     */
    private int mLastFlag = -1;

    private ConditionsTrueDo<Integer> mConditions;



    NetworkManager mNetworkManager;

    /**
     * Static, so every instance shares and rewrites this one GGA template when sending a position.
     */
    private static GGAParser parser = new GGAParser("$GPGGA,000001,3100.0000,N,12100.0000,E,1,8,1,0,M,-32,M,3,0*4B");




    /**
     * The worker thread starts here but only idles, checking every second, until start is called.
     */
    public  NtripAlgorithm(Context context,WzNtripSetting wzNtripSetting,double lat ,double  lon) {
        mApplicationContext = context.getApplicationContext();
        mWzNtripSetting = wzNtripSetting;
        this.initLat = lat;
        this.initLon = lon;

        mConditions = new ConditionsTrueDo<Integer>(this);

        NetworkManager.init(context);
        mNetworkManager = NetworkManager.getIntance();
        new Thread(this).start();
    }


    public NtripAlgorithm(Context context, WzNtripSetting mWzNtripSetting) {
        this(context, mWzNtripSetting,0.0,0.0);
    }




    @Override
    public void run(){
        cloudLogRecord(CloudLogCode.NTRIP_THREAD_START);
        Looper.prepare();

        // Each pass is one connection session; after processNtrip returns or throws, the loop
        // waits 500 ms and reconnects unless stop has been called.
        while (mRunningStatus != RUNNING_STATUS_STOPPED ){

            try {
                if (mRunningStatus  ==  RUNNING_STATUS_STARTED){
                    if(mNetworkManager.isNetworkAvailable()) {
                        processNtrip();
                    }
                    Thread.sleep(500);
                }else {
                    Thread.sleep(1000);
                }
            } catch (IOException e) {
                // IOException includes the exception raised when stop closes the socket during a
                // blocking read, so a stop usually ends here and the loop condition then exits.
                cloudLogRecord(CloudLogCode.NTRIP_IO_ERROR);
                WzUtils.sleepInMillis(500L);
            } catch (Exception e) {
                cloudLogRecord(CloudLogCode.NTRIP_RUNTIME_ERROR);
                WzUtils.sleepInMillis(500L);
            }


        }

        Ulog.i(TAG, "WzOutLocationChipDiffAlgorithm stopped!");
        cloudLogRecord(CloudLogCode.NTRIP_THREAD_FINISH);

    }


    // start the diff data with the app
    public void start() throws WzException{

        cloudLogRecord(CloudLogCode.NTRIP_START);

        // Only changes the status; the worker thread picks it up within its one-second poll.
        mRunningStatus = RUNNING_STATUS_STARTED;


    }

    /**
     * Stops the worker thread and closes the caster socket.
     * @throws WzException
     */
    public void stop() throws WzException{
        // Closing a local copy of the socket unblocks a read that could otherwise wait up to the
        // 20 s timeout before the loop notices the new status.
        mRunningStatus = RUNNING_STATUS_STOPPED;
        cloudLogRecord(CloudLogCode.NTRIP_STOP);

        Socket socket = nsocket;
        if (socket != null){
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    // set one input object, for showing results status to calling application
    public void setChangedCallback(final NtripChangedCallback wzRtcmChangedCallback) {
        // A null callback is ignored, so an existing callback can't be cleared this way; the first
        // listener also sets the mConditions flag.
        if(wzRtcmChangedCallback != null){
            this.mWzRtcmChangedCallback = wzRtcmChangedCallback;
            this.mConditions.setFlag(true);
        }
    }


    /**
     * Writes the position into the shared GGA template and sends it with a CRLF ending; nothing is
     * sent if no connection is open.
     */
    public void sendGga(double lat, double lon){
        parser.setPosition(new Position(lat , lon));
        String ggaLine = parser.toString();
        sendGga(ggaLine + "\r\n");
    }

    public void sendGGA(String gga){
        sendGga(gga + "\r\n");
    }


    private void processNtrip() throws Exception {

        try {

            // The setting is read at every connection, so setWzNtripSetting takes effect on the
            // next session.
            SocketAddress sockaddr = new InetSocketAddress(mWzNtripSetting.getHost(), mWzNtripSetting.getPort());
            Ulog.d(TAG,"HOST : "+mWzNtripSetting.getHost() +"  Port : " + mWzNtripSetting.getPort()+ "  " + mWzNtripSetting.getUser());
            nsocket = new Socket();
            // Waits at most 10 s to connect; a failure throws out of this method into the catch
            // blocks in run.
            nsocket.connect(sockaddr, 10000);

            onStatusBack(CloudLogCode.NTRIP_ALREADY_CONNECT.getCode(),null);

            if (nsocket.isConnected()) {
                // Each read then blocks at most 20 s before raising SocketTimeoutException, which
                // the read loop counts.
                nsocket.setSoTimeout(20000);
                nis = nsocket.getInputStream();
                nos = nsocket.getOutputStream();


                if (nProtocol.equals("ntripv1")) {

                    StringBuilder requestMsg = new StringBuilder("GET /" + mWzNtripSetting.getMountpoint() + " HTTP/1.0\r\n");
                    requestMsg.append("User-Agent: NTRIP_QX " + "TRACK_" + CommonUtils.generateTrackId() + "\r\n");
                    requestMsg.append("Accept: */*\r\n");
                    requestMsg.append("Connection: close\r\n");
                    requestMsg.append("Sdk-Type: " + mWzNtripSetting.getSdkType() + "\r\n");
                    requestMsg.append("Sdk-Version: " + mWzNtripSetting.getSdkVersion() + "\r\n");
                    if (mWzNtripSetting.getUser().length() > 0) {
                        // Android Base64 with the CRLF flag ends its output with a CRLF, which
                        // finishes this header line; the final CRLF below ends the header block.
                        requestMsg.append("Authorization: Basic " + ToBase64(mWzNtripSetting.getUser() + ":" + mWzNtripSetting.getPassword()));
                    }
                    requestMsg.append("\r\n");

                    // The credentials are replaced with asterisks before logging.
                    Ulog.i(TAG, "Ntrip pramas = " + requestMsg.toString().replaceAll("Authorization: Basic \\S+", "Authorization: Basic ****"));

                    nos.write(requestMsg.toString().getBytes());

                } else {
                    //This is a raw TCP/IP connection
                    Ulog.i(TAG, "This is a raw TCP/IP connection");
                }

                // Sends the initial position right after the request, which also sets isSendGGA
                // and so arms the timeout check below.
                sendGga(initLat, initLon);

                byte[] buffer = new byte[4096];

                int read = 0;

                boolean firstLine = true;

                boolean RTCMstarted = false;


                long now = 0;
                long last = System.currentTimeMillis();
                int timeOut = 0;
                while ((mRunningStatus != RUNNING_STATUS_STOPPED)) {

                    try {
                        now = System.currentTimeMillis();

                        long diff = now - last;
                        // Ends the session only after a GGA was sent, when no data arrived for
                        // over 150 s, or when streaming had started and 7 reads in a row timed out
                        // (about 7 x 20 s = 140 s); returning runs the finally block and run
                        // reconnects.
                        if (last != 0 && isSendGGA && (diff > 150 * 1000 || (RTCMstarted && timeOut > 6))) {
                            isSendGGA = false;
                            cloudLogRecord(CloudLogCode.NTRIP_TIMEOUT_MANYTIMES);
                            return;
                        }

                        read = nis.read(buffer, 0, buffer.length);

                        Ulog.d(TAG, "Rtmc read ================");

                        timeOut = 0;
                        last = System.currentTimeMillis();
                    } catch (SocketTimeoutException toe) {

                        // A timeout on a closed socket ends the session; otherwise it is counted
                        // and reading continues.
                        if(nsocket.isClosed() || nsocket.isOutputShutdown()) {
                            cloudLogRecord(CloudLogCode.NTRIP_TIMEOUT_ALREADY_CLOSE);
                            return;
                        } else {
                            cloudLogRecord(CloudLogCode.NTRIP_TIMEOUT);
                            timeOut ++;
                            continue;
                        }
                    }

                    // -1 means the caster closed the stream, so the session ends and run
                    // reconnects.
                    if (read < 0) {
                        return;
                    }


                    if (read > 0) {
                        // Once streaming, every chunk is copied to a fresh array of exactly read
                        // bytes so the callback never sees the reused buffer.
                        if (RTCMstarted) {

                            byte[] temp = new byte[read];
                            System.arraycopy(buffer, 0, temp, 0, read);
                            onCallBack(new NtripSnippet(temp, 0, temp.length));

                        } else {

                            int i;

                            // Only the first chunk is checked against the status lines; maxSize is
                            // the longest of them, 25 characters for the HTTP 401 line, capped by
                            // read, so with read = 12 only the first 12 bytes are compared.
                            if(firstLine){

                                String line = new String(buffer, 0, read);
                                Ulog.i(TAG,("Ntrip received first line: "+line));
                                PopEventBus.debug(line);
                                int maxSize;
                                // "ICY 200 OK".length() < "SOURCETABLE 200 OK".length() ?
                                maxSize = NTRIP_ICY_200_OK.length() <= NTRIP_SOURCETABLE_200_OK.length() ? NTRIP_SOURCETABLE_200_OK.length() : NTRIP_ICY_200_OK.length();
                                // maxSize  < "HTTP/1.0 401 Unauthorized".length() ?
                                maxSize = maxSize <= NTRIP_UNAUTHORIZED.length() ? NTRIP_UNAUTHORIZED.length() : maxSize;
                                // maxSize  < read ?
                                maxSize = maxSize <= read ? maxSize : read;

                                String tempHeader = new String(buffer, 0, maxSize);

                                // Unauthorized and unrecognized replies and a source table end the
                                // session; only ICY 200 OK goes on to the header scan below.
                                if(tempHeader.startsWith(NTRIP_UNAUTHORIZED) || tempHeader.startsWith(NTRIP_UNAUTHORIZED_2)){
                                    PopEventBus.debug("=============NTRIP_UNAUTHORIZED ===========");
                                    onStatusBack(CloudLogCode.NTRIP_UNAUTHORIZED.getCode(),null);
                                    return;
                                }else if(tempHeader.startsWith(NTRIP_SOURCETABLE_200_OK)){
                                    cloudLogRecord(CloudLogCode.NTRIP_SOURCETABLE_200_OK);
                                    PopEventBus.debug("=============NTRIP_SOURCETABLE_200_OK ===========");
                                    return;
                                }else if(tempHeader.startsWith(NTRIP_ICY_200_OK)){
                                    //continue
                                    onStatusBack(CloudLogCode.NTRIP_ICY_200_OK.getCode(),null);
                                    PopEventBus.debug("=============NTRIP_ICY_200_OK ===========");

                                }else {
                                    //unknow error
                                    cloudLogRecord(CloudLogCode.NTRIP_UNKNOWN_ERROR);
                                    PopEventBus.debug("=============NO NTRIP_ICY_200_OK ===========");
                                    return;
                                }

                                firstLine = false;

                            }

                            // the empty line ends the response header, the bytes after it are RTCM data
                            for (i = 0; i < read - 3; i++) {
                                // The bound read - 3 keeps i + 3 inside the bytes read; a chunk
                                // shorter than 4 bytes is not scanned.
                                if (buffer[i] == '\r' && buffer[i + 1] == '\n' && buffer[i + 2] == '\r' && buffer[i + 3] == '\n') {
                                    RTCMstarted = true;
                                    break;
                                }
                            }

                            if(RTCMstarted) {
                                // With read = 100 and the blank line at i = 40, bytes 44 to 99 (56
                                // bytes) are passed on as the first RTCM data; if nothing follows
                                // the blank line, nothing is sent.
                                if (i + 4 < read) {
                                    try {
                                        int temp_len = read - (i + 4);
                                        byte[] temp = new byte[temp_len];
                                        System.arraycopy(buffer, i + 4, temp, 0, temp_len);
                                        onCallBack(new NtripSnippet(temp, 0, temp_len));
                                    } catch (Exception ignored) {

                                    }
                                }
                            }

                            // Set whether or not the blank line was found, so every later chunk is
                            // passed on as RTCM data.
                            RTCMstarted = true;
                        }
                    }


                }

            }

        }finally {
            // Runs on every exit, including the returns above and thrown exceptions; the fields
            // are nulled so sendGga stops writing until the next connection opens new streams.
            try {
                if (nis != null) {
                    nis.close();
                    nis = null;
                }

                if (nos != null) {
                    nos.close();
                    nos = null;
                }

                if (nsocket != null) {
                    nsocket.close();
                    nsocket = null;
                }

                //callback
                onStatusBack(CloudLogCode.NTRIP_FINILLY_CLOSE.getCode(),null);

            } catch (Exception e) {

            }

        }
    }

    /**
     * Exceptions thrown by the callback are caught here so they can't end the reading session.
     */
    private void onCallBack(NtripSnippet rtcmSnippet) {
        if (mWzRtcmChangedCallback != null) {
            try {
                mWzRtcmChangedCallback.onRtcmDatachanged(rtcmSnippet);
            }catch (Exception e){
                PopEventBus.debug(e);
            }
        }
    }

    /**
     * Repeats of the last flag are dropped, and exceptions from the callback are ignored.
     */
    private void onStatusBack(int flag,String extras) {
        if (mWzRtcmChangedCallback != null && mLastFlag != flag) {
            mLastFlag = flag;
            try{

                mWzRtcmChangedCallback.onStatusChanged(flag,extras);
            }catch (Exception ignored){

            }
        }
    }

    /**
     * Only NtripRunError reaches the callback; every other code is dropped.
     */
    void error (NtripErrorCode code, String content, Throwable tr) {
        if (mWzRtcmChangedCallback != null  && code == NtripErrorCode.NtripRunError) {
            WzException wzException = new WzException(code.getCode(),content,tr);
            mWzRtcmChangedCallback.onErrorChanged(content,wzException);
        }
    }

    /**
     * Codes go to mConditions rather than straight to the callback; they reach onStatusBack only
     * through getParam.
     */
    void cloudLogRecord(CloudLogCode code){
        if(code != null){
            mConditions.add(code.getCode());
        }
    }


    /**
     * Takes a local copy of the stream so a concurrent close can't null it between the check and
     * the write; the callback sees the sentence before it is written, and a write failure clears
     * isSendGGA, which turns off the session timeout check.
     */
    private void sendGga(String nmeaContent){
        OutputStream out = nos;
        if(out == null) return;

        try {

            if (mWzRtcmChangedCallback != null) {
                mWzRtcmChangedCallback.getGGA(nmeaContent);
            }

            out.write(nmeaContent.getBytes());
            out.flush();
            isSendGGA = true;
        } catch (IOException e) {
            isSendGGA = false;
          cloudLogRecord(CloudLogCode.NTRIP_WIRTE_IO_ERROR);
        }
    }

    /**
     * Encodes the platform default bytes of the string; the CRLF flag makes the result end with a
     * line break.
     */
    private String ToBase64(String str) {
        return Base64.encodeToString(str.getBytes(), Base64.CRLF);
    }

    /**
     * Null is ignored; a new setting applies from the next connection, not to an open one.
     */
    public void setWzNtripSetting(WzNtripSetting  wzNtripSetting){
        if(wzNtripSetting != null){
            this.mWzNtripSetting = wzNtripSetting;
        }
    }

    /**
     * True after a successful GGA write, false after a failed one or a session timeout.
     */
    public boolean getSendGGAStatus(){
        return isSendGGA;
    }


    /**
     * Listener method called by mConditions with a stored code, which is forwarded as a status
     * change.
     */
    @Override
    public void getParam(Integer code) {
        onStatusBack(code,null);
    }
}
