package it.evtenor.virit.liveupdate;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import it.evtenor.virit.R;
import it.evtenor.virit.ui.ViritNotification;

/**
 * Represents the Account notification.
 */
public class AccountNotification extends ViritNotification {
  private static final String TAG = "";

  private static final int ACCOUNT_NOTIFICATION_ID = 80010111;

  /**
   * Account notification constructor.
   * @param cs The context.
   * @param daysLeft The number of days to the subscription expiration.
   */
  public AccountNotification(Context cs, short daysLeft) {
    super(
        cs,
        ACCOUNT_NOTIFICATION_ID,
        cs.getString(R.string.viritmon_notification_title),
        generateMessage(cs, daysLeft),
        R.drawable.ic_notification_account,
        PendingIntent.getActivity(
          cs,
          0,
          new Intent(cs.getApplicationContext(), AccountActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
          0));
  }

  /**
   * @see ViritNotification#generate()
   */
  @Override
  protected void generate() {
    super.generate();

    // Sets the notification flags (automatic cancel on user tap)
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
  }

  /**
   * Generates a form-customized message for the notification text.
   * @param cs The context.
   * @param daysLeft The number of days to the subscription expiration.
   * @return The generated message.
   */
  private static String generateMessage(Context cs, short daysLeft) {
    switch (daysLeft) {
      case -1:
        return cs.getString(R.string.account_expired_message);
      case 1:
        return cs.getString(R.string.account_expiration_message) + " " + cs.getString(R.string.account_expiration_message_tomorrow) + "!";
      case 0:
        return cs.getString(R.string.account_expiration_message) + " " + cs.getString(R.string.account_expiration_message_today) + "!";
      default:
        return cs.getString(R.string.account_expiration_message) + " " + daysLeft + " " + cs.getString(R.string.account_expiration_message_days) + "!";
    }
  }
}
