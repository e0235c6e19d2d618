/*
 * Suppresses the menu callback during key repeat: onKeyDown records whether a key was already
 * down, and onKeyUp calls onMenuKey only for a menu key released after a single press.
 */
package nextapp.websharing;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * Base activity providing common functionality to activities extending it.
 */
public class BaseActivity extends Activity {

    private boolean keyDown = false;
    private boolean multipleKeyDown = false;
    
    protected void onMenuKey(int keyCode, KeyEvent event) {
        // Subclasses may override.
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            return super.onKeyDown(keyCode, event);
        } finally {
            // Runs in finally so state updates even if the superclass call throws; a second
            // onKeyDown before any onKeyUp, as with a held key, sets multipleKeyDown true.
            multipleKeyDown = keyDown;
            keyDown = true;
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            boolean returnValue = super.onKeyUp(keyCode, event);
            if (keyCode == KeyEvent.KEYCODE_MENU && !multipleKeyDown) {
                onMenuKey(keyCode, event);
            }
            return returnValue;
        } finally {
            keyDown = false;
            multipleKeyDown = false;
        }
    }
}
