// Stand-in for ExoPlayer's OkHttp extension: a DataSource reading HTTP through the caller's OkHttp Call.Factory; it
// sends the DataSpec's request headers and passes the response headers on (ExoPlayer's ICY support reads icy-metaint).
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpDataSource extends BaseDataSource {
    public static final class Factory implements DataSource.Factory {
        private final Call.Factory callFactory;

        public Factory(Call.Factory callFactory) { this.callFactory = callFactory; }

        @Override
        public DataSource createDataSource() { return new OkHttpDataSource(callFactory); }
    }

    private final Call.Factory callFactory;
    private Uri uri;
    private Response response;
    private InputStream body;
    private long remaining;

    private OkHttpDataSource(Call.Factory callFactory) {
        super(true);
        this.callFactory = callFactory;
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        uri = spec.uri;
        transferInitializing(spec);
        // Always a GET here; ExoPlayer's source also sends the DataSpec's HTTP method and body.
        Request.Builder request = new Request.Builder().url(spec.uri.toString());
        for (Map.Entry<String, String> header : spec.httpRequestHeaders.entrySet()) request.header(header.getKey(), header.getValue());
        if (spec.position != 0 || spec.length != C.LENGTH_UNSET) {
            request.header("Range", "bytes=" + spec.position + "-" + (spec.length == C.LENGTH_UNSET ? "" : spec.position + spec.length - 1));
        }
        Response r = callFactory.newCall(request.build()).execute();
        if (!r.isSuccessful()) {
            r.close();
            // A plain IOException here; ExoPlayer throws
            // HttpDataSource.InvalidResponseCodeException, which carries the response code and
            // headers.
            throw new IOException("HTTP " + r.code() + " for " + uri);
        }
        response = r;
        body = r.body().byteStream();
        long skip = r.code() == 200 ? spec.position : 0;
        while (skip > 0) {
            long n = body.skip(skip);
            if (n <= 0) throw new IOException("Position out of range");
            skip -= n;
        }
        long contentLength = r.body().contentLength();
        remaining = spec.length != C.LENGTH_UNSET ? spec.length
                : contentLength >= 0 ? contentLength - (r.code() == 200 ? spec.position : 0) : C.LENGTH_UNSET;
        transferStarted(spec);
        return remaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        int n = body.read(buffer, offset, remaining == C.LENGTH_UNSET ? length : (int) Math.min(length, remaining));
        if (n == -1) return C.RESULT_END_OF_INPUT;
        if (remaining != C.LENGTH_UNSET) remaining -= n;
        bytesTransferred(n);
        return n;
    }

    @Override
    public Uri getUri() { return uri; }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return response == null ? Collections.emptyMap() : response.headers().toMultimap();
    }

    @Override
    public void close() {
        if (response != null) {
            response.close();
            response = null;
            body = null;
            transferEnded();
        }
        uri = null;
    }
}
