/*
 * Downloads one URL into memory on a worker thread, resuming through an HTTP Range header across
 * up to three retries. run calls send in a loop; send opens the connection, uses the response code
 * to choose between appending and restarting, and streams into a ByteArrayOutputStream, reporting
 * each chunk to the callback. finish then closes the streams, sets status, and passes the bytes or
 * a failure to native code through nativeDownloadFinishedWithBuffer before calling
 * onDownloadComplete. Other threads poll checkFinished and getDownloaded and may call cancel;
 * status, downloaded and isCancelled are atomics so those cross-thread reads see current values. A
 * callback must be set before run.
 */
package com.seldarel.backgrounddownload;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class BackgroundDownloadRequest implements Runnable {
    private AtomicInteger status = new AtomicInteger(0);    // 0:시작안함 1:성공 -1:실패
    private String error = null;
    /**
     * Bytes received so far, kept across retries so the next send requests the rest;
     * PostFailProcess resets it to 0.
     */
    private AtomicLong downloaded = new AtomicLong(0);

    private String downloadUrl = "";
    private Uri downloadUri;
    private AtomicBoolean isCancelled = new AtomicBoolean(false);

    private HttpURLConnection connection = null;
    private InputStream input = null;
    /**
     * Set by send to a ByteArrayOutputStream that persists across retries, so appended chunks
     * collect in one buffer; finish casts it back to read the body.
     */
    private OutputStream output = null;

    /**
     * Reset to 0 at the start of every send, so a failure before any response reaches native code
     * as status 0.
     */
    private int ResponseCode = 0;

    private IBackgroundDownloadCallback callback = null;

    /**
     * Called by finish with result 0 and the body on success, or result -1 and a null buffer on a
     * failure that was not a cancel; its return value is ignored.
     */
    public native int nativeDownloadFinishedWithBuffer( byte[] buf, String url, int result, int httpStatusCode );

    public void setCallback(IBackgroundDownloadCallback callback)
    {
        this.callback = callback;
    }

    public BackgroundDownloadRequest(String downloadUrl)
    {
        this.downloadUrl = downloadUrl;
        this.downloadUri = Uri.parse(downloadUrl);
    }

    public void cancel()
    {
        isCancelled.set(true);
    }

    public int checkFinished()
    {
        return status.get();
    }

    public long getDownloaded()
    {
        return this.downloaded.get();
    }

    public String getError()
    {
        return this.error;
    }


    /**
     * Sends the negative of the current count, for example OnDownloadProgress(-500) after 500
     * bytes, so a total summed from the progress callbacks drops by exactly what this request
     * added.
     */
    private void PostFailProcess(){
        // roll back the progress reported so far
        if (callback != null && downloaded.get() > 0) {
            callback.OnDownloadProgress(-downloaded.get());
        }
        downloaded.set(0);
    }

    private void finish( String result )
    {
        error = result; //null or errormsg

        // An empty or null result (the success value from send) gives status 1; any message,
        // including "cancelled", gives -1.
        status.set( isEmpty(result) ? 1 : -1 );

        try
        {
            if(output!=null) output.close();
            if(input!=null) input.close();
        }
        catch (Exception e)
        {
            android.util.Log.d("LogNMPatch_Java", "request finish: exception ignored : "+e);
        }
        finally {

            if (connection != null) connection.disconnect();

            if( status.get() != 1 ){ //it didnt succeed
                PostFailProcess();


                android.util.Log.d("LogNMPatch_Java", "request finish: responseCode(" + ResponseCode + ") error: " + error + "cancel: " + isCancelled.get());
                // A cancelled request skips the native call entirely and is reported only through
                // onDownloadComplete(true).
                if(!isCancelled.get())
                    nativeDownloadFinishedWithBuffer(null, downloadUrl, -1, ResponseCode);
            } else {
                // The cast is valid on success because send returns an empty string only from its
                // read loop, after output has been set.
                ByteArrayOutputStream memStream = (ByteArrayOutputStream) output;
                byte[] downloaded = memStream.toByteArray();
                android.util.Log.d("LogNMPatch_Java", "request finish resCode("+ResponseCode+") len=" + downloaded.length + " Downloaded="+getDownloaded() + ", " + downloadUrl);

                nativeDownloadFinishedWithBuffer( downloaded, downloadUrl, 0, ResponseCode );
            }
        }

        android.util.Log.d("LogNMPatch_Java", "request finish : "+ downloadUrl + " status : " + status );

        if(callback != null) {
            callback.onDownloadComplete(isCancelled.get());
        }
    }

    //send that returns an empty string on success, otherwise an error message
    private String send()
    {
        try {
            ResponseCode = 0;
            // Checked before connecting, so a request without a callback fails every attempt and
            // ends with this message.
            if(null == callback) {
                return "nmpatchservice callback is null";
            }
            // Closes the stream left by a previous attempt before a new connection replaces it.
            if (input != null) input.close();
            connection = (HttpURLConnection) (new URL(downloadUri.toString())).openConnection();
            //resume from the bytes already downloaded
            connection.setRequestProperty("Accept-Ranges", "bytes");
            // For example, after 40000 bytes a retry asks for "bytes=40000-", and the first
            // attempt asks for "bytes=0-".
            connection.setRequestProperty("Range", "bytes=" + downloaded.get() + "-");
            connection.setUseCaches(false);
            // A timeout throws, which counts as one failed attempt and is retried by run.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.connect();

            input = new BufferedInputStream(connection.getInputStream());

            ResponseCode = connection.getResponseCode();
            // With partial data already buffered and a 206 answer, new bytes are appended.
            // Otherwise (a server that ignores the Range sends the whole body) a fresh buffer
            // replaces any old one and the partial bytes' progress is rolled back.
            if (output != null && downloaded.get() > 0 && ResponseCode == HttpURLConnection.HTTP_PARTIAL) {
                //append downloading
                android.util.Log.d("LogNMPatch_Java", "request send : url : " + downloadUri.toString() + "("+ResponseCode+")acceptRange="+downloaded.get());
            }else {
                //new download
                if (output != null) output.close();
                output = new ByteArrayOutputStream();
                android.util.Log.d("LogNMPatch_Java", "request send : url : " + downloadUri.toString() + "("+ResponseCode+")Range="+downloaded.get());
                // Zeroing here before any new bytes arrive means downloaded counts only the fresh
                // full body.
                PostFailProcess();
            }

            // 80 KB read buffer; each read reports its own byte count, so progress arrives in
            // chunks of at most this size.
            byte data[] = new byte[1024*80];

            while (!isCancelled.get())
            {
                int count = input.read( data );
                if (count == -1) {
                    android.util.Log.d("LogNMPatch_Java", "request recv : break : ");
                    // End of stream returns the empty string, which run and finish treat as
                    // success.
                    return "";
                }

                output.write(data, 0, count);

                downloaded.addAndGet(count);

                if( callback != null )
                    callback.OnDownloadProgress(count);
            }

            android.util.Log.d("LogNMPatch_Java", "request recv : cancelled : ");

            return "cancelled";

        } catch (Exception e) {

            // HttpURLConnection.getInputStream throws for error statuses such as 404, so those
            // also arrive here as the exception's text and lead to a retry.
            String errMsg = e.toString();
            android.util.Log.d("LogNMPatch_Java", "request recv : errormsg : " + errMsg);
            return errMsg;
        }
    }



    boolean isEmpty(String str)
    {
        return null == str || str.length() == 0;
    }

    @Override
    public void run()
    {
        // attempt is incremented only after a failed send and the loop stops once it exceeds 3, so
        // there are at most four sends with 3.5 s pauses between them; success or a cancel stops
        // at once.
        int attempt = 0;
        String errMsg;
        while(true){
            errMsg = send(); //get status from exception in send()
            if (isCancelled.get() || isEmpty(errMsg) || ++attempt > 3)
                break;

            try {
                if (connection != null) connection.disconnect();
                // An interrupted sleep is only printed, and the loop goes on to the next attempt.
                Thread.sleep(3500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Runs once after the loop ends by success, cancel or exhausted retries.
        finish(errMsg); //closing outputstream
    }
}
