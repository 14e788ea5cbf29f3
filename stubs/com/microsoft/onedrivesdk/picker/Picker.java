// Stand-in for the OneDrive picker SDK (not served by any registry). OneDrive is another app: the
// pick goes through the system document picker, where its files are offered, and the chosen file
// comes back to onActivityResult as the result's data Uri under the request code.
package com.microsoft.onedrivesdk.picker;

import android.app.Activity;
import android.content.Intent;

public class Picker implements IPicker {
    private int requestCode;

    public static IPicker createPicker(String appId) {
        // appId is ignored here, while the SDK builds its picker for that app id.
        return new Picker();
    }

    @Override
    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    @Override
    public void startPicking(Activity activity, LinkType linkType) {
        // linkType is ignored; a content Uri comes back rather than a OneDrive link.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activity.startActivityForResult(intent, requestCode);
    }
}
