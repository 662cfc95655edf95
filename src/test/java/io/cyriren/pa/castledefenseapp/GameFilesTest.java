/*
 * Starts the app against a local GameServer that serves game versions. Each test then checks the
 * files in the game folder, the gameversion and gamedefine preferences, the page URL that was
 * loaded and the progress dialogs. start, gameFile, read, write, pageUrl and serverFolder come
 * from StartedApp. Calling start again within one test keeps the same storage, so files and
 * preferences carry over from one start to the next. To change what is served, a test writes into
 * serverFolder and then points GameServer.serve at it.
 */
package io.cyriren.pa.castledefenseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import io.cyriren.pa.castledefenseapp.host.GameServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Install, version check, update, integrity check and repair, and their dialogs. */
public class GameFilesTest extends StartedApp {
    /**
     * Version 2's unpacked files under the server's default root. After the first start, the game
     * folder must match these.
     */
    private static final File SERVED_V2 = new File(GameServer.DEFAULT_ROOT, "local_games/castle_defense/V_2/unzip");

    private SharedPreferences prefs() {
        // The preferences file in which the app keeps gameversion, gamedefine and the page's data.
        return activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    @Test
    public void firstStartInstallsTheBundledGameUpdatesItToTheServersVersionAndShowsIt() throws Exception {
        start();

        // The loading dialog is the first one shown, before any update dialog.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof LoadingProgressDialog);
        assertEquals("file://" + gameFile("/index.html") + "?env=real", pageUrl());
        assertEquals(read(new File(SERVED_V2, "index.html")), read(gameFile("/index.html")));
        assertEquals(read(new File(SERVED_V2, "js/game.js")), read(gameFile("/js/game.js")));
        assertEquals(2, prefs().getInt("gameversion", -1));
        // Pages loaded from file URLs must not be allowed to read other local files.
        assertFalse(activity.gameWebView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(activity.gameWebView.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void aStartOnTheServersVersionFetchesNoFileAndShowsTheGame() throws Exception {
        start();
        // Old timestamps mark the files: if the second start fetched either one again, its
        // last-modified time would no longer be 1000.
        gameFile("/index.html").setLastModified(1000);
        gameFile("/js/game.js").setLastModified(1000);

        start();

        assertEquals(1000, gameFile("/index.html").lastModified());
        assertEquals(1000, gameFile("/js/game.js").lastModified());
    }

    @Test
    public void anUnreachableServerStillShowsTheInstalledGame() throws Exception {
        // With the server down, the bundled game is still installed and shown. The missing
        // "Version 2" text proves no update was applied.
        GameServer.stop();

        start();

        assertEquals("file://" + gameFile("/index.html") + "?env=real", pageUrl());
        assertFalse(read(gameFile("/index.html")).contains("Version 2"));
    }

    @Test
    public void aNewServerVersionAddsChangesAndDropsFilesAndFolders() throws Exception {
        start();
        File root = serverFolder.getRoot();
        String index = "<html>version 3</html>";
        String style = "body { color: black; }";
        // Version 3 changes index.html, adds css/style.css, lists only the /css folder and omits
        // /js, so /js must be removed. Each file in the define pairs its path with the uppercase
        // hex MD5 of its content.
        write(new File(root, "local_games/castle_defense/V_3/unzip/index.html"), index);
        write(new File(root, "local_games/castle_defense/__server__versioncheck.json"), "{\"version\":3}");
        write(new File(root, "local_games/castle_defense/__server__gamedefine.json"), "{\"default\":{\"folder\":"
                + "[[\"/css\",\"\"]],\"file\":[[\"/index.html\",\"" + md5(index) + "\"],[\"/css/style.css\",\""
                + md5(style) + "\"]]}}");
        GameServer.serve(root);

        // style.css is not served yet, so this start cannot complete version 3.
        start();
        assertEquals("a file that could not be fetched leaves the version to fetch again", 2,
                prefs().getInt("gameversion", -1));
        // Now the missing file is served, and the next start finishes the update.
        write(new File(root, "local_games/castle_defense/V_3/unzip/css/style.css"), style);

        start();

        assertFalse(gameFile("/js").exists());
        assertEquals(index, read(gameFile("/index.html")));
        assertEquals(style, read(gameFile("/css/style.css")));
        assertEquals(3, prefs().getInt("gameversion", -1));
        GameProgressDialog dialog = (GameProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Updating game. Please wait...", dialog.txt_title.getText().toString());
        assertEquals("100%", dialog.txt_percent.getText().toString());
        // Two files: index.html, whose hash changed, and style.css, which is new.
        assertEquals("2/2", dialog.txt_max.getText().toString());
    }

    @Test
    public void anAlteredGameFileIsPutRightOnTheNextStart() throws Exception {
        start();
        gameFile("/index.html").setLastModified(1000);
        // The name stays the same but the content changes, so only the hash comparison can detect
        // it.
        write(gameFile("/js/game.js"), "cheat();");

        start();

        assertEquals(read(new File(SERVED_V2, "js/game.js")), read(gameFile("/js/game.js")));
        assertEquals("only the altered file is fetched again", 1000, gameFile("/index.html").lastModified());
        // Only the altered game.js is fetched, so the count is 1 of 1.
        assertEquals("1/1", ((GameProgressDialog) ShadowDialog.getLatestDialog()).txt_max.getText().toString());
    }

    @Test
    public void aStoredDefineThatDiffersFromTheFileReinstallsTheGameAndChecksTheVersionAgain() throws Exception {
        start();
        write(gameFile("/left_over.txt"), "old");
        // A stored define that no longer matches the define file forces a full reinstall.
        // left_over.txt goes away, and the version check then brings the game back to 2.
        prefs().edit().putString("gamedefine", "{}").commit();

        start();

        assertFalse(gameFile("/left_over.txt").exists());
        assertTrue(gameFile("/js/game.js").exists());
        assertEquals(MainActivity.readFromFile(gameFile("/__server__gamedefine.json").getPath()),
                prefs().getString("gamedefine", ""));
        assertEquals(2, prefs().getInt("gameversion", -1));
    }

    @Test
    public void definesMergeIntoUpdateAndDeleteListsAndPathsOutsideTheGameFolderAreSkipped() throws Exception {
        // Entries are matched by path and compared by hash. /same is unchanged and /changed has a
        // new hash, so update holds /changed and /added. /dropped exists only in the old array, so
        // it goes to delete.
        JSONObject merged = MainActivity.JSONArrayMerge(
                new JSONArray("[[\"/same\",\"A\"],[\"/changed\",\"B\"],[\"/dropped\",\"C\"]]"),
                new JSONArray("[[\"/same\",\"A\"],[\"/changed\",\"X\"],[\"/added\",\"D\"]]"));
        assertEquals("[\"/changed\",\"/added\"]", paths(merged.getJSONArray("update")));
        assertEquals("[\"/dropped\"]", paths(merged.getJSONArray("delete")));

        // A separate activity is set up only to call the storage methods directly.
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        write(gameFile("/inside.txt"), "drop");
        File outside = new File(gameFile("").getParentFile(), "outside.txt");
        write(outside, "keep");
        // /../outside.txt points to the game folder's parent, so it must survive while /inside.txt
        // is removed.
        app.RemoveStorageFiles(new JSONObject("{\"update\":[],\"delete\":[[\"/../outside.txt\",\"\"],[\"/inside.txt\",\"\"]]}"));
        // A folder path that climbs out with .. must not be created either.
        app.SetStorageFolders(new JSONObject("{\"update\":[[\"/../made\",\"\"]],\"delete\":[]}"));

        assertTrue(outside.exists());
        assertFalse(gameFile("/inside.txt").exists());
        assertFalse(new File(gameFile("").getParentFile(), "made").exists());
    }

    private static String paths(JSONArray entries) throws Exception {
        JSONArray paths = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            paths.put(entries.getJSONArray(i).getString(0));
        }
        // JSONArray.toString writes slashes as \/, and undoing that lets the expected strings read
        // plainly.
        return paths.toString().replace("\\/", "/");
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Treating the digest as an unsigned BigInteger and padding it to 32 uppercase hex digits
        // keeps leading zero bytes. This matches the hash form that the define written above uses.
        return String.format("%032X", new BigInteger(1, digest));
    }
}
