/*
 * Uploads a 100000-byte file for alice to the local web API server. It then checks the server's
 * stored copy for owner, recipient, name, type and bytes, and checks the progress and end
 * broadcasts. A second call changes the recipients of the stored attachment. A missing file must
 * give status "500", both in the result and in the error broadcast.
 */
package unique.packagename.attachement;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.EventsEndpoints;
import unique.packagename.WithWebApiServer;
import unique.packagename.events.data.EventData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AttachmentUploaderTest extends WithWebApiServer {

    private Context mContext;
    /**
     * One message event, handed to the uploader with each upload.
     */
    private final EventData mEvent = new EventData(EventData.TYPE_MESSAGE);

    @Before
    public void signIn() {
        mContext = RuntimeEnvironment.getApplication();
        storeCredentials("alice");
    }

    /**
     * Picks out, in sending order, the broadcasts the application has sent so far with the given
     * action.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    @Test
    public void uploadStoresTheFileWithProgressAndThenItsParticipants() throws Exception {
        byte[] data = new byte[100000];
        // The cast wraps every 256, so the bytes form a repeating pattern and not zeros; a shifted
        // or cut chunk then fails assertArrayEquals.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        File file = new File(mContext.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }

        AttachmentUploader.Result result = AttachmentUploader.uploadToServerSync(file.getPath(), "bob",
                "image/jpeg", null, mEvent, mContext);

        // On success the result's statusCode carries the server's attachment id, which is the key
        // for the lookup here and for the recipients update below.
        EventsEndpoints.Attachment stored = EventsEndpoints.of(sServer).getAttachment(result.statusCode);
        assertEquals("alice", stored.owner);
        assertEquals("bob", stored.recipients);
        assertEquals("photo.jpg", stored.file.fileName);
        assertEquals("image/jpeg", stored.file.contentType);
        assertArrayEquals(data, stored.file.data);
        // one report before each 48192-byte chunk, then the end with the size
        List<Intent> progress = broadcasts(Progress.ACTION_PROGRESS);
        // Chunks start at 0, 48192 and 96384, so there are three reports; the last chunk is 100000
        // - 96384 = 3616 bytes.
        assertEquals(3, progress.size());
        assertEquals(96384, progress.get(2).getLongExtra(Progress.EXTRA_PROGRESS, 0));
        assertEquals(100000, progress.get(2).getLongExtra(Progress.EXTRA_MAX, 0));
        Intent end = broadcasts(ProgressStateChange.ACTION_STATE_CHANGE).get(0);
        assertEquals(100000, end.getLongExtra(ProgressStateChange.EXTRA_SIZE, 0));

        // 200 is the HTTP status of the update. The Attachment read above now shows the new
        // recipients, so the server changes it in place.
        assertEquals(200, AttachmentUploader.uploadParticipantsToServer("carol,dave", result.statusCode));
        assertEquals("carol,dave", stored.recipients);
    }

    @Test
    public void aMissingFileReportsTheError() {
        File missing = new File(mContext.getCacheDir(), "gone.jpg");

        AttachmentUploader.Result result = AttachmentUploader.uploadToServerSync(missing.getPath(), "bob",
                "image/jpeg", null, mEvent, mContext);

        // The error status comes as the string "500".
        assertEquals("500", result.statusCode);
        Intent end = broadcasts(ProgressStateChange.ACTION_STATE_CHANGE).get(0);
        assertEquals("500", end.getStringExtra(ProgressStateChange.EXTRA_ERROR));
    }
}
