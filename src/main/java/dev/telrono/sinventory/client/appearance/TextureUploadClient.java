/*
 * Uploads a checked texture file to the HTTP endpoint named by an upload session and turns the
 * reply into a TextureAsset. uploadSkin and uploadCape only decide whether a model field is sent.
 * upload builds the whole multipart body in memory and posts it asynchronously with the instance's
 * HttpClient, and requireAsset checks the status and reads the asset object from the JSON reply.
 * Every failure, including a malformed upload URL, reaches the caller only as an exceptionally
 * completed future.
 */
package dev.telrono.sinventory.client.appearance;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import dev.telrono.sinventory.client.model.TextureAsset;
import dev.telrono.sinventory.client.model.UploadSession;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Sends a validated texture to the upload URL of a session as multipart form data; a 2xx reply
 * carries the created asset under "asset", anything else fails the future.
 */
public final class TextureUploadClient {
    /**
     * One client per uploader instance: connecting may take at most 5 seconds, and redirects are
     * followed except from HTTPS to HTTP.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private final Gson gson = new GsonBuilder()
            .disableHtmlEscaping()
            .create();

    public CompletableFuture<TextureAsset> uploadSkin(UploadSession session, ValidatedTexture texture, boolean slim) {
        // The server receives the arm model as the literal word slim or classic in a model part.
        return upload(session, texture, slim ? "slim" : "classic");
    }

    public CompletableFuture<TextureAsset> uploadCape(UploadSession session, ValidatedTexture texture) {
        // Capes have no model, so the null here leaves the model part out of the body.
        return upload(session, texture, null);
    }

    private CompletableFuture<TextureAsset> upload(UploadSession session, ValidatedTexture texture, String model) {
        // A random boundary makes it unlikely that the delimiter also occurs inside the PNG bytes,
        // which would cut the file part short.
        String boundary = "sinventory-" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();

        // Parts go in the order token, optional model, file, and the session token travels as an
        // ordinary form field ahead of the file.
        part(body, boundary, "token", null, session.token().getBytes(StandardCharsets.UTF_8));

        if (model != null) {
            part(body, boundary, "model", null, model.getBytes(StandardCharsets.UTF_8));
        }

        part(body, boundary, "file", texture.path().getFileName().toString(), texture.bytes());
        // The closing delimiter, with its trailing double dash, marks the end of the multipart
        // body.
        body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        HttpRequest request;
        // URI.create and the builder throw unchecked exceptions for a malformed or non-HTTP upload
        // URL; catching them keeps the error inside the returned future instead of throwing at the
        // caller.
        try {
            request = HttpRequest.newBuilder()
                    .uri(URI.create(session.uploadUrl()))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                    .build();
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }

        // Exceptions thrown in requireAsset for a non-2xx status or an unreadable body complete
        // the future exceptionally, wrapped in a CompletionException.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(this::requireAsset);
    }

    private TextureAsset requireAsset(HttpResponse<String> response) {
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException("Texture upload returned HTTP " + response.statusCode());
        }

        // Malformed JSON or a reply that is not an object throws from the parser; a missing or
        // JSON null asset field makes Gson return null, which the check below turns into an error.
        TextureAsset asset = this.gson.fromJson(
                JsonParser.parseString(response.body()).getAsJsonObject().get("asset"),
                TextureAsset.class
        );

        if (asset == null) {
            throw new IllegalStateException("Upload response has no texture asset");
        }

        return asset;
    }

    private static void part(ByteArrayOutputStream body, String boundary, String name, String fileName, byte[] content) {
        // A text part becomes two dashes, the boundary, CRLF, a Content-Disposition line with its
        // name, then an empty line; a file part also gets a filename with double quotes removed,
        // so my"skin.png becomes myskin.png, plus an image/png Content-Type line.
        String header = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (fileName == null ? "" : "; filename=\"" + fileName.replace("\"", "") + "\"\r\nContent-Type: image/png")
                + "\r\n\r\n";
        body.writeBytes(header.getBytes(StandardCharsets.UTF_8));
        body.writeBytes(content);
        // The CRLF after the content sits before the next delimiter and belongs to it, so it is
        // not counted as part of the content.
        body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
