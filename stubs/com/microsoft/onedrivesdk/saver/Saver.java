// Stand-in for the OneDrive saver SDK (not served by any registry). OneDrive is another app: a save
// it hands back under the saver's request code succeeded when the result is RESULT_OK.
package com.microsoft.onedrivesdk.saver;

import android.app.Activity;
import android.content.Intent;

public class Saver implements ISaver {
    private int requestCode;

    public static ISaver createSaver(String appId) {
        // appId is ignored here, while the SDK builds its saver for that app id.
        return new Saver();
    }

    @Override
    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    @Override
    public boolean handleSave(int requestCode, int resultCode, Intent data) throws SaverException {
        if (requestCode != this.requestCode) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            // Only Cancelled or Unknown are raised here; the SDK reports further error types.
            throw new SaverException(resultCode == Activity.RESULT_CANCELED ? SaverError.Cancelled : SaverError.Unknown);
        }
        return true;
    }
}
