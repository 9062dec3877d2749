/*
 * Static helpers for the forms. One locks an EditText against editing, one checks or requests the
 * storage permission used for photos, and one tests whether text holds a value.
 */
package in.garverel.hmwssbsurvey.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.EditText;

public class Utility {

    /**
     * The request code that the fragments' onRequestPermissionsResult handle.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 123;

    /**
     * The text stays visible but cannot be edited or focused; the form test checks getKeyListener
     * is null on the CAN field.
     */
    public static void disableEditText(EditText editText) {
        editText.setFocusable(false);
        editText.setCursorVisible(false);
        editText.setKeyListener(null);
    }

    /**
     * True when the photos may be written; otherwise asks for the permission and returns false.
     */
    public static boolean checkPermission(Context context) {
        // When the permission is missing, the context is cast to Activity, so callers must pass
        // one. The answer arrives at that activity, and MainActivity forwards it to its fragments.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        return false;
    }

    /**
     * True when the text holds a value.
     */
    public static boolean validateForNull(String text) {
        // Whitespace counts as empty; for example "  " trims to length 0 and gives false.
        return text != null && text.trim().length() > 0;
    }
}
