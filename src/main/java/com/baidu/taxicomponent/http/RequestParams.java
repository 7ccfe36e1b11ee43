/*
 * Collects text fields and at most one file for a request and turns them into an HTTP entity.
 * Values pass through put, which blanks null-like values and URL-encodes the rest by default. They
 * are then kept in a TreeMap, so keys stay sorted and a repeated key replaces its earlier value.
 * getReverseOrderString builds the string to sign from that map. getEntity writes the map in
 * ascending key order, as a form body or, once a file is set, as a multipart body with the file
 * part last.
 */
package com.baidu.taxicomponent.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import com.baidu.taxicomponent.state.util.FileUtils;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * 请求参数：文本字段加一个文件。值在put时做URL编码（除非显式关闭），发送时原样拼接。
 */
public class RequestParams {
    /**
     * Sorted keys give the signing string and the body a fixed order, whatever order the puts came
     * in.
     */
    private final TreeMap<String, String> params = new TreeMap<String, String>();
    /**
     * Only one file is held: a second put(key, File) replaces both the key and the file.
     */
    private String fileKey;
    private File file;

    public void put(String key, String value) {
        put(key, value, true);
    }

    /**
     * null, "", "null" and "(null)" are all stored as "".
     */
    public void put(String key, String value, boolean encode) {
        // The blank check runs before encoding, so put("a", "null") stores a= rather than the
        // encoded word.
        if (value == null || value.length() == 0 || value.equals("null") || value.equals("(null)")) {
            value = "";
        } else if (encode) {
            try {
                // Form encoding turns "a b&c" into "a+b%26c", so an "&" or "=" inside a value
                // cannot split the key=value pairs joined later.
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // 保持原值
            }
        }
        params.put(key, value);
    }

    public void put(String key, File file) throws FileNotFoundException {
        // Existence is only checked here; the bytes are read later, in getEntity.
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        fileKey = key;
        this.file = file;
    }

    /**
     * The text that the checksum signs: the text fields as key=value joined by "&", keys in
     * descending order, without the checksum itself and without the file.
     */
    public String getReverseOrderString() {
        StringBuilder sb = new StringBuilder();
        // The reversed view walks keys from high to low, e.g. keys a=1, b=2 and checksum give
        // "b=2&a=1" with checksum skipped.
        for (Map.Entry<String, String> entry : params.descendingMap().entrySet()) {
            if (!entry.getKey().equals("checksum")) {
                // A separator is added only once something is in the builder, so a skipped
                // checksum never leaves a leading "&".
                sb.append(sb.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        return sb.toString();
    }

    /**
     * A form body, or a multipart body when a file was put.
     */
    HttpEntity getEntity() throws IOException {
        // Values were already encoded by put, so they are joined as stored; values put with encode
        // false go in raw.
        if (file == null) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(sb.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
            }
            return new StringEntity(sb.toString(), ContentType.APPLICATION_FORM_URLENCODED.withCharset("UTF-8"));
        }
        // The boundary text is built from the current time in milliseconds.
        String boundary = "----taxi" + System.currentTimeMillis();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Each text field becomes its own part, carrying the stored (possibly URL-encoded)
            // value.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                    + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileKey + "\"; filename=\""
                + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        // The whole file is read into memory and the full body is built in one byte array.
        out.write(FileUtils.readBytes(file));
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        ByteArrayEntity entity = new ByteArrayEntity(out.toByteArray());
        // The boundary goes in the Content-Type so the receiver can split the parts.
        entity.setContentType("multipart/form-data; boundary=" + boundary);
        return entity;
    }
}
