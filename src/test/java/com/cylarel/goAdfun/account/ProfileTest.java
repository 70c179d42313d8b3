/*
 * Drives the member part of the home screen's drawer: profile texts and level stars, the profile
 * photo, log-out, daily check-in and the links that need a log-in. The photo tests play the
 * camera, the gallery and the crop tool themselves: they write bytes to profile.png in external
 * storage, answer the started intents with receiveResult, and then poll the store until the upload
 * arrives. The nested Gallery provider, registered under the "media" authority, answers the
 * album's content URI with the picked file's path or with no row. Gallery.sPicked is static and
 * kept between tests, so each album test sets it before building the provider.
 */
package com.cylarel.goAdfun.account;

import static com.cylarel.goAdfun.account.AccountSteps.awaitPopup;
import static com.cylarel.goAdfun.account.AccountSteps.click;
import static com.cylarel.goAdfun.account.AccountSteps.nextScreen;
import static com.cylarel.goAdfun.account.AccountSteps.popupOk;
import static com.cylarel.goAdfun.account.AccountSteps.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.TestSupport;
import com.cylarel.goAdfun.activity.AccountSettingActivity;
import com.cylarel.goAdfun.activity.AdfunActivity;
import com.cylarel.goAdfun.activity.LoginAdfunActivity;
import com.cylarel.goAdfun.activity.TokenGiftActivity;
import com.cylarel.goAdfun.activity.TokenHistoryListActivity;
import com.cylarel.goAdfun.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.Store;
import stubserver.StubServer;

/** The drawer's member part: profile, photo, log-out, daily check-in and its account links. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() {
        AccountSteps.freshDevice();
    }

    private static AdfunActivity home() {
        return Robolectric.buildActivity(AdfunActivity.class).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerShowsNicknameEmailAndLevelStars() {
        TestSupport.logIn("alice@example.com");
        // The nickname is changed in the store before home is built, so the drawer must show the
        // server's value, not one from the preferences.
        StubServer.store().members.get("alice@example.com").nick_name = "alicia";
        AdfunActivity home = home();
        TestSupport.waitFor("profile", () -> "alicia".equals(text(home, R.id.slide_menu_user_nick)));
        assertEquals("alice@example.com", text(home, R.id.slide_menu_user_email));
        ViewGroup stars = home.findViewById(R.id.slide_menu_user_level);
        // The level is always drawn as five stars, each on or off.
        assertEquals(5, stars.getChildCount());
        // 1020 tokens earned: level 1.
        assertEquals(R.drawable.star_on, shadowOf(stars.getChildAt(0).getBackground()).getCreatedFromResId());
        // Only the first star is on and the second is off, matching level 1.
        assertEquals(R.drawable.star_off, shadowOf(stars.getChildAt(1).getBackground()).getCreatedFromResId());
    }

    /** Taps the profile photo, picks camera or album, and returns what the app started for it. */
    private static Intent choosePhotoSource(AdfunActivity home, int choice, String action) {
        // The profile button opens a choice dialog; the choice's id picks the source, and the
        // intent the app started for it is returned so the test can answer it.
        click(home, R.id.slide_menu_profile_btn);
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        Intent source = shadowOf(home).getNextStartedActivity();
        assertEquals(action, source.getAction());
        return source;
    }

    /**
     * Answers the crop the app asks for: it opens the photo and writes its square where the app
     * asked, over that photo. Then checks that the square is uploaded and the drawer shows it.
     */
    private static void cropAndExpectUpload(AdfunActivity home, byte[] photo) throws IOException {
        // After the photo is answered, the app's next started activity must be the crop request.
        Intent crop = shadowOf(home).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        File opened = new File(Environment.getExternalStorageDirectory(), "profile.png");
        // The file must hold the photo just taken or picked, so an album photo must have been
        // copied in.
        assertArrayEquals(photo, Files.readAllBytes(opened.toPath()));
        // Input and output are the same URI, so the crop is written over the photo.
        assertEquals(crop.getData(), crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        byte[] square = "the cropped square".getBytes(StandardCharsets.UTF_8);
        // The square is written over the file before the result, as the crop tool would leave it;
        // the app then uploads what it reads there.
        Files.write(opened.toPath(), square);
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, new Intent());

        Store.Member alice = StubServer.store().members.get("alice@example.com");
        // The lambda reads the same Member object each time, so this works only while the server
        // updates that object in place.
        TestSupport.waitFor("upload", () -> alice.user_thum.contains("/Upload/profile/"));
        // The first stored upload must hold the square's bytes, so the cropped file is what was
        // sent, not the photo.
        assertArrayEquals(square, StubServer.store().uploads.values().iterator().next());
        TestSupport.waitFor("drawer shows the new photo",
                () -> alice.user_thum.equals(prefs().getPrefValue("PREF_KEY_USER_IMAGE_PATH", "")));
    }

    @Test
    public void cameraPhotoIsCroppedUploadedAndShown() throws Exception {
        TestSupport.logIn("alice@example.com");
        AdfunActivity home = home();
        // The first choice is the camera, started with ACTION_IMAGE_CAPTURE.
        Intent camera = choosePhotoSource(home, R.id.tv_pro_choice1, MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes its photo where the app asked.
        byte[] photo = "a new face".getBytes(StandardCharsets.UTF_8);
        // The photo is written before the result is delivered, since the app reads the file only
        // after the result.
        Files.write(new File(Environment.getExternalStorageDirectory(), "profile.png").toPath(), photo);
        // The camera result carries no data; the app relies on the file path it asked for.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, new Intent());
        cropAndExpectUpload(home, photo);
    }

    @Test
    public void albumPhotoIsCopiedCroppedUploadedAndShown() throws Exception {
        TestSupport.logIn("alice@example.com");
        AdfunActivity home = home();
        byte[] photo = "an album face".getBytes(StandardCharsets.UTF_8);
        File picked = File.createTempFile("album", ".png");
        Files.write(picked.toPath(), photo);
        // The gallery's media table answers the file path of the picked item.
        Uri item = Uri.parse("content://media/external/images/media/7");
        // Set before the provider is built; every query returns this path as the item's data.
        Gallery.sPicked = picked.getPath();
        Robolectric.buildContentProvider(Gallery.class).create("media");

        Intent album = choosePhotoSource(home, R.id.tv_pro_choice2, Intent.ACTION_PICK);
        // The album result carries only the item's URI; the app must resolve it to a file through
        // the provider.
        shadowOf(home).receiveResult(album, Activity.RESULT_OK, new Intent().setData(item));
        cropAndExpectUpload(home, photo);
    }

    @Test
    public void logoutClearsMemberAndRestartsHomeThatRegistersForPushAgain() {
        TestSupport.logIn("alice@example.com");
        AdfunActivity home = home();
        // The first push registration must finish before log-out, so it is not still pending when
        // home is closed.
        TestSupport.waitFor("push id", () -> !Utils.getRegistrationId(RuntimeEnvironment.getApplication()).isEmpty());

        click(home, R.id.slide_menu_logout_btn);
        awaitPopup();
        popupOk();
        // OK finishes home at once and clears the log-in preferences.
        assertTrue(home.isFinishing());
        assertFalse(prefs().getPrefValue("PREF_KEY_AUTO_LOGIN", true));
        assertEquals("", prefs().getPrefValue("PREF_KEY_USER_EMAIL", ""));

        // Log-out starts home again; building it from that intent plays the restart.
        Intent restart = nextScreen(AdfunActivity.class);
        AdfunActivity again = Robolectric.buildActivity(AdfunActivity.class, restart).setup().get();
        // The log-in button shows that the new home is logged out, and it registers for push
        // again.
        assertEquals(View.VISIBLE, again.findViewById(R.id.slide_menu_login_btn).getVisibility());
        TestSupport.waitFor("push id again", () -> !Utils.getRegistrationId(RuntimeEnvironment.getApplication()).isEmpty());
    }

    @Test
    public void dailyCheckInCreditsRewardAndUpdatesBalance() {
        TestSupport.logIn("alice@example.com");
        AdfunActivity home = home();
        View checkIn = home.findViewById(R.id.slide_menu_btn_check_in);
        // The button is shown only once the server says a check-in is still open today.
        TestSupport.waitFor("check-in offered", () -> checkIn.getVisibility() == View.VISIBLE);
        TestSupport.waitFor("balance", () -> "900".equals(text(home, R.id.title_text_token)));

        checkIn.performClick();
        // The reward popup shows 5 tokens, the button is hidden at once, and the title balance
        // goes 900 + 5 = 905.
        assertEquals("You got 5 tokens", awaitPopup());
        assertEquals(View.GONE, checkIn.getVisibility());
        TestSupport.waitFor("new balance", () -> "905".equals(text(home, R.id.title_text_token)));
        popupOk();
        // toPlainString prints the BigDecimal without an exponent, so it matches "905" as written.
        assertEquals("905", StubServer.store().balance("alice@example.com").toPlainString());
    }

    @Test
    public void memberLinksNeedLogIn() {
        AdfunActivity out = home();
        // Logged out, a member link only shows a toast and starts no screen.
        click(out, R.id.slide_menu_token_gift);
        assertEquals(out.getString(R.string.common_info_login), ShadowToast.getTextOfLatestToast());
        click(out, R.id.slide_menu_login_btn);
        nextScreen(LoginAdfunActivity.class);

        // A new home is built after logIn, because the drawer reads the prefs when it is created.
        TestSupport.logIn("alice@example.com");
        AdfunActivity in = home();
        // nextScreen removes one started intent per call, so each click is checked before the
        // next.
        click(in, R.id.slide_menu_token_history);
        nextScreen(TokenHistoryListActivity.class);
        click(in, R.id.slide_menu_token_gift);
        nextScreen(TokenGiftActivity.class);
        click(in, R.id.slide_menu_account_setting);
        nextScreen(AccountSettingActivity.class);
    }

    @Test
    public void albumPhotoWithoutFileIsLeftAlone() {
        TestSupport.logIn("alice@example.com");
        AdfunActivity home = home();
        // The gallery's media table has no row for the picked item.
        Gallery.sPicked = null;
        Robolectric.buildContentProvider(Gallery.class).create("media");

        Intent album = choosePhotoSource(home, R.id.tv_pro_choice2, Intent.ACTION_PICK);
        shadowOf(home).receiveResult(album, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        // Without a file, no crop is started and nothing is uploaded.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        assertEquals(0, StubServer.store().uploads.size());
    }

    /** The gallery's media table: every item is the one picked file, or none is known. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider instance.
         */
        static String sPicked;

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One DATA column holds the item's file path; the URI, projection and selection are
            // ignored.
            MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            // With no picked path the cursor is empty, which the test without a file relies on.
            if (sPicked != null) {
                rows.addRow(new Object[] {sPicked});
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            // Every item is reported as a PNG, whatever the URI.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
