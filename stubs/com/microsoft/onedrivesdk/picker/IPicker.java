// Stand-in for the OneDrive picker SDK (not served by any registry): the picker the app starts.
package com.microsoft.onedrivesdk.picker;

import android.app.Activity;

public interface IPicker {
    void setRequestCode(int requestCode);

    void startPicking(Activity activity, LinkType linkType);
}
