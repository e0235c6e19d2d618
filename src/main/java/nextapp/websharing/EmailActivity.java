/*
 * Lets the user email the sharing link, optionally carrying owner and guest passwords, to an
 * address typed on screen. onCreate reads the link and passwords from the intent extras and
 * presets the form. The send button goes through verifyOwner, which may show a confirmation dialog
 * instead of sending. Both the button and the dialog end in doSend, which passes the values to
 * EmailSender and closes the screen.
 */
package nextapp.websharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

public class EmailActivity extends Activity {
    
    /**
     * Set from the intent extras in onCreate. A null password keeps its check box disabled.
     */
    private String url;
    private String ownerPassword;
    private String guestPassword;
    
    private void doConfirmOwner() {
        Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.email_confirm_owner_title));
        builder.setMessage(res.getString(R.string.email_confirm_owner_message));
        builder.setPositiveButton(res.getString(R.string.email_send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                doSend();
            }
        });
        builder.setNegativeButton(res.getString(R.string.cancel), null);
        builder.create().show();
    }
    
    /**
     * Includes each password only if its box is checked. An unchecked box passes null, and
     * EmailSender then builds no link for that role.
     */
    private void doSend() {
        CheckBox ownerCheck = (CheckBox) findViewById(R.id.email_check_owner);
        CheckBox guestCheck = (CheckBox) findViewById(R.id.email_check_guest);
        EditText emailAddressField = (EditText) findViewById(R.id.email_address);
        EmailSender.send(
                this, 
                emailAddressField.getText().toString(), 
                url, 
                ownerCheck.isChecked() ? ownerPassword : null,
                guestCheck.isChecked() ? guestPassword : null);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email);
        
        Bundle extras = getIntent().getExtras();
        // Requires the launching intent to carry extras, since getExtras is used here without a
        // null check.
        boolean internalNetwork = extras.getBoolean("internal", false);
        url = (String) extras.get("url");
        ownerPassword = (String) extras.get("ownerPassword");
        guestPassword = (String) extras.get("guestPassword");
        
        Settings settings = new Settings(this);
        
        String emailAddress = settings.getEmailAddress();
        
        if (emailAddress != null) {
            EditText emailAddressField = (EditText) findViewById(R.id.email_address);
            emailAddressField.setText(emailAddress);
        }
        
        CheckBox ownerCheck = (CheckBox) findViewById(R.id.email_check_owner);
        // Each box is usable only on an internal network with a password present. The owner box
        // starts checked only if a saved email address also exists.
        ownerCheck.setEnabled(internalNetwork && ownerPassword != null);
        ownerCheck.setChecked(internalNetwork && emailAddress != null && ownerPassword != null);
        
        CheckBox guestCheck = (CheckBox) findViewById(R.id.email_check_guest);
        guestCheck.setEnabled(internalNetwork && guestPassword != null);
        guestCheck.setChecked(internalNetwork && guestPassword != null);
        
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (verifyOwner()) {
                    doSend();
                }
            }
        });
        
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    /**
     * Returns true when sending may go ahead now. If the owner box is checked and the typed
     * address differs from the saved one, or none is saved, it shows the confirmation dialog and
     * returns false; the dialog's send button then calls doSend.
     */
    private boolean verifyOwner() {
        CheckBox ownerCheck = (CheckBox) findViewById(R.id.email_check_owner);
        if (!ownerCheck.isChecked()) {
            
            // Owner send is not enabled.  It does not matter if the user selected 
            // a valid owner email address.
            return true;
        }
        
        EditText emailAddressField = (EditText) findViewById(R.id.email_address);
        Settings settings = new Settings(this);
        String settingsEmailAddress = settings.getEmailAddress();
        String enteredEmailAddress = emailAddressField.getText().toString();
        
        if (settingsEmailAddress == null || !settingsEmailAddress.equals(enteredEmailAddress)) {
            doConfirmOwner();
            return false;
        }
        
        return true;
    }
}
