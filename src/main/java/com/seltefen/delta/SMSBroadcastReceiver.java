package com.seltefen.delta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives the SMS that Google's SMS Retriever hands over after startSmsRetriever(), and passes
 * the verification code in it to every listener. A timeout passes nothing.
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {

	public interface SmsReceiverListener {
		void onReceiveVerifySMS(String code);
	}

	/**
	 * The same listener under the name FindIDConfirmSMSActivity uses.
	 */
	public interface SmsListener extends SmsReceiverListener {
	}

	/**
	 * A run of 4 to 8 digits that is not part of a longer number or word, like 123456 in
	 * "[인증번호 123456]".
	 */
	private static final Pattern CODE_PATTERN = Pattern.compile("(?<![0-9A-Za-z])[0-9]{4,8}(?![0-9A-Za-z])");

	private final ArrayList<SmsReceiverListener> listeners = new ArrayList<SmsReceiverListener>();

	public void addListener(SmsReceiverListener listener) {
		listeners.add(listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;

		Status status = intent.getParcelableExtra(SmsRetriever.EXTRA_STATUS);
		if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) return;

		String message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
		if (message == null) return;

		String code = extractCode(message);
		for (SmsReceiverListener listener : listeners) {
			listener.onReceiveVerifySMS(code);
		}
	}

	/**
	 * The first code-like number in the message. A message without one is taken to be the code
	 * itself.
	 */
	private static String extractCode(String message) {
		Matcher matcher = CODE_PATTERN.matcher(message);
		if (matcher.find()) return matcher.group();
		return message.trim();
	}
}
