/*
 * Robolectric tests drive the Main activity through its launcher intent, its scan button, its link
 * and onActivityResult, then check views, dialogs, started intents, toasts and log entries. Scan
 * payloads come from payload, which reads Main's private static xorKey by reflection and encrypts
 * a 48-character record in the layout the card uses. Each test builds its own activity with open.
 * scanResult feeds a RESULT_OK scan intent into that activity and returns the message view, which
 * must be visible after every result, good or bad.
 */
package com.seltarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private static final String SCAN = "com.google.zxing.client.android.SCAN";

    private static Main open() {
        // Resolving the launcher intent, rather than naming Main directly, checks that the
        // manifest makes Main the launch activity. setup then runs it through create, start,
        // resume and becoming visible.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.seltarex");
        assertEquals(Main.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(Main.class, launch).setup().get();
    }

    private static TextView scanResult(Main main, int requestCode, String contents) {
        // The contents go in the SCAN_RESULT extra, which the scanner integration reads. A test
        // can pass any requestCode, including one that is not the scanner's.
        main.onActivityResult(requestCode, Activity.RESULT_OK, new Intent(SCAN).putExtra("SCAN_RESULT", contents));
        TextView message = main.findViewById(R.id.ScanMsg);
        assertEquals(View.VISIBLE, message.getVisibility());
        return message;
    }

    /** A payload in the card's format: salt length, then Base64 of salt, data length, password, IV, data. */
    private static String payload(String plain) throws Exception {
        // Reading Main's own key keeps the payload in step with its decryption. get(null) only
        // works because the field is static.
        Field field = Main.class.getDeclaredField("xorKey");
        field.setAccessible(true);
        char[] xorKey = (char[]) field.get(null);
        byte[] salt = "s4ltS".getBytes(StandardCharsets.US_ASCII);
        String password = "pass1234";
        byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        char[] keyChars = new char[password.length()];
        // Each password character is XORed with the key character at the same index, so xorKey
        // must hold at least eight characters.
        for (int i = 0; i < keyChars.length; i++) keyChars[i] = (char) (password.charAt(i) ^ xorKey[i]);
        // PBKDF2 with 65536 iterations and a 128-bit length gives a 16-byte key, so the cipher
        // runs as AES-128.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(keyChars, salt, 65536, 128)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // NoPadding accepts only whole 16-byte blocks. The record is therefore right-padded with
        // spaces to 48 characters, which makes three blocks. A longer record whose length is not a
        // multiple of 16 would make doFinal throw.
        byte[] data = cipher.doFinal(String.format("%-48s", plain).getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(salt);
        // The data length is written as decimal digits directly before the password: 48 followed
        // by pass1234 gives "48pass1234".
        all.write((data.length + password).getBytes(StandardCharsets.US_ASCII));
        all.write(iv);
        all.write(data);
        // The salt length, here 5, is written as plain digits in front of the Base64 text, so
        // every payload starts with "5".
        return salt.length + Base64.getEncoder().encodeToString(all.toByteArray());
    }

    @Test
    public void launcherOpensMainWithButtonHiddenMessageLinkAndIcon() {
        Main main = open();
        assertEquals(View.VISIBLE, main.findViewById(R.id.qrScanButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ScanMsg).getVisibility());
        TextView link = main.findViewById(R.id.txtPrivProg);
        assertEquals("POSTAL ID Privilege Program", link.getText().toString().trim());
        ActionBar bar = main.getSupportActionBar();
        assertTrue(bar.isShowing());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_HOME) != 0);
        Toolbar toolbar = main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // The logo is checked by the resource it was created from, which must be the launcher
        // icon.
        assertEquals(R.drawable.ic_launcher, shadowOf(toolbar.getLogo()).getCreatedFromResId());
    }

    @Test
    public void linkOpensPrivilegeProgramPage() {
        Main main = open();
        TextView link = main.findViewById(R.id.txtPrivProg);
        Spanned text = (Spanned) link.getText();
        // Calling onClick on the first URLSpan fires the same ACTION_VIEW intent that a tap on the
        // link would.
        text.getSpans(0, text.length(), URLSpan.class)[0].onClick(link);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://www.idcard-portal.example/privilege-program.html"), started.getData());
    }

    @Test
    public void scanButtonStartsScannerForResultOrOffersInstall() {
        Main main = open();
        main.findViewById(R.id.qrScanButton).performClick();
        // When no activity answers the scan action, the click opens an install dialog and starts
        // nothing.
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(install);
        assertTrue(install.isShowing());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter(SCAN);
        // An implicit intent only resolves to an activity whose filter carries the DEFAULT
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(scanner, filter);
        main = open();
        main.findViewById(R.id.qrScanButton).performClick();
        IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SCAN, scan.intent.getAction());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
    }

    @Test
    public void scannedPayloadShowsEveryDetailLeftAligned() throws Exception {
        Main main = open();
        // The record holds a reference number, a birth date, an expiry date and a name. The name
        // ends in a hyphen and a gender letter, here M.
        TextView message = scanResult(main, IntentIntegrator.REQUEST_CODE, payload("1234567890AB 19800115 20301231 JUAN-M"));
        String text = message.getText().toString();
        assertTrue(text, text.contains("Postal Reference No. : 1234567890AB\n"));
        assertTrue(text, text.contains(": 1980-01-15\n"));
        assertTrue(text, text.contains("Card Expiry Date : 2030-12-31\n"));
        assertTrue(text, text.contains("Name           :  JUAN\n"));
        assertTrue(text, text.contains("Gender         : Male\n"));

        text = scanResult(main, IntentIntegrator.REQUEST_CODE,
                payload("ABC987654321 19751102 20291130 JUAN DELA-CRUZ-F")).getText().toString();
        assertTrue(text, text.contains("Postal Reference No. : ABC987654321\n"));
        assertTrue(text, text.contains(": 1975-11-02\n"));
        assertTrue(text, text.contains("Card Expiry Date : 2029-11-30\n"));
        assertTrue(text, text.contains("Name           :  JUAN DELA-CRUZ\n"));
        assertTrue(text, text.contains("Gender         : Female\n"));
    }

    @Test
    public void unreadableOrMissingScanShowsHotlineCentredUntilAGoodScan() throws Exception {
        Main main = open();
        // A name without a gender suffix is rejected: the message shows hotline text, centred, and
        // no toast appears.
        TextView message = scanResult(main, IntentIntegrator.REQUEST_CODE, payload("1234567890AB 19800115 20301231 JUAN"));
        assertTrue(message.getText().toString().contains("POSTAL ID Hotline"));
        assertEquals(Gravity.CENTER_HORIZONTAL, message.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertNull(ShadowToast.getTextOfLatestToast());

        // 15 data bytes cannot be decrypted: the log names the cipher's error, not a null payload
        scanResult(main, IntentIntegrator.REQUEST_CODE, "5" + Base64.getEncoder().encodeToString(
                "s4ltS15pass12340123456789abcdef0123456789abcde".getBytes(StandardCharsets.US_ASCII)));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Main");
        // This assumes the last two entries under the "Main" tag come from this scan. The first of
        // them carries the IllegalBlockSize prefix, and stripping that prefix leaves the cause,
        // which the last entry must repeat after its own prefix.
        String cause = logs.get(logs.size() - 2).msg.replace("IllegalBlockSize Exception: ", "");
        assertEquals("On Activity Exception: " + cause, logs.get(logs.size() - 1).msg);

        // Request code 1 is not the scanner's, so a valid payload is still ignored and a toast
        // reports that no data arrived.
        message = scanResult(main, 1, payload("1234567890AB 19800115 20301231 JUAN-M"));
        assertTrue(message.getText().toString().contains("POSTAL ID Hotline"));
        assertEquals("No scan data received!", ShadowToast.getTextOfLatestToast());

        message = scanResult(main, IntentIntegrator.REQUEST_CODE, payload("1234567890AB 19800115 20301231 JUAN-M"));
        // A good scan after bad ones switches the gravity back to left. Gravity is therefore set
        // again on every result rather than carried over from the previous one.
        assertEquals(Gravity.LEFT, message.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }
}
