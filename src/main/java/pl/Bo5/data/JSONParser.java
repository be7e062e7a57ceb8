/*
 * Sends one HTTP request per get call and turns the response body into a JSONObject, returning
 * null on any failure. Either constructor builds the DefaultHttpClient that get reuses for every
 * request. get opens the response stream, reads it into the json field and then parses that text.
 * The json field also collects diagnostics: each failing stage appends a tagged message, so a
 * caller that gets null can read json to see which stage failed.
 */
package pl.Bo5.data;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    static InputStream is = null;
    static JSONObject jObj = null;
    /**
     * Holds the raw response text after a successful read, or that text with error messages
     * appended; it is public so callers can inspect it after get returns.
     */
    public String json = "";

    private DefaultHttpClient httpClient;

    // constructor
    public JSONParser() {
        httpClient = new DefaultHttpClient();
    }
    
    public JSONParser(int Timeout) {
    	HttpParams httpParameters = new BasicHttpParams();
    	// Timeout is in seconds: both the connect limit and the socket read limit become Timeout *
    	// 1000 milliseconds, so 5 gives 5000 ms.
    	HttpConnectionParams.setConnectionTimeout(httpParameters, Timeout * 1000);
    	HttpConnectionParams.setSoTimeout(httpParameters, Timeout * 1000);
    	
        httpClient = new DefaultHttpClient(httpParameters);
    }

    // function get json from url
    // by making HTTP POST or GET method
        public JSONObject get(String url, String method,
            List<NameValuePair> params) {

            // Making HTTP request
            try {
                // check for request method
                if(method == "POST"){
                    // request method is POST
                    HttpPost httpPost = new HttpPost(url);
                    httpPost.setHeader("Accept-Encoding", "gzip");
                    // params travel form-urlencoded in the request body, not in the URL.
                    httpPost.setEntity(new UrlEncodedFormEntity(params));

                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    // getUngzippedContent decompresses the stream only when the response declares
                    // gzip content encoding.
                    HttpEntity httpEntity = httpResponse.getEntity();
                    is = AndroidHttpClient.getUngzippedContent(httpEntity);

                }else if(method == "GET"){
                    // request method is GET
                    String paramString = URLEncodedUtils.format(params, "utf-8");
                    // The query string is always appended, so an empty params list still yields a
                    // URL ending in "?", such as host:6080?.
                    url += "?" + paramString;
                    HttpGet httpGet = new HttpGet(url);
                    httpGet.addHeader("Accept-Encoding", "gzip");

                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    HttpEntity httpEntity = httpResponse.getEntity();
                    is = httpEntity.getContent();
                }
                // This assignment clears text left by an earlier call. The catch blocks below use
                // += and so append to that earlier text when the request itself fails.
                this.json = is.toString() + "\n";
            } catch (UnsupportedEncodingException e) {
                this.json += "JSON Parser [1]: " + e.getMessage() + "\n";
                return null;
            } catch (ClientProtocolException e) {
                this.json += "JSON Parser [2]: " + e.getMessage() + "\n";
                return null;
            } catch (IOException e) {
                this.json += "JSON Parser [3]: " + e.getMessage() + "\n";
                return null;
            } catch (java.lang.Exception e) {
            	this.json += "JSON Parser [4]: " + e.getMessage() + "\n";
            	return null;
            }

            try {
                // Each line is re-terminated with "\n", so the rebuilt text keeps its line breaks
                // but turns "\r\n" endings into "\n".
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "utf-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                this.json = sb.toString();
            } catch (Exception e) {
                // A read failure does not return here: parsing below then runs on the diagnostic
                // text in json.
                Log.e("Buffer Error", "Error converting result " + e.toString());
                this.json += "JSON Parser [5]: Error converting result " + e.toString() + "\n";
                try { is.close(); } catch (IOException e2) {}
            }

            // try parse the string to a JSON object
            try {
                // Any text that is not a single JSON object, such as an array or an empty body,
                // throws here and makes get return null.
                jObj = new JSONObject(json);
            } catch (JSONException e) {
                this.json += "JSON Parser [8]: Error parsing data " + e.toString() + "\n";
                jObj = null;
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }

            // return JSON object
            return jObj;

        }
}
