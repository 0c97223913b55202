package it.evtenor.virit.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Hands each incoming SMS (sender and body) to the SMS Monitor while it is enabled.
 */
public class SMSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (SMSMonitor.isEnabled(context)) {
			for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
				SMSMonitor.scan(context, message.getOriginatingAddress(), message.getMessageBody());
			}
		}
	}
}
