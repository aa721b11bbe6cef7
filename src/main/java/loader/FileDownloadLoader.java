package loader;

import errors.CoroutineSuspension;

import http.Request;

import java.io.File;
import java.io.IOException;

import network.HttpClientFactory;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads the response body of a request into a file, honouring the cancel signal. A failed or
 * cancelled download leaves the file as it was.
 */
public class FileDownloadLoader<T> extends RequestHandle<T> {
    private final Request request;
    private File file;

    public FileDownloadLoader(Request request, File file) {
        this.request = request;
        this.file = file;
    }

    public Request getRequest() {
        return request;
    }

    public File getFile() {
        return file;
    }

    protected void setFile(File file) {
        this.file = file;
    }

    @Override
    public T load() throws IOException, CoroutineSuspension {
        download(file);
        return null;
    }

    protected void download(File target) throws IOException, CoroutineSuspension {
        getSignal().throwIfCancelled();
        okhttp3.Request httpRequest = new okhttp3.Request.Builder().url(request.getUrl()).build();
        Call call = HttpClientFactory.INSTANCE.getClient().newCall(httpRequest);
        File parent = target.getAbsoluteFile().getParentFile();
        parent.mkdirs();
        // One temporary file per download: two downloads of one URL must not write or delete each other's.
        File temporary = File.createTempFile(target.getName(), ".part", parent);
        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " for " + httpRequest.url());
            }
            try (BufferedSink sink = Okio.buffer(Okio.sink(temporary))) {
                sink.writeAll(body.source());
            }
            getSignal().throwIfCancelled();
            if (!temporary.renameTo(target)) {
                throw new IOException("Cannot write " + target);
            }
        } finally {
            temporary.delete();
        }
    }
}
