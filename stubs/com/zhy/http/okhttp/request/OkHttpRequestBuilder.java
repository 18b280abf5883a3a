// Stand-in for okhttputils' request builders (GetBuilder, PostFormBuilder, PostStringBuilder) in one class:
// the chain methods the app calls.
package com.zhy.http.okhttp.request;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OkHttpRequestBuilder {
    public static final int GET = 0, POST_FORM = 1, POST_STRING = 2;

    private final int kind;
    private String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<Object[]> files = new ArrayList<>(); // {name, filename, File}
    private String content;
    private MediaType mediaType;

    public OkHttpRequestBuilder(int kind) {
        this.kind = kind;
    }

    public OkHttpRequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    public OkHttpRequestBuilder addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public OkHttpRequestBuilder addParams(String key, String value) {
        params.put(key, value);
        return this;
    }

    public OkHttpRequestBuilder params(Map<String, String> params) {
        if (params != null) this.params.putAll(params);
        return this;
    }

    public OkHttpRequestBuilder addFile(String name, String filename, File file) {
        files.add(new Object[]{name, filename, file});
        return this;
    }

    public OkHttpRequestBuilder content(String content) {
        this.content = content;
        return this;
    }

    public OkHttpRequestBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public RequestCall build() {
        return new RequestCall(this);
    }

    /** Builds the okhttp request; throws on a bad url or parameter (reported to onError). */
    Request toRequest() {
        Request.Builder b = new Request.Builder();
        for (Map.Entry<String, String> h : headers.entrySet()) {
            // A header with a null value is dropped in this stub, unlike okhttputils, which hands
            // every header to okhttp, where a null value throws IllegalArgumentException.
            if (h.getValue() != null) b.header(h.getKey(), h.getValue());
        }
        if (kind == GET) {
            HttpUrl parsed = HttpUrl.parse(url);
            if (parsed == null) throw new IllegalArgumentException("bad url: " + url);
            HttpUrl.Builder ub = parsed.newBuilder();
            for (Map.Entry<String, String> p : params.entrySet()) ub.addQueryParameter(p.getKey(), p.getValue());
            return b.url(ub.build()).get().build();
        }
        b.url(url);
        if (kind == POST_STRING) {
            MediaType type = mediaType != null ? mediaType : MediaType.parse("text/plain;charset=utf-8");
            // A null content is sent as an empty body in this stub, unlike okhttputils'
            // PostStringRequest, which rejects a null content with IllegalArgumentException.
            return b.post(RequestBody.create(type, content == null ? "" : content)).build();
        }
        if (files.isEmpty()) {
            FormEncodingBuilder form = new FormEncodingBuilder();
            for (Map.Entry<String, String> p : params.entrySet()) form.add(p.getKey(), String.valueOf(p.getValue()));
            return b.post(form.build()).build();
        }
        MultipartBuilder multipart = new MultipartBuilder().type(MultipartBuilder.FORM);
        for (Map.Entry<String, String> p : params.entrySet()) multipart.addFormDataPart(p.getKey(), String.valueOf(p.getValue()));
        for (Object[] f : files) {
            String type = java.net.URLConnection.guessContentTypeFromName((String) f[1]);
            RequestBody body = RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), (File) f[2]);
            multipart.addFormDataPart((String) f[0], (String) f[1], body);
        }
        return b.post(multipart.build()).build();
    }
}
