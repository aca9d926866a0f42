/*
 * Performs blocking HTTP GET requests that send a cookie header and returns the body as text.
 * getInputStream opens the connection and stores it in a static field shared by all callers;
 * GetRequest reads the stream and then disconnects that same field, so calls must not overlap.
 * Every failure to get a stream becomes null, which GetRequest turns into the string "error".
 */
package com.evvelin.peixun.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpUtils {


    /**
     * Holds the last connection opened by getInputStream; GetRequest disconnects whatever it holds
     * when it finishes.
     */
    private static HttpURLConnection httpURLConnection;

    public static String GetRequest(String path, String cookie){

        String response = "";

        InputStream inputStream;
        // 通过调用getInputStream()方法获得一个输入流。
        inputStream = getInputStream(path, cookie);
        // Null covers a malformed URL, an I/O failure while connecting, or any status other than
        // 200.
        if (inputStream == null) {
            if (httpURLConnection != null) httpURLConnection.disconnect();
            return "error";
        }

        //通过输入流获得支持中文的文本内容
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
            String line;
            try{
                while ((line = br.readLine()) != null) {
                    // Lines are joined without separators, so a body "a\nb" comes back as "ab"; a
                    // read error returns the text read so far.
                    response = response + line;
                }
            }catch (IOException e){
                e.printStackTrace();
            }

        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
            return "error";

        }
        httpURLConnection.disconnect();
        return response;
    }

    public static InputStream getInputStream(String path, String cookie) {
        URL url=null;
        InputStream inputstream=null;

        /*
        新建一个URL对象
        */
        try {
            url = new URL(path);
            /*
            打开一个HttpURLConnection连接
            */
            try {
                httpURLConnection=(HttpURLConnection) url.openConnection();
                /*
                设置连接超时时间
                */
                httpURLConnection.setConnectTimeout(3000);
                /*
                设置httpURLConnection的请求方法，有GET和POST
                */
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setRequestProperty("cookie", cookie);
                // 开始连接
                /*
                获取响应码，成功时的响应码是200
                */
                if(httpURLConnection.getResponseCode()==HttpURLConnection.HTTP_OK){
                    // 请求成功执行如下代码
                    // 通过调用getInputStream()方法获得一个输入流。
                    inputstream=httpURLConnection.getInputStream();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return inputstream;
    }


}
