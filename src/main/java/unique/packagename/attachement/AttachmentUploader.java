/*
 * Uploads an attachment file, with an optional JPEG thumbnail, to the attachment endpoint as a
 * multipart POST, and reports progress and the outcome through the given event. It runs as an
 * AsyncTask or synchronously through uploadToServerSync and runInSyncMode; both paths go through
 * doInBackground to uploadToServer and end in onPostExecuteSync. uploadToServer builds a Retrofit
 * client whose OkHttp interceptor adds basic credentials from settings. It streams the file
 * through ProgressRequestBody, which publishes Progress events, and packs the server reply or an
 * error code into a Result. A separate static method sends a message's recipient list with an
 * Apache HTTP PUT and returns the status code.
 */
package unique.packagename.attachement;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.voipswitch.settings.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

/**
 * Progress values are pairs of longs; onProgressUpdate forwards only the first pair's first and
 * second values to Progress.
 */
public class AttachmentUploader extends AsyncTask<Void, Pair<Long, Long>, AttachmentUploader.Result> {
    public static final String TAG = "AttachmentUploader";

    private static final String UploadParticipantsLink = "/attachment";
    private static final String UploadLink = "/attachment-chunk";
    /**
     * Built once when the class loads, with a trailing slash because Retrofit requires a base URL
     * ending in "/".
     */
    private static final String BASE_URL = VippieApplication.getWAServersProvider().createUri(UploadParticipantsLink) + "/";
    /**
     * Held for the task's lifetime and handed to ProgressRequestBody, which opens the file through
     * this context's ContentResolver.
     */
    @SuppressLint("StaticFieldLeak")
    private final Context context;

    enum Mode {SYNC, ASYNC }

    /**
     * Runs the whole upload on the calling thread, so it must not be called from Android's main
     * thread, which rejects network access. It returns only after the final progress state has
     * been published.
     */
    public static AttachmentUploader.Result uploadToServerSync(String fileURI, String destinationNumber,
                                                               String contentType, String thumbnailFileURI,
                                                               EventData eventForProgress, Context context) {
        return new AttachmentUploader(fileURI, destinationNumber, contentType, thumbnailFileURI, eventForProgress, context)
                .runInSyncMode();
    }

    /**
     * Sends the mentions as form field "r" in a multipart PUT to the attachment URL followed by
     * "/" and the message id. Returns the HTTP status, or 998 when execute throws an IOException.
     */
    public static int uploadParticipantsToServer(String mentions, String messageid) {
        int statusCode = 0;

        DefaultHttpClient httpClient = new DefaultHttpClient();

        HttpPut putRequest = buildHttpPutRequest(messageid);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addTextBody("r", mentions);
        putRequest.setEntity(builder.build());

        try {
            HttpResponse response = httpClient.execute(putRequest);
            statusCode = response.getStatusLine().getStatusCode();
        } catch (IOException e) {
            Log.e(TAG, "UploadRecipientsToServer", e);
            statusCode = 998;
        } finally {
            // Runs in finally so this call's connections are released whether the request
            // succeeded or threw.
            httpClient.getConnectionManager().shutdown();
        }
        return statusCode;
    }

    private final String destinationNumber;
    private final String path;
    private final String contentType;
    private String thumbPath;
    private final EventData eventForProgress;
    /**
     * statusCode holds either the server's reply text after a successful upload or a short numeric
     * code string; size is the byte count reported with it.
     */
    public static class Result {
        public final String statusCode;
        public final long size;

        public Result(String statusCode, long size) {
            this.statusCode = statusCode;
            this.size = size;
        }
    }
    /**
     * Only stores the arguments; nothing is sent until execute or runInSyncMode is called.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private AttachmentUploader(String fileURI, String destinationNumber,
                               String contentType, String thumb_path,
                               EventData eventData, Context context) {

        this.path = fileURI;
        this.destinationNumber = destinationNumber;
        this.contentType = contentType;
        this.thumbPath = thumb_path;
        eventForProgress = eventData;
        this.context = context;
    }

    @Override
    protected Result doInBackground(Void... params) {
        try {
            return uploadAttachment(path, destinationNumber, contentType, thumbPath, eventForProgress);
        } catch (IOException e) {
            Log.e(TAG, "", e);
            // "-1" is only three characters, so onPostExecuteSync publishes it as an error.
            return new Result("-1", 0);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
       // Delegates so the async and sync modes publish the same final state.
       onPostExecuteSync(result);
    }

    /**
     * Examples: a reply of {"id":1} has 8 characters and publishes a success with result.size,
     * while "500" has 3 and publishes an error carrying "500". A genuine reply of three characters
     * or fewer would also be treated as an error.
     */
    protected void onPostExecuteSync(Result result) {
        if (eventForProgress != null) {
            // A short status is an error code; anything longer is the server's reply for a successful upload
            if (result.statusCode.length() > 3) {
                ProgressStateChange
                        .newInstance(eventForProgress, result.size)
                        .publish();
            } else {
                ProgressStateChange
                        .newErrorInstance(eventForProgress, result.statusCode)
                        .publish();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Pair<Long, Long>... values) {
        if(eventForProgress!=null)
            Progress.newInstance(eventForProgress, values[0].first, values[0].second).publish();
    }

    private Result uploadAttachment(String fileURI, String destinationNumber, String contentType, String thumbnailFileURI,
                                 @Nullable EventData eventForProgress) throws IOException {
       return uploadToServer(fileURI, contentType, eventForProgress, thumbnailFileURI, destinationNumber);
    }

    /**
     * Copies the entity into memory in 512-byte chunks and decodes it with the platform default
     * charset.
     */
    @NonNull
    private String getBodyResponse(HttpResponse response) throws IOException {
        InputStream inputStream = null;
        HttpEntity entity = response.getEntity();

        inputStream = entity.getContent();

        ByteArrayOutputStream content = new ByteArrayOutputStream();

        int readBytes = 0;
        byte[] buffer = new byte[512];
        while ((readBytes = inputStream.read(buffer)) != -1)
        {
            content.write(buffer, 0, readBytes);
        }

        String body = new String(content.toByteArray());
        inputStream.close();
        content.close();
        return body;
    }

    public static Retrofit getRetrofitClient(){
        // The interceptor rewrites every request. It forces a multipart content type with a fixed
        // boundary, sets the dialer user agent, and adds basic credentials read from settings on
        // each request.
        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    final Request request = chain.request();
                    Settings settings = VippieApplication.getSettings();
                    Request fileRequest = request.newBuilder()
                            .header("content-type", "multipart/form-data; boundary=xxBOUNDARYxx")
                            .header("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent())
                            .header("Authorization", Credentials.basic(settings.getUserName(),settings.getPassword()))
                            .method(request.method(), request.body())
                            .build();
                    return chain.proceed(fileRequest);
                })
                .connectTimeout(6, TimeUnit.MINUTES)
                .readTimeout(360, TimeUnit.SECONDS)
                .writeTimeout(360, TimeUnit.SECONDS).build();

        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private Result uploadToServer(String fileURI, String contentType, @Nullable EventData eventForProgress, String thumbnailFileURI,
                               String destinationNumber) {
        // Builds a fresh OkHttp and Retrofit client for every upload.
        UploadAPIs uploadAPIs = getRetrofitClient().create(UploadAPIs.class);
        File file = new File(fileURI);
        File thumbFile = null;
        if(thumbnailFileURI != null) {
            thumbFile = new File(thumbnailFileURI);
        }
        // Uses the same field name "r" for recipients as the PUT in uploadParticipantsToServer.
        MultipartBody.Part recipients = MultipartBody.Part.createFormData("r", destinationNumber);

        ProgressRequestBody.UploadInfo uploadInfo = new ProgressRequestBody.UploadInfo();
        // File.length() gives 0 for a missing file. The stream open in ProgressRequestBody then
        // fails, writeTo throws FileNotFoundException, and the call ends as "500".
        uploadInfo.contentLength = file.length();
        uploadInfo.contentUri = Uri.fromFile(file);

        // Type ORIG makes every progress event from this body report FULL as its attachment size
        // type.
        ProgressRequestBody fileBody = new ProgressRequestBody(context, uploadInfo, eventForProgress, AttachmentDownloader.Type.ORIG, contentType);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("datafile", file.getName(), fileBody);

        Call<ResponseBody> call;
        if(thumbFile != null) {
            // The thumbnail is always declared image/jpeg and is sent only through the three-part
            // overload.
            RequestBody requestThumbFile = RequestBody.create(MediaType.parse("image/jpeg"), thumbFile);
            MultipartBody.Part thumbFilePart = MultipartBody.Part.createFormData("thumbnail", thumbFile.getName(), requestThumbFile);
            call = uploadAPIs.uploadImage(recipients, filePart, thumbFilePart);
        } else {
            call = uploadAPIs.uploadImage(recipients, filePart);
        }

        try {
            Response<ResponseBody> response = call.execute();
            // Retrofit leaves body() null for non-2xx responses, so any HTTP error becomes "500".
            // The file's length is still reported as the size.
            if(response.body() == null) {
                return new Result("500", fileBody.contentLength());
            } else {
                // string() reads the whole reply into memory and consumes the body, so it can be
                // read only once.
                return new Result(response.body().string(), fileBody.contentLength());
            }
         } catch (IOException e) {
            Log.e(TAG, "", e);
            return new Result("500", 0);
        }
    }

    /**
     * Builds the same Basic header by hand that Credentials.basic produces: Base64 of
     * "user:password" without line wrapping.
     */
    private HttpPost buildHttpRequest() {
        Settings settings = VippieApplication.getSettings();
        HttpPost postRequest = new HttpPost(VippieApplication.getWAServersProvider().createUri(UploadLink));
        postRequest.setHeader("Authorization", "Basic " + Base64.encodeToString(
                String.format("%s:%s",
                        settings.getUserName(), settings.getPassword()).getBytes(), Base64.NO_WRAP));
        postRequest.setHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        return postRequest;
    }

    private static HttpPut buildHttpPutRequest(String messageid) {
        Settings settings = VippieApplication.getSettings();
        // The message id is appended as-is after a slash, without URL encoding.
        HttpPut putRequest = new HttpPut(VippieApplication.getWAServersProvider().createUri(UploadParticipantsLink) + "/" + messageid );
        putRequest.setHeader("Authorization", "Basic " + Base64.encodeToString(
                String.format("%s:%s",
                        settings.getUserName(), settings.getPassword()).getBytes(), Base64.NO_WRAP));
        putRequest.setHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        return putRequest;
    }

    /**
     * Streams the content from a Uri in chunks instead of loading it into memory, and publishes a
     * progress event per chunk.
     */
    public static class ProgressRequestBody extends RequestBody {

        private final String contentType;
        private final AttachmentDownloader.Type type;
        public static class UploadInfo{
            long contentLength;
            public Uri contentUri;
        }

        public interface ProgressCallback{
            void onProgress(long progress, long contentMax);
        }
        private static final String LOG_TAG = "AttachmentUploader$ProgressRequestBody";
        /**
         * Each read takes at most 48192 bytes. A 1,000,000-byte file therefore needs at least 21
         * reads and produces at least 21 progress events.
         */
        private static final int UPLOAD_PROGRESS_BUFFER_SIZE = 48192;
        /**
         * Weak so this body does not keep the context alive. If it is collected,
         * getContentResolver returns null, in() catches the resulting exception and returns null,
         * and writeTo throws FileNotFoundException.
         */
        private WeakReference<Context> mContextRef;
        private ProgressCallback mListener;
        private UploadInfo mUploadInfo;

        ProgressRequestBody(Context context, UploadInfo uploadInfo, EventData eventForProgress, AttachmentDownloader.Type type, String contentType) {
            mContextRef = new WeakReference<>(context);
            mUploadInfo = uploadInfo;
            this.type = type;
            this.contentType = contentType;
            // Publishes only when an event was supplied; without one, uploading runs silently.
            mListener = (progress, contentMax) -> {
                if(eventForProgress!=null)
                    Progress.newInstance(getAttachmentTypeForProgress(), eventForProgress, progress, contentMax).publish();
            };

        }

        private Progress.AttachmentSizeType getAttachmentTypeForProgress(){
            if(isOriginal())
                return Progress.AttachmentSizeType.FULL;
            else
                return Progress.AttachmentSizeType.THUMBNAIL;
        }

        private boolean isOriginal(){
            return type != null && type.equals(AttachmentDownloader.Type.ORIG);
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse(contentType);
        }

        @Override
        public void writeTo(@NotNull BufferedSink sink) throws IOException {
            // The total comes from UploadInfo, taken from File.length() before streaming, not from
            // the stream itself.
            long fileLength = mUploadInfo.contentLength;
            byte[] buffer = new byte[UPLOAD_PROGRESS_BUFFER_SIZE];
            InputStream in = in();
            if (in == null) throw new java.io.FileNotFoundException(String.valueOf(mUploadInfo.contentUri));
            long uploaded = 0;

            try {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Progress is reported before the chunk is counted. For a 100,000-byte file
                    // with full reads, events show 0, 48192 and 96384; the finished state is
                    // published by onPostExecuteSync.
                    mListener.onProgress(uploaded, fileLength);
                    uploaded += read;
                    sink.write(buffer, 0, read);
                }
            } finally {
                // Closes the stream even when writing to the sink throws.
                if(in != null) in.close();
            }
        }

        @Override
        public long contentLength() {
            // OkHttp uses this for the part's declared length, so it must match the bytes writeTo
            // actually writes.
            return mUploadInfo.contentLength;
        }

        private InputStream in() {
            InputStream stream = null;
            try {
                stream = getContentResolver().openInputStream(mUploadInfo.contentUri);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error getting input stream for upload", e);
            }
            return stream;
        }

        private ContentResolver getContentResolver() {
            if(mContextRef.get() != null){
                return mContextRef.get().getContentResolver();
            }
            return null;
        }
    }

    /**
     * Calls the AsyncTask hooks in order on the calling thread, without AsyncTask's thread
     * switching. onProgressUpdate is never invoked on this path.
     */
    public Result runInSyncMode(){
        onPreExecute();
        Result result = doInBackground();
        onPostExecuteSync(result);
        return result;
    }

    /**
     * Both paths begin with "/", so Retrofit resolves them against the host root of BASE_URL
     * rather than appending them to its path.
     */
    public interface UploadAPIs {
        @Multipart
        @POST("/attachment")
        Call<ResponseBody> uploadImage(@Part MultipartBody.Part recipients, @Part MultipartBody.Part file);

        @Multipart
        @POST("/attachment")
        Call<ResponseBody> uploadImage(@Part MultipartBody.Part recipients, @Part MultipartBody.Part file, @Part MultipartBody.Part thumb);
    }
}
