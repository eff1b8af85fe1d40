/*
 * Sends requests either as a GET with the post data as a query string or as a JSON POST. Each
 * attempt opens a connection with 20-second timeouts. A 5xx status is retried after 2 seconds by
 * recursing with the count incremented, another non-200 status becomes an error response, and a
 * 200 has its body parsed into a JSONObject. The version header that a GET stores in prefs is the
 * one each POST sends.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends BaseRequests over HttpURLConnection and turns every outcome into an ServerResponse: the HTTP
 * status, or -100 (unknown host), -101 (socket error or timeout) or 0 (any other exception).
 */
final class HttpRequestExecutor
{
    /**
     * Set at the start of each POST and reset to null in the finally, so it is non-null only while
     * sendPostWithRetry runs.
     */
    SdkTypes.RequestType requestType;
	Context context;
	AppUtils settings;
	UserPreferences prefs;

	HttpRequestExecutor(Context c)
	{
		context = c;
		settings = AppUtils.getInstance(c);
		prefs = UserPreferences.getInstance(c);
	}

	/**
	 * A retry happens only while retryCount < 2, so a call starting at 0 makes at most three
	 * attempts.
	 */
	final ServerResponse sendWithRetry(BaseRequest request, int retryCount)
	{
		HttpURLConnection con = null;
		String queryUrl = request.getUrl() + buildQueryString(request.postData);
		try
		{
			con = (HttpURLConnection) (new URL(queryUrl).openConnection());
			con.setConnectTimeout(20000);
			con.setReadTimeout(20000);
			AppUtils.log("CyveRiaSDK", "Trying " + request.type.name() + " request. Retry count is " + retryCount);
			// The first getResponseCode call sends the request and blocks; later calls return the
			// cached status.
			if (con.getResponseCode() >= HttpURLConnection.HTTP_INTERNAL_ERROR && retryCount < 2)
			{
				disconnectQuietly(con);
				AppUtils.log("CyveRiaSDK", request.type.name() + " request got failed. Retry count is " + retryCount);
				try { Thread.sleep(2000L); } catch (InterruptedException e) { e.printStackTrace(); }
				return sendWithRetry(request, ++retryCount);
			} else if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				AppUtils.log("CyveRiaSDK", request.type.name() + " request got failed. Retry count is "
												+ retryCount + ". Aborting request.");
				// Any status other than 200 ends up here, including other 2xx codes and a 5xx once
				// the retries are used up.
				return errorResponse(con.getResponseCode());
			}

			AppUtils.log("CyveRiaSDK", request.type.name() + " request is successful. Retry count is " + retryCount);
			
			// Parse response
			ServerResponse response = parseResponse(con.getResponseCode(), con.getInputStream());
			// Store the server's version header if none is stored yet
			if (prefs.getXVersion() == null) {
				// Only this GET path stores the header; POSTs read it back for the request header.
				String x_version_value = con.getHeaderField("x-version-av1.1");
				prefs.saveString("x_version_key", x_version_value);
			}
			return response;
		} catch (SocketException | SocketTimeoutException e)
		{
			AppUtils.log("CyveRiaSDK", request.type.name() + " request got timed out. Retry count is " + retryCount + ". Aborting request.");
			return new ServerResponse(-101);
		} catch (UnknownHostException e)
		{
			AppUtils.log("CyveRiaSDK", "Exception while executing " + request.type.name()
								+ " request. " + e.getMessage() + " Retry count is " + retryCount + ". Aborting request.");
			return errorResponse(-100);
		} catch (Exception e)
		{
			AppUtils.log("CyveRiaSDK", "Exception while executing " + request.type.name()
								+ " request. " + e.getMessage() + " Retry count is " + retryCount + ". Aborting request.");
			return errorResponse(0);
		} finally
		{
			disconnectQuietly(con);
		}
	}

	/**
	 * POST variant with a JSON body. "userkey" is filled in from prefs unless already present or
	 * the request is a AttributionRequest or ProductAttributionRequest. A 5xx is retried only when
	 * retriesServerErrors() is true.
	 */
	final ServerResponse sendPostWithRetry(BaseRequest request, int retryCount)
	{
		// Add userkey to default post data if not already added.
		if ((!request.postData.has("userkey") || TextUtils.isEmpty(request.postData.optString("userkey"))) && !(request instanceof AttributionRequest) && !(request instanceof ProductAttributionRequest))
		{
			// If SDK not yet initialized, user key will be empty.. In this case don't execute this request.
			if (TextUtils.isEmpty(prefs.getUserKey()))
			{
				// Returns before any connection is opened.
				AppUtils.log("CyveRiaSDK", "User Key not available . Aborting " + request.type.name() + " request.");
				return new ServerResponse(-102);
			}
			String userKey = prefs.getUserKey();
			try
			{
				// This writes into the request's own postData, so on a retry the key is already
				// present and this block is skipped.
				request.postData.put("userkey", userKey);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		HttpURLConnection con = null;
		try
		{
			requestType = request.type;
			con = (HttpURLConnection) (new URL(request.getUrl()).openConnection());
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			// Until a GET has stored a value, this is whatever getXVersion returns.
			con.setRequestProperty("x-version-av1.1", prefs.getXVersion());
			con.setRequestProperty("avsdk-clientkey", settings.getClientKey());
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Accept", "application/json");
			con.setConnectTimeout(20000);
			con.setReadTimeout(20000);
			
			// Write data
			OutputStreamWriter osw = new OutputStreamWriter(con.getOutputStream());
			// The writer is flushed but not closed. With no charset given it uses the platform
			// default, which is UTF-8 on Android.
			osw.write(request.postData.toString());
			osw.flush();
			AppUtils.log("CyveRiaSDK", "Trying " + request.type.name() + " request. Retry count is " + retryCount);

			// Other requests get no retry, so their 5xx status is returned
			// immediately.
			if (con.getResponseCode() >= HttpURLConnection.HTTP_INTERNAL_ERROR && request.retriesServerErrors() && retryCount < 2)
			{
				// The connection is closed before sleeping; the recursive call opens a fresh one
				// and rewrites the body.
				disconnectQuietly(con);
				AppUtils.log("CyveRiaSDK", request.type.name() + " request got failed. Retry count is " + retryCount);
				try { Thread.sleep(2000L); } catch (InterruptedException e) { e.printStackTrace(); }
				return sendPostWithRetry(request, ++retryCount);
			} else if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				AppUtils.log("CyveRiaSDK", request.type.name() + " request got failed. Retry count is "
												+ retryCount + ". Aborting request.");
				return errorResponse(con.getResponseCode());
			}

			AppUtils.log("CyveRiaSDK", request.type.name() + " request is successful. Retry count is " + retryCount);
			
			// Parse response
			return parseResponse(con.getResponseCode(), con.getInputStream());
		} catch (SocketException | SocketTimeoutException e)
		{
			AppUtils.log("CyveRiaSDK", request.type.name() + " request got timed out. Retry count is " + retryCount + ". Aborting request.");
			return new ServerResponse(-101);
		} catch (UnknownHostException e)
		{
			AppUtils.log("CyveRiaSDK", "Exception while executing " + request.type.name()
								+ " request. " + e.getMessage() + " Retry count is " + retryCount + ". Aborting request.");
			return errorResponse(-100);
		} catch (Exception e)
		{
			AppUtils.log("CyveRiaSDK", "Exception while executing " + request.type.name()
								+ " request. " + e.getMessage() + " Retry count is " + retryCount + ". Aborting request.");
			return errorResponse(0);
		} finally
		{
			disconnectQuietly(con);
            // Runs on every exit path, including an early return after a retry.
            requestType = null;
        }
	}
	
	private static ServerResponse errorResponse(int error)
	{
		ServerResponse response = new ServerResponse(error);
		response.message = null;
		return response;
	}
	
	/**
	 * Lines are joined without separators. The body stays unset when the stream is empty or is not
	 * a JSON object, for example a JSON array, so callers must handle a null body.
	 */
	private static ServerResponse parseResponse(int status, InputStream stream)
	{
		ServerResponse response = new ServerResponse(status);
		response.message = null;
		
		// Parse response
		if(stream != null)
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(stream));  
			StringBuilder sb = new StringBuilder();
			String line;
			try
			{
				while ((line = br.readLine()) != null)
				{
					sb.append(line);
				}
				response.body = new JSONObject(sb.toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return response;
	}
	
	/**
	 * Builds "?k1=v1&k2=v2" in the order keys() yields them. For example,
	 * {"userkey":"k","campaignid":"7"} can give "?userkey=k&campaignid=7". Empty or null data
	 * gives "".
	 */
	private static String buildQueryString(JSONObject data)
	{
		StringBuilder sb = new StringBuilder();
		if (data != null)
		{
            boolean firstData = true;
			Iterator<String> i = data.keys();
			while (i.hasNext())
			{
                if(firstData)
                {
                    sb.append("?");
                    firstData = false;
                }
				else
                {
                    sb.append("&");
                }
				String name = i.next();
				try
				{
					// Values are appended as given, with no URL encoding.
					String value = data.getString(name);
					sb.append(name).append("=").append(value);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					return null;
				}
			}
		} 
		return sb.toString();
	}
	
	private static void disconnectQuietly(HttpURLConnection conn)
	{
		// The connection is null when building the URL or opening the connection threw before
		// assignment.
		if(conn != null)
		{
			conn.disconnect();
		}
	}
}
