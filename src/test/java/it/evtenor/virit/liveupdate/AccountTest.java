/*
 * Tests logging in to a licence against LicenceServer, which setUp starts and hands to
 * UpdateService as its pro update URL, and what a login, its expiry and a logout change across the
 * app. login drives the real form and returns the toast it shows, while logIn writes a login
 * straight into UserLicense and the user preferences with an expiry a given number of days ahead.
 * The checks read the home's button and drawer texts, the account notification, the alarm that
 * arms NetworkMonitorService and the screen each opener starts, which is UpgradeActivity until a
 * licence is logged in.
 */
package it.evtenor.virit.liveupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.evtenor.virit.AppDriver;
import it.evtenor.virit.HomeActivity;
import it.evtenor.virit.R;
import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.data.ViritPreferences;
import it.evtenor.virit.monitor.AppMonitorActivity;
import it.evtenor.virit.monitor.FileMonitorActivity;
import it.evtenor.virit.monitor.SMSMonitorActivity;
import it.evtenor.virit.monitor.WebFilterActivity;
import it.evtenor.virit.monitor.WebFilterService;
import it.evtenor.virit.network.NetworkMonitorActivity;
import it.evtenor.virit.network.NetworkMonitorService;
import it.evtenor.virit.ui.UpgradeActivity;
import it.evtenor.virit.utilities.CryptoUtility;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        // UPDATE_URL_PRO is static, so each test points it at the server LicenceServer.start()
        // returns before any screen sends a login.
        UpdateService.UPDATE_URL_PRO = LicenceServer.start();
    }

    /** Fills in the login form, taps login and returns the message shown. */
    private String login(AccountActivity account, String username, String serial) {
        // Clearing earlier toasts makes the returned text belong to this login, or null if it
        // showed none.
        ShadowToast.reset();
        ((EditText) account.findViewById(R.id.usernameEditText)).setText(username);
        ((EditText) account.findViewById(R.id.serialnumberEditText)).setText(serial);
        account.findViewById(R.id.loginButton).performClick();
        // settle lets the login request finish before its toast is read.
        driver.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Stores a login as AccountActivity does once the server accepts it, expiring in the given days. */
    private void logIn(int days) {
        UserLicense.login(driver.app, "someone", "ABC-123");
        // The expiry is stored encrypted with encryptV3 as a BASIC_ISO_DATE string, yyyyMMdd; a
        // negative days value gives a date already past.
        driver.app.getSharedPreferences(ViritPreferences.SHPREFS_USER, Context.MODE_PRIVATE).edit()
                .putString(ViritPreferences.USER_LICENSE_EXPDATE, CryptoUtility.encryptV3(
                        LocalDate.now().plusDays(days).format(DateTimeFormatter.BASIC_ISO_DATE))).commit();
        driver.settle();
    }

    private String drawerAccountText(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.navigationDrawerAccountLauncherTextView)).getText().toString();
    }

    private String accountNotificationText() {
        // Takes the first notification with the account icon; get() throws if there is none, which
        // fails the test.
        return shadowOf((NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().stream().filter(n -> n.icon == R.drawable.ic_notification_account)
                .findFirst().get().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private boolean networkMonitorArmed() {
        // True while any scheduled alarm's intent targets NetworkMonitorService.
        return shadowOf((AlarmManager) driver.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()
                .stream().anyMatch(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
                        .equals(NetworkMonitorService.class.getName()));
    }

    @Test
    public void loginFromHomeIsRefusedByTheLicenceServerAndStaysFree() throws Exception {
        HomeActivity home = driver.launch(HomeActivity.class);
        home.findViewById(R.id.homeUpgradeButton).performClick();
        driver.open(UpgradeActivity.class).openAccountLogin(null);
        AccountActivity account = driver.open(AccountActivity.class);

        int before = LicenceServer.requests();
        // The refusal shows the same toast as an empty field, so the request count is what proves
        // the server was asked.
        assertEquals(driver.app.getString(R.string.account_login_toast_nofield), login(account, " SomeOne ", "ABC-123"));
        assertEquals(before + 1, LicenceServer.requests());
        // The server receives an MD5 of the username trimmed and lowercased, so " SomeOne "
        // becomes someone; %032x pads the hex to 32 digits because BigInteger drops leading zeros.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest("someone".getBytes(StandardCharsets.UTF_8))));
        assertEquals(md5, LicenceServer.lastLogin().get("nome_utente").toLowerCase());

        // After a refusal nothing is stored, login stays possible and logout stays hidden.
        assertFalse(UserLicense.isLogged(driver.app));
        assertTrue(account.findViewById(R.id.loginButton).isEnabled());
        assertEquals(View.GONE, account.findViewById(R.id.logoutButton).getVisibility());
        // A new home shows the free sign-up text on both the upgrade button and the drawer.
        home = driver.launch(HomeActivity.class);
        String free = driver.app.getString(R.string.account_signup);
        assertEquals(free, ((TextView) home.findViewById(R.id.homeUpgradeButton)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.homeUpgradeButton).getVisibility());
        assertEquals(free, drawerAccountText(home));
    }

    @Test
    public void emptyFieldOrNoNetworkSendsNothing() {
        AccountActivity account = driver.launch(AccountActivity.class);
        int before = LicenceServer.requests();
        String noField = driver.app.getString(R.string.account_login_toast_nofield);
        assertEquals(noField, login(account, "someone", "  "));
        assertEquals(noField, login(account, "", "ABC-123"));

        // With no active network the form stops before sending, so across all three tries the
        // request count never moves.
        shadowOf((ConnectivityManager) account.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(driver.app.getString(R.string.account_login_toast_noconnectivity),
                login(account, "someone", "ABC-123"));
        assertEquals(before, LicenceServer.requests());
        assertFalse(UserLicense.isLogged(driver.app));
    }

    @Test
    public void loggedInAccountShowsExpiryAndLogoutLocksTheModules() {
        logIn(30);
        // A stored login alone is enough to have the network monitor alarm scheduled.
        assertTrue(networkMonitorArmed());
        HomeActivity home = driver.launch(HomeActivity.class);
        assertEquals(driver.app.getString(R.string.account), drawerAccountText(home));
        home.openAccountLogin(null);
        AccountActivity account = driver.open(AccountActivity.class);

        LocalDate expiry = LocalDate.now().plusDays(30);
        assertEquals(View.VISIBLE, account.findViewById(R.id.logoutButton).getVisibility());
        // The expiry shows as year-month-day without zero padding, so month 3 day 5 ends in -3-5.
        assertEquals(expiry.getYear() + "-" + expiry.getMonthValue() + "-" + expiry.getDayOfMonth(),
                ((TextView) account.findViewById(R.id.expirationDateEditView)).getText().toString());

        account.findViewById(R.id.logoutButton).performClick();
        driver.settle();
        assertFalse(UserLicense.isLogged(driver.app));
        assertEquals("", UserLicense.getUsername(driver.app));
        assertEquals("", UserLicense.getSerialNumber(driver.app));
        // Logout stops WebFilterService and cancels the network monitor alarm, and the home's
        // network monitor entry takes the hide color.
        assertEquals(WebFilterService.class.getName(),
                shadowOf(driver.app).getNextStoppedService().getComponent().getClassName());
        assertFalse(networkMonitorArmed());
        assertEquals(View.VISIBLE, account.findViewById(R.id.loginButton).getVisibility());
        assertEquals(driver.app.getString(R.string.account_signup), drawerAccountText(home));
        assertEquals(driver.app.getResources().getColor(R.color.hide), ((TextView) home
                .findViewById(R.id.navigationDrawerNetworkMonitorLauncherTextView)).getCurrentTextColor());
    }

    @Test
    public void homeWarnsBeforeExpiryAndLogsOutOnceExpired() {
        driver.launch(HomeActivity.class);
        logIn(4);
        driver.launch(HomeActivity.class);
        // An expiry set 4 days ahead is announced as 3 days left, and the licence stays logged in.
        assertEquals(driver.app.getString(R.string.account_expiration_message) + " 3 "
                + driver.app.getString(R.string.account_expiration_message_days) + "!", accountNotificationText());
        assertTrue(UserLicense.isLogged(driver.app));

        // An expiry one day past makes the next home launch show the expired message and log out.
        logIn(-1);
        driver.launch(HomeActivity.class);
        assertEquals(driver.app.getString(R.string.account_expired_message), accountNotificationText());
        assertFalse(UserLicense.isLogged(driver.app));
    }

    @Test
    public void openersShowTheUpgradePageUntilLoggedIn() {
        HomeActivity home = driver.launch(HomeActivity.class);
        AppMonitorActivity monitor = driver.launch(AppMonitorActivity.class);
        // The same six openers run twice, first logged out and then logged in; each position in
        // screens pairs with the opener at that position, both account openers leading to
        // AccountActivity.
        List<Runnable> openers = List.of(() -> home.openAccountLogin(null), () -> monitor.openAccountLogin(null),
                () -> monitor.openNetworkMonitor(null), () -> monitor.openFileMonitor(null),
                () -> monitor.openWebFilter(null), () -> monitor.openSMSMonitor(null));
        for (Runnable opener : openers) {
            opener.run();
            // Logged out, every opener leads to UpgradeActivity instead of its screen.
            assertTrue(driver.started(UpgradeActivity.class));
        }

        logIn(30);
        List<Class<?>> screens = List.of(AccountActivity.class, AccountActivity.class, NetworkMonitorActivity.class,
                FileMonitorActivity.class, WebFilterActivity.class, SMSMonitorActivity.class);
        for (int i = 0; i < openers.size(); i++) {
            openers.get(i).run();
            assertTrue(screens.get(i).getSimpleName(), driver.started(screens.get(i)));
        }
    }
}
