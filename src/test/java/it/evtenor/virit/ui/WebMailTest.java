package it.evtenor.virit.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import it.evtenor.virit.AppDriver;
import it.evtenor.virit.EmailSenderService;
import it.evtenor.virit.HomeActivity;
import it.evtenor.virit.HomeTest;
import it.evtenor.virit.R;
import it.evtenor.virit.explorer.ScanBroadcastReceiver;
import it.evtenor.virit.explorer.ScanReportActivity;
import it.evtenor.virit.manager.AppInfoActivity;
import it.evtenor.virit.utilities.CryptoUtility;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.WebMailServer;

@RunWith(RobolectricTestRunner.class)
public class WebMailTest {

    private AppDriver driver;
    /**
     * The installed package file's bytes, read from its sourceDir, which the posted file must
     * equal after V2 decoding.
     */
    private byte[] apk;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        WebMailServer.start();
        WebMailServer.reset();
        // Installs package com.example.fake, labelled Fake, whose contents the scan must flag for
        // the tests below.
        apk = Files.readAllBytes(new File(driver.installApp("com.example.fake", "Fake",
                "EVTSTROJFAK1 payload".getBytes()).applicationInfo.sourceDir).toPath());
    }

    /** The automatic scan finds the app; home's solve button opens the report; an action is picked for it. */
    private void reportAction(int action) {
        HomeTest.home(driver);
        // An explicit broadcast to ScanBroadcastReceiver, the receiver the scan alarm targets,
        // runs the automatic scan without waiting for an alarm.
        driver.app.sendBroadcast(new Intent(driver.app, ScanBroadcastReceiver.class));
        driver.settle();
        // HomeActivity is launched again so its header has the scan's result and offers the solve
        // button.
        driver.launch(HomeActivity.class).findViewById(R.id.homeHeaderSolveButton).performClick();
        ListView threats = driver.open(ScanReportActivity.class).findViewById(R.id.threatsListView);
        // Row 0 is the single threat found. The action is an index into the dialog's items: 1
        // leads to the false-positive mail and 2 to AppInfoActivity.
        shadowOf(threats).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    /**
     * Fills in the sender and calls sendEmail as the send button would. It returns the same
     * activity, so a test can retry on it.
     */
    private WebMailActivity send(WebMailActivity mail, String sender) {
        ((EditText) mail.findViewById(R.id.senderEditText)).setText(sender);
        mail.sendEmail(null);
        driver.settle();
        return mail;
    }

    /** The single post the form received: its subject, and the V2-coded apk as its first file. */
    private WebMailServer.Post post(String subject) {
        assertEquals(1, WebMailServer.received().size());
        WebMailServer.Post post = WebMailServer.received().get(0);
        assertEquals(subject, post.field("oggetto"));
        assertTrue(post.field("descrizione").contains("com.example.fake"));
        // The bytes are cloned because decryptV2 works in place, which leaves the server's copy
        // unchanged.
        byte[] file = post.files().get(0).data.clone();
        CryptoUtility.decryptV2(file);
        assertArrayEquals(apk, file);
        return post;
    }

    @Test
    public void falsePositiveFromTheScanReportIsPostedWithTheApp() {
        reportAction(1);
        WebMailActivity mail = send(driver.open(WebMailActivity.class), "user@mail.example");
        // With a sender it accepts, the form closes itself after sending.
        assertTrue(mail.isFinishing());
        WebMailServer.Post post = post(WebMailActivity.WEBMAIL_SUBJECT_FALSE_POSITIVE);
        assertEquals("user@mail.example", post.field("mittente"));
        assertEquals(2, post.files().size()); // the app and the event log
        // The second file is the event log as text, which includes the scan module's name.
        assertTrue(post.files().get(1).text().contains(driver.app.getString(R.string.viritexp)));
        assertEquals(driver.app.getString(R.string.viritexp_log_toast_falsepositive), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void suspiciousAppFromAppInfoNeedsAValidSender() {
        reportAction(2);
        driver.open(AppInfoActivity.class).sendSuspiciousApp(null);
        // "user@mail" is refused with the no-sender toast: the form stays open and no
        // EmailSenderService is started.
        WebMailActivity mail = send(driver.open(WebMailActivity.class), "user@mail");
        assertEquals(driver.app.getString(R.string.webmail_toast_nosender), ShadowToast.getTextOfLatestToast());
        assertFalse(mail.isFinishing());
        assertTrue(driver.startedServices.stream().noneMatch(i -> i.getComponent().getClassName()
                .equals(EmailSenderService.class.getName())));

        send(mail, "user@mail.example");
        post(WebMailActivity.WEBMAIL_SUBJECT_SUSPICIOUS_APP);
        assertEquals(driver.app.getString(R.string.webmail_toast_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutNetworkEachMailWaitsForItsOwnAlarm() throws Exception {
        reportAction(1);
        ConnectivityManager cm = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be restored before the alarms fire.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        WebMailActivity mail = send(driver.open(WebMailActivity.class), "user@mail.example");
        assertEquals(driver.app.getString(R.string.webmail_toast_error_noconnectivity), ShadowToast.getTextOfLatestToast());
        // A second form is launched with the first one's intent, so it reports the same app from
        // another sender; nothing reaches the server while offline.
        send(driver.launch(WebMailActivity.class, mail.getIntent()), "other@mail.example");
        assertTrue(WebMailServer.received().isEmpty());

        shadowOf(cm).setActiveNetworkInfo(network);
        // fireAlarms returns 2, one alarm per held mail, and the posts arrive in the order the
        // mails were sent.
        assertEquals(2, driver.fireAlarms(EmailSenderService.class));
        assertEquals(2, WebMailServer.received().size());
        assertEquals("other@mail.example", WebMailServer.received().get(1).field("mittente"));
    }

    @Test
    public void aDroppedConnectionLeavesTheMailToItsAlarm() throws Exception {
        reportAction(1);
        // hangUp makes the server drop the connection while it is set; it is cleared right after
        // the send so that the alarm's retry gets through.
        WebMailServer.hangUp = true;
        send(driver.open(WebMailActivity.class), "user@mail.example");
        WebMailServer.hangUp = false;
        assertEquals(1, driver.fireAlarms(EmailSenderService.class));
        // A mail resent by its alarm has "[AUTO] " before its subject.
        post("[AUTO] " + WebMailActivity.WEBMAIL_SUBJECT_FALSE_POSITIVE);
    }
}
