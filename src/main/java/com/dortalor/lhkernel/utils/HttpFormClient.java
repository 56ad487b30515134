/*
 * Sends HTTP POST requests and returns the response body as a string. There are two request
 * shapes: a multipart upload of text fields plus one file, and a raw byte body sent as URL-encoded
 * form data. Each shape has a plain variant and an HTTPS variant. The HTTPS variants build a TLS
 * context from a BKS keystore in the app's raw resources, so only that keystore's certificates are
 * trusted. encodeForm builds the byte body for the byte-posting methods, and readStream drains
 * their responses. All methods share the static charset field, and most failures are logged and
 * turned into an empty string.
 */
package com.dortalor.lhkernel.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;

public class HttpFormClient {

    /**
     * The multipart methods use this to encode field values and decode responses, and encodeForm
     * uses it to URL-encode values. It is static and not final, so assigning it changes every
     * later call.
     */
    public static String charset = "UTF-8";

    /**
     * The result is the response body decoded with charset. It is "" when ctx is null or when one
     * of the caught exceptions occurs, and those exceptions are only logged. Unchecked exceptions,
     * such as a failed resource lookup, are not caught here.
     */
    public static String uploadFileHttps(Context ctx, String requestURL, List<NameValuePair> nameValuePairs, File uploadFile)  {
        if(ctx == null) return "";

        HttpsURLConnection httpUrlConnection = null;
        try {

            // Trust only the certificates of the bundled keystore
            KeyStore trusted = KeyStore.getInstance("BKS");
                // The raw resource is looked up by name at every call, so the keystore is reloaded
                // for each upload and nothing is cached.
                InputStream in = ctx.getResources().openRawResource(ctx.getResources().getIdentifier("pixotest", "raw", ctx.getPackageName()));
            try {
                trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
            } finally {
                // Closing in finally releases the resource even when load fails. A load failure
                // such as a wrong password surfaces as an IOException, which the catch below
                // handles.
                in.close();
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Passing null key managers means no client certificate is offered, and null
            // randomness selects the default source.
            sslContext.init(null, tmf.getTrustManagers(), null);
            URL url = new URL(requestURL);
            httpUrlConnection = (HttpsURLConnection) url.openConnection();
            // Only this connection gets the custom socket factory. The process-wide default
            // factory is left unchanged.
            httpUrlConnection.setSSLSocketFactory(sslContext.getSocketFactory());


            // 30000 ms is 30 seconds and limits only the time to establish the connection.
            int timeout = 30000;
            httpUrlConnection.setConnectTimeout(timeout);


            String end = "\r\n";
            String twoHyphens = "--";
            // This boundary must match the one in the Content-Type header. Every part starts with
            // "--*****", and the body ends with "--*****--".
            String boundary = "*****";

            /* Setting up the connection: */
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Connection","Keep-Alive");
            httpUrlConnection.setRequestProperty("Charset", "UTF-8");
            httpUrlConnection.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);

            DataOutputStream request = new DataOutputStream(
                    httpUrlConnection.getOutputStream());

            // Each pair becomes one text part. For example, ("id", "7") is written as "--*****",
            // then the Content-Disposition line with name "id", a blank line, "7" and CRLF.
            // writeBytes keeps only the low byte of each char, so the value is written as UTF-8
            // bytes instead.
            for (NameValuePair kvp : nameValuePairs) {
                request.writeBytes(twoHyphens + boundary + end);
                request.writeBytes("Content-Disposition: form-data; name=\"" +
                        kvp.getName() +"\"" + end);
                request.writeBytes(end);
                request.write(kvp.getValue().getBytes(charset));
                request.writeBytes(end);
            }

            //Uploading file:
            byte[] buffer = new byte[1024];
            int bytesread;


            request.writeBytes(twoHyphens + boundary + end);
            // The file part always has the field name "userfile", and the filename is
            // File.getName, so /sdcard/a/photo.jpg is sent as "photo.jpg". No per-part
            // Content-Type line is written.
            request.writeBytes("Content-Disposition: form-data; name=\"userfile\";filename=\""
                    + uploadFile.getName() + "\"" + end);

            request.writeBytes(end);

            FileInputStream fileInputStream = new FileInputStream(uploadFile);
            try {
                // The file is copied in chunks of up to 1024 bytes. read returns the count
                // actually filled, which can be smaller on the last chunk, and -1 at end of file.
                while ((bytesread = fileInputStream.read(buffer)) != -1){
                    request.write(buffer, 0, bytesread);
                }
            } finally {
                // The file is closed even if writing to the request throws.
                fileInputStream.close();
            }

            // This CRLF ends the file content so the next delimiter starts on its own line.
            request.writeBytes(end);


            request.flush();
            // The closing delimiter "--*****--" followed by CRLF marks the end of the multipart
            // body.
            request.writeBytes(twoHyphens + boundary +
                    twoHyphens + end);

            // Asking for the input stream completes the request, so every part must already be
            // written. For an error status such as 404, this throws IOException, and the method
            // then returns "".
            InputStream responseStream = httpUrlConnection.getInputStream();

            ByteArrayOutputStream resultstring = new ByteArrayOutputStream();
            int ch;
            while ((ch = responseStream.read()) != -1) {
                // Bytes are collected and decoded as UTF-8 at the end.
                resultstring.write(ch);
            }


            return resultstring.toString(charset);

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Log.e("uploadFileUrlbyHttps", "ClientProtocolException in callWebService(). " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("uploadFileUrlbyHttps", "IOException in callWebService(). " + e.getMessage());
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } finally {
            // This runs on success too, after the return value has been computed, so the
            // connection is released on every path.
            if(httpUrlConnection != null)
                httpUrlConnection.disconnect();
        }


        return "";
    }

    /**
     * The post bytes are sent unchanged with a form-urlencoded type and are normally built by
     * encodeForm. The result is "" for a null ctx, a non-200 status or an IOException. Any other
     * exception, including keystore and certificate errors, is rethrown as AssertionError.
     */
    public static String postBytesHttps(Context ctx, String requestURL, byte[] post)  {
        if(ctx == null) return "";

        String result = "";
        HttpsURLConnection httpUrlConnection = null;
        try {

            KeyStore trusted = KeyStore.getInstance("BKS");
            InputStream in = ctx.getResources().openRawResource(ctx.getResources().getIdentifier("pixotest", "raw", ctx.getPackageName()));
            try {
                trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
            } finally {
                in.close();
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            URL url = new URL(requestURL);
            httpUrlConnection = (HttpsURLConnection) url.openConnection();
            httpUrlConnection.setSSLSocketFactory(sslContext.getSocketFactory());

            int timeout = 30000;
            httpUrlConnection.setConnectTimeout(timeout);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setRequestProperty("Charset", charset);
            httpUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Content-Length is set only for a non-null body, so an empty array sends "0". A null
            // body sends neither the header nor any bytes.
            if(post != null)
                httpUrlConnection.setRequestProperty("Content-Length", String.valueOf(post.length));

            OutputStream outputStream = httpUrlConnection.getOutputStream();
            if(post != null)
                outputStream.write(post);

            // Only status 200 fills result, so any other status, such as 201 or 500, returns "".
            if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream input = httpUrlConnection.getInputStream();
                // readStream decodes with the platform default charset, not the charset field.
                result = readStream(input);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Because this comes after the IOException catch, it turns every other exception,
            // checked or unchecked, into an Error. A caller that catches Exception will not catch
            // it.
            throw new AssertionError(e);
        } finally{
            if(httpUrlConnection != null)
                httpUrlConnection.disconnect();
        }
        return result;
    }

    /**
     * Reads one byte at a time until -1. If an IOException occurs partway, it is printed and the
     * bytes read so far are still returned. The stream is not closed here.
     */
    public static String readStream(InputStream is) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i;
        try {
            i = is.read();
            while(i != -1)
            {
                bo.write(i);
                i = is.read();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return  new String(bo.toByteArray());
    }

    /**
     * Uses the same multipart layout and failure handling as uploadFileHttps, but over a
     * connection with default trust settings and no connect timeout set.
     */
    public static String uploadFile(String requestURL, List<NameValuePair> nameValuePairs, File uploadFile)  {
        HttpURLConnection httpUrlConnection = null;
        try {
            URL url = new URL(requestURL);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            String end = "\r\n";
            String twoHyphens = "--";
            String boundary = "*****";

            /* Setting up the connection: */
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Connection","Keep-Alive");
            httpUrlConnection.setRequestProperty("Charset", "UTF-8");
            httpUrlConnection.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);

            DataOutputStream request = new DataOutputStream(
                    httpUrlConnection.getOutputStream());

            for (NameValuePair kvp : nameValuePairs) {
                request.writeBytes(twoHyphens + boundary + end);
                request.writeBytes("Content-Disposition: form-data; name=\"" +
                        kvp.getName() +"\"" + end);
                request.writeBytes(end);
                request.write(kvp.getValue().getBytes(charset));
                request.writeBytes(end);
            }

            //Uploading file:
            byte[] buffer = new byte[1024];
            int bytesread;


            request.writeBytes(twoHyphens + boundary + end);
            request.writeBytes("Content-Disposition: form-data; name=\"userfile\";filename=\""
                    + uploadFile.getName() + "\"" + end);

            request.writeBytes(end);

            FileInputStream fileInputStream = new FileInputStream(uploadFile);
            try {
                while ((bytesread = fileInputStream.read(buffer)) != -1){
                    request.write(buffer, 0, bytesread);
                }
            } finally {
                fileInputStream.close();
            }

            request.writeBytes(end);


            request.flush();
            request.writeBytes(twoHyphens + boundary +
                    twoHyphens + end);

            InputStream responseStream = httpUrlConnection.getInputStream();

            ByteArrayOutputStream resultstring = new ByteArrayOutputStream();
            int ch;
            while ((ch = responseStream.read()) != -1) {
                resultstring.write(ch);
            }
            // The response is decoded with charset, unlike readStream, which the byte-posting
            // methods use.
            return resultstring.toString(charset);

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Log.e("uploadFileUrl", "ClientProtocolException in callWebService(). " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("uploadFileUrl", "IOException in callWebService(). " + e.getMessage());
        } finally {
            if(httpUrlConnection != null)
                httpUrlConnection.disconnect();
        }


        return "";
    }

    /**
     * The plain-connection counterpart of postBytesHttps, with the same header and status rules.
     * An IOException or a non-200 status gives "", and other exceptions are not caught.
     */
    public static String postBytes(String requestURL, byte[] post)  {
        String result = "";
        HttpURLConnection httpUrlConnection = null;
        try {

            URL url = new URL(requestURL);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            int timeout = 30000;
            httpUrlConnection.setConnectTimeout(timeout);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setRequestProperty("Charset", charset);
            httpUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            if(post != null)
                httpUrlConnection.setRequestProperty("Content-Length", String.valueOf(post.length));

            OutputStream outputStream = httpUrlConnection.getOutputStream();
            if(post != null)
                outputStream.write(post);

            if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream input = httpUrlConnection.getInputStream();
                result = readStream(input);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            if(httpUrlConnection != null)
                httpUrlConnection.disconnect();
        }
        return result;
    }


    /**
     * Joins the pairs as name=value with "&". For example, ("a", "1 2") and ("b", "x&y") become
     * "a=1+2&b=x%26y", because URLEncoder turns a space into "+" and "&" into "%26". Only values
     * are encoded; names are appended as given.
     */
    public static byte[] encodeForm(List<NameValuePair> nameValuePairs) {

        StringBuffer bodyBuffer = new StringBuffer();
        try {
            for (NameValuePair kvp : nameValuePairs) {
                bodyBuffer.append(kvp.getName());
                bodyBuffer.append("=");
                bodyBuffer.append(URLEncoder.encode(kvp.getValue(), charset));
                bodyBuffer.append("&");
            }
            bodyBuffer.length();
            // This removes the trailing "&". With an empty list the buffer is empty, so index -1
            // throws, the catch prints it, and an empty array is returned.
            bodyBuffer.deleteCharAt(bodyBuffer.length() - 1);
        }  catch (Exception e) {
            e.printStackTrace();
        }
        
        bodyBuffer.length();

        // getBytes uses the platform default charset. Encoded values are plain ASCII by then, so
        // this affects only the names.
        return(bodyBuffer.toString().getBytes());
    }
}
