/*
 * Drives the GallerySave plugin through Page, with Robolectric's shadow content resolver in place
 * of the device's MediaStore. launch registers an output stream for every item URI a save may
 * return, so saved() can read back the written bytes and find the insert that created the item.
 * The tests cover base64 and data-URL input, path sources of several forms, name and media-kind
 * handling, rejected sources with their messages, and the pre-API-29 route that writes a public
 * file and hands it to the media scanner. temps() checks that no gallery-save- copy is left in the
 * cache.
 */
package ir.dorlerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GallerySaveTest {

    private static final String HELLO = "aGVsbG8="; // "hello" in base64

    private Page page;
    private ContentResolver resolver;
    /**
     * Written bytes per item URI, filled by the shadow resolver through the streams registered in
     * launch.
     */
    private final Map<Uri, ByteArrayOutputStream> items = new HashMap<>();

    @Before
    public void launch() throws Exception {
        page = new Page();
        resolver = page.activity.getContentResolver();
        // Ids 1 to 9 in both the images and video collections get a stream, so a test can make up
        // to nine saves into one collection; a save whose URI falls outside these finds nothing in
        // items and saved() fails.
        for (String volume : new String[] { "images", "video" }) {
            Uri collection = Uri.parse("content://media/" + MediaStore.VOLUME_EXTERNAL_PRIMARY + "/" + volume + "/media");
            for (int id = 1; id < 10; id++) {
                Uri item = ContentUris.withAppendedId(collection, id);
                items.put(item, new ByteArrayOutputStream());
                shadowOf(resolver).registerOutputStream(item, items.get(item));
            }
        }
    }

    private JSObject save(String options) throws Exception {
        return page.reply(page.call("GallerySave", "save", options));
    }

    /** The saved item's values as inserted, after checking that the save succeeded with these bytes. */
    private ContentValues saved(JSObject reply, String text) throws Exception {
        // The reply itself is the failure message, so a rejected save shows the plugin's error
        // text.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        Uri uri = Uri.parse(reply.getJSObject("data").getString("uri"));
        assertEquals(text, items.get(uri).toString());
        // Picks the insert whose URI is a prefix of the item URI, that is, its collection; reduce
        // keeps the last match, so with several saves in one test it gives the most recent insert.
        return shadowOf(resolver).getInsertStatements().stream()
            .filter(s -> uri.toString().startsWith(s.getUri().toString())).reduce((a, b) -> b).get()
            .getContentValues();
    }

    /**
     * Writes the text into the app's cache directory, a place the plugin accepts as a path source.
     */
    private File cacheFile(String name, String text) throws Exception {
        File file = new File(page.activity.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /** The temp copies left in the cache. */
    private String[] temps() {
        return page.activity.getCacheDir().list((dir, name) -> name.startsWith("gallery-save-"));
    }

    /**
     * Checks the two-step MediaStore write: the insert carries IS_PENDING 1, and the first update,
     * made on the returned item URI, sets it back to 0 once the bytes are in.
     */
    @Test
    public void savesBase64PhotoIntoPicturesAlbumThroughMediaStore() throws Exception {
        JSObject reply = save("{\"data\":\"" + HELLO + "\",\"fileName\":\"a.jpg\"}");

        ContentValues values = saved(reply, "hello");
        assertEquals("a.jpg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/jpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures/Dorlerex", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(1, (int) values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        ContentValues update = shadowOf(resolver).getUpdateStatements().get(0).getContentValues();
        assertEquals(0, (int) update.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(reply.getJSObject("data").getString("uri"),
            shadowOf(resolver).getUpdateStatements().get(0).getUri().toString());
    }

    /**
     * The path points at a file that does not exist, so success shows that the data field is used
     * and the path is not read; the base64 payload after the data-URL prefix is what gets written.
     */
    @Test
    public void dataUrlWinsOverPathAndItsTempFileIsDeleted() throws Exception {
        JSObject reply = save("{\"data\":\"data:image/png;base64," + HELLO + "\",\"path\":\"/nowhere/x.jpg\"}");

        saved(reply, "hello");
        assertEquals(0, temps().length);
    }

    /**
     * "clip" has no extension; only the album and the MIME type from the VIDEO kind are checked,
     * not the name.
     */
    @Test
    public void videoKindGoesToMoviesWithTheKindsMime() throws Exception {
        ContentValues values = saved(save("{\"data\":\"" + HELLO + "\",\"mediaKind\":\"VIDEO\",\"fileName\":\"clip\"}"), "hello");

        assertEquals("Movies/Dorlerex", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("video/mp4", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    /**
     * "../../a.jpg" is cut to its last segment "a.jpg"; ".." has no usable segment, so a generated
     * dorlerex_ name with digits and the .jpg extension is used.
     */
    @Test
    public void fileNameKeepsOnlyItsLastSegment() throws Exception {
        ContentValues values = saved(save("{\"data\":\"" + HELLO + "\",\"fileName\":\"../../a.jpg\"}"), "hello");
        assertEquals("a.jpg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        values = saved(save("{\"data\":\"" + HELLO + "\",\"fileName\":\"..\"}"), "hello");
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("dorlerex_\\d+\\.jpg"));
    }

    @Test
    public void pathSourcesAreReadAndLeftInPlace() throws Exception {
        File plain = cacheFile("plain.jpg", "plain");
        File spaced = cacheFile("a b.jpg", "spaced");
        Uri content = Uri.parse("content://ir.dorlerex.test/photo");
        shadowOf(resolver).registerInputStream(content, new ByteArrayInputStream("content".getBytes()));

        saved(save("{\"path\":\"" + plain + "\"}"), "plain");
        saved(save("{\"path\":\"file://" + plain + "\"}"), "plain");
        saved(save("{\"path\":\"https://localhost/_capacitor_file_" + spaced.getPath().replace(" ", "%20") + "\"}"), "spaced");
        saved(save("{\"path\":\"" + content + "\"}"), "content");
        assertTrue(plain.exists() && spaced.exists());
        assertEquals(0, temps().length);
    }

    /**
     * Each case pairs the options with the exact error message; the last two reach a file in the
     * app's private data directory, once directly and once from the cache through "..", and both
     * must be refused.
     */
    @Test
    public void badSourcesAreRejected() throws Exception {
        File dataDir = new File(page.activity.getApplicationInfo().dataDir);
        File privateFile = new File(dataDir, "shared_prefs/secret.xml");
        privateFile.getParentFile().mkdirs();
        Files.write(privateFile.toPath(), "secret".getBytes());
        String[][] cases = {
            { "{}", "path or data is required" },
            { "{\"path\":\"/nowhere/x.jpg\"}", "source file not found: /nowhere/x.jpg" },
            { "{\"path\":\"" + cacheFile("empty.jpg", "") + "\"}", "source file is empty" },
            { "{\"path\":\"data:image/png;base64," + HELLO + "\"}", "use data field for base64, not path" },
            { "{\"path\":\"" + privateFile + "\"}", "source file not accessible" },
            { "{\"path\":\"" + page.activity.getCacheDir() + "/../shared_prefs/secret.xml\"}", "source file not accessible" },
        };
        for (String[] c : cases) {
            JSObject reply = save(c[0]);
            assertFalse(c[0], reply.getBoolean("success"));
            assertEquals(c[0], c[1], reply.getJSObject("error").getString("message"));
        }
    }

    /**
     * SDK_INT is forced to 28 by reflection, and WRITE_EXTERNAL_STORAGE is granted first; the save
     * must then write a real file under the public Pictures/Dorlerex folder, reply with its file
     * URI and pass its absolute path to the media scanner.
     */
    @Test
    public void belowApi29SavesToPublicAlbumAndScansOnceStorageIsGranted() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JSObject reply = save("{\"data\":\"" + HELLO + "\",\"fileName\":\"a.jpg\"}");

        File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Dorlerex/a.jpg");
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertEquals(Uri.fromFile(out).toString(), reply.getJSObject("data").getString("uri"));
        assertEquals("hello", new String(Files.readAllBytes(out.toPath())));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out.getAbsolutePath()));
    }
}
