/*
 * Drives Updater end to end against a local UpdateServer that serves files from a temporary
 * folder. Before each test the mostgram.updates property points Updater at the server, and the
 * installed package is made to report the signer OURS. Each test publishes a listing and an APK,
 * and tells Robolectric's package manager what version and signer to report for the downloaded
 * archive. An older build stops after the listing. A newer build from another signer is fetched
 * and then refused. A newer build from the same signer is kept and offered for install.
 */
package org.telegram.messenger.mostgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.host.UpdateServer;
import org.telegram.ui.LaunchActivity;

/**
 * The update check against the update stand-in. The class has a sandbox of its own, so Updater's
 * process-wide state (the last check, the prompt) starts as in a new process: the first test's
 * check is the automatic one that LaunchActivity runs on resume, the later ones are manual.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.telegram.messenger.mostgram.UpdaterTest")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdaterTest {
    /**
     * Four-byte signature given to the installed package in start; an archive reported with the
     * same bytes counts as the same signer.
     */
    private static final Signature OURS = new Signature(new byte[]{1, 2, 3, 4});

    @Rule
    public TemporaryFolder releases = new TemporaryFolder();
    private UpdateServer server;

    @Before
    public void start() throws Exception {
        // A new server for each test, serving the rule's folder, which JUnit deletes after the
        // test.
        server = new UpdateServer(releases.getRoot());
        System.setProperty("mostgram.updates", server.url());
        // Sets the signing info on the installed package's own entry in Robolectric's package
        // manager.
        PackageInfo installed = shadowOf(application().getPackageManager()).getInternalMutablePackageInfo(application().getPackageName());
        installed.signingInfo = signedBy(OURS);
    }

    @After
    public void stop() {
        // The property is cleared before the server closes, so its address does not linger into
        // the next test.
        System.clearProperty("mostgram.updates");
        server.close();
    }

    private static SigningInfo signedBy(Signature signer) {
        SigningInfo info = new SigningInfo();
        // Robolectric's shadow fills in the signatures, since SigningInfo offers no public setter.
        shadowOf(info).setSignatures(new Signature[]{signer});
        return info;
    }

    private static android.app.Application application() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** Serves build 70 and lets the package parser read it as signed by signer. */
    private void publish(long versionCode, Signature signer) throws Exception {
        // The APK body is 4096 bytes of value 7. Its SHA-256, written as lowercase two-digit hex
        // per byte, and its length go into releases.json with the version and download path.
        byte[] apk = new byte[4096];
        Arrays.fill(apk, (byte) 7);
        Files.write(new File(releases.getRoot(), "MostGram-Android-1.0." + versionCode + ".apk").toPath(), apk);
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", value & 255));
        Files.writeString(new File(releases.getRoot(), "releases.json").toPath(), new JSONObject().put("android", new JSONObject()
                .put("versionCode", versionCode).put("version", "1.0." + versionCode).put("size", apk.length)
                .put("sha256", hex).put("url", "/downloads/MostGram-Android-1.0." + versionCode + ".apk")).toString());
        PackageInfo archive = new PackageInfo();
        archive.packageName = application().getPackageName();
        archive.setLongVersionCode(versionCode);
        archive.signingInfo = signedBy(signer);
        // The archive info is tied to files/updates/download.tmp, so only a file at that path
        // reports this version code and signer.
        shadowOf(application().getPackageManager()).setPackageArchiveInfo(
                new File(application().getFilesDir(), "updates/download.tmp").getAbsolutePath(), archive);
    }

    /** Resumes the main activity, checks by hand if manual, and waits for the check to end. */
    private LaunchActivity resumeAndWait(boolean manual) throws Exception {
        // setup takes the activity through resume. In the first test that starts the automatic
        // check, so manual is false there.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        if (manual) Updater.check(activity, true);
        // Joins the worker thread found by its name for up to 20 seconds each. Then the main
        // looper is drained so dialogs posted from the worker show before the assertions.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("MostGram-updater")) thread.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> updates() {
        // list returns null when the updates directory does not exist, and that is read as empty.
        String[] names = new File(application().getFilesDir(), "updates").list();
        return names == null ? List.of() : List.of(names);
    }

    @Test
    public void a_anOlderBuildEndsQuietly() throws Exception {
        // Build 68 ends after releases.json alone: no APK request, no dialog and no file kept.
        publish(68, OURS);
        resumeAndWait(false);
        assertEquals(List.of("/downloads/releases.json"), server.served);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(List.of(), updates());
    }

    @Test
    public void b_aNewerBuildFromAnotherSignerIsRefused() throws Exception {
        // Signed by bytes 9,9 instead of OURS, the APK is downloaded but refused. The error dialog
        // shows and the updates folder stays empty, so the rejected download is not kept.
        publish(70, new Signature(new byte[]{9, 9}));
        resumeAndWait(true);
        assertEquals(List.of("/downloads/releases.json", "/downloads/MostGram-Android-1.0.70.apk"), server.served);
        assertEquals("Не удалось проверить или скачать обновление. Попробуй позже.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(List.of(), updates());
    }

    @Test
    public void c_aNewerTrustedBuildIsDownloadedAndOffered() throws Exception {
        publish(70, OURS);
        LaunchActivity activity = resumeAndWait(true);
        // The checked download is kept under its final name, mostgram-70.apk.
        assertEquals(List.of("mostgram-70.apk"), updates());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Новая версия 1.0.70 скачана и проверена"));
        // Install requests are allowed before the click, so the click is expected to start an
        // activity.
        shadowOf(application().getPackageManager()).setCanRequestPackageInstalls(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The install intent carries the APK MIME type and a URI from the app's file provider
        // authority, pointing at the final file rather than the .tmp one.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("org.mostgram.messenger.web.provider", install.getData().getAuthority());
        assertFalse(install.getData().toString().contains(".tmp"));
    }
}
