/*
 * Runs blocking HTTP calls through Apache HttpClient: GET and form POST that return the response
 * text, an upload of a padded header plus a file, and a download into a file. One instance is made
 * by initHelper and fetched with getInstance, which gives null until initHelper has run. Each call
 * builds its own DefaultHttpClient and shuts it down in finally, so no connection or cookie state
 * carries between calls. Failures come back as null or false instead of exceptions.
 */
package com.quavavel.peihuo.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.quavavel.peihuo.utils.FileUtils;
import com.quavavel.peihuo.utils.U;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class HttpClientHelper implements Handler.Callback
{
    /**
     * Context from the first initHelper call, held by the static singleton and used only for the
     * notices in handleMessage.
     */
    private Context mContext;
    private static HttpClientHelper helper;
    private Handler mHandler;

    private HttpClientHelper(Context context)
    {
        mContext = context;
    }

    /**
     * Only the first call creates the instance; later calls, even with another context, keep the
     * first one.
     */
    public static void initHelper(Context context)
    {
        if (helper == null)
        {
            helper = new HttpClientHelper(context);
        }
    }

    public static HttpClientHelper getInstance()
    {
        return helper;
    }

    /**
     * Returns the body decoded with encoder, "" when the response has no body, and null on any
     * exception, such as a timeout or a bad URL.
     */
    public String doGet(String url,String encoder)
    {
        String strRtn = "";
        HttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);//请求超时
        httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);//数据返回超时
        try
        {
            HttpGet httpRequest = new HttpGet(url);
            HttpResponse response = httpclient.execute(httpRequest);
            // The status is fetched but not tested, so the body of an error response is returned
            // like any other.
            response.getStatusLine().getStatusCode();
                HttpEntity resEntity = response.getEntity();
                if (resEntity != null) 
                {
                	strRtn = EntityUtils.toString(resEntity,encoder);
                }
        }
        catch (Exception e)
        {
            return null;
        }finally {
            httpclient.getConnectionManager().shutdown();
        }
        return strRtn;
    }

    /**
     * Parameter values are URL-encoded with encoder, so spaces, '&' and '=' stay inside a value.
     */
    public String doGet(String httpUrl,HashMap<String, String> params,String encoder) throws Exception 
    {	
    	// An IOException from getParamString, for example an unknown encoder name, is thrown to
    	// the caller, while request failures still come back as null.
    	return doGet(httpUrl+"?"+getParamString(params,encoder),encoder);
    }
    

    /**
     * Sends params as a form-urlencoded body in encoder and returns the body text, "" with no
     * body, or null after printing the stack trace on any failure; a null params map ends there
     * too, since iterating it throws.
     */
    public String doPost(String url,Map<String, String> params,String encoder) 
    {
        String strRtn = "";
        HttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);//请求超时
        httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);//数据返回超时
        try
        {
            List<NameValuePair> formParams = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> entry : params.entrySet()) 
            {
            	formParams.add(new BasicNameValuePair(entry.getKey(),entry.getValue()));
        	}
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams, encoder);
            HttpPost request = new HttpPost(url);
            request.setEntity(entity);
            HttpResponse response = httpclient.execute(request);
            response.getStatusLine().getStatusCode();
                HttpEntity resEntity = response.getEntity();
                if (resEntity != null) 
                {
                	strRtn = EntityUtils.toString(resEntity,encoder);
                }
        }
        catch (Exception e)
        {
            strRtn = null;
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return strRtn;
    }
    
    /**
     * Body is a header padded to exactly length bytes, followed by the raw file. No timeouts are
     * set here, and any exception returns null, as doPost does. The response is decoded with the
     * entity's own charset.
     */
    public String uploadFile(String url,final int length,final String protocolContent,final String fileFullPath)
    {
        String strRtn = "";
        HttpClient httpclient = new DefaultHttpClient();
        try
        {
            HttpPost request = new HttpPost(url);
            // The body is written only when execute sends the request, so the file is opened and
            // read then, and a missing file becomes an exception that makes uploadFile return
            // null.
            ContentProducer cp = new ContentProducer() {
				public void writeTo(OutputStream outstream) throws IOException 
				{
					// 协议头补足到固定长度，不足部分以 '-' 填充
					if (protocolContent!=null && !protocolContent.equals("")) 
					{
						// The header's UTF-8 bytes must not exceed length, or the copy throws and
						// the upload returns null; with header "abc" and length 8 the block sent
						// is "abc-----".
						byte[] bfileInfo=protocolContent.getBytes("UTF-8");
						byte[] bBag=new byte[length];
						for (int i = 0; i < bfileInfo.length; i++)
						{
							bBag[i]=bfileInfo[i];
						}
						for (int nstart = bfileInfo.length; nstart < length; nstart++)
						{
							bBag[nstart]=0x2D;
						}
						outstream.write(bBag, 0, bBag.length);
						outstream.flush();
					}
					// Reached whether or not a header was written, so a null or empty header sends
					// the file bytes alone with no padding block.
					FileInputStream instream = new FileInputStream(fileFullPath);
					try
					{
						FileUtils.getFileLength(fileFullPath);
						byte[] btemp = new byte[32768];
						int nread = 0;
						while ((nread = instream.read(btemp, 0, btemp.length)) != -1) 
						{
							outstream.write(btemp, 0, nread);
							outstream.flush();
						}
					} finally {
						instream.close();
					}
				}
			};
            HttpEntity entity = new EntityTemplate(cp);
            request.setEntity(entity);
            HttpResponse response = httpclient.execute(request);
            response.getStatusLine().getStatusCode();
                HttpEntity resEntity = response.getEntity();
                if (resEntity != null) 
                {
                	// With no charset named in the response, EntityUtils decodes this as
                	// ISO-8859-1.
                	strRtn = EntityUtils.toString(resEntity);
                }
        }
        catch (Exception e)
        {
            return null;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return strRtn;
    }
    
    /**
     * Returns true once the file is saved at fileSavePath, and false when there is no body or on
     * any failure, after which the partly written file is deleted.
     */
    public boolean downloadFile(String url,String fileSavePath)
    {
        FileOutputStream fileOutputStream = null;
        HttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);//请求超时
        httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);//数据返回超时
        try
        {
            HttpGet httpRequest = new HttpGet(url);
            HttpResponse response = httpclient.execute(httpRequest);
            response.getStatusLine().getStatusCode();
                HttpEntity resEntity = response.getEntity();
                if (resEntity != null) 
                {
                	// This is -1 when the server sends no length; count then never matches and the
                	// loop runs to the end of the stream.
                	long length = resEntity.getContentLength();//文件总大小

                	InputStream is = resEntity.getContent();//获取一个输入流
                	if (is != null)
                	{
                		File file = new File(fileSavePath);
                		// Creates or truncates the file at fileSavePath; its parent directory must
                		// already exist.
                		fileOutputStream = new FileOutputStream(file); //一直读取文件
                		byte[] buf = new byte[1024];
                		int ch = -1;
                		int count = 0;
                		while ((ch = is.read(buf)) != -1)
                		{
                			fileOutputStream.write(buf, 0, ch);
                			count += ch;
                			// With length 2500 and full reads, 1024 + 1024 + 452 gives count 2500
                			// and the loop breaks without waiting for the end of the stream.
                			if (length == count) 
                			{	
                				break;
                			}
                		}
                	}
                	fileOutputStream.flush();
                	if (fileOutputStream != null) {
                		fileOutputStream.close();
                		fileOutputStream = null;
                	}
                	return true;
                }
        }
        catch (Exception e)
        {
            // The partial file is deleted only if the stream was opened, so a failure before that
            // leaves any earlier file at this path as it was.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                new File(fileSavePath).delete();
            }
            return false;
        }finally {
            httpclient.getConnectionManager().shutdown();
        }
        // Reached when the response has no entity: nothing is written and false is returned.
        return false;
    }
    
    /**
     * Builds "k1=v1&k2=v2" with each value URL-encoded, and trims the trailing '&'. An empty map
     * gives "", so the URL ends in a bare '?'.
     */
    private String getParamString(HashMap<String, String> params,String encoder) throws IOException
    {
		StringBuilder content = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) 
		{
			// Keys go in as given and only values are encoded, with String.valueOf turning a null
			// value into "null"; {q="a b"} with UTF-8 gives "q=a+b&". Order follows HashMap
			// iteration, not insertion.
			content.append(entry.getKey()).append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), encoder)).append("&");
		}
		String strContent = content.toString();
		if (strContent.length() == 0)
		{
			return strContent;
		}
		// Drops the final '&', so "a=1&b=2&" becomes "a=1&b=2".
		return strContent.substring(0, strContent.length() - 1);
	}    
    
    @Override
    public boolean handleMessage(Message msg) {
    	// Hands U.sysOut a fixed text for what 0 (network request failed), 1 (download failed) or
    	// 2 (server connection failed); any other code does nothing.
    	switch (msg.what) 
        {
			case 0:
				U.sysOut(mContext,"请求网络数据失败，请检查网络设置");
				break;
			case 1:
				U.sysOut(mContext,"下载操作失败，请检查网络设置");
				break;
			case 2:
				U.sysOut(mContext,"服务器连接失败");
				break;
			default:
				break;
        }
		// Returning false lets the Handler's own handleMessage run after this callback.
		return false;
	}
}
