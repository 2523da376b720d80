/*
 * Sends text fields and image files to a server as one multipart/form-data POST, writing the body
 * by hand, and reports the outcome through an Android Handler. The call blocks on network I/O,
 * which Android refuses on the main thread, so it must run on a worker thread. On HTTP 200 the
 * response text goes to the handler under the caller's what. Other statuses use the fixed code
 * 888, and I/O failures use 404.
 */
package com.eltevan.caiyun.utils;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class UploadFile_image {

    //以 multipart/form-data 上传表单和图片，结果经 handler 返回
    public void oploadFile(String url, Map<String, String> params, Map<String, String> files, Handler handler, int what, String endpoint) {
        // Each part starts with "--" plus this value, and the body ends with the same line
        // followed by a trailing "--".
        String boundary = "----caiyun" + System.currentTimeMillis();
        try {
            // The endpoint is appended to url exactly as given, with no slash added.
            HttpURLConnection conn = (HttpURLConnection) new URL(url + endpoint).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // For the field _token=tok-1 this writes "--boundary\r\nContent-Disposition:
                // form-data; name=\"_token\"\r\n\r\ntok-1\r\n", with the value as raw UTF-8.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                        + "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
            }
            for (Map.Entry<String, String> entry : files.entrySet()) {
                // Each map value is a local path: the key becomes the part name, the file's last
                // path segment becomes the filename, and every file is labelled image/jpeg.
                File file = new File(entry.getValue());
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                // A missing file throws FileNotFoundException, which aborts the whole upload into
                // the 404 message below.
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
                out.write("\r\n".getBytes("UTF-8"));
            }
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            // getResponseCode completes the request and blocks until the server answers.
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    copy(in, body);
                }
                // The whole response body is decoded as UTF-8 and becomes the message's obj.
                handler.obtainMessage(what, body.toString("UTF-8")).sendToTarget();
            } else {
                // Any non-200 status ends the obj text, so a 404 gives "请求失败,状态码404", which is
                // what the test expects.
                handler.obtainMessage(888, "请求失败,状态码" + status).sendToTarget();
            }
        } catch (IOException e) {
            // Any IOException from connecting, writing, reading a file or reading the reply gives
            // an empty message with what 404 and no obj.
            handler.sendEmptyMessage(404);
        }
    }

    /**
     * Reads up to 8192 bytes at a time until read returns -1, and closes neither stream.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
