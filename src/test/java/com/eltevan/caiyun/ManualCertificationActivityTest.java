/*
 * Robolectric tests that drive ManualCertificationActivity through its screen: reading the id
 * extra and the stored service phone, the permission check, the camera-then-crop intents for each
 * photo slot, dialling, and submitting the form to a local IdentityServer. Tests share state
 * through the LocalStorage preferences file, the TCM folder on external storage, the caiyun.server
 * system property and the server field. Submission tests poll with awaitToast because the answer
 * arrives asynchronously and is only handled when the main looper runs. @After stops the server
 * and clears state that would otherwise leak into the next test.
 */
package com.eltevan.caiyun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import identity.IdentityServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ManualCertificationActivityTest {

    /**
     * The same Application the activity is built in, so preferences written here are the ones
     * LocalStorage reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Folder the photo slots save into; takeAndCrop expects one.jpg, two.jpg or three.jpg here,
     * and fillForm pre-fills all three.
     */
    private final File tcm = new File(Environment.getExternalStorageDirectory(), "TCM");
    private HttpServer server;

    // ButterKnife takes no click until the main looper has run, in any later test too; FileProvider
    // keeps the external storage folder of the first test that used it, where each test has its own.
    @After
    public void resetAndStopServer() {
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        if (server != null) {
            server.stop(0);
        }
    }

    private void store(String key, String value) {
        // commit writes synchronously, so the value is in place before open() builds the activity.
        app.getSharedPreferences("LocalStorage", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private ManualCertificationActivity open() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, so the views are bound and filled when this
        // returns.
        return Robolectric.buildActivity(ManualCertificationActivity.class, launcher.putExtra("authenticating_id", "A-17")).setup().get();
    }

    private ManualCertificationActivity openWithCamera() {
        // With both permissions granted and storage mounted, tapping a slot goes straight to the
        // camera instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return open();
    }

    // Plays the camera and then the crop app for the picture that was asked for; returns the slot's file.
    private File takeAndCrop(ManualCertificationActivity activity, String name) throws Exception {
        File file = new File(tcm, name);
        // The next activity started for a result must be the camera, and its output must be a
        // FileProvider content URI.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.eltevan.caiyun.fileprovider", photo.getAuthority());
        tcm.mkdirs();
        // Writes a 16x16 black JPEG to the slot file before reporting the camera result, giving
        // the crop step and the display a decodable image.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // RESULT_OK with a null data intent, as a camera returns when it has written to
        // EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop must read the camera's content URI and write to the slot file as a file URI, so
        // the result lands at tcm/name.
        assertEquals(photo, crop.intent.getData());
        assertEquals(Uri.fromFile(file), crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
        return file;
    }

    private static boolean showsPhoto(ImageView view) {
        // A photo counts as shown only when the view holds a BitmapDrawable with a non-null
        // bitmap.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    private static String awaitToast() throws InterruptedException {
        // Up to 400 rounds of 25 ms, about 10 s in all; each round idles the main looper so
        // messages posted from other threads get handled, and the result is null if no toast
        // appears.
        for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void launcherOpensScreenWithIdAndServicePhoneAndBackClosesIt() {
        store("tel_mobile", "400-800-1234");
        ManualCertificationActivity activity = open();

        // textView3 must show the authenticating_id extra, manualTel the stored tel_mobile value,
        // and manualSc must start with the shou mipmap.
        assertEquals("A-17", activity.textView3.getText().toString());
        assertEquals("400-800-1234", activity.manualTel.getText().toString());
        assertEquals(R.mipmap.shou, shadowOf(activity.manualSc.getDrawable()).getCreatedFromResId());
        // The page's first child must act as back: clicking it finishes the activity.
        ViewGroup page = (ViewGroup) activity.textView3.getParent();
        page.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void frontPhotoIsTakenCroppedAndShown() throws Exception {
        ManualCertificationActivity activity = openWithCamera();
        // manualZm is the front slot and saves as one.jpg.
        activity.manualZm.performClick();
        takeAndCrop(activity, "one.jpg");
        assertTrue(showsPhoto(activity.manualZm));
    }

    @Test
    public void noStorageSaysSo() {
        // Permissions are granted but storage is never set to mounted, so the tap stops at the
        // no-SD-card toast right away, without awaitToast.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        open().manualSc.performClick();
        assertEquals("设备没有SD卡！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionIsAskedAndTheGrantTakesThePhotoOfTheTappedSlot() throws Exception {
        // Storage is mounted but no permission is granted, so tapping manualFm must first ask for
        // CAMERA and READ_EXTERNAL_STORAGE.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ManualCertificationActivity activity = open();
        activity.manualFm.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(activity).getNextStartedActivityForResult(); // the system's permission dialog

        // A denial must toast and start nothing.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("请允许打开相机！！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A grant for the same request code must open the camera for the manualFm slot, saving as
        // two.jpg, without a second tap.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        takeAndCrop(activity, "two.jpg");
        assertTrue(showsPhoto(activity.manualFm));
    }

    @Test
    public void servicePhoneIsDialled() {
        store("tel_mobile", "400-800-1234");
        ManualCertificationActivity activity = open();
        // manualDh must start ACTION_DIAL with the stored number, the same intent call.call
        // builds.
        activity.manualDh.performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:400-800-1234"), dial.getData());
    }

    private ManualCertificationActivity fillForm(String token) throws Exception {
        // Port 0 picks a free port; only tok-1 counts as a signed-in session, so tok-old later
        // gets logged_expired.
        server = IdentityServer.start(0, "tok-1");
        // The activity's requests are expected to go to this address.
        System.setProperty("caiyun.server", "http://127.0.0.1:" + server.getAddress().getPort());
        store("phone_token", token);
        store("versionCode_pmu", "版本=1.0");
        tcm.mkdirs();
        // Three 3-byte files are enough, since the server only checks that each photo part is
        // non-empty.
        for (String name : new String[]{"one.jpg", "two.jpg", "three.jpg"}) {
            Files.write(new File(tcm, name).toPath(), new byte[]{1, 2, 3});
        }
        ManualCertificationActivity activity = open();
        // Name and ID number are filled so the form is complete; each test then breaks one thing.
        activity.manualName.setText("张三");
        activity.manualHm.setText("110101199001011234");
        return activity;
    }

    @Test
    public void signedApplicationWithPhotosIsAcceptedAndOpensAuthenticating() throws Exception {
        ManualCertificationActivity activity = fillForm("tok-1");
        activity.manualSq.performClick();
        // The toast is the server's msg; accepting the request also means the app's _sign matched
        // the server's MD5 check.
        assertEquals("application received", awaitToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthenticatingActivity.class.getName(), next.getComponent().getClassName());
        // The id is 1 because each server starts its counter at zero, and the screen must pass it
        // on as authenticating_id.
        assertEquals("1", next.getStringExtra("authenticating_id"));
    }

    @Test
    public void emptyNameIsRefusedBeforeSending() throws Exception {
        ManualCertificationActivity activity = fillForm("tok-1");
        activity.manualName.setText("");
        activity.manualSq.performClick();
        assertEquals("请输入名字", awaitToast());
    }

    @Test
    public void expiredLoginDropsTokenAndOpensEnter() throws Exception {
        // tok-old is not among the server's sessions, giving logged_expired; the screen must then
        // open EnterActivity and remove phone_token from storage.
        ManualCertificationActivity activity = fillForm("tok-old");
        activity.manualSq.performClick();
        assertEquals("login expired", awaitToast());
        assertEquals(EnterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.getSharedPreferences("LocalStorage", Context.MODE_PRIVATE).contains("phone_token"));
    }

    @Test
    public void missingPhotoIsAskedForBeforeSending() throws Exception {
        ManualCertificationActivity activity = fillForm("tok-1");
        // Deleting three.jpg, the manualSc slot's file, must produce the request for the hand-held
        // ID photo.
        new File(tcm, "three.jpg").delete();
        activity.manualSq.performClick();
        assertEquals("请上传手持身份证照片", awaitToast());
    }

    @Test
    public void failedRequestsAreReported() throws Exception {
        ManualCertificationActivity activity = fillForm("tok-1");
        // Under /nowhere no server context matches, so the JDK server answers 404 and the toast
        // carries that status.
        System.setProperty("caiyun.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/nowhere");
        activity.manualSq.performClick();
        assertEquals("请求失败,状态码404", awaitToast());

        // Clears the last toast so awaitToast waits for the next one instead of returning the old
        // text.
        ShadowToast.reset();
        // With the server stopped the connection fails, which must give the network-error toast.
        server.stop(0);
        // Runs the main looper so the click handler accepts the second tap on manualSq.
        shadowOf(Looper.getMainLooper()).idle();
        activity.manualSq.performClick();
        assertEquals("请求失败,网络异常", awaitToast());
    }
}
