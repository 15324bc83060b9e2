/*
 * Keeps the app's settings in public static fields that other classes read and write directly, and
 * persists them in the "hmi_master_settings" preferences reached through MainActivity.instance.
 * loadSettings fills the statics from the stored keys, with defaults, and saveSettings writes the
 * same keys back, retrying after a failed commit. As a screen it edits the profile: onCreate
 * copies the statics into the form, a picked or removed photo is held only in the pending photo
 * field, and the save button writes the form back to the statics, persists them, writes or deletes
 * the image file on external storage and closes the screen.
 */
package com.zallerex.heatapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.zallerex.heatappbasic.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SettingsActivity extends Activity
{
    private static final String TAG = SettingsActivity.class.getSimpleName();

    // ***** general settings *****

    public static boolean firstStart = true;
    /**
     * Each static here has a matching key in loadSettings and saveSettings; a new setting needs
     * both entries with the same key string.
     */
    public static boolean emailRegistrationOk = false;
    public static boolean registrationAppOk = false;
    /**
     * Read by the bottom bar to choose between its images with and without the extra menu.
     */
    public static boolean showMeMenu = false;
    /**
     * Placeholder value, also used as the default when no token is stored.
     */
    public static String emailRegistrationToken = "________-____-____-____-____________";
    public static boolean hunterMode = false;
    public static boolean registration = true;
    public static boolean registrationOk = false;
    /**
     * Declared true, but loadSettings uses false when the key is missing, so a load with no stored
     * key changes it.
     */
    public static boolean showVideoOk = true;
    public static String personName = "";
    public static String postalCode;
    /**
     * 0 for man and 1 for woman, as written by saveProfile; the bottom bar reloads its image when
     * this changes.
     */
    public static int personGender = 0;
    /**
     * Position in the country spinner, kept alongside the displayed country text in personCountry.
     */
    public static int personCountryNum = 12;
    public static String personCountry = "Austria";
    public static String personMail = "";
    public static String personComment = "";
    /**
     * In-memory copy of the profile image, which is read from and written to a PNG file on
     * external storage.
     */
    public static Bitmap appImage = null;

    // ****** settings for the accumulators *****

    public static String[] accuDevNames = new String[4];
    /**
     * Four slots each, indexed 0 to 3; the loops in loadSettings and saveSettings append the index
     * to each key.
     */
    public static String[] accuDevNamesOld = new String[4];
    public static String[] accuDevAddrs = new String[4];
    public static String[] accuDevFirmwareVersions = new String[4];
    /**
     * -1 after a load for any slot with no stored time.
     */
    public static long[] accuDevLastRead = new long[4];

    /**
     * These hold 0 until loadSettings runs; a load with no stored key gives 1.
     */
    public static int stufeOut = 0;
    public static int stufeOutJacket = 0;
    public static int stufeOutFoot = 0;

    // ***** LEDs *****

    public static int opMode = 0;

    public static int owIntervallMode = 0;
    public static int owHeatTimeOff = 0;
    public static int owHeatTimeOn = 0;

    public static int owDimmR = 100;
    public static int owDimmG = 100;
    public static int owDimmB = 100;
    public static int owStufeOw= 0;
    public static int owStufeObenToggle = 2;
    public static int owStufeUntenToggle = 2;
    public static int owLed = 1;

    /**
     * Runs the delayed retry of saveSettings on the thread that created this activity.
     */
    private Handler handler = new Handler();

    /**
     * Request code that ties onActivityResult to the photo picker.
     */
    private static final int PICK_PHOTO = 1;
    /**
     * Pending photo choice; it reaches appImage only when the profile is saved.
     */
    private Bitmap photo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);

        // The editing screen of the profile: the fields start from the static values.
        ((EditText) findViewById(R.id.editText_Name)).setText(personName);
        ((EditText) findViewById(R.id.editText_PostalCode)).setText(postalCode);
        ((EditText) findViewById(R.id.editText_Mail)).setText(personMail);
        ((Spinner) findViewById(R.id.spinner_Country)).setSelection(personCountryNum);
        ((RadioGroup) findViewById(R.id.radioGroup_Gender)).check(personGender == 0 ? R.id.radioButton_Man : R.id.radioButton_Woman);
        // Starts from the current image, so saving without touching the photo keeps it.
        photo = appImage;
        ((ImageView) findViewById(R.id.imageView_Settings_Photo)).setImageBitmap(photo);

        findViewById(R.id.button_Photo_Pick).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Opens any app that returns an image; the result arrives in onActivityResult.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
            }
        });
        findViewById(R.id.button_Photo_Remove).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Only clears the pending choice; the stored image file is deleted on save.
                photo = null;
                ((ImageView) findViewById(R.id.imageView_Settings_Photo)).setImageBitmap(null);
            }
        });
        findViewById(R.id.button_Settings_Save).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                saveProfile();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, cancelled picks and results with no content URI.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        // Try-with-resources closes the content stream even when decoding throws.
        try (InputStream in = getContentResolver().openInputStream(data.getData()))
        {
            Bitmap picked = BitmapFactory.decodeStream(in);
            // decodeStream returns null for data it cannot decode; the previous choice then stays.
            if (picked != null)
            {
                photo = picked;
                ((ImageView) findViewById(R.id.imageView_Settings_Photo)).setImageBitmap(photo);
            }
        }
        catch (Exception e)
        {
            // A failed read only logs; the pending photo and the preview are unchanged.
            Log.e(TAG, "Could not read the picked photo.", e);
        }
    }

    /**
     * The statics are set from the form before saveSettings writes them, and finish runs last,
     * after the image file is handled.
     */
    private void saveProfile()
    {
        personName = ((EditText) findViewById(R.id.editText_Name)).getText().toString();
        postalCode = ((EditText) findViewById(R.id.editText_PostalCode)).getText().toString();
        personMail = ((EditText) findViewById(R.id.editText_Mail)).getText().toString();
        Spinner country = findViewById(R.id.spinner_Country);
        personCountryNum = country.getSelectedItemPosition();
        // The spinner's displayed item text, stored with its index.
        personCountry = String.valueOf(country.getSelectedItem());
        // Any checked button other than the woman button, including none, maps to 0.
        personGender = ((RadioGroup) findViewById(R.id.radioGroup_Gender)).getCheckedRadioButtonId() == R.id.radioButton_Woman ? 1 : 0;
        // If MainActivity.instance is null, saveSettings returns without writing, and the new
        // values live only in memory.
        saveSettings();

        // A pending photo is written to the file even if unchanged; no pending photo but a stored
        // one deletes the file; with neither, nothing happens.
        if (photo != null)
        {
            appImage = photo;
            saveImage();
        }
        else if (appImage != null)
        {
            appImage = null;
            deleteImage();
        }
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registers this screen as the current one while it is in front; onPause clears it.
        MainActivity.setCurrentActivity(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MainActivity.setCurrentActivity(null);
    }

    /**
     * Needs MainActivity.instance for the preferences and the default name and postal code
     * strings; without it, logs and leaves every static as it is.
     */
    public void loadSettings()
    {
        if(MainActivity.instance == null)
        {
            Log.e(TAG, "MainActivity is null!");
            return;
        }

        SharedPreferences settings = MainActivity.instance.getSharedPreferences("hmi_master_settings", MODE_PRIVATE);

        emailRegistrationOk = settings.getBoolean("m_email_registration_ok3", false);
        registrationAppOk = settings.getBoolean("m_registration_app_ok", false);
        showMeMenu = settings.getBoolean("m_show_me_menu", false);
        emailRegistrationToken = settings.getString("m_email_registration_token", "________-____-____-____-____________");
        firstStart = settings.getBoolean("m_first_start", true);
        hunterMode = settings.getBoolean("m_hunter_mode", false);
        registration = settings.getBoolean("m_registration", true);
        registrationOk = settings.getBoolean("m_registration_ok", false);
        showVideoOk = settings.getBoolean("m_show_video_ok", false);
        personName = settings.getString("m_person_name", MainActivity.instance.getString(R.string.sample_name));
        postalCode = settings.getString("m_postal_code", MainActivity.instance.getString(R.string.sample_postal_code));
        personGender = settings.getInt("m_person_man_woman", 0);
        personCountryNum = settings.getInt("m_person_country_num", 12);
        personCountry = settings.getString("m_person_country_str", "Austria");
        personMail = settings.getString("m_person_mail", "");
        personComment = settings.getString("m_person_comment", "Das ist ein Kommentar");

        for(int i=0; i<4; i++)
        {
            accuDevNames[i] = settings.getString("m_accu_dev_name_" + i, "");
            // Keys must match saveSettings exactly; this one has no underscore before the index,
            // so slot 2 reads "m_accu_dev_name_old2".
            accuDevNamesOld[i] = settings.getString("m_accu_dev_name_old" + i, "");
            accuDevAddrs[i] = settings.getString("m_accu_dev_addr_" + i, "");
            accuDevFirmwareVersions[i] = settings.getString("m_accu_dev_firmware_version_" + i, "");
            accuDevLastRead[i] = settings.getLong("m_accu_dev_last_read_" + i, -1);
        }

        stufeOut = settings.getInt("m_stufe_out", 1);
        stufeOutJacket = settings.getInt("m_stufe_out_jacke", 1);
        stufeOutFoot = settings.getInt("m_stufe_out_fuss", 1);

        opMode = settings.getInt("m_op_mode", 1);

        owIntervallMode = settings.getInt("m_ow_Intervall_Mode", 0);
        owHeatTimeOff = settings.getInt("m_ow_HeatTime_Off", 0);
        owHeatTimeOn = settings.getInt("m_ow_HeatTime_On", 0);
        owDimmR = settings.getInt("m_ow_Dimm_R", 100);
        owDimmG = settings.getInt("m_ow_Dimm_G", 100);
        owDimmB = settings.getInt("m_ow_Dimm_B", 100);
        owStufeOw = settings.getInt("m_ow_Stufe_ow", 1);
        owStufeObenToggle = settings.getInt("m_ow_Stufe_oben_toggle", 2);
        owStufeUntenToggle = settings.getInt("m_ow_Stufe_unten_toggle", 2);
        owLed = settings.getInt("m_ow_LED", 1);

        // Same file path as in saveImage and deleteImage.
        String appImagePath = Environment.getExternalStorageDirectory().toString();
        File file = new File(appImagePath, "lenz_heat_app.png");

        // Only a present, readable file replaces appImage; otherwise appImage keeps its earlier
        // value.
        if(file.exists() && file.canRead())
            appImage = BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Writes every static under the keys loadSettings reads. commit writes synchronously; each
     * retry posted below reads the statics again when it runs, so values changed in between are
     * saved too, and retries repeat until a commit succeeds.
     */
    public void saveSettings()
    {
        if(MainActivity.instance == null)
        {
            Log.w(TAG, "Main activity not active, can't save settings!");
            return;
        }

        SharedPreferences settings = MainActivity.instance.getSharedPreferences("hmi_master_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("m_email_registration_ok3", emailRegistrationOk);
        editor.putBoolean("m_registration_app_ok", registrationAppOk);
        editor.putBoolean("m_show_me_menu", showMeMenu);
        editor.putString("m_email_registration_token", emailRegistrationToken);
        editor.putBoolean("m_first_start", firstStart);
        editor.putBoolean("m_hunter_mode", hunterMode);
        editor.putBoolean("m_registration", registration);
        editor.putBoolean("m_registration_ok", registrationOk);
        editor.putBoolean("m_show_video_ok", showVideoOk);
        editor.putString("m_person_name", personName);
        editor.putString("m_postal_code", postalCode);
        editor.putInt("m_person_man_woman", personGender);
        editor.putInt("m_person_country_num", personCountryNum);
        editor.putString("m_person_country_str", personCountry);
        editor.putString("m_person_mail", personMail);
        editor.putString("m_person_comment", personComment);

        for(int i=0; i<4; i++)
        {
            editor.putString("m_accu_dev_name_" + i, accuDevNames[i]);
            editor.putString("m_accu_dev_name_old" + i, accuDevNamesOld[i]);
            editor.putString("m_accu_dev_addr_" + i, accuDevAddrs[i]);
            editor.putString("m_accu_dev_firmware_version_" + i, accuDevFirmwareVersions[i]);
            editor.putLong("m_accu_dev_last_read_" + i, accuDevLastRead[i]);
        }

        editor.putInt("m_stufe_out", stufeOut);
        editor.putInt("m_stufe_out_jacke", stufeOutJacket);
        editor.putInt("m_stufe_out_fuss", stufeOutFoot);

        editor.putInt("m_op_mode", opMode);

        editor.putInt("m_ow_Intervall_Mode", owIntervallMode);
        editor.putInt("m_ow_HeatTime_Off", owHeatTimeOff);
        editor.putInt("m_ow_HeatTime_On", owHeatTimeOn);
        editor.putInt("m_ow_Dimm_R", owDimmR);
        editor.putInt("m_ow_Dimm_G", owDimmG);
        editor.putInt("m_ow_Dimm_B", owDimmB);
        editor.putInt("m_ow_Stufe_ow", owStufeOw);
        editor.putInt("m_ow_Stufe_oben_toggle", owStufeObenToggle);
        editor.putInt("m_ow_Stufe_unten_toggle", owStufeUntenToggle);
        editor.putInt("m_ow_LED", owLed);
        if(!editor.commit()) // If not successful, try again in one second.
        {
            Log.w(TAG, "Could not commit settings. Trying again...");
            handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    saveSettings();
                }
            }, 1000);
        }
    }

    /**
     * Does nothing when appImage is null; otherwise overwrites the file.
     */
    public void saveImage()
    {
        if(appImage != null)
        {
            String appImagePath = Environment.getExternalStorageDirectory().toString();
            File file = new File(appImagePath, "lenz_heat_app.png");

            try (OutputStream out = new FileOutputStream(file))
            {
                // PNG is lossless, so the quality argument of 100 does not change the output.
                appImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            }
            catch(Exception e)
            {
                // Failures are only logged and not retried; appImage still holds the image in
                // memory.
                Log.e(TAG, "Error saving image.", e);
            }
        }
    }

    public void deleteImage()
    {
        String appImagePath = Environment.getExternalStorageDirectory().toString();
        File file = new File(appImagePath, "lenz_heat_app.png");

        // delete also returns false when the file is absent, so that case is logged too.
        if(!file.delete())
            Log.e(TAG, "File " + file.getAbsolutePath() + " could not be deleted.");
    }
}
