/*
 * Drives the profile part of the app through AndroidHost: the Me screen with a stored profile, the
 * editor saving each field and a picked photo and then removing it, and the registration flags set
 * by answers from StubServer. Each test stores its settings before launching, so the app reads
 * them on start. The photo test spans two launches, which shows that the saved values come back
 * from storage and not from static fields.
 */
package com.zallerex.heatapp;

import static com.zallerex.heatapp.PacksTest.icon;
import static com.zallerex.heatapp.PacksTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.zallerex.heatapp.host.AndroidHost;
import com.zallerex.heatapp.host.StubServer;
import com.zallerex.heatappbasic.R;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Skips the first-start pairing screen, waits 1500 ms to get past the one-second splash, then
     * taps bar button 4, bottom right, which must lead to MeActivity.
     */
    private static AndroidHost startWithMe() {
        TestApp.stored().putBoolean("m_first_start", false).putBoolean("m_show_me_menu", true).commit();
        AndroidHost host = AndroidHost.launch();
        host.run(1500);
        host.tapBar(4);
        assertSame(MeActivity.class, host.front().getClass());
        return host;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void meShowsTheStoredProfileTheVersionAndTheGenderIcon() {
        TestApp.stored().putString("m_person_name", "Max").putString("m_postal_code", "4020")
                .putString("m_person_mail", "max@example.org").putInt("m_person_man_woman", 0).commit();
        Activity me = startWithMe().front();
        assertEquals("Max", text(me, R.id.TextView_Name));
        // The stored postal code appears in TextView_Age; no country is stored, yet Austria is
        // expected.
        assertEquals("4020", text(me, R.id.TextView_Age));
        assertEquals("Austria", text(me, R.id.TextView_Country));
        assertEquals("max@example.org", text(me, R.id.TextView_Mail));
        assertEquals("App version 3.1l", text(me, R.id.app_version_text));
        // Gender 0 with no saved photo gives the man icon; gender 1 later gives the woman icon.
        assertEquals(R.drawable.icon_bar_man, icon(me, R.id.imageView_Photo));
    }

    @Test
    public void editorSavesTheFieldsTheCountryPairAndThePhotoAndRemovesIt() throws Exception {
        AndroidHost host = startWithMe();
        host.click(R.id.Button_Edit);
        Activity editor = host.front();
        assertSame(SettingsActivity.class, editor.getClass());
        // With no profile stored, the editor starts from the text Your name and spinner position
        // 12.
        assertEquals("Your name", ((EditText) editor.findViewById(R.id.editText_Name)).getText().toString());
        assertEquals(12, ((Spinner) editor.findViewById(R.id.spinner_Country)).getSelectedItemPosition());

        type(editor, R.id.editText_Name, "Anna Berger");
        type(editor, R.id.editText_PostalCode, "80331");
        type(editor, R.id.editText_Mail, "anna@example.org");
        ((Spinner) editor.findViewById(R.id.spinner_Country)).setSelection(7);
        ((RadioGroup) editor.findViewById(R.id.radioGroup_Gender)).check(R.id.radioButton_Woman);
        // The photo button sends ACTION_GET_CONTENT with no component, so the host only keeps it
        // in outside. The test plays the picker itself: it serves a PNG from the stub.dir folder
        // for a content URI and hands it back with request code 1.
        host.click(R.id.button_Photo_Pick);
        assertEquals(Intent.ACTION_GET_CONTENT, host.outside.get(host.outside.size() - 1).getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(editor.getContentResolver()).registerInputStream(picked,
                new FileInputStream(new File(System.getProperty("stub.dir"), "images/lenzheatappbasic_product_1.png")));
        shadowOf(editor).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
        host.click(R.id.button_Settings_Save);

        Activity me = host.front();
        assertSame(MeActivity.class, me.getClass());
        assertEquals("Anna Berger", text(me, R.id.TextView_Name));
        // Spinner position 7 is shown as Germany and saved as country number 7; the woman button
        // is saved as gender 1.
        assertEquals("Germany", text(me, R.id.TextView_Country));
        assertEquals(7, SettingsActivity.personCountryNum);
        assertEquals(1, SettingsActivity.personGender);
        File photo = new File(Environment.getExternalStorageDirectory(), "lenz_heat_app.png");
        assertTrue(photo.exists());
        // assertSame proves that the Me screen shows the very Bitmap object that the editor holds.
        assertSame(SettingsActivity.appImage, ((BitmapDrawable) ((ImageView) me.findViewById(R.id.imageView_Photo)).getDrawable()).getBitmap());

        host = host.restart();                                   // all of it is stored
        host.run(1500);
        host.tapBar(4);
        assertEquals("80331", text(host.front(), R.id.TextView_Age));
        assertEquals("anna@example.org", text(host.front(), R.id.TextView_Mail));
        // A restart sets SettingsActivity.appImage to null, so a non-null value here means the
        // photo was read back from the saved file.
        assertTrue(SettingsActivity.appImage != null);

        // Removing the photo deletes the file, and the Me screen falls back to the gender icon,
        // now the woman one.
        host.click(R.id.Button_Edit);
        host.click(R.id.button_Photo_Remove);
        host.click(R.id.button_Settings_Save);
        assertFalse(photo.exists());
        assertEquals(R.drawable.icon_bar_woman, icon(host.front(), R.id.imageView_Photo));
    }

    /**
     * Stores a mail and the registration flag, then launches past the splash; the tests rely on
     * this launch sending that mail to the server.
     */
    private static AndroidHost startRegistering(String mail, boolean registrationOk) {
        TestApp.stored().putBoolean("m_first_start", false).putString("m_person_mail", mail)
                .putBoolean("m_registration_ok", registrationOk).commit();
        AndroidHost host = AndroidHost.launch();
        host.run(1500);
        return host;
    }

    @Test
    public void registrationAnswersSetTheFlagsFromSentToConfirmed() throws Exception {
        // The stub server must run before the launch, so that the app's request reaches it.
        StubServer.start();
        AndroidHost host = startRegistering("lena@example.org", false);
        // await keeps the main looper running while the answer arrives on another thread, and
        // fails after 15 s.
        host.await(() -> SettingsActivity.registrationOk);       // confirmation sent
        assertFalse(SettingsActivity.emailRegistrationOk);

        host = startRegistering("lena@example.org", false);      // again, not confirmed yet
        host.await(() -> SettingsActivity.registrationOk);
        assertFalse(SettingsActivity.emailRegistrationOk);

        // Opening the link confirms the mail on the stub server, so only the third launch gets a
        // confirmed answer, which also stores m_email_registration_ok3.
        new URL(StubServer.confirmationLink("lena@example.org")).openStream().close();
        host = startRegistering("lena@example.org", false);      // confirmed: registered
        host.await(() -> SettingsActivity.emailRegistrationOk);
        assertTrue(SettingsActivity.registrationOk);
        assertTrue(MainActivity.instance.getSharedPreferences("hmi_master_settings", 0).getBoolean("m_email_registration_ok3", false));

        TestApp.stored().putBoolean("m_email_registration_ok3", false).commit();
        host = startRegistering("no mail address", false);       // an error answer changes no flag
        // An error answer changes no flag, so there is nothing to await; a real sleep gives the
        // request time, then run processes the answer.
        Thread.sleep(1500);
        host.run(500);
        assertFalse(SettingsActivity.registrationOk);
        assertFalse(SettingsActivity.emailRegistrationOk);
    }
}
