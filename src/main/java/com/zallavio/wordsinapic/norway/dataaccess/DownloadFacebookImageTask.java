/*
 * Loads a profile picture into an ImageView in the background, keeping a copy on disk so each URL
 * is fetched only once. doInBackground names the cache file after the SHA-1 hex of the URL and
 * decodes that file if it is present. Otherwise getData fetches a JSON reply whose data object
 * gives the picture URL and an is_silhouette flag; unless the flag is set, the picture is streamed
 * into the cache file and decoded from there. Any failure, or a silhouette, yields null, which
 * onPostExecute passes to the ImageView on the UI thread.
 */
package com.zallavio.wordsinapic.norway.dataaccess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class DownloadFacebookImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;
    File cacheDir;

    public DownloadFacebookImageTask(ImageView bmImage, File cacheDir) {
        this.bmImage = bmImage;
        this.cacheDir = cacheDir;
    }

    /**
     * Joins the body's lines with their line breaks dropped. A non-200 reply returns only the
     * status digits, e.g. "404", which then fails JSON parsing in doInBackground and gives a null
     * bitmap. An I/O error returns whatever was read so far, possibly nothing.
     */
    private String getData(String url) {
        StringBuilder builder = new StringBuilder();
        HttpProtocolParams.setContentCharset(new BasicHttpParams(), "utf-8");
        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);

        try{
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if(statusCode == 200){
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while((line = reader.readLine()) != null){
                    builder.append(line);
                }
            } else {
                return statusCode + "";
            }
        } catch(ClientProtocolException e){

        } catch(IOException e){

        } finally {
            client.getConnectionManager().shutdown();
        }
        return builder.toString();
    }
    @Override
    protected Bitmap doInBackground(String... uri) {
        // Only the first argument is used, both as the request URL and as the cache key.
        String urldisplay = uri[0];

        Bitmap bitmap = null;
        try {
            // SHA1 can throw checked exceptions; the outer catch turns them into a null result.
            String cache_name = "cached_image_" + SHA1(urldisplay);
            File cacheFile = new File(cacheDir, cache_name);

            // If cache exists, return it from cache
            if (cacheFile.exists()) {
                // A cached file is decoded without any request; decodeFile yields null if it is
                // not a readable image.
                return BitmapFactory.decodeFile(cacheFile.getPath());
            }
            // 1. get the response json from facebook
            // 2. get the actual picture url (the json has an object called data, which has a string attribute called url)
            // 3. download the picture at the url into the cache file

            // 1. get the response json from facebook
            String response = getData(urldisplay);
            JSONObject json = new JSONObject(response);

            // 2. get the actual picture url
            JSONObject pictureJson = json.getJSONObject("data");
            if (pictureJson != null) {
                // getBoolean and getString throw when a field is missing, and the outer catch
                // turns that into a null result.
                Boolean is_silhouette = pictureJson.getBoolean("is_silhouette");
                String remote_image_uri = pictureJson.getString("url");

                // For a silhouette nothing is downloaded or cached, and bitmap stays null.
                if (!is_silhouette) {
                    // 3. download the picture into the cache file
                    InputStream in = new URL(remote_image_uri).openStream();

                    // Creates or overwrites the file at the same path the cache check looks at.
                    OutputStream output = new FileOutputStream(cacheFile);
                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;
                    try {
                        try {
                            while ((bytesRead = in.read(buffer)) != -1) {
                                output.write(buffer, 0, bytesRead);
                            }
                            output.flush();
                        } finally {
                            output.close();
                            in.close();
                        }
                    } catch (Exception e2) {
                        // A download cut off midway is not kept as the cached image
                        cacheFile.delete();
                    }
                    // After a failed copy the file is gone, so decodeFile returns null here.
                    bitmap = BitmapFactory.decodeFile(cacheFile.getPath());
                }
            }
        } catch (Exception e) {
            return null;
        }
        return bitmap;
    }
    /**
     * The \A delimiter matches only the start of input, so next() returns the whole stream as one
     * token; an empty stream throws NoSuchElementException and the result stays empty.
     */
    String convertStreamToString(InputStream is) {
        String s = "";
        try {
            s = new Scanner(is).useDelimiter("\\A").next();
        } catch (NoSuchElementException e) {
        }
        return s;
    }
    @Override
    protected void onPostExecute(Bitmap result) {
        bmImage.setImageBitmap(result);
    }

    /**
     * ISO-8859-1 encodes one byte per char, so text.length() equals the byte count passed to
     * update; the 20-byte digest becomes 40 lowercase hex characters.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        sha1hash = md.digest();
        return convertToHex(sha1hash);
    }
    private static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (byte b : data) {
            // Masking after >>> drops the sign bits a negative byte brings when widened: for 0xA3
            // this gives 0xa, then the low nibble 0x3, written as "a3".
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (++two_halfs < 2);
        }
        return buf.toString();
    }
}
