// Stand-in for the OneDrive saver SDK (not served by any registry): reads back a save's result.
package com.microsoft.onedrivesdk.saver;

import android.content.Intent;

public interface ISaver {
    void setRequestCode(int requestCode);

    boolean handleSave(int requestCode, int resultCode, Intent data) throws SaverException;
}
