/*
 * Builds a POST from the configuration: the URL goes through RemoteRequest so the server setting
 * applies, the body is serialized with Gson, and each header is set before the call runs
 * synchronously on the shared client.
 */
package loader;

import com.google.gson.Gson;

import errors.CoroutineSuspension;

import http.RemoteRequest;

import java.io.IOException;
import java.util.Map;

import network.HttpClientFactory;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import requests.RegistrationConfig;

/**
 * POSTs the configuration's body as JSON with its headers; a non-2xx answer is an IOException.
 */
public class RegistrationCall extends RequestHandle<Void> {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final RegistrationConfig config;

    public RegistrationCall(RegistrationConfig config) {
        this.config = config;
    }

    @Override
    public Void load() throws IOException, CoroutineSuspension {
        getSignal().throwIfCancelled();
        Request.Builder builder = new Request.Builder()
                .url(new RemoteRequest(config.getUrl()).getUrl())
                .post(RequestBody.create(new Gson().toJson(config.getBody()), JSON));
        // header() replaces any earlier value of the same name, so each configured name is sent
        // once.
        for (Map.Entry<String, String> header : config.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        try (Response response = HttpClientFactory.INSTANCE.getClient().newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + config.getUrl());
            }
        }
        // Checked again after the call, so a cancel raised during it ends in CoroutineSuspension
        // and no result is delivered.
        getSignal().throwIfCancelled();
        return null;
    }
}
