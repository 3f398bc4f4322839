/*
 * Reads the address, subject and body of one email from string resources, passes them to
 * IntentHelper.sendEmail, and logs an "Email" analytics event with the address and subject.
 */
package uk.dralarix.donmoen;

import android.content.Context;
import android.content.res.Resources;

public class Email32188 {

    public void runIntent(Context context) {
        final Resources resources = context.getApplicationContext().getResources();
        String emailAddress = resources.getString(R.string.Email32188_address);
        String subject = resources.getString(R.string.Email32188_subject);

        IntentHelper.sendEmail(context, emailAddress, subject, resources.getString(R.string.Email32188_text));

        Analytics.logEvent("Email", emailAddress, subject);
    }

}
