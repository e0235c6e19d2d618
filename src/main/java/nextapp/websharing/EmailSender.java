/*
 * Composes a plain-text email containing the sharing link and starts an ACTION_SEND activity with
 * it. Each non-null password produces its own link. With both passwords the body holds two labeled
 * links; otherwise it holds one generic prompt and a single link.
 */
package nextapp.websharing;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

public class EmailSender {
    
    /**
     * A null password means that role is not shared. With both passwords null, the bare url is
     * sent.
     */
    public static void send(Context context, String emailAddress, String url, String ownerPassword, String guestPassword) {
        Resources res = context.getResources();
        String subject = res.getString(R.string.email_message_subject);
        StringBuffer message = new StringBuffer();

        // The password goes into the link as the "p" query parameter, encoded. This assumes url has
        // no query string of its own.
        String ownerUrl = ownerPassword == null ? null : url + "?p=" + Uri.encode(ownerPassword);
        String guestUrl = guestPassword == null ? null : url + "?p=" + Uri.encode(guestPassword);
        if (ownerUrl != null && guestUrl != null) {
            message.append(res.getString(R.string.email_message_prompt_owner));
            message.append("\n\n");
            message.append(ownerUrl);
            message.append("\n\n");
            message.append(res.getString(R.string.email_message_prompt_guest));
            message.append("\n\n");
            message.append(guestUrl);
            
        } else {
            message.append(res.getString(R.string.email_message_prompt_generic));
            message.append("\n\n");
            // With only one password, only its link is sent; with none, the plain url is sent.
            if (ownerUrl != null) {
                message.append(ownerUrl);
            } else if (guestUrl != null) {
                message.append(guestUrl);
            } else {
                message.append(url);
            }
        }
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes an array of recipients, here holding just the one address.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        intent.putExtra (Intent.EXTRA_SUBJECT, subject);
        intent.putExtra (Intent.EXTRA_TEXT, message.toString());
        intent.setType("text/plain");
         
        // Started from the given context with no extra intent flags; EmailActivity passes itself
        // as that context.
        context.startActivity(intent);
    }
}
